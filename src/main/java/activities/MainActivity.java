package activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fragments.ContactsFragment;
import fragments.FilesFragment;
import fragments.HomeFragment;
import fragments.SettingsFragment;

import infinit.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * Main screen: the Home, Files, Contacts and Settings tabs and the floating send button. Only one
 * instance lives at a time (launchMode singleTask), reachable through getInstance().
 */
public class MainActivity extends Activity
{
	private static MainActivity instance = null;
	
	// Views
	private TextView tabHome;
	private TextView tabFiles;
	private TextView tabContacts;
	private TextView tabSettings;
	private TextView btnSendFiles;
	
	// Fragments, all added once and then only shown or hidden
	private HomeFragment homeFragment;
	private FilesFragment filesFragment;
	private ContactsFragment contactsFragment;
	private SettingsFragment settingsFragment;
	
	/**
	 * True while the activity is not in front: before the first onResume and from onPause to the
	 * next onResume.
	 */
	private boolean isPause = true;
	
	/**
	 * The running MainActivity, or null when none exists.
	 */
	public static MainActivity getInstance()
	{
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		
		// After a recreation the fragment manager has restored the four fragments itself.
		homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag("home");
		filesFragment = (FilesFragment) getFragmentManager().findFragmentByTag("files");
		contactsFragment = (ContactsFragment) getFragmentManager().findFragmentByTag("contacts");
		settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
			filesFragment = new FilesFragment();
			contactsFragment = new ContactsFragment();
			settingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
				.add(R.id.mainContainer, homeFragment, "home")
				.add(R.id.mainContainer, filesFragment, "files")
				.add(R.id.mainContainer, contactsFragment, "contacts")
				.add(R.id.mainContainer, settingsFragment, "settings")
				.commit();
		}
		
		tabHome = (TextView) findViewById(R.id.tabHome);
		tabHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goHome();
			}
		});
		tabFiles = (TextView) findViewById(R.id.tabFiles);
		tabFiles.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goFiles();
			}
		});
		tabContacts = (TextView) findViewById(R.id.tabContacts);
		tabContacts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTab(contactsFragment, tabContacts);
			}
		});
		tabSettings = (TextView) findViewById(R.id.tabSettings);
		tabSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTab(settingsFragment, tabSettings);
			}
		});
		
		btnSendFiles = (TextView) findViewById(R.id.btnSendFiles);
		btnSendFiles.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, SendPickPicturesActivity.class));
			}
		});
		
		// The screen always starts on Home, which also covers the "fromSendView" extra.
		goHome();
		
		// On a cold start SplashActivity queues shared files before starting this activity and
		// never asks for them to be sent.
		sendPendingFiles();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Registered here, once the fragment's view (and its activityParent) exists.
		InfinitApiManager.getInstance().getOnPeerTransactionListeners().add(filesFragment);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// SendSelectPeopleActivity brings this activity back with CLEAR_TOP after a send.
		if (intent.getBooleanExtra("fromSendView", false)) {
			goHome();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isPause = false;
	}
	
	@Override
	protected void onPause()
	{
		isPause = true;
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		InfinitApiManager.getInstance().getOnPeerTransactionListeners().remove(filesFragment);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	public boolean isPause()
	{
		return isPause;
	}
	
	public void goHome()
	{
		showTab(homeFragment, tabHome);
	}
	
	public void goFiles()
	{
		showTab(filesFragment, tabFiles);
	}
	
	/**
	 * Shows one fragment and hides the three others. It may be called while another activity is
	 * in front and this one's state is already saved, hence commitAllowingStateLoss.
	 */
	private void showTab(Fragment fragment, TextView tab)
	{
		getFragmentManager().beginTransaction()
			.hide(homeFragment)
			.hide(filesFragment)
			.hide(contactsFragment)
			.hide(settingsFragment)
			.show(fragment)
			.commitAllowingStateLoss();
		
		for (TextView t : new TextView[] { tabHome, tabFiles, tabContacts, tabSettings }) {
			t.setSelected(t == tab);
			t.setAlpha(t == tab ? 1.0f : 0.4f);
		}
	}
	
	public void RefreshContactsFragment()
	{
		contactsFragment.refreshList();
	}
	
	public void RefreshFilesFragment()
	{
		filesFragment.RefreshList();
	}
	
	public void showSendButton()
	{
		btnSendFiles.setVisibility(View.VISIBLE);
	}
	
	public void hideSendButton()
	{
		btnSendFiles.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the recipient picker with the paths SplashActivity queued from a share, and starts a
	 * new, empty queue. Does nothing when the queue is empty.
	 */
	public void sendPendingFiles()
	{
		ArrayList<String> paths = DataManager.getInstance().getPathsToSend();
		if (!paths.isEmpty()) {
			DataManager.getInstance().setPathsToSend(new ArrayList<String>());
			startActivity(new Intent(this, SendSelectPeopleActivity.class).putStringArrayListExtra("paths", paths));
		}
	}
	
	/**
	 * Results of the camera (request 0) and gallery (request 1) intents that SettingsFragment
	 * starts on this activity to change the avatar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 0) {
			// The camera hands back only a small bitmap, which updateAvatar needs as a file.
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			File file = new File(DataManager.getInstance().getPathTemp(), "avatar.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				settingsFragment.updateAvatar(file.getPath());
			} catch (IOException e) {
				// The avatar simply stays as it was.
			}
		} else if (requestCode == 1) {
			settingsFragment.updateAvatar(Utils.getPath(this, data.getData()));
		}
	}
}
