/*
 * Serializable holder for one file of a transfer: the transfer id, two meta ids, the file name and
 * path, its direction and a time stamp, each set through a plain setter. No field has an initial
 * value, so all start null or zero until set.
 */
package classes;

import java.io.Serializable;

/**
 * One sent or received file, kept by DataManager in a serialized list.
 */
public class FilesReceivedData implements Serializable
{
	/**
	 * A fixed id, so saved lists stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public enum TYPE
	{
		/**
		 * The direction of the file as seen from this device.
		 */
		SENT, RECEIVED
	}

	private String idTransfert;
	private String metaIdUser;
	private String metaIdSender;
	private String name;
	private String pathFile;
	private TYPE type;
	private long timeStamp;

	public String getIdTransfert()
	{
		return idTransfert;
	}

	public void setIdTransfert(String idTransfert)
	{
		this.idTransfert = idTransfert;
	}

	public String getMetaIdUser()
	{
		return metaIdUser;
	}

	public void setMetaIdUser(String metaIdUser)
	{
		this.metaIdUser = metaIdUser;
	}

	public String getMetaIdSender()
	{
		return metaIdSender;
	}

	public void setMetaIdSender(String metaIdSender)
	{
		this.metaIdSender = metaIdSender;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPathFile()
	{
		return pathFile;
	}

	public void setPathFile(String pathFile)
	{
		this.pathFile = pathFile;
	}

	public TYPE getType()
	{
		return type;
	}

	public void setType(TYPE type)
	{
		this.type = type;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}
