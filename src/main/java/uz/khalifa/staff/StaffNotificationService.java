/*
 * Handles notification requests that the bound browser makes for the portal, using the token saved
 * by StaffActivity. Every request first passes onAreNotificationsEnabled, which the permission
 * command also uses. Each posted notification is copied, moved to one local high-importance
 * channel and given a tap action that reopens StaffActivity at the task link.
 */
package uz.khalifa.staff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;
import androidx.core.app.NotificationManagerCompat;

public final class StaffNotificationService extends TrustedWebActivityService {
    private static final String TASK_CHANNEL = "staff_tasks";
    /**
     * Codes returned under permissionStatus by the checkNotificationPermission command.
     */
    private static final int PERMISSION_ALLOW = 0;
    private static final int PERMISSION_BLOCK = 1;

    @Override
    public TokenStore getTokenStore() {
        // A new store over the shared preferences file, so it returns whatever token StaffActivity
        // saved last.
        return new StaffBrowserToken(this);
    }

    @Override
    public boolean onAreNotificationsEnabled(String channelName) {
        // An app-wide block overrides any channel state.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = getSystemService(NotificationManager.class)
                .getNotificationChannel(TASK_CHANNEL);
        // Only the local channel is checked, not the name passed in; a channel not created yet
        // counts as enabled because the first notify creates it with high importance.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @Override
    public Bundle onExtraCommand(
            String commandName,
            Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        // Other commands go to the base class unchanged.
        if (!"checkNotificationPermission".equals(commandName)) {
            return super.onExtraCommand(commandName, args, callback);
        }

        Bundle result = new Bundle();
        result.putBoolean("success", true);
        result.putInt(
                "permissionStatus",
                onAreNotificationsEnabled(getString(R.string.task_channel))
                        ? PERMISSION_ALLOW
                        : PERMISSION_BLOCK);
        return result;
    }

    @Override
    public boolean onNotifyNotificationWithChannel(
            String platformTag,
            int platformId,
            Notification notification,
            String serverChannel) {
        if (!onAreNotificationsEnabled(serverChannel)) return false;

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Changes are made on a copy, leaving the caller's notification object untouched.
        Notification system = notification.clone();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed; the platform keeps any importance
            // the user has set.
            manager.createNotificationChannel(new NotificationChannel(
                    TASK_CHANNEL,
                    getString(R.string.task_channel),
                    NotificationManager.IMPORTANCE_HIGH));
            // Rebuilding from the copy is how the channel id is replaced; serverChannel plays no
            // part.
            system = Notification.Builder.recoverBuilder(this, system)
                    .setChannelId(TASK_CHANNEL)
                    .build();
        } else {
            system.priority = Notification.PRIORITY_HIGH;
        }

        // Example: a tap sends ACTION_VIEW with TASK_LINK, which StaffActivity turns into the
        // portal's task section; CLEAR_TOP reuses a StaffActivity already in the task instead of
        // stacking a new one.
        Intent open = new Intent(this, StaffActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(StaffActivity.TASK_LINK))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same intent gives every notification one shared PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes in place.
        system.contentIntent = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        system.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(platformTag, platformId, system);
        // Returning true reports that the notification was posted.
        return true;
    }
}
