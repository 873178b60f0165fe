package com.teldaro.geotab;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class GeotabTest {

    @Test
    public void firstStartAsksPermissionsAndShowsSetup() {
        Geotab activity = Robolectric.buildActivity(Geotab.class).setup().get();
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(setup);
        assertTrue(setup.isShowing());
        assertTrue(((CheckBox) setup.findViewById(R.id.databaseFile)).isChecked());
        assertTrue(((TextView) setup.findViewById(R.id.installDir)).getText().length() > 0);
    }
}
