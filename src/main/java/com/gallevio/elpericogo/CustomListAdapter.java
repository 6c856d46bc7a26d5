/*
 * Backs a list with an ArrayList of Items, inflating list_row_layout only when no view is
 * recycled, then filling its description and quantity fields. The list is kept by reference and
 * never copied. Changes to it show once the owner calls notifyDataSetChanged.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {
    private ArrayList<Items> listData;
    /**
     * Package-private so that CustomGridAdapter can inflate its own cell layout with it.
     */
    LayoutInflater layoutInflater;

    public CustomListAdapter(Context context, ArrayList<Items> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_row_layout, parent, false);
        }
        // The quantity goes through String.valueOf because setText(int) would take the number as a
        // string resource id.
        Items item = listData.get(position);
        ((TextView) convertView.findViewById(R.id.descripcion)).setText(item.getDescripcion());
        ((TextView) convertView.findViewById(R.id.cantidad)).setText(String.valueOf(item.getCantidad()));
        return convertView;
    }
}
