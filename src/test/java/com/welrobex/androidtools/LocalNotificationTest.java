/*
 * Checks LocalNotificationWorker and the tap path through LocalNotificationActionReceiver under
 * Robolectric. startGame gives each test a WorkManager bound to that test's new application. input
 * builds the worker's Data, run enqueues it and pumps the main looper until it finishes, and
 * onlyNotification requires exactly one posted notification. The tests cover the posted
 * notification's content and the removal of earlier notifications, the tap reopening the game, a
 * missing icon file, and a game with no current activity.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // What WorkManager's own initializer does in a game, anew for each test's application.
        Configuration configuration = new Configuration.Builder().build();
        // WorkManager.initialize throws when called twice in one process, while Robolectric builds
        // a new Application per test. Setting the delegate replaces the instance each time, so
        // WorkManager.getInstance in run uses this test's app.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    private Data.Builder input(String largeIcon) {
        return new Data.Builder()
                .putString("ChannelId", "rewards").putString("ChannelName", "Rewards")
                .putString("ChannelDesc", "Daily rewards").putInt("NotificationImportance", 4)
                .putInt("NotificationId", 7).putString("NotificationTitle", "Chest ready")
                .putString("NotificationDesc", "Open it").putString("NotificationLongDesc", "Your daily chest is ready")
                .putString("NotificationLargeIcon", largeIcon)
                .putString("NotificationType", "reward").putString("NotificationTypeValue", "chest");
    }

    /**
     * Returns the first finished WorkInfo, whether SUCCEEDED or FAILED, so callers that care
     * assert the state. 500 tries of 10 ms give roughly five seconds before the AssertionError.
     * info is checked for null before the work is known.
     */
    private WorkInfo run(Data.Builder input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(input.build()).build();
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            if (info != null && info.getState().isFinished()) return info;
            Thread.sleep(10);
        }
        throw new AssertionError("the work did not finish");
    }

    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, so a leftover or duplicate notification fails
        // the test.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void workerPostsNotificationAndClearsEarlierOnes() throws Exception {
        // Notification 99 is posted first, so onlyNotification, finding only id 7 afterwards,
        // shows the worker cleared it.
        manager.notify(99, new Notification());
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(WorkInfo.State.SUCCEEDED, run(input(icon.getPath())).getState());

        Notification notification = onlyNotification();
        assertNotNull(shadowOf(manager).getNotification(7));
        assertEquals("rewards", notification.getChannelId());
        assertEquals("Rewards", manager.getNotificationChannel("rewards").getName());
        // The input's importance 4 comes back as IMPORTANCE_HIGH on the created channel.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("rewards").getImportance());
        assertEquals("Chest ready", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your daily chest is ready", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.notificationpalettewhite, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent gives the intent inside the PendingIntent, which targets the receiver
        // rather than the game.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LocalNotificationActionReceiver.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void tapOpensLaunchActivityWithTappedExtras() throws Exception {
        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // Registers the MAIN plus LAUNCHER filter that getLaunchIntentForPackage in the receiver
        // resolves.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        run(input(null));

        onlyNotification().contentIntent.send();
        // The broadcast is delivered on the main looper, so idling runs onReceive before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();

        // Read from the application because the receiver starts the game from its own context.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("reward", opened.getStringExtra("NotificationType"));
        assertEquals("chest", opened.getStringExtra("NotificationTypeValue"));
        assertEquals(7, opened.getIntExtra("NotificationId", -1));
    }

    @Test
    public void missingLargeIconFileLeavesIconOut() throws Exception {
        // The file is never written, so decoding the large icon finds nothing.
        run(input(new File(app.getFilesDir(), "missing.png").getPath()));
        assertNull(onlyNotification().getLargeIcon());
    }

    @Test
    public void notificationIsPostedWhileTheGameIsClosed() throws Exception {
        // The work still succeeds with no activity, so posting does not depend on
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = null;
        assertEquals(WorkInfo.State.SUCCEEDED, run(input(null)).getState());
        assertEquals("Chest ready", onlyNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
