// Stand-in for the site seasonvar.ru (with its hosts cdn.seasonvar.ru and data-hd.datalock.ru), which cannot be had
// here. One HTTP server on 127.0.0.1 that a JVM reaches as its HTTP proxy (http.proxyHost/http.proxyPort), and for
// https://seasonvar.ru an HTTPS server with the self-signed certificate of seasonvar.p12 behind a CONNECT tunnel
// (https.proxyHost/https.proxyPort; the JVM trusts truststore.p12). Both answer
// what the app reads (feed, serial pages, search, filter, translations, playlists, favourites, covers, episode files)
// from catalogue.json and its own state (published episodes, favourites per sv_ac1 cookie). Not the real site.
package site;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    static class Episode { String comment, file, sub; }
    static class Season { String id, updated; int aired; LinkedHashMap<String, List<Episode>> voices; transient List<LocalDateTime> published; }
    static class Serial {
        String title, name, added, lang, description;
        int serial, year, views;
        double imdb, kinopoisk;
        List<String> genres, countries, actors;
        List<Season> seasons;
    }
    static class Catalogue { Map<String, String> genres; List<Serial> serials; }

    private static final String HTML = "text/html; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static final Map<String, String> TYPES = Map.of("episode.mp4", "video/mp4", "episode.vtt", "text/vtt; charset=utf-8", "cover.jpg", "image/jpeg");
    private static final Pattern INFO = Pattern.compile("GET seasonvar\\.ru/serialinfo/(\\d+)/"),
            PAGE = Pattern.compile("GET seasonvar\\.ru/serial-(\\d+)-(\\w+)\\.html"), COOKIE = Pattern.compile("sv_ac1=([^;\\s]+)");
    private final Gson gson = new Gson();
    private final Catalogue data;
    private final Map<String, Season> seasons = new LinkedHashMap<>();
    private final Map<String, Serial> serialOf = new HashMap<>();
    /**
     * Since this map sends many addresses to one bundled file, every episode plays the same video
     * and every cover is the same image.
     */
    private final Map<String, String> media = new HashMap<>();
    /**
     * Favourites per sv_ac1 user, kept only in memory: a restart forgets them.
     */
    private final Map<String, List<String>> marks = new HashMap<>();
    /**
     * New on each run and handed out in every serial page's data4play; playlist.json answers 404
     * to any other secure, and HD addresses embed it too.
     */
    private final String secure = token();
    private final HttpServer server;
    private final HttpsServer https;
    private final ServerSocket tunnels;

    private SiteServer(int port) throws IOException {
        try (Reader in = new InputStreamReader(SiteServer.class.getResourceAsStream("catalogue.json"), UTF_8)) {
            data = gson.fromJson(in, Catalogue.class);
        }
        // every cover, episode, HD and subtitle address of the catalogue maps to one of the few media files
        for (Serial serial : data.serials)
            for (Season season : serial.seasons) {
                seasons.put(season.id, season);
                serialOf.put(season.id, serial);
                // the newest published episode came out at "updated", the ones before it a week apart
                season.published = new ArrayList<>();
                // With aired 3 the times are updated minus two weeks, minus one week, and updated
                // itself. Episodes past aired exist in the catalogue but stay hidden until
                // publishNextEpisode.
                for (int weeks = season.aired - 1; weeks >= 0; weeks--)
                    season.published.add(LocalDateTime.parse(season.updated).minusWeeks(weeks));
                media.put("http://cdn.seasonvar.ru/oblojka/" + season.id + ".jpg", "cover.jpg");
                for (List<Episode> episodes : season.voices.values())
                    for (Episode e : episodes) {
                        media.put(e.file, "episode.mp4");
                        if (e.sub != null)
                            media.put(e.sub, "episode.vtt");
                        if (e.comment.contains("SD/HD"))
                            media.put("http://data-hd.datalock.ru/fi2lm/" + secure + "/hd" + e.file.substring(e.file.lastIndexOf("7f_") + 2), "episode.mp4");
                    }
            }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTunnels, "site-tunnels").start();
    }

    public static SiteServer start(int port) throws IOException {
        return new SiteServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port of the https proxy (https.proxyPort), which tunnels to the HTTPS server. */
    public int getHttpsPort() {
        return tunnels.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
        try {
            tunnels.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Publishes the next episode of a season: its item tops rss.php and it is the season's newest note in mark.json. */
    public synchronized String publishNextEpisode(String seasonId) {
        Season s = seasons.get(seasonId);
        if (s.aired >= s.voices.values().iterator().next().size())
            throw new IllegalStateException("season " + seasonId + " has no next episode");
        s.aired++;
        s.published.add(LocalDateTime.now());
        return note(s, s.aired);
    }

    public static void main(String[] args) throws IOException {
        SiteServer site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Site stand-in at http://127.0.0.1:" + site.getPort() + "/; point a JVM at it with"
                + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + site.getPort() + " -Dhttps.proxyHost=127.0.0.1"
                + " -Dhttps.proxyPort=" + site.getHttpsPort() + " -Djavax.net.ssl.trustStore=stubs/site/truststore.p12"
                + " -Djavax.net.ssl.trustStorePassword=seasonvar");
    }

    /** The HTTPS server's certificate for seasonvar.ru (seasonvar.p12, password seasonvar). */
    private static SSLContext tls() throws IOException {
        try (InputStream in = SiteServer.class.getResourceAsStream("seasonvar.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "seasonvar".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "seasonvar".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!tunnels.isClosed())
            try {
                Socket client = tunnels.accept();
                new Thread(() -> tunnel(client), "site-tunnel").start();
            } catch (IOException closed) {
                // stop() closed the socket: the loop ends
            }
    }

    /** Answers "CONNECT seasonvar.ru:443" and joins the connection to the HTTPS server; other hosts are not served. */
    private void tunnel(Socket client) {
        try (client; Socket site = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT seasonvar.ru:443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(site.getOutputStream());
                    site.shutdownOutput();
                } catch (IOException closed) {
                    // the other side ended the connection
                }
            }, "site-tunnel-up");
            up.start();
            site.getInputStream().transferTo(out);
        } catch (IOException closed) {
            // either side ended the connection
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        // One handler serves every host through the proxy, so the Host header, stripped of any
        // port, chooses the route: a Host of name:80 becomes name.
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String route = ex.getRequestMethod() + " " + host + uri.getPath(), file = media.get("http://" + host + uri.getPath());
        // Query and form body are merged into one map; on a repeated name the later pair, from the
        // body, wins.
        Map<String, String> p = params(Objects.toString(uri.getRawQuery(), "") + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
        Matcher info = INFO.matcher(route), page = PAGE.matcher(route);
        // The season comes from the path for serialinfo and serial pages, otherwise from id, or
        // season when id is absent. An unknown one is null, and those routes fall through to 404.
        Season s = seasons.get(info.matches() ? info.group(1) : page.matches() ? page.group(1) : p.getOrDefault("id", p.get("season")));
        if (file != null && route.startsWith("GET "))
            send(ex, 200, TYPES.get(file), SiteServer.class.getResourceAsStream(file).readAllBytes());
        else if (route.equals("GET seasonvar.ru/rss.php"))
            send(ex, 200, "application/rss+xml; charset=utf-8", rss());
        else if (info.matches() && s != null)
            send(ex, 200, HTML, "<div class=\"pgs-sinfo\"><b>%s</b><p>%2$s</p><div align=\"left\">Описание: %2$s</div></div>"
                    .formatted(label(s), serialOf.get(s.id).description));
        else if (route.equals("GET seasonvar.ru/search")) {
            String q = p.getOrDefault("q", "").toLowerCase();
            send(ex, 200, HTML, data.serials.stream().filter(r -> r.title.toLowerCase().contains(q) || r.name.toLowerCase().contains(q))
                    .map(r -> "<div class=\"pgs-search-info\">" + anchor(r) + "</div>").collect(joining("", "<html><body>", "</body></html>")));
        } else if (route.equals("POST seasonvar.ru/index.php"))
            send(ex, 200, HTML, filter(p));
        else if (page.matches() && s != null && serialOf.get(s.id).name.equals(page.group(2)))
            send(ex, 200, HTML, page(s));
        else if (route.equals("POST seasonvar.ru/player.php") && s != null)
            send(ex, 200, HTML, s.voices.keySet().stream().map(v -> "<li>" + v + "</li>").collect(joining("", "<ul><li>Выберите перевод:</li>", "</ul>")));
        else if (route.equals("GET seasonvar.ru/playlist.json") && s != null && secure.equals(p.get("secure"))) {
            String voice = p.getOrDefault("voice", "");
            send(ex, 200, JSON, gson.toJson(Map.of("playlist", aired(s, voice.isEmpty() ? "Стандартный" : voice))));
        } else if (route.equals("GET seasonvar.ru/autocomplete.php")) {
            String q = p.getOrDefault("query", "").toLowerCase();
            List<Season> found = seasons.values().stream().filter(x -> label(x).toLowerCase().startsWith(q)).toList();
            List<String> names = found.isEmpty() ? List.of("Ничего не найдено") : found.stream().map(this::label).toList();
            send(ex, 200, JSON, gson.toJson(Map.of("suggestions", Map.of("valu", names), "data", found.stream().map(x -> address(x).substring(1)).toList())));
        } else if (route.equals("POST seasonvar.ru/jsonMark.php")) {
            List<String> marked = marked(ex);
            // Adding needs wanttosee=true and a known season not yet marked; delId removes one in
            // the same request.
            if ("true".equals(p.get("wanttosee")) && s != null && !marked.contains(s.id))
                marked.add(s.id);
            marked.remove(p.get("delId"));
            send(ex, 200, JSON, marks(marked));
        } else if (route.equals("GET seasonvar.ru/mark.json"))
            send(ex, 200, JSON, marks(marked(ex)));
        else
            send(ex, 404, HTML, "<html><head><title>Упс… 404… нету</title></head><body></body></html>");
    }

    /** One item per published episode, the newest first; each item has exactly one CDATA, its title, which stays as published. */
    private String rss() {
        return seasons.values().stream().flatMap(s -> IntStream.rangeClosed(1, s.aired).mapToObj(n -> Map.entry(s, n)))
                .sorted(Comparator.comparing((Map.Entry<Season, Integer> e) -> e.getKey().published.get(e.getValue() - 1)).reversed())
                .map(e -> "<item><title><![CDATA[%s (%s)]]></title><link>http://seasonvar.ru%s</link></item>"
                        .formatted(label(e.getKey()), note(e.getKey(), e.getValue()), address(e.getKey())))
                .collect(joining("", "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel>"
                        + "<title><![CDATA[Новые серии]]></title><link>http://seasonvar.ru/</link>", "</channel></rss>"));
    }

    /** Only the matching serials' anchors, in the order asked for. */
    private String filter(Map<String, String> p) {
        Comparator<Serial> order = switch (p.getOrDefault("filter[sortTo][]", "all")) {
            case "view" -> Comparator.comparingInt(r -> -r.views);
            case "newest" -> Comparator.comparing((Serial r) -> r.added).reversed();
            case "god" -> Comparator.comparingInt(r -> -r.year);
            case "imdb" -> Comparator.comparingDouble(r -> -r.imdb);
            case "kinopoisk" -> Comparator.comparingDouble(r -> -r.kinopoisk);
            default -> Comparator.comparing(r -> r.title);
        };
        return data.serials.stream().filter(r -> (!p.containsKey("filter[quotG][]") || r.genres.contains(p.get("filter[quotG][]")))
                        && (!p.containsKey("filter[quotC][]") || r.countries.contains(p.get("filter[quotC][]")))
                        && (!p.containsKey("filter[quotT][]") || r.seasons.stream().anyMatch(s -> s.voices.containsKey(p.get("filter[quotT][]"))))
                        && (!"yes".equals(p.get("filter[hd]")) || episodes(r).anyMatch(e -> e.comment.contains("SD/HD")))
                        && (!"yes".equals(p.get("filter[sub]")) || episodes(r).anyMatch(e -> e.sub != null))
                        && p.getOrDefault("filter[only]", r.lang).equals(r.lang))
                .sorted(order).map(this::anchor).collect(joining("", "<html><body><div class=\"pgs-filter\">", "</div></body></html>"));
    }

    private String page(Season s) {
        Serial r = serialOf.get(s.id);
        return """
                <!DOCTYPE html><html><head><meta charset="utf-8"><title>Сериал %s %d сезон смотреть онлайн бесплатно!</title>
                <script>var data4play = {'secure': '%s', 'time': %d};</script></head>
                <body><div class="pgs-player" data-id-serial="%d"></div><div class="pgs-seaslist">%s</div>
                <div class="pgs-sinfo-info"><div class="pgs-sinfo_list">Жанр: %s</div><div class="pgs-sinfo_list">Страна: %s</div>
                <div class="pgs-sinfo_list">Вышел: %d</div><div class="pgs-sinfo_list rating">IMDB: %s КиноПоиск: %s</div>
                <div class="pgs-sinfo-actor">%s</div><p>%s</p></div></body></html>
                """.formatted(r.title, r.seasons.indexOf(s) + 1, secure, System.currentTimeMillis() / 1000, r.serial,
                r.seasons.stream().map(x -> "<a href=\"" + address(x) + "\">" + label(x) + "</a>").collect(joining()),
                r.genres.stream().map(data.genres::get).collect(joining(", ")), String.join(", ", r.countries), r.year, r.imdb, r.kinopoisk,
                r.actors.stream().map(a -> "<a href=\"/actor/" + a + "\">" + a + "</a>").collect(joining()), r.description);
    }

    /** The published episodes of a season in one translation. */
    private List<Episode> aired(Season s, String voice) {
        List<Episode> episodes = s.voices.getOrDefault(voice, List.of());
        return episodes.subList(0, Math.min(s.aired, episodes.size()));
    }

    private Stream<Episode> episodes(Serial r) {
        return r.seasons.stream().flatMap(s -> s.voices.keySet().stream().flatMap(v -> aired(s, v).stream()));
    }

    /** The comment of a season's episode (numbered from 1) in its first translation. */
    private String note(Season s, int episode) {
        return s.voices.values().iterator().next().get(episode - 1).comment;
    }

    private String label(Season s) {
        Serial r = serialOf.get(s.id);
        return r.title + " " + (r.seasons.indexOf(s) + 1) + " сезон";
    }

    private String address(Season s) {
        return "/serial-" + s.id + "-" + serialOf.get(s.id).name + ".html";
    }

    /** A serial's anchor points at its newest season. */
    private String anchor(Serial r) {
        return "<a href=\"" + address(r.seasons.get(r.seasons.size() - 1)) + "\">" + r.title + "</a>";
    }

    /** The favourites of the request's sv_ac1 cookie; a request without one gets a new cookie. */
    private List<String> marked(HttpExchange ex) {
        Matcher cookie = COOKIE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        boolean known = cookie.find();
        // Without the cookie a fresh random user is made, so two cookieless requests never share
        // favourites.
        String user = known ? cookie.group(1) : token();
        if (!known)
            ex.getResponseHeaders().add("Set-Cookie", "sv_ac1=" + user + "; Path=/");
        return marks.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private String marks(List<String> ids) {
        return gson.toJson(Map.of("data", Map.of("wantToSee", ids.stream().map(id -> Map.of("seasonId", id, "message", note(seasons.get(id), seasons.get(id).aired))).toList())));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<>();
        for (String pair : text.split("&"))
            if (pair.contains("="))
                p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
