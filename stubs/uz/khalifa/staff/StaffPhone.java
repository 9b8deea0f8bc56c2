/*
 * Runs one scripted session: it may install the browser, launches with an optional link, allows
 * any permission prompt, and prints the screen and the opened URL. It then sends one notice
 * through the browser and replays its tap. StaffAppTest reuses screen to read the message and
 * whether Retry shows.
 */
package uz.khalifa.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: a stand-in for the phone, which runs the app in Robolectric with the stand-in browser.
 * mvn -q test -Dtest=StaffPhone [-Dbrowser=none] [-Dlink=URL] [-Dnotice=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
public class StaffPhone {
    /** The message that the screen shows, and whether Retry shows. */
    static String screen(Activity activity) {
        ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        return ((TextView) panel.getChildAt(0)).getText()
                + (panel.getChildAt(1).getVisibility() == View.VISIBLE ? " [Retry]" : "");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SigningShadow.sign(app.getPackageName());
        if (!"none".equals(System.getProperty("browser"))) Browser.install(Browser.PACKAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link");
        if (link != null) launch.setData(Uri.parse(link));
        StaffActivity activity = Robolectric.buildActivity(StaffActivity.class, launch).setup().get();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // The system dialog that the request started, answered with allow.
            shadowOf(app).getNextStartedActivity();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + screen(activity)
                + (activity.isFinishing() ? " (finished)" : ""));
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("browser opens: " + (opened == null ? "nothing" : opened.getData()));
        if (opened == null) return;

        Notification notice = new Notification.Builder(app, "site")
                .setContentTitle(System.getProperty("notice", "Yangi topshiriq"))
                .build();
        Browser.connect(Browser.PACKAGE, opened.getData()).notify("portal", 1, notice, "site");
        for (Notification posted :
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("posted on " + posted.getChannelId() + ": "
                    + posted.extras.getCharSequence(Notification.EXTRA_TITLE));
            Robolectric.buildActivity(
                    StaffActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("its tap, browser opens: "
                    + shadowOf(app).getNextStartedActivity().getData());
        }
    }
}
