package com.weltara.recipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * One recipe whole; previous and next step through the list it was opened from.
 */
public class RecipeActivity extends Activity {
    private Recipe recipe;

    /** Opens the recipe at this position of the list that the database's sort mode names. */
    static void open(AdapterView<?> parent, View view, int position, long id) {
        Context context = parent.getContext();
        context.startActivity(new Intent(context, RecipeActivity.class)
                .putExtra("id", HomeActivity.database.getItem(position).id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        show(HomeActivity.database.getRecipeById(getIntent().getIntExtra("id", 0)));
    }

    public void previous(View view) {
        show(HomeActivity.database.getPrevious(recipe));
    }

    public void next(View view) {
        show(HomeActivity.database.getNext(recipe));
    }

    private void show(Recipe recipe) {
        this.recipe = recipe;
        ((TextView) findViewById(R.id.book_title)).setText(recipe.title);
        ((TextView) findViewById(R.id.book_content)).setText(recipe.content);
    }
}
