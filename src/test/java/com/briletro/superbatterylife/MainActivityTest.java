package com.briletro.superbatterylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothFragmentsWithTheBatteryLevelsBucket() {
        BatteryManager batteryManager = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(55), AppsUsageAndRemaining.nivelBateria);
        assertNotNull(activity.findViewById(R.id.Fixbutton));
        assertNotNull(activity.findViewById(R.id.progress_diagram));
        ListView remaining = activity.findViewById(R.id.lst2);
        assertEquals(3, remaining.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            TextView time = remaining.getAdapter().getView(i, null, remaining).findViewById(R.id.rowValue);
            assertTrue(time.getText().toString().matches("\\d+h \\d+m"));
        }
    }
}
