/*
 * Adapter that turns an array of color ints into list cells, each a plain View painted with its
 * color; getItem returns that color and the item id is the position.
 */
package com.nortatra.mandalastar;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class ASVNLaserColorSelector extends BaseAdapter {

    private final Context context;
    private final int[] colors;

    public ASVNLaserColorSelector(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new View(context);
            int widthheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
            view.setLayoutParams(new AbsListView.LayoutParams(widthheight, widthheight));
        }

        view.setBackgroundColor(colors[position]);
        return view;
    }
}
