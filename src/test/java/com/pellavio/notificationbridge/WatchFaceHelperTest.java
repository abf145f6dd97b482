/*
 * Checks that WatchFaceHelper, when opened with a .bin file through a view intent, a share intent
 * or a content URI, copies that file's bytes over each .bin found under the watch app's skin
 * folders. It then shows a toast, launches the watch app and finishes. The second test checks the
 * other endings: a file that is not .bin, a file that cannot be read, and refused storage
 * permission each end with a toast and finish. Each test writes real files on Robolectric's
 * external storage, starts the activity, then reads the files back and compares bytes.
 */
package com.pellavio.notificationbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.pellavio.notificationbridge.activities.WatchFaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceHelperTest {
    /**
     * Path under external storage where the watch app keeps its faces; the tests fill its
     * watch_skin and watch_skin_local folders.
     */
    private static final String SKINS = "/Android/data/com.xiaomi.hm.health/files/";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent folders, then overwrites the file with content; it returns the
     * same file so calls can be nested.
     */
    private static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static Intent view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/octet-stream");
        return intent;
    }

    /**
     * setup() runs create, start and resume, so the helper's whole copy is done before this
     * returns.
     */
    private static WatchFaceHelper open(File file) {
        Intent intent = view(file);
        return Robolectric.buildActivity(WatchFaceHelper.class, intent).setup().get();
    }

    @Test
    public void binFileReplacesEveryWatchFaceThenOpensTheWatchApp() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The helper ends by launching the watch app, which must resolve in the package manager
        // for the started-activity check.
        Watch.installWatchApp();

        File storage = Environment.getExternalStorageDirectory();
        File one = write(new File(storage, SKINS + "watch_skin/one.bin"), new byte[]{1});
        File deep = write(new File(storage, SKINS + "watch_skin/sub/deep.bin"), new byte[]{2});
        File local = write(new File(storage, SKINS + "watch_skin_local/local.bin"), new byte[]{3});
        // A non-.bin file among the faces must keep its byte 4, which shows only .bin files are
        // replaced.
        File other = write(new File(storage, SKINS + "watch_skin/notes.txt"), new byte[]{4});
        byte[] face = {9, 8, 7, 6};
        // The source file sits in the cache dir, outside the skin folders, so it is never one of
        // the targets.
        File given = write(new File(app.getCacheDir(), "face.bin"), face);

        // Checks that the manifest routes this intent to the helper, so the real entry path is
        // covered and not only a direct launch.
        assertEquals(WatchFaceHelper.class.getName(), app.getPackageManager().resolveActivity(view(given), 0).activityInfo.name);
        WatchFaceHelper helper = open(given);
        assertArrayEquals(face, Files.readAllBytes(one.toPath()));
        assertArrayEquals(face, Files.readAllBytes(deep.toPath()));
        assertArrayEquals(face, Files.readAllBytes(local.toPath()));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(other.toPath()));
        assertEquals(app.getString(R.string.wf), ShadowToast.getTextOfLatestToast());
        assertEquals("com.xiaomi.hm.health", shadowOf(helper).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(helper.isFinishing());

        // shared: the file comes in the stream extra
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
        // Rewrites face.bin to {5}; finding 5 in one.bin shows the shared copy replaced the
        // earlier bytes 9, 8, 7, 6.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write(given, new byte[]{5})));
        assertEquals(WatchFaceHelper.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Robolectric.buildActivity(WatchFaceHelper.class, share).setup();
        assertArrayEquals(new byte[]{5}, Files.readAllBytes(one.toPath()));

        // a file manager's content URI
        Uri content = Uri.parse("content://com.example.files/face.bin");
        // The registered stream is the only way the resolver can read this URI, so its byte 6
        // reaching local.bin shows the copy reads through the resolver.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[]{6}));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/octet-stream");
        assertEquals(WatchFaceHelper.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(WatchFaceHelper.class, view).setup();
        assertArrayEquals(new byte[]{6}, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void otherFilesUnreadableFilesAndRefusedPermissionEndIt() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is granted here, so only the .txt extension causes the refusal.
        WatchFaceHelper helper = open(write(new File(app.getCacheDir(), "face.txt"), new byte[]{1}));
        assertEquals("Not a BIN file! Bye!", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());

        // missing.bin is never written, so reading it fails.
        helper = open(new File(app.getCacheDir(), "missing.bin"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!!! Can't read file"));
        assertTrue(helper.isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        helper = open(write(new File(app.getCacheDir(), "face.bin"), new byte[]{1}));
        assertEquals(WatchFaceHelper.ACCESS_PERMISSION_REQUEST, shadowOf(helper).getLastRequestedPermission().requestCode);
        // Answers the helper's request with -1, PackageManager.PERMISSION_DENIED, for both
        // results.
        helper.onRequestPermissionsResult(WatchFaceHelper.ACCESS_PERMISSION_REQUEST, WatchFaceHelper.ACCESS_PERMISSIONS, new int[]{-1, -1});
        assertEquals("Can't access read/write permissions. Bye!", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());
    }
}
