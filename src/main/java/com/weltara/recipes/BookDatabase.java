/*
 * Wraps an existing SQLite books table opened by file path, and keeps two in-memory lists,
 * readBooks and favoriteBooks, that the load methods refill from that table. sortMode picks which
 * list getItem, getNext and getPrevious read: 2 means favourites, any other value means read
 * books. getRandomUnread moves one unread row into the read list and stamps it in the table
 * through markRead, while updateFavorite ranks or clears favourites. The load methods, getLastId
 * and getRandomUnread call open() themselves when no database is open, but getRecipeById,
 * updateFavorite, insertBook and close expect open() to have run first.
 */
package com.weltara.recipes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class BookDatabase {
    private final Context context;
    private SQLiteDatabase database;
    /**
     * Set through setMode; 2 selects favoriteBooks, every other value selects readBooks.
     */
    int sortMode = 0;
    /**
     * Becomes true only after openDatabase succeeds, and close() resets it.
     */
    boolean opened = false;

    /**
     * Holds rows in loadReadBooks order, plus any book that getRandomUnread appends at the end.
     */
    ArrayList<Recipe> readBooks = new ArrayList<>();
    ArrayList<Recipe> favoriteBooks = new ArrayList<>();
    private DatabaseHelper helper;

    public BookDatabase(Context context) {
        this.context = context;
    }

    /**
     * Both callbacks are empty, so it never creates or migrates the schema. open() builds it but
     * opens the database by path instead, and close() closes it.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "picdic.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldDbVer, int newDbVer) {

        }
    }

    /**
     * Every query uses SELECT *, so these positions follow the column order of the books table.
     * Index 3 goes to postDate and index 4 to favorite.
     */
    private Recipe cursorToRecipe(Cursor cursor) {
        Recipe recipe = new Recipe();

        recipe.id = cursor.getInt(0);
        recipe.title = cursor.getString(1);
        recipe.content = cursor.getString(2);
        recipe.imageName = cursor.getString(5);
        recipe.favorite = cursor.getInt(4);
        recipe.postDate = cursor.getInt(3);

        return recipe;
    }

    /**
     * Writes the read rank and today's encoded date for one book; callers add the book to
     * readBooks first.
     */
    private void markRead(Recipe book) {
        int bookId = book.id;
        // today's date as a yyyymmdd number, plus one
        Date date = new Date();
        int year = date.getYear() + 2000 - 100;
        int currentDate = (year * 10000) + ((date.getMonth() + 1) * 100);
        currentDate += (date.getDate()) + 1;
        // Because getRandomUnread appends before calling this, read becomes the book's 1-based
        // position in readBooks. Later reads get larger values and so sort first in loadReadBooks.
        String sql = "update books set read = " + readBooks.size() + ", post_date=" + currentDate + " where id=" + bookId;
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has that id; the cursor is closed on every branch.
     */
    public Recipe getRecipeById(int bookId) {
        Recipe recipe = null;
        String sql = "SELECT * FROM books where id=" + bookId;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                recipe = cursorToRecipe(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return recipe;
    }

    /**
     * Steps one entry back in the active list, stopping at index 0. If the book is not in the
     * list, indexOf gives -1, so i is -2 and is clamped to 0. The active list must not be empty.
     */
    public Recipe getPrevious(Recipe book) {
        Recipe recipe;
        if (sortMode == 2) {
            int i = favoriteBooks.indexOf(book) - 1;
            if (i < 0) {
                i = 0;
            }
            recipe = favoriteBooks.get(i);
        } else {
            int i = readBooks.indexOf(book) - 1;
            if (i < 0) {
                i = 0;
            }
            recipe = readBooks.get(i);
        }
        return recipe;
    }

    public void open() {
        helper = new DatabaseHelper(context);
        try {
            // On failure the error is printed, opened stays false and database keeps its earlier
            // value, which is null before the first open.
            database = SQLiteDatabase.openDatabase(HomeActivity.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * mode 1 ranks the book above every current favourite; any other mode sets fav to 0, which
     * drops it from the fav>0 query in loadFavorites.
     */
    public void updateFavorite(Recipe book, int mode) {
        int bookId = book.id;

        String sql;
        sql = "update books set fav = 0 where id=" + bookId;
        if (mode == 1) {
            // Example: if the highest fav is 3, this book gets 4, so loadFavorites (fav desc)
            // lists it first.
            sql = "update books set fav = (select max(fav) from books) + 1 where id=" + bookId;
        }

        try {
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps one entry forward, stopping at the last index. With 5 entries, a book at index 4 gives
     * 5, which is clamped back to 4, so the last entry returns itself. A book not in the list
     * gives index 0, and the active list must not be empty.
     */
    public Recipe getNext(Recipe book) {
        Recipe recipe;
        if (sortMode == 2) {
            int i = favoriteBooks.indexOf(book) + 1;
            if (i >= favoriteBooks.size() - 1) {
                i = favoriteBooks.size() - 1;
            }
            recipe = favoriteBooks.get(i);
        } else {
            int i = readBooks.indexOf(book) + 1;
            if (i >= readBooks.size() - 1) {
                i = readBooks.size() - 1;
            }
            recipe = readBooks.get(i);
        }
        return recipe;
    }

    /**
     * helper is only set in open(), so open() must have run before this.
     */
    public void close() {
        helper.close();
        database.close();
        opened = false;
    }

    public void setMode(int mode) {
        sortMode = mode;
    }

    public Recipe getItem(int number) {

        if (sortMode == 2) {
            return getFavoriteAt(number);
        } else {
            return getReadAt(number);
        }
    }

    /**
     * Replaces the cached list with every row whose read is above 0, highest read (most recently
     * read) first.
     */
    public void loadReadBooks() {
        if ((database == null) || (!database.isOpen())) {
            open();
        }
        readBooks.clear();
        Cursor cursor = database.rawQuery("SELECT * FROM books where read>0 order by read desc", null);
        while (cursor.moveToNext()) {
            Recipe recipe = cursorToRecipe(cursor);
            readBooks.add(recipe);
        }

        cursor.close();
    }


    /**
     * fav always starts at 0, and recipe.postDate is written into post_date. Errors are printed
     * and swallowed, so a batch of inserts carries on.
     */
    public void insertBook(Recipe recipe) {
        String sql = "INSERT INTO books (id, title, content, image_path, post_date, fav) VALUES (?, ?, ?, ?, ?, 0)";
        try {
            database.execSQL(sql, new Object[]{recipe.id, recipe.title, recipe.content, recipe.imageName, recipe.postDate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest id, or 0 when the table is empty; limit 0, 1 means offset 0 and one row.
     */
    public int getLastId() {
        int result = 0;
        if ((database == null) || (!database.isOpen())) {
            open();
        }

        Cursor cursor = database.rawQuery("SELECT id FROM books order by id desc limit 0, 1", null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result;
    }

    /**
     * Clamps number into 0..size-1: with 5 entries, 9 gives index 4 and -2 gives 0. Returns null
     * only when the list is empty.
     */
    public Recipe getReadAt(int number) {
        Recipe recipe = null;
        if (readBooks.size() == 0) {
            recipe = null;
        } else {
            if (number >= readBooks.size() - 1) {
                number = readBooks.size() - 1;
            }
            if (number < 0) {
                number = 0;
            }
            recipe = readBooks.get(number);
        }
        return recipe;
    }

    public Recipe getRandomUnread() {
        Recipe book = null;

        if ((database == null) || (!database.isOpen())) {
            open();
        }

        //get number of unread
        Cursor cursor = database.rawQuery("select * From books where read = 0", null);
        int number = cursor.getCount();
        cursor.close();

        Random random = new Random();
        if (number != 0) {
            // r lies in 0..number-1 and is used as a row offset; with 7 unread rows and r = 3, the
            // fourth-lowest unread id is chosen.
            int r = random.nextInt(number);
            cursor = database.rawQuery("SELECT * FROM books where read = 0 order BY id limit " + r + ",1", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    book = cursorToRecipe(cursor);
                    // Uses the same encoding as markRead, so the cached copy and the table carry
                    // the same postDate.
                    Date date = new Date();
                    int year = date.getYear() + 2000 - 100;
                    int currentDate = (year * 10000) + ((date.getMonth() + 1) * 100);
                    currentDate += (date.getDate()) + 1;
                    book.postDate = currentDate;
                    // The book is added before markRead so that readBooks.size() already counts
                    // it.
                    readBooks.add(book);
                    markRead(book);
                    cursor.close();
                } else {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }

        return book;
    }

    /**
     * Same clamping as getReadAt, applied to favoriteBooks.
     */
    public Recipe getFavoriteAt(int number) {
        Recipe recipe = null;
        if (favoriteBooks.size() == 0) {
            recipe = null;
        } else {
            if (number >= favoriteBooks.size() - 1) {
                number = favoriteBooks.size() - 1;
            }
            if (number < 0) {
                number = 0;
            }

            recipe = favoriteBooks.get(number);
        }
        return recipe;
    }


    /**
     * Replaces the cached favourites with rows whose fav is above 0, highest fav (most recently
     * favourited) first.
     */
    public void loadFavorites() {
        if ((database == null) || (!database.isOpen())) {
            open();
        }
        favoriteBooks.clear();
        Cursor cursor = database.rawQuery("SELECT * FROM books where fav>0 order by fav desc", null);
        while (cursor.moveToNext()) {
            Recipe recipe = cursorToRecipe(cursor);
            favoriteBooks.add(recipe);
        }

        cursor.close();
    }
}
