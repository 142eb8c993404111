/*
 * Feeds a list view with contact rows built from an ArrayList of ItemSendContactView, one inflated
 * item_contact row per entry. getView recycles rows through a ViewHolder kept in each row's tag,
 * clears the row's avatar and group marks, starts an asynchronous avatar load through
 * ImagesManager, then picks the group marks by comparing the entry with the one just before it.
 * Those marks assume that entries of one type sit next to each other in the list.
 */
package adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import classes.ItemSendContactView;

import infinit.android.R;

import java.util.ArrayList;
import java.util.Locale;

import managers.ImagesManager;

public class ContactsAdapter extends BaseAdapter {
    private ArrayList<ItemSendContactView> itemSendContactViews;
    /**
     * Holder of the row most recently bound; every getView call reassigns it, so it only stands
     * for the row being bound right now.
     */
    private ViewHolder viewHolder;

    public ContactsAdapter(ArrayList<ItemSendContactView> itemSendContactViews) {
        this.itemSendContactViews = itemSendContactViews;
    }

    @Override
    public int getCount() {
        return itemSendContactViews.size();
    }

    @Override
    public ItemSendContactView getItem(int position) {
        return itemSendContactViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, so the findViewById lookups run once per
            // inflated row rather than once per bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ItemSendContactView itemSendContactView = itemSendContactViews.get(position);

        //calcul
        if (position > 0 && getItem(position - 1).getType() != itemSendContactView.getType()) {
            // A divider shows above the first row of each new type run; position 0 never gets one
            // because no row sits above it.
            viewHolder.separator.setVisibility(View.VISIBLE);
        }
        else {viewHolder.separator.setVisibility(View.GONE);}

        //infos
        viewHolder.name.setText(itemSendContactView.getName());

        //reset categories
        viewHolder.imageProfil.setImageResource(R.drawable.welcome_icon_avatar_default);
        // A recycled row may still show an earlier entry's avatar, icon or letter, so all three
        // are cleared before this entry decides what to show.
        viewHolder.imageCategory.setImageResource(0);
        viewHolder.letterCategory.setText("");

        if (itemSendContactView.getType() == ItemSendContactView.TYPE.PHONE) {
            // Phone contacts get their picture from the ID, others from an avatar path; a null
            // bitmap leaves the default avatar in place.
            ImagesManager.getInstance().loadAvatarPhoneContact(viewHolder.imageProfil, itemSendContactView.getInfinitID(), -1, -1, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
        else {
            ImagesManager.getInstance().loadBitmapCircle(viewHolder.imageProfil, itemSendContactView.getAvatarPath(), -1, -1, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        //display
        if (itemSendContactView.getType() ==  ItemSendContactView.TYPE.FAVORITE) {
            // Only the first favourite of a run gets the star, so a block of favourites shows one
            // mark at its top; INFINIT entries follow the same rule.
            if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType()) {
                viewHolder.imageCategory.setImageResource(R.drawable.contacts_icon_fav);
            }
        }
        else if (itemSendContactView.getType() == ItemSendContactView.TYPE.INFINIT) {
            if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType()) {
                viewHolder.imageCategory.setImageResource(R.drawable.contacts_icon_infinit);
            }
        }
        else if (itemSendContactView.getType() == ItemSendContactView.TYPE.PHONE) {
            // The initial shows when the row starts the list, follows another type, or its first
            // letter differs from the previous name ignoring case: after "apple", "Avocado" shows
            // nothing but "berry" shows B. Both names must be non-empty for substring(0, 1).
            if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType() ||
                    getItem(position - 1).getName().substring(0, 1).compareToIgnoreCase(itemSendContactView.getName().substring(0, 1)) != 0) {
                viewHolder.letterCategory.setText(itemSendContactView.getName().substring(0, 1).toUpperCase(Locale.US));
            }
        }

        return convertView;
    }

    protected static class ViewHolder {
        final ImageView imageCategory;
        final TextView letterCategory;
        final ImageView imageProfil;

        final TextView name;
        final View separator;

        public ViewHolder(View view) {
            imageCategory = (ImageView) view.findViewById(R.id.imageCategory);
            letterCategory = (TextView) view.findViewById(R.id.letterCategory);
            imageProfil = (ImageView) view.findViewById(R.id.imageProfil);

            name = (TextView) view.findViewById(R.id.name);
            separator = view.findViewById(R.id.separator);
        }
    }

    /**
     * Returns the list the adapter draws from, not a copy, so changes made to it change what later
     * getView calls draw.
     */
    public ArrayList<ItemSendContactView> getListContents() {
        return itemSendContactViews;
    }

}
