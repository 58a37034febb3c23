/*
 * Renders a real start-up for viewing and asserts nothing. It serves a notice from a file,
 * launches MainActivity through the package's launch intent and lets it run for about three
 * seconds. It then paints the menu window, and then every dialog shown on top of it, into one
 * bitmap, saving it at both stages.
 */
package com.ixrobex.htxdrcsh;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as the launcher does, with the notice stand-in serving
 * stubs/notice.txt, and writes the menu's window to target/menu.png and the whole screen, with
 * the dialogs over it, to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        NoticeServer notices = new NoticeServer();
        // trim keeps leading and trailing blank lines of the file out of the notice text.
        notices.setNotice("YOUR_APP_ID", Files.readString(Path.of("stubs/notice.txt")).trim());
        // The launch intent the package manager resolves for this package, so the menu starts as
        // from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        View screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView();
        // Thirty rounds of draining and 100 ms sleeps, about three seconds, give the notice fetch
        // time to return and post its dialog.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(100);
        }
        // Stopped before drawing; dialogs already shown are unaffected.
        notices.stop();

        // In NATIVE graphics mode, drawing into this ARGB_8888 bitmap produces real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // Saved before any dialog is painted onto the same bitmap, so menu.png shows the menu
        // alone.
        save(picture, "target/menu.png");
        // Dialogs are windows of their own: each is drawn centred over the screen, in the order shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            // save and restore undo each translate, so every dialog is centred from the same
            // origin.
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        save(picture, "target/start.png");
    }

    private static void save(Bitmap picture, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Written: " + path);
    }
}
