/*
 * Drives GameActivity. On first launch it unpacks the bundled page into files/www and records
 * asset_version 1 in app_config. It then serves that folder over HTTP on port 8888 and loads it in
 * a WebView with a JavaScript bridge named Android. Tests start it as the menu does and poll the
 * main looper while background work runs. They then talk to the server over a raw socket or call
 * the bridge directly.
 */
package com.ixrobex.htxdrcsh;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppTest {
    /**
     * Held across the test so endGame can tear the activity down, with its server, even when an
     * assertion fails.
     */
    private ActivityController<GameActivity> game;

    @After
    public void endGame() {
        // Frees the fixed port 8888 for the next test.
        if (game != null) game.destroy();
    }

    /** Starts GameActivity as btn_launch does and runs the main looper until its page is loaded and faded in. */
    private WebView launch() throws InterruptedException {
        MainActivity menu = startWithAccess();
        menu.findViewById(R.id.btn_launch).performClick();
        game = Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Unpacking runs off the main thread, so this sleeps and drains the looper until the
        // WebView has loaded a URL. It gives up after 200 rounds of 50 ms, about ten seconds.
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // Advancing one second of looper time lets the delayed fade of the loading overlay
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return web;
    }

    private static String get(String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            // A bare HTTP/1.1 request with no Host header; readAllBytes returns only once the
            // server closes the connection.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    @Test
    public void firstLaunchUnpacksAndShowsThePageALaterLaunchReusesTheFiles() throws Exception {
        WebView web = launch();
        File index = new File(app.getFilesDir(), "www/index.html");
        assertTrue(index.isFile());
        assertEquals(1, app.getSharedPreferences("app_config", 0).getInt("asset_version", -1));
        assertEquals("http://127.0.0.1:8888/index.html", shadowOf(web).getLastLoadedUrl());
        // The loading overlay is the WebView's sibling at index 1 and must be gone after the fade.
        assertEquals(View.GONE, ((ViewGroup) web.getParent()).getChildAt(1).getVisibility());
        game.destroy();
        // Editing the unpacked page and launching again shows that the second launch does not
        // unpack: the server returns the edited text.
        Files.writeString(index.toPath(), "unpacked before");
        launch();
        assertTrue(get("/index.html").endsWith("\r\n\r\nunpacked before"));
    }

    @Test
    public void anUnpackThatFailsShowsAnErrorAndIsNotRecordedAsDone() throws Exception {
        // A plain file where the www folder goes makes writing the page fail.
        write(app.getFilesDir(), "www");
        game = Robolectric.buildActivity(GameActivity.class).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        // The status line is the second child of the overlay, which is the root's second child.
        TextView status = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(1);
        // Polls for about five seconds until the status shows the error mark.
        for (int i = 0; i < 100 && !status.getText().toString().startsWith("❌"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(status.getText().toString().startsWith("❌ 发生错误"));
        // -1 is the default here, so it proves no version was stored after the failed unpack.
        assertEquals(-1, app.getSharedPreferences("app_config", 0).getInt("asset_version", -1));
    }

    @Test
    public void theServerGivesFilesUnderWwwWithTheirTypesAnd404Otherwise() throws Exception {
        launch();
        File www = new File(app.getFilesDir(), "www");
        // The space in the name checks that the server decodes %20 in the path, and the request
        // adds a query the server must ignore.
        write(www, "new style.css");
        new File(www, "folder").mkdir();
        // This file lies outside www, so /../secret.txt must not reach it.
        write(app.getFilesDir(), "secret.txt");
        String page = get("/");
        // The root path answers with HTML whose page reads saves back through the bridge's
        // loadFromDisk.
        assertTrue(page.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"));
        assertTrue(page.contains("window.Android.loadFromDisk"));
        assertTrue(get("/new%20style.css?v=1").startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/css\r\n\r\nnew style.css"));
        // A missing file, a folder, and a path climbing out of www must each get 404.
        for (String path : new String[] {"/missing.js", "/folder", "/../secret.txt"}) {
            assertTrue(path, get(path).startsWith("HTTP/1.0 404"));
        }
    }

    @Test
    public void thePageSavesThroughTheAndroidBridgeOnlyInsideTheSavesFolder() throws Exception {
        GameActivity.GameInterface bridge =
                (GameActivity.GameInterface) shadowOf(launch()).getJavascriptInterface("Android");
        bridge.saveToDisk("slot1", "{\"gold\":3}");
        bridge.saveToDisk("slot2", "{\"gold\":7}");
        assertEquals("{\"gold\":3}", bridge.loadFromDisk("slot1"));
        assertEquals("{\"gold\":7}", bridge.loadFromDisk("slot2"));
        // Two different slots were saved first to show keys are kept apart; a key containing ".."
        // must neither load nor write escaped.json next to the saves folder.
        bridge.saveToDisk("../escaped", "x");
        assertNull(bridge.loadFromDisk("../escaped"));
        File saves = app.getExternalFilesDir("saves");
        assertFalse(new File(saves.getParentFile(), "escaped.json").exists());
    }
}
