package io.infinit;

/**
 * Plain data record for a transaction shared as a link. Fields are public and set by whoever
 * builds it.
 */
public class LinkTransaction
{
	public int				id;  		         // transaction id
	public String           link; 		         // link of the transaction
	public TransactionStatus status;             // status of the transaction
	public String 			senderDeviceId; 	 // senderDeviceID of the transaction
	public int              clickCount; 	     // clickCount of the transaction
	public double           mtime; 		         // mtime of the transaction
	public String			name; 		         // name of the transaction
	public String			metaId; 		     // meta id of the transaction
}
