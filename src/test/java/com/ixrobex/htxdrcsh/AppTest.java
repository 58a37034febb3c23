/*
 * Base for the Robolectric tests. Before each test it gives the host a fake external storage
 * folder. It offers helpers that start MainActivity with or without the storage permissions, drain
 * the main looper, and read or press the most recent AlertDialog.
 */
package com.ixrobex.htxdrcsh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app's activities the way the system does, under Robolectric, and reads what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * startWithAccess grants these together, and MenuTest expects exactly this array, in this
     * order, as the runtime request.
     */
    static final String[] STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void hostHasExternalStorage() {
        // Without it Environment.isExternalStorageManager() throws on the host.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    MainActivity startMenu() {
        // setup() runs create, start, resume and visible, so the menu's start-up work (dialogs,
        // permission checks) has already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The menu of a device where storage access is already held. */
    MainActivity startWithAccess() {
        // This must come before startMenu so that the menu's checks during creation see the
        // permissions as held.
        shadowOf(app).grantPermissions(STORAGE);
        return startMenu();
    }

    static void idle() {
        // Runs everything already due on the main looper; delayed work that is not yet due stays
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Null when no AlertDialog has been shown in the current test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        // Click handlers may post work to the main looper, so it is drained before the caller
        // checks anything.
        idle();
    }

    static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // Parents are made so that names with slashes work. The file's text is its own name, which
        // tests later compare against.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), name);
        return f;
    }
}
