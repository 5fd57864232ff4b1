package com.valdezo.vrsandroidplugin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that unpacks one zip into the zip's own folder, deletes the archive, then
 * reports to VRSDownloadObserver.
 */
public class NativeUnzipService extends Service {

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private VRSNotification unzipNotification;

    private NativeUnzipService me;

    private boolean success = false;

    public NativeUnzipService()
    {

    }
    @Override
    public  void  onCreate(){
        super.onCreate();

        // Kept so the inner handler can pass the service as a Context.
        me = this;


        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  The thread runs with
        // foreground priority.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_FOREGROUND);
        // The looper exists only once the thread has started.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tourName = intent.getStringExtra("tourName");

        String zipPath = intent.getStringExtra("zipPath");

        unzipNotification = new VRSNotification(this, 1, "VR-Suite: Installing " + tourName + "...", "Please wait.");
        unzipNotification.enableClickOpensApp();

        unzipNotification.showInfiniteProgress();
        unzipNotification.show();

        // Id 1 is also the id installationDone cancels, so both places must use the same number.
        startForeground(unzipNotification.getNotificationId(), unzipNotification.getNotification());

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // The start ID lets stopSelfResult stop the service only when no newer start request has
        // arrived.
        msg.arg1 = startId;
        // Each job carries its own zip path.
        msg.obj = zipPath;
        mServiceHandler.sendMessage(msg);

        Log.d("UNZIPSERVICE", "START ID: " + startId);

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d("UNZIPSERVICE", "DESTROYING SERVICE");
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String zipPath = (String) msg.obj;

            try {
                Log.d("UNZIPSERVICE","ZIP PATH: " + zipPath);
                File zipFile = new File(zipPath);
                String unzipPath = zipFile.getParent();

                Log.d("UNZIPSERVICE","UNZIP PATH: " + unzipPath);
                // false keeps files that already exist instead of overwriting them.
                Zipper.unzip(zipFile,new File(unzipPath),false);

                Log.d("UNZIPSERVICE", "UNZIPING DONE?");

                zipFile.delete();
                success = true;

            } catch (IOException ex) {
                Log.e("UNZIPSERVICE", "Exception during unzip!");
                Log.e("UNZIPSERVICE", ex.toString());
                success = false;
            }

            stopForeground(true);
            Log.d("UNZIPSERVICE", "CANCELING ID: " + msg.arg1);
            // Reached after both success and IOException, so the lock file is removed and the done
            // notification tells which of the two it was.
            VRSDownloadObserver.getInstance().installationDone(me,zipPath,success);

            // Returns false while a later start request is pending, so the service stays alive for
            // it.
            if(stopSelfResult(msg.arg1)) {
                Log.d("UNZIPSERVICE", "CANCELING SUCCESS ID: " + msg.arg1);
            }
            else{
                Log.d("UNZIPSERVICE", "CANCELING FAILED ID: " + msg.arg1);
            }
        }
    }

}
