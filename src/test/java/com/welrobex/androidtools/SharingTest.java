/*
 * Checks Sharing's three share calls by reading the intents they start on the game activity. Setup
 * empties FileProvider's cache, builds a new activity, hands it to UnityPlayer and initiates the
 * plug-in. image writes small files whose bytes are their names, and assertStreamOf reads them
 * back through the content resolver. The tests cover the chooser against a given package, the MIME
 * type from the extension, an empty path, and the email app with its chooser fallback.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Activity game;

    @Before
    public void initiatePlugin() throws Exception {
        // FileProvider keeps its roots for the process, and each test has new app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, reached by reflection; clearing it makes FileProvider
        // recompute its roots from this test's files folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        Sharing.InitiatePlugin("Sharer", true);
        // Runs anything initiation posted to the main looper before a test shares.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Removes and returns the oldest started intent, or null when nothing was started.
        return shadowOf(game).getNextStartedActivity();
    }

    private File image(String name) throws Exception {
        File file = new File(game.getFilesDir(), name);
        // The bytes are the file's name, not an image, so each file reads back distinctly; the
        // tests take the type from the extension alone.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    // The shared URI is this app's provider's, and it reads back the given file.
    private void assertStreamOf(Intent send, File file) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welrobex.androidtools.provider", uri.getAuthority());
        try (InputStream in = game.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void shareTextOpensChooserNarrowedToGivenPackage() {
        Sharing.instance.ShareText("hello", "Share via", null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // With no package, the chooser offers every matching app.
        assertNull(send.getPackage());

        Sharing.instance.ShareText("hello", "Share via", "com.example.chat");
        // Even with a package, ShareText still starts a chooser and narrows only the inner SEND
        // intent, unlike ShareImage below.
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", send.getPackage());
    }

    @Test
    public void shareImageSendsProviderUriThroughChooser() throws Exception {
        File png = image("shot.png");
        Sharing.instance.ShareImage(png.getPath(), "look", "Share via", null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertStreamOf(send, png);
    }

    @Test
    public void shareImageTypesFromExtensionAndGoesStraightToPackage() throws Exception {
        // The uppercase "JPG" still gives image/jpeg, so extension matching ignores case.
        File jpg = image("shot.JPG");
        Sharing.instance.ShareImage(jpg.getPath(), "look", "Share via", "com.example.chat");
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("com.example.chat", send.getPackage());
        assertStreamOf(send, jpg);

        Sharing.instance.ShareImage(image("shot.gif").getPath(), "look", "Share via", null);
        assertEquals("image/*", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void emptyImagePathSharesNothing() {
        Sharing.instance.ShareImage("", "look", "Share via", null);
        // An empty path starts no activity at all.
        assertNull(started());
    }

    @Test
    public void shareToEmailGoesToEmailAppWithMailtoSelector() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // A device resolves the mailto selector; Robolectric matches the ACTION_SEND intent itself.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        // The mail activity gets both filters: mailto for a device's selector resolution and plain
        // SEND for Robolectric's match.
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(mail, send);

        File png = image("shot.png");
        Sharing.instance.ShareToEmail("a@example.com", "Score", "I won", png.getPath(), "Share via");
        Intent sent = started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The ACTION_SENDTO selector with "mailto:" limits the choice to email apps, while the
        // SEND intent carries the attachment.
        assertEquals(Intent.ACTION_SENDTO, sent.getSelector().getAction());
        assertEquals("mailto:", sent.getSelector().getDataString());
        assertArrayEquals(new String[] {"a@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Score", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I won", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertStreamOf(sent, png);
    }

    @Test
    public void shareToEmailWithoutEmailAppFallsBackToImageChooser() throws Exception {
        File png = image("shot.png");
        // No email app is registered here, so the call falls back to an image chooser with the PNG
        // type and provider stream.
        Sharing.instance.ShareToEmail("a@example.com", "Score", "I won", png.getPath(), "Share via");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertStreamOf(send, png);
    }
}
