/*
 * Exercises NativeDownload against a local HTTP server that serves a tour zip with one entry. Each
 * test creates a download through VRSDownloadObserver.getInstance(), aimed at data_My
 * Tour/data.zip under the activity's external files folder. It then checks the observer's status
 * report, the download's own status and the file on disk. The queued transfer runs only when the
 * main looper is idled, so checks before that idle see the pending state and checks after it see
 * the result. The activity is handed to the observer in @Before, ahead of any download.
 */
package com.valdezo.vrsandroidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;
import com.valdezo.vrsandroidplugin.VRSDownloadObserver.VRSStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadTest {

    /**
     * setup() takes the activity through create, start and resume; its external files folder is
     * where downloads land and where zip() looks.
     */
    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private byte[] tour;
    private HttpServer server;

    @Before
    public void serveTour() throws IOException {
        VRSDownloadObserver.getInstance().setMainActivity(activity);
        // One entry, a.txt holding A; the bytes are kept to compare with what lands on disk.
        tour = Tours.zip("a.txt", "A");
        server = Tours.serve(tour);
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Sets the same request fields as the tour example before Start; the destination is relative
     * to the external files folder, which zip() mirrors.
     */
    private NativeDownload start(String url) {
        NativeDownload download = VRSDownloadObserver.getInstance().CreateNewDownload(url);
        download.setTitle("My Tour");
        download.setDescription("Tour download");
        download.setMimeType("application/zip");
        download.setDestinationInExternalFilesDir("data_My Tour/data.zip");
        download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        download.Start();
        return download;
    }

    private File zip() {
        return new File(activity.getExternalFilesDir(""), "data_My Tour/data.zip");
    }

    /**
     * Gives the ordinal of a VRSStatus, so tests compare against ordinal().
     */
    private int status(String url) {
        return VRSDownloadObserver.getVRSStatus(activity, url, zip().getPath()).vrsStatus;
    }

    @Test
    public void startedDownloadIsPendingThenLandsInTheToursFolder() throws IOException {
        // The query string makes a different URL, and that download is queued first, so the report
        // for the plain URL has to pick the second download by its URL; the check on downloadID
        // below catches a wrong pick.
        start(Tours.url(server) + "?another");
        NativeDownload download = start(Tours.url(server));

        VRSDownloadObserver.VRSStatusReport report =
                VRSDownloadObserver.getVRSStatus(activity, Tours.url(server), zip().getPath());
        assertEquals(VRSStatus.Pending.ordinal(), report.vrsStatus);
        assertEquals(download.getDownloadID(), report.downloadID);
        assertEquals(DownloadManager.STATUS_PENDING, download.getStatus());

        // Idling runs the queued transfer from the local server into the destination.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, download.getStatus());
        assertEquals(100f, download.getProgress(), 0f);
        assertArrayEquals(tour, Files.readAllBytes(zip().toPath()));
        // Every cursor opened while reading the status must have been closed again.
        assertEquals(0, Tours.openCursors());
    }

    @Test
    public void abortedDownloadIsGoneAndFetchesNothing() {
        NativeDownload download = start(Tours.url(server));
        // Aborted right after Start, before any idle: the observer is expected to report Finished,
        // as when there is no download, and the zip never appears.
        download.Abort();
        assertEquals(VRSStatus.Finished.ordinal(), status(Tours.url(server)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zip().exists());
    }

    @Test
    public void downloadFromAPortWhereNothingListensFails() {
        // The port is now closed, so the transfer's connection fails and the download ends as
        // STATUS_FAILED.
        server.stop(0);
        NativeDownload download = start(Tours.url(server));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.STATUS_FAILED, download.getStatus());
    }
}
