/*
 * Wraps one shared OkHttp client for the app's HTTP work. It offers blocking GET and form POST
 * helpers that return the body as a string or null, and an asynchronous download that saves a
 * package file and hands it to the system installer. Small DOM helpers parse an XML string and
 * read an element's text. The blocking helpers record failures in a status byte instead of
 * throwing: 1 when no network is active and 2 when a call fails. Callers therefore read getStatus
 * after a null result. downloadUpdate needs the context to be an AppCompatActivity, because it
 * posts its dialog and installer steps back through runOnUiThread.
 */
package com.obvenia.xakerd.seasonhit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.obvenia.xakerd.seasonhit.utils.ProgressListener;
import com.obvenia.xakerd.seasonhit.utils.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NetworkHelper {

    private Context context;
    /**
     * Failure code: 0 until a call fails, 1 when fetchText finds no active network, 2 when a
     * request throws. Nothing here resets it, so a later success leaves the old code in place.
     */
    private byte status = 0;
    /**
     * Shared by fetchText and postForm. downloadUpdate builds its own client, so the progress
     * interceptor affects only that download.
     */
    private OkHttpClient client;
    public NetworkHelper(Context context) {
        this.context = context;
        client = new OkHttpClient();
    }

    byte getStatus(){
        return status;
    }

    /**
     * Blocks on execute(), so it must run off the main thread, as the fragment's AsyncTasks do.
     * The body is read whatever the HTTP code, so an error page comes back as text. A null result
     * means either no network or a thrown call, and status tells which.
     */
    public String fetchText(String url) {
        String responce = null;
        if (isNetworkAvailable()) {
                try {
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    responce = client.newCall(request).execute().body().string();
                } catch (Exception e) {
                    status = 2;
                }
        } else {
            status = 1;
        }
        return responce;
    }

    /**
     * names and values are parallel lists split on ';'. For example "a;b" and "1;2" post a=1 and
     * b=2. values needs at least as many tokens as names or the loop throws. Unlike fetchText it
     * does not check the network first; a failed call returns null and sets status 2.
     */
    public String postForm(String url, String names, String values, boolean ajax) throws IOException {
        FormBody formBody;
        String responce = null;
        FormBody.Builder builder = new FormBody.Builder();
        String[] nameTokens = names.split(";");
        String[] valueTokens = values.split(";");
        for(int i = 0; i < nameTokens.length; i++){
            builder.add(nameTokens[i], valueTokens[i]);
        }
        formBody = builder.build();
        Request.Builder requestBuilder =  new Request.Builder()
                .url(url)
                .post(formBody);
        // ajax adds the header that servers commonly use to tell an XMLHttpRequest from a plain
        // page load.
        if(ajax) {
            requestBuilder.addHeader("X-Requested-With", "XMLHttpRequest");
        }
        Request request = requestBuilder.build();
        try {
            responce = client.newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            status = 2;
        }
        return responce;
    }

    /**
     * size is the expected length in bytes and becomes the bar's maximum, because progress is set
     * from the raw byte count. For example, with size 4000000, reading 1000000 bytes fills a
     * quarter of the bar.
     */
    public void downloadUpdate(final String url, final int size){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Обновление");
        progressDialog.setMessage("Идет загрузка приложения");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(size);
        // Stays indeterminate until the first progress callback switches it off and starts showing
        // real numbers.
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // Called on OkHttp's thread while ProgressResponseBody is read, so the dialog is only
        // touched through runOnUiThread.
        ProgressListener mProgressResponseListener = new ProgressListener() {
            @Override
            public void onProgress(final long bytesRead, long contentLength, final boolean done) {
                final int p = (int)bytesRead;
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(p);
                    }
                });
            }
        };
        // A network interceptor wraps each response body, so progress is reported as the body is
        // consumed in onResponse.
        OkHttpClient clientUpdate = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), mProgressResponseListener))
                                .build();
                    }
                })
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once; the callbacks below run on an OkHttp worker thread.
        clientUpdate.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // OkHttp calls back on a worker thread, the toast has to be shown on the UI thread
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(context, R.string.error_download_update, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()){
                    // OkHttp only logs what onResponse throws, so the failure is reported here
                    onFailure(call, new IOException("Failed to download file: " + response));
                    return;
                }
                // The package goes to a SeasonHit folder on external storage, created if missing.
                // The installer step below rebuilds the same path.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SeasonHit";
                File sh = new File(path);
                if(!sh.exists()){
                    sh.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(path + "/app.apk")) {
                    // bytes() holds the whole body in memory before one write. The
                    // try-with-resources closes the file before the installer is started.
                    fos.write(response.body().bytes());
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // The installer starts only once the package is written and closed
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.hide();
                        progressDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SeasonHit/app.apk");
                        Uri uri = Uri.fromFile(file);
                        uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                ? FileProvider.getUriForFile(context,
                                "com.obvenia.xakerd.seasonhit.provider",
                                file)
                                : uri;
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The installer opens in a new task that is cleared first. The read grant
                        // below lets it open the content Uri.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Returns null when no builder can be made or the string is not well-formed XML, so callers
     * have to expect null.
     */
    public Document parseXml(String xml) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
        }
        return doc;
    }

    /**
     * Reads the first descendant with the given tag, at any depth. A missing tag gives "" because
     * item(0) is then null.
     */
    public String getElementText(Element parent, String name){
        return getNodeText(parent.getElementsByTagName(name).item(0));
    }

    /**
     * Returns the value of the first direct child that is a plain text node. CDATA sections have
     * their own node type and are passed over, so a value held only in CDATA gives "". For an
     * element holding just a-1 it returns "a-1".
     */
    private String getNodeText(Node parent){
        if(parent != null){
            if (parent.hasChildNodes()){
                Node node;
                for (node = parent.getFirstChild(); node != null; node = node.getNextSibling()){
                    if (node.getNodeType() == Node.TEXT_NODE){
                        return node.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * True when any network is active, whether or not it can reach the host. fetchText relies on
     * this check to set status 1.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

}
