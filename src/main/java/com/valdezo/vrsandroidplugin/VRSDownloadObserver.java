/*
 * Tracks tour downloads and drives their installation through a process-wide singleton. Once it is
 * given an activity, it registers a receiver for download-complete and notification-click
 * broadcasts. A finished download whose local file exists gets an empty lock file beside it and is
 * handed to NativeUnzipService, which calls installationDone when unzipping ends; that removes the
 * lock and posts a result notification. A click on a download notification cancels the active
 * downloads whose file name matches. The static getVRSStatus holds no state: it combines active
 * DownloadManager rows with the lock file and data.zip on disk and returns the result as a
 * VRSStatus ordinal.
 */
package com.valdezo.vrsandroidplugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VRSDownloadObserver{
    /**
     * Statuses leave this class as ordinals, so reordering or inserting constants changes the
     * numbers that callers receive.
     */
    public enum  VRSStatus{
        Pending,
        Running,
        Paused,
        DownloadSuccessfull,
        Installing,
        Finished,
        Canceled,
        DownloadError,
        UnzipError,
        DoesNotExist
    }

    /**
     * A fresh report reads DoesNotExist with both byte counts at -1 and downloadID at 0.
     * getVRSStatus keeps the byte counts and ID at these values whenever no active download
     * matches.
     */
    public static class VRSStatusReport{
        public VRSStatusReport(){
            vrsStatus = VRSStatus.DoesNotExist.ordinal();
            totalBytes = -1;
            downloadedBytes = -1;
        }
        public long totalBytes;
        public long downloadedBytes;
        public int vrsStatus;

        public long downloadID;
    }
    /**
     * Created lazily by the first getInstance call and then shared by the activity side and the
     * unzip service.
     */
    private static VRSDownloadObserver instance = null;

    public static VRSDownloadObserver getInstance(){
        if(instance == null)
        {
            instance = new VRSDownloadObserver();
        }
        return instance;
    }

    private Activity activity;

    private VRSDownloadObserver(){
    }

    /**
     * Must run before CreateNewDownload or any broadcast handling, since both use the activity.
     * Each call registers one more receiver through init.
     */
    public void setMainActivity(Activity a){
        activity = a;
        init();
    }

    public void init(){
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Completion broadcasts carry the download ID. The filter admits only two actions, so
        // every non-completion broadcast is the notification click.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // The ID is -1 when the extra is absent.
                    downloadFinished(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1), intent.getData());
                } else {
                    downloadNotificationWasClicked(context);
                }
            }
        }, filter);
    }

    public NativeDownload CreateNewDownload(String uri){
        return new NativeDownload(uri, activity);
    }

    /**
     * IDs are collected during the cursor walk and removed only after the cursor is closed. The
     * toast appears even when nothing matched.
     */
    public void cancelAll(Context context) {

        ArrayList<Long> downloadIds = new ArrayList<>();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them selects rows in any of the three
        // active states.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(query);
        int rowCount = cursor.getCount();
        if (rowCount > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < rowCount; i++) {
                String downloadFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                // Only downloads whose local file name contains this package string are removed;
                // others, and pending ones with no local file name yet, are left alone.
                if (downloadFileName != null && downloadFileName.contains("de.valdeZo.VRSuiteGearVR")) {
                    downloadIds.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        for (long downloadId : downloadIds) {
            downloadManager.remove(downloadId);
        }

        Toast.makeText(context, "Download canceled", Toast.LENGTH_SHORT).show();

    }

    /**
     * The uri argument is not used; the path comes from the DownloadManager row for downloadID.
     * Installation starts only when a row exists and its file is present on disk.
     */
    public void downloadFinished(Context context,long downloadID, Uri uri){

        String localUri = getLocalPathForDownload(context, downloadID);

        if(localUri != "")
        {
            Log.d("VRS_DM","Found Path: " + localUri);

            File file = new File(localUri);

            Log.d("VRS_DM","TOUR FILE DOES EXIST: " + file.exists());

            if(file.exists()) {
                installDownloadedZip(context,localUri);
            }
        }
    }

    public void downloadNotificationWasClicked(Context context){
        cancelAll(context);
    }


    private String getLocalPathForDownload(Context context, long downloadID){

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query     = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor                   = downloadManager.query(query);

        String localUriRet = "";
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);  //  i.e location of file where it should be downloaded
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            String localUri = cursor.getString(columnIndex);
            File file = new File(Uri.parse(localUri).getPath());
            Log.d("VRS_DM","Local Uri:" + localUri);
            localUriRet = file.getAbsolutePath();
        }
        cursor.close();
        return localUriRet;
    }

    /**
     * The lock sits in the zip's directory, and getVRSStatus reports Installing for as long as it
     * exists there. If creating the lock fails, the error is logged and the service is still
     * started.
     */
    private void installDownloadedZip(Context context, String localPath){

        String tourName = getTourNameFromPath(localPath);
        Log.d("VRS_DM","Found TourName: " + tourName);


        // Create lock-file
        try {

            File tourDir = new File(localPath).getParentFile();
            Log.d("VRS_DM","Parent path: " + tourDir);
            File unzipLockFile = new File(tourDir,"unzipInProgress.lock");
            unzipLockFile.createNewFile();
            Log.d("VRS_DM","Created Zip lock:: " + unzipLockFile.getAbsolutePath());
        } catch(IOException e)
        {
            Log.e("VRS_DM","Unable to create unzip lock");
            Log.e("VRS_DM", e.toString());
        }

        Intent intent = new Intent(context, NativeUnzipService.class);
        intent.putExtra("zipPath",localPath);
        intent.putExtra("tourName",tourName);

        // The service unzips on its own handler thread, so this call returns without waiting for
        // the unzip.
        context.startService(intent);

    }

    /**
     * Cancels the progress notification id 1 from NativeUnzipService, deletes the lock, and posts
     * a new notification with a fresh id that tells whether the unzip succeeded.
     */
    public void installationDone(Context context,String zipPath,boolean success){

        // Id 1 is the fixed id of NativeUnzipService's progress notification. The done
        // notification gets a new counter id, so cancelling id 1 leaves it alone.
        VRSNotification.cancel(context,1);

        File zipFile = new File(zipPath);
        File unzipLockFile = new File(zipFile.getParent(),"unzipInProgress.lock");
        // The lock is deleted whether or not the unzip succeeded. Afterwards getVRSStatus reports
        // Finished after a success, because the service deleted data.zip, and DownloadSuccessfull
        // after a failure, because data.zip is still there.
        unzipLockFile.delete();

        String tourName = getTourNameFromPath(zipPath);

        VRSNotification doneNotification = new VRSNotification(context,"VR-Suite: " + tourName + (success ? " was installed!" : " could not be installed!"),"Click here to return to VR-Suite.");
        doneNotification.addSound();
        doneNotification.addNotificationLight();
        doneNotification.addVibration();
        doneNotification.enableClickOpensApp();
        doneNotification.setAutoCancel(true);

        doneNotification.show();

    }


    /**
     * The greedy leading .* makes the group start at the last "data_" in the path, and [\w ]*
     * stops at the first character such as '/' or '.'. For example, "/f/data_My Tour/data.zip"
     * gives "My Tour". The result is null when the path has no "data_" at all.
     */
    private String getTourNameFromPath(String path)
    {
        String retTourName = null;
        Pattern pattern = Pattern.compile(".*(data_[\\w ]*).*");
        Matcher matcher = pattern.matcher(path);

        if (matcher.matches())
        {
            retTourName = matcher.group(1).replace("data_","");
        }
        return retTourName;
    }


    /**
     * An active download with exactly this URI decides the status and fills in the byte counts and
     * the ID. Otherwise only the directory of localPath is checked: a lock file there means
     * Installing, data.zip means DownloadSuccessfull, and neither means Finished.
     */
    public static VRSDownloadObserver.VRSStatusReport getVRSStatus(Context context, String uri, String localPath){
        //Search for download
        VRSStatusReport report = new VRSStatusReport();

        // The returned cursor is open and positioned on the matching row; it is closed below,
        // after the reads.
        Cursor c = checkForRunningDownload(context,uri);

        VRSStatus status = VRSStatus.DoesNotExist;

        File file = new File(localPath);
        String dirPath = file.getParent();

        if(c != null)
        {
            // Maps DownloadManager statuses onto VRSStatus; any other value leaves DoesNotExist.
            int downloadState = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if(downloadState == DownloadManager.STATUS_PENDING){
                status = VRSStatus.Pending;
            }
            else if(downloadState == DownloadManager.STATUS_RUNNING){
                status = VRSStatus.Running;
            }
            else if(downloadState == DownloadManager.STATUS_PAUSED){
                status = VRSStatus.Paused;
            }
            else if(downloadState == DownloadManager.STATUS_FAILED){
                status = VRSStatus.DownloadError;
            }
            else if(downloadState == DownloadManager.STATUS_SUCCESSFUL)
            {
                status = VRSStatus.DownloadSuccessfull;
            }

            report.totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            report.downloadedBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            report.downloadID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            c.close();

        }
        else // Search for lock-files
        {
            File unzipLockFile = new File(dirPath,"unzipInProgress.lock");
            File zipFile = new File(dirPath,"data.zip");
            if(unzipLockFile.exists()){
                status = VRSStatus.Installing;
            }
            else if(zipFile.exists())
            {
                status = VRSStatus.DownloadSuccessfull;
            }
            else{
                Log.d("VRS_DM", "Not found: " + zipFile.getAbsolutePath());
                Log.d("VRS_DM", "Not found: " + unzipLockFile.getAbsolutePath());
                // A directory holding neither file reports Finished, whether or not anything was
                // ever installed there.
                status = VRSStatus.Finished;
            }
        }

        // For example, Installing is sent as 4 and Finished as 5.
        report.vrsStatus = status.ordinal();

        return report;
    }


    /**
     * Returns the cursor positioned on the first active row whose URI equals uri, for the caller
     * to close, or null.
     */
    private static Cursor checkForRunningDownload(Context context, String uri)
    {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(query);
        int rowCount = cursor.getCount();
        if (rowCount > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < rowCount; i++) {
                String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // URIs match only on exact string equality, so the same resource written
                // differently is not found.
                if (downloadUri.equals(uri)) {
                    return cursor;
                }
                cursor.moveToNext();
            }
        }

        // Closed here only on the no-match path, since a matching cursor is returned open.
        cursor.close();
        return null;
    }

}
