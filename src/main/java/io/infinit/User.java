package io.infinit;

/**
 * Plain data record for one user. Fields are public and set by whoever builds it, and nothing here
 * checks them for null.
 */
public class User
{
	public int id;                           //user id
	public String metaId;                    //meta id of the user
	public String fullname;                  //fullname of the user
	public String handle;                    //handle of the user
	public boolean status;                   //status of the user
	public String  phoneNumber;              //phone number of the user
	public boolean deleted;                  //deleted state of the user
	public boolean ghost;                    //ghost state of the user
	public String  ghostCode;                //ghost code of the user
	public String  ghostInvitationUrl;       //ghost url of the user
	public boolean swagger;                  //swagger status of the user
}
