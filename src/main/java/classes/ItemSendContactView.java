/*
 * Serializable holder for one contact row: avatar path, emails, phone numbers, an int id, name,
 * type and two flags. The email and phone lists start empty rather than null, the recipient text
 * starts as "", and type stays null until set.
 */
package classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One contact of the contact and recipient lists. A recipient typed in by hand has no type and
 * is reached through selectedSendRecepient.
 */
public class ItemSendContactView implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum TYPE
	{
		ME, FAVORITE, INFINIT, PHONE
	}

	private String avatarPath;
	/**
	 * The getters hand out these same lists, so a caller that adds to the returned list changes
	 * this contact; the setters can replace a list with null.
	 */
	private ArrayList<String> emails = new ArrayList<String>();
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	/**
	 * A plain int, so a contact whose id was never set reads 0.
	 */
	private int infinitID;
	private String name;
	/**
	 * Starts empty, not null, so it can be read before any recipient is chosen.
	 */
	private String selectedSendRecepient = "";
	private TYPE type;
	private boolean mail = false;
	private boolean selected = false;

	public String getAvatarPath()
	{
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath)
	{
		this.avatarPath = avatarPath;
	}

	public ArrayList<String> getEmails()
	{
		return emails;
	}

	public void setEmails(ArrayList<String> emails)
	{
		this.emails = emails;
	}

	public ArrayList<String> getPhoneNumbers()
	{
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers)
	{
		this.phoneNumbers = phoneNumbers;
	}

	public int getInfinitID()
	{
		return infinitID;
	}

	public void setInfinitID(int infinitID)
	{
		this.infinitID = infinitID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSelectedSendRecepient()
	{
		return selectedSendRecepient;
	}

	public void setSelectedSendRecepient(String selectedSendRecepient)
	{
		this.selectedSendRecepient = selectedSendRecepient;
	}

	public TYPE getType()
	{
		return type;
	}

	public void setType(TYPE type)
	{
		this.type = type;
	}

	public boolean isMail()
	{
		return mail;
	}

	public void setMail(boolean mail)
	{
		this.mail = mail;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
