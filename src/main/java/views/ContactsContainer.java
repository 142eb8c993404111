/*
 * Lays out contact chips in wrapping rows, with a text field after the last chip, for picking
 * recipients. The view is a vertical stack of horizontal rows, listed in containers in the same
 * order as its children. Each chip is a horizontal layout holding an avatar and a name, and views
 * and contacts are parallel lists: the chip at index i shows the contact at index i. Chips come
 * from addNewContact, called from outside or after a typed email or phone number is confirmed with
 * Done. They leave through removeContact or a second backspace on a selected chip; later chips are
 * then pulled up to fill the gap and empty rows are dropped. replaceEditField puts the field back
 * in the last row, and an avatar listener registered at construction refreshes chip images until
 * detach.
 */
package views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.App;

import classes.ItemSendContactView;

import infinit.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import managers.ImagesManager;
import managers.InfinitApiManager;

import utils.Utils;

public class ContactsContainer extends LinearLayout implements InfinitApiManager.OnAvatarAvailableListener {
    /**
     * One entry per row, in the same order as this view's children; the removal loops delete from
     * both at the same index, so the two must stay aligned.
     */
    private ArrayList<LinearLayout> containers = new ArrayList<>();
    /**
     * Chip views, index-aligned with contacts.
     */
    private ArrayList<View> views = new ArrayList<>();
    private ArrayList<ItemSendContactView> contacts = new ArrayList<>();
    private EditText editText;
    private Context context;
    /**
     * Gap in pixels between chips and between rows, set to 5 dp in Init.
     */
    private int margin;
    /**
     * The chip selected by a tap or a backspace, or null; the selection code keeps at most one
     * chip selected.
     */
    private View selectView;
    private OnContactListChangedListener onContactListChangedListener;

    public ContactsContainer(Context context) {
        super(context);
        Init(context);
    }

    public ContactsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public ContactsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {
        // Registers with the shared InfinitApiManager instance so avatars arriving later update
        // the chips, until the view is detached.
        InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);
        this.context = context;
        setOnClickListener(clickListener);
        // 5 dp in whole pixels by integer division: 480 dpi gives 2400 / 160 = 15, and 240 dpi
        // gives 1200 / 160 = 7.
        margin = context.getResources().getDisplayMetrics().densityDpi * 5 / DisplayMetrics.DENSITY_DEFAULT;
        setOrientation(LinearLayout.VERTICAL);
        editText = new EditText(context) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                // Soft keyboards can report backspace through the input connection instead of key
                // events, so the wrapper calls OnBackSpacePressed before passing the deletion on.
                return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
                    @Override
                    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                        OnBackSpacePressed();
                        return super.deleteSurroundingText(beforeLength, afterLength);
                    }
                };
            }

            // Hides the keyboard when the back key is released, but still passes the event on so
            // the back key's usual handling runs.
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        InputMethodManager imm = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };

        // No background resource, so the field blends into the row.
        editText.setBackgroundResource(0);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        editText.setTextColor(Color.parseColor("#515151"));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTextSize(16);
        // A cursor drawable resource of 0 makes the cursor draw in the text colour; if the private
        // field can't be reached, the exception is ignored and the default cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editText, 0);
        } catch (Exception ignored) {
        }
        // Creates the first row, so containers is never empty once construction ends.
        addContainer();
        // Rows have no width until the first layout, and replaceEditField sizes the field from the
        // row width, so the field is placed on that first pass and the listener then removes
        // itself.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                replaceEditField();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                // Done with an email: the typed text becomes the contact's name, its single email
                // and its selected recipient, and returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches()) {
                        ItemSendContactView newContact = new ItemSendContactView();
                        newContact.setName(editText.getText().toString());
                        newContact.getEmails().add(newContact.getName());
                        newContact.setSelectedSendRecepient(newContact.getName());
                        editText.setText("");
                        hideKeyboard();
                        addNewContact(newContact);
                        return true;
                    } else if (editText.length() > 9 && editText.length() <= 13
                            && Patterns.PHONE.matcher(editText.getText().toString()).matches()) {

                        // Reached only for text of 10 to 13 characters that matches the phone
                        // pattern; a phone contact is made only when Utils.getCountryCode() gives
                        // a value, otherwise a toast is shown and the action is still consumed.
                        if (Utils.getCountryCode() != null) {
                            ItemSendContactView newContact = new ItemSendContactView();
                            newContact.setName(editText.getText().toString());
                            newContact.getPhoneNumbers().add(newContact.getName());
                            newContact.setSelectedSendRecepient(newContact.getName());
                            editText.setText("");
                            hideKeyboard();
                            addNewContact(newContact);
                            return true;
                        } else {
                            Toast.makeText(App.getContext(), "Sorry, you can't send anything to a phone number without a SIM card!",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }

                    }
                }
                // Text that is neither an email nor a phone number, or any other action, goes to
                // the default handling and stays in the field.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing into the field cancels a chip selection, so a later backspace deletes
                // text again instead of removing the chip.
                if (s.length() > 0 && selectView != null) {
                    selectView.setSelected(false);
                    selectView = null;
                }
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Hardware keyboards deliver backspace as a key event; only ACTION_DOWN calls
                // OnBackSpacePressed, so the release does not act again, and returning false lets
                // the field still delete.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    OnBackSpacePressed();
                }
                return false;
            }
        });

    }

    /**
     * Shared by this view and every chip: any tap focuses the field and asks for the soft
     * keyboard, and a chip tap also toggles that chip's selection, deselecting any previous one.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            editText.requestFocus();
            InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            if (v != ContactsContainer.this) {

                if (selectView == v && v.isSelected()) {
                    v.setSelected(false);
                    selectView = null;
                } else {
                    if (selectView != null)
                        selectView.setSelected(false);
                    selectView = v;
                    selectView.setSelected(true);
                }
            }
        }
    };

    /**
     * Two-step delete: with no chip selected it selects the last chip, and with one selected it
     * removes that chip. It runs before the field deletes its character, so with "ab" the last
     * chip is selected and then deselected by afterTextChanged when "a" remains, while with "a"
     * the field ends empty and the chip stays selected.
     */
    private void OnBackSpacePressed() {
        // Captured before the field is cleared so the typed text can be restored once the chip is
        // gone.
        final String text = editText.getText().toString();

        if (selectView != null) {
            // The chip leaves the selection at once, so a tap, typing or a second backspace
            // during its fade-out acts on the chips that remain.
            final View removedView = selectView;
            selectView = null;
            // The field is cleared and taken out of its row so it is not counted among the row's
            // children during the reflow; replaceEditField puts it back.
            editText.setText("");
            if (editText.getParent() != null)
                ((LinearLayout) editText.getParent()).removeView(editText);
            // Maps the chip to its contact through the parallel lists before both entries are
            // removed.
            ItemSendContactView contact = contacts.get(views.indexOf(removedView));
            contacts.remove(contact);
            views.remove(removedView);
            // Unlike removeContact, the listener hears of the removal at once, before the
            // fade-out.
            if (onContactListChangedListener != null) {
                onContactListChangedListener.OnContactRemoved(contact);
            }
            // Fades and shrinks the chip over 300 ms; the layout work waits for the end of the
            // animation so the chip keeps its slot while it shrinks.
            removedView.animate().alpha(0).scaleX(0).setInterpolator(new DecelerateInterpolator()).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The reflow runs only if the removed chip is still attached when the animation
                    // ends.
                    if (removedView.getParent() != null) {
                        ((LinearLayout) removedView.getParent()).removeView(removedView);
                        editText.setText(text);
                        // Reflow: walk each row except the last, work out the width left after its
                        // chips and their margins, and pull chips up from the start of the next
                        // row while each fits. Example: a 500 px row with margin 5 holding chips
                        // of 100 and 200 px leaves 500 - 5 - 105 - 205 = 185, so a 150 px chip
                        // from the next row moves up and leaves 30, and a following 100 px chip
                        // ends the pass.
                        LinearLayout tempLL = containers.get(0);
                        while (tempLL != getChildAt(getChildCount()-1)) {
                            int sizeFree = tempLL.getWidth() - margin;
                            for (int i = 0; i < tempLL.getChildCount(); i++) {
                                sizeFree -= tempLL.getChildAt(i).getWidth() + margin;
                            }
                            LinearLayout nextLL  = (LinearLayout) getChildAt(indexOfChild(tempLL)+1);
                            // i-- undoes the loop's i++, so i stays 0 and each step looks at the
                            // next row's first chip; the loop also ends when that row is emptied.
                            for (int i = 0; nextLL.getChildCount() > 0; i++) {
                                View tempView = nextLL.getChildAt(i);
                                if (tempView.getWidth() <= sizeFree) {
                                    sizeFree -= tempView.getWidth()+margin;
                                    nextLL.removeViewAt(i);
                                    tempLL.addView(tempView);
                                    i--;
                                } else {
                                    break;
                                }
                            }
                            tempLL = nextLL;
                        }
                        // Drops rows emptied by the reflow from both containers and the view at
                        // the same index, stepping i back so the row that shifts into that index
                        // is checked too.
                        for(int i=0;i<getChildCount();i++){
                            if(((LinearLayout)(getChildAt(i))).getChildCount()==0){
                                containers.remove(i);
                                removeViewAt(i);
                                i--;
                            }
                        }
                        // With every chip gone, a fresh first row is made and the hint is shown
                        // again.
                        if(getChildCount()==0){
                            addContainer();
                            editText.setHint("Type email or search contacts...");
                        }

                        // Puts the field back and reopens the keyboard so typing can go on after
                        // the delete.
                        replaceEditField();
                        editText.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {
            // The first backspace with nothing selected marks the last chip; with no chips,
            // nothing happens.
            if (views.size() > 0) {
                views.get(views.size() - 1).setSelected(true);
                selectView = views.get(views.size() - 1);
            }
        }
    }

    /**
     * Also clears any chip selection, so the next backspace deletes text or selects a chip again.
     */
    public void hideKeyboard() {
        if (selectView != null) {
            selectView.setSelected(false);
            selectView = null;
        }
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Adds a chip for the contact at the end of the last row and tells the listener. After the
     * chip's first layout, if its right edge plus the margin reaches the row width, it moves to a
     * new row, and the field placement and grow-in animation wait for the layout after that move.
     */
    public void addNewContact(final ItemSendContactView contact) {
        // contains relies on ItemSendContactView's equals, so a contact already present is ignored
        // and the listener is not called.
        if (!contacts.contains(contact)) {
            contacts.add(contact);
            final LinearLayout container;
            container = containers.get(containers.size() - 1);
            // The field leaves the row so the chip lands right after the previous chip;
            // replaceEditField re-adds it after layout.
            container.removeView(editText);
            editText.setText("");
            // Density factor: 240 dpi gives 1.5, so the avatar is 52 px there and 105 px at 480
            // dpi.
            float factoDP = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            final LinearLayout chip = new LinearLayout(context);
            chip.setBackgroundResource(R.drawable.background_cyan_contacts_list);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setOnClickListener(clickListener);
            chip.setGravity(Gravity.CENTER_VERTICAL);

            // A 35 dp square avatar that shows the default image until a load finishes.
            int sizeAvatar = (int) (35 * factoDP);
            ImageView avatar = new ImageView(context);
            avatar.setAdjustViewBounds(true);
            avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            avatar.setImageResource(R.drawable.welcome_icon_avatar_default);
            // Fixed id that OnAvatarAvailable uses to find this avatar inside the chip.
            avatar.setId(4444);

            chip.addView(avatar, new LinearLayout.LayoutParams(sizeAvatar, sizeAvatar));

            // Phone contacts load their avatar by ID. Other contacts load one only when a
            // non-empty avatar path is known; otherwise the default image stays until
            // OnAvatarAvailable supplies one. A null bitmap keeps the current image.
            if (contact.getType() == ItemSendContactView.TYPE.PHONE) {
               ImagesManager.getInstance().loadAvatarPhoneContact(avatar, contact.getInfinitID(), -1, -1, new ImagesManager.ImagesManagerListener() {

                   @Override
                   public void onLoadFinished(ImageView imageView, Bitmap bitmap) {

                       if(bitmap != null){
                           imageView.setImageBitmap(bitmap);
                       }
                   }

               });
            } else {
                if (contact.getAvatarPath() != null && contact.getAvatarPath().length() > 0) {
                    ImagesManager.getInstance().loadBitmapCircle(avatar, contact.getAvatarPath(), -1, -1, new ImagesManager.ImagesManagerListener() {
                        @Override
                        public void onLoadFinished(ImageView imageView, Bitmap bitmap) {

                            if(bitmap != null){
                                imageView.setImageBitmap(bitmap);
                            }
                        }

                    });
                }
            }
            TextView nameView = new TextView(context);
            nameView.setPadding((int) (10 * factoDP), (int) (5 * factoDP), (int) (10 * factoDP), (int) (5 * factoDP));
            nameView.setMaxLines(1);
            nameView.setSingleLine(true);
            // The 150 dp cap set below replaces this width cap; long names end in an ellipsis.
            nameView.setMaxWidth(getWidth());
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setText(contact.getName());
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(16);
            nameView.setMaxWidth((int) (factoDP * 150));

            chip.addView(nameView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Added to views right after the contact was added to contacts, keeping the two lists
            // index-aligned.
            views.add(chip);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Right margin only, giving the gap between chips in a row.
            params.setMargins(0, 0, margin, 0);
            container.addView(chip, params);
            chip.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    chip.removeOnLayoutChangeListener(this);
                    // The chip's right edge is measured within its row, so a chip that comes
                    // within one margin of the row's width starts a new row.
                    if (chip.getRight()+margin >= container.getWidth()) {
                        addContainer();
                        container.removeView(chip);
                        containers.get(containers.size() - 1).addView(chip);
                        chip.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                chip.removeOnLayoutChangeListener(this);
                                replaceEditField();
                                animateView();
                            }
                        });
                    } else {
                        replaceEditField();
                        animateView();
                    }
                }

                // Grows the chip from its left edge: pivot at x 0, with scale and alpha going from
                // 0 to 1 over 300 ms.
                private void animateView() {
                    chip.setPivotX(0);
                    chip.setScaleX(0);
                    chip.setAlpha(0);
                    chip.animate().alpha(1).scaleX(1).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();
                }
            });

            // The listener is told at once, before the chip is laid out or animated.
            if (onContactListChangedListener != null) {
                onContactListChangedListener.OnContactAdded(contact);
            }
        }
    }

    /**
     * Appends a row that fills the width; each row after the first gets a top margin, so rows are
     * spaced by margin.
     */
    private void addContainer() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        containers.add(container);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        if (getChildCount() > 0) {
            params.setMargins(0, margin, 0, 0);
        }
        addView(container, params);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Moves the field to the end of the last row and sizes it to the width left there. Example at
     * 480 dpi: the threshold is 80 * 480 / 160 = 240 px, so a 1000 px row holding 800 px of chips
     * leaves 200 and the field gets a new full-width row, while 300 px left keeps it in that row
     * at 300 px wide. Chip margins are not subtracted here.
     */
    private void replaceEditField() {
        if (editText.getParent() != null)
            ((LinearLayout) editText.getParent()).removeView(editText);
        LinearLayout container = containers.get(containers.size() - 1);
        int sizeFree = container.getWidth();
        for (int i = 0; i < container.getChildCount(); i++) {
            sizeFree -= container.getChildAt(i).getWidth();
        }
        if (sizeFree < (80 * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)) {
            addContainer();
            containers.get(containers.size() - 1).addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            container.addView(editText, new LinearLayout.LayoutParams(sizeFree, LayoutParams.WRAP_CONTENT));
        }
        // Often runs during a layout pass, where the field's own request stops at this view, so
        // sizes measured before the move would stay cached here.
        requestLayout();
    }

    /**
     * Removes the contact's chip with the same fade-out and reflow as a backspace removal, but
     * tells the listener only after the animation, and only if the chip was still attached. The
     * contact must be in the list: an unknown one gives index -1, and views.get throws.
     */
    public void removeContact(final ItemSendContactView contact) {
        if (editText.getParent() != null)
            ((LinearLayout) editText.getParent()).removeView(editText);
        // Finds the chip through the parallel lists before both entries are removed.
        final View view = views.get(contacts.indexOf(contact));
        views.remove(view);
        contacts.remove(contact);
        view.animate().alpha(0).scaleX(0).setInterpolator(new DecelerateInterpolator()).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getParent() != null) {
                    ((LinearLayout) view.getParent()).removeView(view);
                    if (onContactListChangedListener != null) {
                        onContactListChangedListener.OnContactRemoved(contact);
                    }
                    // Same reflow as after a backspace removal: pull chips up into earlier rows,
                    // then drop empty rows and recreate the first row if none are left.
                    LinearLayout tempLL = containers.get(0);
                    while (tempLL != getChildAt(getChildCount()-1)) {
                        int sizeFree = tempLL.getWidth() - margin;
                        for (int i = 0; i < tempLL.getChildCount(); i++) {
                            sizeFree -= tempLL.getChildAt(i).getWidth() + margin;
                        }
                        LinearLayout nextLL  = (LinearLayout) getChildAt(indexOfChild(tempLL)+1);
                        for (int i = 0; nextLL.getChildCount() > 0; i++) {
                            View tempView = nextLL.getChildAt(i);
                            if (tempView.getWidth() <= sizeFree) {
                                sizeFree -= tempView.getWidth()+margin;
                                nextLL.removeViewAt(i);
                                tempLL.addView(tempView);
                                i--;
                            } else {
                                break;
                            }
                        }
                         tempLL = nextLL;
                    }

                    for(int i=0;i<getChildCount();i++){
                        if(((LinearLayout)(getChildAt(i))).getChildCount()==0){
                            containers.remove(i);
                            removeViewAt(i);
                            i--;
                        }
                    }
                    if(getChildCount()==0){
                        addContainer();
                        editText.setHint("Type email or search contacts...");
                    }
                    // Re-adds the field; unlike the backspace path, focus and the keyboard are
                    // left as they are.
                    replaceEditField();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Notified from addNewContact when a chip is added, and from both removal paths when one is
     * removed.
     */
    public interface OnContactListChangedListener {
        void OnContactAdded(ItemSendContactView newContact);

        void OnContactRemoved(ItemSendContactView removedContact);
    }


    public OnContactListChangedListener getOnContactListChangedListener() {
        return onContactListChangedListener;
    }

    public void setOnContactListChangedListener(OnContactListChangedListener onContactListChangedListener) {
        this.onContactListChangedListener = onContactListChangedListener;
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the chip layout.
     */
    public ArrayList<View> getViews() {
        return views;
    }

    public ArrayList<ItemSendContactView> getContacts() {
        return contacts;
    }

    /**
     * Clears the chip selection without touching focus or the keyboard.
     */
    public void cancelSelectedView() {
        if(selectView != null){
            selectView.setSelected(false);
            selectView = null;
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        // The screen is closing: the shared manager lets go of this view and its activity.
        InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
        super.onDetachedFromWindow();
    }

    /**
     * Called by InfinitApiManager when a user's avatar becomes available. Each non-phone contact
     * with that user ID gets the new path, and its chip's avatar, found by id 4444, is reloaded as
     * a circle.
     */
    @Override
    public void OnAvatarAvailable(int userID, String path) {
        for(ItemSendContactView contact : contacts){
            if(contact.getType() != ItemSendContactView.TYPE.PHONE && contact.getInfinitID() == userID){
                contact.setAvatarPath(path);
                ImageView avatar = (ImageView) views.get(contacts.indexOf(contact)).findViewById(4444);
                ImagesManager.getInstance().loadBitmapCircle(avatar, contact.getAvatarPath(), -1, -1, new ImagesManager.ImagesManagerListener() {
                    @Override
                    public void onLoadFinished(ImageView imageView, Bitmap bitmap) {

                        if(bitmap != null){
                            imageView.setImageBitmap(bitmap);
                        }
                    }

                });
            }
        }
    }
}
