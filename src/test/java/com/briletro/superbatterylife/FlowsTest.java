/*
 * Covers the status fetch and the Fix and close-background-apps flows started from FixFrag. A
 * local HTTP server serves a temporary folder that holds only status.json, and it is reached
 * through Java's proxy properties. With status 0 each flow ends in a dialog whose OK shows the ad.
 * With status 2 the ad shows at once. The flows run as real AsyncTasks on a thread pool, so the
 * tests poll with sleeps and looper idles. They read the outcome from shown dialogs, settings and
 * events logged under the InterstitialAd tag.
 */
package com.briletro.superbatterylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import statusserver.StatusServer;

/** The status fetch and the two timed flows, with the status server stand-in behind Java's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private HttpServer server;
    private Path statusFile;

    @Before
    public void serve() throws Exception {
        // The proxy properties send the app's plain HTTP requests to this server. Each test writes
        // its status body to statusFile through status, overwriting the previous body.
        server = StatusServer.start(0, root.getRoot().toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        statusFile = root.getRoot().toPath().resolve("ficheroApp/SuperBatteryLife/admob/status.json");
        Files.createDirectories(statusFile.getParent());
    }

    @After
    public void stop() {
        // Clearing the proxy properties keeps later tests in the same JVM from sending requests to
        // a stopped server.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void status(String body) throws Exception {
        Files.write(statusFile, body.getBytes(StandardCharsets.UTF_8));
    }

    private static MainActivity startAndFetch() throws Exception {
        MainActivity activity = FixFragTest.start();
        // The test relies on the fetch being queued on AsyncTask's serial executor. In that case
        // the latch task runs only after the fetch is done, and the idle then delivers the fetch
        // result on the main thread.
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        // The wait is bounded at 30 s so that a fetch which never ends fails the test instead of
        // hanging it.
        assertTrue(fetched.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The status that FixFrag and AppsUsageAndRemaining read, from their private fields. */
    static int[] statuses(MainActivity activity) throws Exception {
        Fragment fix = activity.getSupportFragmentManager().findFragmentById(R.id.fixContainer);
        Fragment usage = activity.getSupportFragmentManager().findFragmentById(R.id.usageContainer);
        // Both fields are private, so they are read by reflection. The first value is FixFrag's
        // and the second is AppsUsageAndRemaining's.
        Field moment = FixFrag.class.getDeclaredField("moment");
        Field stado = AppsUsageAndRemaining.class.getDeclaredField("stado");
        moment.setAccessible(true);
        stado.setAccessible(true);
        return new int[] {moment.getInt(fix), stado.getInt(usage)};
    }

    @Test
    public void statusFetchKeepsTheLastElementAndStays0OnAnyFailure() throws Exception {
        // With statuses 3 then 2, both fragments must read 2, the last element. Invalid JSON, a
        // deleted file and a stopped server must each leave both at 0.
        status("{\"data\":[{\"status\":3},{\"status\":2}]}");
        assertArrayEquals(new int[] {2, 2}, statuses(startAndFetch()));
        status("not json");
        assertArrayEquals(new int[] {0, 0}, statuses(startAndFetch()));
        Files.delete(statusFile);
        assertArrayEquals(new int[] {0, 0}, statuses(startAndFetch()));
        server.stop(0);
        assertArrayEquals(new int[] {0, 0}, statuses(startAndFetch()));
    }

    /** Starts with the status given, taps Fix and close-background-apps, and runs both flows to their ends. */
    private MainActivity runFlows(int status) throws Exception {
        // Builds a body with a single element, so the status read is exactly the value passed in.
        status("{\"data\":[{\"status\":" + status + "}]}");
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installs one package so that the usage list has an entry during the flows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // Manual brightness is set first so that the Fix flow's switch to automatic can be seen
        // afterwards.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        MainActivity activity = startAndFetch();
        // From here AsyncTasks run on a real thread pool, so both flows advance in background
        // threads while the loop below idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        activity.findViewById(R.id.Fixbutton).performClick();
        activity.findViewById(R.id.closeBackgroundApps).performClick();

        // The two taps show two progress dialogs, Fix's first, so Fix's is second to last. Its
        // message must end with the device name from mobileBrand.
        ProgressDialog fix = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(shadowOf(fix).getMessage().toString().endsWith(FixFragTest.fixFrag(activity).mobileBrand()));
        // Polls for at most 150 s until no progress dialog is showing.
        long end = System.currentTimeMillis() + 150000;
        while (progressShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progressShowing());
        // After the flows, brightness must be automatic and exactly one result must be logged
        // under the RESULTADO PORCENTAGE: tag. The close-background-apps button must also be
        // disabled and grey.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(1, ShadowLog.getLogsForTag("RESULTADO PORCENTAGE:").size());
        Button close = activity.findViewById(R.id.closeBackgroundApps);
        assertFalse(close.isEnabled());
        assertEquals(Color.GRAY, ((ColorDrawable) close.getBackground()).getColor());
        return activity;
    }

    @Test
    public void rotatingDuringBothFlowsCancelsThem() throws Exception {
        status("{\"data\":[{\"status\":0}]}");
        // Starts with status 0, then taps both buttons so that two progress dialogs are running
        // before the rotation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        controller.get().findViewById(R.id.Fixbutton).performClick();
        controller.get().findViewById(R.id.closeBackgroundApps).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ProgressDialog fix = (ProgressDialog) shown.get(shown.size() - 2);
        ProgressDialog back = (ProgressDialog) shown.get(shown.size() - 1);
        String fixStart = shadowOf(fix).getMessage().toString();
        String backStart = shadowOf(back).getMessage().toString();
        // Past 21 each update reads a string, which a detached fragment cannot.
        while (shadowOf(fix).getMessage().toString().equals(fixStart) || shadowOf(back).getMessage().toString().equals(backStart)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The rotation is expected to cancel both flows. Three seconds later the new screen's
        // close button must therefore still be enabled.
        controller.recreate();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().findViewById(R.id.closeBackgroundApps).isEnabled());
    }

    /**
     * True while any progress dialog shown so far is still showing.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the showing alert dialog whose message equals the given string resource, or null
     * when there is none.
     */
    private static AlertDialog showing(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && RuntimeEnvironment.getApplication().getString(message).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Messages logged under the InterstitialAd tag, in the order they were logged.
     */
    static List<String> adEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            events.add(item.msg);
        }
        return events;
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withStatus0BothFlowsEndInADialogWhoseOkShowsTheAd() throws Exception {
        runFlows(0);
        // When both flows have ended, only the two loads are logged, so no ad has been opened yet.
        assertEquals(Arrays.asList("loaded", "loaded"), adEvents());

        AlertDialog fixEnd = showing(R.string.messageDialFin);
        // The Fix end dialog's negative button starts disabled and becomes enabled after 20 s on
        // the looper clock.
        assertFalse(fixEnd.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(fixEnd.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        tap(fixEnd, AlertDialog.BUTTON_POSITIVE);
        // OK adds four events: opened, loaded, closed, then loaded again.
        assertEquals(Arrays.asList("loaded", "loaded", "opened", "loaded", "closed", "loaded"), adEvents());

        // The thanks dialog's OK must open the market details URI for this app's package.
        tap(showing(R.string.messageGracias), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.briletro.superbatterylife",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The back flow's OK brings the total to ten events, and no thanks dialog is showing
        // afterwards.
        tap(showing(R.string.messageDialFinBack), AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, adEvents().size());
        assertNull(showing(R.string.messageGracias));
    }

    @Test
    public void withAnotherStatusBothFlowsShowTheAdAtOnce() throws Exception {
        runFlows(2);
        // With status 2 neither end dialog appears. Both ads show in turn, and the thanks dialog
        // is showing.
        assertNull(showing(R.string.messageDialFin));
        assertNull(showing(R.string.messageDialFinBack));
        assertEquals(Arrays.asList("loaded", "loaded", "opened", "loaded", "closed", "loaded", "opened", "loaded", "closed", "loaded"), adEvents());
        assertNotNull(showing(R.string.messageGracias));
    }
}
