/*
 * Shows one button per episode of a serial and marks the watched ones by looking them up in the
 * local "mark" table each time a row is bound. A row matches only when its serial id, translation
 * name and episode label all equal the current values, so watched state is kept per translation.
 * The translation starts as a default name. setSerialId resets it to that default, and
 * loadTranslation replaces it with the voice chosen in SerialInfoFragment.controller, after which
 * rows must be redrawn to query again.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.SerialInfoFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SeriesAdapter extends SimpleAdapter {
    private ArrayList<HashMap<String, Object>> items;
    private Context context;
    private HitDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * This translation name is used in the watched query and defaults to "Стандартный".
     */
    String translate;
    String idSerial;

    SeriesAdapter(Context context, ArrayList<HashMap<String, Object>> items, int resId, String[] from,
                  int[] to, String serialId) {
        super(context, items, resId, from, to);
        this.items = items;
        this.context = context;
        this.idSerial = serialId;
        this.dbHelper = new HitDatabaseHelper(context);
        // The database is opened once here and reused by every getView call, so each bind costs
        // one query but no new connection.
        this.database = this.dbHelper.getReadableDatabase();
        this.translate = "Стандартный";
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        SeriesViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.seria_list_item_exp, null);
            viewHolder = new SeriesViewHolder();
            viewHolder.button = (Button) convertView.findViewById(R.id.btn1);
            convertView.setTag(viewHolder);
        } else
            viewHolder= (SeriesViewHolder) convertView.getTag();

        //Watched series check
        Cursor cursor = this.database.query("mark", new String[]{"name"},
                "idSerial = ? and translate = ? and name = ?",
                new String[]{String.valueOf(this.idSerial), this.translate, (position + 1) + " Серия"},
                null, null, null);
        // The episode label is built from the position, so position 0 looks up "1 Серия". Any
        // matching row counts as watched.
        if (cursor.getCount() > 0) { //series watched
            viewHolder.button.setPaintFlags(viewHolder.button.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //crossed text
            viewHolder.button.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimaryDark));
        } else { //series not watched
            // Both branches set the paint flag and the color explicitly, because a recycled button
            // keeps the previous row's strike-through and background.
            viewHolder.button.setPaintFlags(viewHolder.button.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); //no crossed text
            viewHolder.button.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorOrangePrimary));
        }
        cursor.close();

        StringBuilder builder = new StringBuilder();
        // For example, text "Серия 3" with a non-empty "hd" entry gives "Серия 3 (SD,HD)", and
        // with an empty one gives "Серия 3 (SD)".
        builder.append(Html.fromHtml(this.items.get(position).get("text").toString())).append(" (SD");
        if (!TextUtils.isEmpty(this.items.get(position).get("hd").toString()))
            builder.append(",HD)");
        else
            builder.append(")");
        viewHolder.button.setText(builder.toString());

        return convertView;
    }

    /**
     * An empty or null selectedVoice falls back to the default name.
     */
    void loadTranslation() {
        if (TextUtils.isEmpty(SerialInfoFragment.controller.selectedVoice))
            this.translate = "Стандартный";
        else
            this.translate = SerialInfoFragment.controller.selectedVoice;
    }

    public void setSerialId(String id) {
        this.idSerial = id;
        // Because this resets to the default, a caller that wants the chosen voice must call
        // loadTranslation afterwards.
        this.translate = "Стандартный";
    }

    private static class SeriesViewHolder {
        public Button button;
    }
}
