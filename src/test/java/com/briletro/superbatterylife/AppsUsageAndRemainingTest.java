/*
 * Checks the usage list (lst) and the remaining-time list (lst2) that AppsUsageAndRemaining fills.
 * Each test starts a fresh MainActivity through FixFragTest.start. It reads a row by asking the
 * list's adapter for a new view at a position, then compares the row's name, value and image.
 */
package com.briletro.superbatterylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsUsageAndRemainingTest {

    private static View row(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The capacity is set on the BatteryManager shadow before start, because MainActivity reads it
     * only once, in onCreate.
     */
    static MainActivity startAtLevel(int level) {
        BatteryManager batteryManager = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        return FixFragTest.start();
    }

    @Test
    public void usageListShowsTheFirstThreeInstalledAppsOrTheEmptyLine() {
        // With none of the expected packages installed, the usage list holds a single row. That
        // row shows the appsVacio text and an empty value.
        MainActivity none = FixFragTest.start();
        assertEquals(1, ((ListView) none.findViewById(R.id.lst)).getAdapter().getCount());
        assertEquals(none.getString(R.string.appsVacio), text(row(none, R.id.lst, 0), R.id.rowName));
        assertEquals("", text(row(none, R.id.lst, 0), R.id.rowValue));

        // Four packages are installed, but only three rows are expected. The expected names, in
        // order, are in names. Each value must look like 12.34 %, and each image must come from
        // the resource at the same index in images.
        for (String packageName : new String[] {"com.android.chrome", "com.whatsapp", "com.tinder", "com.spotify.music"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        MainActivity some = FixFragTest.start();
        assertEquals(3, ((ListView) some.findViewById(R.id.lst)).getAdapter().getCount());
        String[] names = {"Spotify Music", "Tinder", "WhatsApp"};
        int[] images = {R.drawable.repairbattery, R.drawable.batterylowconsumption, R.drawable.bajoconsumodebateria};
        for (int i = 0; i < 3; i++) {
            View row = row(some, R.id.lst, i);
            assertEquals(names[i], text(row, R.id.rowName));
            assertTrue(text(row, R.id.rowValue).matches("\\d+\\.\\d\\d %"));
            ImageView image = row.findViewById(R.id.rowImage);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void remainingListTakesItsTimesFromTheBatteryLevelsBucket() {
        MainActivity full = startAtLevel(100);
        // At level 100 each value is hours and minutes, and each row's hour may take one of two
        // neighbouring values, for example 6h 40m for the first row.
        String[] hours = {"[67]h \\d+m", "[56]h \\d+m", "[78]h \\d+m"};
        for (int i = 0; i < 3; i++) {
            assertTrue(text(row(full, R.id.lst2, i), R.id.rowValue).matches(hours[i]));
        }

        // At level 0 the list still has three rows, but every value text is empty.
        MainActivity none = startAtLevel(0);
        assertEquals(3, ((ListView) none.findViewById(R.id.lst2)).getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("", text(row(none, R.id.lst2, i), R.id.rowValue));
        }
    }
}
