/*
 * Lists the files the current user has received, with a search box, tap-to-open, and a long-press
 * selection mode for deleting or sending several files. RefreshList builds a fresh list on a
 * background thread from two fixed videos in the download directory and from the received-file
 * records. It then installs that list in the adapter and in the shared files field on the UI
 * thread. The search, click and selection handlers all read that field. A refresh runs on view
 * creation, on resume, and when a transaction from another device finishes.
 */
package fragments;

import activities.FileDirectoryActivity;
import activities.FilePictureActivity;
import activities.MainActivity;
import activities.SendSelectPeopleActivity;

import adapters.FilesAdapter;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.FileInfinit;
import classes.FilesReceivedData;

import infinit.android.R;

import io.infinit.PeerTransaction;
import io.infinit.TransactionStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * Implements the peer-transaction callback so that finished incoming transfers can trigger a list
 * refresh.
 */
public class FilesFragment extends Fragment implements InfinitApiManager.OnPeerTransactionListener {

	private MainActivity activityParent;
	private ListView	listViewFiles;
	private EditText 			editTextSearch;
	/**
	 * Each refresh replaces this list rather than editing it, and search adapters hold subsets of
	 * the same FileInfinit objects, so selection flags set through a filtered view are visible
	 * here.
	 */
	private ArrayList<FileInfinit> files = new ArrayList<FileInfinit>();
	private LinearLayout ll_nofile;
	/**
	 * Turned on and off by a long press, and set to false by the cancel button.
	 */
	private boolean isSelectionActive = false;
	private RelativeLayout rl_selection;
	private TextView btnSelectionCancel;
	private ImageView btnSelectionDelete;
	private ImageView btnSelectionSend;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		activityParent = (MainActivity) getActivity();
		
		View view = inflater.inflate(R.layout.fragment_files, container, false);
		
		ll_nofile = (LinearLayout) view.findViewById(R.id.ll_nofile);
		listViewFiles = (ListView) view.findViewById(R.id.listViewFiles);
		listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes whichever adapter is currently set, which may be a filtered
				// search list rather than files.
				FileInfinit file = ((FilesAdapter)listViewFiles.getAdapter()).getItem(position);
				if (file.isSelectable()) {
					file.setSelected(!file.isSelected());
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					// Selections are counted over the full list, so selected items hidden by the
					// current search still count.
					int selected = 0;
					for (FileInfinit f : files) {
						if (f.isSelected())
							selected++;
					}
					// The delete and send buttons are usable only while at least one item is
					// selected; otherwise they are disabled and drawn at half opacity.
					if (selected > 0) {
						btnSelectionDelete.setEnabled(true);
						btnSelectionSend.setEnabled(true);
						btnSelectionDelete.setAlpha(1.0f);
						btnSelectionSend.setAlpha(1.0f);
					}
					else
					{
						btnSelectionDelete.setEnabled(false);
						btnSelectionSend.setEnabled(false);
						btnSelectionDelete.setAlpha(0.5f);
						btnSelectionSend.setAlpha(0.5f);
					}
					return;
				}
				// Pictures and directories open in this app's own activities, while videos and all
				// other files go through a system chooser.
				if (file.getType() == FileInfinit.TYPE.PICTURE)
				{
					startActivity(new Intent(activityParent, FilePictureActivity.class).putExtra("file", file));
				}
				else
				{
					if (file.getType() == FileInfinit.TYPE.VIDEO) {
						// Any exception thrown while launching the chooser shows a toast instead
						// of crashing.
						try {
							activityParent.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file.getPathData())), "video/*"), "Open " + file.getName()));
						} catch (Exception e) {
							Toast.makeText(activityParent, "No App found to open this file!", Toast.LENGTH_SHORT).show();
						}
					}
					else if (file.getType() == FileInfinit.TYPE.DIRECTORY) {
						startActivity(new Intent(activityParent, FileDirectoryActivity.class).putExtra("pathDirectory", file.getPathData()));
					}
					else
					{
						try {
							activityParent.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file.getPathData())), "*/*"), "Open " + file.getName()));
						} catch (Exception e) {
							Toast.makeText(activityParent, "No App found to open this file!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		listViewFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press toggles selection mode. Leaving it makes items unselectable but
				// keeps their selected flags, which are only cleared the next time the mode is
				// entered.
				isSelectionActive = !isSelectionActive;
				if (!isSelectionActive)
				{
					activityParent.showSendButton();
					for (FileInfinit file : files) {
						file.setSelectable(false);
					}
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					
					// Slides the bar down by its own height, which puts it just below its resting
					// place, off screen.
					rl_selection.animate().translationY(rl_selection.getHeight()).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();
				}
				else
				{
					btnSelectionDelete.setEnabled(false);
					btnSelectionSend.setEnabled(false);
					btnSelectionDelete.setAlpha(0.5f);
					btnSelectionSend.setAlpha(0.5f);
					activityParent.hideSendButton();
					for (FileInfinit file : files) {
						file.setSelected(false);
						file.setSelectable(true);
					}
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					
					// Entering the mode clears old selections, makes every item selectable, hides
					// the activity's send button, and slides the bar back to translation 0.
					rl_selection.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();

				}
				// Returning true consumes the long press, so no item click fires after it.
				return true;
			}
		});
		editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
		editTextSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering is a case-insensitive substring match on either the name or the
				// sender, using the US locale. For example, "PDF" matches "report.pdf". Empty text
				// restores the full list.
				if (s.length() != 0)
				{
					ArrayList<FileInfinit> searchFile = new ArrayList<FileInfinit>();
					for (FileInfinit file : files) {
						if (file.getName().toLowerCase(Locale.US).contains(s.toString().toLowerCase(Locale.US)) || file.getSender().toLowerCase(Locale.US).contains(s.toString().toLowerCase(Locale.US)))
						{
							searchFile.add(file);
						}
					}
					
					// A new adapter is built on each change; selection state lives on the items,
					// so it survives filtering.
					listViewFiles.setAdapter(new FilesAdapter(searchFile));
				}
				else
				{
					listViewFiles.setAdapter(new FilesAdapter(files));
				}
			}
		});
		
		rl_selection = (RelativeLayout) view.findViewById(R.id.rl_selection);
		// Hide the selection bar below the screen once its height is known
		rl_selection.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The listener removes itself, so only the first layout pass hides the bar.
				// Without this, later layouts would keep pushing it off screen.
				rl_selection.removeOnLayoutChangeListener(this);
				rl_selection.setTranslationY(rl_selection.getHeight());
			}
		});
		btnSelectionCancel = (TextView) view.findViewById(R.id.btnSelectionCancel);
		btnSelectionCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does the same work as leaving selection mode through a long press.
				activityParent.showSendButton();
				isSelectionActive = false;
				for (FileInfinit file : files) {
					file.setSelectable(false);
				}
				((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
				
				rl_selection.animate().translationY(rl_selection.getHeight()).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();							
			}
		});
		btnSelectionDelete = (ImageView) view.findViewById(R.id.btnSelectionDelete);
		btnSelectionDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every selected path is deleted recursively. The refresh runs asynchronously, so
				// the cancel click below still sees the old list.
				for (int i = 0; i < files.size(); i++) {
					if (files.get(i).isSelected())
						Utils.DeleteRecursive(new File(files.get(i).getPathData()));
				}
				RefreshList();
				btnSelectionCancel.performClick();
			}
		});
		btnSelectionSend = (ImageView) view.findViewById(R.id.btnSelectionSend);
		btnSelectionSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paths are gathered before the cancel click, which changes selectability but not
				// the selected flags.
				ArrayList<String> paths = new ArrayList<String>();
				for (FileInfinit f : files) {
					if (f.isSelected())
						paths.add(f.getPathData());
				}
				btnSelectionCancel.performClick();
				
				activityParent.startActivity(new Intent(activityParent, SendSelectPeopleActivity.class).putStringArrayListExtra("paths", paths));
			}
		});
		RefreshList();
		
		return view;
	}
	
	public void RefreshList()
	{
		// Each call starts its own thread. When refreshes overlap, each posts its own result, and
		// whichever finishes last is shown.
		new Thread()
		{
			public void run() {
				// This local list is filled off the UI thread.
				final ArrayList<FileInfinit> loadedFiles = new ArrayList<FileInfinit>();
				
				// The path is the download directory string followed directly by the file name,
				// with no separator inserted between them.
				File fileSelf = new File(DataManager.getInstance().getPathDownload() + "How To Send To Self.mp4");
				if (fileSelf.exists())
				{
					FileInfinit howtoSendSelf = new FileInfinit();
					howtoSendSelf.setName("How to Send To Self");
					howtoSendSelf.setType(FileInfinit.TYPE.VIDEO);
					howtoSendSelf.setPathData(fileSelf.getAbsolutePath());
					howtoSendSelf.setSender("Infinit");
					howtoSendSelf.setSize(Utils.sizeToString(Utils.fileSize(fileSelf)));
					
					loadedFiles.add(howtoSendSelf);
				}
				
				File fileSomeone = new File(DataManager.getInstance().getPathDownload() + "How To Send To Someone.mp4");
				if (fileSomeone.exists())
				{
					FileInfinit howtoSendSomeone = new FileInfinit();
					howtoSendSomeone.setName("How to Send To Someone");
					howtoSendSomeone.setType(FileInfinit.TYPE.VIDEO);
					howtoSendSomeone.setPathData(fileSomeone.getAbsolutePath());
					howtoSendSomeone.setSender("Infinit");
					howtoSendSomeone.setSize(Utils.sizeToString(Utils.fileSize(fileSomeone)));
					
					loadedFiles.add(howtoSendSomeone);
				}
				
				
				
				// A record is kept only if it belongs to the current user (its user meta id
				// matches the self user's), is of type RECEIVED, and its file still exists on
				// disk.
				for (int i = 0; i < DataManager.getInstance().getFileReceivedDatas().size(); i++)
				{
					FilesReceivedData frd = DataManager.getInstance().getFileReceivedDatas().get(i);
		    		
		    		if (frd.getMetaIdUser().equals(InfinitApiManager.getInstance().userById((int) InfinitApiManager.getInstance().selfId()).metaId) && frd.getType() == FilesReceivedData.TYPE.RECEIVED)
		    		{
		    			File file = new File(frd.getPathFile());
		    			if (file.exists())
		    			{
		    				FileInfinit newItem = new FileInfinit();
		    				newItem.setName(file.getName());
		    				newItem.setPathData(frd.getPathFile());
		    				// The sender's display name is looked up by the sender's meta id.
		    				// Unlike the two videos above, these items get no type set here.
		    				newItem.setSender(InfinitApiManager.getInstance().userByMetaId(frd.getMetaIdSender()).fullname);
		    				newItem.setSize(Utils.sizeToString(Utils.fileSize(file)));
		    				loadedFiles.add(newItem);
		    			}
		    		}
				}
				activityParent.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The adapter and the files field are swapped on the UI thread, so
						// handlers never see a half-built list.
						listViewFiles.setAdapter(new FilesAdapter(loadedFiles));
						ll_nofile.setVisibility((loadedFiles.size() > 0)?View.GONE:View.VISIBLE);
						files = loadedFiles;
						// Setting the text to itself fires afterTextChanged, which reapplies any
						// active search to the new list and replaces the unfiltered adapter set
						// just above.
						editTextSearch.setText(editTextSearch.getText());
					}
				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		// The list refreshes before the superclass resume runs.
		RefreshList();
		super.onResume();
	}

	@Override
	public void OnPeerTransaction(PeerTransaction peerTransaction) {
		// Transactions sent from this device are ignored, and only those with status FINISHED
		// cause a refresh.
		if (!peerTransaction.senderDeviceId.equals(InfinitApiManager.getInstance().selfDeviceId()))
		{
			if (peerTransaction.status == TransactionStatus.FINISHED)
			{		
				// RefreshList is posted to the UI thread and then starts its own background thread
				// for the loading.
				activityParent.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						RefreshList();
					}
				});
			}
		}
	}
}
