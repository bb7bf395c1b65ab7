/*
 * Fetches a JSON array of recipes from the first URL passed to execute on a background thread and
 * turns each element into a Recipe. Back on the UI thread, onPostExecute inserts each recipe into
 * a BookDatabase. The database is held through a WeakReference, so the task does not keep it
 * alive. Inserts are skipped when the database has been collected, when the task was cancelled, or
 * when the download returned null.
 */
package com.weltara.recipes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask {
    private final WeakReference<BookDatabase> databaseRef;
    private Context context;

    public DownloadTask(Context context, BookDatabase bookDatabase) {
        databaseRef = new WeakReference<>(bookDatabase);
        this.context = context;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks, closes it and decodes all the bytes as
     * UTF-8.
     */
    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i;
        while ((i = is.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        is.close();

        return new String(bo.toByteArray(), "UTF-8");
    }

    /**
     * Returns null on a non-200 response, a null stream or any exception, including a JSON or
     * number-parsing error in any one element. A single bad element therefore discards the whole
     * batch.
     */
    private ArrayList<Recipe> downloadFrom(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL source = new URL(url);
            urlConnection = (HttpURLConnection) source.openConnection();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                if (in != null) {

                    ArrayList<Recipe> books = new ArrayList<>();
                    String jsonString = readStream(in);
                    JSONArray json = new JSONArray(jsonString);


                    for (int i = 0; i < json.length(); i++){
                        JSONObject jsonObject = json.getJSONObject(i);
                        Recipe r = new Recipe();
                        r.id = jsonObject.getInt("id");
                        r.title = new String(jsonObject.getString("title").getBytes(), "UTF-8");
                        r.content = new String(jsonObject.getString("content").getBytes(), "UTF-8");
                        r.imageName = jsonObject.getString("image_path");
                        // "yyyy-mm-dd ..." becomes the number yyyymmdd
                        String sDate = jsonObject.getString("post_date");
                        sDate = sDate.split(" ")[0];
                        String[] splDate = sDate.split("-");
                        int i1 = Integer.parseInt(splDate[0]) * 10000;
                        int i2 = Integer.parseInt(splDate[1]) * 100;
                        int i3 = Integer.parseInt(splDate[2]);
                        // Month and day are scaled so that single-digit parts still fill two
                        // places: month 7 and day 9 add 700 + 9.
                        int date = i1 + i2 + i3;
                        r.postDate = date;

                        books.add(r);
                    }

                    return books;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception ce) {
            if (urlConnection != null) urlConnection.disconnect();
            Log.w("downloadProduct", "Error downloading product from " + url);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Only the first URL is used, so execute needs at least one argument.
     */
    protected ArrayList<Recipe> download(String... urls) {
        return downloadFrom(urls[0]);
    }

    protected void addBooks(ArrayList<Recipe> books) {
        // A cancelled task inserts nothing, even when the download finished.
        if (isCancelled()) books = null;

        if (databaseRef != null) {
            BookDatabase database = databaseRef.get();
            if (database != null && books != null) {
                for (int i = 0; i < books.size(); i++) {
                    database.insertBook(books.get(i));
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Converts the Object[] params into the String[] that download expects.
        return download(Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object object) {
        ArrayList<Recipe> result = (ArrayList<Recipe>) object;
        addBooks(result);

    }
}
