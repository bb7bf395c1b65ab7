/*
 * Robolectric tests that drive the activities through ActivityController and check what their
 * lists, rows and intents show. Most tests begin with start, which waits for the home screen's
 * download and runs the main looper so the database and adapters are ready to inspect. Tests that
 * need read recipes insert rows and force daily picks through pause and resume. Download tests run
 * a local HttpServer whose answer is set through the status and body fields and whose last query
 * is recorded in query, so the test thread and the server's handler share those three fields.
 */
package com.weltara.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Written by the test before a request and read by the server's handler when it answers.
     */
    private int status;
    private String body;
    private String query;

    /** Starts the home screen as Android would and lets its download finish. */
    private static ActivityController<HomeActivity> start() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits up to ten seconds for the download; a slower one makes the test fail with a
        // timeout.
        controller.get().download.get(10, TimeUnit.SECONDS);
        // Runs whatever the finished download left queued on the main looper, so the assertions
        // see its results.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Ids run from 1 to count, each with an empty image name; a count of zero inserts nothing.
     */
    private static void insert(int count) {
        for (int i = 1; i <= count; i++) {
            Recipe recipe = new Recipe();
            recipe.id = i;
            recipe.title = "Recipe " + i;
            recipe.content = "Step " + i;
            recipe.imageName = "";
            HomeActivity.database.insertBook(recipe);
        }
    }

    /** The home screen with this many recipes, each picked as a recipe of the day. */
    private static ActivityController<HomeActivity> startWithRead(int count) throws Exception {
        ActivityController<HomeActivity> controller = start();
        insert(count);
        for (int i = 0; i < count; i++) {
            // Clearing the stored day makes the next resume pick again, so count resumes move all
            // count recipes into readBooks, newest pick first.
            Prefs.getInstance().putObject("pick_day", "");
            controller.pause().resume();
        }
        return controller;
    }

    private static View row(Activity activity, int position, View convertView) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Calls the adapter directly, so a test can pass an old row as convertView to check how
        // rows are reused.
        return list.getAdapter().getView(position, convertView, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean orange(View row) {
        ImageView favorite = (ImageView) row.findViewById(R.id.img_fav);
        // Two drawables loaded from the same resource share one ConstantState, so identity here
        // means the row shows the orange border icon.
        return favorite.getDrawable().getConstantState() == row.getContext()
                .getDrawable(R.drawable.ic_favorite_border_orange_24dp).getConstantState();
    }

    private static FavoriteActivity openFavorites(HomeActivity home) {
        home.openFavorites(null);
        // openFavorites only fires an intent; the test takes that intent from the shadow and
        // builds the screen itself.
        return Robolectric.buildActivity(FavoriteActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static RecipeActivity openRecipe(HomeActivity home, int position) {
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        return Robolectric.buildActivity(RecipeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** A recipe server on port 80, where recipes_url points, answering status and body. */
    private HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        // Each request stores its query string, then answers with the current status and the UTF-8
        // bytes of body, sending their length as the content length.
        server.createContext("/recipes", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void startCreatesTheDatabaseAndShowsTheHomeList() throws Exception {
        HomeActivity home = start().get();

        assertTrue(Prefs.getInstance().getBoolean("created"));
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(HomeActivity.dbPath.endsWith("/picdic.db") && new File(HomeActivity.dbPath).isFile());
        assertTrue(HomeActivity.database.opened);
        // An empty table gives a last id of 0, which is also what the first download asks from.
        assertEquals(0, HomeActivity.database.getLastId());
        assertEquals(0, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void recipeOfTheDayIsPickedOnceADayAndTopsTheList() throws Exception {
        ActivityController<HomeActivity> controller = start();
        // Nothing unread at start: no day is stored, so the next resume still picks.
        assertNull(Prefs.getInstance().getObject("pick_day", String.class));
        insert(3);
        controller.pause().resume();
        List<Recipe> read = HomeActivity.database.readBooks;
        // One resume with three unread rows picks exactly one of them.
        assertEquals(1, read.size());
        assertEquals("today", text(row(controller.get(), 0, null), R.id.book_date));
        Recipe first = read.get(0);

        controller.pause().resume();
        // A second resume on the same day picks nothing.
        assertEquals(1, read.size());

        // Any stored day other than today allows another pick; the new pick goes on top and pushes
        // the first one to index 1.
        Prefs.getInstance().putObject("pick_day", "20000101");
        controller.pause().resume();
        assertEquals(2, read.size());
        assertEquals(first, read.get(1));
    }

    @Test
    public void rowsAreDatedTodayYesterdayDaysAgoOrByDate() throws Exception {
        HomeActivity home = start().get();
        // a pick stores today's yyyymmdd plus one
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())) + 1;
        // Rows are labelled "today", "yesterday", "3 days ago" and, for an older date, the year,
        // month and day joined by slashes.
        int[] dates = {today, today - 1, today - 3, 20240105};
        for (int date : dates) {
            Recipe recipe = new Recipe();
            recipe.postDate = date;
            HomeActivity.database.readBooks.add(recipe);
        }
        ((BookListAdapter) ((ListView) home.findViewById(R.id.list)).getAdapter()).setCount(dates.length);

        assertEquals("today", text(row(home, 0, null), R.id.book_date));
        assertEquals("yesterday", text(row(home, 1, null), R.id.book_date));
        assertEquals("3 days ago", text(row(home, 2, null), R.id.book_date));
        assertEquals("2024/01/05", text(row(home, 3, null), R.id.book_date));
    }

    @Test
    public void startDownloadsTheRecipesAboveTheLastId() throws Exception {
        status = 200;
        // Non-ASCII text checks that the body is decoded as UTF-8; the post_date timestamp is
        // stored as its day's yyyymmdd number.
        body = "[{\"id\": 2, \"title\": \"Crème brûlée\", \"content\": \"Käse, 150 °C\", \"image_path\": \"\","
                + " \"post_date\": \"2026-12-05 18:45:00\"}]";
        HttpServer server = serve();
        try {
            ActivityController<HomeActivity> controller = start();
            assertEquals("last_id=0", query);
            Recipe recipe = HomeActivity.database.getRecipeById(2);
            assertEquals("Crème brûlée", recipe.title);
            assertEquals("Käse, 150 °C", recipe.content);
            assertEquals(20261205, recipe.postDate);

            body = "[]";
            // Recreating runs onCreate again, so a new download asks from the highest stored id,
            // now 2.
            controller.recreate();
            controller.get().download.get(10, TimeUnit.SECONDS);
            assertEquals("last_id=2", query);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBadAnswerInsertsNothing() throws Exception {
        String good = "[{\"id\": 1, \"title\": \"t\", \"content\": \"c\", \"image_path\": \"\", \"post_date\": \"2026-12-05 10:00:00\"}]";
        // A server error, a body that is not JSON, and a post_date with slashes instead of dashes
        // must each leave the table empty.
        String[][] answers = {{"500", good}, {"200", "not json"}, {"200", good.replace("2026-12-05", "2026/12/05")}};
        HttpServer server = serve();
        try {
            for (String[] answer : answers) {
                status = Integer.parseInt(answer[0]);
                body = answer[1];
                start();
                assertEquals(answer[1], 0, HomeActivity.database.getLastId());
            }
            DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), HomeActivity.database);
            // A URL with no scheme makes the task return null instead of throwing.
            task.execute("no scheme");
            assertNull(task.get(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rowShowsItsImageOnlyForANameLongerThanThreeCharacters() throws Exception {
        HomeActivity home = start().get();
        // The twelve-character name shows its image; the three-character "n/a" hides it.
        for (String name : new String[]{"pancakes.png", "n/a"}) {
            Recipe recipe = new Recipe();
            recipe.imageName = name;
            recipe.postDate = 20240105;
            HomeActivity.database.readBooks.add(recipe);
        }
        ((BookListAdapter) ((ListView) home.findViewById(R.id.list)).getAdapter()).setCount(2);

        assertEquals(View.VISIBLE, row(home, 0, null).findViewById(R.id.book_img).getVisibility());
        assertEquals(View.GONE, row(home, 1, null).findViewById(R.id.book_img).getVisibility());
    }

    @Test
    public void shareSendsTitleAndContentThroughTheChooser() throws Exception {
        HomeActivity home = startWithRead(1).get();
        // The share button sends the row's title as subject and its content as text through a
        // chooser.
        row(home, 0, null).findViewById(R.id.img_share).performClick();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Recipe 1", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Step 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedFavouritesShowOrangeAndDisabled() throws Exception {
        ActivityController<HomeActivity> controller = startWithRead(3);
        HomeActivity home = controller.get();
        List<Recipe> read = HomeActivity.database.readBooks;
        View first = row(home, 0, null);
        // Tapping the heart turns it orange at once, before anything is reloaded.
        first.findViewById(R.id.img_fav).performClick();
        assertTrue(orange(first));
        row(home, 1, null).findViewById(R.id.img_fav).performClick();

        // After a reload, both saved favourites show orange and their buttons are disabled, so
        // they cannot be added twice.
        controller.pause().resume();
        for (int i = 0; i < 2; i++) {
            View row = row(home, i, null);
            assertTrue(orange(row));
            assertFalse(row.findViewById(R.id.img_fav).isEnabled());
        }
        // Row 0's view is reused for the unsaved row 2, which must come back border-less and
        // enabled, so the adapter has to reset both on reuse.
        View recycled = row(home, 2, row(home, 0, null));
        assertFalse(orange(recycled));
        assertTrue(recycled.findViewById(R.id.img_fav).isEnabled());
        HomeActivity.database.loadFavorites();
        // The second recipe tapped is first in favoriteBooks, which shows newest-first order.
        assertEquals(read.get(1), HomeActivity.database.favoriteBooks.get(0));
    }

    @Test
    public void favouritesScreenListsNewestFirstOrShowsItsEmptyState() throws Exception {
        ActivityController<HomeActivity> controller = startWithRead(3);
        List<Recipe> read = HomeActivity.database.readBooks;
        FavoriteActivity favorites = openFavorites(controller.get());
        // No favourites yet, so only the empty view shows.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, favorites.findViewById(R.id.list).getVisibility());

        controller.pause().resume();
        // Favouriting read index 0 and then index 2 puts index 2 on top of the favourites list.
        HomeActivity.database.updateFavorite(read.get(0), 1);
        HomeActivity.database.updateFavorite(read.get(2), 1);
        favorites = openFavorites(controller.get());
        assertEquals(View.GONE, favorites.findViewById(R.id.empty).getVisibility());
        View row = row(favorites, 0, null);
        assertEquals(read.get(2).title, text(row, R.id.book_title));
        // Favourite rows show the remove button and hide the heart.
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_cancel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_fav).getVisibility());
        assertEquals(read.get(0).title, text(row(favorites, 1, null), R.id.book_title));
    }

    @Test
    public void removingTheLastFavouriteShowsTheEmptyState() throws Exception {
        HomeActivity home = startWithRead(2).get();
        for (Recipe recipe : HomeActivity.database.readBooks) {
            HomeActivity.database.updateFavorite(recipe, 1);
        }
        FavoriteActivity favorites = openFavorites(home);
        ListView list = (ListView) favorites.findViewById(R.id.list);

        // Each removal lowers the adapter count at once; the second removal brings the count to 0
        // and switches to the empty view.
        row(favorites, 0, null).findViewById(R.id.img_cancel).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, favorites.findViewById(R.id.empty).getVisibility());
        row(favorites, 0, null).findViewById(R.id.img_cancel).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aRecipeOpensWholeAndStepsThroughTheList() throws Exception {
        HomeActivity home = startWithRead(3).get();
        List<Recipe> read = HomeActivity.database.readBooks;
        // Opening position 1 shows that recipe's title and content; next then goes to position 2,
        // and previous comes back.
        RecipeActivity recipe = openRecipe(home, 1);
        View screen = recipe.getWindow().getDecorView();
        assertEquals(read.get(1).title, text(screen, R.id.book_title));
        assertEquals(read.get(1).content, text(screen, R.id.book_content));

        recipe.next(null);
        assertEquals(read.get(2).title, text(screen, R.id.book_title));
        recipe.previous(null);
        assertEquals(read.get(1).title, text(screen, R.id.book_title));
    }

    @Test
    public void steppingStopsAtBothEnds() throws Exception {
        HomeActivity home = startWithRead(3).get();
        List<Recipe> read = HomeActivity.database.readBooks;
        RecipeActivity first = openRecipe(home, 0);
        // previous on the first row and next on the last row leave the same recipe on screen.
        first.previous(null);
        assertEquals(read.get(0).title, text(first.getWindow().getDecorView(), R.id.book_title));
        RecipeActivity last = openRecipe(home, 2);
        last.next(null);
        assertEquals(read.get(2).title, text(last.getWindow().getDecorView(), R.id.book_title));
    }

    @Test
    public void destroyingTheHomeScreenClosesTheDatabase() throws Exception {
        // Running the full pause, stop and destroy sequence reaches onDestroy, which closes the
        // shared database.
        start().pause().stop().destroy();
        assertFalse(HomeActivity.database.opened);
    }
}
