package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorSelectionActivityTest {

    private SensorSelectionActivity start() {
        MainActivity.mMds = null;
        Intent intent = new Intent().putExtra("serial", "000000000001");
        return Robolectric.buildActivity(SensorSelectionActivity.class, intent).setup().get();
    }

    private CheckBox box(SensorSelectionActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void withoutMdsTheBatteryShowsAConnectionErrorAndAnEmptyChoiceShowsAToast() {
        SensorSelectionActivity activity = start();
        assertEquals("Error de Conexión", ((TextView) activity.findViewById(R.id.battery_level_textview)).getText().toString());

        activity.findViewById(R.id.button_start).performClick();
        assertEquals("Por favor, selecciona al menos un sensor", ShadowToast.getTextOfLatestToast());
    }
}
