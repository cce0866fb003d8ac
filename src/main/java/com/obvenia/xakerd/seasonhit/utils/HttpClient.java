/*
 * Wraps one OkHttpClient whose cookie jar keeps only the sv_ac1 value. The value is stored in the
 * given preferences and rebuilt as one cookie for every request, whatever host is called. fetch
 * and postForm both go through execute, which adds the ajax header if configureClient turned it on
 * and returns the whole body as text. The calls block, so on Android they must run off the main
 * thread.
 */
package com.obvenia.xakerd.seasonhit.utils;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Requests to the site's per-user pages (mark.json, jsonMark.php). The site's session cookie
 * sv_ac1 is kept in the given preferences, as TabsInfoActivity.postForm keeps it, and sent back
 * with every request, so the site knows whose favorites they are.
 */
public class HttpClient {
    private final SharedPreferences preferences;
    private final OkHttpClient client;
    private boolean ajax;

    public HttpClient(SharedPreferences preferences) {
        this.preferences = preferences;
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie cookie : cookies) {
                    if (cookie.name().equals("sv_ac1")) {
                        // Only sv_ac1 is stored and every other cookie is dropped; a new value
                        // replaces the stored one.
                        HttpClient.this.preferences.edit().putString("sv_ac1", cookie.value()).apply();
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>(1);
                String token = HttpClient.this.preferences.getString("sv_ac1", "");
                // With no stored value, no cookie is sent. The rebuilt cookie has only its name,
                // its value, the request host and path /.
                if (!token.isEmpty()) {
                    cookies.add(new Cookie.Builder().domain(url.host()).path("/").name("sv_ac1").value(token).build());
                }
                return cookies;
            }
        }).build();
    }

    /**
     * With ajax the following requests are sent as the site's own scripts send them, with the
     * X-Requested-With header.
     */
    public void configureClient(boolean ajax) {
        // Applies to every later call on this instance until it is changed again.
        this.ajax = ajax;
    }

    public String fetch(String url) throws IOException {
        return execute(new Request.Builder().url(url));
    }

    /**
     * names and values are parallel ";"-separated lists, as in NetworkHelper.postForm.
     */
    public String postForm(String url, String names, String values) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        // Worked case: names "a;b" with values "1;2" post a=1 and b=2 in that order.
        String[] nameTokens = names.split(";");
        String[] valueTokens = values.split(";");
        for (int i = 0; i < nameTokens.length; i++) {
            builder.add(nameTokens[i], valueTokens[i]);
        }
        return execute(new Request.Builder().url(url).post(builder.build()));
    }

    private String execute(Request.Builder requestBuilder) throws IOException {
        if (ajax) {
            // The header goes on this request's builder, so it is set for each request separately.
            requestBuilder.addHeader("X-Requested-With", "XMLHttpRequest");
        }
        // string() reads the whole body into memory. A reply with an error status is still
        // returned as text, not thrown.
        return client.newCall(requestBuilder.build()).execute().body().string();
    }
}
