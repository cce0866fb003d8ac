/*
 * Binds history entries to list rows and reuses inflated rows through a view holder. getView
 * themes each newly inflated row once according to AppSettings.lightTheme, then fills in the title
 * as HTML, the plain description and the poster through Picasso from the item map at that
 * position.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateListAdapter extends SimpleAdapter {
    private ArrayList<HashMap<String, Object>> items;
    private Context context;

    public UpdateListAdapter(Context context, ArrayList<HashMap<String, Object>> data,
                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The same list the fragment adds to, so its notifyDataSetChanged calls show new entries
        // here.
        items = data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater listInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = listInflater.inflate(R.layout.update_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.update_list_title);
            viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.update_list_description);
            viewHolder.layoutView = (LinearLayout) convertView.findViewById(R.id.layout_list);
            // Theme colors are applied only when a row is inflated; recycled rows keep the colors
            // they were created with.
            if (AppSettings.lightTheme) {
                viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                viewHolder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.colorGrayPrimary));
                viewHolder.layoutView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_background_light));
            } else {
                viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                viewHolder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                viewHolder.layoutView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_background));
            }
            viewHolder.poster = (ImageView) convertView.findViewById(R.id.update_list_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // These keys must match the ones the fragment puts in each map; the title is parsed as
        // HTML so its font tag colors the voice and episode part.
        viewHolder.titleView.setText(Html.fromHtml(items.get(position).get("title").toString()));
        viewHolder.descriptionView.setText(items.get(position).get("description").toString());
        // Loading into a recycled row's ImageView cancels that view's earlier Picasso request, so
        // a late poster cannot land on the wrong row.
        Picasso.with(context).load(items.get(position).get("image").toString()).into(viewHolder.poster);
        return convertView;
    }

    private static class ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView poster;
        public LinearLayout layoutView;
    }
}
