/*
 * Fills a ListView with recipe rows taken by position from a BookDatabase, so the rows follow
 * whichever list that database's sortMode selects. Each row shows the title and content, an image
 * loaded from a remote URL through Universal Image Loader, and a relative date computed from the
 * numeric postDate. In mode 1 the row shows a favourite button that ranks the recipe through
 * HomeActivity.database; any other mode shows a cancel button that clears the favourite, reloads
 * favourites and shrinks the row count. The row count does not come from the database: callers set
 * it with setCount, and the cancel handler resets it.
 */
package com.weltara.recipes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;

public class BookListAdapter extends BaseAdapter {
    BookDatabase bookDb;
    /**
     * Number of rows the ListView asks for; it is not tied to the size of the database's lists.
     */
    private int count;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * 1 shows the favourite button; any other value shows the cancel button.
     */
    private int mode = 1;
    private DisplayImageOptions imageOptions;

    public BookListAdapter(Context context, BookDatabase bookDatabase, int mode, ListView listView) {
        inflater = LayoutInflater.from(context);
        bookDb = bookDatabase;
        this.listView = listView;
        count = 0;
        this.mode = mode;

        // The same placeholder covers loading, empty URI and failure; images are cached in memory
        // and on disk, and RGB_565 halves the memory per pixel compared with ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.plaeholder)
                .showImageForEmptyUri(R.drawable.plaeholder)
                .showImageOnFail(R.drawable.plaeholder)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setCount(int number) {
        // Caps the row count at 10000, so 12000 becomes 10000.
        if (number > 10000) {
            count = 10000;
        } else {
            count = number;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int number) {
        // Returns the position itself; the recipe for a row is looked up in getView through
        // bookDb.getItem.
        return number;
    }

    @Override
    public long getItemId(int number) {
        return number;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        // Inflates a new row only when there is no recycled view, and keeps its child views in a
        // ViewHolder tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null);
            convertView.setBackgroundColor(Color.WHITE);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.book_title);
            holder.content = convertView.findViewById(R.id.book_content);
            holder.image = convertView.findViewById(R.id.book_img);
            holder.date = convertView.findViewById(R.id.book_date);
            holder.shareButton = convertView.findViewById(R.id.img_share);
            holder.favButton = convertView.findViewById(R.id.img_fav);
            holder.cancelButton = convertView.findViewById(R.id.img_cancel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // When this returns null, the row keeps whatever a recycled view last showed.
        final Recipe recipe = bookDb.getItem(position);
        if (recipe != null) {
            holder.title.setText(recipe.title);
            // Names of 3 characters or fewer hide the image view instead of loading anything.
            if((recipe.imageName != null) && (recipe.imageName.length() > 3)) {
                holder.image.setVisibility(View.VISIBLE);

                String img = "http://images.example/recipes/appadmin/upload/images/" + recipe.imageName;
                final ViewHolder viewHolder = holder;
                ImageLoader.getInstance().displayImage(img, holder.image, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        System.out.println(s);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Center-crop is switched on only after the bitmap arrives, so the
                        // placeholder keeps the layout's scale type.
                        viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason fail) {
                        System.out.println(fail.toString());
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        System.out.println(s);
                    }
                });
            }else{
                holder.image.setVisibility(View.GONE);
            }

            holder.content.setText(recipe.content);
            // today's date as a yyyymmdd number, plus one
            Date date = new Date();
            int year = date.getYear() + 2000 - 100;
            int currentDate = (year * 10000) + ((date.getMonth() + 1) * 100);
            currentDate += (date.getDate()) + 1;
            // Both sides use the same encoded form: a postDate stamped by getRandomUnread today
            // gives 0, which shows "today".
            int difference = currentDate - recipe.postDate;

            String dateString = "";
            // A difference of 1 shows "yesterday", 2 to 9 show "N days ago", and 10 or more show
            // the stored date itself.
            if (difference == 0) {
                dateString = "today";
            } else if (difference == 1) {
                dateString = "yesterday";
            } else if (difference < 10) {
                dateString = "" + difference + " days ago";
            } else {
                dateString = "" + recipe.postDate;
                // Needs an eight-digit postDate: the digits are split after the fourth and sixth
                // digit into year/month/day.
                dateString = dateString.substring(0,4) + "/" + dateString.substring(4,6) + "/" + dateString.substring(6);
            }
            holder.date.setText(dateString);

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.shareText(recipe.title, recipe.content);
                }
            });

            if (mode == 1) {
                holder.cancelButton.setVisibility(View.GONE);
                holder.favButton.setVisibility(View.VISIBLE);
                // Any saved favourite (fav above 0) gets the orange icon and the disabled button.
                if (recipe.favorite > 0) {
                    holder.favButton.setEnabled(false);
                    holder.favButton.setImageResource(R.drawable.ic_favorite_border_orange_24dp);
                } else {
                    holder.favButton.setEnabled(true);
                    holder.favButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }

                holder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Gives the recipe the highest fav value and turns the icon orange at
                        // once, without waiting for the list to rebind.
                        HomeActivity.database.updateFavorite(recipe, 1);
                        ImageView img = (ImageView) view;
                        img.setImageResource(R.drawable.ic_favorite_border_orange_24dp);
                    }
                });
            } else {
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.favButton.setVisibility(View.GONE);
                final ViewHolder viewHolder = holder;
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing fav drops the recipe from the next loadFavorites, so the reload
                        // below leaves it out.
                        HomeActivity.database.updateFavorite(recipe, 0);
                        viewHolder.cancelButton.setVisibility(View.GONE);
                        viewHolder.favButton.setVisibility(View.VISIBLE);
                        HomeActivity.database.loadFavorites();
                        // The row count follows the reloaded favourites, so the cleared row
                        // disappears after the refresh.
                        count = HomeActivity.database.favoriteBooks.size();
                        notifyDataSetChanged();
                        listView.invalidateViews();

                        // Relies on FavoriteActivity.instance being set while this list is shown.
                        FavoriteActivity.instance.updateEmptyState(count);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Caches one row's child views so that recycled rows reuse them.
     */
    private static class ViewHolder {
        TextView title;
        TextView content;
        ImageView image;
        TextView date;
        ImageView shareButton;
        ImageView favButton;
        ImageView cancelButton;

    }
}
