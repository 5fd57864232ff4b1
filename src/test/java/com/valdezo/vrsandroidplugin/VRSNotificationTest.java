/*
 * Checks VRSNotification against the notifications Robolectric records for the application. The
 * tests cover the small icon and click target, the id numbering and both ways of cancelling, and
 * the flags of an endless progress bar. Each one is built first and then posted through show().
 */
package com.valdezo.vrsandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VRSNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void clickOpensTheAppsLauncherAndTheIconIsTheApps() {
        VRSNotification notification = new VRSNotification(app, "title", "text");
        notification.enableClickOpensApp();
        notification.show();

        Notification shown = posted.getNotification(notification.getNotificationId());
        // The icon is expected to be the app's drawable named notify_icon_small, found by name;
        // getIdentifier gives 0 when there is no such drawable, which the next check rules out.
        assertEquals(app.getResources().getIdentifier("notify_icon_small", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        assertNotEquals(0, shown.getSmallIcon().getResId());
        // Clicking must open the app's launcher activity, UnityPlayerActivity.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", opens.getComponent().getClassName());
    }

    @Test
    public void idsCountUpFrom1001AndBothCancelsTakeTheNotificationAway() {
        // Other tests may already have used ids, so this test checks only that ids are above 1000
        // and consecutive, e.g. 1001 then 1002.
        VRSNotification first = new VRSNotification(app, "one", "text");
        VRSNotification second = new VRSNotification(app, "two", "text");
        assertTrue(first.getNotificationId() > 1000);
        assertEquals(first.getNotificationId() + 1, second.getNotificationId());
        first.show();
        second.show();
        first.cancel();
        // The static form cancels by context and id alone.
        VRSNotification.cancel(app, second.getNotificationId());
        assertEquals(0, posted.size());
    }

    @Test
    public void infiniteProgressIsOngoingWithAnEndlessBar() {
        // This constructor takes the id directly, 1 here.
        VRSNotification notification = new VRSNotification(app, 1, "Installing", "Please wait.");
        notification.showInfiniteProgress();
        notification.show();
        // An ongoing notification can't be swiped away while the install runs.
        assertTrue((notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.getNotification().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }
}
