/*
 * One flat class for every kind of feed card; which fields a card fills is left to its callers,
 * and unset fields keep Java defaults (null, 0, false). Most members are plain accessors. The
 * transaction status and the processing flag are the only volatile fields and are linked:
 * setTransactionStatut clears the flag whenever the status changes, and setProcessingWithServer
 * sets it directly.
 */
package classes;

import io.infinit.TransactionStatus;

import java.util.ArrayList;

/**
 * One card of the home feed: a transfer, a message or an info card.
 */
public class Transfert
{
	public enum TYPE
	{
		MESSAGE, RECEIVE, SEND, DO_LIKE, GIVE_FEEDBACK, RATE_ON_STORE, WIFI_LIMIT, NOTIFICATION, INFO
	}

	private TYPE type;
	private int id;
	private String metaId;
	private double time;
	private long size;
	/**
	 * volatile, as is processingWithServer, so a write on one thread is seen by the next read on
	 * another.
	 */
	private volatile TransactionStatus transactionStatut;
	private String[] files;
	private ArrayList<FileInfinit> filesInfinit;
	private String nameContact;
	private int idContact;
	private String avatarPath;
	/**
	 * Stored as given; no range is applied here, unlike CircularProgressBar.setProgress, which
	 * clamps to 0 to 100.
	 */
	private int progress;
	private boolean detailsOpened;
	private volatile boolean processingWithServer;
	private String title;
	private String subtitle;
	private String negativeButton;
	private String positiveButton;
	private int iconResourcePositive;
	private int iconResourceNegative;
	private String infoMessage;
	private int iconResourceInfoIcon;
	private boolean btnInfoActive;

	public TYPE getType()
	{
		return type;
	}

	public void setType(TYPE type)
	{
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getMetaId()
	{
		return metaId;
	}

	public void setMetaId(String metaId)
	{
		this.metaId = metaId;
	}

	public double getTime()
	{
		return time;
	}

	public void setTime(double time)
	{
		this.time = time;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public TransactionStatus getTransactionStatut()
	{
		return transactionStatut;
	}

	/**
	 * A status different from the current one is the engine's answer to a user action, so the
	 * card leaves its "Connecting" state and shows that status.
	 */
	public void setTransactionStatut(TransactionStatus transactionStatut)
	{
		// Enum values are compared by identity, and an unchanged status leaves the flag alone.
		// Example: with status WAITING_ACCEPT and the flag true, another WAITING_ACCEPT keeps it
		// true, while TRANSFERRING clears it; the first status after null also counts as a change.
		// The clear and the store are two separate volatile writes, not one atomic step.
		if (transactionStatut != this.transactionStatut)
			processingWithServer = false;
		this.transactionStatut = transactionStatut;
	}

	public String[] getFiles()
	{
		return files;
	}

	public void setFiles(String[] files)
	{
		this.files = files;
	}

	public ArrayList<FileInfinit> getFilesInfinit()
	{
		return filesInfinit;
	}

	public void setFilesInfinit(ArrayList<FileInfinit> filesInfinit)
	{
		this.filesInfinit = filesInfinit;
	}

	public String getNameContact()
	{
		return nameContact;
	}

	public void setNameContact(String nameContact)
	{
		this.nameContact = nameContact;
	}

	public int getIdContact()
	{
		return idContact;
	}

	public void setIdContact(int idContact)
	{
		this.idContact = idContact;
	}

	public String getAvatarPath()
	{
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath)
	{
		this.avatarPath = avatarPath;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public boolean isDetailsOpened()
	{
		return detailsOpened;
	}

	public void setDetailsOpened(boolean detailsOpened)
	{
		this.detailsOpened = detailsOpened;
	}

	public boolean isProcessingWithServer()
	{
		return processingWithServer;
	}

	/**
	 * A true set here lasts until setTransactionStatut receives a different status or this setter
	 * is called again.
	 */
	public void setProcessingWithServer(boolean processingWithServer)
	{
		this.processingWithServer = processingWithServer;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getNegativeButton()
	{
		return negativeButton;
	}

	public void setNegativeButton(String negativeButton)
	{
		this.negativeButton = negativeButton;
	}

	public String getPositiveButton()
	{
		return positiveButton;
	}

	public void setPositiveButton(String positiveButton)
	{
		this.positiveButton = positiveButton;
	}

	public int getIconResourcePositive()
	{
		return iconResourcePositive;
	}

	public void setIconResourcePositive(int iconResourcePositive)
	{
		this.iconResourcePositive = iconResourcePositive;
	}

	public int getIconResourceNegative()
	{
		return iconResourceNegative;
	}

	public void setIconResourceNegative(int iconResourceNegative)
	{
		this.iconResourceNegative = iconResourceNegative;
	}

	public String getInfoMessage()
	{
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage)
	{
		this.infoMessage = infoMessage;
	}

	public int getIconResourceInfoIcon()
	{
		return iconResourceInfoIcon;
	}

	public void setIconResourceInfoIcon(int iconResourceInfoIcon)
	{
		this.iconResourceInfoIcon = iconResourceInfoIcon;
	}

	public boolean isBtnInfoActive()
	{
		return btnInfoActive;
	}

	public void setBtnInfoActive(boolean btnInfoActive)
	{
		this.btnInfoActive = btnInfoActive;
	}
}
