/*
 * Fills the grid of feed updates for the dark theme. Each cell shows an entry's "title", parsed as
 * HTML, and the cover that Picasso loads from its "image" URL. A view holder kept in the row's tag
 * lets recycled cells skip the lookups for text1 and image1.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvenia.xakerd.seasonhit.R;

import java.util.ArrayList;
import java.util.HashMap;

class UpdateAdapter extends SimpleAdapter {
    /**
     * This list is shared with the fragment, which appends maps to it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> items;
    private Context context;

    UpdateAdapter(Context context, ArrayList<HashMap<String, Object>> items, int resId, String[] from,
                  int[] to) {
        // The empty from and to arrays leave the superclass nothing to bind, so getView below does
        // all the binding.
        super(context, items, resId, from, to);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        UpdateViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.update_list_item_exp, null);
            viewHolder = new UpdateViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.text1);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image1);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (UpdateViewHolder) convertView.getTag();

        viewHolder.title.setText(Html.fromHtml(this.items.get(position).get("title").toString()));
        // This runs on every bind, including for recycled cells, so a reused cell gets a request
        // for its new cover.
        Picasso.with(this.context).load(this.items.get(position).get("image").toString())
                .into(viewHolder.image);

        return convertView;
    }

    private static class UpdateViewHolder {
        public TextView title;
        ImageView image;
    }
}
