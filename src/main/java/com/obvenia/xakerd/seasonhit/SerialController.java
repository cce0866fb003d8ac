/*
 * Loads one series page and turns it into player data: title, season links, info text, translation
 * names and the episode playlist. load drives the steps in order. It fetches the page, picks up
 * the player token and time value, parses the page, asks the player endpoint for translations,
 * then fetches and parses the playlist JSON. Results go into shared lists on AppSettings, so each
 * step clears and refills them. The status byte records failures: the network status copied from
 * NetworkHelper, or 2 for a missing page.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SerialController {
    /**
     * serialUrl must be set before load; serialId is taken from it. info holds HTML with
     * highlighted captions and description holds plain text.
     */
    String serialUrl, serialId, seriesTitle = "", info, description;
    public String selectedVoice = "";
    /**
     * dataId comes from the data-id-serial attribute and timeParam from the "'time':" value; each
     * keeps its old value if its pattern is absent.
     */
    private String pageHtml, dataId, timeParam = "";
    private Document page;
    /**
     * Stays 0 unless a step fails; 2 marks a missing or unparsable page, other values come from
     * httpClient.
     */
    private byte status = 0;
    private NetworkHelper httpClient;
    public boolean hasSeasonTitle = false;
    String secureToken = "";
    SerialController(Context context){
        httpClient = new NetworkHelper(context);
    }

    public byte getStatus(){
        return status;
    }

    public void setStatus(byte status){
        this.status = status;
    }

    /**
     * With fromNetwork true, a fixed series page is fetched for the token and time; otherwise the
     * already loaded page is scanned. load passes true when the page lacks "data4play".
     */
    void loadPlayerParams(boolean fromNetwork){
        if(fromNetwork){
            String playerPage = httpClient.fetchText("http://seasonvar.ru/serial-7520-Moments_of_tanks.html");
            if(playerPage == null)
                status = httpClient.getStatus();
            else{
                // Takes the first single-quoted run of exactly 32 non-quote characters and strips
                // the quotes; with no match the previous token is kept.
                Matcher m = Pattern.compile("'[^']{32}'").matcher(playerPage);
                if (m.find())
                    secureToken = playerPage.substring(m.start() + 1, m.end() - 1);
                Matcher m2 = Pattern.compile("'time': [\\d]+").matcher(playerPage);
                if (m2.find())
                    timeParam = playerPage.substring(m2.start() + 8, m2.end());
            }
        } else {
            Matcher m = Pattern.compile("'[^']{32}'").matcher(pageHtml);
            if (m.find())
                secureToken = pageHtml.substring(m.start() + 1, m.end() - 1);
            Matcher m2 = Pattern.compile("'time': [\\d]+").matcher(pageHtml);
            if (m2.find())
                timeParam = pageHtml.substring(m2.start() + 8, m2.end());
        }
    }

    /**
     * The title is trimmed only when hasSeasonTitle is set; otherwise seriesTitle keeps its
     * previous value.
     */
    private void parseTitle(){
        if(pageHtml == null)
            status = 2;
        else if(hasSeasonTitle){
            seriesTitle = page.title();
            seriesTitle = seriesTitle.substring(7, seriesTitle.indexOf("смотреть онлайн бесплатно!"));
            if(seriesTitle.contains("сезон")) {
                // Drops everything from shortly before the last "сезон" onwards, leaving the bare
                // series name.
                seriesTitle = seriesTitle.substring(0, seriesTitle.lastIndexOf("сезон") - 3);
                seriesTitle = seriesTitle.trim();
            }
        }
    }

    private void parseSeasons(){
        // Cleared first so that seasons of a previously loaded series do not linger.
        AppSettings.seasonUrls.clear();
        Element seasonList = page.select("div.pgs-seaslist").first();
        Elements alsoSeasons = seasonList.select("a[href]");
        for(int i = 0; i < alsoSeasons.size(); i++)
            AppSettings.seasonUrls.add("http://seasonvar.ru" + alsoSeasons.get(i).attr("href"));
    }

    /**
     * Concatenates the plain list rows and the rating rows, appends actor names, then wraps known
     * captions in colour tags. Any exception leaves info and description unchanged.
     */
    private void parseInfo() {
        try {
            Element sinfo = page.select("div[class=pgs-sinfo-info]").first();
            Elements sinfoList = sinfo.select("div[class=pgs-sinfo_list]"),
                    sinfoRating = sinfo.select("div[class=pgs-sinfo_list rating]");
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < sinfoList.size(); i++)
                builder.append(sinfoList.get(i).text());
            for(int i = 0; i < sinfoRating.size(); i++)
                builder.append(sinfoRating.get(i).text());
            Element actorDiv = sinfo.getElementsByClass("pgs-sinfo-actor").first();
            if(actorDiv != null){
                Elements actors = actorDiv.getElementsByTag("a");
                String [] actorsFixed = new String[actors.size()];
                for(int i = 0; i < actors.size(); i++)
                    actorsFixed[i] = actors.get(i).attr("href").substring(actors.get(i).attr("href").lastIndexOf("/") + 1);
                builder.append("В ролях: ").append(TextUtils.join(", ", actorsFixed));
            }
            // Highlight the field captions
            String[] replaceArray = new String[]{"Альтернативное название:", "Оригинал:", "Жанр:", "Ограничение:", "Страна:", "Режиссер:", "Вышел:", "IMDB:", "КиноПоиск:", "В ролях:", "Ориентировочная дата выхода:"};
            int startIndex;
            for(String aReplaceArray : replaceArray){
                startIndex = builder.indexOf(aReplaceArray);
                if(startIndex > -1)
                    builder.insert(startIndex + aReplaceArray.length(), "</font>").insert(startIndex, "<br><font color=\"#FF9800\">");
            }
            description = sinfo.select("p").first().text();
            info = builder.toString().trim();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs only after load has confirmed pageHtml is non-null and not the 404 page.
     */
    private void parsePage(){
        parseTitle();
        parseSeasons();
        parseInfo();
        Matcher matcher = Pattern.compile("data-id-serial=\"([\\d]+)\"").matcher(pageHtml);
        // loadVoices sends dataId as the serial field of its request.
        if (matcher.find()) dataId = matcher.group(1);
    }

    void load(){
        // The id is the second dash-separated field, as in "serial-1234-Name.html" giving "1234".
        if(!TextUtils.isEmpty(serialUrl))
            serialId = serialUrl.split("-")[1];
        pageHtml = httpClient.fetchText(serialUrl);
        if(pageHtml == null) {
            status = httpClient.getStatus();
            return;
        }
        page = Jsoup.parse(pageHtml);
        // A 404 title sets status 2 and skips all further parsing.
        if(page.title().contains("Упс… 404… нету"))
            status = 2;
        else {
            // Order matters: the token and time are used by loadVoices and loadPlaylist, dataId
            // comes from parsePage, and loadPlaylist reads the names loadVoices stores.
            loadPlayerParams(!pageHtml.contains("data4play"));
            parsePage();
            loadVoices();
            loadPlaylist();
        }
    }

    private void loadVoices(){
        // Headings in the list that are not translation names.
        String [] ignored = new String[]{"Выберите перевод:", "Популярность переводов"};
        AppSettings.translateNames.clear();
        try {
            // Field names and values are matched by position after splitting on ";": id=serialId,
            // serial=dataId, type=html5, secure, time. Any failure leaves translateNames empty.
            Document voicesDoc = Jsoup.parse(this.httpClient.postForm("http://seasonvar.ru/player.php", "id;serial;type;secure;time", serialId+";"+dataId+";html5;"+secureToken+";"+timeParam, true));
            Elements voices = voicesDoc.select("li");
            String voiceName;
            for(int i = 0; i < voices.size(); i++){
                voiceName = voices.get(i).text();
                if(voiceName.equals(ignored[0]) || voiceName.equals(ignored[1])) continue;
                AppSettings.translateNames.add(voiceName);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void loadPlaylist(){
        // A lone translation is selected automatically unless its name contains "Стандартный";
        // otherwise selectedVoice keeps the caller's choice.
        if(AppSettings.translateNames.size() == 1 && !AppSettings.translateNames.get(0).contains("Стандартный"))
            selectedVoice = AppSettings.translateNames.get(0);
        String playlistJson = null;
        try {
            // Only the voice is URL-encoded; the other parameters go into the URL as they are.
            playlistJson = httpClient.fetchText(playlistUrl(secureToken, URLEncoder.encode(selectedVoice, "UTF-8"), serialId, timeParam));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (playlistJson == null) {
            status = httpClient.getStatus();
            return;
        }
        AppSettings.hdUrls.clear();
        AppSettings.sdUrls.clear();
        AppSettings.subtitleUrls.clear();
        AppSettings.titleHtml.clear();
        AppSettings.episodeNames.clear();
        // Captures a leading episode number or range plus its space, so "3 ..." becomes "3 Серия"
        // and "1-2 ..." becomes "1-2 Серия".
        Pattern videoPattern = Pattern.compile("^((\\d+-\\d+\\s)|(\\d+\\s)).*");
        JSONArray videoObject;
        Matcher um;
        try {
            videoObject = new JSONObject(playlistJson).getJSONArray("playlist");
            JSONObject vo;
            // Example: for a file ending "7f_Show.mp4", the match starts at "7f_", and
            // substring(start + 2) gives "_Show.mp4", appended after "/hd".
            Pattern pattern = Pattern.compile("7f_(.*)((\\.mp4)|(\\.flv))+");
            for (int i = 0; i < videoObject.length(); i++) {
                vo = videoObject.getJSONObject(i);
                AppSettings.titleHtml.add(vo.getString("comment"));
                um = videoPattern.matcher(vo.getString("comment"));
                if(um.find())
                    AppSettings.episodeNames.add(um.group(1) + " Серия");
                else
                    AppSettings.episodeNames.add(vo.getString("comment"));
                AppSettings.sdUrls.add(vo.getString("file"));
                if(vo.has("sub"))
                    AppSettings.subtitleUrls.add(vo.getString("sub").replaceAll(" ", "%20"));
                else
                    AppSettings.subtitleUrls.add("");
                // Every entry adds exactly one value to each list, using an empty string when
                // there is no HD or subtitle URL, so the lists stay index-aligned.
                if(vo.getString("comment").contains("SD/HD")){
                    Matcher m = pattern.matcher(AppSettings.sdUrls.get(i));
                    if(m.find())
                        AppSettings.hdUrls.add("http://data-hd.datalock.ru/fi2lm/" + secureToken + "/hd" + AppSettings.sdUrls.get(i).substring(m.start() + 2, m.end()));
                    else
                        AppSettings.hdUrls.add("");
                }else
                    AppSettings.hdUrls.add("");
            }
        } catch (JSONException e) {
            // Playlist grouped into nested playlists
            try {
                // A flat parse that failed partway leaves partial lists, so they are cleared
                // before the nested form is read.
                AppSettings.hdUrls.clear();
                AppSettings.sdUrls.clear();
                AppSettings.titleHtml.clear();
                AppSettings.episodeNames.clear();
                videoObject = new JSONObject(playlistJson).getJSONArray("playlist");
                JSONArray vo;
                Pattern pattern = Pattern.compile("7f_(.*)((\\.mp4)|(\\.flv))+");
                for (int i = 0; i < videoObject.length(); i++) {
                    // Each outer entry holds its own playlist, and episodes are flattened into the
                    // shared lists in order.
                    vo = videoObject.getJSONObject(i).getJSONArray("playlist");
                    JSONObject vob;
                    for(int i2 = 0; i2 < vo.length(); i2++){
                        vob = vo.getJSONObject(i2);
                        AppSettings.titleHtml.add(vob.getString("comment"));
                        um = videoPattern.matcher(vob.getString("comment"));
                        if(um.find())
                            AppSettings.episodeNames.add(um.group(1) + " Серия");
                        else
                            AppSettings.episodeNames.add(vob.getString("comment"));
                        AppSettings.sdUrls.add(vob.getString("file"));
                        if(vob.has("sub"))
                            AppSettings.subtitleUrls.add(vob.getString("sub").replaceAll(" ", "%20"));
                        else
                            AppSettings.subtitleUrls.add("");
                        if(vob.getString("comment").contains("SD/HD")){
                            // Reads the SD URL just added, because i2 restarts for each group and
                            // does not match the overall list index.
                            String file = AppSettings.sdUrls.get(AppSettings.sdUrls.size() - 1);
                            Matcher m = pattern.matcher(file);
                            if(m.find())
                                AppSettings.hdUrls.add("http://data-hd.datalock.ru/fi2lm/" + secureToken + "/hd" + file.substring(m.start() + 2, m.end()));
                            else
                                AppSettings.hdUrls.add("");
                        }else
                            AppSettings.hdUrls.add("");
                    }
                }
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * voiceId is expected to arrive already URL-encoded; the other values are inserted unchanged.
     */
    public String playlistUrl(String secureToken, String voiceId, String serialId, String timeParam){
        return "http://seasonvar.ru/playlist.json?season=" + serialId + "&voice=" + voiceId + "&secure=" + secureToken + "&time=" + timeParam;
    }
}
