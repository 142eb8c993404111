/*
 * Fills a RecyclerView with home cards built from a list of Transfert items. Each card shows one
 * kind: a plain message, a received transfer, a sent transfer, a rate or feedback prompt, a
 * notification, or an info notice. Every holder inflates the same card layout, which holds all of
 * these panels. onBindViewHolder hides them all, then shows and fills only the one that matches
 * the item's type. Transfer cards turn the transaction status into a label, an icon and a button
 * row, and pass accept, reject, cancel, pause and resume to the InfinitApiManager singleton by
 * transfer id. Prompt and info cards fade out, remove themselves from the list the constructor
 * received, and may insert a follow-up card at index 0.
 */
package adapters;

import activities.MainActivity;
import activities.ReportProblemActivity;
import activities.SendSelectPeopleActivity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.App;

import classes.FileInfinit;
import classes.Transfert;

import infinit.android.R;

import io.infinit.TransactionStatus;

import java.io.File;
import java.util.ArrayList;

import managers.DataManager;
import managers.ImagesManager;
import managers.ImagesManager.ImagesManagerListener;
import managers.InfinitApiManager;

import utils.Utils;

import views.CircularProgressBar;
import views.HomeFileDetailContainer;
import views.LoadingPoint;

/**
 * Positions map straight to indexes in the shared list. Cards that dismiss themselves change that
 * list directly and then call notifyDataSetChanged, not a per-item notify, so the whole list is
 * rebound after each removal or insertion.
 */
public class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.ViewHolder> {

    /**
     * Serves as the Context for dialogs, toasts, inflaters and activity launches. The open button
     * also casts it to MainActivity when a finished received transfer has more than one file, so
     * in that case it must be a MainActivity.
     */
    private Activity activityParent;
    /**
     * The empty list from the initializer is replaced at once by the constructor argument. The
     * adapter and its caller therefore share one list object, and every remove and add made by
     * card buttons also changes the caller's list.
     */
    private ArrayList<Transfert> transferts = new ArrayList<Transfert>();

    /**
     * Only the references are stored and nothing is copied. Changes the caller makes to this list
     * later appear in the cards after the next notify call.
     */
    public HomeItemAdapter(ArrayList<Transfert> transferts, Activity activityParent){
        this.transferts = transferts;
        this.activityParent = activityParent;
    }

    /**
     * Every position gets the same home_card layout, because all card kinds live in one view tree
     * and are switched by visibility. The view type argument i is never read. Passing false for
     * attach lets the RecyclerView add the view itself.
     */
    @Override
    public HomeItemAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_card, viewGroup, false);
        return new HomeItemAdapter.ViewHolder(v);
    }

    /**
     * Holders are reused, so each branch first returns the views it touches to a base state
     * (hidden icons, GONE button rows, cleared listeners) and then applies this item's state. Any
     * new view a branch changes needs the same reset, or it will keep whatever the last item bound
     * to this holder left there.
     */
    @Override
    public void onBindViewHolder(final HomeItemAdapter.ViewHolder viewHolder, int position) {

        // The item is held in a final local so the click, layout and animation callbacks below act
        // on this exact object. A later bind or a list change that moves it to another position
        // does not change which item they act on.
        final Transfert transfert = transferts.get(position);
        // All six panels start hidden. The type chain below makes at most one of them visible, so
        // an item whose type matches no branch leaves an empty card.
        viewHolder.transfertMessage.setVisibility(View.GONE);
        viewHolder.transfertReceive.setVisibility(View.GONE);
        viewHolder.transfertSend.setVisibility(View.GONE);
        viewHolder.transfertNotification.setVisibility(View.GONE);
        viewHolder.transfertRate.setVisibility(View.GONE);
        viewHolder.transfertInfo.setVisibility(View.GONE);

        // A message card only shows the item's title. It attaches no listener of its own.
        if(transfert.getType() == Transfert.TYPE.MESSAGE) {

            viewHolder.transfertMessage.setVisibility(View.VISIBLE);
            viewHolder.transfertMessage.setText(transfert.getTitle());

        } else if(transfert.getType() == Transfert.TYPE.RECEIVE) {

            // For a received transfer, the progress ring, the loading dots and the three status
            // icons are set to INVISIBLE so they keep their space. The status chain further down
            // then shows only what the current status needs.
            viewHolder.transfertReceive.setVisibility(View.VISIBLE);

                /* state set */
            viewHolder.receiveProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.receiveLoadingPoint.setVisibility(View.INVISIBLE);
            viewHolder.receiveIconFinished.setVisibility(View.INVISIBLE);
            viewHolder.receiveIconCloud.setVisibility(View.INVISIBLE);
            viewHolder.receiveIconCanceled.setVisibility(View.INVISIBLE);

            // The two status-driven button rows use GONE, so they take no space until the
            // WAITING_ACCEPT or TRANSFERRING/PAUSED branch turns one of them back on.
            viewHolder.receive_ll_btnWaitingAccept.setVisibility(View.GONE);
            viewHolder.receive_ll_btnCancelPause.setVisibility(View.GONE);

            // The open/send row only appears for a FINISHED transfer. For any other status the
            // else branch hides it and removes both listeners, so a reused holder cannot run a
            // handler bound to an earlier item.
            if (transfert.getTransactionStatut() == TransactionStatus.FINISHED) {
                viewHolder.receive_ll_btnOpenSend.setVisibility(View.VISIBLE);
                viewHolder.receiveBtnOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With exactly one file, this fills the details container with this
                        // card's file and clicks its first cell. With more files it switches to
                        // the activity's file list instead.
                        if (transfert.getFilesInfinit().size() == 1){
                            viewHolder.receiveFilesDetailsContainer.setFiles(transfert.getFilesInfinit(), activityParent);
                            ((LinearLayout)viewHolder.receiveFilesDetailsContainer.getChildAt(0)).getChildAt(0).performClick(); // click the first file
                        }
                        else{
                            ((MainActivity)activityParent).goFiles();
                        }
                    }
                });
                // Sends the received files on to other people. Files that no longer exist on disk
                // are filtered out before the people picker opens.
                viewHolder.receiveBtnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each file is checked with File.exists on its stored data path. Existing
                        // paths go to paths and missing files go to badFiles, so the two lists
                        // together always cover every file of the transfer exactly once.
                        final ArrayList<String> paths = new ArrayList<String>();
                        final ArrayList<FileInfinit> badFiles = new ArrayList<FileInfinit>();

                        for(FileInfinit fi : transfert.getFilesInfinit()){
                            File f = new File(fi.getPathData());
                            if (f.exists())
                                paths.add(fi.getPathData());
                            else
                                badFiles.add(fi);
                        }

                        // Nothing left to send: a short toast explains it and no screen opens. For
                        // example, a transfer of two files that have both been deleted ends here.
                        if(paths.size() == 0)
                        {
                            Toast.makeText(activityParent, "All the files have been moved or deleted!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Some files are missing: a confirmation dialog lists them before going on
                        // with the rest. For example, a.jpg still present and b.png deleted give
                        // paths holding only a.jpg's path, and a dialog that shows "- b.png".
                        if(badFiles.size() > 0) {

                            final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
                            LayoutInflater inflater = LayoutInflater.from(activityParent);
                            View view = inflater.inflate(R.layout.dialog_home_deleted_files, null);

                            TextView filesDeleted = (TextView) view.findViewById(R.id.filesDeleted);
                            // Built by plain concatenation. Each missing name adds a "- " prefix
                            // and a trailing newline.
                            String filesDeletedText = "";
                            for(FileInfinit fi : badFiles){
                                filesDeletedText += "- " + fi.getName() + "\n";
                            }
                            // Removing the last character drops the final newline. badFiles is not
                            // empty in this branch, so the string always has at least one
                            // character to cut.
                            filesDeleted.setText(filesDeletedText.substring(0, filesDeletedText.length()-1));
                            // A scrolling movement method lets a long list of missing names scroll
                            // inside the TextView instead of growing the dialog.
                            filesDeleted.setMovementMethod(new ScrollingMovementMethod());

                            TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
                            btnPositive.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // Continues with only the surviving paths, passed under the
                                    // "paths" extra as a serializable ArrayList of strings. The
                                    // dialog is dismissed after the launch call.
                                    activityParent.startActivity(new Intent(activityParent, SendSelectPeopleActivity.class).putExtra("paths", paths));
                                    dialog.dismiss();
                                }
                            });

                            TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
                            btnNegative.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.setContentView(view);
                            // Taps outside the dialog do not close it, so the positive or negative
                            // button makes the choice.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        else {
                            // Every file is still present, so the people picker opens straight
                            // away with all paths and no dialog.
                            activityParent.startActivity(new Intent(activityParent, SendSelectPeopleActivity.class).putExtra("paths", paths));
                        }
                    }
                });
            } else {
                // Any other status: hide the row and clear both handlers, because this holder may
                // last have shown a finished transfer.
                viewHolder.receive_ll_btnOpenSend.setVisibility(View.GONE);
                viewHolder.receiveBtnOpen.setOnClickListener(null);
                viewHolder.receiveBtnSend.setOnClickListener(null);
            }

                /* text content set */
            viewHolder.receiveName.setText("From " + transfert.getNameContact());
            // A single file shows its own name, and two or more show a count. For example, three
            // file names give "3 files".
            viewHolder.receiveNbrFiles.setText((transfert.getFiles().length > 1 ? transfert.getFiles().length + " files" : transfert.getFiles()[0]));
            // The stored time is cast to long before it is turned into a day label.
            viewHolder.receiveTime.setText(Utils.dayFromTimestamp((long) transfert.getTime()));
            // The default avatar is set before the load starts, so a reused holder does not show
            // the previous contact while the circular bitmap loads. Passing -1, -1 leaves the
            // target size to the image loader.
            viewHolder.receiveAvatar.setImageResource(R.drawable.welcome_icon_avatar_default);

            ImagesManager.getInstance().loadBitmapCircle(viewHolder.receiveAvatar, transfert.getAvatarPath(), -1, -1, new ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    // A null bitmap leaves the default avatar in place.
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }
            });
            /* state and fileDetail set */
            if (transfert.isDetailsOpened()) {
                ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = 0;
                // The details panel is open: a bottom margin of 0 shows it in full. The files
                // container is refilled because this holder may last have shown another item's
                // files.
                viewHolder.receive_ll_files_details.requestLayout();

                viewHolder.receiveFilesDetailsContainer.setFiles(transfert.getFilesInfinit(), activityParent);
                viewHolder.receive_total_size_files_details.setText(Utils.sizeToString(transfert.getSize()));
            } else {
                ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = -10000000;
                // The details panel is closed. It is first pushed away with a very large negative
                // margin, because its real height is unknown before layout. After the next layout,
                // this one-time listener replaces that margin with exactly minus the height, which
                // is the value the open animation starts from.
                viewHolder.receive_ll_files_details.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so it runs for one layout only and
                        // does not keep the panel forced shut during the open animation.
                        viewHolder.receive_ll_files_details.removeOnLayoutChangeListener(this);
                        ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = -viewHolder.receive_ll_files_details.getHeight();
                        viewHolder.receive_ll_files_details.requestLayout();
                    }
                });
                // Requests the layout pass the listener above waits for.
                viewHolder.receive_ll_files_details.requestLayout();
            }

            // Canceled and rejected transfers cannot expand. The card has no click handler, and a
            // panel left open is closed without animation.
            if (transfert.getTransactionStatut() == TransactionStatus.CANCELED || transfert.getTransactionStatut() == TransactionStatus.REJECTED) {
                viewHolder.card_view.setOnClickListener(null);
                if (transfert.isDetailsOpened()) {
                    // Resetting the flag keeps the stored state matching what is shown. Otherwise
                    // a later bind would take the isDetailsOpened branch and reopen the panel.
                    transfert.setDetailsOpened(false);
                    ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = -10000000;
                    viewHolder.receive_ll_files_details.requestLayout();
                }
            } else {
                // A tap on the card toggles the details panel. The flag on the item is flipped
                // first, so a rebind in the middle of the animation shows the target state.
                viewHolder.card_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (transfert.isDetailsOpened()) {
                            transfert.setDetailsOpened(false);

                            // Collapse slides the bottom margin from 0 to minus the height: margin
                            // = -height × t. For example, a 240 px panel is at -120 when t is 0.5
                            // and at -240 when t is 1.
                            Animation animation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = -(int) (viewHolder.receive_ll_files_details.getHeight() * interpolatedTime);
                                    viewHolder.receive_ll_files_details.requestLayout();
                                }
                            };

                            // All margin slides in this adapter last 300 ms and decelerate, so
                            // they slow down as they reach their end.
                            animation.setDuration(300);
                            animation.setInterpolator(new DecelerateInterpolator());
                            viewHolder.receive_ll_files_details.startAnimation(animation);
                        } else {
                            // Opening fills the files container and the total size before the
                            // animation starts, so the height used by the slide already includes
                            // the file cells.
                            transfert.setDetailsOpened(true);
                            viewHolder.receiveFilesDetailsContainer.setFiles(transfert.getFilesInfinit(), activityParent);
                            viewHolder.receive_total_size_files_details.setText(Utils.sizeToString(transfert.getSize()));

                            // The opposite of the collapse: margin = -height × (1 − t). For
                            // example, a 240 px panel is at -180 when t is 0.25 and reaches 0 when
                            // t is 1.
                            Animation animation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    ((LinearLayout.LayoutParams) viewHolder.receive_ll_files_details.getLayoutParams()).bottomMargin = -(int) (viewHolder.receive_ll_files_details.getHeight() * (1 - interpolatedTime));
                                    viewHolder.receive_ll_files_details.requestLayout();
                                }
                            };

                            animation.setDuration(300);
                            animation.setInterpolator(new DecelerateInterpolator());
                            viewHolder.receive_ll_files_details.startAnimation(animation);

                            // Switching the panel to GONE and back to VISIBLE forces a new layout,
                            // so the newly set file cells are measured along with the animation.
                            viewHolder.receive_ll_files_details.setVisibility(View.GONE);
                            viewHolder.receive_ll_files_details.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }

            // A transfer marked as processing with the server shows "Connecting" whatever its
            // status. The accept, reject and cancel handlers set this flag, so after such a tap
            // the next bind shows this state and no buttons.
            if (transfert.isProcessingWithServer()) {
                viewHolder.receive_statut_files_details.setText("Connecting");
                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.WAITING_ACCEPT) {
                // Waiting for this user to accept. The row's margin is reset to 0 because an
                // earlier slide on this holder may have left it at minus its height.
                viewHolder.receive_statut_files_details.setText("Waiting for you to accept");

                ((LinearLayout.LayoutParams) viewHolder.receive_ll_btnWaitingAccept.getLayoutParams()).bottomMargin = 0;
                viewHolder.receive_ll_btnWaitingAccept.setVisibility(View.VISIBLE);

                // Accept: slide the two-button row away, then call the API.
                viewHolder.receiveBtnAccept.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // Hides the row by growing a negative bottom margin to its full height, so
                        // the card shrinks smoothly instead of jumping.
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ((LinearLayout.LayoutParams) viewHolder.receive_ll_btnWaitingAccept.getLayoutParams()).bottomMargin = -(int) (viewHolder.receive_ll_btnWaitingAccept.getHeight() * interpolatedTime);
                                viewHolder.receive_ll_btnWaitingAccept.requestLayout();
                            }
                        };

                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Both buttons lose their listeners as soon as the slide starts,
                                // so a second tap on either one cannot start another slide or a
                                // second server call.
                                viewHolder.receiveBtnAccept.setOnClickListener(null);
                                viewHolder.receiveBtnReject.setOnClickListener(null);

                                // The loading dots appear at once to show that the tap was taken.
                                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Only after the slide ends does the row become GONE, the item get
                                // marked as processing, and the accept request go out by transfer
                                // id.
                                viewHolder.receive_ll_btnWaitingAccept.setVisibility(View.GONE);
                                transfert.setProcessingWithServer(true);

                                // The path is built only for the log line below. acceptTransaction
                                // itself only takes the transfer id.
                                String path = InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId + "/" + transfert.getMetaId();
                                Log.v("accept", "accept transaction to " + path);
                                InfinitApiManager.getInstance().acceptTransaction(transfert.getId());
                            }

                        });
                        viewHolder.receive_ll_btnWaitingAccept.startAnimation(animation);
                    }

                });
                // Reject follows the same steps as accept: slide, detach both buttons, then mark
                // as processing and call rejectTransaction when the slide ends.
                viewHolder.receiveBtnReject.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ((LinearLayout.LayoutParams) viewHolder.receive_ll_btnWaitingAccept.getLayoutParams()).bottomMargin = -(int) (viewHolder.receive_ll_btnWaitingAccept.getHeight() * interpolatedTime);
                                viewHolder.receive_ll_btnWaitingAccept.requestLayout();
                            }
                        };

                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                viewHolder.receiveBtnAccept.setOnClickListener(null);
                                viewHolder.receiveBtnReject.setOnClickListener(null);

                                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {


                                viewHolder.receive_ll_btnWaitingAccept.setVisibility(View.GONE);
                                transfert.setProcessingWithServer(true);

                                InfinitApiManager.getInstance().rejectTransaction(transfert.getId());
                            }
                        });
                        viewHolder.receive_ll_btnWaitingAccept.startAnimation(animation);
                    }
                });
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.TRANSFERRING || transfert.getTransactionStatut() == TransactionStatus.PAUSED) {
                // TRANSFERRING and PAUSED share one display with the "Transferring" label. The
                // progress ring takes the item's current progress value.
                viewHolder.receive_statut_files_details.setText("Transferring");

                viewHolder.receiveProgressBar.setVisibility(View.VISIBLE);
                viewHolder.receiveProgressBar.setProgress(transfert.getProgress());
                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);

                ((LinearLayout.LayoutParams) viewHolder.receive_ll_btnCancelPause.getLayoutParams()).bottomMargin = 0;
                // The cancel/pause row is reset to margin 0 and made visible, undoing any slide
                // this holder ran for an earlier item.
                viewHolder.receive_ll_btnCancelPause.setVisibility(View.VISIBLE);

                // Both pause and resume start GONE. The handlers below swap their visibility
                // against each other.
                viewHolder.receiveBtnPause.setVisibility(View.GONE);
                viewHolder.receiveBtnResume.setVisibility(View.GONE);

                // Cancel during a transfer: same slide as accept. It detaches cancel and pause
                // when the slide starts, and calls cancelTransaction when it ends.
                viewHolder.receiveBtnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ((LinearLayout.LayoutParams) viewHolder.receive_ll_btnCancelPause.getLayoutParams()).bottomMargin = -(int) (viewHolder.receive_ll_btnCancelPause.getHeight() * interpolatedTime);
                                viewHolder.receive_ll_btnCancelPause.requestLayout();
                            }
                        };

                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                viewHolder.receiveBtnCancel.setOnClickListener(null);
                                viewHolder.receiveBtnPause.setOnClickListener(null);

                                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {


                                viewHolder.receive_ll_btnCancelPause.setVisibility(View.GONE);
                                transfert.setProcessingWithServer(true);

                                // The request goes out after the row is GONE and the item is
                                // marked as processing, so the next bind shows "Connecting".
                                InfinitApiManager.getInstance().cancelTransaction(transfert.getId());
                            }
                        });
                        viewHolder.receive_ll_btnCancelPause.startAnimation(animation);
                    }
                });
                // Pause and resume each hide themselves, show the other button, and then call the
                // API. The button switch happens locally, without waiting for any reply.
                viewHolder.receiveBtnPause.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        viewHolder.receiveBtnPause.setVisibility(View.GONE);
                        viewHolder.receiveBtnResume.setVisibility(View.VISIBLE);

                        InfinitApiManager.getInstance().pauseTransaction(transfert.getId());
                    }
                });
                viewHolder.receiveBtnResume.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        viewHolder.receiveBtnResume.setVisibility(View.GONE);
                        viewHolder.receiveBtnPause.setVisibility(View.VISIBLE);

                        InfinitApiManager.getInstance().resumeTransaction(transfert.getId());
                    }
                });
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CANCELED) {
                // Canceled, failed and rejected transfers all show the canceled icon. Canceled and
                // rejected also share the label "Canceled".
                viewHolder.receive_statut_files_details.setText("Canceled");
                viewHolder.receiveIconCanceled.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.FINISHED) {
                // A finished received transfer shows "Received" with the finished icon. The
                // matching sent card says "Delivered".
                viewHolder.receive_statut_files_details.setText("Received");
                viewHolder.receiveIconFinished.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CONNECTING) {
                // CONNECTING looks the same as the processing-with-server state: the same label
                // and the loading dots.
                viewHolder.receive_statut_files_details.setText("Connecting");
                viewHolder.receiveLoadingPoint.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.FAILED) {
                viewHolder.receive_statut_files_details.setText("Error - Retry transfer");
                viewHolder.receiveIconCanceled.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CLOUD_BUFFERED) {
                // CLOUD_BUFFERED shows "Sent" with the cloud icon, on both received and sent
                // cards.
                viewHolder.receive_statut_files_details.setText("Sent");
                viewHolder.receiveIconCloud.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.REJECTED) {
                viewHolder.receive_statut_files_details.setText("Canceled");
                viewHolder.receiveIconCanceled.setVisibility(View.VISIBLE);
            }
        }

        else if(transfert.getType() == Transfert.TYPE.SEND) {

            // A sent transfer mirrors the received one, with two differences: it has no open/send
            // or accept/reject rows, and cancel is offered while waiting for the contact to
            // accept.
            viewHolder.transfertSend.setVisibility(View.VISIBLE);

                /* state set */
            viewHolder.sendProgressBar.setVisibility(View.INVISIBLE);
            viewHolder.sendLoadingPoint.setVisibility(View.INVISIBLE);
            viewHolder.sendIconFinished.setVisibility(View.INVISIBLE);
            viewHolder.sendIconCloud.setVisibility(View.INVISIBLE);
            viewHolder.sendIconCanceled.setVisibility(View.INVISIBLE);

            // The cancel listener is cleared and its row hidden here. Only WAITING_ACCEPT and
            // TRANSFERRING/PAUSED attach the listener again and show the row.
            viewHolder.sendBtnCancel.setOnClickListener(null);
            viewHolder.send_ll_btnCancelPause.setVisibility(View.GONE);

            /* text content set */
            viewHolder.sendName.setText("To " + transfert.getNameContact());
            // Same rule as the received card: one file shows its name, two or more show a count
            // such as "2 files".
            viewHolder.sendNbrFiles.setText((transfert.getFiles().length > 1 ? transfert.getFiles().length + " files" : transfert.getFiles()[0]));
            viewHolder.sendTime.setText(Utils.dayFromTimestamp((long) transfert.getTime()));
            viewHolder.sendAvatar.setImageResource(R.drawable.welcome_icon_avatar_default);
            // Same placeholder-then-load steps as the received avatar. Only a non-null bitmap
            // replaces the default image.
            ImagesManager.getInstance().loadBitmapCircle( viewHolder.sendAvatar, transfert.getAvatarPath(), -1, -1, new ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }
            });
            /* state and fileDetail set */
            if (transfert.isDetailsOpened()) {
                ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = 0;
                // The panel is open, so it is shown in full and its file list and total size are
                // refilled for this item.
                viewHolder.send_ll_files_details.requestLayout();

                viewHolder.sendFilesDetailsContainer.setFiles(transfert.getFilesInfinit(), activityParent);
                viewHolder.send_total_size_files_details.setText(Utils.sizeToString(transfert.getSize()));
            } else {
                ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = -10000000;
                // The same one-time measurement as the received panel. The huge margin hides the
                // panel until its height is known, then the exact negative height becomes the
                // start value for the open slide.
                viewHolder.send_ll_files_details.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        viewHolder.send_ll_files_details.removeOnLayoutChangeListener(this);
                        ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = -viewHolder.send_ll_files_details.getHeight();
                        viewHolder.send_ll_files_details.requestLayout();
                    }
                });
                viewHolder.send_ll_files_details.requestLayout();
            }

            // Canceled or rejected sends cannot expand, and an open panel is closed and its flag
            // reset so that later binds keep it shut.
            if (transfert.getTransactionStatut() == TransactionStatus.CANCELED || transfert.getTransactionStatut() == TransactionStatus.REJECTED) {
                viewHolder.card_view.setOnClickListener(null);
                if (transfert.isDetailsOpened()){
                    transfert.setDetailsOpened(false);
                    ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = -10000000;
                    viewHolder.send_ll_files_details.requestLayout();
                }
            } else {
                // Same toggle as the received card: flip the flag, then slide the margin between 0
                // and minus the panel height over 300 ms.
                viewHolder.card_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (transfert.isDetailsOpened()) {
                            transfert.setDetailsOpened(false);

                            Animation animation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = -(int) (viewHolder.send_ll_files_details.getHeight() * interpolatedTime);
                                    viewHolder.send_ll_files_details.requestLayout();
                                }
                            };

                            animation.setDuration(300);
                            animation.setInterpolator(new DecelerateInterpolator());
                            viewHolder.send_ll_files_details.startAnimation(animation);
                        } else {
                            transfert.setDetailsOpened(true);
                            viewHolder.sendFilesDetailsContainer.setFiles(transfert.getFilesInfinit(), activityParent);
                            viewHolder.send_total_size_files_details.setText(Utils.sizeToString(transfert.getSize()));

                            Animation animation = new Animation() {
                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    ((LinearLayout.LayoutParams) viewHolder.send_ll_files_details.getLayoutParams()).bottomMargin = -(int) (viewHolder.send_ll_files_details.getHeight() * (1 - interpolatedTime));
                                    viewHolder.send_ll_files_details.requestLayout();
                                }
                            };

                            animation.setDuration(300);
                            animation.setInterpolator(new DecelerateInterpolator());
                            viewHolder.send_ll_files_details.startAnimation(animation);

                            // The GONE then VISIBLE switch forces a new layout, so the newly set
                            // file cells are measured.
                            viewHolder.send_ll_files_details.setVisibility(View.GONE);
                            viewHolder.send_ll_files_details.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // The processing flag again takes priority over the status and shows "Connecting" with
            // loading dots.
            if (transfert.isProcessingWithServer()) {
                viewHolder.send_statut_files_details.setText("Connecting");
                viewHolder.sendLoadingPoint.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.WAITING_ACCEPT) {
                // The label names the contact the transfer is waiting on.
                viewHolder.send_statut_files_details.setText("Waiting for " + transfert.getNameContact() + " to accept");

                ((LinearLayout.LayoutParams) viewHolder.send_ll_btnCancelPause.getLayoutParams()).bottomMargin = 0;
                viewHolder.send_ll_btnCancelPause.setVisibility(View.VISIBLE);

                viewHolder.sendBtnPause.setVisibility(View.GONE);
                viewHolder.sendBtnResume.setVisibility(View.GONE);
                // While waiting, only cancel is offered. The separator is hidden and cancel gets
                // the background rounded along the whole bottom edge. The transferring branch puts
                // the separator back and uses the bottom-right rounded background instead.
                viewHolder.sendSeparatorCancelPause.setVisibility(View.GONE);
                viewHolder.sendBtnCancel.setBackgroundResource(R.drawable.button_home_card_round_bottom);

                // Cancel while waiting: slide the row out, then mark the item as processing and
                // call cancelTransaction.
                viewHolder.sendBtnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ((LinearLayout.LayoutParams) viewHolder.send_ll_btnCancelPause.getLayoutParams()).bottomMargin = -(int) (viewHolder.send_ll_btnCancelPause.getHeight() * interpolatedTime);
                                viewHolder.send_ll_btnCancelPause.requestLayout();
                            }
                        };

                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                                // Cancel is the only button in this row, so it is the only
                                // listener detached.
                                viewHolder.sendBtnCancel.setOnClickListener(null);
                                viewHolder.sendLoadingPoint.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {


                                viewHolder.send_ll_btnCancelPause.setVisibility(View.GONE);
                                transfert.setProcessingWithServer(true);

                                InfinitApiManager.getInstance().cancelTransaction(transfert.getId());
                            }
                        });
                        viewHolder.send_ll_btnCancelPause.startAnimation(animation);
                    }
                });
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.TRANSFERRING || transfert.getTransactionStatut() == TransactionStatus.PAUSED) {
                // Sent transfers share the TRANSFERRING/PAUSED display: progress ring, loading
                // dots and the cancel row.
                viewHolder.send_statut_files_details.setText("Transferring");

                viewHolder.sendProgressBar.setVisibility(View.VISIBLE);
                viewHolder.sendProgressBar.setProgress(transfert.getProgress());
                viewHolder.sendLoadingPoint.setVisibility(View.VISIBLE);

                ((LinearLayout.LayoutParams) viewHolder.send_ll_btnCancelPause.getLayoutParams()).bottomMargin = 0;
                viewHolder.send_ll_btnCancelPause.setVisibility(View.VISIBLE);
                viewHolder.sendSeparatorCancelPause.setVisibility(View.VISIBLE);
                // Cancel sits next to pause or resume here, so only its bottom-right corner is
                // rounded and the separator is shown.
                viewHolder.sendBtnCancel.setBackgroundResource(R.drawable.button_home_card_round_bottom_right);
                viewHolder.sendBtnPause.setVisibility(View.GONE);
                viewHolder.sendBtnResume.setVisibility(View.GONE);

                // Same slide-then-cancel steps as in the waiting state. Pause and resume keep
                // their listeners.
                viewHolder.sendBtnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                ((LinearLayout.LayoutParams) viewHolder.send_ll_btnCancelPause.getLayoutParams()).bottomMargin = -(int) (viewHolder.send_ll_btnCancelPause.getHeight() * interpolatedTime);
                                viewHolder.send_ll_btnCancelPause.requestLayout();
                            }
                        };

                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                                viewHolder.sendBtnCancel.setOnClickListener(null);
                                viewHolder.sendLoadingPoint.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {


                                viewHolder.send_ll_btnCancelPause.setVisibility(View.GONE);
                                transfert.setProcessingWithServer(true);

                                InfinitApiManager.getInstance().cancelTransaction(transfert.getId());
                            }
                        });
                        viewHolder.send_ll_btnCancelPause.startAnimation(animation);
                    }
                });

                // Pause and resume switch places locally and then call the API with the transfer
                // id.
                viewHolder.sendBtnPause.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        viewHolder.sendBtnPause.setVisibility(View.GONE);
                        viewHolder.sendBtnResume.setVisibility(View.VISIBLE);

                        InfinitApiManager.getInstance().pauseTransaction(transfert.getId());
                    }
                });
                viewHolder.sendBtnResume.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        viewHolder.sendBtnResume.setVisibility(View.GONE);
                        viewHolder.sendBtnPause.setVisibility(View.VISIBLE);

                        InfinitApiManager.getInstance().resumeTransaction(transfert.getId());
                    }
                });
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CANCELED) {
                viewHolder.send_statut_files_details.setText("Canceled");
                viewHolder.sendIconCanceled.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.FINISHED) {
                // A finished send shows "Delivered", where the received card shows "Received".
                viewHolder.send_statut_files_details.setText("Delivered");
                viewHolder.sendIconFinished.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CONNECTING) {
                viewHolder.send_statut_files_details.setText("Connecting");
                viewHolder.sendLoadingPoint.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.FAILED) {
                // A failed send shows the canceled icon and asks for a retry. No retry action is
                // attached.
                viewHolder.send_statut_files_details.setText("Error - Retry transfer");
                viewHolder.sendIconCanceled.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.CLOUD_BUFFERED) {
                viewHolder.send_statut_files_details.setText("Sent");
                viewHolder.sendIconCloud.setVisibility(View.VISIBLE);
            }

            else if (transfert.getTransactionStatut() == TransactionStatus.REJECTED) {
                viewHolder.send_statut_files_details.setText("Canceled");
                viewHolder.sendIconCanceled.setVisibility(View.VISIBLE);
            }
        }

        else if(transfert.getType() == Transfert.TYPE.DO_LIKE || transfert.getType() == Transfert.TYPE.GIVE_FEEDBACK || transfert.getType() == Transfert.TYPE.RATE_ON_STORE || transfert.getType() == Transfert.TYPE.WIFI_LIMIT) {

            // The four prompt types share one panel. The title, the button texts and the optional
            // button icons all come from the item.
            viewHolder.transfertRate.setVisibility(View.VISIBLE);
            viewHolder.transfertRateMessage.setText(transfert.getTitle());
            // Only the negative text is set here. The positive text is set further down, next to
            // its listener.
            viewHolder.transfertRateBtnNegative.setText(transfert.getNegativeButton());

            // An icon resource id of 0 or less means no icon. Drawables and padding are cleared,
            // so a reused button loses the icon from an earlier item.
            if(transfert.getIconResourcePositive() <= 0) {
                viewHolder.transfertRateBtnPositive.setCompoundDrawables(null, null, null, null);
                viewHolder.transfertRateBtnPositive.setCompoundDrawablePadding(0);
            }
            else {
                Drawable d = App.getContext().getResources().getDrawable(transfert.getIconResourcePositive());
                // setCompoundDrawables uses the drawable's current bounds, so the bounds are set
                // to its full intrinsic size before attaching it.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                viewHolder.transfertRateBtnPositive.setCompoundDrawables(d, null, null, null);
                // About 10 dp of space between icon and text, computed in pixels as densityDpi ×
                // 10 / 160 with integer division. For example, 480 dpi gives 30 px and 240 dpi
                // gives 15 px.
                viewHolder.transfertRateBtnPositive.setCompoundDrawablePadding(App.getContext().getResources().getDisplayMetrics().densityDpi * 10 / DisplayMetrics.DENSITY_DEFAULT);
            }

            // Same no-icon rule for the negative button. The follow-up cards created below set
            // their negative icon to 0, so they draw none.
            if(transfert.getIconResourceNegative() <= 0) {
                viewHolder.transfertRateBtnNegative.setCompoundDrawables(null, null, null, null);
                viewHolder.transfertRateBtnNegative.setCompoundDrawablePadding(0);
            }
            else {
                Drawable d = App.getContext().getResources().getDrawable(transfert.getIconResourceNegative());
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                viewHolder.transfertRateBtnNegative.setCompoundDrawables(d, null, null, null);
                viewHolder.transfertRateBtnNegative.setCompoundDrawablePadding(App.getContext().getResources().getDisplayMetrics().densityDpi * 10 / DisplayMetrics.DENSITY_DEFAULT);
            }

            // Negative: fade the whole card out over 400 ms on a linear curve, then remove it from
            // the list when the fade ends.
            viewHolder.transfertRateBtnNegative.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.container.animate()
                            .alpha(0.0f)
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(400)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {}
                                public void onAnimationRepeat(Animator animation) {}

                                public void onAnimationEnd(Animator animation) {

                                    // The item is removed by object, not by position, so a list
                                    // that changed during the fade still loses the right card.
                                    transferts.remove(transfert);
                                    notifyDataSetChanged();
                                    // The fade changed the alpha of the root view, which the
                                    // RecyclerView will reuse. It is set back to fully visible so
                                    // the next item bound there is not invisible.
                                    viewHolder.container.setAlpha(1.0f);

                                    // Declining the like prompt queues a feedback prompt at the
                                    // top of the list. It uses a thumbs-up icon on the positive
                                    // button and no negative icon.
                                    if(transfert.getType() == Transfert.TYPE.DO_LIKE) {
                                        Transfert feedbackCard = new Transfert();
                                        feedbackCard.setType(Transfert.TYPE.GIVE_FEEDBACK);
                                        feedbackCard.setTitle("Do you mind sharing some feedback?");
                                        feedbackCard.setNegativeButton("NO, THANKS");
                                        feedbackCard.setPositiveButton("SURE!");
                                        feedbackCard.setIconResourcePositive(R.drawable.home_icon_thumb_up);
                                        feedbackCard.setIconResourceNegative(0);

                                        transferts.add(0, feedbackCard);
                                        notifyDataSetChanged();
                                    }
                                }
                                public void onAnimationCancel(Animator animation) {}
                            });
                }
            });

            viewHolder.transfertRateBtnPositive.setText(transfert.getPositiveButton());
            // The positive action depends on the type. Only DO_LIKE fades out first. The other
            // three remove the card at once.
            viewHolder.transfertRateBtnPositive.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting the like prompt replaces it, after the fade, with a store-rating
                    // prompt at index 0.
                    if(transfert.getType() == Transfert.TYPE.DO_LIKE) {
                        viewHolder.container.animate()
                                .alpha(0.0f)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(400)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {}
                                    public void onAnimationRepeat(Animator animation) {}

                                    public void onAnimationEnd(Animator animation) {

                                        transferts.remove(transfert);
                                        notifyDataSetChanged();
                                        viewHolder.container.setAlpha(1.0f);

                                        // The new card is created here, after the old one is
                                        // removed, so the list ends with the rating prompt in the
                                        // first slot.
                                        Transfert rateCard = new Transfert();
                                        rateCard.setType(Transfert.TYPE.RATE_ON_STORE);
                                        rateCard.setTitle("Do you mind rating us on the Play Store?");
                                        rateCard.setNegativeButton("NO, THANKS");
                                        rateCard.setPositiveButton("SURE!");
                                        rateCard.setIconResourcePositive(R.drawable.home_icon_thumb_up);
                                        rateCard.setIconResourceNegative(0);

                                        transferts.add(0, rateCard);
                                        notifyDataSetChanged();
                                    }

                                    public void onAnimationCancel(Animator animation) {}
                                });
                    }
                    else if(transfert.getType() == Transfert.TYPE.GIVE_FEEDBACK) {
                        // Opens the problem-report screen and drops the card right away without a
                        // fade.
                        activityParent.startActivity(new Intent(activityParent, ReportProblemActivity.class));

                        transferts.remove(transfert);
                        notifyDataSetChanged();
                    }
                    else if(transfert.getType() == Transfert.TYPE.RATE_ON_STORE) {
                        // Opens the store page through the market URI. If no installed app handles
                        // that URI, startActivity throws ActivityNotFoundException and a toast is
                        // shown instead. The card is removed in both cases.
                        try {
                            activityParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=infinit.android")));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activityParent, "No App found to open this link!", Toast.LENGTH_SHORT).show();
                        }

                        transferts.remove(transfert);
                        notifyDataSetChanged();
                    }
                    else if(transfert.getType() == Transfert.TYPE.WIFI_LIMIT) {

                        // Asks for the non-wifi size limit, in MB, with a seek bar in a dialog.
                        // The card is removed as soon as the dialog is shown, whatever the user
                        // then chooses.
                        final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
                        LayoutInflater inflater = LayoutInflater.from(activityParent);
                        View view = inflater.inflate(R.layout.dialog_send_wifi, null);

                        // The label starts with the stored limit in plain "N MB" form. The rule
                        // applied after the listener is set may replace it with one of the special
                        // texts.
                        final TextView labelProgressBar = (TextView) view.findViewById(R.id.labelProgressBar);
                        labelProgressBar.setText(DataManager.getInstance().getSizeLimitNonWifi() + " MB");

                        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
                        // Progress is set before the listener exists, so this call updates no
                        // label. That is why the same rule is applied once more by hand further
                        // down.
                        seekBar.setProgress(DataManager.getInstance().getSizeLimitNonWifi());
                        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                                // Values that are not a multiple of 50 snap down to one. For
                                // example, 130 becomes 100 through setProgress, which calls this
                                // listener again with 100 and shows "100 MB". 0 and the bar's
                                // maximum get their own texts.
                                if(progress%50 != 0)
                                    seekBar.setProgress(progress/50*50);
                                else if (progress == 0)
                                    labelProgressBar.setText("Always use cellular when no wifi");
                                else if (progress == seekBar.getMax())
                                    labelProgressBar.setText("Never use cellular");
                                else
                                    labelProgressBar.setText(progress + " MB");
                            }
                        });

                        // Applies the same snapping and label rule to the starting value, because
                        // the listener was attached after the first setProgress.
                        int progress = seekBar.getProgress();
                        if(progress%50 != 0)
                            seekBar.setProgress(progress/50*50);
                        else if (progress == 0)
                            labelProgressBar.setText("Always use cellular when no wifi");
                        else if (progress == seekBar.getMax())
                            labelProgressBar.setText("Never use cellular");
                        else
                            labelProgressBar.setText(progress + " MB");

                        // Only the positive button saves. It stores the snapped progress as the
                        // new limit and closes the dialog.
                        TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
                        btnPositive.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                DataManager.getInstance().setSizeLimitNonWifi(seekBar.getProgress());
                                dialog.dismiss();
                            }
                        });


                        dialog.setContentView(view);
                        // Outside taps do not dismiss, so the limit is only saved through the
                        // positive button.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        // The card leaves the list right away while the dialog stays open. The
                        // dialog does not depend on the card.
                        transferts.remove(transfert);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        else if(transfert.getType() == Transfert.TYPE.NOTIFICATION) {

            // A notification card shows the title and puts the subtitle in the time field. It has
            // no listeners.
            viewHolder.transfertNotification.setVisibility(View.VISIBLE);
            viewHolder.transfertNotificationMessage.setText(transfert.getTitle());
            viewHolder.transfertNotificationTime.setText(transfert.getSubtitle());
        }

        else if(transfert.getType() == Transfert.TYPE.INFO) {

            viewHolder.transfertInfo.setVisibility(View.VISIBLE);
            viewHolder.transfertInfoMessage.setText(transfert.getInfoMessage());
            // The info icon comes from a resource id stored on the item. It is set on every bind,
            // so a reused holder's icon is always replaced.
            viewHolder.transfertInfoIcon.setImageResource(transfert.getIconResourceInfoIcon());

            // The dismiss button is optional. When it is inactive it is hidden and its listener
            // removed, so a reused holder cannot dismiss this card.
            if(transfert.isBtnInfoActive()) {
                viewHolder.transfertInfoBtn.setVisibility(View.VISIBLE);
                viewHolder.transfertInfoBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fades the card out over 400 ms, removes it by object, and restores full
                        // alpha on the reused root view.
                        viewHolder.container.animate()
                                .alpha(0.0f)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(400)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {}
                                    public void onAnimationRepeat(Animator animation) {}

                                    public void onAnimationEnd(Animator animation) {
                                    transferts.remove(transfert);
                                    notifyDataSetChanged();
                                    viewHolder.container.setAlpha(1.0f);
                                    }

                                    public void onAnimationCancel(Animator animation) {}
                                })
                                .start();
                    }
                });
            }
            else {
                viewHolder.transfertInfoBtn.setVisibility(View.GONE);
                viewHolder.transfertInfoBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * The count is read live from the shared list, so any add or remove followed by a notify
     * changes the number of cards.
     */
    @Override
    public int getItemCount() {
        return transferts.size();
    }

    /**
     * Looks up every child view once when the holder is created, so binds do not search the tree.
     * All card kinds share this single holder type.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The root of the inflated card. The prompt and info fades animate its alpha.
         */
        final View container;
        /**
         * The click target for expanding and collapsing the files panel on transfer cards.
         */
        final CardView card_view;

        final TextView transfertMessage;
        final LinearLayout transfertReceive;

        final ImageView receiveAvatar;
        final CircularProgressBar receiveProgressBar;
        final TextView receiveName;
        final TextView receiveTime;
        final TextView receiveNbrFiles;
        final LoadingPoint receiveLoadingPoint;

        /**
         * Button rows that slide out by their bottom margin. Binds set the margin back to 0 before
         * showing them again.
         */
        final LinearLayout receive_ll_btnWaitingAccept;
        final LinearLayout receive_ll_btnOpenSend;
        /**
         * The collapsible files panel. Its bottom margin moves between minus its height (closed)
         * and 0 (open).
         */
        final LinearLayout receive_ll_files_details;
        final FrameLayout receiveBtnAccept;
        final FrameLayout receiveBtnReject;
        final FrameLayout receiveBtnOpen;
        final FrameLayout receiveBtnSend;
        final LinearLayout receive_ll_btnCancelPause;
        final FrameLayout receiveBtnCancel;
        final FrameLayout receiveBtnPause;
        final FrameLayout receiveBtnResume;

        final ImageView receiveIconFinished;
        final ImageView receiveIconCloud;
        final ImageView receiveIconCanceled;

        /**
         * Filled through setFiles with the item's files and the activity. For a finished transfer
         * with exactly one file, the open button clicks its first cell.
         */
        final HomeFileDetailContainer receiveFilesDetailsContainer;
        final TextView receive_statut_files_details;
        final TextView receive_total_size_files_details;

        final LinearLayout transfertSend;

        final ImageView sendAvatar;
        final CircularProgressBar sendProgressBar;
        final TextView sendName;
        final TextView sendTime;
        final TextView sendNbrFiles;
        final LoadingPoint sendLoadingPoint;

        final LinearLayout send_ll_files_details;
        final LinearLayout send_ll_btnCancelPause;
        final FrameLayout sendBtnCancel;
        final FrameLayout sendBtnPause;
        final FrameLayout sendBtnResume;

        final ImageView sendIconFinished;
        final ImageView sendIconCloud;
        final ImageView sendIconCanceled;

        /**
         * The line between cancel and pause on sent cards. It is hidden while waiting for
         * acceptance, when cancel is the only button.
         */
        final View sendSeparatorCancelPause;

        final HomeFileDetailContainer sendFilesDetailsContainer;
        final TextView send_statut_files_details;
        final TextView send_total_size_files_details;

        final RelativeLayout transfertNotification;
        final ImageView transfertNotificationAvatar;
        final TextView transfertNotificationMessage;
        final TextView transfertNotificationTime;

        final LinearLayout transfertRate;
        final TextView transfertRateMessage;
        final TextView transfertRateBtnPositive;
        final TextView transfertRateBtnNegative;

        final LinearLayout transfertInfo;
        final ImageView transfertInfoIcon;
        final TextView transfertInfoMessage;
        final FrameLayout transfertInfoBtn;

        /**
         * Each lookup is cast to the type the home_card layout is expected to hold for that id. A
         * layout whose view under an id does not match its cast will fail here with a
         * ClassCastException.
         */
        public ViewHolder(View v) {
            super(v);

            // The root view is kept as container so whole-card fades can run without another
            // lookup.
            container = v;
            card_view = (CardView) v.findViewById(R.id.card_view);

            transfertMessage = (TextView) v.findViewById(R.id.transfertMessage);
            transfertReceive = (LinearLayout) v.findViewById(R.id.transfertReceive);

            receiveAvatar = (ImageView) v.findViewById(R.id.receiveAvatar);
            receiveProgressBar = (CircularProgressBar) v.findViewById(R.id.receiveProgressBar);
            receiveName = (TextView) v.findViewById(R.id.receiveName);
            receiveTime = (TextView) v.findViewById(R.id.receiveTime);
            receiveNbrFiles = (TextView) v.findViewById(R.id.receiveNbrFiles);
            receiveLoadingPoint = (LoadingPoint) v.findViewById(R.id.receiveLoadingPoint);

            receive_ll_btnWaitingAccept = (LinearLayout) v.findViewById(R.id.receive_ll_btnWaitingAccept);
            receive_ll_btnOpenSend = (LinearLayout) v.findViewById(R.id.receive_ll_btnOpenSend);
            receive_ll_files_details = (LinearLayout) v.findViewById(R.id.receive_ll_files_details);
            receiveBtnAccept = (FrameLayout) v.findViewById(R.id.receiveBtnAccept);
            receiveBtnReject = (FrameLayout) v.findViewById(R.id.receiveBtnReject);
            receiveBtnOpen = (FrameLayout) v.findViewById(R.id.receiveBtnOpen);
            receiveBtnSend = (FrameLayout) v.findViewById(R.id.receiveBtnSend);
            receive_ll_btnCancelPause = (LinearLayout) v.findViewById(R.id.receive_ll_btnCancelPause);
            receiveBtnCancel = (FrameLayout) v.findViewById(R.id.receiveBtnCancel);
            receiveBtnPause = (FrameLayout) v.findViewById(R.id.receiveBtnPause);
            receiveBtnResume = (FrameLayout) v.findViewById(R.id.receiveBtnResume);

            receiveIconFinished = (ImageView) v.findViewById(R.id.receiveIconFinished);
            receiveIconCloud = (ImageView) v.findViewById(R.id.receiveIconCloud);
            receiveIconCanceled = (ImageView) v.findViewById(R.id.receiveIconCanceled);

            receiveFilesDetailsContainer = (HomeFileDetailContainer) v.findViewById(R.id.receiveFilesDetailsContainer);
            receive_statut_files_details = (TextView) v.findViewById(R.id.receive_statut_files_details);
            receive_total_size_files_details = (TextView) v.findViewById(R.id.receive_total_size_files_details);

            transfertSend = (LinearLayout) v.findViewById(R.id.transfertSend);

            sendAvatar = (ImageView) v.findViewById(R.id.sendAvatar);
            sendProgressBar = (CircularProgressBar) v.findViewById(R.id.sendProgressBar);
            sendName = (TextView) v.findViewById(R.id.sendName);
            sendTime = (TextView) v.findViewById(R.id.sendTime);
            sendNbrFiles = (TextView) v.findViewById(R.id.sendNbrFiles);
            sendLoadingPoint = (LoadingPoint) v.findViewById(R.id.sendLoadingPoint);

            send_ll_files_details = (LinearLayout) v.findViewById(R.id.send_ll_files_details);
            send_ll_btnCancelPause = (LinearLayout) v.findViewById(R.id.send_ll_btnCancelPause);
            sendBtnCancel = (FrameLayout) v.findViewById(R.id.sendBtnCancel);
            sendBtnPause = (FrameLayout) v.findViewById(R.id.sendBtnPause);
            sendBtnResume = (FrameLayout) v.findViewById(R.id.sendBtnResume);

            sendIconFinished = (ImageView) v.findViewById(R.id.sendIconFinished);
            sendIconCloud = (ImageView) v.findViewById(R.id.sendIconCloud);
            sendIconCanceled = (ImageView) v.findViewById(R.id.sendIconCanceled);

            // Kept as a plain View because only its visibility is ever changed.
            sendSeparatorCancelPause = v.findViewById(R.id.sendSeparatorCancelPause);

            sendFilesDetailsContainer = (HomeFileDetailContainer) v.findViewById(R.id.sendFilesDetailsContainer);
            send_statut_files_details = (TextView) v.findViewById(R.id.send_statut_files_details);
            send_total_size_files_details = (TextView) v.findViewById(R.id.send_total_size_files_details);

            transfertNotification = (RelativeLayout) v.findViewById(R.id.transfertNotification);
            transfertNotificationAvatar = (ImageView)v.findViewById(R.id.transfertNotificationAvatar);
            transfertNotificationMessage = (TextView) v.findViewById(R.id.transfertNotificationMessage);
            transfertNotificationTime = (TextView) v.findViewById(R.id.transfertNotificationTime);

            transfertRate = (LinearLayout) v.findViewById(R.id.transfertRate);
            transfertRateMessage = (TextView) v.findViewById(R.id.transfertRateMessage);
            transfertRateBtnPositive = (TextView) v.findViewById(R.id.transfertRateBtnPositive);
            transfertRateBtnNegative = (TextView) v.findViewById(R.id.transfertRateBtnNegative);

            transfertInfo = (LinearLayout) v.findViewById(R.id.transfertInfo);
            transfertInfoIcon = (ImageView) v.findViewById(R.id.transfertInfoIcon);
            transfertInfoMessage = (TextView) v.findViewById(R.id.transfertInfoMessage);
            transfertInfoBtn = (FrameLayout) v.findViewById(R.id.transfertInfoBtn);
        }
    }
}
