/*
 * Checks the receiver name set in Settings: it starts as Build.MODEL, a blank entry is refused
 * with a toast while a new dialog stays open, and a padded entry is saved trimmed. After a
 * simulated restart, the name is shown again and used in connectDevice and isReachable.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.util.DevicePrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * Settings: the name this phone gives the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private AppHarness harness;

    @After
    public void tearDown() throws Exception {
        harness.close();
        // Runs after close so the next test's DevicePrefs reads the name from the preferences
        // again.
        forgetCachedName();
    }

    /** What a new process starts with: DevicePrefs reads the name from the preferences again. */
    private static void forgetCachedName() throws Exception {
        Field name = DevicePrefs.class.getDeclaredField("deviceName");
        name.setAccessible(true);
        // deviceName is static, so the receiver argument is null.
        name.set(null, null);
    }

    private static AlertDialog rename(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_rename)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the caller checks the toast or the name.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Activity openSettings() throws Exception {
        final MainActivity main = harness.connect();
        // The settings entry is only clicked once it is shown after connecting.
        AppHarness.waitFor(() -> main.findViewById(R.id.tv_main_setting).isShown());
        main.findViewById(R.id.tv_main_setting).performClick();
        return harness.startNext(main);
    }

    @Test
    public void renameIsKeptAndSentOnTheNextConnect() throws Exception {
        // Cleared before the first harness, since another test in the same run may have left a
        // name cached.
        forgetCachedName();
        harness = new AppHarness("--name", "Living room");
        final Activity settings = openSettings();
        TextView name = settings.findViewById(R.id.tv_setting_name);
        assertEquals(Build.MODEL, name.getText().toString());

        settings.findViewById(R.id.rl_setting_rename).performClick();
        AlertDialog empty = rename(" ");
        assertTrue(ConnectTest.toasted(settings, R.string.input_empty));
        // The blank entry leaves a different dialog showing, not the one just filled.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != empty
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        rename(" Kitchen phone ");
        assertEquals("Kitchen phone", name.getText().toString());

        // the app starts again
        harness.close();
        forgetCachedName();
        harness = new AppHarness("--name", "Living room");
        Activity again = openSettings();
        assertEquals("Kitchen phone", ((TextView) again.findViewById(R.id.tv_setting_name)).getText().toString());
        // The trailing space ends the name before the JSON arguments of the record line.
        assertTrue(harness.recorded("connectDevice Kitchen phone "));
        // Waited for rather than asserted at once, as it may be sent after Settings opens.
        AppHarness.waitFor(() -> harness.recorded("isReachable Kitchen phone "));
    }
}
