/*
 * Tests the menu's data buttons against the app's private data folder. Export must zip it without
 * lib, cache and any www folder, and offer the zip through a share chooser. Import must unpack a
 * picked zip while dropping www entries and entries that climb out of the folder. Clean must ask
 * first, and only on confirmation delete the unpacked www files and the app_config preferences.
 */
package com.ixrobex.htxdrcsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class DataTest extends AppTest {
    private File dataDir() {
        // The app's private root, the parent of files, cache, lib and shared_prefs; both export
        // and import work relative to it.
        return new File(app.getApplicationInfo().dataDir);
    }

    @Test
    public void exportZipsTheDataFolderWithoutLibWwwAndCacheAndSharesIt() throws Exception {
        MainActivity menu = startWithAccess();
        // Creates one file the zip must keep and one for each excluded kind: lib, a www folder
        // below files, and cache.
        for (String name : new String[] {"files/save.json", "lib/game.so", "files/www/index.html", "cache/tmp"}) {
            write(dataDir(), name);
        }
        menu.findViewById(R.id.btn_export).performClick();
        // Export starts a chooser that wraps the actual send intent, so the zip link is two extras
        // deep.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The picked app reads it through a content link and the grant that comes with it.
        assertEquals("content", zip.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("full_backup.zip", zip.getLastPathSegment());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("files/save.json"));
        // The pattern rejects any entry under lib or cache and a www folder at any depth, so
        // files/www/index.html fails it as well.
        for (String name : names) assertFalse(name, name.matches("(lib|cache)/.*|.*www/.*"));
    }

    /** Presses btn_import and answers the file picker with the given result. */
    private static void pick(MainActivity menu, int result, Intent data) {
        menu.findViewById(R.id.btn_import).performClick();
        // This returns the picker intent with its request code; receiveResult then hands the
        // answer to the menu as the system would.
        Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(menu).receiveResult(picker, result, data);
        idle();
    }

    @Test
    public void importRestoresAZipSkippingWwwAndEntriesOutsideTheDataFolder() throws Exception {
        MainActivity menu = startWithAccess();
        File zip = new File(app.getCacheDir(), "picked.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The "../outside" entry would land next to the data folder if it were unpacked as
            // named; the last assertion checks that it was not.
            for (String name : new String[] {"files/save.json", "shared_prefs/game.xml", "www/index.html", "../outside"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // Never press this dialog's OK: it ends the process.
        pick(menu, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("还原成功", title(dialog()));
        // The restored text equals the entry name, because each entry was written with its own
        // name as content.
        assertEquals("files/save.json", Files.readString(new File(dataDir(), "files/save.json").toPath()));
        assertTrue(new File(dataDir(), "shared_prefs/game.xml").isFile());
        assertFalse(new File(dataDir(), "www").exists());
        assertFalse(new File(dataDir().getParentFile(), "outside").exists());
    }

    @Test
    public void aCancelledPickDoesNothingAnUnreadableOneFails() {
        MainActivity menu = startWithAccess();
        pick(menu, Activity.RESULT_CANCELED, null);
        // A cancelled pick must show no dialog of any kind.
        assertNull(dialog());
        // gone.zip is never created, so opening it fails and the failure dialog must appear.
        pick(menu, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.zip"))));
        assertEquals("还原失败", title(dialog()));
    }

    @Test
    public void cleanDeletesWwwAndAppConfigOnlyWhenConfirmed() throws Exception {
        MainActivity menu = startWithAccess();
        File index = write(app.getFilesDir(), "www/index.html");
        SharedPreferences config = app.getSharedPreferences("app_config", 0);
        // commit rather than apply, so the value is stored before clean runs.
        config.edit().putInt("asset_version", 1).commit();
        menu.findViewById(R.id.btn_clean).performClick();
        assertEquals("安全警告", title(dialog()));
        // Declining must leave both the page files and the preference untouched.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(index.exists());
        assertEquals(1, config.getInt("asset_version", -1));
        menu.findViewById(R.id.btn_clean).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(app.getFilesDir(), "www").exists());
        // Confirming empties app_config entirely, not just asset_version.
        assertTrue(config.getAll().isEmpty());
        assertEquals("操作结果", title(dialog()));
    }
}
