package com.briletro.superbatterylife;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The start: shows FixFrag above AppsUsageAndRemaining. The battery level is set before the
 * fragments make their views, and the brightness icon is synced again on each resume, so that it
 * follows a change made in the write-settings screen that FixFrag opens.
 */
public class MainActivity extends AppCompatActivity {

    private FixFrag fixFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        AppsUsageAndRemaining.nivelBateria = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            fixFrag = new FixFrag();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fixContainer, fixFrag)
                    .add(R.id.usageContainer, new AppsUsageAndRemaining())
                    .commit();
        } else {
            fixFrag = (FixFrag) getSupportFragmentManager().findFragmentById(R.id.fixContainer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a connection FixFrag makes no view, only the dialog that finishes the activity.
        if (fixFrag.getView() != null) {
            fixFrag.AumentarBrillo();
        }
    }
}
