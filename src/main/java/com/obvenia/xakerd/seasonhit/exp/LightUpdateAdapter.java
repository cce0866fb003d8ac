/*
 * Renders each feed entry as a grid cell for the light theme, inflating the light layout once per
 * recycled view and caching its title and image views in a holder stored as the view's tag. Each
 * map in the shared list must hold "title" and "image" entries. The title is parsed as HTML, and
 * the image URL is handed to Picasso to fill the cell's image.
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

class LightUpdateAdapter extends SimpleAdapter {
    /**
     * This is the same list object the superclass counts, so rows the caller appends to it appear
     * after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> items;
    private Context context;

    LightUpdateAdapter(Context context, ArrayList<HashMap<String, Object>> items, int resId, String[] from,
                       int[] to) {
        super(context, items, resId, from, to);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        LightUpdateViewHolder viewHolder;
        // A null convertView means there is no row to reuse. Otherwise the holder saved with
        // setTag is read back, which skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.update_list_item_exp_light, null);
            viewHolder = new LightUpdateViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.text1);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image1);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (LightUpdateViewHolder) convertView.getTag();

        viewHolder.title.setText(Html.fromHtml(this.items.get(position).get("title").toString()));
        Picasso.with(this.context).load(this.items.get(position).get("image").toString())
                .into(viewHolder.image);

        return convertView;
    }

    private static class LightUpdateViewHolder {
        public TextView title;
        ImageView image;
    }
}
