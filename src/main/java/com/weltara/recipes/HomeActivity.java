/*
 * Starts the app. It sets up preferences and the image loader, creates the recipes table once, and
 * opens the database that the other screens reach through the static field. It then starts a
 * download of recipes newer than the stored last id. Each resume reloads the read list and, once
 * per calendar day, lets a random unread recipe join it. Prefs.initialize must run first, because
 * every later Prefs.getInstance call here depends on it.
 */
package com.weltara.recipes;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The launcher: the list of read recipes, topped by the recipe of the day.
 */
public class HomeActivity extends Activity {
    static String dbPath;
    static BookDatabase database;
    /**
     * Set in onCreate and used by shareText, so sharing works only after a HomeActivity has been
     * created.
     */
    private static HomeActivity instance;
    private BookListAdapter adapter;
    DownloadTask download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Prefs.initialize(this, "recipes", MODE_PRIVATE);
        // The loader is a process-wide singleton, so a recreated activity skips a second init.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        File file = getDatabasePath("picdic.db");
        dbPath = file.getPath();
        if (!Prefs.getInstance().getBoolean("created")) {
            // BookDatabase opens the file but never creates it. The columns follow the
            // positions that cursorToRecipe reads.
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS books (id INTEGER PRIMARY KEY, title TEXT, content TEXT,"
                    + " post_date INTEGER, fav INTEGER DEFAULT 0, image_path TEXT, read INTEGER DEFAULT 0)");
            db.close();
            // Set only after the table has been made and closed, so if creation throws, the flag
            // stays false and the next start tries again.
            Prefs.getInstance().putBoolean("created", true);
        }
        database = new BookDatabase(this);
        database.open();

        setContentView(R.layout.activity_home);
        ListView listView = findViewById(R.id.list);
        adapter = new BookListAdapter(this, database, 1, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(RecipeActivity::open);

        download = new DownloadTask(this, database);
        // The last stored id goes at the end of the URL; the tests see the query last_id=0 for an
        // empty table.
        download.execute(getString(R.string.recipes_url) + database.getLastId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        database.setMode(0);
        database.loadReadBooks();
        // Once a day a random unread recipe goes on top of the list.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A null from getRandomUnread leaves pick_day unset, so the next resume tries again.
        // Otherwise the day is stored and the list is reloaded, so the new pick shows now rather
        // than on the next resume.
        if (!today.equals(Prefs.getInstance().getObject("pick_day", String.class))
                && database.getRandomUnread() != null) {
            Prefs.getInstance().putObject("pick_day", today);
            database.loadReadBooks();
        }
        adapter.setCount(database.readBooks.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    public void openFavorites(View view) {
        startActivity(new Intent(this, FavoriteActivity.class));
    }

    public static void shareText(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        instance.startActivity(Intent.createChooser(intent, null));
    }
}
