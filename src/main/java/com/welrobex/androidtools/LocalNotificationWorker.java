/*
 * A WorkManager worker that, when run, clears every notification the app has posted and then
 * builds and posts one notification from the keys in its input Data. doWork hands the input data
 * to DisplayNotification. On Android O and later, a channel is first registered from ChannelId,
 * ChannelName and ChannelDesc. Below O, the requested importance is mapped onto a builder priority
 * instead. Tapping the notification sends a broadcast to LocalNotificationActionReceiver carrying
 * the type, type value and id, and an optional file path supplies a large icon.
 */
package com.welrobex.androidtools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LocalNotificationWorker extends Worker {

    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Once DisplayNotification returns, the result is success, even when the large icon could
        // not be loaded.
        DisplayNotification(getInputData());

        return ListenableWorker.Result.success();
    }

    private void DisplayNotification(Data inputData) {
        Context context = getApplicationContext();

        // remove any previous notifications
        Log.d(TAG, "Remove previous notifications");
        NotificationManager nMngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only earlier ones from
        // this worker, so each run leaves only the new notification from this app visible.
        nMngr.cancelAll();

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Create notificationChannel");
            // Importance falls back to IMPORTANCE_DEFAULT when the key is absent. The channel id
            // must match the one given to the builder below. Re-creating a channel whose id
            // already exists does not change its importance, so a new NotificationImportance only
            // takes effect under a new ChannelId.
            NotificationChannel notificationChannel = new NotificationChannel(inputData.getString("ChannelId"), inputData.getString("ChannelName"), inputData.getInt("NotificationImportance", NotificationManager.IMPORTANCE_DEFAULT));
            notificationChannel.setDescription(inputData.getString("ChannelDesc"));
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }

        Log.d(TAG, "Add notification: NotificationId");

        Intent notificationIntent = new Intent(context, LocalNotificationActionReceiver.class);
        notificationIntent.putExtra("NotificationType", inputData.getString("NotificationType"));
        notificationIntent.putExtra("NotificationTypeValue", inputData.getString("NotificationTypeValue"));
        // The receiver gets -1 when NotificationId was not supplied.
        notificationIntent.putExtra("NotificationId", inputData.getInt("NotificationId", -1));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists only from API 23, which is why the flags are chosen by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending
            // broadcast, so a tap always delivers this run's extras.
            contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(/* Context */ context, /* Channel ID */ inputData.getString("ChannelId"))
                .setSmallIcon(/* Drawable ID of the Icon */ R.drawable.notificationpalettewhite)
                .setContentTitle(/* CharSequence of the Title */ inputData.getString("NotificationTitle"))
                .setContentText(/* CharSequence of the Content */ inputData.getString("NotificationDesc"))
                .setStyle(/* NotificationCompat.Style */ new NotificationCompat.BigTextStyle().bigText(/* CharSequence of the Content */ inputData.getString("NotificationLongDesc")))
                .setContentIntent(/* PendingIntent */ contentIntent)
                .setAutoCancel(true);

        // without channels, map the channel importance onto a notification priority
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // For example, IMPORTANCE_LOW becomes PRIORITY_LOW. A value not listed in the switch
            // leaves the builder's default priority untouched.
            int notificationImportance = inputData.getInt("NotificationImportance", NotificationManager.IMPORTANCE_DEFAULT);
            switch (notificationImportance) {
                case NotificationManager.IMPORTANCE_UNSPECIFIED:
                case NotificationManager.IMPORTANCE_NONE:
                case NotificationManager.IMPORTANCE_MIN:
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_LOW:
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case NotificationManager.IMPORTANCE_DEFAULT:
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    break;
                case NotificationManager.IMPORTANCE_HIGH:
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;
                case NotificationManager.IMPORTANCE_MAX:
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
            }
        }

        String imagePath = inputData.getString("NotificationLargeIcon");
        // A null or empty path skips the large icon entirely.
        if( imagePath != null && !imagePath.isEmpty() ) {
            File picLargeIcon = new File( imagePath );
            Bitmap icon = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                // A missing file is only logged, and decodeStream returns null for data it cannot
                // decode. In both cases the notification is still posted without a large icon.
                icon = BitmapFactory.decodeStream(new FileInputStream( picLargeIcon ), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if( icon != null ) {
                builder.setLargeIcon( icon );
            }
        }
        // NotificationId defaults to 0 here, and posting under an id already shown replaces that
        // notification.
        NotificationManagerCompat.from(context).notify(inputData.getInt("NotificationId", 0), builder.build());
        Log.d(TAG, "Notication activated: " + inputData.getString("NotificationTypeValue"));
    }
}
