/*
 * These Robolectric tests cover the built-in file browser that MainActivity opens when no document
 * picker resolves. The first test creates files in Robolectric's external storage, grants the read
 * permission, and presses Pick. It then walks FilePickerActivity's ListView into a folder, taps a
 * dump, and hands the result back to MainActivity to parse. The other two tests answer the
 * storage-permission request with a denial, first on the browser and then on MainActivity, and
 * check that MainActivity opens the browser once permission is granted.
 */
package com.dz.quick.Offseting;

import static com.dz.quick.Offseting.Launch.settle;
import static com.dz.quick.Offseting.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own MainActivity
     * taken through setup.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The host has no system picker, so Pick falls back to the built-in browser. */
    private Intent pickWithoutChooser() {
        main.findViewById(R.id.btnPick).performClick();
        // Nothing is started for a result while the read permission is still missing, because
        // MainActivity asks for it instead, so this can be null.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static ListView list(Activity picker) {
        // The cast assumes the ListView is the first and only child of the picker's content view.
        return (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Items are read as Strings in adapter order, so the ".." entry at the top is included.
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    private static void tap(ListView list, String name) {
        // A name that is not in the list gives position -1.
        list.performItemClick(null, names(list).indexOf(name), 0);
    }

    @Test
    public void browserListsStorageOpensFoldersAndReturnsAFileThatMainParses() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File sub = new File(root, "sub");
        // mkdirs and mkdir return false when the directory already exists, so leftover storage
        // fails the test here.
        assertTrue(sub.mkdirs() && new File(root, ".hidden").mkdir());
        for (String name : new String[]{"b.cs", "A.TXT", ".secret.cs", "pic.png"}) {
            assertTrue(new File(root, name).createNewFile());
        }
        // The folder holds the same dump that MainActivityTest uses, so the parse at the end gives
        // that dump's three fields and two methods.
        Files.write(new File(sub, "dump.cs").toPath(), MainActivityTest.DUMP.getBytes("UTF-8"));
        // Granting first makes Pick start the browser; without it MainActivity requests the
        // permission, as the third test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent browse = pickWithoutChooser();
        assertEquals(FilePickerActivity.class.getName(), browse.getComponent().getClassName());
        // The started intent is passed in as the picker's launch intent, as the system would do.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, browse).setup().get();
        ListView list = list(picker);
        // Hidden entries and pic.png are left out, the folder is listed before the files, and
        // A.TXT is kept despite its uppercase extension.
        assertEquals(List.of("..", "sub", "A.TXT", "b.cs"), names(list));
        // Opening a folder refills the same ListView with that folder's contents, with ".." again
        // first.
        tap(list, "sub");
        assertEquals(List.of("..", "dump.cs"), names(list));
        tap(list, "dump.cs");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Uri.fromFile(new File(sub, "dump.cs")), result.getData());

        // The result is answered against the same intent MainActivity started, as if the browser
        // had returned it.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, result);
        settle(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Five is the dump's three fields plus two methods.
        assertEquals("5 results", text(main, R.id.tvCount));
    }

    @Test
    public void browserAsksForThePermissionAndClosesWithNoResultWhenDenied() {
        // This picker is built with no launch intent and no granted permission, so it asks for
        // READ_EXTERNAL_STORAGE during setup.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void mainOpensTheBrowserWhenGrantedAndSaysSoWhenDenied() {
        // The return value is ignored; with no permission the click only records a permission
        // request.
        pickWithoutChooser();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves the message in the file-info line and starts nothing.
        assertEquals("Storage permission denied.", text(main, R.id.tvFileInfo));

        // Answering the same request code with a grant makes MainActivity go on and start the
        // browser.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FilePickerActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
