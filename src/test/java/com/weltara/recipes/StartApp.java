package com.weltara.recipes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The app's start. Robolectric is the app's host here: this launches HomeActivity as Android
 * would, against the stand-in servers of stubs/, and goes through its screens as a user would,
 * printing what each shows and writing screenshots to target/. The README's start command runs
 * it; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().download.get(10, TimeUnit.SECONDS);
        idle();
        // Back to the home screen: the recipe of the day is picked from what came down.
        controller.pause().resume();
        idle();
        // Back to the home screen a day later: a second recipe of the day goes on top.
        Prefs.getInstance().putObject("pick_day", new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)));
        controller.pause().resume();
        idle();
        HomeActivity home = controller.get();
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("row " + i + ": " + text(row, R.id.book_title) + " | " + text(row, R.id.book_date));
        }
        screenshot(home, "home.png");

        list.getChildAt(0).findViewById(R.id.img_share).performClick();
        Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("shared: " + shared.getStringExtra(Intent.EXTRA_SUBJECT));

        list.getChildAt(0).findViewById(R.id.img_fav).performClick();
        home.openFavorites(null);
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        System.out.println("favourites: " + HomeActivity.database.favoriteBooks.size());
        screenshot(favorites, "favorites.png");
        ListView favoriteList = (ListView) favorites.findViewById(R.id.list);
        favoriteList.getChildAt(0).findViewById(R.id.img_cancel).performClick();
        System.out.println("removed; empty state shown: " + (favorites.findViewById(R.id.empty).getVisibility() == View.VISIBLE));
        favorites.finish();
        controller.pause().resume();

        list.performItemClick(list.getChildAt(0), 0, 0);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        System.out.println("recipe: " + text(recipe.getWindow().getDecorView(), R.id.book_title));
        recipe.next(null);
        System.out.println("next: " + text(recipe.getWindow().getDecorView(), R.id.book_title));
        recipe.previous(null);
        System.out.println("previous: " + text(recipe.getWindow().getDecorView(), R.id.book_title));
        idle();
        screenshot(recipe, "recipe.png");

        controller.pause().stop().destroy();
        System.out.println("closed: " + !HomeActivity.database.opened);
    }

    /** Runs what the main looper holds, giving the image loader's threads time to answer. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name);
    }
}
