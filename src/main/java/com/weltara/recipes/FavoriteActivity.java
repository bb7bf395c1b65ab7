/*
 * Lists the favourite recipes from the shared HomeActivity.database, or an empty-state view in
 * their place when none remain. The mode switch and loadFavorites have to run before the adapter
 * is built, because the adapter's count is taken from favoriteBooks.
 */
package com.weltara.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * The favourites, newest first, each with a remove button; a text shows when there are none.
 */
public class FavoriteActivity extends Activity {
    static FavoriteActivity instance;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_favorite);
        listView = findViewById(R.id.list);
        HomeActivity.database.setMode(2);
        HomeActivity.database.loadFavorites();
        BookListAdapter adapter = new BookListAdapter(this, HomeActivity.database, 2, listView);
        adapter.setCount(HomeActivity.database.favoriteBooks.size());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(RecipeActivity::open);
        updateEmptyState(adapter.getCount());
    }

    /**
     * Takes the current row count: zero hides the list and shows the empty view, and any other
     * count does the reverse.
     */
    public void updateEmptyState(int count) {
        listView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }
}
