/*
 * Tests the donate path. The last menu button opens DonateActivity, whose page shows a payment
 * code image 240 pixels wide. The page's second child copies a payment link to the clipboard and
 * shows a hint dialog when no installed app can open that link.
 */
package com.ixrobex.htxdrcsh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DonateTest extends AppTest {
    @Test
    public void donateOpensThePaymentCodeAndCopiesTheLinkWhereNoAppOpensIt() {
        MainActivity menu = startWithAccess();
        ViewGroup panel = (ViewGroup) menu.findViewById(R.id.btn_launch).getParent();
        // The donate button is reached by position, as the last child of the panel that holds
        // btn_launch.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        DonateActivity donate =
                Robolectric.buildActivity(DonateActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ViewGroup content = donate.findViewById(android.R.id.content);
        ViewGroup page = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ImageView code = (ImageView) page.getChildAt(0);
        assertEquals(240, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

        // With activity checking on, starting an intent that no activity resolves throws as it
        // would on a device, which sends the click down the clipboard path.
        shadowOf(app).checkActivities(true);
        page.getChildAt(1).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("#付款:示例用户(demo_user01)/收款/001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("操作提示", title(dialog()));
    }
}
