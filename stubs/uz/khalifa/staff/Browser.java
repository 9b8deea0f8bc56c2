/*
 * Tests call install before launching, so that the package manager lists a signed Custom Tabs
 * service with the Trusted Web Activity category and a bind is answered by this service; connect
 * then acts as that browser toward the app.
 */
package uz.khalifa.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;
import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's browser: a Custom Tabs service that offers Trusted Web Activities, and
 * the browser's side of a web notification, sent with androidx.browser's own connection pool.
 */
public class Browser extends CustomTabsService {
    static final String PACKAGE = "org.example.browser";

    /** Installs a signed browser package into Robolectric's package manager. */
    static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = Process.FIRST_APPLICATION_UID + 100
                + app.getPackageManager().getInstalledPackages(0).size();
        packages.installPackage(info);
        packages.setPackagesForUid(info.applicationInfo.uid, packageName);
        SigningShadow.sign(packageName);

        ComponentName service = new ComponentName(packageName, Browser.class.getName());
        packages.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION);
        filter.addCategory(TRUSTED_WEB_ACTIVITY_CATEGORY);
        packages.addIntentFilterForService(service, filter);
        // Answers the intent that CustomTabsClient.bindCustomTabsService binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName),
                service,
                Robolectric.setupService(Browser.class).onBind(null));
    }

    /** As browserPackage, binds the app that owns scope, whose Token the browser keeps. */
    static TrustedWebActivityServiceConnection connect(String browserPackage, Uri scope)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Token staffApp = Token.create(app.getPackageName(), app.getPackageManager());
        ShadowBinder.setCallingUid(
                app.getPackageManager().getApplicationInfo(browserPackage, 0).uid);
        var connection = TrustedWebActivityServiceConnectionPool.create(app)
                .connect(scope, Collections.singleton(staffApp), Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return connection.get();
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    // Refuses the rest.
    @Override
    protected boolean mayLaunchUrl(
            CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(
            CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(
            CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
