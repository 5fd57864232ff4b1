/*
 * Wraps one system DownloadManager request for a single URI: the constructor builds the request,
 * the setters change it, and Start enqueues it and stores the ID that Abort, getProgress and
 * getStatus then use. Setters must run before Start, because enqueue takes the request as it
 * stands at that moment. Until Start runs, the stored ID is -1 and refers to no real download.
 */
package com.valdezo.vrsandroidplugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class NativeDownload {

    /**
     * Stays -1 until Start stores the ID returned by enqueue.
     */
    protected long downloadID = -1;
    private DownloadManager downloadManager;
    private DownloadManager.Request request;

    protected  Activity context;

    /**
     * Kept only so the getter can return the last path passed in; the request itself holds the
     * real destination.
     */
    private String destinationInExternalFilesDir = "";

    public NativeDownload(String uri, Activity activity){
        context = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(uri));
    }

    public long Start()
    {
        downloadID = this.downloadManager.enqueue(this.request);
        return downloadID;
    }

    public void Abort()
    {
        this.downloadManager.remove(this.downloadID);
    }

    public DownloadManager.Request getRequest() {
        return request;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public void setTitle(String title){
        request.setTitle(title);
    }
    public void setDescription(String description){
        request.setDescription(description);
    }

    public void setMimeType(String mimeType){
        request.setMimeType(mimeType);
    }

    public void setDestinationInExternalFilesDir(String path){
        destinationInExternalFilesDir = path;
        // The file goes under the app's external files directory at the given relative path; the
        // type argument is left empty.
        request.setDestinationInExternalFilesDir(context, "", path);
    }

    public String getDestinationInExternalFilesDir (){
        return destinationInExternalFilesDir;
    }

    public void setNotificationVisibility(int visibility){
        request.setNotificationVisibility(visibility);
    }

    /**
     * Each call runs a fresh DownloadManager query by ID, so the value is current at call time and
     * nothing is cached.
     */
    public float getProgress(){
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(q);
        cursor.moveToFirst();
        // The first operand is cast to float, so this is a float division rather than a long one.
        // For example, 2,500 of 10,000 bytes gives 0.25 * 100 = 25.0.
        float progress = (float)cursor.getLong(
                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) /
                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 100f;
        cursor.close();

        return progress;
    }

    public int getStatus(){
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(q);
        cursor.moveToFirst();
        // The value is one of DownloadManager's STATUS_ constants, not the VRSStatus ordinal that
        // VRSDownloadObserver reports.
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        return status;
    }


}
