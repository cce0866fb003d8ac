/*
 * Shows one serial's episodes as a grid, with a spinner of translations and an HD checkbox, and
 * starts playback or a download for the chosen episode. Episode URLs, names, subtitle URLs and
 * translation names are read from static lists in AppSettings; refreshLists copies them into
 * seriesItems and translates, which back the grid and spinner adapters. Picking a translation may
 * update the favorite row, sets the controller's selected voice, and runs RefreshTask, which
 * reloads in the background and then calls refreshLists. Watched marks and the last-watched entry
 * live in the mark and history tables of a database opened in onCreateView, so the database
 * helpers need onCreateView to have run first. AppSettings.playerType decides whether playback
 * goes to PlayerActivity, an external player chosen by package, or a system chooser.
 */
package com.obvenia.xakerd.seasonhit.exp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.HitDatabaseHelper;
import com.obvenia.xakerd.seasonhit.NetworkHelper;
import com.obvenia.xakerd.seasonhit.R;
import com.obvenia.xakerd.seasonhit.SerialInfoFragment;
import com.obvenia.xakerd.seasonhit.TabsInfoActivity;
import com.obvenia.xakerd.seasonhit.exoplayer.PlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Expects an argument bundle holding idSerial, and a hosting activity that is a TabsInfoActivity,
 * whose progress dialog it shows and hides.
 */
public class EpisodeListFragment extends Fragment {
    /**
     * Column names in the mark, history and favorite tables, also used to build the delete and
     * insert conditions.
     */
    private static final String idSerial = "idSerial";
    private static final String translate = "translate";
    private static final String name = "name";
    /**
     * Map keys for each grid item; the adapter is given keyText, keySd and keyHd in that order.
     */
    private static final String keyHd = "hd";
    private static final String keySd = "sd";
    private static final String keyText = "text";
    public SeriesAdapter seriesAdapter;
    public Spinner translateSpinner;
    /**
     * Built once in onCreateView and reused; showActionDialog only changes its title before
     * showing it.
     */
    AlertDialog.Builder actionDialog;
    /**
     * Position of the last long-pressed or tapped episode; the dialog buttons and onActivityResult
     * read it, so it must be set before the dialog opens or the external player starts.
     */
    int selectedIndex;
    SharedPreferences prefs;
    private GridView seriesGrid;
    /**
     * One map per episode, in the same order as AppSettings.sdUrls; the adapter shares this list,
     * so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> seriesItems;
    /**
     * Replaced by a new map on each loop pass in refreshLists, so each list entry is its own map
     * rather than one shared object.
     */
    private HashMap<String, Object> itemMap;
    private ArrayAdapter<?> translateAdapter;
    private LinearLayout translateLayout;
    private SQLiteDatabase database;
    /**
     * Set to true after the first refreshLists in onCreateView; while it is false a spinner
     * selection skips the favorite table update.
     */
    private boolean initialized = false;
    private CheckBox hdCheckBox;

    /**
     * Backing list of the spinner adapter, refilled from AppSettings.translateNames by
     * refreshLists.
     */
    ArrayList<String> translates = new ArrayList<>();
    /**
     * URLs sent to the external player as its list, in episode order; onActivityResult maps the
     * returned URI back to an episode index through this list. Filled only in the play-all branch
     * of playEpisode.
     */
    ArrayList<String> playedUris = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_output_url_exp, container, false);
        Bundle args = this.getArguments();
        // The arguments bundle must be present; this local idSerial shadows the column-name
        // constant, so the constant is referred to through the class name below.
        final String idSerial = args.getString("idSerial");

        hdCheckBox = (CheckBox) (view.findViewById(R.id.chkHD));
        // Restores the saved HD choice; the click listener persists every later change through the
        // same preference key.
        hdCheckBox.setChecked(loadHdPreference());
        hdCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveHdPreference(hdCheckBox.isChecked());
            }
        });
        TextView textViewTranslate = (TextView) (view.findViewById(R.id.textViewTranslate));
        LinearLayout layoutOutputUrl = (LinearLayout) (view.findViewById(R.id.layout_output_url));
        seriesGrid = (GridView) (view.findViewById(R.id.gridView));
        translateSpinner = (Spinner) (view.findViewById(R.id.translate_spinner));

        // The light and dark themes differ only in colours, the grid selector drawable and the
        // spinner item layout.
        if (AppSettings.lightTheme) {
            layoutOutputUrl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            textViewTranslate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            seriesGrid.setSelector(R.drawable.background_r_light);
            hdCheckBox.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            // The adapter wraps the translates list itself, so refilling that list and calling
            // notifyDataSetChanged updates the spinner without a new adapter.
            translateAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.spinner_item_light, translates);
        } else {
            layoutOutputUrl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            textViewTranslate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            seriesGrid.setSelector(R.drawable.background_r);
            hdCheckBox.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            translateAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.spinner_item, translates);
        }

        translateLayout = (LinearLayout) (view.findViewById(R.id.translateLayout));
        actionDialog = new AlertDialog.Builder(getContext());
        actionDialog.setTitle("Выберите действие");
        actionDialog.setPositiveButton("Изменить отметку", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Looks up the mark row for this serial, translation and episode, whose name is
                // the 1-based number plus a fixed suffix; for example selectedIndex 0 gives name
                // "1" followed by the suffix.
                Cursor cursor = database.query("mark", new String[]{"_id"},
                        "idSerial=? and translate=? and name=?",
                        new String[]{String.valueOf(seriesAdapter.idSerial),
                                String.valueOf(seriesAdapter.translate),
                                String.valueOf(selectedIndex + 1) + " Серия"}, null, null, null);

                //проверяем, есть ли отметка в базе данных: если да - удаляем отметку "просмотрено", иначе - добавляем
                if (cursor.getCount() > 0) {
                    // Same three-column condition as the query above, built from the column-name
                    // constants, so the button toggles the mark off.
                    database.delete("mark", EpisodeListFragment.idSerial +
                            " = ? and " +
                            EpisodeListFragment.translate +
                            " = ? and " +
                            EpisodeListFragment.name + " = ?",
                            new String[]{String.valueOf(seriesAdapter.idSerial),
                                    String.valueOf(seriesAdapter.translate),
                                    String.valueOf(selectedIndex + 1) + " Серия"});
                } else {
                    // No row found, so the button toggles the mark on.
                    markWatched(selectedIndex);
                }
                cursor.close();
                // Redraws the grid so the changed mark shows at once.
                seriesAdapter.notifyDataSetChanged();
            }
        });
        actionDialog.setNegativeButton("Скачать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The download button also counts as watching: it marks the episode and records it
                // as the last one before handing the URL out.
                markWatched(selectedIndex);
                saveHistory(selectedIndex);

                seriesAdapter.notifyDataSetChanged();

                String url;
                // The HD URL is used only when the checkbox is checked and that episode's HD
                // string is non-empty; otherwise the SD URL is used.
                if (hdCheckBox.isChecked() &&
                        !TextUtils.isEmpty(seriesItems.get(selectedIndex).get(keyHd).toString())) {
                    url = seriesItems.get(selectedIndex).get(keyHd).toString();
                } else {
                    url = seriesItems.get(selectedIndex).get(keySd).toString();
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                // The chooser lets the user pick which installed app receives the video URL.
                Intent openInIntent = Intent.createChooser(intent, "Скачать с помощью");
                getContext().startActivity(openInIntent);
            }
        });
        actionDialog.setNeutralButton("Субтитры", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // subtitleUrls is indexed like the episodes, and an empty string there means the
                // episode has no subtitles.
                if (!AppSettings.subtitleUrls.get(selectedIndex).equals("")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(AppSettings.subtitleUrls.get(selectedIndex)), "text/vtt");
                    Intent openInIntent = Intent.createChooser(intent, "Скачать с помощью");
                    getContext().startActivity(openInIntent);
                } else {
                    Toast.makeText(getContext(), "Субтитры не найдены", Toast.LENGTH_SHORT).show();
                }
            }
        });
        actionDialog.setCancelable(true);
        translateSpinner.setAdapter(translateAdapter);
        translateSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent,
                                       View itemSelected,
                                       int selectedItemPosition,
                                       long selectedId) {
                // The progress dialog shown here is hidden at the end of refreshLists, or by
                // RefreshTask when the reload fails.
                if (getActivity() != null) {
                    ((TabsInfoActivity) EpisodeListFragment.this.getActivity())
                            .progressDialog.show();
                }

                // Runs only when favorites are synced and initialization has finished, and only
                // rewrites the translation of an existing favorite row; no row is inserted here.
                if (AppSettings.syncFavorites && initialized) {
                    Cursor cursor = database.query("favorite",
                            new String[]{"_id"},
                            "idSerial=?", new String[]{String.valueOf(seriesAdapter.idSerial)},
                            null, null, null);
                    ContentValues cv = new ContentValues();
                    if (cursor.getCount() > 0) {
                        cv.put(EpisodeListFragment.translate,
                                AppSettings.translateNames
                                        .get(selectedItemPosition));
                        database.update("favorite",
                                cv, "idSerial = ?", new String[]{String.valueOf(seriesAdapter.idSerial)});
                    }
                    cursor.close();
                }

                // A translation whose name contains a fixed marker is the default one and is
                // stored as an empty selectedVoice; any other name is stored as is.
                if (AppSettings.translateNames.get(selectedItemPosition)
                        .contains("Стандартный")) {
                    SerialInfoFragment.controller.selectedVoice = "";
                } else {
                    SerialInfoFragment.controller.selectedVoice = AppSettings.translateNames
                            .get(selectedItemPosition);
                }
                // Reloads the playlist for the new voice in the background; its onPostExecute
                // hides the progress dialog shown above.
                new RefreshTask().execute();
            }


            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // The list and map must exist before the adapter is built around them.
        seriesItems = new ArrayList<>();
        itemMap = new HashMap<>();

        // The adapter keeps idSerial and its own translate value; the mark and history code reads
        // both back through seriesAdapter.
        seriesAdapter = new SeriesAdapter(getContext(),
                seriesItems,
                R.layout.seria_list_item_exp,
                new String[]{keyText, keySd, keyHd},
                new int[]{R.id.btn1}, idSerial);
        seriesGrid.setAdapter(seriesAdapter);
        // The only place the database field is set; every mark and history helper uses this
        // handle.
        database = new HitDatabaseHelper(getContext()).getReadableDatabase();
        // First fill from whatever AppSettings holds now, before the saved translation is restored
        // below.
        refreshLists();
        initialized = true;

        // Restores the translation saved in the favorite row by selecting it in the spinner, which
        // can fire onItemSelected and reload the list for that translation.
        if (AppSettings.syncFavorites) {
            Cursor cursorF = database.query("favorite", null,
                    "idSerial=?", new String[]{String.valueOf(seriesAdapter.idSerial)}, null, null, null);

            if (cursorF.moveToFirst()) {
                // getColumnIndex returns -1 when the favorite row has no translate column, and
                // then the selection is left unchanged.
                int translateIndex = cursorF.getColumnIndex(translate);
                if (translateIndex != -1) {
                    String translateInBase = cursorF.getString(translateIndex);
                    translateSpinner.setSelection(translates.indexOf(translateInBase));
                }
            }
            cursorF.close();
        }

        // Returning true consumes the long press so the item click listener does not also start
        // playback.
        seriesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent,
                                           View view,
                                           int position,
                                           long id) {

                showActionDialog(position);
                return true;
            }
        });

        seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                playEpisode(position);
            }
        });
        return view;
    }

    /**
     * selectedIndex is set before showing because the button handlers read it; the title is the
     * episode's HTML title rendered through Html.fromHtml.
     */
    void showActionDialog(int position) {
        selectedIndex = position;
        actionDialog.setTitle(Html.fromHtml(AppSettings.titleHtml.get(position)));
        actionDialog.show();
    }

    /**
     * Builds the URL list for PlayerActivity, picking HD per episode when requested and non-empty,
     * else SD. With playAll the list runs from index to the end: sdUrls of size 5 and index 3 give
     * two entries, for episodes 3 and 4. Without playAll only the one entry is built; the shared
     * assignment below fills slot 0 in both cases.
     */
    public static String[] buildUrlList(int index, boolean hdQuality, boolean playAll) {
        String[] videoUrls;
        int j = 0;
        if (playAll) {
            videoUrls = new String[AppSettings.sdUrls.size() - index];
            for (int i = index; i < AppSettings.sdUrls.size(); i++, j++) {
                videoUrls[j] = hdQuality && !TextUtils.isEmpty(AppSettings.hdUrls.get(i))
                        ? AppSettings.hdUrls.get(i) : AppSettings.sdUrls.get(i);
            }
        } else {
            videoUrls = new String[1];
        }
        videoUrls[0] = hdQuality && !TextUtils.isEmpty(AppSettings.hdUrls.get(index))
                ? AppSettings.hdUrls.get(index) : AppSettings.sdUrls.get(index);
        return videoUrls;
    }

    /**
     * Chooses one URL for the tapped episode, ensures a mark row exists, records history, then
     * starts playback according to AppSettings.playerType.
     */
    void playEpisode(int position) {
        selectedIndex = position;
        boolean hdQuality = hdCheckBox.isChecked();
        String url;
        if (hdQuality &&
                !TextUtils.isEmpty(seriesItems.get(position).get(keyHd).toString())) {
            url = seriesItems.get(position).get(keyHd).toString();
        } else {
            url = seriesItems.get(position).get(keySd).toString();
        }
        // Finds or creates the mark row; its row id becomes idVideo, which is passed to
        // PlayerActivity. SQLiteDatabase.insert returns -1 if the row cannot be written.
        Cursor cursor = database.query("mark", new String[]{"_id"},
                "idSerial=? and translate=? and name=?",
                new String[]{String.valueOf(seriesAdapter.idSerial),
                        String.valueOf(seriesAdapter.translate),
                        String.valueOf(position + 1) + " Серия"}, null, null, null);
        ContentValues cv = new ContentValues();
        long idVideo;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            idVideo = cursor.getInt(0);
        } else {
            cv.put(EpisodeListFragment.idSerial, seriesAdapter.idSerial);
            cv.put(EpisodeListFragment.translate, seriesAdapter.translate);
            cv.put(EpisodeListFragment.name,
                    String.valueOf(position + 1) + " Серия");
            idVideo = database.insert("mark",
                    null, cv);
        }
        cursor.close();
        // History is saved before playback starts, whichever player is used.
        saveHistory(position);
        // playerType 0 uses the built-in player unless the URL contains .flv; a .flv URL with type
        // 0, and type 1, fall through to the chooser branch at the end.
        if (AppSettings.playerType == 0 && !url.contains(".flv")) {
            Intent intent = new Intent(getContext(), PlayerActivity.class)
                    .setAction("com.google.android.exoplayer.demo.action.VIEW_LIST")
                    .putExtra("uri_list",
                            buildUrlList(position, hdQuality, AppSettings.playAll))
                    .putExtra("prefer_extension_decoders", true)
                    .putExtra("idSerial", seriesAdapter.idSerial)
                    .putExtra("translate", seriesAdapter.translate)
                    .putExtra("firstIndex", position)
                    .putExtra("idVideo", idVideo)
                    .putExtra("quality", hdQuality ? 1 : 0);

            // The subtitle list is aligned with uri_list: with playAll it copies from position to
            // the end, else only position. For example position 2 of 5 gives entries 2, 3 and 4.
            if (!AppSettings.subtitleUrls.get(position).equals("") && AppSettings.subtitlesEnabled) {
                intent.putExtra("subtitle_list",
                        AppSettings.playAll ? Arrays.copyOfRange(AppSettings.subtitleUrls
                                .toArray(new String[0]), position, AppSettings.subtitleUrls.size()) :
                                Arrays.copyOfRange(AppSettings.subtitleUrls
                                        .toArray(new String[0]), position, position + 1))
                        .putExtra("is_subtitle", true);
            }
            getContext().startActivity(intent);
        } else if (AppSettings.playerType > 1) {
            if (!AppSettings.subtitleUrls.get(position).equals("") && AppSettings.subtitlesEnabled) {
                // With subtitles enabled and present, the subtitle task starts a single video with
                // one subtitle track and no episode list.
                new SubtitlePlayTask().execute(url, AppSettings.subtitleUrls.get(position));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                intent.putExtra("secure_uri", true);
                // The play-all list covers every episode from index 0, not from position, and
                // playedUris is rebuilt in the same order so the result can be mapped back.
                if (AppSettings.playAll) {
                    Parcelable[] videoList = new Parcelable[AppSettings.sdUrls.size()];
                    playedUris.clear();
                    String[] episodeNames = new String[videoList.length];
                    for (int i = 0; i < videoList.length; i++) {
                        url = hdQuality && !TextUtils.isEmpty(seriesItems.get(i).get(keyHd).toString()) ?
                                seriesItems.get(i).get(keyHd).toString() :
                                seriesItems.get(i).get(keySd).toString();
                        playedUris.add(url);
                        videoList[i] = Uri.parse(url);
                        episodeNames[i] = AppSettings.episodeNames.get(i);
                    }
                    intent.putExtra("video_list", videoList);
                    intent.putExtra("video_list.name", episodeNames);
                }

                // playerType 2 selects one package and activity; any other value above 1 selects
                // the other.
                if (AppSettings.playerType == 2) {
                    intent.setPackage("com.mxtech.videoplayer.pro");
                    intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
                } else {
                    intent.setPackage("com.mxtech.videoplayer.ad");
                    intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
                }

                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // leaving info null so a toast is shown instead of starting the intent.
                PackageManager pm = getContext().getPackageManager();
                PackageInfo info = null;
                try {
                    info = pm.getPackageInfo(AppSettings.playerType == 2 ? "com.mxtech.videoplayer.pro" :
                            "com.mxtech.videoplayer.ad", 0);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (info != null) {
                    // Only the play-all case asks for a result, with request code 1, which
                    // onActivityResult checks for.
                    if (AppSettings.playAll) {
                        intent.putExtra("return_result", true);
                        startActivityForResult(intent, 1);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(getContext(),
                            "Установите MXPlayer", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/mp4");
            if (AppSettings.directPlay) {
                getContext().startActivity(intent);
            } else {
                Intent openInIntent = Intent.createChooser(intent, "Открыть с помощью приложения");
                getContext().startActivity(openInIntent);
            }
            // Redraws the grid because a mark row may have been inserted above.
            seriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the voice to the default before reloading, unlike the spinner path, which sets the
     * chosen voice.
     */
    public void reloadSeries() {
        SerialInfoFragment.controller.selectedVoice = "";
        new RefreshTask().execute();
    }


    /**
     * Rebuilds the grid from AppSettings.sdUrls, hdUrls and episodeNames, which must hold at least
     * as many entries as sdUrls, then refills the translation spinner. The first notify right
     * after clearing keeps the adapter from showing removed items.
     */
    public void refreshLists() {
        translates.clear();
        ArrayList<String> episodeUrls = AppSettings.sdUrls;
        ArrayList<String> episodeHdUrls = AppSettings.hdUrls;
        seriesItems.clear();
        seriesAdapter.notifyDataSetChanged();
        for (int index = 0; index < episodeUrls.size(); index++) {
            itemMap = new HashMap<>();
            itemMap.put(keyText, AppSettings.episodeNames.get(index));
            itemMap.put(keySd, episodeUrls.get(index));
            itemMap.put(keyHd, episodeHdUrls.get(index));
            seriesItems.add(itemMap);
        }
        seriesAdapter.notifyDataSetChanged();
        // Scrolls back to the top because the list may now belong to another translation.
        seriesGrid.smoothScrollToPosition(0);
        for (int index = 0; index < AppSettings.translateNames.size(); index++) {
            translates.add(AppSettings.translateNames.get(index));
        }
        translateAdapter.notifyDataSetChanged();
        // The translation row is hidden when there are no translations and shown again otherwise.
        if (translates.size() == 0) {
            translateLayout.setVisibility(View.GONE);
        } else {
            translateLayout.setVisibility(View.VISIBLE);
        }
        // Hides the progress dialog shown by the spinner listener once the lists are rebuilt.
        if (getActivity() != null) {
            ((TabsInfoActivity) getActivity()).progressDialog.hide();
        }
    }

    /**
     * Reads the isHd flag from a private preferences file; it defaults to false when never saved.
     */
    boolean loadHdPreference() {
        String APP_PREFERENCES = "MyPreferences";
        prefs = getContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("isHd", false);
    }

    /**
     * apply writes to disk asynchronously; the method returns the value it was given.
     */
    boolean saveHdPreference(boolean isHd) {
        String APP_PREFERENCES = "MyPreferences";
        prefs = getContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isHd", isHd);
        editor.apply();
        return isHd;
    }

    // MX Player returns the last played uri: the episodes from the selected one up to it get marked as watched
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used by the play-all external player launch.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The data URI is the last URI the player played, compared as a string with
                    // the entries of playedUris.
                    String url = data.getDataString();
                    int size = playedUris.size();
                    int index = -1;
                    // A single-entry list cannot reach another episode, so nothing more is marked.
                    if (size > 1) {
                        // Searches forward from the episode after the selected one, then backward,
                        // skipping the selected episode, which playEpisode already marked.
                        if (size > selectedIndex + 1) {
                            for (int i = selectedIndex + 1; i < playedUris.size(); i++) {
                                if (playedUris.get(i).equals(url)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1 && selectedIndex - 1 >= 0) {
                            for (int i = selectedIndex - 1; i >= 0; i--) {
                                if (playedUris.get(i).equals(url)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        // Marks every episode between the selected one and the found one. For
                        // example selectedIndex 2 and a match at 4 mark 3 and 4; a match at 0
                        // marks 1 and 0. History then points to the found episode.
                        if (index > -1) {
                            if (index > selectedIndex) {
                                for (int i = selectedIndex + 1; i <= index; i++) {
                                    markWatched(i);
                                }
                            } else {
                                for (int i = selectedIndex - 1; i >= index; i--) {
                                    markWatched(i);
                                }
                            }
                            saveHistory(index);
                            seriesAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // canceled
                    Log.i("mxplayer", "Canceled: " + data);
                    break;
                // Result code 5 is logged as an error; it is not one of the Activity constants.
                case 5:
                    Log.e("mxplayer", "Error occurred: " + data);
                    break;
                default:
                    Log.w("mxplayer", "Undefined result code (" + resultCode + "): " + data);
                    break;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Inserts a mark row only when none exists for this serial, translation and episode, so
     * repeated calls leave one row.
     */
    void markWatched(int position) {
        Cursor cursor = database.query("mark", new String[]{"_id"},
                "idSerial=? and translate=? and name=?",
                new String[]{String.valueOf(seriesAdapter.idSerial),
                        String.valueOf(seriesAdapter.translate),
                        String.valueOf(position + 1) + " Серия"}, null, null, null);

        ContentValues cv;
        if (cursor.getCount() > 0) {
            Log.i("mxplayer", "count" + cursor.getCount());
        } else {
            cv = new ContentValues();
            cv.put("idSerial", seriesAdapter.idSerial);
            cv.put("translate", seriesAdapter.translate);
            cv.put("name", String.valueOf(position + 1) + " Серия");
            database.insert("mark", null, cv);
        }
        cursor.close();
    }

    /**
     * Keeps one history row per serial: any existing row is deleted, then a new one is inserted
     * with the episode name, serial URL and title.
     */
    void saveHistory(int position) {
        Cursor cursor = database.query("history", new String[]{"_id"},
                "idSerial=?", new String[]{String.valueOf(seriesAdapter.idSerial)}, null, null, null);
        ContentValues cv;
        if (cursor.getCount() > 0) {
            database.delete("history", "idSerial = ?", new String[]{seriesAdapter.idSerial});
        }
        cv = new ContentValues();
        cv.put(EpisodeListFragment.idSerial, seriesAdapter.idSerial);
        cv.put(EpisodeListFragment.translate, seriesAdapter.translate);
        cv.put("last", AppSettings.episodeNames.get(position));
        cv.put("urlSerial", AppSettings.serialUrl);
        cv.put("name", AppSettings.currentTitle);
        database.insert("history", null, cv);
        // Flag set for other screens that read AppSettings.historyChanged.
        AppSettings.historyChanged = true;
        cursor.close();
    }

    /**
     * Refreshes the network data and the translation in the background. The lists are rebuilt on
     * the UI thread only when the state is 0. Any other state is reset to 0 and reported as no
     * connection, and the progress dialog is hidden.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both loads run off the UI thread; onPostExecute then reads the controller status to
         * decide whether to rebuild the lists.
         */
        protected Void doInBackground(Void... params) {
            SerialInfoFragment.controller.loadPlaylist();
            seriesAdapter.loadTranslation();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (SerialInfoFragment.controller.getStatus() == 0) {
                refreshLists();
            } else {
                SerialInfoFragment.controller.setStatus((byte) 0);
                if (getActivity() != null) {
                    ((TabsInfoActivity) getActivity()).progressDialog.hide();
                }
                Toast.makeText(getContext(),
                        "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the video URL and subtitle URL, in that order, and starts the external player with
     * that single subtitle track.
     */
    private class SubtitlePlayTask extends AsyncTask<String, Void, Void> {

        String videoUrl;
        String subtitleUrl;
        String shortUrl;

        protected Void doInBackground(String... params) {
            videoUrl = params[0];
            subtitleUrl = params[1];

            // The network call runs in the background thread; the text it returns is stored in
            // shortUrl.
            shortUrl = new NetworkHelper(getContext())
                    .fetchText("https://clck.ru/--?url=" + params[1]);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unlike playEpisode, only the package is set here, so the player's matching activity
            // resolves the intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
            intent.putExtra("secure_uri", true);
            if (AppSettings.playerType == 2) {
                intent.setPackage("com.mxtech.videoplayer.pro");
            } else {
                intent.setPackage("com.mxtech.videoplayer.ad");
            }
            // One subtitle URI with a fixed display name, passed as parallel arrays.
            Parcelable[] subtitleList = new Parcelable[1];
            subtitleList[0] = Uri.parse(subtitleUrl);
            String[] subtitleNames = new String[1];
            subtitleNames[0] = "SeasonHit";
            intent.putExtra("subs", subtitleList);
            intent.putExtra("subs.name", subtitleNames);

            // Same installed-package check as in playEpisode, showing a toast when the player is
            // missing.
            PackageManager pm = getContext().getPackageManager();
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo(AppSettings.playerType == 2 ? "com.mxtech.videoplayer.pro" :
                        "com.mxtech.videoplayer.ad", 0);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            if (info != null) {
                startActivity(intent);
            } else {
                Toast toast = Toast.makeText(getContext(),
                        "Установите MXPlayer", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
