/*
 * Tests the notice fetched at menu start. A NoticeServer is started before each test and stopped
 * after it. The menu must show the text set for YOUR_APP_ID, unchanged, in a 📢 系统公告 dialog. It
 * must show nothing for a blank notice, and nothing once the menu has finished.
 */
package com.ixrobex.htxdrcsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NoticeTest extends AppTest {
    private NoticeServer server;

    @Before
    public void serve() throws Exception {
        // Started before any menu exists so that the fetch made at creation finds it; stop() frees
        // the port for the next test.
        server = new NoticeServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the notice dialog shows, or the time is up. */
    private static AlertDialog noticeWithin(long millis) throws InterruptedException {
        // The fetch runs off the main thread and posts its dialog back, so this drains the looper
        // every 50 ms and matches on the notice title.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (dialog() != null && title(dialog()).equals("📢 系统公告")) return dialog();
        }
        return null;
    }

    @Test
    public void theNoticeSetForTheAppShowsInTheNoticeDialog() throws Exception {
        // The quotes and the newline check that the text survives the JSON round trip unchanged.
        String notice = "今晚 \"维护\"\n两小时";
        server.setNotice("YOUR_APP_ID", notice);
        startMenu();
        AlertDialog dialog = noticeWithin(10_000);
        assertNotNull(dialog);
        assertEquals(notice, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aBlankNoticeShowsNothing() throws Exception {
        server.setNotice("YOUR_APP_ID", "  ");
        startMenu();
        // The three seconds only bound the wait; the test passes if no notice dialog appears in
        // that time.
        assertNull(noticeWithin(3_000));
    }

    @Test
    public void aNoticeThatArrivesAfterTheMenuIsLeftShowsNothing() throws Exception {
        server.setNotice("YOUR_APP_ID", "今晚维护");
        // Left straight after creation, before the main looper has run anything the fetch posts.
        Robolectric.buildActivity(MainActivity.class).create().get().finish();
        assertNull(noticeWithin(3_000));
    }
}
