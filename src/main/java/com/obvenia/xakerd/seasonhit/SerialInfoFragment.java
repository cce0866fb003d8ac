/*
 * Shows one series' details with a button per season, lets the user switch seasons, and exports
 * the loaded episodes as a playlist. onCreateView reads the series fields from the arguments,
 * themes and scales the views, and builds the season buttons from AppSettings.seasonUrls, marking
 * as current the one whose URL contains the series id. A season press updates the title and
 * AppSettings, then LoadSerialTask runs the static SerialController off the main thread. Its
 * onPostExecute either refreshes the views and the parent activity's episode list or rolls back to
 * the previous season. Tapping the title opens a dialog whose three choices write an M3U file from
 * AppSettings' episode lists.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.obvenia.xakerd.seasonhit.utils.DriveFileHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SerialInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared static controller, replaced on every onCreateView; LoadSerialTask sets its inputs and
     * reads its description, id, info and status after load().
     */
    public static SerialController controller;
    /**
     * Static and shared by the season-button listeners and LoadSerialTask; it builds every season
     * title.
     */
    static String originalName;
    /**
     * Indexes both AppSettings.seasonUrls and seasonButtons, and is never reset, so it keeps its
     * old value when no season matches the series id.
     */
    static int currentIndex;
    /**
     * Index that was current before the last press; LoadSerialTask restores it when a load fails.
     */
    private int previousIndex;
    /**
     * HTML text shown through Html.fromHtml; LoadSerialTask replaces it with controller.info after
     * each load, whether or not the load succeeded.
     */
    public String additionalInfo;
    private String idSerial;
    private TextView titleView;
    private TextView descriptionView;
    private String serialDescription;
    private Button[] seasonButtons;
    /**
     * URL of the pressed season, handed to the controller by LoadSerialTask.
     */
    private String currentSeasonUrl;
    /**
     * Copied to controller.secureToken when the season matching the series id is built.
     */
    private String secureMark;
    private TextView additionalInfoView;
    private ImageView posterView;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.fragment_serial_info, container, false);
        controller = new SerialController(getContext());
        // Requires arguments carrying idSerial, serialDescription, additionalInfo, originalName
        // and secureMark; any missing key leaves its field null.
        Bundle bundle = getArguments();
        idSerial = bundle.getString("idSerial");
        serialDescription = bundle.getString("serialDescription");
        additionalInfo = bundle.getString("additionalInfo");
        originalName = bundle.getString("originalName");
        secureMark = bundle.getString("secureMark");
        titleView = (TextView) layout.findViewById(R.id.activity_info_title);
        titleView.setOnClickListener(this);
        descriptionView = (TextView) layout.findViewById(R.id.activity_info_description);
        additionalInfoView = (TextView) layout.findViewById(R.id.info_additional);
        LinearLayout infoLayout = (LinearLayout) layout.findViewById(R.id.infoLayout);
        View separator = layout.findViewById(R.id.view_separator);
        View separatorEnd = layout.findViewById(R.id.view_separator_end);
        TextView text_description = (TextView) layout.findViewById(R.id.text_description);
        TextView text_season = (TextView) layout.findViewById(R.id.activity_text_season);
        // The theme flag is read only here, so a theme change shows only once the view is built
        // again.
        if (AppSettings.lightTheme) {
            infoLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            separator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.separator_light));
            separatorEnd.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.separator_light));
            additionalInfoView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_about_film_light));
            additionalInfoView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            text_description.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            descriptionView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_background_light));
            text_season.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGrayPrimary));
        } else {
            infoLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            separator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.separator));
            separatorEnd.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.separator));
            additionalInfoView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_about_film));
            additionalInfoView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            text_description.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            descriptionView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_background));
            text_season.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        }
        // The dialog reads the view's current text at tap time, so it follows each season load.
        additionalInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setTitle("О Сериале")
                        .setMessage(additionalInfoView.getText())
                        .setCancelable(true)
                        .setPositiveButton("Окей", null);
                AlertDialog alert = ad.create();
                alert.show();
            }
        });
        // Must run after additionalInfoView is found above.
        showAdditionalInfo();
        descriptionView.setText(serialDescription);
        posterView = (ImageView) layout.findViewById(R.id.image_activity_info);
        scrollView = (ScrollView) layout.findViewById(R.id.scrollView);
        // Density converts dp to pixels; each +0.5f below rounds to the nearest pixel before the
        // int cast.
        final float scale = getResources().getDisplayMetrics().density;
        float delta = 1;
        // Modes 1 to 3 multiply sizes by 1.5, 2 or 4; any other mode leaves delta at 1.
        switch (AppSettings.scaleMode) {
            case 1:
                delta = 1.5f;
                break;
            case 2:
                delta = 2;
                break;
            case 3:
                delta = 4;
                break;
            default:
                break;
        }
        // With density 2 and mode 2, poster height is (int)(200*2*2+0.5) = 800 px. Text size is
        // (int)(8*2*2+0.5) = 32 px.
        if (AppSettings.scaleMode > 0) {
            posterView.getLayoutParams().height = (int) (200 * scale * delta + 0.5f);
            posterView.getLayoutParams().width = (int) (140 * scale * delta + 0.5f);
            additionalInfoView.getLayoutParams().height = (int) (196 * scale * delta + 0.5f);
            // COMPLEX_UNIT_PX is used because scale has already turned the size into pixels; a dp
            // or sp unit would apply the density a second time.
            additionalInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (8 * scale * delta + 0.5f));
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (8 * scale * delta + 0.5f));
            text_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (8 * scale * delta + 0.5f));
            text_season.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (8 * scale * delta + 0.5f));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (8 * scale * delta + 0.5f));
        }
        // The poster is looked up by series id; LoadSerialTask loads it the same way after a
        // season switch.
        Picasso.with(getContext()).load("http://cdn.seasonvar.ru/oblojka/" + idSerial + ".jpg").into(posterView);

        // Reads idSerial at tap time, so after a season switch the full image shows the new
        // season.
        posterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FullImageActivity.class);
                intent.putExtra("idSerial", idSerial);
                startActivity(intent);
            }
        });

        LinearLayout horizontalLayout = (LinearLayout) layout.findViewById(R.id.horizontalInfo);
        // Holds the same list object as AppSettings, not a copy; the listeners below read it when
        // pressed.
        final ArrayList<String> seasons = AppSettings.seasonUrls;
        // Horizontal buttons are 150 dp wide and vertical ones 250 dp; with density 2 a vertical
        // button is (int)(250*2+0.5) = 500 px.
        int width = AppSettings.horizontalSeasons ? 150 : 250;
        // One params object is passed to every addView, so all buttons share it and a later change
        // to it would affect them all.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * scale + 0.5f), LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins((int) (10 * scale + 0.5f), 0, (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f));

        // Buttons take their look from R.style.myStyle through this themed context.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.myStyle);
        seasonButtons = new Button[seasons.size()];

        for (int i = 0; i < seasons.size(); i++) {
            seasonButtons[i] = new Button(wrapper);
            seasonButtons[i].setText((i + 1) + " СЕЗОН");
            // The tag holds the season index, which the click listener reads back.
            seasonButtons[i].setTag(i);
            seasonButtons[i].setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            // If several season URLs contain the id, the last one wins the title and currentIndex,
            // though each match keeps its highlight.
            if (seasons.get(i).contains(idSerial)) {
                controller.secureToken = secureMark;
                controller.serialId = idSerial;
                seasonButtons[i].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_draw_curr));
                titleView.setText(originalName + " " + (i + 1) + " Сезон");
                AppSettings.currentTitle = originalName + " " + (i + 1) + " Сезон";
                currentIndex = i;
            } else {
                seasonButtons[i].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_draw));
            }
            seasonButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is an Integer, so toString and parseInt recover the index.
                    int pressedIndex = Integer.parseInt(v.getTag().toString());

                    // Pressing the current season does nothing. The old button loses its highlight
                    // at once, while the new one is highlighted only after a successful load in
                    // onPostExecute; a failed load brings the old season back.
                    if (pressedIndex != currentIndex) {
                        if (getActivity() != null) {
                            ((TabsInfoActivity) getActivity()).progressDialog.show();
                        }
                        titleView.setText(originalName + " " + (pressedIndex + 1) + " Сезон");
                        AppSettings.currentTitle = originalName + " " + (pressedIndex + 1) + " Сезон";
                        seasonButtons[currentIndex].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_draw));
                        // AppSettings.serialUrl switches before the load; the failure path in
                        // onPostExecute puts back the URL of the previous season.
                        currentSeasonUrl = seasons.get(pressedIndex);
                        AppSettings.serialUrl = currentSeasonUrl;
                        // previousIndex has to be saved before currentIndex changes, since the
                        // failure path restores it.
                        previousIndex = currentIndex;
                        currentIndex = pressedIndex;
                        new LoadSerialTask().execute();
                    }
                }
            });
            // Buttons go either into the horizontal strip or straight into the main info column,
            // below the views already there.
            if (AppSettings.horizontalSeasons) {
                horizontalLayout.addView(seasonButtons[i], params);
            } else {
                infoLayout.addView(seasonButtons[i], params);
            }
        }
        return layout;
    }

    /**
     * Parses the stored info as HTML, so markup from the arguments or from controller.info formats
     * the text.
     */
    private void showAdditionalInfo() {
        additionalInfoView.setText(Html.fromHtml(additionalInfo));
    }

    /**
     * Builds an M3U playlist from AppSettings.sdUrls, episodeNames and hdUrls, writes it to
     * SeasonHit/playlist.m3u on external storage, then hands it to DriveFileHelper when an account
     * is selected. premium picks only the aspect-ratio attribute; hd prefers each episode's HD URL
     * and falls back to SD when that entry is empty. episodeNames and hdUrls must be at least as
     * long as sdUrls.
     */
    private void exportPlaylist(boolean premium, boolean hd) {
        // The activity's shared dialog is passed on to DriveFileHelper; this method hides it only
        // when writing fails.
        ProgressDialog progressDialog = ((TabsInfoActivity) getActivity()).progressDialog;
        progressDialog.show();
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U").append("\n");
        // Each episode adds an EXTINF line naming the episode and the current title, a size line
        // and one URL line; with hd true and an empty HD entry for episode 2, that line gets
        // episode 2's SD URL.
        for (int i = 0; i < AppSettings.sdUrls.size(); i++) {
            builder
                    .append("#EXTINF:0 type=\"video\"")
                    .append(premium ? " aspect-ratio=\"16:9\", " : " aspect-ratio=\"4:3\", ").
                    append(AppSettings.episodeNames.get(i)).append(" ")
                    .append(AppSettings.currentTitle).append("\n")
                    .append("#EXTSIZE: Small\n")
                    .append(hd && !TextUtils.isEmpty(AppSettings.hdUrls.get(i)) ? AppSettings.hdUrls.get(i) : AppSettings.sdUrls.get(i)).append("\n");
        }
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root.getAbsolutePath() + "/SeasonHit");
        // The mkdirs result is not checked; if the folder cannot be made, FileWriter throws and
        // the catch shows the error toast.
        folder.mkdirs();
        // Each export overwrites the previous playlist.m3u.
        File file = new File(folder, "playlist.m3u");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(builder.toString());
            // close() flushes the buffered text, so the file is complete before the helper syncs
            // it.
            writer.close();
            DriveFileHelper driveFileHelper = new DriveFileHelper(getContext(), progressDialog, "playlist.m3u", "audio/mpegurl");
            if (driveFileHelper.isAccountSelected()) {
                // The path is relative to external storage and names the file just written.
                driveFileHelper.connectAndSync("/SeasonHit/playlist.m3u");
            }
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.hide();
            Toast.makeText(getContext(), "Не удалось сохранить плейлист", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Title taps offer three exports: 16:9 and 4:3 both use SD URLs and differ only in the aspect
     * attribute, while HD uses 16:9 with HD URLs where present.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Добавить Плейлист");
        dialog.setPositiveButton("16:9", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportPlaylist(true, false);
            }
        });
        dialog.setNegativeButton("4:3", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportPlaylist(false, false);
            }
        });
        dialog.setNeutralButton("HD", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportPlaylist(true, true);
            }
        });
        dialog.show();
    }

    /**
     * Loads the pressed season through the controller off the main thread, then applies the result
     * or rolls it back on the main thread.
     */
    private class LoadSerialTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The controller's inputs are set before load(): the series title, an empty voice and
            // the pressed season's URL.
            controller.seriesTitle = originalName;
            controller.selectedVoice = "";
            controller.serialUrl = currentSeasonUrl;
            controller.load();

            // Status 0 marks success; only then are the description and id taken, while info is
            // copied in every case.
            if (controller.getStatus() == 0) {
                serialDescription = controller.description;
                idSerial = controller.serialId;
            }
            additionalInfo = controller.info;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // a screen left meanwhile has nothing to show the season on
            if (getContext() == null) return;
            // On success the poster, description and info are redrawn for the new id, the
            // activity's list is refreshed and the pressed button is highlighted.
            if (controller.getStatus() == 0) {
                Picasso.with(getContext()).load("http://cdn.seasonvar.ru/oblojka/" + idSerial + ".jpg").into(posterView);
                descriptionView.setText(serialDescription);
                showAdditionalInfo();
                if (getActivity() != null) {
                    ((TabsInfoActivity) getActivity()).refreshSeriesList(idSerial);
                }
                // Returns to the top so the new season is seen from its poster.
                scrollView.scrollTo(0, 0);
                seasonButtons[currentIndex].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_draw_curr));
            } else {
                // Sets the status back to 0, so the later check in this method and the next load
                // do not see this failure.
                controller.setStatus((byte) 0);
                // The season shown before the press stays current, so pressing the failed one again
                // retries.
                currentIndex = previousIndex;
                // Puts the id of the season still shown back into the controller.
                controller.serialId = idSerial;
                AppSettings.serialUrl = AppSettings.seasonUrls.get(currentIndex);
                titleView.setText(originalName + " " + (currentIndex + 1) + " Сезон");
                AppSettings.currentTitle = originalName + " " + (currentIndex + 1) + " Сезон";
                seasonButtons[currentIndex].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_draw_curr));
                if (getActivity() != null) {
                    ((TabsInfoActivity) getActivity()).progressDialog.hide();
                }
                Toast.makeText(getContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
