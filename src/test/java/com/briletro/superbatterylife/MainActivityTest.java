/*
 * Checks, under Robolectric, that starting the main activity at battery level 55 stores that
 * level, shows the fix button and progress diagram, and fills the remaining-time list with three
 * rows.
 */
package com.briletro.superbatterylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothFragmentsWithTheBatteryLevelsBucket() {
        MainActivity activity = AppsUsageAndRemainingTest.startAtLevel(55);

        assertEquals(Integer.valueOf(55), AppsUsageAndRemaining.nivelBateria);
        assertNotNull(activity.findViewById(R.id.Fixbutton));
        assertNotNull(activity.findViewById(R.id.progress_diagram));
        ListView remaining = activity.findViewById(R.id.lst2);
        assertEquals(3, remaining.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Each row is built fresh, since getView gets no recycled view, and its time must read
            // like 3h 07m.
            TextView time = remaining.getAdapter().getView(i, null, remaining).findViewById(R.id.rowValue);
            assertTrue(time.getText().toString().matches("\\d+h \\d+m"));
        }
    }
}
