/*
 * Shows each order as a single TextView holding its sale number after a '#'. It reuses the parent
 * adapter's data, count and ids, and changes only how a cell is drawn.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomGridAdapter extends CustomListAdapter {

    public CustomGridAdapter(Context context, ArrayList<Items> listData) {
        super(context, listData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are. The cast below needs grid_item_layout's root to
        // be a TextView. An item with noventa 1002 shows '#1002'.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_item_layout, parent, false);
        }
        ((TextView) convertView).setText("#" + ((Items) getItem(position)).getNoventa());
        return convertView;
    }
}
