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
        assertEquals(app.getResources().getIdentifier("notify_icon_small", "drawable", app.getPackageName()),
                shown.getSmallIcon().getResId());
        assertNotEquals(0, shown.getSmallIcon().getResId());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", opens.getComponent().getClassName());
    }
}
