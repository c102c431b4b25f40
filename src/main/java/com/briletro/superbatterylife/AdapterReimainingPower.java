package com.briletro.superbatterylife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List rows of an image, a name and a value text. The image and value lists may be shorter than
 * the names: such a row shows what it has.
 */
public class AdapterReimainingPower extends ArrayAdapter<String> {
    private final List<Integer> imgid;
    private final List<String> values;

    public AdapterReimainingPower(Context context, List<String> tasks, List<Integer> imgid, List<String> remainingTime) {
        super(context, R.layout.listrow, tasks);
        this.imgid = imgid;
        this.values = remainingTime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.listrow, parent, false);
        ImageView image = row.findViewById(R.id.rowImage);
        if (position < imgid.size()) {
            image.setImageResource(imgid.get(position));
        } else {
            image.setImageDrawable(null);
        }
        ((TextView) row.findViewById(R.id.rowName)).setText(getItem(position));
        ((TextView) row.findViewById(R.id.rowValue)).setText(position < values.size() ? values.get(position) : "");
        return row;
    }
}
