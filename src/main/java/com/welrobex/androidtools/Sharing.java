package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class Sharing extends Fragment {
    String gameObjectName;
    public static final String TAG = "UnityMonkeysSharing";
    public static Context context;
    public static boolean debug = false;
    public static final String LOGGINGPREFIX = "Sharing: ";
    /**
     * Set by InitiatePlugin. Each call replaces it and adds a further fragment under the same tag.
     */
    public static Sharing instance;

    private Activity globalContext;

    public static void InitiatePlugin(final String gameObjectName, boolean debug) {
        Sharing.debug = debug;

        PrintLog("Start sharing activity (fragment)");

        Sharing.instance = new Sharing();
        Sharing.instance.gameObjectName = gameObjectName;

        FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(Sharing.instance, TAG);
        // commit schedules the transaction instead of running it at once, so onCreate, and with it
        // globalContext, follows later on the main thread.
        fragmentTransaction.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps this same object across activity recreation, such as on rotation, so
        // instance and gameObjectName stay valid.
        setRetainInstance(true);
        // globalContext is read only by the debug logging in the share methods.
        globalContext = getActivity();

        PrintLog("Sharing activity created");
    }

    public static void PrintLog(String msg) {
        if (debug)
            Log.d(TAG, LOGGINGPREFIX + msg);
    }

    void SendUnityMessage(String stringMethod, String stringValue) {
        // This log is written at info level whatever the debug flag is.
        Log.i(TAG, "UnityMonkeysSharingSendUnityMessage(`" + stringMethod + "`, `" + stringValue + "`)");
        // Invokes the method named stringMethod on the GameObject given to InitiatePlugin, passing
        // a single string argument.
        UnityPlayer.UnitySendMessage(gameObjectName, stringMethod, stringValue);
    }

    private void ShowToast(String msg) {
        // The toast is shown on Unity's current activity rather than on globalContext.
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Creates an intent specially for Email sharing.
    // -> falls back to normal image sharing if no email app is available
    // -> shares as normal image sharing if fileprovider isn't supported on device (OS)
    // e.g. used to share an image with a default email text

    public void ShareToEmail(final String recipient, final String subject, final String message, final String imagePath, final String chooser)
    {
        PrintLog("Starting sharing image via email: " + imagePath);

        // Below Lollipop, the email-specific path is skipped and ShareImage is used directly,
        // which opens nothing when imagePath is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager packageManager = UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager();

            if (debug) {
                PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
                PrintLog("PackageName: " + UnityPlayer.currentActivity.getApplication().getPackageName());
                PrintLog("Contextglobal: " + globalContext.toString());
                PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
                PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("imagePath: " + imagePath);
            }

            Intent emailDetectionIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI matches only apps that handle mail, which is
            // why it serves as the selector below.
            emailDetectionIntent.setData(Uri.parse("mailto:"));

            Intent emailSendIntent = new Intent(Intent.ACTION_SEND);
            if (!TextUtils.isEmpty(recipient)) {
                // EXTRA_EMAIL expects a String array, here holding the single recipient.
                emailSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
            }

            if (!TextUtils.isEmpty(subject)) {
                emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (!TextUtils.isEmpty(message)) {
                emailSendIntent.putExtra(Intent.EXTRA_TEXT, message);
            }

            if (!TextUtils.isEmpty(imagePath)) {
                emailSendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                File fileWithinMyDir = new File(imagePath);
                // With package name com.example.game, the authority is com.example.game.provider.
                // getUriForFile throws IllegalArgumentException for a file outside the paths
                // configured for that provider.
                Uri myFileUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                        UnityPlayer.currentActivity.getApplication().getPackageName()
                                + ".provider", fileWithinMyDir);

                emailSendIntent.putExtra(android.content.Intent.EXTRA_STREAM, myFileUri);
            }

            // The selector makes the system pick among mail apps only, while the chosen app still
            // receives this SEND intent with its extras and stream.
            emailSendIntent.setSelector(emailDetectionIntent);

            if (emailSendIntent.resolveActivity(packageManager) != null) {
                // This uses Fragment.startActivity, so the fragment must already be attached
                // through InitiatePlugin, or an IllegalStateException is thrown.
                startActivity(emailSendIntent);
            } else {
                PrintLog("No email app available for this intent.");
                // The fallback passes no package, so a chooser opens. If imagePath is empty,
                // the message is shared as text instead.
                if (TextUtils.isEmpty(imagePath))
                    ShareText(message, chooser, null);
                else
                    ShareImage(imagePath, message, chooser, null);
            }
        } else {
            ShareImage(imagePath, message, chooser, null);
        }
    }

    // consists of two sections: with and without fileprovider
    public void ShareImage(final String imagePath, final String message, final String chooser, final String packageName) {
        PrintLog("Start Sharing Image");

        // A null or empty path is logged and nothing is opened.
        if (TextUtils.isEmpty(imagePath)) {
            PrintLog("Empty imagePath. Please provide a full path to the image");
            return;
        }

        if(debug ) {
            PrintLog("Parameter imagePath: " + imagePath);
            PrintLog("Parameter msg: " + message);
            PrintLog("Parameter chooseHeader: " + chooser);
            PrintLog("Parameter packageName: " + packageName);

            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("imagePath: " + imagePath);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String imageType = GetImageIntentType(imagePath);
        shareIntent.setType(imageType);

        if (!TextUtils.isEmpty(message)) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        // A package name restricts the intent to that app, and below it also decides whether a
        // chooser is shown.
        if (!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrintLog("Send image via FileProvider");
            // This flag lets whichever activity receives the intent read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File fileWithinMyDir = new File(imagePath);
            Uri myFileUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getApplication().getPackageName()
                            + ".provider", fileWithinMyDir);

            shareIntent.putExtra(Intent.EXTRA_STREAM, myFileUri);

            // specific package allows us to directly share the image
            if (TextUtils.isEmpty(packageName)) {
                Intent choosableIntent = Intent.createChooser(shareIntent, chooser);
                choosableIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Each package that resolves the chooser intent is granted read and write access
                // to the URI before the chooser opens.
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(choosableIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageNameTemp = resolveInfo.activityInfo.packageName;
                    UnityPlayer.currentActivity.grantUriPermission(packageNameTemp, myFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(choosableIntent);
            }
            else {
                startActivity(shareIntent);
            }
        } else {
            PrintLog("Send image without Fileprovider");
            // Before Lollipop, a raw file path is sent, so the receiving app must be able to read
            // that path itself.
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));

            if (TextUtils.isEmpty(packageName)) {
                startActivity(Intent.createChooser(shareIntent, chooser));
            }
            else {
                startActivity(shareIntent);
            }
        }
    }

    // Shares plain text through a chooser, or directly to the given packageName
    public void ShareText(final String message, final String chooser, final String packageName) {

        PrintLog("Start Sharing Image");

        if (debug) {
            PrintLog("Parameter msg: " + message);
            PrintLog("Parameter packageName: " + packageName);

            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (!TextUtils.isEmpty(message)) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        if (!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
        }

        // ShareText always wraps the intent in a chooser, so a set packageName narrows the
        // chooser's list instead of skipping it.
        startActivity(Intent.createChooser(shareIntent, chooser));
    }

    // Picks the image mime type from the file extension
    private String GetImageIntentType(String imagePath) {
        // find image type
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagePath.toLowerCase())).toString());
        String imageType = "image/";
        switch (extension) {
            case "jpg":
                imageType += "jpeg";
                break;
            case "png":
                imageType += "png";
                break;
            default:
                imageType += "*";
        }

        return imageType;
    }
}
