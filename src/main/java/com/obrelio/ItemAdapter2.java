/*
 * Binds a list of Item2 rows to list_item2 views for a ListView, giving each row a name, state
 * text, date-time text and an icon resource. The list is held by reference, not copied, so changes
 * the owner makes to it change what getCount and getView report.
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

public class ItemAdapter2 extends BaseAdapter {

    private List<Item2> items;
    private Context context;

    public ItemAdapter2(Context context, List<Item2> items) {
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
        // Row ids are just positions, so a row's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when one is offered; otherwise a new row is inflated
        // without attaching it to the parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item2, parent, false);
        }
        // Child views are looked up on every call, since the row caches no view holder.
        TextView tvNombre = (TextView) convertView.findViewById(R.id.textViewNombre);
        ImageView imgImage = (ImageView) convertView.findViewById(R.id.imageViewImage);
        TextView tvEstado = (TextView) convertView.findViewById(R.id.textViewEstado);
        TextView tvFechaHora = (TextView) convertView.findViewById(R.id.textViewFechaHora);

        Item2 item = items.get(position);

        // Establecer el texto y la imagen del elemento
        tvNombre.setText(item.getNombre());
        imgImage.setImageResource(item.getImage());
        tvEstado.setText(item.getEstado());
        tvFechaHora.setText(item.getFechaHora());

        return convertView;
    }
}
