/*
 * Shows a loading panel, asks for notification permission at most once, then binds to a browser's
 * custom tabs service and opens the portal in a Trusted Web Activity before finishing itself.
 * connect() picks a provider with browserPackage(), binds to it and starts a timeout. The
 * connected callback saves the provider's signing token through StaffBrowserToken for
 * StaffNotificationService, and picks the start URL from the launch intent. Failures go through
 * unavailable(), which unbinds and shows the retry button. The connection field marks the one
 * binding whose callbacks may act.
 */
package uz.khalifa.staff;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.ArrayList;
import java.util.List;

public final class StaffActivity extends Activity {
    /**
     * Twelve seconds after a successful bind, the attempt is treated as unavailable if no
     * connected callback has arrived.
     */
    private static final long MAX_CONNECT_TIME_MS = 12000;
    private static final int NOTIFICATION_PERMISSION = 1;
    /**
     * Notification taps send this link, and a launch that carries it opens the portal's task
     * section instead of its root; it is package-visible so StaffNotificationService can build
     * that intent.
     */
    static final String TASK_LINK = "https://portal.example/open/tasks";

    /**
     * One shared instance, so removeCallbacks cancels exactly the runnable that postDelayed
     * scheduled.
     */
    private final Runnable connectionTimeout = this::unavailable;
    private CustomTabsServiceConnection connection;
    private TextView message;
    private Button retry;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);

        message = new TextView(this);
        message.setText(R.string.app_loading);
        message.setGravity(Gravity.CENTER);
        panel.addView(message);

        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(view -> connect());
        panel.addView(retry);
        setContentView(panel);

        // Connect at once below Android 13, when permission is already granted, or when the prompt
        // was shown before; the saved flag stops a user who denied it from being asked on every
        // launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                || getPreferences(MODE_PRIVATE)
                        .getBoolean("notificationPermissionRequested", false)) {
            connect();
            return;
        }
        // The flag is saved before the dialog appears, so the request counts as made even if the
        // user never answers it.
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("notificationPermissionRequested", true)
                .apply();
        requestPermissions(new String[] {
                Manifest.permission.POST_NOTIFICATIONS
        }, NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Connection goes ahead whether the permission was granted or denied.
        if (requestCode == NOTIFICATION_PERMISSION) connect();
    }

    // Prefers the default browser, then Chrome, then any other Trusted Web Activity provider.
    private String browserPackage() {
        // Only services that declare the Trusted Web Activity category match, so browsers offering
        // only plain custom tabs are left out.
        Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                .addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
        List<String> providers = new ArrayList<>();
        for (ResolveInfo info : getPackageManager().queryIntentServices(service, 0)) {
            if (info.serviceInfo != null) providers.add(info.serviceInfo.packageName);
        }

        // With a null package list this gives the default browser's package when it supports
        // custom tabs; it wins only if it is also among the matched providers.
        String preferred = CustomTabsClient.getPackageName(this, null);
        if (providers.contains(preferred)) return preferred;
        if (providers.contains("com.android.chrome")) return "com.android.chrome";
        return providers.isEmpty() ? null : providers.get(0);
    }

    private void connect() {
        // Drops any earlier binding and pending timeout, so a retry never leaves two bindings
        // alive.
        disconnect();
        message.setText(R.string.app_loading);
        retry.setVisibility(View.GONE);

        String provider = browserPackage();
        if (provider == null) {
            unavailable();
            return;
        }

        CustomTabsServiceConnection next = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Ignores callbacks from a binding that a retry has replaced, or that arrive after
                // the activity closed.
                if (isFinishing() || isDestroyed() || connection != this) return;
                message.removeCallbacks(connectionTimeout);
                client.warmup(0);
                CustomTabsSession session = client.newSession(null);
                // Null when the connected package cannot be resolved, which is treated as a
                // failure below.
                Token token = Token.create(name.getPackageName(), getPackageManager());
                if (session == null || token == null) {
                    unavailable();
                    return;
                }
                // Saved so the notification service can match incoming calls against the browser
                // bound here.
                new StaffBrowserToken(StaffActivity.this).store(token);

                String portal = getString(R.string.portal_url);
                String requested = getIntent().getDataString();
                String tasks = portal + "#topshiriqlar";
                // Example: if the launch data equals TASK_LINK, or the portal URL plus the
                // fragment, the browser starts at portal plus that fragment; other data, or none,
                // starts at the plain portal URL.
                Uri start = TASK_LINK.equals(requested) || tasks.equals(requested)
                        ? Uri.parse(tasks) : Uri.parse(portal);

                try {
                    new TrustedWebActivityIntentBuilder(start)
                            .build(session)
                            .launchTrustedWebActivity(StaffActivity.this);
                    // Finishing only after a successful launch leaves the browser in place of this
                    // screen.
                    finish();
                } catch (ActivityNotFoundException missing) {
                    unavailable();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A service that stops after connecting brings back the retry state, unless this
                // activity is already closing.
                if (!isFinishing() && connection == this) unavailable();
            }
        };

        // When binding fails nothing is bound, so connection stays as disconnect() left it and
        // next is never unbound.
        if (!CustomTabsClient.bindCustomTabsService(this, provider, next)) {
            unavailable();
            return;
        }
        connection = next;
        // Posted on the message view; unavailable() runs unless the connected callback removes it
        // first.
        message.postDelayed(connectionTimeout, MAX_CONNECT_TIME_MS);
    }

    private void unavailable() {
        disconnect();
        message.setText(R.string.provider_needed);
        retry.setVisibility(View.VISIBLE);
    }

    private void disconnect() {
        message.removeCallbacks(connectionTimeout);
        if (connection != null) {
            // Clearing the field afterwards also makes late callbacks from this binding fail their
            // connection check.
            unbindService(connection);
            connection = null;
        }
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }
}
