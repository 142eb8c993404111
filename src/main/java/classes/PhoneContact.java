package classes;

import java.util.ArrayList;

/**
 * One address-book contact while the contact lists are built.
 */
public class PhoneContact
{
	public int id;
	public String name;
	public ArrayList<String> emails = new ArrayList<String>();
	public ArrayList<String> phones = new ArrayList<String>();
}
