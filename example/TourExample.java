/*
 * The start: does the part of the Unity app's C# scripts, under Robolectric, which plays Android.
 * Downloads the tour zip at -Durl (served on 127.0.0.1) as the tour -Dtour, installs it and prints
 * what the app would see. Run by the README's command; not part of the default test run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.valdezo.vrsandroidplugin.NativeDownload;
import com.valdezo.vrsandroidplugin.NativeUnzipService;
import com.valdezo.vrsandroidplugin.VRSDownloadObserver;
import com.valdezo.vrsandroidplugin.VRSDownloadObserver.VRSStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourExample {

    @Test
    public void downloadAndInstallATour() throws Exception {
        String url = System.getProperty("url");
        String tour = System.getProperty("tour", "My Tour");
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        VRSDownloadObserver observer = VRSDownloadObserver.getInstance();
        observer.setMainActivity(activity);

        NativeDownload download = observer.CreateNewDownload(url);
        download.setTitle(tour);
        download.setDescription("VR-Suite tour");
        download.setMimeType("application/zip");
        download.setDestinationInExternalFilesDir("data_" + tour + "/data.zip");
        download.Start();
        File zip = new File(activity.getExternalFilesDir(""), download.getDestinationInExternalFilesDir());

        VRSStatus status = null;
        for (int step = 0; step < 100 && status != VRSStatus.Finished; step++) {
            status = VRSStatus.values()[VRSDownloadObserver.getVRSStatus(activity, url, zip.getPath()).vrsStatus];
            System.out.println("status: " + status + ", progress: " + download.getProgress() + " %");
            // Android would start the service that the plugin asks for.
            Intent unzip = shadowOf(activity.getApplication()).getNextStartedService();
            if (unzip != null) {
                Robolectric.buildService(NativeUnzipService.class, unzip).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        try (Stream<java.nio.file.Path> files = Files.walk(zip.getParentFile().toPath())) {
            files.skip(1).forEach(file -> System.out.println("file: " + zip.getParentFile().toPath().relativize(file)));
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
