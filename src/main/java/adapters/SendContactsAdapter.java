/*
 * Builds the rows of a send-to contact list from an ArrayList of ItemSendContactView, one
 * item_send_contact row per entry. Each bind resets the recycled row, marks selected entries with
 * a check and a bold name, starts an asynchronous avatar load through ImagesManager, then styles
 * the row by type: ME, FAVORITE, INFINIT, PHONE with its e-mails and numbers, and a fallback split
 * by isMail. Dividers, icons and initials come from comparing each entry with the one before it,
 * so entries of one type are expected to sit together.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import classes.ItemSendContactView;

import infinit.android.R;

import java.util.ArrayList;
import java.util.Locale;

import managers.ImagesManager;

public class SendContactsAdapter extends BaseAdapter {
    private ArrayList<ItemSendContactView> itemSendContactViews;
    /**
     * Holder of the row most recently bound; every getView call reassigns it, so it only stands
     * for the row being bound right now.
     */
    private ViewHolder viewHolder;

    public SendContactsAdapter(ArrayList<ItemSendContactView> itemSendContactViews) {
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
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send_contact, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ItemSendContactView itemSendContactView = itemSendContactViews.get(position);

        // A divider shows where the type changes from the row above; position 0 never gets one.
        if (position > 0 && getItem(position - 1).getType() != itemSendContactView.getType()) {
            viewHolder.separator.setVisibility(View.VISIBLE);
        } else {

            viewHolder.separator.setVisibility(View.GONE);
        }

        // The one exception is the step from a favourite to an INFINIT entry, so those two groups
        // run on without a divider.
        if (position > 0 && getItem(position - 1).getType() == ItemSendContactView.TYPE.FAVORITE && itemSendContactView.getType() == ItemSendContactView.TYPE.INFINIT) {
            viewHolder.separator.setVisibility(View.GONE);
        }

        viewHolder.name.setText(itemSendContactView.getName());
        // Each field a branch below may change is reset first, because a recycled row keeps
        // whatever the previous entry set.
        viewHolder.imageProfil.setImageResource(R.drawable.welcome_icon_avatar_default);
        viewHolder.imageCategory.setImageResource(0);
        viewHolder.letterCategory.setText("");
        viewHolder.fl_category.setVisibility(View.VISIBLE);

        // The bottom divider is off by default; only the first mail row of a run turns it on.
        viewHolder.bottomSeparator.setVisibility(View.GONE);

        if (itemSendContactView.isSelected()) {
            viewHolder.iconChecked.setVisibility(View.VISIBLE);

            viewHolder.name.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.name.setTypeface(null, Typeface.NORMAL);
            viewHolder.iconChecked.setVisibility(View.GONE);
        }

        if (itemSendContactView.getType() == ItemSendContactView.TYPE.PHONE) {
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

        if (itemSendContactView.getType() == ItemSendContactView.TYPE.ME) {
            viewHolder.contactsDetails.setVisibility(View.GONE);

            // Only the first ME row of a run gets the laptop icon, but every ME row has its name
            // replaced by the fixed HTML text with a grey suffix.
            if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType()) {
                viewHolder.imageCategory.setImageResource(R.drawable.send_icon_laptop);
            }
            viewHolder.name.setText(Html.fromHtml("Me <font color=\"#b9b9b9\">(other devices)</font>"));

        } else if (itemSendContactView.getType() == ItemSendContactView.TYPE.FAVORITE) {
            viewHolder.contactsDetails.setVisibility(View.GONE);

            // Unlike the ME and PHONE groups, every favourite row shows the star, not just the
            // first of its run.
            viewHolder.imageCategory.setImageResource(R.drawable.contacts_icon_fav);
        } else if (itemSendContactView.getType() == ItemSendContactView.TYPE.INFINIT) {
            viewHolder.contactsDetails.setVisibility(View.GONE);
        } else if (itemSendContactView.getType() == ItemSendContactView.TYPE.PHONE) {
            // E-mails are joined with ", " and the leading separator is then cut off, so e1 and e2
            // give "e1, e2".
            String emailsText = "";
            for (String email : itemSendContactView.getEmails()) {
                emailsText += ", " + email;
            }
            if (emailsText.length() > 0) {
                emailsText = emailsText.substring(2);
            }

            String phonesText = "";
            for (String phone : itemSendContactView.getPhoneNumbers()) {
                phonesText += ", " + phone;
            }
            // the leading ", " of the numbers only separates them from the e-mails
            if (emailsText.length() == 0 && phonesText.length() > 0) {
                phonesText = phonesText.substring(2);
            }

            // Example: e-mails e1, e2 and numbers p1, p2 give "e1, e2, p1, p2"; with no e-mails
            // the text is "p1, p2"; with neither it is empty but the view stays visible.
            viewHolder.contactsDetails.setText(emailsText + phonesText);
            viewHolder.contactsDetails.setVisibility(View.VISIBLE);
            // The initial shows when the row starts the list, follows another type, or its first
            // letter differs from the previous name ignoring case; both names must be non-empty
            // for substring(0, 1).
            if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType() ||
                    getItem(position - 1).getName().substring(0, 1).compareToIgnoreCase(itemSendContactView.getName().substring(0, 1)) != 0) {
                viewHolder.letterCategory.setText(itemSendContactView.getName().substring(0, 1).toUpperCase(Locale.US));
            }
        } else {
            viewHolder.contactsDetails.setVisibility(View.GONE);

            // Rows of every other type hide the details line and are split by isMail into mail
            // rows and named rows.
            if (itemSendContactView.isMail()) {
                if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType()) {
                    // Only the first mail row of a run gets the quoted name, the e-mail icon, a
                    // hidden category frame and the bottom divider; later rows of the run keep
                    // their plain name.
                    viewHolder.name.setText("To \"" + itemSendContactView.getName() + "\"");
                    viewHolder.fl_category.setVisibility(View.GONE);
                    viewHolder.imageProfil.setImageResource(R.drawable.send_icon_email);

                    viewHolder.bottomSeparator.setVisibility(View.VISIBLE);
                }

            } else {
                // Non-mail rows here follow the same initial rule as phone contacts.
                if (position == 0 || getItem(position - 1).getType() != itemSendContactView.getType() ||
                    getItem(position - 1).getName().substring(0, 1).compareToIgnoreCase(itemSendContactView.getName().substring(0, 1)) != 0) {
                    viewHolder.letterCategory.setText(itemSendContactView.getName().substring(0, 1).toUpperCase(Locale.US));
                }
            }
        }

        return convertView;
    }

    protected static class ViewHolder {
        final ImageView imageCategory;
        final ImageView iconChecked;
        final TextView letterCategory;
        final ImageView imageProfil;

        final TextView name;
        final TextView contactsDetails;
        final View separator;
        final FrameLayout fl_category;

        final View bottomSeparator;

        public ViewHolder(View view) {
            imageCategory = (ImageView) view.findViewById(R.id.imageCategory);
            iconChecked = (ImageView) view.findViewById(R.id.iconChecked);
            letterCategory = (TextView) view.findViewById(R.id.letterCategory);
            imageProfil = (ImageView) view.findViewById(R.id.imageProfil);

            name = (TextView) view.findViewById(R.id.name);
            contactsDetails = (TextView) view.findViewById(R.id.contactsDetails);
            separator = view.findViewById(R.id.separator);
            fl_category = (FrameLayout) view.findViewById(R.id.fl_category);

            bottomSeparator = view.findViewById(R.id.bottomSeparator);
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
