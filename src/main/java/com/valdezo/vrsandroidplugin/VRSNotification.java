/*
 * Builds and posts status-bar notifications through a NotificationCompat builder. The constructor
 * sets the icon, title and text; the add, enable and set methods adjust the builder; and show
 * builds the Notification and posts it under this object's id. Options must be applied before
 * show, because later changes reach only the builder. On Android O and later, each construction
 * also creates both channels and uses the task channel. Ids come either from the caller or from a
 * static counter that starts above 1000, which keeps them apart from the fixed id 1 that the unzip
 * service uses.
 */
package com.valdezo.vrsandroidplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class VRSNotification{

    private Context context;
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "de.valdezo.service";
    public static final String NOTIFICATION_CHANNEL_ID_TASK = "de.valdezo.vrsserviceinfo";

    private NotificationCompat.Builder              mBuilder;
    private Notification                            notification;
    private NotificationManager                     notificationManager;

    /**
     * The counter is shared across the process and grows by one per call, so the first generated
     * id is 1001.
     */
    private static int lastNotificationId = 1000;
    public static int GetNewNotificationId()
    {
        lastNotificationId++;
        return  lastNotificationId;
    }

    private int             notificationId;

    public VRSNotification(Context context, String title,String text){
        this(context,GetNewNotificationId(),title,text);
    }

    public VRSNotification(Context context,int id,String title, String text) {
        this.context = context;
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.notificationId = id;

        final Resources r = context.getResources();
        Log.d("UNZIP_NOTIDICATION","package name is: " + context.getPackageName());
        // The icon is resolved by name at run time from the host package's resources;
        // getIdentifier returns 0 when no such drawable exists.
        int resId = r.getIdentifier("notify_icon_small","drawable",context.getPackageName());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channelService = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE,
                    "App Service", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not fail, so this runs on every
            // construction.
            notificationManager.createNotificationChannel(channelService);

            NotificationChannel mChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID_TASK, "Download Info", NotificationManager.IMPORTANCE_DEFAULT);
            // On O and later, vibration and light come from the channel settings, so the builder
            // values set by addVibration and addNotificationLight matter mainly on older versions.
            mChannel.setVibrationPattern(new long[]{ 500, 500});

            mChannel.setLightColor(Color.argb(0x00, 0x00, 0x5a, 0x8c));
            notificationManager.createNotificationChannel(mChannel);

            mBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_TASK)
                        .setSmallIcon(resId)
                        .setContentTitle(title)
                        .setContentText(text);
        }
        else // lower
        {
            mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(resId)
                            .setContentTitle(title)
                            .setContentText(text);
        }
    }

    public void addVibration(){
        mBuilder.setVibrate(new long[]{ 500, 500});
    }

    public void addSound(){
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    }

    public void addNotificationLight(){
        mBuilder.setLights(Color.argb(0x00, 0x00, 0x5a, 0x8c), 500, 500);
    }

    /**
     * Ongoing stops the user from swiping the notification away, and setProgress(0, 0, true) shows
     * an indeterminate bar.
     */
    public void showInfiniteProgress(){
        mBuilder.setOngoing(true);

        mBuilder.setProgress(0,0,true);
    }

    public void enableClickOpensApp(){

        // Uses the host app's launch intent. CLEAR_TOP with SINGLE_TOP brings an existing instance
        // forward instead of stacking a new one. Request code 0 with FLAG_UPDATE_CURRENT makes
        // every notification built this way share one PendingIntent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName()
        );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity
                        (
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
        mBuilder.setContentIntent(pendingIntent);
    }

    public void setAutoCancel(boolean value){
        mBuilder.setAutoCancel(value);
    }


    /**
     * getNotification returns null until this has run, and NativeUnzipService calls show before
     * handing getNotification to startForeground.
     */
    public void show(){
        notification = mBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void cancel()
    {

        notificationManager.cancel(notificationId);
    }

    /**
     * Cancels by id without an instance; installationDone uses it for the service's id 1.
     */
    public static void cancel(Context context,int id)
    {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(id);
    }


    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

}
