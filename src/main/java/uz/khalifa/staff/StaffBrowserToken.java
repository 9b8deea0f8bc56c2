/*
 * Keeps one Token as a Base64 string in private preferences. Each instance opens the same file, so
 * a token saved from StaffActivity can be read back by StaffNotificationService.
 */
package uz.khalifa.staff;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

final class StaffBrowserToken implements TokenStore {
    private final SharedPreferences prefs;

    StaffBrowserToken(Context context) {
        prefs = context.getSharedPreferences("verified-browser", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        // A null token puts a null string, which removes the key, so load() then returns null.
        String value = token == null
                ? null
                : Base64.encodeToString(token.serialize(), Base64.NO_WRAP);
        prefs.edit().putString("signer", value).apply();
    }

    @Override
    public Token load() {
        String saved = prefs.getString("signer", null);
        if (saved == null) return null;
        return Token.deserialize(Base64.decode(saved, Base64.NO_WRAP));
    }
}
