/*
 * Drives Geotab's first start under Robolectric on a 1280x800 dp tablet configuration and checks
 * the two dialogs it opens in turn. First comes the setup dialog, with its database box ticked and
 * an install folder filled in. Then, once the permission result is handed back, the licence
 * activation dialog opens. The @Before step points Pref at the current test's application so
 * settings from an earlier test are not reused.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class GeotabTest {

    @Before
    public void freshSettings() {
        // Pref keeps the context it met first, and the sandbox outlives a test.
        ReflectionHelpers.setStaticField(Pref.class, "mContext", RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartAsksPermissionsAndShowsSetup() {
        Geotab activity = Robolectric.buildActivity(Geotab.class).setup().get();
        // Request code 111 is the code the activity's permission request carries; the same code is
        // passed back below so the result reaches the matching handler.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(setup);
        assertTrue(setup.isShowing());
        assertTrue(((CheckBox) setup.findViewById(R.id.databaseFile)).isChecked());
        assertTrue(((TextView) setup.findViewById(R.id.installDir)).getText().length() > 0);

        // Granting the permissions runs the licence check: with no licence held it opens activation.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e21b47d68");
        // The three zeros are PERMISSION_GRANTED values given as the answers to the requested
        // permissions.
        activity.onRequestPermissionsResult(111, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing against setup shows a second dialog was opened, rather than the setup one
        // still being the latest.
        assertTrue(licence != setup && licence.isShowing());
        assertNotNull(licence.findViewById(R.id.etUserCode));
        // OK starts disabled here; in MainMenuTest it becomes enabled only once a return date has
        // been picked.
        assertFalse(licence.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
