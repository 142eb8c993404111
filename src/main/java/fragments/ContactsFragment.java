/*
 * Builds a searchable contact list from three sources: favorite users and other known users from
 * InfinitApiManager, then address-book entries that have at least one email or phone number.
 * onResume calls refreshList, which refills the shared contacts list in that order and fades the
 * list in. The search field swaps the ListView adapter between the full list and a filtered
 * subset, and a row tap opens ContactDetails with the item from whichever adapter is current. The
 * fragment registers as an avatar listener when its view is created and unregisters when the view
 * is destroyed.
 */
package fragments;

import activities.ContactDetails;

import adapters.ContactsAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import classes.ItemSendContactView;
import classes.PhoneContact;

import infinit.android.R;

import io.infinit.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import managers.DataManager;
import managers.InfinitApiManager;

public class ContactsFragment extends Fragment implements InfinitApiManager.OnAvatarAvailableListener{

	/**
	 * Set in onCreateView and used later for the dialog, the content resolver, intents and
	 * runOnUiThread.
	 */
	private Activity activityParent;
	/**
	 * Master list. refreshList clears and refills this same object instead of replacing it, so the
	 * adapter built over it in onCreateView is given the list that later changes.
	 */
	private ArrayList<ItemSendContactView> contacts = new ArrayList<ItemSendContactView>();
	private ListView listViewContactItems;
	private ImageView btnAdd;
	private EditText editTextSearch;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.fragment_contacts, container, false);
		
		activityParent = getActivity();
		
		// Paired with the removal in onDestroyView. OnAvatarAvailable posts its adapter refresh
		// through runOnUiThread.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);				
		
		btnAdd = (ImageView)view.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog's only wired button just dismisses it.
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);				
				
				View view = inflater.inflate(R.layout.dialog_contacts_add, container, false);
				
				TextView btnImportFromFacebook = (TextView)view.findViewById(R.id.btnImportFromFacebook);
				btnImportFromFacebook.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(view);			
				dialog.setCanceledOnTouchOutside(true);				
				dialog.show();
			}
		});
		
		editTextSearch = (EditText)view.findViewById(R.id.editTextSearch);
		
		editTextSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable value) {
				// An empty query gives an adapter over the full contacts list again.
				if(value.length() != 0){
					ArrayList<ItemSendContactView> searchContacts = new ArrayList<ItemSendContactView>();					
					
					// Matching checks the name first and then each email, lowercased with
					// Locale.US on both sides so it ignores case the same way on any device. With
					// the query "ann", a contact named "Joanna" is added without checking emails.
					// A contact named "Bob" with a second email containing "ann" is added once,
					// because the break stops the email loop.
					for(ItemSendContactView contact : contacts){
						if(contact.getName().toLowerCase(Locale.US).contains(value.toString().toLowerCase(Locale.US))){
							searchContacts.add(contact);
						}
						else{
							for(String mail : contact.getEmails()){
								if(mail.toLowerCase(Locale.US).contains(value.toString().toLowerCase(Locale.US))){								
									searchContacts.add(contact);
									break;
								}
							}
							
						}						
					}					
					
					// A new adapter is made on each edit. The item click handler reads the current
					// adapter, so positions map into this subset rather than into contacts.
					listViewContactItems.setAdapter(new ContactsAdapter(searchContacts));
				}
				else{
					listViewContactItems.setAdapter(new ContactsAdapter(contacts));
				}
			}
		});
		
		// Assigned after the text watcher is attached, which is fine because the watcher only runs
		// on later edits. Alpha 0 keeps the list hidden until refreshList fades it in.
		listViewContactItems = (ListView)view.findViewById(R.id.listViewContactItems);
		listViewContactItems.setAlpha(0);
		listViewContactItems.setAdapter(new ContactsAdapter(contacts));
		
		listViewContactItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// The item comes from the current adapter, because a filtered position does not
				// index into contacts.
				startActivity(new Intent(activityParent, ContactDetails.class).putExtra("user", ((ContactsAdapter)listViewContactItems.getAdapter()).getItem(position)));
				
			}
		});
		
		
	
		return view;
	}
	
	/**
	 * Runs from onResume, after onCreateView has set the fields. The final order is favorites,
	 * with the current user as "Me" at index 0, then other users, then phone contacts.
	 */
	public void refreshList(){			
		contacts.clear();
		ArrayList<ItemSendContactView> favorites = new ArrayList<ItemSendContactView>();
		for(int idUser : InfinitApiManager.getInstance().favorites()){
			
			// Favorites are given as ids and looked up one by one. Ghost and deleted users are
			// skipped.
			User user = InfinitApiManager.getInstance().userById(idUser);
			
			/* Enleve les Ghost et les Utilisateur Effacées */
			if(!user.ghost && !user.deleted){				
				ItemSendContactView item = new ItemSendContactView();   
	    		
	            item.setInfinitID(idUser);
	            item.setName(user.id==InfinitApiManager.getInstance().selfId()? "Me" : user.fullname);
	            item.setType(ItemSendContactView.TYPE.FAVORITE);
	            // A path is set only when avatar data is non-empty. It is the avatars directory
	            // with the user id appended, for example the directory followed by 42.
	            if(InfinitApiManager.getInstance().avatar(user.id).length>0){
	            	item.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+user.id);
	            }
	            
	            if(user.id==InfinitApiManager.getInstance().selfId()) favorites.add(0,item);
	            else favorites.add(item);
			}		
		
		}
		ArrayList<ItemSendContactView> infinits = new ArrayList<ItemSendContactView>();
		for(User user : InfinitApiManager.getInstance().swaggers()){
			
			
			/* Enleve les Ghost et les Utilisateur Effacées */
			if(!user.ghost && !user.deleted){
				boolean shouldContinue = true;
				
				/* On enleve tout les Favoris de la liste des Infinits */
				for(ItemSendContactView favorite : favorites){
					// Linear scan against the favorites built so far, so a user who is also a
					// favorite appears only once.
					if(user.id == favorite.getInfinitID()){
						shouldContinue = false;
						break;
					}
				}
				
				if(shouldContinue){
		    		ItemSendContactView item = new ItemSendContactView();     		
		            item.setInfinitID(user.id);
		            item.setName(user.id==InfinitApiManager.getInstance().selfId()? "Me" : user.fullname);
		            item.setType(ItemSendContactView.TYPE.INFINIT);
		            if(InfinitApiManager.getInstance().avatar(user.id).length>0){
		            	item.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+user.id);
		            }
		            
		            // If the current user is among these users but not a favorite, it still goes
		            // to index 0 of favorites and is retyped FAVORITE. Setting the type after the
		            // insert works because the list holds the same object.
		            if(user.id==InfinitApiManager.getInstance().selfId()){
		            	favorites.add(0,item);
		            	item.setType(ItemSendContactView.TYPE.FAVORITE);
		            }else{
		            	infinits.add(item);	
		            }
		            
				}
			}
			
			
		}    	
		contacts.addAll(favorites);
		contacts.addAll(infinits);
		
		// Phone items carry address-book ids in the InfinitID field. Those can overlap with user
		// ids, which is why OnAvatarAvailable skips PHONE items.
		contacts.addAll(getPhoneContactsFast());
	
		((BaseAdapter)listViewContactItems.getAdapter()).notifyDataSetChanged();
		// Setting the text to itself fires afterTextChanged, so a current search is run again
		// on the refreshed contacts.
		if(editTextSearch.length() != 0){
			editTextSearch.setText(editTextSearch.getText());
			// Keeps the cursor at the end of the search text after it is set again.
			editTextSearch.setSelection(editTextSearch.length());
		}
		
		// On resumes after the first, alpha is already 1, so the fade has no visible effect.
		listViewContactItems.animate().alpha(1).setDuration(500).start();
	}
	
	/**
	 * Runs three address-book queries, one each for names, emails and phone numbers, all sorted by
	 * contact id descending. It merges email and phone rows into the name list with a forward-only
	 * index, then keeps and sorts the contacts that have any email or number.
	 */
	private ArrayList<ItemSendContactView> getPhoneContactsFast(){				
		
		ArrayList<ItemSendContactView> phoneItems = new ArrayList<ItemSendContactView>();		
		ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();					
		
		ContentResolver contentResolver = activityParent.getContentResolver();
		
		/* On recupere tous les Contact a partir d'un requette */
		Cursor cursorNames = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, 						
												   new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, 
												   null, null, ContactsContract.Contacts._ID+" DESC");		
		
		/* S'il y a des Contact, on parcours tous les positions du curseur pour stockee les informations */
		if(cursorNames != null){
			try {
				int idColumn = cursorNames.getColumnIndex(ContactsContract.Contacts._ID);			
				int nameColumn = cursorNames.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				
				// Rows arrive by _ID descending. The email and phone merges depend on
				// phoneContacts keeping that same order.
				while (cursorNames.moveToNext()) {
					PhoneContact newContact = new PhoneContact();
					
					newContact.id = cursorNames.getInt(idColumn);
					newContact.name = cursorNames.getString(nameColumn);					
					
					phoneContacts.add(newContact);
				}
			} finally {
				cursorNames.close();
			}
		}		
		
		/* On recupere tous les eMails par requette */
		Cursor cursorEmails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 							
				new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA }, 
				null, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" DESC");					
		
		
		/* S'il y a des eMail, on parcours tous les positions du curseur pour stockee les informations */
		if(cursorEmails != null){
			try {
				int idColumn = cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);			
				int emailsColumn = cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);				
				
				// Because email rows are also sorted by contact id descending, the index only
				// moves forward, and the break leaves it on the match for the next row. With
				// contact ids [9,5,2] and email rows for 9, 9 and 2, both 9s match index 0, then 2
				// moves it to index 2. Rows with a null email are skipped and do not move the
				// index.
				int startingPoint = 0;
				while (cursorEmails.moveToNext()) {
					String email = cursorEmails.getString(emailsColumn);	
					
					if(email != null){
						int id = cursorEmails.getInt(idColumn);	
										
						for( ; startingPoint < phoneContacts.size() ; startingPoint++){
							PhoneContact contact = phoneContacts.get(startingPoint);
							
							if(id == contact.id){
								contact.emails.add(email);
								break;
							}
						}
					}
				}
			} finally {
				cursorEmails.close();
			}
		}				
		
		/* On recupere tous les Telephones */
		Cursor cursorPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
													new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
													null,
													null, 
													ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" DESC");
		
		
		/* S'il y a des Telephones, on parcours toutes les positions du curseur pour stockee les informations */
		if(cursorPhones != null){
			try {
				int idColumn = cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				int phoneNumberColumn = cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);	
								
				// Same forward-only merge as for emails, with its own index starting from the
				// first contact.
				int startingPoint = 0;
				while(cursorPhones.moveToNext()){
					String phoneNumber = cursorPhones.getString(phoneNumberColumn);
					
					if(phoneNumber != null){
						int id = cursorPhones.getInt(idColumn);												
						
						for( ; startingPoint < phoneContacts.size() ; startingPoint++){
							PhoneContact contact = phoneContacts.get(startingPoint);
							
							if(id == contact.id){
								contact.phones.add(phoneNumber);
								break;
							}
						}	
					}					
				}
				
			}finally{
				cursorPhones.close();
			}
		}
						
		/* On merge les Contacts ensemble */
		for(PhoneContact phoneContact : phoneContacts){
			// Address-book entries with neither an email nor a phone number are dropped.
			if(phoneContact.phones.size() > 0 || phoneContact.emails.size() > 0){					
				ItemSendContactView contact = new ItemSendContactView();
				contact.setName(phoneContact.name);
				contact.setInfinitID(phoneContact.id);
				contact.setEmails(phoneContact.emails);
				contact.setPhoneNumbers(phoneContact.phones);
				contact.setType(ItemSendContactView.TYPE.PHONE);				
				
				phoneItems.add(contact);					
			}
		}	
		
		/* On les trie par ordre alphabetique */
		Collections.sort(phoneItems, new Comparator<ItemSendContactView>() {

			@Override
			public int compare(ItemSendContactView contact1,
					ItemSendContactView contact2) {
				String s1 = contact1.getName().toLowerCase();
				String s2 = contact2.getName().toLowerCase();
				
				/* On place tout les Alpha en haut */
				if(s1.length() > 0 && s1.charAt(0) >= 'a' && s1.charAt(0) <= 'z' && 
					(s2.length() > 0 && (s2.charAt(0) < 'a' || s2.charAt(0) > 'z'))){
					return -1;
				}
				else if(s2.length() > 0 && s2.charAt(0) >= 'a' && s2.charAt(0) <= 'z' && 
						(s1.length() > 0 && (s1.charAt(0) < 'a' || s1.charAt(0) > 'z'))){
					return 1;
				}
				/* Puis les Numerique avant les autres caracteres */
				else if(s1.length() > 0 && s1.charAt(0) >= '0' && s1.charAt(0) <= '9' && 
						(s2.length() > 0 && (s2.charAt(0) < '0' || s2.charAt(0) > '9'))){
					return -1;
				}
				else if(s2.length() > 0 && s2.charAt(0) >= '0' && s2.charAt(0) <= '9' && 
						(s1.length() > 0 && (s1.charAt(0) < '0' || s1.charAt(0) > '9'))){
					return 1;
				}
				else{
					return s1.compareToIgnoreCase(s2);					
				}						
			}
		});
		
		return phoneItems;
	}

	@Override
	public void OnAvatarAvailable(int userID, String path) {
		boolean shouldRefresh = false;
		// The adapter may hold the search subset. Its items are the same objects as in contacts,
		// so setting the path on contacts updates both lists, hidden contacts included.
		for(ItemSendContactView contact : contacts){
			if(contact.getType() != ItemSendContactView.TYPE.PHONE && contact.getInfinitID() == userID){
				contact.setAvatarPath(path);
				shouldRefresh = true;
			}
		}		
		
		if(shouldRefresh){
			activityParent.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((BaseAdapter)listViewContactItems.getAdapter()).notifyDataSetChanged();	
				}
			});						
		}
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters before the view is torn down, which matches the add in onCreateView.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
		super.onDestroyView();
	}
	
	@Override
    public void onResume() {
		// Rebuilds on every resume, so address-book and user changes made while the fragment was
		// away show up.
		refreshList();
		super.onResume();	
	}
}
