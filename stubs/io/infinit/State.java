// Stand-in for the native transfer engine and its account servers, which the app reached through this
// class. It runs inside the app: accounts, favorites, avatars, transfers and ghost invitations are kept
// in files under the folders given to initialize(), so they survive a restart. Each account has its
// own device id on this install. Stored files reach a recipient who accepts on this install by a copy
// made chunk by chunk in poll(), and every change is reported through the abstract callbacks, only
// from poll().
package io.infinit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class State
{
	/** Failure of a call, carrying the status code the screens map to messages. */
	public static class StateException extends Exception
	{
		private final GapStatus code;

		StateException(GapStatus code)
		{
			super(code.name());
			this.code = code;
		}

		public GapStatus getErrorCode()
		{
			return code;
		}
	}

	private static final String APP_ID = "stand-in-app";
	private static final String GHOST_URL = "https://app.example/ghost/";
	private static final String LINK_URL = "https://app.example/link/";
	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/** Bytes a transfer copies per poll; at one poll per 500 ms that is 4 MB/s. */
	private static final int CHUNK = 2 * 1024 * 1024;

	/** One account, real or ghost. A password of "" means the account signs in through Facebook only. */
	private static class Account implements Serializable
	{
		int id;
		String metaId, handle, fullname, email, phone = "", pass = "", ghostCode = "";
		boolean ghost, deleted;
		Set<Integer> favorites = new LinkedHashSet<>();
	}

	/** One transfer. status is the shared state; the sender's view is derived from it in view(). */
	private static class Tx implements Serializable
	{
		int id, sender, recipient;
		String metaId, senderDevice, recipientDevice = "", message;
		String[] names, entries;
		long total, copied, uploaded;
		double mtime;
		TransactionStatus status = TransactionStatus.WAITING_ACCEPT;
		boolean dir, stored, viaGhost;
	}

	/** Everything the account servers would hold, saved as one file. */
	private static class Server implements Serializable
	{
		int nextUser = 1, nextTx = 1;
		Map<Integer, Account> users = new LinkedHashMap<>();
		Map<Integer, Tx> txs = new LinkedHashMap<>();
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> env = new HashMap<>();
	private final List<Runnable> events = new ArrayList<>();
	/** Transactions changed by a call since the last poll; poll() advances them one poll later. */
	private final Set<Integer> touched = new HashSet<>();
	/** Users whose avatar was reported in this session. */
	private final Set<Integer> fetched = new HashSet<>();
	private File downloadDir, persistDir, sessionFile;
	private Server server;
	private int session;
	private boolean dirty;

	public abstract void onCritical();
	public abstract void onUpdateUser(User user);
	public abstract void onDeletedSwagger(int id);
	public abstract void onDeletedFavorite(int userId);
	public abstract void onUserStatus(int id, boolean status);
	public abstract void onAvatarAvailable(int id);
	public abstract void onConnection(boolean connected, boolean trying, String lastError);
	public abstract void onPeerTransaction(PeerTransaction transaction);
	public abstract void onLink(LinkTransaction link);

	public synchronized void setenv(String name, String value)
	{
		env.put(name, value);
	}

	/**
	 * Loads the saved state. The two flags and the number are accepted and ignored. A session that was
	 * open when the app last stopped is open again.
	 */
	public synchronized void initialize(boolean flag, String downloadDir, String persistentConfigDir, String nonPersistentConfigDir, boolean flag2, int number)
	{
		this.downloadDir = new File(downloadDir);
		persistDir = new File(persistentConfigDir);
		sessionFile = new File(nonPersistentConfigDir, "session");
		persistDir.mkdirs();
		new File(nonPersistentConfigDir).mkdirs();
		server = new Server();
		File data = new File(persistDir, "server.dat");
		if (data.isFile())
		{
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(data)))
			{
				server = (Server) in.readObject();
			}
			catch (IOException | ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		String saved = readText(sessionFile);
		session = saved.matches("[0-9]+") && server.users.containsKey(Integer.parseInt(saved)) ? Integer.parseInt(saved) : 0;
		if (session != 0)
			events.add(() -> onConnection(true, false, ""));
	}

	/**
	 * Advances the transfers one step and delivers the queued events. The callbacks run outside the
	 * lock, so they may call back into this class.
	 */
	public void poll()
	{
		List<Runnable> out;
		synchronized (this)
		{
			for (Tx t : server.txs.values())
				if (!touched.contains(t.id))
					advance(t);
			touched.clear();
			if (dirty)
				save();
			out = new ArrayList<>(events);
			events.clear();
		}
		for (Runnable r : out)
		{
			try
			{
				r.run();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	public synchronized void login(String email, String password, String pushToken, String countryCode) throws StateException
	{
		failIf(!isEmail(email), GapStatus.GAP_EMAIL_NOT_VALID);
		Account a = byEmail(email);
		failIf(a == null || a.pass.isEmpty() || !a.pass.equals(hash(a, password)), GapStatus.GAP_EMAIL_PASSWORD_DONT_MATCH);
		open(a);
	}

	public void login(String email, String password, String pushToken, String countryCode, String deviceName, Object unused) throws StateException
	{
		login(email, password, pushToken, countryCode);
	}

	/** Signs in the account of that email, creating it on first use. The token is not checked. */
	public synchronized void facebookConnect(String token, String email, String pushToken, String countryCode) throws StateException
	{
		failIf(!isEmail(email), GapStatus.GAP_EMAIL_NOT_VALID);
		Account a = byEmail(email);
		if (a == null)
		{
			failIf(session != 0, GapStatus.GAP_ALREADY_LOGGED_IN);
			a = create(email.trim().substring(0, email.trim().indexOf('@')), email.trim());
		}
		open(a);
		claimGhosts(a);
		save();
	}

	public void facebookConnect(String token, String email, String pushToken, String countryCode, String deviceName, Object unused) throws StateException
	{
		facebookConnect(token, email, pushToken, countryCode);
	}

	/**
	 * Creates the account and leaves it signed in. Transfers sent earlier to this email as a ghost
	 * become its own.
	 */
	public synchronized void register(String fullname, String email, String password) throws StateException
	{
		failIf(session != 0, GapStatus.GAP_ALREADY_LOGGED_IN);
		failIf(fullname == null || fullname.trim().length() < 3, GapStatus.GAP_FULLNAME_NOT_VALID);
		failIf(!isEmail(email), GapStatus.GAP_EMAIL_NOT_VALID);
		failIf(password == null || password.length() < 3, GapStatus.GAP_PASSWORD_NOT_VALID);
		failIf(byEmail(email) != null, GapStatus.GAP_EMAIL_ALREADY_REGISTERED);
		Account a = create(fullname.trim(), email.trim());
		a.pass = hash(a, password);
		open(a);
		claimGhosts(a);
		save();
	}

	public synchronized boolean loggedIn()
	{
		return session != 0;
	}

	public synchronized void logout()
	{
		session = 0;
		events.clear();
		fetched.clear();
		writeText(sessionFile, Integer.toString(session));
		events.add(() -> onConnection(false, false, ""));
	}

	/** Logs out and forgets the local session; the accounts and transfers stay. */
	public synchronized void cleanState()
	{
		logout();
		sessionFile.delete();
	}

	public String facebookAppId()
	{
		return APP_ID;
	}

	/**
	 * Hands the transfers waiting for the ghost of this code to the signed-in account. The code is
	 * matched without regard to case and works once.
	 */
	public synchronized void useGhostCode(String code) throws StateException
	{
		Account me = signedIn();
		for (Account g : server.users.values())
		{
			if (g.ghost && g.ghostCode.equalsIgnoreCase(code.trim()))
			{
				failIf(g.deleted, GapStatus.GAP_GHOST_CODE_ALREADY_USED);
				claim(g, me);
				save();
				return;
			}
		}
		throw new StateException(GapStatus.GAP_ACTIVATION_CODE_NOT_VALID);
	}

	public synchronized long selfId()
	{
		return session;
	}

	public synchronized String selfEmail()
	{
		Account me = self();
		return me == null ? "" : me.email;
	}

	public synchronized String selfFullname()
	{
		Account me = self();
		return me == null ? "" : me.fullname;
	}

	public synchronized String selfDeviceId()
	{
		return device();
	}

	/** The signed-in account's own device id on this install, made on first use and kept. */
	private String device()
	{
		File id = new File(persistDir, "device_id_" + session);
		if (!id.isFile())
			writeText(id, hex());
		return readText(id);
	}

	public synchronized void setSelfFullname(String fullname) throws StateException
	{
		Account me = signedIn();
		failIf(fullname == null || fullname.trim().length() < 3, GapStatus.GAP_FULLNAME_NOT_VALID);
		me.fullname = fullname.trim();
		User u = user(me);
		events.add(() -> onUpdateUser(u));
		save();
	}

	/** An account made through Facebook has no password to check. */
	public synchronized void setEmail(String email, String password) throws StateException
	{
		Account me = signedIn();
		failIf(!me.pass.isEmpty() && !me.pass.equals(hash(me, password)), GapStatus.GAP_EMAIL_PASSWORD_DONT_MATCH);
		failIf(!isEmail(email), GapStatus.GAP_EMAIL_NOT_VALID);
		Account other = byEmail(email);
		failIf(other != null && other != me, GapStatus.GAP_EMAIL_ALREADY_REGISTERED);
		me.email = email.trim();
		save();
	}

	public synchronized void changePassword(String oldPassword, String newPassword) throws StateException
	{
		Account me = signedIn();
		failIf(!me.pass.isEmpty() && !me.pass.equals(hash(me, oldPassword)), GapStatus.GAP_EMAIL_PASSWORD_DONT_MATCH);
		failIf(newPassword == null || newPassword.length() < 3, GapStatus.GAP_PASSWORD_NOT_VALID);
		me.pass = hash(me, newPassword);
		save();
	}

	public synchronized void updateAvatar(byte[] png) throws StateException
	{
		Account me = signedIn();
		try
		{
			File f = new File(persistDir, "avatars/" + me.id);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), png);
		}
		catch (IOException e)
		{
			throw new StateException(GapStatus.GAP_INTERNAL_ERROR);
		}
		fetched.remove(me.id);
		events.add(() -> onAvatarAvailable(me.id));
	}

	/**
	 * The avatar bytes, or an empty array. The first request for a user in a session also reports the
	 * avatar through onAvatarAvailable, as a download would.
	 */
	public synchronized byte[] avatar(int id)
	{
		File f = new File(persistDir, "avatars/" + id);
		if (!f.isFile())
			return new byte[0];
		if (fetched.add(id))
			events.add(() -> onAvatarAvailable(id));
		try
		{
			return Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			return new byte[0];
		}
	}

	public synchronized User userById(int id)
	{
		return user(server.users.get(id));
	}

	public synchronized User userByMetaId(String metaId)
	{
		for (Account a : server.users.values())
			if (a.metaId.equals(metaId))
				return user(a);
		return user(null);
	}

	public synchronized User userByEmail(String email)
	{
		return user(byEmail(email));
	}

	public synchronized User userByHandle(String handle)
	{
		for (Account a : server.users.values())
			if (!a.ghost && !a.deleted && a.handle.equalsIgnoreCase(handle))
				return user(a);
		return user(null);
	}

	/** Accounts whose name, handle or email contains the text, ignoring case. */
	public synchronized User[] usersSearch(String text)
	{
		String q = text.toLowerCase();
		return server.users.values().stream().filter(a -> !a.ghost && !a.deleted
				&& (a.fullname.toLowerCase().contains(q) || a.handle.contains(q) || a.email.toLowerCase().contains(q))).map(this::user).toArray(User[]::new);
	}

	/** The users this account has sent to or received from. */
	public synchronized User[] swaggers()
	{
		return swaggerIds().stream().map(id -> user(server.users.get(id))).toArray(User[]::new);
	}

	public synchronized int[] favorites()
	{
		Account me = self();
		return me == null ? new int[0] : me.favorites.stream().mapToInt(Integer::intValue).toArray();
	}

	public synchronized boolean isFavorite(int userId)
	{
		Account me = self();
		return me != null && me.favorites.contains(userId);
	}

	public synchronized void favorite(int userId)
	{
		Account me = self();
		if (me != null && server.users.containsKey(userId) && me.favorites.add(userId))
			save();
	}

	public synchronized void unFavorite(int userId)
	{
		Account me = self();
		if (me != null && me.favorites.remove(userId))
		{
			events.add(() -> onDeletedFavorite(userId));
			save();
		}
	}

	/** Stores the files and records a transfer to that user. Returns its id, or 0 when nothing was sent. */
	public int sendFiles(int recipientId, String[] paths, String message)
	{
		int sender;
		synchronized (this)
		{
			if (session == 0 || !server.users.containsKey(recipientId))
				return 0;
			sender = session;
		}
		return newTx(sender, recipientId, paths, message, false);
	}

	/**
	 * Sends to the account of that email, or else to a ghost user for the address (an email or a
	 * phone number), made on first use. The ghost gets an invitation code that hands its transfers
	 * over to whoever redeems it or registers with that email.
	 */
	public int sendFilesByEmail(String address, String[] paths, String message)
	{
		int sender;
		Account to;
		synchronized (this)
		{
			if (session == 0)
				return 0;
			sender = session;
			String a = address.trim();
			to = byEmail(a);
			if (to == null)
			{
				boolean phone = !a.contains("@") && a.matches("[+0-9 ().-]{3,}");
				for (Account g : server.users.values())
					if (g.ghost && !g.deleted && (phone ? g.phone.equals(a) : g.email.equalsIgnoreCase(a)))
						to = g;
				if (to == null)
				{
					to = create(a, phone ? "" : a);
					to.ghost = true;
					to.handle = "";
					to.phone = phone ? a : "";
					to.ghostCode = newCode();
					User u = user(to);
					events.add(() -> onUpdateUser(u));
					save();
				}
			}
		}
		return newTx(sender, to.id, paths, message, to.ghost);
	}

	/** Stores the files and reports a link to them through onLink. Returns the link transaction id. */
	public int createLinkTransaction(String[] paths, String message)
	{
		LinkTransaction l = new LinkTransaction();
		l.metaId = hex();
		l.mtime = System.currentTimeMillis() / 1000.0;
		l.name = paths.length == 1 ? new File(paths[0]).getName() : paths.length + " files";
		try
		{
			store(paths, l.metaId, new ArrayList<String>());
			l.status = TransactionStatus.FINISHED;
			l.link = LINK_URL + l.metaId;
		}
		catch (IOException e)
		{
			l.status = TransactionStatus.FAILED;
			l.link = "";
		}
		synchronized (this)
		{
			l.senderDeviceId = device();
			l.id = server.nextTx++;
			events.add(() -> onLink(l));
			save();
		}
		return l.id;
	}

	public synchronized PeerTransaction[] peerTransactions()
	{
		return server.txs.values().stream().filter(t -> t.sender == session || t.recipient == session).map(this::view).toArray(PeerTransaction[]::new);
	}

	public synchronized PeerTransaction peerTransactionById(int id) throws StateException
	{
		Tx t = mine(id);
		failIf(t == null, GapStatus.GAP_UNKNOWN_USER);
		return view(t);
	}

	/** Bytes copied to the recipient over the total, from 0 to 1. */
	public synchronized float transactionProgress(int id)
	{
		Tx t = mine(id);
		if (t == null || t.total == 0)
			return t != null && t.status == TransactionStatus.FINISHED ? 1 : 0;
		return (float) t.copied / t.total;
	}

	/** Starts the copy to this device. A transfer to oneself waits for another device. */
	public synchronized void acceptTransaction(int id)
	{
		Tx t = mine(id);
		if (t != null && t.recipient == session && t.sender != t.recipient && t.status == TransactionStatus.WAITING_ACCEPT)
		{
			t.recipientDevice = device();
			t.copied = 0;
			set(t, TransactionStatus.CONNECTING);
		}
	}

	public synchronized void rejectTransaction(int id)
	{
		Tx t = mine(id);
		if (t != null && t.recipient == session && t.status == TransactionStatus.WAITING_ACCEPT)
			set(t, TransactionStatus.REJECTED);
	}

	public synchronized void cancelTransaction(int id)
	{
		Tx t = mine(id);
		if (t != null && EnumSet.of(TransactionStatus.WAITING_ACCEPT, TransactionStatus.CONNECTING, TransactionStatus.TRANSFERRING, TransactionStatus.PAUSED).contains(t.status))
			set(t, TransactionStatus.CANCELED);
	}

	public synchronized void pauseTransaction(int id)
	{
		Tx t = mine(id);
		if (t != null && (t.status == TransactionStatus.CONNECTING || t.status == TransactionStatus.TRANSFERRING))
			set(t, TransactionStatus.PAUSED);
	}

	public synchronized void resumeTransaction(int id)
	{
		Tx t = mine(id);
		if (t != null && t.status == TransactionStatus.PAUSED)
			set(t, TransactionStatus.TRANSFERRING);
	}

	private Account self()
	{
		return server.users.get(session);
	}

	private Account signedIn() throws StateException
	{
		failIf(self() == null, GapStatus.GAP_NOT_LOGGED_IN);
		return self();
	}

	private static void failIf(boolean failed, GapStatus code) throws StateException
	{
		if (failed)
			throw new StateException(code);
	}

	/** The real (not ghost) account of that email, or null. */
	private Account byEmail(String email)
	{
		for (Account a : server.users.values())
			if (!a.ghost && !a.deleted && email != null && a.email.equalsIgnoreCase(email.trim()))
				return a;
		return null;
	}

	private Account create(String fullname, String email)
	{
		Account a = new Account();
		a.id = server.nextUser++;
		a.metaId = hex();
		a.fullname = fullname;
		a.email = email;
		String base = fullname.toLowerCase().replaceAll("[^a-z0-9]", "");
		a.handle = base.isEmpty() ? "user" : base;
		for (int n = 2; !userByHandle(a.handle).fullname.isEmpty(); n++)
			a.handle = (base.isEmpty() ? "user" : base) + n;
		server.users.put(a.id, a);
		return a;
	}

	/**
	 * Opens the session. Opening the account already signed in is allowed: the app signs in again at
	 * start, and a session saved by the last run is restored by initialize().
	 */
	private void open(Account a) throws StateException
	{
		failIf(session != 0 && session != a.id, GapStatus.GAP_ALREADY_LOGGED_IN);
		session = a.id;
		fetched.clear();
		writeText(sessionFile, Integer.toString(session));
		events.add(() -> onConnection(true, false, ""));
	}

	private void claimGhosts(Account a)
	{
		for (Account g : server.users.values())
			if (g.ghost && !g.deleted && g.email.equalsIgnoreCase(a.email))
				claim(g, a);
	}

	/** Uses up the ghost and makes its transfers wait for the account instead. */
	private void claim(Account ghost, Account to)
	{
		ghost.deleted = true;
		for (Tx t : server.txs.values())
		{
			if (t.recipient == ghost.id)
			{
				t.recipient = to.id;
				changed(t);
			}
		}
	}

	private Set<Integer> swaggerIds()
	{
		Set<Integer> ids = new LinkedHashSet<>();
		for (Tx t : server.txs.values())
		{
			if (t.sender == session)
				ids.add(t.recipient);
			else if (t.recipient == session)
				ids.add(t.sender);
		}
		return ids;
	}

	/** A User for the account; for none, one whose strings are all "". No string is null. */
	private User user(Account a)
	{
		User u = new User();
		u.metaId = u.fullname = u.handle = u.phoneNumber = u.ghostCode = u.ghostInvitationUrl = "";
		if (a == null)
			return u;
		u.id = a.id;
		u.metaId = a.metaId;
		u.fullname = a.fullname;
		u.handle = a.handle;
		u.phoneNumber = a.phone;
		u.ghost = a.ghost;
		u.deleted = a.deleted;
		if (a.ghost)
		{
			u.ghostCode = a.ghostCode;
			u.ghostInvitationUrl = GHOST_URL + a.ghostCode;
		}
		return u;
	}

	private Tx mine(int id)
	{
		Tx t = server.txs.get(id);
		return t != null && (t.sender == session || t.recipient == session) ? t : null;
	}

	/**
	 * The transfer as the signed-in account sees it. Once stored, the sender sees CLOUD_BUFFERED while
	 * it waits for the recipient, and FINISHED when it went to a ghost.
	 */
	private PeerTransaction view(Tx t)
	{
		PeerTransaction p = new PeerTransaction();
		p.id = t.id;
		p.senderId = t.sender;
		p.recipientId = t.recipient;
		p.senderDeviceId = t.senderDevice;
		p.recipientDeviceId = t.recipientDevice;
		p.fileNames = t.names.clone();
		p.message = t.message;
		p.totalSize = t.total;
		p.mtime = t.mtime;
		p.isDirectory = t.dir;
		p.metaId = t.metaId;
		p.status = t.status;
		if (session == t.sender && t.stored && t.status != TransactionStatus.CANCELED && t.status != TransactionStatus.FAILED)
		{
			if (t.viaGhost)
				p.status = TransactionStatus.FINISHED;
			else if (t.status == TransactionStatus.WAITING_ACCEPT)
				p.status = TransactionStatus.CLOUD_BUFFERED;
		}
		return p;
	}

	/** Queues the new view for the signed-in account when it is a party. */
	private void changed(Tx t)
	{
		dirty = true;
		touched.add(t.id);
		if (t.sender == session || t.recipient == session)
		{
			PeerTransaction p = view(t);
			events.add(() -> onPeerTransaction(p));
		}
	}

	private void set(Tx t, TransactionStatus status)
	{
		t.status = status;
		changed(t);
		save();
	}

	/**
	 * One step per poll: the sender's upload goes on by CHUNK bytes until it is stored; for a
	 * recipient signed in here, CONNECTING becomes TRANSFERRING, and TRANSFERRING copies up to CHUNK
	 * bytes, then FINISHED.
	 */
	private void advance(Tx t)
	{
		if (t.status == TransactionStatus.WAITING_ACCEPT && !t.stored)
		{
			t.uploaded = Math.min(t.total, t.uploaded + CHUNK);
			if (t.uploaded < t.total)
				return;
			t.stored = true;
		}
		else if (t.recipient != session || (t.status != TransactionStatus.CONNECTING && t.status != TransactionStatus.TRANSFERRING))
			return;
		else if (t.status == TransactionStatus.CONNECTING)
			t.status = TransactionStatus.TRANSFERRING;
		else
		{
			dirty = true;
			try
			{
				if (!copyChunk(t))
					return;
				t.status = TransactionStatus.FINISHED;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				t.status = TransactionStatus.FAILED;
			}
		}
		changed(t);
	}

	/**
	 * Copies the next bytes of the stored files to <downloadDir>/<recipient metaId>/<transaction
	 * metaId>/, keeping directories. t.copied counts the bytes done over all files, in entry order.
	 * Returns true when everything is there.
	 */
	private boolean copyChunk(Tx t) throws IOException
	{
		File src = new File(persistDir, "store/" + t.metaId);
		File dst = new File(downloadDir, server.users.get(t.recipient).metaId + "/" + t.metaId);
		long pos = 0, budget = CHUNK;
		for (String e : t.entries)
		{
			File in = new File(src, e), out = new File(dst, e);
			if (in.isDirectory())
			{
				out.mkdirs();
				continue;
			}
			long len = in.length(), off = t.copied - pos;
			pos += len;
			if (off >= len && out.exists())
				continue;
			if (budget == 0)
				return false;
			out.getParentFile().mkdirs();
			int n = (int) Math.min(budget, len - off);
			byte[] b = new byte[n];
			try (RandomAccessFile r = new RandomAccessFile(in, "r"); RandomAccessFile w = new RandomAccessFile(out, "rw"))
			{
				r.seek(off);
				r.readFully(b);
				w.seek(off);
				w.write(b);
			}
			t.copied += n;
			budget -= n;
			if (off + n < len)
				return false;
		}
		return true;
	}

	/**
	 * Copies the files (without the lock held) into the store, then records the transfer. A copy
	 * that fails gives a FAILED transfer.
	 */
	private int newTx(int sender, int recipient, String[] paths, String message, boolean viaGhost)
	{
		Tx t = new Tx();
		t.metaId = hex();
		t.sender = sender;
		t.recipient = recipient;
		t.message = message == null ? "" : message;
		t.mtime = System.currentTimeMillis() / 1000.0;
		t.viaGhost = viaGhost;
		t.names = new String[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			t.names[i] = new File(paths[i]).getName();
			t.dir |= new File(paths[i]).isDirectory();
		}
		List<String> entries = new ArrayList<>();
		try
		{
			t.total = store(paths, t.metaId, entries);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			t.status = TransactionStatus.FAILED;
		}
		t.entries = entries.toArray(new String[0]);
		synchronized (this)
		{
			t.senderDevice = device();
			t.id = server.nextTx++;
			server.txs.put(t.id, t);
			changed(t);
			save();
		}
		return t.id;
	}

	/** Copies the paths into store/<metaId>/ under their base names; returns the bytes stored. */
	private long store(String[] paths, String metaId, List<String> entries) throws IOException
	{
		File root = new File(persistDir, "store/" + metaId);
		root.mkdirs();
		long size = 0;
		for (String p : paths)
		{
			File f = new File(p);
			size += copyTree(f, new File(root, f.getName()), f.getName(), entries);
		}
		return size;
	}

	private static long copyTree(File from, File to, String rel, List<String> entries) throws IOException
	{
		entries.add(rel);
		if (!from.isDirectory())
		{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return to.length();
		}
		to.mkdirs();
		String[] children = from.list();
		Arrays.sort(children);
		long size = 0;
		for (String c : children)
			size += copyTree(new File(from, c), new File(to, c), rel + "/" + c, entries);
		return size;
	}

	private void save()
	{
		dirty = false;
		File tmp = new File(persistDir, "server.dat.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp)))
		{
			out.writeObject(server);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		tmp.renameTo(new File(persistDir, "server.dat"));
	}

	private static void writeText(File f, String text)
	{
		try
		{
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** The file's text, or "" when it cannot be read. */
	private static String readText(File f)
	{
		try
		{
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** A new 5-character invitation code, unique among the ghosts. */
	private String newCode()
	{
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++)
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		String c = code.toString();
		return server.users.values().stream().anyMatch(a -> a.ghostCode.equals(c)) ? newCode() : c;
	}

	private static String hex()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The password salted with the account's metaId, as SHA-256 in hex. */
	private static String hash(Account a, String password)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((a.metaId + ":" + password).getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean isEmail(String email)
	{
		return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}
}
