/*
 * Robolectric tests of how StaffActivity opens the portal in a browser that offers Trusted Web
 * Activities, and of the notification service that browser then calls. setUp signs the app and
 * grants POST_NOTIFICATIONS, so only the permission test sees a prompt. Each test installs a
 * browser through Browser.install before launching, because the activity chooses its provider from
 * the installed packages. launch builds the activity and runs the main looper's due work, and
 * opened hands back the intent that the activity started. The notification tests then bind as that
 * browser through Browser.connect, which sets the calling uid the app's service sees.
 */
package uz.khalifa.staff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.browser.trusted.TrustedWebActivityServiceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StaffAppTest {
    /**
     * Expected URLs: with no link, or with a link that is not for tasks, the activity opens
     * PORTAL; task links open TASKS, which is the same page plus a fragment.
     */
    private static final String PORTAL = "https://portal.example/";
    private static final String TASKS = PORTAL + "#topshiriqlar";
    /**
     * Extra command the browser sends. The app's service answers with a Bundle holding "success"
     * and "permissionStatus", and gives null for any other command name, as the last test checks.
     */
    private static final String CHECK = "checkNotificationPermission";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // Token.create and Token.matches read a package's signing certificate, so the app package
        // needs one as well as each browser.
        SigningShadow.sign(app.getPackageName());
        // Granted here so launches go straight to the browser; asksForNotificationsOnce denies it
        // again to reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private StaffActivity launch(String data) {
        // A null link gives an intent with no data, like a plain launcher start.
        Intent intent = new Intent(Intent.ACTION_MAIN, data == null ? null : Uri.parse(data));
        StaffActivity activity = Robolectric.buildActivity(StaffActivity.class, intent).setup().get();
        // idle() runs only tasks that are already due, so delayed work such as the twelve-second
        // bind timeout stays pending until idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent opened(String data) {
        launch(data);
        // getNextStartedActivity removes the oldest started intent and gives null when none is
        // left, so each call sees only the intent from this launch if earlier ones were consumed.
        return shadowOf(app).getNextStartedActivity();
    }

    private String providerNeeded() {
        // Matches StaffPhone.screen, which appends " [Retry]" when the panel's second child is
        // visible.
        return app.getString(R.string.provider_needed) + " [Retry]";
    }

    @Test
    public void opensThePortalInTheBrowserAndKeepsItsToken() {
        Browser.install(Browser.PACKAGE);
        StaffActivity activity = launch(null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PORTAL, opened.getDataString());
        assertTrue(activity.isFinishing());

        // Launching stored a token for the browser it picked: matches checks the package name and
        // its signing certificate, and storing null clears the token.
        StaffBrowserToken token = new StaffBrowserToken(app);
        assertTrue(token.load().matches(Browser.PACKAGE, app.getPackageManager()));
        token.store(null);
        assertNull(token.load());
    }

    @Test
    public void onlyTaskLinksOpenTheTasksPage() {
        Browser.install(Browser.PACKAGE);
        // Both TASK_LINK and the tasks URL itself give TASKS; any other portal path, e.g. PORTAL +
        // "open/news", falls back to PORTAL.
        assertEquals(TASKS, opened(StaffActivity.TASK_LINK).getDataString());
        assertEquals(TASKS, opened(TASKS).getDataString());
        assertEquals(PORTAL, opened(PORTAL + "open/news").getDataString());
    }

    @Test
    public void prefersTheDefaultBrowserThenChromeThenTheFirstProvider() {
        // The ResolveInfo for a bare http view intent marks the default browser;
        // "org.example.plain" has no Custom Tabs service, so it is not a provider.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo defaultBrowser = new ResolveInfo();
        defaultBrowser.activityInfo = new ActivityInfo();
        defaultBrowser.activityInfo.packageName = "org.example.plain";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, defaultBrowser);
        Browser.install("app.example.first");
        Browser.install("app.example.second");
        // No default provider and no Chrome, so the first installed provider wins; once Chrome is
        // installed it wins over that.
        assertEquals("app.example.first", opened(null).getPackage());
        Browser.install("com.android.chrome");
        assertEquals("com.android.chrome", opened(null).getPackage());
        // Changing the registered ResolveInfo makes a provider the default, and the default then
        // wins over Chrome.
        defaultBrowser.activityInfo.packageName = "app.example.second";
        assertEquals("app.example.second", opened(null).getPackage());
    }

    @Test
    public void asksForNotificationsOnceAndConnectsWhateverTheAnswer() {
        Browser.install(Browser.PACKAGE);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StaffActivity first = launch(null);
        PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Clears what launching left behind, so the assertion below sees only the intent started
        // after the answer.
        shadowOf(app).clearNextStartedActivities();
        // Even a denied answer still leads to opening the portal.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PORTAL, shadowOf(app).getNextStartedActivity().getDataString());

        StaffActivity second = launch(null);
        // The second launch makes no new request although the permission is still denied, and goes
        // straight to the portal.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(PORTAL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutABrowserOffersRetryThatOpensThePortalOnceOneIsThere() {
        // No browser is installed, so the screen shows the provider message with Retry and nothing
        // is started.
        StaffActivity activity = launch(null);
        assertEquals(providerNeeded(), StaffPhone.screen(activity));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installing a browser and then clicking the panel's second child, the Retry button, opens
        // the portal without relaunching.
        Browser.install(Browser.PACKAGE);
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PORTAL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aBindThatNeverConnectsOffersRetryAfterTwelveSeconds() {
        Browser.install(Browser.PACKAGE);
        // Answered inside bindService, before the activity keeps the binding, so it is ignored.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        StaffActivity activity = launch(null);
        // At 11,900 ms the screen still shows loading; 100 ms more reaches 12,000 ms, the timeout
        // shows Retry, and no bound connection is left behind.
        shadowOf(Looper.getMainLooper()).idleFor(11_900, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.app_loading), StaffPhone.screen(activity));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(providerNeeded(), StaffPhone.screen(activity));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Launching first lets the activity store the browser's token, which the app's service checks
     * its callers against.
     */
    private TrustedWebActivityServiceConnection browser() throws Exception {
        Browser.install(Browser.PACKAGE);
        launch(null);
        return Browser.connect(Browser.PACKAGE, Uri.parse(PORTAL));
    }

    private Notification notice() {
        // "site" is the browser's channel; the app posts the notice again on its own channel.
        return new Notification.Builder(app, "site").setContentTitle("Yangi topshiriq").build();
    }

    @Test
    public void postsTheBrowsersNotificationOnTheTaskChannel() throws Exception {
        // notify returns true once posted, and the post keeps the caller's tag and id, here
        // "portal" and 7.
        assertTrue(browser().notify("portal", 7, notice(), "site"));
        Notification posted = shadowOf(notifications).getNotification("portal", 7);
        // The app moves the notice to "staff_tasks", created at IMPORTANCE_HIGH, and sets
        // auto-cancel while keeping the title.
        assertEquals("staff_tasks", posted.getChannelId());
        assertEquals("Yangi topshiriq", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNotEquals(0, posted.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("staff_tasks").getImportance());
        // Tapping reopens StaffActivity with TASK_LINK, which onlyTaskLinksOpenTheTasksPage shows
        // leads to TASKS.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(StaffActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(StaffActivity.TASK_LINK, tap.getDataString());
    }

    @Test
    public void postsNothingWhenBlockedAndRefusesOtherCallers() throws Exception {
        TrustedWebActivityServiceConnection browser = browser();
        // Posting is refused in two cases: notifications are off for the whole app, or the
        // staff_tasks channel has IMPORTANCE_NONE. In both, notify returns false and nothing is
        // posted.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(browser.notify("portal", 1, notice(), "site"));
        shadowOf(notifications).setNotificationsEnabled(true);
        notifications.createNotificationChannel(new NotificationChannel(
                "staff_tasks", "Topshiriqlar", NotificationManager.IMPORTANCE_NONE));
        assertFalse(browser.notify("portal", 2, notice(), "site"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A second installed provider whose token the app did not store gets a SecurityException
        // instead of a false result.
        Browser.install("org.example.other");
        TrustedWebActivityServiceConnection other =
                Browser.connect("org.example.other", Uri.parse(PORTAL));
        assertThrows(SecurityException.class, () -> other.notify("portal", 3, notice(), "site"));
    }

    @Test
    public void tellsTheBrowserWhetherNotificationsAreAllowed() throws Exception {
        TrustedWebActivityServiceConnection browser = browser();
        // permissionStatus is 0 while notifications are enabled and 1 once they are off. The -1
        // default shows that the key was missing.
        Bundle allowed = browser.sendExtraCommand(CHECK, Bundle.EMPTY, null);
        assertTrue(allowed.getBoolean("success"));
        assertEquals(0, allowed.getInt("permissionStatus", -1));

        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(1, browser.sendExtraCommand(CHECK, Bundle.EMPTY, null).getInt("permissionStatus"));
        assertFalse(browser.areNotificationsEnabled("site"));
        assertNull(browser.sendExtraCommand("other", Bundle.EMPTY, null));
    }
}
