package com.briletro.superbatterylife;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the battery-usage list: the app's image, its name and its usage as a percentage.
 */
public class AdapterRunningApps extends AdapterReimainingPower {

    public AdapterRunningApps(Context context, List<String> apps, List<Integer> imgid, List<Double> porcentageUso) {
        super(context, apps, imgid, percentages(porcentageUso));
    }

    private static List<String> percentages(List<Double> porcentageUso) {
        DecimalFormat df = new DecimalFormat("#.00");
        List<String> texts = new ArrayList<String>();
        for (Double porcentage : porcentageUso) {
            texts.add(df.format(porcentage) + " %");
        }
        return texts;
    }
}
