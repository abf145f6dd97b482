/*
 * Takes a .bin file opened in or shared to this activity and writes its bytes over every .bin file
 * found, at any depth, under the two folders in MF_PATH. onCreate makes sure write access to
 * external storage is granted, asking for it on Android 6.0 and later, and run() does the work
 * either at once or from onRequestPermissionsResult once the user answers. run() rejects names not
 * ending in .bin and copies a content URI into the cache so a plain File can be read. It then
 * walks both folders, with copyInDir recursing into subfolders and the stream helpers doing each
 * copy. A toast reports whether anything was replaced, goMiFit launches the app and the activity
 * finishes.
 */
package com.pellavio.notificationbridge.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.pellavio.notificationbridge.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WatchFaceHelper extends Activity {

    static final String TAG = "WFHelper";
    /**
     * Folders relative to the external storage root that are searched for .bin files; a folder
     * that does not exist is skipped.
     */
    static final String[] MF_PATH =
            {"/Android/data/com.xiaomi.hm.health/files/watch_skin/", "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/"};

    /**
     * Request code that ties the answer in onRequestPermissionsResult back to this request.
     */
    public static final int ACCESS_PERMISSION_REQUEST = 100;
    /**
     * Both permissions are asked for together, but only the write grant is checked, here and after
     * the answer.
     */
    public static final String ACCESS_PERMISSIONS[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final int SDWRITE_CODE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before API 23 permissions are granted at install, so run() starts at once; from then on
        // a missing write grant means asking first and running later from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(ACCESS_PERMISSIONS, ACCESS_PERMISSION_REQUEST);
            } else run();
        } else run();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant is read again from checkSelfPermission rather than from grantResults; if write
        // access is still missing the activity ends without touching any file.
        if (requestCode == ACCESS_PERMISSION_REQUEST) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    log("Can't access read/write permissions. Bye!");
                    finish();
                } else run();
            }
        }
    }


    /**
     * Shows the message as a long toast and writes it to the verbose log under TAG, so both the
     * user and logcat see it.
     */
    private void log(String t){
        Toast.makeText(this, t, Toast.LENGTH_LONG).show();
        Log.v(TAG, t);
    }

    /**
     * Called from onCreate or onRequestPermissionsResult after the write permission check. Each
     * failure path shows its own message and finishes early.
     */
    private void run(){
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // A shared file comes in the stream extra, a viewed one as the data.
        final Uri uri = Intent.ACTION_SEND.equals(action) ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        // Any other action, a missing type or missing file skips straight to the finish() at the
        // end.
        if (intent.getType() != null && (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)))
            if(uri != null) {
                Log.d(TAG, uri.getPath());

                // The test ignores case, so Face.BIN passes, while installed files below must end
                // in lower-case .bin to be replaced.
                if (!uri.getPath().toLowerCase().endsWith(".bin")) {
                    log("Not a BIN file! Bye!");
                    finish();
                    return;
                }

                // A file URI's path is used as a local file path. A content URI names no local
                // file, so its bytes are first copied into the cache. If no readable file results,
                // the check below ends the activity.
                File new_file = new File(uri.getPath());
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    // Every content URI is copied to this one cache name, so an earlier copy is
                    // overwritten.
                    new_file = new File(getCacheDir(), "watch_face.bin");
                    try (InputStream is = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(new_file)) {
                        copy(is, os);
                    } catch (IOException e) {
                        // Removing the partial copy keeps a truncated file from being written over
                        // the installed faces.
                        new_file.delete();
                    }
                }
                if ( !new_file.exists() || !new_file.canRead()) {
                    log("Error!!! Can't read file " + new_file.getPath() + "! Bye!");
                    finish();
                    return;
                }

                // Replace every installed watch face .bin with the given file
                boolean find = false;
                // find ends true if at least one replacement succeeded in either folder or any
                // subfolder; a failed copy only logs and the loop goes on.
                for (String mf_path : MF_PATH) {
                    File dir = new File(Environment.getExternalStorageDirectory().getPath() + mf_path);
                    if(!dir.exists()) continue;
                    // listFiles gives null when the path is not a folder or cannot be read, so
                    // both null and empty results are skipped.
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            if (f.isDirectory()) find |= copyInDir(f, new_file);
                            else if (f.getName().endsWith(".bin")) {
                                // The old file is deleted and its name reused for the new bytes,
                                // so installed file names stay as they were.
                                f.delete();
                                try {
                                    copy(new_file, f);
                                    find = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    log("Error!!! Can't copy file! Reason: " + e.toString());
                                }
                            }
                        }
                    }
                }

                // The message resource is chosen by whether any file was replaced.
                if(find) log(getString(R.string.wf));
                else log(getString(R.string.no_wf));

                // The app is launched whatever the outcome.
                goMiFit();

            }
        finish();
    }

    /**
     * Same replacement as the loop in run(), applied to every entry of dir and recursing into
     * subfolders; returns true if any .bin at any depth was replaced.
     */
    private boolean copyInDir(File dir, File new_file){
        File[] files = dir.listFiles();
        boolean find = false;
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) find |= copyInDir(f, new_file);
                else if (f.getName().endsWith(".bin")) {
                    f.delete();
                    try {
                        copy(new_file, f);
                        find = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        log("Error!!! Can't copy file! Reason: " + e.toString());
                    }
                }
            }
        }
        return find;
    }

    /**
     * If openApp finds no launch intent nothing starts, and the activity finishes either way.
     */
    private void goMiFit(){
        openApp(WatchFaceHelper.this, "com.xiaomi.hm.health");

        finish();
    }


    /**
     * Starts the given package's launcher activity. Returns false without starting anything when
     * context is null or the package manager has no launch intent for it, for example when the
     * package is not installed.
     */
    public static boolean openApp(Context context, String packageName) {
        if (context == null) {
            Log.e("<Class name>", "Context is null");
            return false;
        }
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        } else {
            Log.e("<Class name>", "Cannot start app, appPackageName:'" + packageName + "'");
            return false;
        }
    }


    /**
     * Copies a file using streams
     * @param source Source File
     * @param dest Destination File
     * @throws java.io.IOException in case of copy error
     */
    public static void copy(File source, File dest) throws IOException {
        // Both streams are closed by try-with-resources even if the copy throws; the destination
        // is created or truncated before any byte is written.
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            copy(is, os);
        }
    }

    /**
     * Moves the bytes in 1024-byte chunks until read returns -1 at end of stream; neither stream
     * is closed here, which is left to the caller.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);
    }
}
