/*
 * Singleton built on the Infinit State binding. Its first getInstance call creates the download,
 * config and temp directories under the app's external files directory, points TMPDIR and the log
 * file there, initializes the state and starts a timer that calls poll() every 500 ms. The
 * connection, peer transaction, link and avatar callbacks are passed on to four listener lists,
 * which callers fill through the live ArrayLists the getters return; null entries are pruned while
 * dispatching. Each report of a live connection also runs processArgs on the static args array.
 */
package managers;

import android.util.Log;

import app.App;

import io.infinit.LinkTransaction;
import io.infinit.NetInterface;
import io.infinit.PeerTransaction;
import io.infinit.State;
import io.infinit.User;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InfinitApiManager extends State {
  public interface OnLinkTransactionListener {
    void OnLinkTransaction(LinkTransaction linkTransaction);
  }
  public interface OnPeerTransactionListener {
    void OnPeerTransaction(PeerTransaction peerTransaction);
  }
  public interface OnConnectionListener {
    void OnConnectionChanged(boolean status);
  }
  public interface OnAvatarAvailableListener {
    void OnAvatarAvailable(int id, String path);
  }

  private static final int POLL_PERIOD_MILLISECONDS = 500;

  /**
   * Live lists handed out by the getters, so callers register and unregister by changing them
   * directly; dispatch loops skip and remove any null entry.
   */
  private ArrayList<OnLinkTransactionListener> onLinkTransactionListeners;
  private ArrayList<OnPeerTransactionListener> onPeerTransactionListeners;
  private ArrayList<OnConnectionListener> onConnectionListeners;
  private ArrayList<OnAvatarAvailableListener> onAvatarAvailableListeners;

  /**
   * Starts empty and is only ever reset to empty in processArgs, so while it holds fewer than
   * three entries processArgs does nothing.
   */
  private static String[] args = new String[]{};

  private static String downloadDir;
  private static final String persistentConfigDir;
  private static final String nonPersistentConfigDir;
  private static final String tempDir;
  private static InfinitApiManager instance;

  static {
    // Each path is the File from getExternalFilesDir(null) turned into a string and suffixed, e.g.
    // "<files>/Download" or "<files>/Infinit/Temp".
    downloadDir = App.getContext().getExternalFilesDir(null) + "/Download";
    persistentConfigDir = App.getContext().getExternalFilesDir(null) + "/Infinit/PersistentConfigDir";
    nonPersistentConfigDir = App.getContext().getExternalFilesDir(null) + "/Infinit/NonPersistentConfigDir";
    tempDir = App.getContext().getExternalFilesDir(null) + "/Infinit/Temp";
  }

  public ArrayList<OnAvatarAvailableListener> getOnAvatarAvailableListeners() {
    return onAvatarAvailableListeners;
  }

  /**
   * The first call runs the constructor, which creates directories, initializes the state and
   * starts polling; later calls return that same object.
   */
  public static InfinitApiManager getInstance() {
    if (instance == null)
      instance = new InfinitApiManager();
    return instance;
  }

  private InfinitApiManager() {
    onAvatarAvailableListeners = new ArrayList<OnAvatarAvailableListener>();
    onLinkTransactionListeners = new ArrayList<OnLinkTransactionListener>();
    onPeerTransactionListeners = new ArrayList<OnPeerTransactionListener>();
    onConnectionListeners = new ArrayList<OnConnectionListener>();

    // Each directory is created if missing; a failure logs and returns early, so setenv,
    // initialize and the poll timer are all skipped and the instance keeps empty listener lists
    // but never polls.
    File fileDownloadDir = new File(downloadDir);

    if (!fileDownloadDir.exists()) {
      if (!fileDownloadDir.mkdirs()) {
        Log.e("InfinitApiManager", "Unpossible to create or access to the DownloadDir directory !");
        return;
      }
    }

    File filePersistentConfigDir = new File(persistentConfigDir);

    if (!filePersistentConfigDir.exists()) {
      if (!filePersistentConfigDir.mkdirs()) {
        Log.e("InfinitApiManager", "Unpossible to create or access to the PersistentConfigDir directory !");
        return;
      }
    }

    File fileNonPersistentConfigDir = new File(nonPersistentConfigDir);

    if (!fileNonPersistentConfigDir.exists()) {
      if (!fileNonPersistentConfigDir.mkdirs()) {
        Log.e("InfinitApiManager", "Unpossible to create or access to the NonPersistentConfigDir directory !");
        return;
      }
    }

    File fileTemp = new File(tempDir);

    if (!fileTemp.exists()) {
      if (!fileTemp.mkdirs()) {
        Log.e("InfinitApiManager", "Unpossible to create or access to the TempDir directory !");
        return;
      }
    }

    // Set before initialize so both variables are already in place when the state starts up.
    setenv("TMPDIR", tempDir);
    setenv("INFINIT_LOG_FILE", persistentConfigDir + "/state.log");

    initialize(true, downloadDir, persistentConfigDir, nonPersistentConfigDir, true, 0);

    // schedule(task, 0, period) is fixed-delay: the first poll runs at once, then poll() runs on
    // the Timer's own thread about every 500 ms; the timer is never cancelled here.
    final Timer pollTimer = new Timer();
    pollTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        poll();
      }
    }, 0, POLL_PERIOD_MILLISECONDS);
  }

  /**
   * Delete file or directory recursively
   *
   * @param fileOrDirectory
   */
  void DeleteRecursive(File fileOrDirectory) {
    // Children are deleted first so each directory is empty by the time delete is called on it;
    // delete's result is ignored.
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        DeleteRecursive(child);
      }
    }
    fileOrDirectory.delete();
  }

  @Override
  public void onCritical() {
    System.out.print("CRITICAL");
  }

  @Override
  public void onUpdateUser(User user) {
    System.err.printf("new/updated user %s\n", user.id);
  }

  @Override
  public void onDeletedSwagger(int id) {
    System.err.printf("delete swagger %s\n", id);
  }

  @Override
  public void onDeletedFavorite(int user_id) {
    System.err.printf("delete favorite %s\n", user_id);
  }

  @Override
  public void onUserStatus(int id, boolean status) {
    System.err.printf("user status %s %s\n", id, status);
  }

  @Override
  public void onAvatarAvailable(int id) {
    try {
      // The id is appended straight onto the avatars directory string, e.g. id 42 gives
      // "<avatarsDir>42".
      File pictureFile = new File(DataManager.getInstance().getAvatarsDirectory() + id);
      // Removing an old copy lets createNewFile succeed, so the bytes are rewritten on every
      // update.
      if (pictureFile.exists())
        pictureFile.delete();
      if (pictureFile.createNewFile()) {  // If you created the file :D

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));

        // Bytes come from the state's avatar(id); if createNewFile returned false this write is
        // skipped but listeners are still told the path.
        bos.write(InfinitApiManager.getInstance().avatar(id));
        bos.flush();
        bos.close();
      }
      // Removing a null at i shifts the next listener into slot i; the i-- makes the loop revisit
      // that slot. With [A, null, B], B moves to index 1 and is still called.
      for (int i = 0; i < onAvatarAvailableListeners.size(); ++i) {
        OnAvatarAvailableListener listener = onAvatarAvailableListeners.get(i);
        if (listener != null)
          listener.OnAvatarAvailable(id, pictureFile.getAbsolutePath());
        else
          onAvatarAvailableListeners.remove(i--);
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void onConnection(boolean connected, boolean trying, String lastError) {
    System.err.printf("connection connected=%s retry=%s error=%s\n", connected, trying, lastError);
    // Runs on every connected report, whether or not a retry is also flagged.
    if (connected)
      processArgs();
    // While a retry is in progress listeners hear nothing, so they only see settled states.
    if (trying)
      return;

    for (int i = 0; i < onConnectionListeners.size(); ++i) {
      OnConnectionListener listener = onConnectionListeners.get(i);
      if (listener != null)
        listener.OnConnectionChanged(connected);
      else
        onConnectionListeners.remove(i--);
    }
  }

  @Override
  public void onPeerTransaction(PeerTransaction transaction) {
    // The sender lookup is used only for the log line.
    User u = userById(transaction.senderId);
    System.err.printf("Peer transaction from %s, status=%s\n", u.fullname, transaction.status);
    for (int i = 0; i < onPeerTransactionListeners.size(); ++i) {
      OnPeerTransactionListener listener = onPeerTransactionListeners.get(i);
      if (listener != null)
        listener.OnPeerTransaction(transaction);
      else
        onPeerTransactionListeners.remove(i--);
    }
  }

  @Override
  public void onLink(LinkTransaction link) {
    System.err.printf("Link(%s) transaction status = %s\n", link.id, link.status);
    // Link updates with an empty link string are logged but not passed to listeners.
    if (link.link.equals(""))
      return;
    for (int i = 0; i < onLinkTransactionListeners.size(); ++i) {
      OnLinkTransactionListener listener = onLinkTransactionListeners.get(i);
      if (listener != null)
        listener.OnLinkTransaction(link);
      else
        onLinkTransactionListeners.remove(i--);
    }
  }

  void processArgs() {
    System.err.printf("processing actions\n");
    // Index 2 selects the action: "s" sends args[4] (paths split on ';') to the user named by
    // args[3], with args[5] as the third sendFiles argument; "l" creates a link for args[3] split
    // on ';' with args[4].
    if (args.length < 3)
      return;
    if (args[2].equals("s")) {
      String target = args[3];
      User u = userByEmail(target);
      // An empty fullname counts as not found, so lookup falls back from email to handle to a
      // search that must return exactly one user.
      if (u.fullname.equals("")) {
        u = userByHandle(target);
        if (u.fullname.equals("")) {
          User[] users = usersSearch(target);
          if (users.length != 1) {
            System.err.printf("%s candidates, aborting\n", users.length);
            return;
          }
          else {
            u = users[0];
          }
        }
      }
      System.err.printf("Got user %s\n", u.fullname);
      int tid = sendFiles(u.id, args[4].split(";"), args[5]);
      System.err.printf("Created transaction %s\n", tid);
    }
    else if (args[2].equals("l")) {
      createLinkTransaction(args[3].split(";"), args[4]);
    }
    // Clearing args makes the action run once; later connections find fewer than three entries and
    // return.
    args = new String[]{};
  }

  public ArrayList<OnLinkTransactionListener> getOnLinkTransactionListeners() {
    return onLinkTransactionListeners;
  }

  public ArrayList<OnPeerTransactionListener> getOnPeerTransactionListeners() {
    return onPeerTransactionListeners;
  }

  public ArrayList<OnConnectionListener> getOnConnectionListeners() {
    return onConnectionListeners;
  }

  public String getPersistentConfigDir() {
    return persistentConfigDir;
  }

  public String getDownloadDir() {
    return downloadDir;
  }

  /**
   * Returns one entry per non-loopback address of each interface with a hardware address, so an
   * interface with two addresses yields two entries sharing name and MAC.
   */
  public NetInterface[] getNetworkInterfaces() {
    List<NetInterface> res = new ArrayList<NetInterface>();
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        byte[] mac = intf.getHardwareAddress();
        if (mac == null)
          continue;
        StringBuilder buf = new StringBuilder();
        for (int idx = 0; idx < mac.length; idx++)
          buf.append(String.format("%02X:", mac[idx]));
        if (buf.length() > 0)
          buf.deleteCharAt(buf.length() - 1);

        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            // Uppercasing only changes the hex letters of IPv6 addresses.
            String sAddr = addr.getHostAddress().toUpperCase();

            NetInterface r = new NetInterface();
            r.name = intf.getName();
            r.mac = buf.toString();
            r.ip = sAddr;

            res.add(r);
          }
        }
      }
    }
    catch (SocketException e) {
      // On failure the entries gathered so far are still returned, possibly none.
      e.printStackTrace();
    }
    return res.toArray(new NetInterface[res.size()]);
  }

}
