/*
 * Drives VRSDownloadObserver, NativeUnzipService and VRSUnzipper through a whole tour install. A
 * download from the local server lands as data_My Tour/data.zip. The observer is then expected to
 * mark the folder with unzipInProgress.lock and ask for the unzip service, which unpacks the zip,
 * deletes it and posts a notification. Status reports are checked first against the download's
 * states and then against the files left in the tour folder. Robolectric only records a request to
 * start a service, so the tests start the service themselves through runService.
 */
package com.valdezo.vrsandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;
import com.valdezo.vrsandroidplugin.VRSDownloadObserver.VRSStatus;
import com.valdezo.vrsandroidplugin.VRSDownloadObserver.VRSStatusReport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VRSDownloadObserverTest {

    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final VRSDownloadObserver observer = VRSDownloadObserver.getInstance();
    /**
     * The folder is data_ plus the tour name; the tests expect the name to be read back from it,
     * e.g. My Tour from data_My Tour.
     */
    private final File tourDir = new File(activity.getExternalFilesDir(""), "data_My Tour");
    private final File zip = new File(tourDir, "data.zip");
    private final File lock = new File(tourDir, "unzipInProgress.lock");
    private HttpServer server;

    @Before
    public void handActivityAndServeTour() throws IOException {
        observer.setMainActivity(activity);
        // A folder entry, a file inside it and a top-level file, so installs are checked for
        // nested paths and for a b.txt that is already present.
        server = Tours.serve(Tours.zip("img/", "", "img/a.txt", "A", "b.txt", "B"));
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private NativeDownload start(String url, String destination) {
        NativeDownload download = observer.CreateNewDownload(url);
        download.setDestinationInExternalFilesDir(destination);
        download.Start();
        return download;
    }

    private int status(String url) {
        return VRSDownloadObserver.getVRSStatus(activity, url, zip.getPath()).vrsStatus;
    }

    private List<String> postedTitles() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    private Intent unzipIntent(File zip, String tourName) {
        return new Intent(activity, NativeUnzipService.class).putExtra("zipPath", zip.getPath()).putExtra("tourName", tourName);
    }

    /**
     * Runs the unzip service as Android would, with all start requests arriving before its thread
     * takes the first, and waits until that thread is done.
     */
    private void runService(Intent... intents) {
        // create() gives the service its worker thread; that thread's looper is paused below so
        // that every startCommand queues its intent before any is handled.
        ServiceController<NativeUnzipService> service = Robolectric.buildService(NativeUnzipService.class).create();
        // The field is read by reflection, so renaming it in the service's class breaks this
        // helper.
        ShadowLooper thread = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        thread.pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1, as Android hands them out.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        thread.unPause();
        // Runs every queued intent on the worker thread before returning.
        thread.idle();
    }

    @Test
    public void finishedDownloadIsInstalledInItsFolder() throws IOException {
        start(Tours.url(server), "data_My Tour/data.zip");
        // Idling runs the transfer, and its completion broadcast reaches the observer within the
        // same idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The lock is expected as soon as the download completes, before any unzipping.
        assertTrue(lock.exists());
        Intent unzip = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NativeUnzipService.class.getName(), unzip.getComponent().getClassName());
        assertEquals(zip.getAbsolutePath(), unzip.getStringExtra("zipPath"));
        assertEquals("My Tour", unzip.getStringExtra("tourName"));

        // A file that is already in the folder; the service is expected to keep it rather than
        // overwrite it.
        Tours.write(new File(tourDir, "b.txt"), "kept".getBytes());
        runService(unzip);
        assertEquals("A", Tours.read(new File(tourDir, "img/a.txt")));
        assertEquals("kept", Tours.read(new File(tourDir, "b.txt")));
        assertFalse(zip.exists());
        assertFalse(lock.exists());
        assertEquals(List.of("VR-Suite: My Tour was installed!"), postedTitles());
    }

    @Test
    public void statusFollowsTheDownloadThenTheFilesInTheToursFolder() throws IOException {
        // Through the request's shadow, the test sets the status and byte counts that the observer
        // reads back through the query cursor.
        ShadowRequest request = Shadow.extract(start(Tours.url(server), "data_My Tour/data.zip").getRequest());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(10);
        request.setBytesSoFar(4);
        VRSStatusReport report = VRSDownloadObserver.getVRSStatus(activity, Tours.url(server), zip.getPath());
        assertEquals(VRSStatus.Running.ordinal(), report.vrsStatus);
        assertEquals(10, report.totalBytes);
        assertEquals(4, report.downloadedBytes);
        request.setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals(VRSStatus.Paused.ordinal(), status(Tours.url(server)));

        // No download has this URL, so the report falls back to the files: lock plus zip gives
        // Installing, the zip alone DownloadSuccessfull, neither Finished.
        String none = "http://127.0.0.1/none.zip";
        Tours.write(lock, new byte[0]);
        Tours.write(zip, new byte[0]);
        assertEquals(VRSStatus.Installing.ordinal(), status(none));
        lock.delete();
        assertEquals(VRSStatus.DownloadSuccessfull.ordinal(), status(none));
        zip.delete();
        assertEquals(VRSStatus.Finished.ordinal(), status(none));
        assertEquals(0, Tours.openCursors());
    }

    @Test
    public void notificationClickCancelsOnlyTheAppsDownloads() {
        // The query string makes a distinct URL for a download that is stored outside the app's
        // external files folder.
        String elsewhere = Tours.url(server) + "?elsewhere";
        NativeDownload inApp = start(Tours.url(server), "data_My Tour/data.zip");
        NativeDownload outside = observer.CreateNewDownload(elsewhere);
        outside.getRequest().setDestinationUri(Uri.fromFile(new File("/tmp/data.zip")));
        outside.Start();
        // Pausing both before the main looper runs keeps the queued transfers from fetching them.
        for (NativeDownload download : List.of(inApp, outside)) {
            ((ShadowRequest) Shadow.extract(download.getRequest())).setStatus(DownloadManager.STATUS_PAUSED);
        }

        // The click should cancel only the paused download in the app's folder and leave the one
        // under /tmp paused.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VRSStatus.Finished.ordinal(), status(Tours.url(server)));
        assertEquals(VRSStatus.Paused.ordinal(), status(elsewhere));
        assertEquals("Download canceled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAllPassesOverAPendingDownloadWithoutLocalFile() {
        // Still pending, so the query gives it no local file name; cancelAll is expected to cope
        // with that and close its cursor.
        start(Tours.url(server), "data_My Tour/data.zip");
        observer.cancelAll(activity);
        assertEquals("Download canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Tours.openCursors());
    }

    @Test
    public void completedDownloadWithoutRowInstallsNothing() {
        // Id 7 was never enqueued, so its query yields no row and no unzip service may be started.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void twoStartsBeforeTheFirstIsTakenInstallBothTours() throws IOException {
        File other = new File(activity.getExternalFilesDir(""), "data_Other/data.zip");
        Tours.write(zip, Tours.zip("a.txt", "A"));
        Tours.write(other, Tours.zip("o.txt", "O"));
        // Each intent names its own zip and tour; both installs and both notifications are
        // expected, in start order.
        runService(unzipIntent(zip, "My Tour"), unzipIntent(other, "Other"));
        assertEquals("A", Tours.read(new File(tourDir, "a.txt")));
        assertEquals("O", Tours.read(new File(other.getParentFile(), "o.txt")));
        assertEquals(List.of("VR-Suite: My Tour was installed!", "VR-Suite: Other was installed!"), postedTitles());
    }

    @Test
    public void unreadableZipEndsTheInstallationAsFailed() throws IOException {
        // The lock exists but the zip doesn't, so unzipping fails; the failure must still remove
        // the lock and post the failure title.
        Tours.write(lock, new byte[0]);
        runService(unzipIntent(zip, "My Tour"));
        assertFalse(lock.exists());
        assertEquals(List.of("VR-Suite: My Tour could not be installed!"), postedTitles());
    }

    @Test
    public void unzipperThreadOverwritesDeletesTheZipAndReportsDone() throws Exception {
        Tours.write(zip, Tours.zip("b.txt", "new"));
        Tours.write(new File(tourDir, "b.txt"), "old".getBytes());
        // Runs without the service and, unlike it, is expected to overwrite b.txt; the tour name
        // in its notification comes from the zip's folder.
        VRSUnzipper unzipper = new VRSUnzipper(activity, observer, zip.getPath());
        unzipper.start();
        unzipper.join();
        assertEquals("new", Tours.read(new File(tourDir, "b.txt")));
        assertFalse(zip.exists());
        assertEquals(List.of("VR-Suite: My Tour was installed!"), postedTitles());
    }
}
