/*
 * Tests use sign to give packages the certificate that Token checks read through this shadow.
 */
package uz.khalifa.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for the phone's signature check: Robolectric 4.18.1 lacks
 * PackageManager.hasSigningCertificate, which androidx.browser's Token.matches calls on API 28 and
 * later. Answers it from the package's SigningInfo.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
            throws Exception {
        SigningInfo signing =
                getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        // Only the current signers are compared here; Android also accepts certificates from the
        // package's earlier signing history.
        for (Signature signer : signing.getApkContentsSigners()) {
            byte[] raw = signer.toByteArray();
            byte[] given = type == PackageManager.CERT_INPUT_SHA256
                    ? MessageDigest.getInstance("SHA-256").digest(raw) : raw;
            if (Arrays.equals(given, certificate)) return true;
        }
        return false;
    }

    /** Gives an installed package a signing certificate of its own, as its installer would. */
    static void sign(String packageName) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(
                new Signature[] {new Signature(("signer of " + packageName).getBytes())});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).signingInfo = signing;
    }
}
