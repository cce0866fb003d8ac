/*
 * Builds an advanced-search form whose buttons open non-cancelable pick-lists for genre, sort
 * order, country and translation, and whose check boxes and radio buttons add yes-or-no flags.
 * Each pick updates the button's label. For genre and sort it also records an index into parallel
 * arrays, while country and translation are read back later from the button label itself. Pressing
 * find turns the current choices into two parallel ';'-joined strings, filter names and their
 * values, in a fixed order, and passes both to the host activity through FilterListener.onResult.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.obvenia.xakerd.seasonhit.utils.FilterListener;

/**
 * Collects search filters and hands them to the host activity as two ";"-joined strings. The host
 * must implement FilterListener, or the cast in onClick throws.
 */
public class AdvancedSearchFragment extends Fragment  implements View.OnClickListener {
    Button genreButton;
    Button sortButton;
    Button countryButton;
    Button translateButton;

    CheckBox hdCheckBox;
    CheckBox subCheckBox;

    RadioButton allRadio;
    RadioButton rusRadio;
    RadioButton engRadio;

    Button findButton;

    /**
     * Parallel to genres: genreIds[i] is the value sent for genres[i], so picking 'аниме' (index
     * 2) sends '18'. Reordering one array without the other sends a different genre than the one
     * shown.
     */
    final String[] genreIds = new String[]{"19", "1", "18", "5", "6", "13", "8", "14",
            "17", "9", "4", "15", "10", "11", "20", "12", "21", "16", "7", "2", "3"};
    final String[] genres = new String[]{"Discovery&BBC", "анимационные", "аниме", "боевики",
            "детективы", "документальные", "драмы", "исторические", "комедия", "криминальные",
            "мелодрамы", "мистические", "отечественные", "приключения", "реалити-шоу", "семейные",
            "театр", "триллеры", "ужасы", "фантастические", "фэнтези"};

    final String[] countries = new String[]{"Австралия", "Австрия", "Аргентина", "Беларусь", "Бельгия",
            "Болгария", "Бразилия", "Великобритания", "Венгрия", "Венесуэла", "Германия", "Голландия",
            "Гонконг", "Греция", "Грузия", "Дания", "Египет", "Израиль", "Индия", "Иордания", "Иран",
            "Ирландия", "Исландия", "Испания", "Италия", "Казахстан", "Канада", "Катар", "Китай",
            "Колумбия", "Корея Южная", "Кыргызстан", "Латвия", "Ливан", "Литва", "Люксембург", "Малайзия",
            "Марокко", "Мексика", "Нидерланды", "Новая Зеландия", "Норвегия", "Перу", "Польша",
            "Португалия", "Россия", "Румыния", "Сингапур", "Сирия", "СССР", "Судан", "США",
            "Таиланд", "Тайвань", "Тайланд", "Турция", "Узбекистан", "Украина", "Филиппины",
            "Финляндия", "Франция", "Хорватия", "Чехия", "Чехословакия", "Чили", "Швейцария",
            "Швеция", "Эстония", "ЮАР", "Япония"};

    /**
     * The chosen entry becomes the button label, and find sends that label verbatim as the
     * translation value, so each string here is also the query value.
     */
    final String[] translations = new String[]{"1 канал", "2x2", "AlexFilm", "AltPro", "Amedia",
            "Ancord", "AniDub", "AniFilm", "AniLibria", "AniMedia", "AnimeReactor", "Axn SciFi",
            "BaibaKo", "CBS Drama", "Cuba77", "Disney", "Diva", "DIVA Universal", "DreamRecords",
            "FiliZa", "FilmGate", "FOX", "Goblin", "GraviTV", "GreenTea", "Hamster", "Jetvis",
            "JimmyJ", "Kansai", "Kuraj-Bambey", "LostFilm", "MTV", "NewStudio", "Nickelodeon",
            "novafilm", "Ozz", "Paramount", "Persona99", "RenTV", "RG.Paravozik", "Sci-Fi",
            "SDI Media", "seasonvar", "SET", "Shachiburi", "SHIZAProject", "Sony Sci-Fi",
            "Sony Turbo", "STEPonee", "To4kaTV", "turok1990", "Universal", "ViruseProject",
            "VO-production", "Домашний", "ДТВ", "кубик в кубе", "Невафильм", "НТВ", "Оригинал",
            "\u0421BS Drama", "СТС", "Субтитры", "Сыендук", "ТВ3", "ТНТ", "Шадинский"};

    /**
     * sortNames labels the dialog and sortValues holds the value sent for the same index; picking
     * 'году' at index 3 sends 'god'.
     */
    final String[] sortNames = new String[]{"названию", "популярности", "добавлению", "году", "imdb", "kinopoisk"};
    final String[] sortValues = new String[]{"all", "view", "newest", "god", "imdb", "kinopoisk"};

    /**
     * Starts at 0 and is only ever set to a list index, never -1, so a search where no sort was
     * picked still sends 'all'.
     */
    int sortIndex = 0;
    /**
     * -1 means no genre filter; any other value indexes both genres and genreIds.
     */
    int genreIndex = -1;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced_search, container, false);

        genreButton = rootView.findViewById(R.id.btn_genre);
        genreButton.setOnClickListener(this);

        sortButton = rootView.findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(this);

        countryButton = rootView.findViewById(R.id.btn_country);
        countryButton.setOnClickListener(this);

        findButton = rootView.findViewById(R.id.btn_adv_find);
        findButton.setOnClickListener(this);

        translateButton = rootView.findViewById(R.id.btn_translate);
        translateButton.setOnClickListener(this);

        hdCheckBox = rootView.findViewById(R.id.chkHd);
        subCheckBox = rootView.findViewById(R.id.chkSub);

        allRadio = rootView.findViewById(R.id.radioAll);
        rusRadio = rootView.findViewById(R.id.radioRus);
        engRadio = rootView.findViewById(R.id.radioEng);

        ScrollView searchLayout = rootView.findViewById(R.id.advanced_search_layout);

        // The background follows the global theme flag, which is read once each time the view is
        // created.
        if(AppSettings.lightTheme) {
            searchLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        } else {
            searchLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
        }

        return rootView;
    }

    /**
     * Dispatches on the clicked view's id. Each picker case only shows a dialog and changes state
     * later from its callbacks. The find case reads all current state at once and reports it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_genre:
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                // Non-cancelable, so the dialog closes only through a list item or 'все'; 'все'
                // resets genreIndex to -1, meaning no genre filter.
                b.setTitle("Жанр")
                        .setItems(genres, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                genreButton.setText(genres[which]);
                                genreIndex = which;
                            }
                        }).setCancelable(false).setPositiveButton("все", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        genreButton.setText("все");
                        genreIndex = -1;
                    }
                });
                AlertDialog alert = b.create();
                alert.show();
                break;
            case R.id.btn_sort:
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                // Has no 'все' button and cannot be cancelled, so closing it always picks some
                // sort order.
                ab.setTitle("Сортировать по")
                        .setItems(sortNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                sortButton.setText(sortNames[which]);
                                sortIndex = which;
                            }
                        }).setCancelable(false);
                AlertDialog alert2 = ab.create();
                alert2.show();
                break;
            case R.id.btn_country:
                AlertDialog.Builder ac = new AlertDialog.Builder(getContext());
                ac.setTitle("Страна")
                        .setItems(countries, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the label changes; find later reads this text back as the
                                // country value.
                                countryButton.setText(countries[which]);
                            }
                        }).setCancelable(false).setPositiveButton("все", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        countryButton.setText("все");
                    }
                });
                AlertDialog alert3 = ac.create();
                alert3.show();
                break;
            case R.id.btn_translate:
                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setTitle("Перевод")
                        .setItems(translations, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                translateButton.setText(translations[which]);
                            }
                        }).setCancelable(false).setPositiveButton("все", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        translateButton.setText("все");
                    }
                });
                AlertDialog alert4 = ad.create();
                alert4.show();
                break;
            case R.id.btn_adv_find:
                // filter names and their values, each joined by ";"
                String urlNames = "";
                // Filters are appended in a fixed order, each after a ';' when something already
                // precedes it, so both strings always have the same number of parts. Example:
                // genre 'аниме', default sort and HD checked give names
                // 'filter[quotG][];filter[sortTo][];filter[hd]' and values '18;all;yes'.
                String urlValues = "";

                if(genreIndex != -1) {
                    urlValues += genreIds[genreIndex];
                    urlNames += "filter[quotG][]";
                }
                // sortIndex is never -1, so the sort part is always present; when no genre is set
                // it is the first part and gets no leading ';'.
                if(sortIndex != -1) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += sortValues[sortIndex];
                    urlNames += "filter[sortTo][]";
                }
                // A label containing 'все' means no translation filter; any other label is sent as
                // the value exactly as it appears in translations.
                if(!translateButton.getText().toString().contains("все")) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += translateButton.getText().toString();
                    urlNames += "filter[quotT][]";
                }
                // Same rule as translation: any label without 'все' is sent as the country value
                // as written in countries.
                if(!countryButton.getText().toString().contains("все")) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += countryButton.getText().toString();
                    urlNames += "filter[quotC][]";
                }
                // Both check boxes send the fixed value 'yes' under their own filter name.
                if(hdCheckBox.isChecked()) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += "yes";
                    urlNames += "filter[hd]";
                }
                if(subCheckBox.isChecked()) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += "yes";
                    urlNames += "filter[sub]";
                }
                // Both language radios use the same name, filter[only], with 'rus' or 'eng' as its
                // value; the all radio adds nothing.
                if(rusRadio.isChecked()) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += "rus";
                    urlNames += "filter[only]";
                }
                if(engRadio.isChecked()) {
                    if(!TextUtils.isEmpty(urlNames)) {
                        urlNames += ";";
                        urlValues += ";";
                    }
                    urlValues += "eng";
                    urlNames += "filter[only]";
                }

                ((FilterListener)getActivity()).onResult(urlNames, urlValues);

                break;
        }
    }
}
