/*
 * Lists the entries of the directory passed as "pathDirectory" and rebuilds the list from disk on
 * every resume. A tap opens an entry by type: pictures in FilePictureActivity, videos and other
 * files through a chooser, subdirectories in a new instance of this activity. A long press toggles
 * selection mode. Selection mode slides the bottom bar in and makes every entry selectable, so
 * taps toggle selection. Delete removes the selected entries from disk; send passes their paths to
 * SendSelectPeopleActivity. Both finish by clicking cancel programmatically, which leaves
 * selection mode and slides the bar out.
 */
package activities;

import adapters.FilesAdapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.FileInfinit;

import infinit.android.R;

import java.io.File;
import java.util.ArrayList;

import utils.Utils;

public class FileDirectoryActivity extends Activity
{
	/**
	 * Shared by the adapter and every handler. Refresh clears and refills this same list, then
	 * wraps it in a new adapter.
	 */
	private ArrayList<FileInfinit> files = new ArrayList<FileInfinit>();
	
	// Views
	private TextView btnBack;
	private ListView listViewFiles;
	private TextView title;
	private RelativeLayout rl_selection;
	private TextView btnSelectionCancel;
	private ImageView btnSelectionDelete;
	private ImageView btnSelectionSend;
	
	/**
	 * Flipped by a long press and reset to false by cancel.
	 */
	private boolean isSelectionActive = false;
	
	private String path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_directory);
		
		path = getIntent().getExtras().getString("pathDirectory");
		
		btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		title = (TextView) findViewById(R.id.title);
		
		listViewFiles = (ListView) findViewById(R.id.listViewFiles);
		listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
			{
				FileInfinit file = ((FilesAdapter)listViewFiles.getAdapter()).getItem(position);
				if (file.isSelectable()) {
					file.setSelected(!file.isSelected());
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					// The count is recomputed over all files on every tap. Example: select two,
					// deselect one, and 1 remains, so both buttons stay enabled at full opacity.
					// At zero they are disabled and dimmed to 0.5.
					int nbSelected = 0;
					for (FileInfinit f : files) {
						if (f.isSelected()) {
							nbSelected++;
						}
					}
					if (nbSelected > 0) {
						btnSelectionDelete.setEnabled(true);
						btnSelectionSend.setEnabled(true);
						btnSelectionDelete.setAlpha(1f);
						btnSelectionSend.setAlpha(1f);
					} else {
						btnSelectionDelete.setEnabled(false);
						btnSelectionSend.setEnabled(false);
						btnSelectionDelete.setAlpha(0.5f);
						btnSelectionSend.setAlpha(0.5f);
					}
				} else {
					// Outside selection mode a tap opens the entry instead of selecting it.
					if (file.getType() == FileInfinit.TYPE.PICTURE) {
						startActivity(new Intent(FileDirectoryActivity.this,FilePictureActivity.class).putExtra("file",file));
					} else if (file.getType() == FileInfinit.TYPE.VIDEO) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// If starting the chooser throws, a toast is shown instead.
						try {
							FileDirectoryActivity.this.startActivity(Intent.createChooser(intent.setDataAndType(Uri.fromFile(new File(file.getPathData())),"video/*"), "Open "+file.getName()));
						} catch (Exception e) {
							Toast.makeText(FileDirectoryActivity.this, "No App found to open this file!", Toast.LENGTH_SHORT).show();
						}
					} else if (file.getType() == FileInfinit.TYPE.DIRECTORY) {
						// Each subdirectory opens a new instance of this activity, so Back returns
						// to the parent listing.
						startActivity(new Intent(FileDirectoryActivity.this,FileDirectoryActivity.class).putExtra("pathDirectory",file.getPathData()));
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						try {
							FileDirectoryActivity.this.startActivity(Intent.createChooser(intent.setDataAndType(Uri.fromFile(new File(file.getPathData())),"*/*"), "Open "+file.getName()));
						} catch (Exception e) {
							Toast.makeText(FileDirectoryActivity.this, "No App found to open this file!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		listViewFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press on any row toggles the mode but does not select that row. Leaving
				// clears only the selectable flag. Entering also clears every previous selection
				// and disables both buttons until something is picked.
				isSelectionActive = !isSelectionActive;
				if (!isSelectionActive) {
					for (FileInfinit file : files) {
						file.setSelectable(false);
					}
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					rl_selection.animate()
					.translationY(rl_selection.getHeight())
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(300)
					.start();
				} else {
					btnSelectionDelete.setEnabled(false);
					btnSelectionSend.setEnabled(false);
					btnSelectionDelete.setAlpha(0.5f);
					btnSelectionSend.setAlpha(0.5f);
					for (FileInfinit file : files) {
						file.setSelected(false);
						file.setSelectable(true);
					}
					((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
					rl_selection.animate()
					.translationY(0)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(300)
					.start();
				}
				return true;
			}
		});
		
		rl_selection = (RelativeLayout) findViewById(R.id.rl_selection);
		// After the first layout the bar's height is known, so it is moved down by exactly that
		// height, off screen. The listener removes itself so later layouts do not hide the bar
		// while selection mode shows it.
		rl_selection.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				rl_selection.removeOnLayoutChangeListener(this);
				rl_selection.setTranslationY(rl_selection.getHeight());
			}
		});
		
		btnSelectionCancel = (TextView) findViewById(R.id.btnSelectionCancel);
		btnSelectionCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same exit as a long press. Delete and send reuse it through performClick.
				isSelectionActive = false;
				for (FileInfinit file : files) {
					file.setSelectable(false);
				}
				((FilesAdapter)listViewFiles.getAdapter()).notifyDataSetChanged();
				rl_selection.animate()
				.translationY(rl_selection.getHeight())
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(300)
				.start();
			}
		});
		
		btnSelectionDelete = (ImageView) findViewById(R.id.btnSelectionDelete);
		btnSelectionDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Selected entries are deleted recursively, then Refresh rebuilds the list from
				// disk before cancel hides the bar.
				for (int i = 0; i < files.size(); i++) {
					if (files.get(i).isSelected()) {
						Utils.DeleteRecursive(new File(files.get(i).getPathData()));
					}
				}
				Refresh();
				btnSelectionCancel.performClick();
			}
		});
		
		btnSelectionSend = (ImageView) findViewById(R.id.btnSelectionSend);
		btnSelectionSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Paths are collected before cancel runs; cancel hides the bar and then the chosen
				// paths go out as the "paths" extra.
				ArrayList<String> paths = new ArrayList<String>();
				for (FileInfinit f : files) {
					if (f.isSelected()) {
						paths.add(f.getPathData());
					}
				}
				btnSelectionCancel.performClick();
				startActivity(new Intent(FileDirectoryActivity.this,SendSelectPeopleActivity.class).putStringArrayListExtra("paths", paths));
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		// Rebuilding on every resume picks up changes made on other screens, such as deletions in
		// a subdirectory.
		Refresh();
		super.onResume();
	}
	
	/**
	 * Refresh creates one new FileInfinit per entry, holding its name, absolute path and formatted
	 * size; the type is not set here. Any exception, for example listFiles returning null for an
	 * unreadable or missing path, is swallowed. The list then keeps only the entries added before
	 * the failure, and the title counts them, for example "0 files".
	 */
	private void Refresh() {
		files.clear();
		try {
			File directory = new File(path);
			for (File f : directory.listFiles()) {
				FileInfinit fi = new FileInfinit();
				fi.setName(f.getName());
				fi.setPathData(f.getAbsolutePath());
				fi.setSize(Utils.sizeToString(Utils.fileSize(f)));
				files.add(fi);
			}
		} catch (Exception e) {
		}
		listViewFiles.setAdapter(new FilesAdapter(files));
		title.setText(""+files.size()+" files");
	}
}
