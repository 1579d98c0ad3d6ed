/*
 * Adapts a list of option labels into dialog rows, each showing the label with an optional vector
 * icon at the start of the text, where the icon list runs parallel to the options and a negative
 * entry means no icon. Every row gets 6 dp icon padding and 16 sp text.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class IconListAdapter extends ArrayAdapter<String> {
    /**
     * Indexed by the same position as the options, so it needs at least as many entries as there
     * are options.
     */
    private List<Integer> icons;

    IconListAdapter(Context context, List<String> options, List<Integer> icons) {
        super(context, android.R.layout.select_dialog_item, options);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Use super class to create the View
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);

        // Put the image on the TextView
        if (icons.get(position) >= 0) {
            android.support.graphics.drawable.VectorDrawableCompat icon = android.support.graphics.drawable.VectorDrawableCompat.create(getContext().getResources(), icons.get(position), getContext().getTheme());
            // Relative drawables, available from API 17, put the icon on the start side, which is
            // the right side in right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        } else {
            // a recycled row may still show another option's icon
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Add margin between image and text (support various screen densities)
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
        tv.setCompoundDrawablePadding(padding);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        return v;
    }
}
