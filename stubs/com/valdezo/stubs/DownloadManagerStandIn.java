/*
 * Stand-in for the device's DownloadManager, which can't be had here: a Robolectric shadow that
 * keeps Robolectric's requests and, like the real one, transfers each from its http URI into its
 * destination, then broadcasts ACTION_DOWNLOAD_COMPLETE.
 */
package com.valdezo.stubs;

import static android.app.DownloadManager.*;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.stream.LongStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn extends ShadowDownloadManager {

    private long lastId = -1;

    @Implementation
    @Override
    protected long enqueue(Request request) {
        long id = lastId = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(STATUS_PENDING);
        shadow.setTotalSize(-1);
        new Handler(Looper.getMainLooper()).post(() -> transfer(id));
        return id;
    }

    /** The shadow of the request with this id, or null when it was removed. */
    private ShadowRequest requestShadow(long id) {
        Request request = getRequest(id);
        return request == null ? null : Shadow.extract(request);
    }

    /**
     * Unlike the device's DownloadManager, the stub fetches the whole file in one step when the
     * main looper runs and never sets STATUS_RUNNING itself; a request that isn't pending at that
     * moment is never fetched later.
     */
    private void transfer(long id) {
        ShadowRequest shadow = requestShadow(id);
        if (shadow == null || shadow.getStatus() != STATUS_PENDING) {
            return; // removed, or paused, meanwhile
        }
        File file = new File(shadow.getDestination().getPath());
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            file.getParentFile().mkdirs();
            long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadow.setTotalSize(size);
            shadow.setBytesSoFar(size);
            shadow.setStatus(STATUS_SUCCESSFUL);
        } catch (IOException e) {
            shadow.setStatus(STATUS_FAILED);
        }
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(EXTRA_DOWNLOAD_ID, id));
    }

    @Implementation
    @Override
    protected Cursor query(Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these seven columns, fewer than the real DownloadManager's cursor; others such as
        // COLUMN_REASON are absent.
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_ID, COLUMN_STATUS, COLUMN_URI,
                COLUMN_LOCAL_URI, COLUMN_LOCAL_FILENAME, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (long id : ids != null ? ids : LongStream.rangeClosed(0, lastId).toArray()) {
            ShadowRequest shadow = requestShadow(id);
            if (shadow != null && (statusFlags == null || (statusFlags & shadow.getStatus()) != 0)) {
                // As on the Androids the app targets, the local file has no name until the transfer starts.
                String localFilename = shadow.getStatus() == STATUS_PENDING ? null : shadow.getDestination().getPath();
                cursor.addRow(new Object[] {id, shadow.getStatus(), shadow.getUri(), shadow.getDestination(),
                        localFilename, shadow.getTotalSize(), shadow.getBytesSoFar()});
            }
        }
        return cursor;
    }
}
