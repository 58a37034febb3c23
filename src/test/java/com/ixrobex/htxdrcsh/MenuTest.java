/*
 * Walks MainActivity's storage-access flow. With nothing held, it shows the 权限说明 dialog and keeps
 * all four buttons disabled. Agreeing opens the all-files settings page and then the runtime
 * permission request. Refusing, or any denial, enables only launch and clean. All-files access is
 * set through the AppOpsManager shadow, and the number of content children shows whether the
 * menu's overlay is still up.
 */
package com.ixrobex.htxdrcsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {
    /**
     * assertEnabled's expected flags follow this order: launch, export, import, clean.
     */
    private static final int[] BUTTONS = {R.id.btn_launch, R.id.btn_export, R.id.btn_import, R.id.btn_clean};
    /**
     * The op key under which the test sets this app's all-files mode.
     */
    private static final int OP_MANAGE_EXTERNAL_STORAGE = 92;

    private void assertEnabled(MainActivity menu, boolean... expected) {
        boolean[] actual = new boolean[BUTTONS.length];
        for (int i = 0; i < BUTTONS.length; i++) actual[i] = menu.findViewById(BUTTONS[i]).isEnabled();
        assertArrayEquals(expected, actual);
    }

    private void setAllFilesAccess(int mode) {
        // Keyed on this app's uid and package name so that the mode applies to the app under test.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static ViewGroup content(MainActivity menu) {
        return menu.findViewById(android.R.id.content);
    }

    @Test
    public void menuShowsItsButtonsAndTheDonateButtonAllDisabledUntilAccessIsSettled() {
        MainActivity menu = startMenu();
        ViewGroup panel = (ViewGroup) menu.findViewById(R.id.btn_launch).getParent();
        // Four id'd buttons plus a fifth, the donate button, whose label is checked by position.
        assertEquals(5, panel.getChildCount());
        assertEquals("捐 赠", ((Button) panel.getChildAt(4)).getText().toString());
        // All buttons stay disabled while the explanation dialog awaits an answer.
        assertEnabled(menu, false, false, false, false);
        assertEquals("权限说明", title(dialog()));
    }

    @Test
    public void heldAccessEnablesTheMenuAtOnce() {
        MainActivity menu = startWithAccess();
        assertEnabled(menu, true, true, true, true);
        // With access already held, no explanation dialog is shown.
        assertNull(dialog());
    }

    /** Walks 同 意 up to the runtime request: the overlay, then the all-files page granted in Settings. */
    private MainActivity agreeUpToRuntimeRequest() {
        // With the mode ignored, agreeing must go to the Settings page before the runtime request.
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        MainActivity menu = startMenu();
        press(AlertDialog.BUTTON_POSITIVE);
        // While the flow is open the menu's content holds three children instead of one; they drop
        // back to one once access is settled.
        assertEquals(3, content(menu).getChildCount());
        ShadowActivity.IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The result code is CANCELED, yet the flow continues: the menu rechecks access itself,
        // finds it now allowed, and moves on to the runtime request.
        shadowOf(menu).receiveResult(settings.intent, MainActivity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The buttons stay disabled while the runtime request is open.
        assertEnabled(menu, false, false, false, false);
        return menu;
    }

    @Test
    public void agreeingLeadsThroughSettingsAndTheRuntimeRequestToTheFullMenu() {
        MainActivity menu = agreeUpToRuntimeRequest();
        shadowOf(app).grantPermissions(STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Robolectric does not answer permission requests by itself, so the result is delivered by
        // hand with the request's own code. Granting first keeps later permission checks
        // consistent with that answer.
        menu.onRequestPermissionsResult(
                shadowOf(menu).getLastRequestedPermission().requestCode, STORAGE, new int[] {granted, granted});
        assertEnabled(menu, true, true, true, true);
        assertEquals(1, content(menu).getChildCount());
    }

    @Test
    public void comingBackFromSettingsWithoutAllFilesAccessGivesTheLimitedMenu() {
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        MainActivity menu = startMenu();
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
        shadowOf(menu).receiveResult(settings.intent, MainActivity.RESULT_CANCELED, null);
        // Without all-files access the flow stops here, and no further activity is started for a
        // result.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        // The limited menu: launch and clean enabled, export and import disabled.
        assertEnabled(menu, true, false, false, true);
        assertEquals(1, content(menu).getChildCount());
    }

    @Test
    public void aRuntimeDenialGivesTheLimitedMenuAndToastsTheHint() {
        MainActivity menu = agreeUpToRuntimeRequest();
        int denied = PackageManager.PERMISSION_DENIED;
        menu.onRequestPermissionsResult(
                shadowOf(menu).getLastRequestedPermission().requestCode, STORAGE, new int[] {denied, denied});
        // A runtime denial also leaves a toast whose text starts with the hint.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("存储权限被拒绝"));
        assertEnabled(menu, true, false, false, true);
        assertEquals(1, content(menu).getChildCount());
    }

    @Test
    public void refusingGivesTheLimitedMenuWhoseExportOnlyToasts() {
        MainActivity menu = startMenu();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEnabled(menu, true, false, false, true);
        // performClick runs the listener even on a disabled view, so this checks the handler's own
        // guard: it toasts and starts nothing.
        menu.findViewById(R.id.btn_export).performClick();
        assertEquals("需要存储权限才能导出存档", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Launch still starts GameActivity without storage access.
        menu.findViewById(R.id.btn_launch).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
