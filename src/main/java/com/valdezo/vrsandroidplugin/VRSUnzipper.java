/*
 * Runs the zip extraction on its own thread. run unpacks the zip into the zip's own directory with
 * overwrite on, deletes the zip only on success, and then reports the outcome to installationDone.
 * Start it with start(), because calling run() directly would do the work on the caller's thread.
 */
package com.valdezo.vrsandroidplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class VRSUnzipper extends Thread {

    private VRSDownloadObserver callback;
    private Context context;
    private boolean success = false;
    private String zipPath;

    public VRSUnzipper(Context context,VRSDownloadObserver callback,String zipPath)
    {
        this.context = context;
        this.callback = callback;
        this.zipPath = zipPath;
    }
    @Override
    public void run(){
        try {
            Log.d("VRS_DM","ZIP PATH: " + zipPath);
            File zipFile = new File(zipPath);
            String unzipPath = zipFile.getParent();

            Log.d("VRS_DM","UNZIP PATH: " + unzipPath);
            // Overwrite true replaces files that already exist, whereas NativeUnzipService passes
            // false and keeps them.
            Zipper.unzip(zipFile,new File(unzipPath),true);

            Log.d("VRS_DM", "UNZIPING DONE?");

            zipFile.delete();
            success = true;

        } catch (IOException ex) {
            Log.e("VRS_DM", "Exception during unzip!");
            Log.e("VRS_DM", ex.toString());
            success = false;
        }

        // Runs after success and after IOException alike, and tells which of the two it was.
        callback.installationDone(context,zipPath,success);
    }
}
