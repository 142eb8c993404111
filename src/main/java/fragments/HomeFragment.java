/*
 * Shows a feed of file transfers and info cards in a RecyclerView. The feed is built from the API
 * manager's peer transactions when the view is created, then kept current by transaction and
 * avatar callbacks. One list, `transferts`, is shared by the adapter, the callbacks,
 * progress-polling threads and timers: additions and adapter notifications go through
 * runOnUiThread, but many status fields are set on the calling thread. Status events move each
 * card through its states, start pollers for transfers in progress and, on completion, move
 * received files into a dated download folder and record them in DataManager. onCreateView
 * registers the listeners that onDestroyView removes, and onResume re-reads the stored file
 * records into every card.
 */
package fragments;

import activities.MainActivity;

import adapters.HomeItemAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import classes.FileInfinit;
import classes.FilesReceivedData;
import classes.Transfert;

import infinit.android.R;

import io.infinit.PeerTransaction;
import io.infinit.TransactionStatus;
import io.infinit.User;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

public class HomeFragment extends Fragment implements InfinitApiManager.OnPeerTransactionListener, InfinitApiManager.OnAvatarAvailableListener {
    private RecyclerView mRecyclerView;
    private HomeItemAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Captured in onCreateView and used by every callback to post UI work. It is also cast to
     * MainActivity to refresh sibling fragments, so the host must be MainActivity and onCreateView
     * must have run before any callback arrives.
     */
    private Activity activityParent;
    /**
     * The backing list, passed by reference to HomeItemAdapter. Any add, remove or field change
     * must be followed by a notify call before the RecyclerView shows it. Index 0 is the top of
     * the feed, which is why new cards are inserted at 0.
     */
    private ArrayList<Transfert> transferts = new ArrayList<>();
    /**
     * Onboarding arrow overlay. Its visibility is set from the list size only in onCreateView, and
     * any transaction event other than NEW hides it.
     */
    private FrameLayout fl_arrowBoarding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        activityParent=getActivity();
        // Avatar callbacks find cards by contact id. onDestroyView undoes this registration.
        InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);

        // Onboarding card inserted before any transaction card. Where it ends up after sorting
        // depends on the time value the comparator reads from it.
        Transfert t = new Transfert();
        t.setType(Transfert.TYPE.INFO);
        t.setInfoMessage("Your current transfers and notifications show up here.");
        t.setIconResourceInfoIcon(R.drawable.home_icon_onboarding_feed);
        t.setBtnInfoActive(false);
        transferts.add(0, t);

        // Builds one card per transaction. The filter skips a transaction unless this device sent
        // it, this device is its recipient device, or its recipient device id is empty. For
        // example, a transfer that this account received on a different device is skipped.
        for(PeerTransaction peerTransaction : InfinitApiManager.getInstance().peerTransactions()) {

            // FILTRE

            if(!peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId())
                    && !peerTransaction.recipientDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId())
                    && !peerTransaction.recipientDeviceId.equals("") )
                continue;

            Transfert transfert = new Transfert();
            transfert.setSize(peerTransaction.totalSize);
            transfert.setId(peerTransaction.id);
            transfert.setMetaId(peerTransaction.metaId);
            // mtime is in seconds, the unit the date conversion below and the sort both rely on.
            transfert.setTime(peerTransaction.mtime);
            transfert.setTransactionStatut(peerTransaction.status);
            transfert.setFiles(peerTransaction.fileNames);

            // Stored file records written by the FINISHED handler come first. A record matches
            // when its transfer id equals this card's metaId and its user metaId equals the
            // current user's; records with a null name are dropped.
            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
            for (FilesReceivedData fd : DataManager.getInstance().getFileReceivedDatas()) {
                if(fd.getIdTransfert().equals(transfert.getMetaId())&&(fd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId))) {
                    FileInfinit newItem = new FileInfinit();

                    if(fd.getName() != null) {
                        newItem.setName(fd.getName());
                        newItem.setPathData(fd.getPathFile());
                        filesInfinit.add(newItem);
                    }
                }
            }
            // With no stored record, each path is predicted the same way the FINISHED handler
            // builds it: download directory, then an MM-dd-yyyy folder derived from the transfer
            // time, then the file name.
            if(filesInfinit.size() == 0) {
                for (String s : peerTransaction.fileNames) {
                    FileInfinit newItem = new FileInfinit();
                    newItem.setName(s);
                    // The seconds value is scaled before formatting, e.g. a time of 90.5 becomes
                    // 90500 ms.
                    Calendar c = Calendar.getInstance();
                    // transaction.mtime est en secondes et non en millisecondes
                    c.setTimeInMillis((long) (transfert.getTime() * 1000.0));
                    newItem.setPathData(DataManager.getInstance().getPathDownload() + new SimpleDateFormat("MM-dd-yyyy").format(c.getTime()) + "/" + s);
                    filesInfinit.add(newItem);
                }
            }
            transfert.setFilesInfinit(filesInfinit);

            // A card is SEND only when both the account and the device match. A transfer sent by
            // this account from another device fails the device test and is shown as RECEIVE, with
            // this account's own id as the contact.
            if(peerTransaction.senderId==InfinitApiManager.getInstance().selfId()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
            {
                transfert.setType(Transfert.TYPE.SEND);
                // With recipientId 0 the contact name stays unset, but the id 0 is still stored as
                // the contact.
                if(peerTransaction.recipientId!=0)
                    transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname);
                transfert.setIdContact(peerTransaction.recipientId);
            }
            else
            {
                transfert.setType(Transfert.TYPE.RECEIVE);
                transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.senderId).fullname);
                transfert.setIdContact(peerTransaction.senderId);
            }

            // The avatar path is set only when the manager already holds avatar bytes for this
            // contact; OnAvatarAvailable can fill it in later.
            if(InfinitApiManager.getInstance().avatar(transfert.getIdContact()).length>0)
                transfert.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+transfert.getIdContact());
            transferts.add(0, transfert);
        }

        // Sorts newest first by time. Times 100, 300 and 200 end up as 300, 200, 100.
        // Collections.sort is stable, so cards with equal times keep their insertion order.
        Collections.sort(transferts, new Comparator<Transfert>() {
            @Override
            public int compare(Transfert lhs, Transfert rhs) {
                return lhs.getTime() < rhs.getTime() ? 1 : (lhs.getTime() > rhs.getTime() ) ? -1 : 0;
            }
        });

        fl_arrowBoarding = (FrameLayout)view.findViewById(R.id.fl_arrowBoarding);
        // The arrow stays visible while the list holds at most two cards. The onboarding card plus
        // one transaction (size 2) keeps it shown; a second transaction (size 3) hides it.
        fl_arrowBoarding.setVisibility(transferts.size()>2? View.GONE:View.VISIBLE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.listViewHomeItems);
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setClipChildren(false);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(activityParent);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter holds this same list instance, which is why later changes to `transferts`
        // only need a notify call rather than a new adapter.
        mAdapter = new HomeItemAdapter(transferts, activityParent);
        mRecyclerView.setAdapter(mAdapter);

        // Registering only when absent means each event reaches this fragment once, even if
        // onCreateView runs again for the same instance.
        if (!InfinitApiManager.getInstance().getOnPeerTransactionListeners().contains(this))
            InfinitApiManager.getInstance().getOnPeerTransactionListeners().add(this);

        return view;
    }

    /**
     * Dispatches on the transaction status. WAITING_ACCEPT, TRANSFERRING and FAILED can create a
     * card when none has this id. CONNECTING, CANCELED, REJECTED, PAUSED and CLOUD_BUFFERED only
     * update a matching card, and ON_OTHER_DEVICE removes one. Every status except NEW then
     * continues to the one-time onboarding cards and hides the arrow.
     */
    @Override
    public void OnPeerTransaction(final PeerTransaction peerTransaction) {
        if(peerTransaction.status== TransactionStatus.WAITING_ACCEPT)
        {
            System.out.println("WAITING_ACCEPT -> "+peerTransaction.id);

            // The duplicate check and the insertion run in the same UI runnable, so they see the
            // list as the UI thread left it. A card already made for this id, for example by
            // onCreateView, ends the runnable early.
            activityParent.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for(Transfert t:transferts)
                        if(t.getId()==peerTransaction.id)
                            return;

                    Transfert transfert = new Transfert();
                    transfert.setSize(peerTransaction.totalSize);
                    transfert.setId(peerTransaction.id);
                    transfert.setMetaId(peerTransaction.metaId);
                    transfert.setTime(peerTransaction.mtime);
                    transfert.setTransactionStatut(TransactionStatus.WAITING_ACCEPT);
                    transfert.setFiles(peerTransaction.fileNames);

                    // For a send from this device, stored file records are used first; otherwise
                    // the file names are used with no path.
                    if(peerTransaction.senderId==InfinitApiManager.getInstance().selfId()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
                    {
                        ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
                        for(int i=0; i<DataManager.getInstance().getFileReceivedDatas().size(); i++)
                        {
                            FilesReceivedData fd = DataManager.getInstance().getFileReceivedDatas().get(i);
                            if(fd.getIdTransfert().equals(transfert.getMetaId())&&(fd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId)))
                            {
                                FileInfinit newItem = new FileInfinit();
                                newItem.setName(fd.getName());
                                newItem.setPathData(fd.getPathFile());
                                filesInfinit.add(newItem);
                            }
                        }

                        if(filesInfinit.size() == 0)
                        {
                            for(String s:peerTransaction.fileNames)
                            {
                                FileInfinit newItem = new FileInfinit();
                                newItem.setName(s);
                                filesInfinit.add(newItem);
                            }
                        }

                        transfert.setFilesInfinit(filesInfinit);

                        transfert.setType(Transfert.TYPE.SEND);
                        // A recipientId of 0 has no user to look up.
                        if(peerTransaction.recipientId!=0)
                            transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname);
                        transfert.setIdContact(peerTransaction.recipientId);
                        // The time is replaced with the current time in seconds so it matches
                        // mtime's unit. Integer division drops the remainder, e.g. 123456 ms
                        // becomes 123.
                        transfert.setTime(System.currentTimeMillis()/1000);
                    }
                    else
                    {

                        ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
                        for(String s:peerTransaction.fileNames)
                        {
                            FileInfinit newItem = new FileInfinit();
                            newItem.setName(s);
                            // A received card gets a provisional path directly in the download
                            // directory, without the dated folder. FINISHED replaces the list with
                            // the real paths once it has moved the files.
                            newItem.setPathData(DataManager.getInstance().getPathDownload() + "/" + s);
                            filesInfinit.add(newItem);
                        }
                        transfert.setFilesInfinit(filesInfinit);

                        transfert.setType(Transfert.TYPE.RECEIVE);
                        transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.senderId).fullname);
                        transfert.setIdContact(peerTransaction.senderId);
                    }

                    if(InfinitApiManager.getInstance().avatar(transfert.getIdContact()).length>0)
                        transfert.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+transfert.getIdContact());

                    transferts.add(0,transfert);
                    // A full refresh is used because inserting at 0 shifts every position.
                    // RefreshContactsFragment needs the host to be MainActivity.
                    mAdapter.notifyDataSetChanged();
                    ((MainActivity) activityParent).RefreshContactsFragment();

                }
            });
        }
        else if(peerTransaction.status== TransactionStatus.CONNECTING)
        {
            System.out.println("CONNECTING -> "+peerTransaction.id);

            // The status is changed on the calling thread and only the redraw is posted. indexOf
            // is evaluated when the runnable runs, so it finds the card even if other cards were
            // inserted above it in the meantime.
            for(final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    t.setTransactionStatut(TransactionStatus.CONNECTING);

                    activityParent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                        }
                    });

                    break;
                }
            }

        }
        else if(peerTransaction.status== TransactionStatus.NEW)
        {
            System.out.println("NEW -> "+peerTransaction.id);
            // Unlike the other branches, this return skips the onboarding cards and the arrow
            // hiding at the end of the method, so a NEW event on its own triggers neither.
            return;
        }
        else if(peerTransaction.status== TransactionStatus.TRANSFERRING)
        {
            System.out.println("TRANSFERRING -> "+peerTransaction.id);

            // isNew stays true only when no card has this id. In that case a card is built on the
            // UI thread below.
            boolean isNew=true;

            for (final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    isNew=false;
                    // A poller starts only when the card is not already TRANSFERRING. Once a
                    // poller has set that status, repeated TRANSFERRING events start no further
                    // pollers.
                    if(t.getTransactionStatut()!= TransactionStatus.TRANSFERRING) {

                        // Every 200 ms the poller reads progress as a fraction and stores it as a
                        // whole percent, e.g. 0.427 becomes 42. The loop re-reads the status on
                        // each pass. It stops when progress reaches 1 or when another event sets a
                        // different status, such as FINISHED, PAUSED or CANCELED.
                        new Thread() {
                            public void run() {
                                t.setTransactionStatut(TransactionStatus.TRANSFERRING);
                                float progress = 0;
                                while (t.getTransactionStatut() == TransactionStatus.TRANSFERRING&&progress<1) {
                                    progress = InfinitApiManager.getInstance().transactionProgress(t.getId());
                                    t.setProgress((int) (progress * 100));

                                    activityParent.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                                        }
                                    });
                                    // The interrupt is swallowed, so interrupting the thread only
                                    // cuts one sleep short and polling continues.
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }.start();
                    }
                    break;
                }
            }

            if(isNew)
            {
                activityParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Le transfert a pu être ajouté entre-temps
                        for(Transfert t:transferts)
                            if(t.getId()==peerTransaction.id)
                                return;


                        // Declared final so the poller thread started below can read and update
                        // it.
                        final Transfert transfert = new Transfert();
                        transfert.setSize(peerTransaction.totalSize);
                        transfert.setId(peerTransaction.id);
                        transfert.setMetaId(peerTransaction.metaId);
                        transfert.setTime(peerTransaction.mtime);
                        transfert.setTransactionStatut(TransactionStatus.TRANSFERRING);
                        transfert.setFiles(peerTransaction.fileNames);

                        if(peerTransaction.senderId==InfinitApiManager.getInstance().selfId()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
                        {
                            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
                            for(int i=0; i<DataManager.getInstance().getFileReceivedDatas().size(); i++)
                            {
                                FilesReceivedData fd = DataManager.getInstance().getFileReceivedDatas().get(i);
                                if(fd.getIdTransfert().equals(transfert.getMetaId())&&(fd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId)))
                                {
                                    FileInfinit newItem = new FileInfinit();
                                    newItem.setName(fd.getName());
                                    newItem.setPathData(fd.getPathFile());
                                    filesInfinit.add(newItem);
                                }
                            }

                            if(filesInfinit.size() == 0)
                            {
                                for(String s:peerTransaction.fileNames)
                                {
                                    FileInfinit newItem = new FileInfinit();
                                    newItem.setName(s);
                                    filesInfinit.add(newItem);
                                }
                            }

                            transfert.setFilesInfinit(filesInfinit);

                            transfert.setType(Transfert.TYPE.SEND);
                            transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname);
                            transfert.setIdContact(peerTransaction.recipientId);
                            transfert.setTime(System.currentTimeMillis()/1000);
                        }
                        else
                        {
                            // No file list is built for a received card here; the FINISHED handler
                            // sets one after moving the files.
                            transfert.setType(Transfert.TYPE.RECEIVE);
                            transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.senderId).fullname);
                            transfert.setIdContact(peerTransaction.senderId);
                        }

                        if(InfinitApiManager.getInstance().avatar(transfert.getIdContact()).length>0)
                            transfert.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+transfert.getIdContact());

                        transferts.add(0,transfert);
                        mAdapter.notifyDataSetChanged();

                        // Same poller as above, but polling every 800 ms. The card is already in
                        // the list, so indexOf finds its position for each redraw.
                        new Thread(){
                            public void run(){
                                transfert.setTransactionStatut(TransactionStatus.TRANSFERRING);
                                float progress = 0;
                                while (transfert.getTransactionStatut() == TransactionStatus.TRANSFERRING&&progress<1) {
                                    progress = InfinitApiManager.getInstance().transactionProgress(transfert.getId());
                                    transfert.setProgress((int) (progress * 100));

                                    activityParent.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyItemChanged(transferts.indexOf(transfert));
                                        }
                                    });
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {}
                                }
                            }
                        }.start();

                        ((MainActivity) activityParent).RefreshContactsFragment();

                    }
                });
            }

        }
        else if(peerTransaction.status== TransactionStatus.WAITING_DATA)
        {
            // WAITING_DATA changes nothing on the card, but it still reaches the onboarding checks
            // and the arrow hiding below.
            System.out.println("WAITING_DATA -> "+peerTransaction.id);
        }
        else if(peerTransaction.status== TransactionStatus.ON_OTHER_DEVICE)
        {
            System.out.println("ON_OTHER_DEVICE -> "+peerTransaction.id);
            // Removal runs on the UI thread, takes out only the first card with this id, and
            // refreshes the whole list.
            activityParent.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for(int i=0; i<transferts.size(); i++)
                    {
                        if(transferts.get(i).getId()==peerTransaction.id)
                        {
                            transferts.remove(i--);
                            break;
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });

        }
        else if(peerTransaction.status== TransactionStatus.FINISHED)
        {
            System.out.println("FINISHED -> "+peerTransaction.id);

            for(final Transfert t:transferts)
                if(t.getId()==peerTransaction.id) {
                    // Leaving TRANSFERRING also ends any running poller for this card, because its
                    // loop requires that status.
                    t.setTransactionStatut(TransactionStatus.FINISHED);

                    // Files are moved only for a received card whose recipient device is this one.
                    // Sent cards, and transfers accepted on another device, only get the status
                    // change and the delayed redraw.
                    if(t.getType()== Transfert.TYPE.RECEIVE&&peerTransaction.recipientDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
                    {
                        Calendar c = Calendar.getInstance();
                        // ATTENTION : transaction.mtime est en secondes et non en millisecondes
                        c.setTimeInMillis((long) (t.getTime() * 1000.0));

                        // The destination is the download directory plus an MM-dd-yyyy folder
                        // taken from the card time in seconds, the same path onCreateView predicts
                        // for cards without records. The trailing slash lets names be appended
                        // directly.
                        String path = DataManager.getInstance().getPathDownload()+new SimpleDateFormat("MM-dd-yyyy").format(c.getTime())+"/";

                        if(!new File(path).exists())
                            new File(path).mkdirs();

                        // The source directory is the API download directory, then the current
                        // user's metaId, then this transaction's metaId.
                        File file = new File(InfinitApiManager.getInstance().getDownloadDir()+"/"+InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId+"/"+peerTransaction.metaId);

                        if (file.exists() && file.isDirectory()) {

                            // First pass: an entry whose path contains backslashes is moved so
                            // that each backslash becomes a directory level. For example, an entry
                            // named "docs\a.txt" in the source becomes docs/a.txt beneath it.
                            for(File f:file.listFiles())
                            {
                                if(f.getAbsolutePath().contains("\\"))
                                {
                                    File target = new File(f.getAbsolutePath().replace("\\", "/"));
                                    // A target whose canonical path falls outside the source
                                    // directory, such as one built from "..\" parts, is skipped
                                    // and the entry stays where it is.
                                    if(!isInsideDirectory(file, target))
                                        continue;
                                    // mkdirs creates the target and its parents; delete then
                                    // removes only the empty leaf it just made. This leaves the
                                    // parent directories in place so renameTo can put the file at
                                    // that path.
                                    target.mkdirs();
                                    target.delete();
                                    f.renameTo(target);
                                }
                            }

                            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();

                            // Second pass: each top-level entry, which may be a directory built by
                            // the first pass, moves into the dated folder under a name not already
                            // taken there.
                            for(File f:file.listFiles())
                            {
                                String[] names = f.getAbsolutePath().split("/");
                                String fname = names[names.length-1];
                                String extension = "";

                                // The name is split at its last dot: "photo.tar.gz" gives
                                // "photo.tar" and ".gz". A name without a dot keeps an empty
                                // extension.
                                if(fname.contains("."))
                                {
                                    extension = fname.subSequence(fname.lastIndexOf("."), fname.length()).toString();
                                    fname = fname.subSequence(0,fname.lastIndexOf(".")).toString();
                                }

                                String name = fname + extension;
                                // Numbering starts at 2. If "photo.jpg" exists, "photo (2).jpg" is
                                // tried, then "photo (3).jpg", until a name is free.
                                int i = 2;
                                while(new File(path+name).exists())
                                {
                                    name = fname + " ("+(i++)+")" + extension;
                                }

                                f.renameTo(new File(path+name));

                                FileInfinit newItem = new FileInfinit();
                                newItem.setName(name);
                                newItem.setPathData(path + name);
                                filesInfinit.add(newItem);

                                // This record lets onCreateView and onResume find the moved file
                                // later. They match it on the transfer metaId and the user metaId
                                // set here.
                                FilesReceivedData fd = new FilesReceivedData();
                                fd.setMetaIdSender(InfinitApiManager.getInstance().userById(t.getIdContact()).metaId);
                                fd.setType(FilesReceivedData.TYPE.RECEIVED);
                                fd.setIdTransfert(t.getMetaId());
                                fd.setMetaIdUser(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId);

                                fd.setPathFile(path + name);
                                fd.setName(name);
                                // The timestamp is the card time in seconds, truncated to a long.
                                fd.setTimeStamp((long) t.getTime());
                                DataManager.getInstance().addFileReceiveData(fd);
                            }

                            t.setFilesInfinit(filesInfinit);
                        }
                    }

                    Utils.refreshDownload();

                    // The redraw and the files-fragment refresh wait 500 ms on a Timer thread and
                    // are then posted to the UI thread. RefreshFilesFragment needs the host to be
                    // MainActivity.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            activityParent.runOnUiThread(new Runnable() {
                                public void run() {
                                    mAdapter.notifyItemChanged(transferts.indexOf(t));
                                    ((MainActivity) activityParent).RefreshFilesFragment();
                                }
                            });
                        }
                    }, 500);

                    break;
                }

            // The counter counts FINISHED events, including those with no card here, and stops at
            // 3. A stored 0 becomes 1 and 1 becomes 2; 2 becomes 3, which adds the rating card.
            // Once 3 is stored, nothing changes, so the card is added only once.
            int countTransfert = DataManager.getInstance().getNbrTransactions();
            if(countTransfert<3)
            {
                DataManager.getInstance().setNbrTransactions(++countTransfert);
                if(countTransfert==3)
                    activityParent.runOnUiThread(new Runnable() {
                        public void run() {

                    Transfert t = new Transfert();
                    t.setType(Transfert.TYPE.DO_LIKE);
                    t.setTitle("How are you liking Infinit?");
                    t.setNegativeButton("NOT MUCH");
                    t.setPositiveButton("VERY NICE!");
                    t.setIconResourcePositive(R.drawable.home_icon_thumb_up);
                    t.setIconResourceNegative(R.drawable.home_icon_thumb_down);
                    transferts.add(0, t);
                    mAdapter.notifyDataSetChanged();
                        }
                    });

            }
            // Send sms to ghost.
            final User user = InfinitApiManager.getInstance().userById(peerTransaction.recipientId);
            // An SMS goes out only when the recipient user exists and has both a non-empty phone
            // number and an invitation URL. The text pluralises the count ("1 file", "3 files")
            // and formats the size with Utils.sizeToString. SmsManager sends it from this device,
            // which requires the SEND_SMS permission.
            if (user != null && user.phoneNumber != null && user.phoneNumber.length() > 0 && user.ghostInvitationUrl != null && user.ghostInvitationUrl.length() > 0) {
                SmsManager.getDefault().sendTextMessage(user.phoneNumber, null, "Hi, I just sent you " + peerTransaction.fileNames.length + " file" + (peerTransaction.fileNames.length > 1 ? "s" : "") + " (" + Utils.sizeToString(peerTransaction.totalSize) + ") via Infinit. You can get the files here: " + user.ghostInvitationUrl + " with invitation code: " + user.ghostCode, null, null);
            }

        }
        else if(peerTransaction.status== TransactionStatus.CANCELED)
        {
            System.out.println("CANCELED -> "+peerTransaction.id);

            for(final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    // Same pattern as CONNECTING: the status is set here and only the single-item
                    // redraw is posted.
                    t.setTransactionStatut(TransactionStatus.CANCELED);
                    activityParent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                        }
                    });
                    break;
                }
            }

        }
        else if(peerTransaction.status== TransactionStatus.REJECTED)
        {
            System.out.println("REJECTED -> "+peerTransaction.id);

            for(final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    t.setTransactionStatut(TransactionStatus.REJECTED);
                    activityParent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                        }
                    });
                    break;
                }
            }
        }
        else if(peerTransaction.status== TransactionStatus.FAILED)
        {
            System.out.println("FAILED -> "+peerTransaction.id);

            boolean isNew=true;

            // An existing card is marked FAILED on the calling thread. The else branch below posts
            // a full refresh to show it.
            for(final Transfert t:transferts)
                if(t.getId()==peerTransaction.id) {
                    t.setTransactionStatut(TransactionStatus.FAILED);
                    isNew=false;
                    break;
                }

            if(isNew)
            {
                activityParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Le transfert a pu être ajouté entre-temps
                        for(Transfert t:transferts)
                            if(t.getId()==peerTransaction.id)
                                return;


                        // Built like the WAITING_ACCEPT card, but with FAILED status.
                        Transfert transfert = new Transfert();
                        transfert.setSize(peerTransaction.totalSize);

                        transfert.setId(peerTransaction.id);
                        transfert.setMetaId(peerTransaction.metaId);
                        transfert.setTime(peerTransaction.mtime);
                        transfert.setTransactionStatut(TransactionStatus.FAILED);
                        transfert.setFiles(peerTransaction.fileNames);

                        if(peerTransaction.senderId==InfinitApiManager.getInstance().selfId()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
                        {
                            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
                            for(int i=0; i<DataManager.getInstance().getFileReceivedDatas().size(); i++)
                            {
                                FilesReceivedData fd = DataManager.getInstance().getFileReceivedDatas().get(i);
                                if(fd.getIdTransfert().equals(transfert.getMetaId())&&(fd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId)))
                                {
                                    FileInfinit newItem = new FileInfinit();
                                    newItem.setName(fd.getName());
                                    newItem.setPathData(fd.getPathFile());
                                    filesInfinit.add(newItem);
                                }
                            }

                            if(filesInfinit.size() == 0)
                            {
                                for(String s:peerTransaction.fileNames)
                                {
                                    FileInfinit newItem = new FileInfinit();
                                    newItem.setName(s);
                                    filesInfinit.add(newItem);
                                }
                            }

                            transfert.setFilesInfinit(filesInfinit);

                            transfert.setType(Transfert.TYPE.SEND);
                            if(peerTransaction.recipientId!=0)
                                transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname);
                            transfert.setIdContact(peerTransaction.recipientId);
                            transfert.setTime(System.currentTimeMillis()/1000);
                        }
                        else
                        {

                            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
                            for(String s:peerTransaction.fileNames)
                            {
                                FileInfinit newItem = new FileInfinit();
                                newItem.setName(s);
                                newItem.setPathData(DataManager.getInstance().getPathDownload() + "/" + s);
                                filesInfinit.add(newItem);
                            }
                            transfert.setFilesInfinit(filesInfinit);

                            transfert.setType(Transfert.TYPE.RECEIVE);
                            transfert.setNameContact(InfinitApiManager.getInstance().userById(peerTransaction.senderId).fullname);
                            transfert.setIdContact(peerTransaction.senderId);
                        }

                        if(InfinitApiManager.getInstance().avatar(transfert.getIdContact()).length>0)
                            transfert.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+transfert.getIdContact());

                        transferts.add(0,transfert);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            else
                activityParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
        }
        else if(peerTransaction.status== TransactionStatus.DELETED)
        {
            System.out.println("DELETED -> "+peerTransaction.id);
        }
        else if(peerTransaction.status== TransactionStatus.PAUSED)
        {
            System.out.println("PAUSED -> "+peerTransaction.id);

            for(final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    // Leaving TRANSFERRING ends this card's poller. A later TRANSFERRING event
                    // passes the status check above and starts a new poller.
                    t.setTransactionStatut(TransactionStatus.PAUSED);
                    activityParent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                        }
                    });
                    break;
                }
            }
        }
        else if(peerTransaction.status== TransactionStatus.CLOUD_BUFFERED)
        {
            System.out.println("CLOUD_BUFFERED -> "+peerTransaction.id);

            for(final Transfert t:transferts) {
                if(t.getId()==peerTransaction.id) {
                    // CLOUD_BUFFERED updates the card and calls Utils.refreshDownload before the
                    // redraw.
                    t.setTransactionStatut(TransactionStatus.CLOUD_BUFFERED);
                    Utils.refreshDownload();
                    activityParent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyItemChanged(transferts.indexOf(t));
                        }
                    });
                    break;
                }
            }
        }

        // One-time card for large transfers: more than 5,000,000 bytes, so 5,000,001 qualifies and
        // exactly 5,000,000 does not. The flag is cleared before the 3 s delay, so events arriving
        // during the wait cannot schedule a second card.
        if(DataManager.getInstance().isFirstTransfertCardMore5Mo()&&peerTransaction.totalSize>5000000) {
            DataManager.getInstance().setFirstTransfertCardMore5Mo(false);
            new Timer().schedule(new TimerTask() {
                public void run() {
                    activityParent.runOnUiThread(new Runnable() {
                        public void run() {

                            Transfert t = new Transfert();
                            t.setType(Transfert.TYPE.INFO);
                            t.setInfoMessage("Rest assured! Closing Infinit won't stop your transfer.");
                            t.setIconResourceInfoIcon(R.drawable.home_icon_onboarding_background);
                            t.setBtnInfoActive(false);
                            transferts.add(0, t);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 3000);
        }
        // The next three cards form an else-if chain, so one event adds at most one of them, and
        // each is shown once because its flag is cleared first. This first one applies when this
        // device sends to its own account.
        if(DataManager.getInstance().isFirstTransfertCardToMe()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId())&&peerTransaction.recipientId==InfinitApiManager.getInstance().selfId())
        {
            DataManager.getInstance().setFirstTransfertCardToMe(false);

            new Timer().schedule(new TimerTask() {
                public void run() {
            activityParent.runOnUiThread(new Runnable() {
                        public void run() {
            DataManager.getInstance().setFirstTransfertCardToMe(false);
            Transfert t = new Transfert();
            t.setType(Transfert.TYPE.INFO);
            t.setInfoMessage("Install Infinit on another device to retrieve your file.");
            t.setIconResourceInfoIcon(R.drawable.home_icon_onboarding_self);
            t.setBtnInfoActive(false);
            transferts.add(0, t);
            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 3000);

        }
        else if(DataManager.getInstance().isFirstTransfertCardToInfinit()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId())&&peerTransaction.recipientId!=0&&!InfinitApiManager.getInstance().userById(peerTransaction.recipientId).ghost&&peerTransaction.recipientId!=InfinitApiManager.getInstance().selfId()) {
            DataManager.getInstance().setFirstTransfertCardToInfinit(false);

            new Timer().schedule(new TimerTask() {
                public void run() {
                    activityParent.runOnUiThread(new Runnable() {
                        public void run() {

                            Transfert t = new Transfert();
                            t.setType(Transfert.TYPE.INFO);
                            t.setInfoMessage("We'll let you know when " + InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname + " receives your files.");
                            t.setIconResourceInfoIcon(R.drawable.home_icon_onboarding_sent);
                            t.setBtnInfoActive(false);
                            transferts.add(0, t);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 3000);
        }
        else if (DataManager.getInstance().isFirstTransfertCardToGhost()&&peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId())&&peerTransaction.recipientId!=0&&InfinitApiManager.getInstance().userById(peerTransaction.recipientId).ghost) {
            DataManager.getInstance().setFirstTransfertCardToGhost(false);

                new Timer().schedule(new TimerTask() {
                    public void run() {
                    activityParent.runOnUiThread(new Runnable() {
                            public void run() {

                                        Transfert t = new Transfert();
                                        t.setType(Transfert.TYPE.INFO);
                                        t.setInfoMessage("All set! A message will be sent to " + InfinitApiManager.getInstance().userById(peerTransaction.recipientId).fullname + ".");
                                        t.setIconResourceInfoIcon(R.drawable.home_icon_onboarding_sent);
                                        t.setBtnInfoActive(false);
                                        transferts.add(0, t);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                    }
                }, 3000);
            }
        // Hidden after any event that gets this far. Only onCreateView shows the arrow again.
        activityParent.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fl_arrowBoarding.setVisibility(View.GONE);
            }
        });

            }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The base gets a trailing
     * separator, so "/x/dir2/f" is not inside "/x/dir", and the directory itself does not count as
     * inside. An IOException returns false, which skips that move.
     */
    private static boolean isInsideDirectory(File dir, File candidate) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Updates every card with this contact, without stopping at the first, because several
     * transfers can share a contact. Each card's redraw is posted separately.
     */
    @Override
    public void OnAvatarAvailable(int userID, String path) {
        for(final Transfert t:transferts)
            if(t.getIdContact() == userID) {
                t.setAvatarPath(path);
                activityParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemChanged(transferts.indexOf(t));
                    }
                });
            }
    }

    /**
     * Unregistering stops the manager from calling into this fragment once its views and adapter
     * are gone. It pairs with the registrations in onCreateView.
     */
    @Override
    public void onDestroyView() {
        InfinitApiManager.getInstance().getOnPeerTransactionListeners().remove(this);
        InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        // Rebuilds each card's file list from stored records, matched by transfer metaId and the
        // current user's metaId. The displayed name is the last element of the stored path,
        // falling back to the record's name.
        for(Transfert transfert:transferts) {
            ArrayList<FileInfinit> filesInfinit = new ArrayList<>();
            for (FilesReceivedData fd : DataManager.getInstance().getFileReceivedDatas())
                if (fd.getIdTransfert().equals(transfert.getMetaId()) && (fd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId))) {
                    FileInfinit newItem = new FileInfinit();
                    File file = new File(fd.getPathFile());
                    if (file.getName() != null || fd.getName() != null) {
                        newItem.setName(file.getName() == null ? fd.getName() : file.getName());
                        newItem.setPathData(fd.getPathFile());
                        filesInfinit.add(newItem);
                    }
                }

            // A card with no matching records keeps its current list, such as the predicted paths
            // from onCreateView or the provisional paths of a received card.
            if(filesInfinit.size() != 0)
                transfert.setFilesInfinit(filesInfinit);

        }
        // A full refresh, since any card's file list may have changed.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }


}
