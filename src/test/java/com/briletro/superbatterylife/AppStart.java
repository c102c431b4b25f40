/*
 * Runs MainActivity once under Robolectric against a local HTTP server that serves stubs/status,
 * then prints what the screen shows. It points Java's HTTP proxy properties at that server so the
 * app's status request reaches it. It fixes the battery level at 80 before the activity starts and
 * sends one battery broadcast. It then drains the main looper for about three seconds, walks the
 * view tree with print, and reports the status each fragment read, through FlowsTest.statuses.
 */
package com.briletro.superbatterylife;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statusserver.StatusServer;

/**
 * The start, not a test: `mvn test -Dtest=AppStart` opens MainActivity under Robolectric, the
 * app's host here, with the status server stand-in serving stubs/status, and prints the screen
 * and the status that each fragment read. Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen port is read back from the
        // server's address for the proxy property.
        HttpServer server = StatusServer.start(0, Paths.get("stubs/status"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        BatteryManager batteryManager = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        // The capacity has to be set before setupActivity, because MainActivity copies it into
        // AppsUsageAndRemaining in onCreate.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3800));
        // Thirty rounds of a 100 ms sleep followed by a looper idle give background work about
        // three seconds to post its results to the main thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView());
        int[] statuses = FlowsTest.statuses(activity);
        System.out.println("FixFrag status: " + statuses[0] + ", AppsUsageAndRemaining status: " + statuses[1]);
        server.stop(0);
    }

    private static void print(View view) {
        // Only views whose id belongs to the app's own package are printed. Views with no id or a
        // framework id are skipped, but their children are still walked.
        if (view.getId() > 0 && view.getResources().getResourcePackageName(view.getId()).equals("com.briletro.superbatterylife")) {
            StringBuilder line = new StringBuilder(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                System.out.println(line.append(" \"").append(((TextView) view).getText()).append('"'));
            } else if (view instanceof ImageView) {
                System.out.println(line.append(" alpha ").append(view.getAlpha()));
            } else if (view instanceof ArcProgress) {
                System.out.println(line.append(' ').append(((ArcProgress) view).getProgress()).append("% ")
                        .append(((ArcProgress) view).getBottomText()));
            } else if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Each row is built fresh from the adapter instead of being read from the
                    // list's children, so rows that would be off screen are printed too.
                    View row = list.getAdapter().getView(i, null, list);
                    line.append(" | ").append(((TextView) row.findViewById(R.id.rowName)).getText())
                            .append(' ').append(((TextView) row.findViewById(R.id.rowValue)).getText());
                }
                System.out.println(line);
                // A list is printed as one line that includes its rows, so its children are not
                // walked again.
                return;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
