/*
 * Adapter that backs a list view with Item rows. The count and the items come straight from the
 * list, the id is the position, and getView fills a recycled or newly inflated list_item row with
 * the item's drawable and title.
 */
package com.obrelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows Item rows, icon and title, from the caller's own list.
 */
public class ItemAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so getCount reflects the list's size at each call.
     */
    private List<Item> items;
    private Context context;

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions rather than particular items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. A recycled row is fully
        // refilled below, so it never keeps an earlier item's icon or title.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        ImageView imgImage = (ImageView) convertView.findViewById(R.id.imageViewImage);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.textViewTitle);

        Item item = items.get(position);
        imgImage.setImageResource(item.getImage());
        tvTitle.setText(item.getTitle());

        return convertView;
    }
}
