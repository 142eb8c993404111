/*
 * Fills a grid of square gallery cells from ItemGalleryView entries, each cell sized to sizeImage
 * pixels on both sides. getView loads a picture or video thumbnail asynchronously through
 * ImagesManager and shows the selection overlay from the entry's own flag. Tapping a cell's image
 * plays a bounce animation, flips that flag, refreshes the overlay and then passes the tap to the
 * parent GridView as an item click, so the grid's item listener sees each toggle after the model
 * has already changed.
 */
package adapters;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import classes.ItemGalleryView;

import infinit.android.R;

import java.util.ArrayList;

import managers.ImagesManager;

public class ImagePickerAdapter extends BaseAdapter {
    private ArrayList<ItemGalleryView> itemGalleryViews;
    /**
     * Side length in pixels of each cell, also used as the requested bitmap size for pictures.
     */
    private int sizeImage;

    public ImagePickerAdapter(ArrayList<ItemGalleryView> itemGalleryViews, final int sizeImage) {
        this.itemGalleryViews = itemGalleryViews;
        this.sizeImage = sizeImage;
    }

    @Override
    public int getCount() {
        return itemGalleryViews.size();
    }

    @Override
    public ItemGalleryView getItem(int position) {
        return itemGalleryViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_picker, parent, false);
            viewHolder = new ViewHolder(convertView);

            // The size is set only when a cell is inflated; recycled cells keep the layout params
            // they were given then.
            viewHolder.rootView.getLayoutParams().width = sizeImage;
            viewHolder.rootView.getLayoutParams().height = sizeImage;

            convertView.setTag(viewHolder);
        }
        else {viewHolder = (ViewHolder) convertView.getTag();}

        final ItemGalleryView itemGalleryView = itemGalleryViews.get(position);

        if (itemGalleryView.getType() == ItemGalleryView.TYPE.PICTURE) {
            // Clears the recycled cell's old image so it does not show while the new one loads.
            viewHolder.image.setImageBitmap(null);
            ImagesManager.getInstance().loadBitmap(viewHolder.image, itemGalleryView.getUrlData(), sizeImage, sizeImage, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    // The bitmap is applied even when it is null, which leaves the cell blank
                    // after a failed load.
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
        else if (itemGalleryView.getType() == ItemGalleryView.TYPE.VIDEO) {
            viewHolder.image.setImageBitmap(null);
            ImagesManager.getInstance().loadBitmapVideoThumbnail(viewHolder.image, itemGalleryView.getUrlData(), MediaStore.Video.Thumbnails.MINI_KIND, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }

        viewHolder.selected.setVisibility(itemGalleryView.isSelected() ? View.VISIBLE : View.INVISIBLE);
        final View container = convertView;
        // A new listener is set on each bind so it captures this position and entry rather than
        // the ones the recycled cell held before.
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cell snaps to 80% of its size and bounces back to full size over 600 ms.
                container.setScaleX(0.8f);
                container.setScaleY(0.8f);

                container.animate().scaleX(1).scaleY(1).setInterpolator(new BounceInterpolator()).setDuration(600).start();

                itemGalleryView.setSelected(!itemGalleryView.isSelected());
                // The flag is kept on the entry, so a cell recycled later still draws the right
                // overlay; the next call needs parent to be a GridView and reports the click with
                // id 0.
                viewHolder.selected.setVisibility(itemGalleryView.isSelected() ? View.VISIBLE : View.INVISIBLE);
                ((GridView) parent).performItemClick(container, position, 0);
            }
        });
        return convertView;
    }

    protected static class ViewHolder {
        final ImageView image;
        final FrameLayout selected;
        final RelativeLayout rootView;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            selected = (FrameLayout) view.findViewById(R.id.selected);
            rootView = (RelativeLayout) view.findViewById(R.id.rootView);
        }
    }
}
