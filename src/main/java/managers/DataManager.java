/*
 * Holds app-wide local state for the signed-in user as a lazily created singleton. Construction
 * loads the received-file records from a serialized file in private storage, then loads each
 * onboarding flag and counter from the SharedPreferences file named after the current user's
 * email, writing defaults where keys are missing. It also empties and recreates the avatar, log
 * and temp folders, ensures the public download folder exists, and copies two tutorial videos into
 * it. Afterwards each setter updates its field and commits it to that same preferences file, so
 * values survive restarts; the paths-to-send list lives in memory only.
 */
package managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import app.App;

import classes.FilesReceivedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import utils.Utils;

public class DataManager 
{
	/**
	 * Created on the first getInstance call; newInstance replaces it, which re-runs every
	 * constructor step.
	 */
	private static DataManager instance = null;
	/**
	 * These static paths are built once when the class loads, from the app context, so
	 * App.getContext() must already return a context by then. Each ends with a slash so callers
	 * can append file names.
	 */
	private static final String pathAvatars = App.getContext().getExternalFilesDir(null) + "/Avatars/";
	private static final String pathLogs = App.getContext().getExternalFilesDir(null) + "/Logs/";
	private static final String pathTemp = App.getContext().getExternalFilesDir(null) + "/Temp/";
	/**
	 * Public Downloads subfolder; unlike the other three folders, it is never emptied by the
	 * constructor.
	 */
	private static final String pathDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/Infinit/";
	/**
	 * App-private directory whose file named datas holds the serialized received-file list.
	 */
	private static final File filePrivate = App.getContext().getDir("filesReceives", Context.MODE_PRIVATE);
	/**
	 * Static, so the list outlives a newInstance call; the constructor replaces it only when the
	 * datas file exists and reads back.
	 */
	private static ArrayList<FilesReceivedData> filesReceivedDatas = new ArrayList<FilesReceivedData>();
	/**
	 * Held in memory only: nothing here saves or restores it.
	 */
	private static ArrayList<String> pathsToSend = new ArrayList<String>();
	/**
	 * Each of these fields mirrors one key in the per-user preferences and is loaded by the
	 * constructor, which overwrites the defaults given here.
	 */
	private int sizeLimitNonWifi = 0;
	private boolean firstSendToMe = true;
	private boolean firstLogin = true;
	private boolean firstTransaction = true;
	private boolean firstTransfertCardToMe = true;
	private boolean firstTransfertCardToGhost = true;
	private boolean firstTransfertCardToInfinit = true;
	private boolean firstTransfertCardMore5Mo = true;
	private int nbrTransactions = 0;

	private DataManager()
	{
		try
		{
			// Any failure while reading, including a stored object that is not an ArrayList, is
			// swallowed and leaves the current list in place.
			File file = new File(filePrivate + "/datas");
			if (file.exists())
			{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filePrivate + "/datas"));
				filesReceivedDatas = (ArrayList<FilesReceivedData>) ois.readObject();
				ois.close();
			}
		}
		catch (Exception e)
		{
		}

		// The preferences file name is the current user's email, so settings are per account. When
		// a key is missing, the setter is called with the default, which also writes it, so
		// afterwards every key exists; when the key is present, the read value also goes through
		// the setter and is written back unchanged.
		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("sizeLimitNonWifi"))
		{
			setSizeLimitNonWifi(0);
		}
		else
		{
			setSizeLimitNonWifi(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getInt("sizeLimitNonWifi", 0));
		}

		// Stored under the key firstSendTome, spelled differently from the field. The reads and
		// the setter use that same spelling, and existing saved values depend on it.
		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstSendTome"))
		{
			setFirstSendToMe(true);
		}
		else
		{
			setFirstSendToMe(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstSendTome", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstLogin"))
		{
			setFirstLogin(true);
		}
		else
		{
			setFirstLogin(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstLogin", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstTransaction"))
		{
			setFirstTransaction(true);
		}
		else
		{
			setFirstTransaction(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstTransaction", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstTransfertCardToMe"))
		{
			setFirstTransfertCardToMe(true);
		}
		else
		{
			setFirstTransfertCardToMe(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstTransfertCardToMe", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstTransfertCardToGhost"))
		{
			setFirstTransfertCardToGhost(true);
		}
		else
		{
			setFirstTransfertCardToGhost(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstTransfertCardToGhost", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstTransfertCardToInfinit"))
		{
			setFirstTransfertCardToInfinit(true);
		}
		else
		{
			setFirstTransfertCardToInfinit(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstTransfertCardToInfinit", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("firstTransfertCardMore5Mo"))
		{
			setFirstTransfertCardMore5Mo(true);
		}
		else
		{
			setFirstTransfertCardMore5Mo(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getBoolean("firstTransfertCardMore5Mo", true));
		}

		if (!App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).contains("nbrTransactions"))
		{
			setNbrTransactions(0);
		}
		else
		{
			setNbrTransactions(App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE).getInt("nbrTransactions", 0));
		}

		// Avatars, logs and temp files are deleted and their folders recreated on every
		// construction, so nothing in them survives a new instance; mkdirs also creates missing
		// parent folders.
		File fileAvatarsDirectory = new File(pathAvatars);
		Utils.DeleteRecursive(fileAvatarsDirectory);
		if (!fileAvatarsDirectory.exists())
		{
			fileAvatarsDirectory.mkdirs();
		}

		File fileLogsDirectory = new File(pathLogs);
		Utils.DeleteRecursive(fileLogsDirectory);
		if (!fileLogsDirectory.exists())
		{
			fileLogsDirectory.mkdirs();
		}

		File fileTempDirectory = new File(pathTemp);
		Utils.DeleteRecursive(fileTempDirectory);
		if (!fileTempDirectory.exists())
		{
			fileTempDirectory.mkdirs();
		}

		// Existing downloads are kept; the folder is only created when absent.
		File fileDownloadDirectory = new File(pathDownload);
		if (!fileDownloadDirectory.exists())
		{
			fileDownloadDirectory.mkdirs();
		}

		// Copy the tutorial videos from the assets into the download folder
		File fileAssets = new File(pathDownload + "How To Send To Self.mp4");
		// Copied only when the target is missing. The asset is read into a buffer sized by
		// available() with a single read, then written out whole; errors are swallowed, so the
		// constructor carries on without the video.
		if (!fileAssets.exists())
		{
			try
			{
				AssetManager am = App.getContext().getAssets();
				InputStream is = am.open("videos/How To Send To Self.mp4");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				FileOutputStream fos = new FileOutputStream(fileAssets);
				fos.write(buffer);
				fos.close();
			}
			catch (Exception e)
			{
			}
		}

		// Same copy steps for the second tutorial video.
		fileAssets = new File(pathDownload + "How To Send To Someone.mp4");
		if (!fileAssets.exists())
		{
			try
			{
				AssetManager am = App.getContext().getAssets();
				InputStream is = am.open("videos/How To Send To Someone.mp4");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				FileOutputStream fos = new FileOutputStream(fileAssets);
				fos.write(buffer);
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The first call runs all the constructor work, including disk and asset I/O, on the calling
	 * thread.
	 */
	public static DataManager getInstance()
	{
		return instance == null ? instance = new DataManager() : instance;
	}

	/**
	 * Builds a fresh instance unconditionally. It reloads preferences for whatever email selfEmail
	 * now returns and clears the avatar, log and temp folders again.
	 */
	public static void newInstance()
	{
		instance = new DataManager();
	}

	/**
	 * Appends the record and rewrites the whole datas file, so the list on disk matches memory
	 * after each add.
	 */
	public void addFileReceiveData(FilesReceivedData frd)
	{
		filesReceivedDatas.add(frd);
		saveFilesReceivedData();
	}

	/**
	 * Serializes the full list over the previous file. Every element must be Serializable, and any
	 * I/O or serialization error is swallowed, so callers get no sign of failure.
	 */
	public void saveFilesReceivedData()
	{
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filePrivate + "/datas"));
			oos.writeObject(filesReceivedDatas);
			oos.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the live list; changes made through it reach disk only when saveFilesReceivedData
	 * runs.
	 */
	public ArrayList<FilesReceivedData> getFileReceivedDatas()
	{
		return filesReceivedDatas;
	}

	public String getAvatarsDirectory()
	{
		return pathAvatars;
	}

	public String getLogsDirectory()
	{
		return pathLogs;
	}

	public int getSizeLimitNonWifi()
	{
		return sizeLimitNonWifi;
	}

	/**
	 * Like every setter below, updates the field and then commits synchronously to the per-user
	 * preferences file, so it does disk I/O on the calling thread.
	 */
	public void setSizeLimitNonWifi(int sizeLimitNonWifi)
	{
		this.sizeLimitNonWifi = sizeLimitNonWifi;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putInt("sizeLimitNonWifi", sizeLimitNonWifi);

		editor.commit();
	}

	public String getPathTemp()
	{
		return pathTemp;
	}

	public boolean isFirstSendToMe()
	{
		return firstSendToMe;
	}

	public void setFirstSendToMe(boolean firstSendToMe)
	{
		this.firstSendToMe = firstSendToMe;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstSendTome", firstSendToMe);

		editor.commit();
	}

	public boolean isFirstLogin()
	{
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin)
	{
		this.firstLogin = firstLogin;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstLogin", firstLogin);

		editor.commit();
	}

	public String getPathDownload()
	{
		return pathDownload;
	}

	/**
	 * Live reference to the shared static list, not a copy.
	 */
	public ArrayList<String> getPathsToSend()
	{
		return pathsToSend;
	}

	/**
	 * Replaces the static list itself, so the change affects every instance and is not persisted.
	 */
	public void setPathsToSend(ArrayList<String> pathsToSend)
	{
		DataManager.pathsToSend = pathsToSend;
	}

	public boolean isFirstTransaction()
	{
		return firstTransaction;
	}

	public void setFirstTransaction(boolean firstTransaction)
	{
		this.firstTransaction = firstTransaction;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstTransaction", firstTransaction);

		editor.commit();
	}

	public void setFirstTransfertCardToMe(boolean firstTransfertCardToMe)
	{
		this.firstTransfertCardToMe = firstTransfertCardToMe;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstTransfertCardToMe", firstTransfertCardToMe);

		editor.commit();
	}

	public void setFirstTransfertCardToGhost(boolean firstTransfertCardToGhost)
	{
		this.firstTransfertCardToGhost = firstTransfertCardToGhost;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstTransfertCardToGhost", firstTransfertCardToGhost);

		editor.commit();
	}

	public void setFirstTransfertCardToInfinit(boolean firstTransfertCardToInfinit)
	{
		this.firstTransfertCardToInfinit = firstTransfertCardToInfinit;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstTransfertCardToInfinit", firstTransfertCardToInfinit);

		editor.commit();
	}

	public void setFirstTransfertCardMore5Mo(boolean firstTransfertCardMore5Mo)
	{
		this.firstTransfertCardMore5Mo = firstTransfertCardMore5Mo;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putBoolean("firstTransfertCardMore5Mo", firstTransfertCardMore5Mo);

		editor.commit();
	}

	/**
	 * Callers pass the new total; the stored value is replaced, not added to.
	 */
	public void setNbrTransactions(int nbrTransactions)
	{
		this.nbrTransactions = nbrTransactions;

		SharedPreferences configUser = App.getContext().getSharedPreferences(InfinitApiManager.getInstance().selfEmail(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configUser.edit();
		editor.putInt("nbrTransactions", nbrTransactions);

		editor.commit();

	}

	public boolean isFirstTransfertCardToMe()
	{
		return firstTransfertCardToMe;
	}

	public int getNbrTransactions()
	{
		return nbrTransactions;
	}

	public boolean isFirstTransfertCardMore5Mo()
	{
		return firstTransfertCardMore5Mo;
	}

	public boolean isFirstTransfertCardToGhost()
	{
		return firstTransfertCardToGhost;
	}

	public boolean isFirstTransfertCardToInfinit()
	{
		return firstTransfertCardToInfinit;
	}
}
