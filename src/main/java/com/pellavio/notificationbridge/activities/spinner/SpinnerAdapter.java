/*
 * Binds a list of SpinnerItem to rows of one layout chosen by the caller, which must hold an
 * ImageView with id icon and a TextView with id text. The closed spinner and its drop-down list
 * both build their rows through getRow, so both look the same.
 */
package com.pellavio.notificationbridge.activities.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pellavio.notificationbridge.R;

import java.util.ArrayList;

/**
 * Shows each SpinnerItem's icon and text in the given row layout, closed and dropped down.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    private final int rowLayout;

    /**
     * The layout id goes to the superclass and is also kept here, because getRow inflates it
     * itself.
     */
    public SpinnerAdapter(Context context, int rowLayout, ArrayList<SpinnerItem> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is and only a null one is inflated; attachToRoot is false
        // because the spinner attaches the row itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        SpinnerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.text)).setText(item.text);
        return row;
    }
}
