/*
 * Plays a game's side of the plug-in from start to finish in one method. play() first sets the
 * activity that UnityPlayer exposes and registers the launch and email activities through
 * addActivity, and only then calls Sharing. After each Sharing call it prints the intent that call
 * started, through print and describe. It then runs LocalNotificationWorker through WorkManager,
 * waits for it by pumping the main looper, and sends each posted notification's content intent as
 * a tap. All steps share the Robolectric application, the game activity and the main looper.
 */
package com.welrobex.androidtools.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;
import com.welrobex.androidtools.LocalNotificationWorker;
import com.welrobex.androidtools.Sharing;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does a game's part, with Robolectric as the Android device and stubs/ as Unity: shares text, an
 * image and an email, then schedules a notification, taps it, and prints what each step gave.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Started intents are read back below from this same activity's shadow, so the activity
        // given to UnityPlayer must be the object that is inspected.
        UnityPlayer.currentActivity = game;
        // What the game's manifest and the device hold: the launch activity and an email app.
        ComponentName launcher = new ComponentName(game, Activity.class);
        // The receiver finds the game through getLaunchIntentForPackage, which needs an activity
        // with this MAIN plus LAUNCHER filter in the package.
        addActivity(launcher, new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER, null);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // A mailto filter for ACTION_SENDTO makes an email app resolvable. Without one,
        // ShareToEmail falls back to the image chooser, as SharingTest checks.
        addActivity(mail, new IntentFilter(Intent.ACTION_SENDTO), Intent.CATEGORY_DEFAULT, "mailto");
        // Robolectric matches the ACTION_SEND intent itself where a device resolves its selector.
        addActivity(mail, new IntentFilter(Intent.ACTION_SEND), Intent.CATEGORY_DEFAULT, null);

        Sharing.InitiatePlugin("ShareHandler", true);
        // Runs whatever initiation posted to the main looper before the first share call.
        shadowOf(Looper.getMainLooper()).idle();

        Sharing.instance.ShareText("Play my game!", "Share with", null);
        // getNextStartedActivity removes the oldest started intent, so each print shows only the
        // intent of the call just before it.
        print("ShareText", shadowOf(game).getNextStartedActivity());

        // A real 64 by 64 PNG is written so the file exists for the provider URI and can be
        // decoded as the notification's large icon; a missing file gives no large icon.
        File picture = new File(game.getFilesDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Sharing.instance.ShareImage(picture.getPath(), "My high score", "Share with", null);
        print("ShareImage " + picture.getName(), shadowOf(game).getNextStartedActivity());

        // The email app is registered above, so this starts ACTION_SEND with a mailto selector
        // rather than a chooser.
        Sharing.instance.ShareToEmail("friend@example.com", "Beat this", "My high score", picture.getPath(), "Share with");
        print("ShareToEmail", shadowOf(game).getNextStartedActivity());

        // WorkManager.initialize may run only once per process, and it must come before
        // getInstance.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH, as LocalNotificationTest asserts
        // for the same input.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(new Data.Builder()
                        .putString("ChannelId", "rewards").putString("ChannelName", "Rewards")
                        .putString("ChannelDesc", "Daily rewards").putInt("NotificationImportance", 4)
                        .putInt("NotificationId", 7).putString("NotificationTitle", "Chest ready")
                        .putString("NotificationDesc", "Open your chest")
                        .putString("NotificationLongDesc", "Your daily chest is ready to open")
                        .putString("NotificationLargeIcon", picture.getPath())
                        .putString("NotificationType", "reward").putString("NotificationTypeValue", "chest")
                        .build())
                .build();
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request);
        WorkInfo.State state;
        // Each pass idles the main looper and sleeps 10 ms so the background executor can
        // progress. state keeps the finished state for printing.
        while (!(state = workManager.getWorkInfoById(request.getId()).get().getState()).isFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Work: " + state);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification posted: channel=" + n.getChannelId()
                    + " (" + manager.getNotificationChannel(n.getChannelId()).getName() + ")"
                    + "\n    title = " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n    text = " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n    big text = " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                    + "\n    large icon = " + (n.getLargeIcon() != null)
                    + "\n    auto-cancel = " + ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0));
            // Sending the content intent stands for a tap. Idling then delivers the broadcast to
            // LocalNotificationActionReceiver.
            n.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver starts the game from its broadcast context, not from the game activity,
            // so the intent is read from the application's shadow.
            print("Notification tapped, the game opened with", shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * Mutates the given filter by adding the category and an optional data scheme. The component
     * is added only if absent, so the mail app can take two filters.
     */
    private static void addActivity(ComponentName component, IntentFilter filter, String category, String scheme)
            throws Exception {
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void print(String step, Intent intent) {
        System.out.println(step + ": " + describe(intent, "    "));
    }

    /**
     * Renders an intent on one line, then one line per extra, indented. A nested Intent extra,
     * such as a chooser's EXTRA_INTENT, recurses with four more spaces, so the chooser shows at
     * the given indent and its SEND intent's extras at 8 spaces. A String[] extra such as
     * EXTRA_EMAIL goes through Arrays.toString, because the array's own toString gives no
     * elements. A null intent, as when a call started nothing, gives "nothing started".
     */
    private static String describe(Intent intent, String indent) {
        if (intent == null) return "nothing started";
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType()
                + " package=" + intent.getPackage() + " component=" + intent.getComponent()
                + " flags=0x" + Integer.toHexString(intent.getFlags()));
        if (intent.getSelector() != null) text.append(" selector=").append(intent.getSelector().getAction())
                .append(' ').append(intent.getSelector().getData());
        Bundle extras = intent.getExtras();
        if (extras == null) return text.toString();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Intent) value = describe((Intent) value, indent + "    ");
            if (value instanceof String[]) value = Arrays.toString((String[]) value);
            text.append('\n').append(indent).append(key).append(" = ").append(value);
        }
        return text.toString();
    }
}
