package io.infinit;

/**
 * Plain data record for a transaction between two users. totalSize is a long, so totals beyond the
 * int range fit.
 */
public class PeerTransaction
{
	public int				id; 	             // transaction id
	public int 				senderId; 	         // senderId of the transaction 
	public int 				recipientId; 	     // recipientId of the transaction
	public String  			senderDeviceId; 	 // senderDeviceId of the transaction 
	public String 			recipientDeviceId;   // recipientDeviceId of the transaction
	public String[]     	fileNames; 	         // file names of the transaction
	public String           message; 	         // message of the transaction 
	public long 		    totalSize; 	         // totalSize of the transaction 
	public double           mtime; 		         // mtime of the transaction 
	public TransactionStatus status;             // status of the transaction 		  
	public boolean 			isDirectory; 	     // is_directory of the transaction 
	public String           metaId; 		     // metaId of the transaction 
}
