/*
 * Lets the user choose who receives the file paths passed in the "paths" intent extra, then sends
 * them. onCreate wires the views, then starts a loader thread that builds the shared contacts
 * list: "Me", favorites, other known users, then device contacts. The loader hands that list to
 * the ListView on the UI thread. Taps on list rows move contacts into the ContactsContainer, and
 * ContactsListChanged slides the send button in or out to match. The send button starts a worker
 * thread that calls InfinitApiManager once per recipient and stores one record per transaction and
 * path in DataManager. The activity registers for avatar updates in onCreate and unregisters in
 * onDestroy.
 */
package activities;

import adapters.SendContactsAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.App;

import classes.FilesReceivedData;
import classes.ItemSendContactView;
import classes.PhoneContact;

import infinit.android.R;

import io.infinit.GapStatus;
import io.infinit.PeerTransaction;
import io.infinit.State.StateException;
import io.infinit.TransactionStatus;
import io.infinit.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

import views.ContactsContainer;
import views.RelativeLayoutKeyboardChangedDetection;

public class SendSelectPeopleActivity extends Activity implements InfinitApiManager.OnAvatarAvailableListener
{
	private ImageView btnAdd;
	private LinearLayout btnSend;
	private ScrollView scrollViewContacts;
	private ContactsContainer contactContainer;
	private EditText editTextSearch;
	private ListView listViewContactItems;
	private LinearLayout ll_emptyStateSearch;
	
	/**
	 * File paths to send. It stays an empty list unless the intent carries a "paths" extra, and
	 * the send button only starts transfers when it holds at least one path.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	
	/**
	 * Every selectable contact, in the loader's order: "Me", favorites, other users, then device
	 * contacts. The search field filters from this list, and an empty query shows it again.
	 */
	private ArrayList<ItemSendContactView> contacts = new ArrayList<ItemSendContactView>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_select_people);
        
        //ajout au listener
        InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);

        //récupères les paths
    	if(getIntent().getExtras() != null && getIntent().getExtras().getStringArrayList("paths") != null)
        	paths = getIntent().getExtras().getStringArrayList("paths");

    	// When the keyboard closes, focus moves to the root layout and any selected chip in the
    	// contact container is cancelled.
    	RelativeLayoutKeyboardChangedDetection rootView = (RelativeLayoutKeyboardChangedDetection)findViewById(R.id.rootView);
    	rootView.setListener(new RelativeLayoutKeyboardChangedDetection.RelativeLayoutKeyboardChangedDetectionListener()
    	{
			
			@Override
			public void RelativeLayoutKeyboardChangedDetection_KeyboardOpen(int space) 
			{
				
			}
			
			@Override
			public void RelativeLayoutKeyboardChangedDetection_KeyboardClose() 
			{
				rootView.requestFocus();
				contactContainer.cancelSelectedView();
			}
		});
    	
        btnAdd = (ImageView)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		final Dialog dialog = new Dialog(SendSelectPeopleActivity.this, R.style.DialogChoices);
        		View view = LayoutInflater.from(SendSelectPeopleActivity.this).inflate(R.layout.dialog_contacts_add, null);
	
        		TextView btnImportFromFacebook = (TextView)view.findViewById(R.id.btnImportFromFacebook);
        		btnImportFromFacebook.setOnClickListener(new View.OnClickListener() 
        		{
					
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
					}
				});
        		
        		dialog.setContentView(view);
        		dialog.setCanceledOnTouchOutside(true);
        		dialog.show();
        	}
        });
        
        // Sends to whatever the contact container holds when tapped. The transfers run on a
        // background thread, and the screen navigates away at once without waiting for them.
        btnSend = (LinearLayout)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				if(paths != null && paths.size() > 0)
				{
					new Thread()
					{
						public void run()
						{
							// Transaction ids from both loops. Each one later gets one DataManager
							// record per path.
							ArrayList<Integer> idsTransactions = new ArrayList<Integer>();
							
							ArrayList<ItemSendContactView> otherContacts = new ArrayList<ItemSendContactView>();
							
							for(ItemSendContactView contact : contactContainer.getContacts())
							{
								// These three types carry a user id, so the files go by id. Every
								// other contact goes in the second loop and is sent to an address.
								if(contact.getType() == ItemSendContactView.TYPE.INFINIT || contact.getType() == ItemSendContactView.TYPE.FAVORITE || contact.getType() == ItemSendContactView.TYPE.ME)// si on a l'id, c'est infinit ! :)
									idsTransactions.add(InfinitApiManager.getInstance().sendFiles(contact.getInfinitID(), paths.toArray(new String[paths.size()]), ""));
								else
									otherContacts.add(contact);
							}
							
							for(ItemSendContactView contact : otherContacts)
							{
								Log.d("SEND TO CONTACT", "RECIPIENT = "+contact.getSelectedSendRecepient());
								// A contact with no chosen address falls back to its first email,
								// then its first phone number. If it has neither, it is skipped
								// and gets no transaction.
								if(contact.getSelectedSendRecepient().equals(""))
								{
									if(!contact.getEmails().isEmpty())
										contact.setSelectedSendRecepient(contact.getEmails().get(0));
									else if(!contact.getPhoneNumbers().isEmpty())
										contact.setSelectedSendRecepient(contact.getPhoneNumbers().get(0));
								}
								
								if(!contact.getSelectedSendRecepient().equals(""))
									idsTransactions.add(InfinitApiManager.getInstance().sendFilesByEmail(contact.getSelectedSendRecepient(), paths.toArray(new String[paths.size()]), ""));
							}
							
							for(int id : idsTransactions)
							{
								for(String path : paths)
								{
									FilesReceivedData fd = new FilesReceivedData();
									String metaID = "";
									boolean everythingOK = true;
									// Polls every 10 ms until the transaction has a metaId. A
									// transaction that failed or was cancelled first, or any
									// exception, stops the wait early, and then the record is
									// stored with an empty metaId.
									while(metaID.isEmpty() && everythingOK){
										everythingOK = true;
										
										try {
											PeerTransaction transaction = InfinitApiManager.getInstance().peerTransactionById(id);
											metaID = transaction.metaId;
											everythingOK = transaction.status != TransactionStatus.FAILED && transaction.status != TransactionStatus.CANCELED;
											Thread.sleep(10L); // 10 milliseconds
										} catch(Exception e) {
											//is an error state exception ?
											if(e instanceof StateException) {
												//the error code
												if(((StateException) e).getErrorCode() == GapStatus.GAP_UNKNOWN_USER) {
													System.out.println("Unknow user catched!");
												}
											}
											everythingOK = false;
										}
									}
									// The record takes the metaId found by polling, or an empty
									// string if the wait stopped early. The current user's metaId
									// is stored as both the user and the sender.
									fd.setIdTransfert(metaID);
									fd.setMetaIdUser(InfinitApiManager.getInstance().userById((int)InfinitApiManager.getInstance().selfId()).metaId);
									fd.setPathFile(path);
									fd.setType(FilesReceivedData.TYPE.SENT);
										
									// The display name is the last segment after "/", so
									// "/sdcard/DCIM/a.jpg" gives "a.jpg". A path with no "/" is
									// used whole.
									String[] names = path.split("/");
									fd.setName(names[names.length-1]);
										
									fd.setMetaIdSender(InfinitApiManager.getInstance().userById((int)InfinitApiManager.getInstance().selfId()).metaId);
									
									//ajout de la transaction
									DataManager.getInstance().addFileReceiveData(fd);
								}
							}
						}
					}.start();
				}
				else
				{
					// The toast shows when there is nothing to send, and the navigation below
					// still runs.
					Toast.makeText(App.getContext(), "A problem occured while accessing to your file(s)! Please try again.", Toast.LENGTH_SHORT).show();
				}
				//voir si l'activity main est lancée
				if(MainActivity.getInstance() != null)
					MainActivity.getInstance().goHome();
				
				// CLEAR_TOP brings back an existing MainActivity and removes the activities above
				// it. The "fromSendView" extra tells MainActivity where the user came from.
				startActivity(new Intent(SendSelectPeopleActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("fromSendView", true));
			}
		});
        
        scrollViewContacts = (ScrollView)findViewById(R.id.scrollViewContacts);
        contactContainer = (ContactsContainer)findViewById(R.id.contactContainer);
        // The container reports chip changes here. A removed chip also clears its row's selected
        // flag and redraws the list, so the row and the chip agree.
        contactContainer.setOnContactListChangedListener(new ContactsContainer.OnContactListChangedListener() 
        {
			
			@Override
			public void OnContactRemoved(ItemSendContactView contact) 
			{
				contact.setSelected(false);
				((SendContactsAdapter)listViewContactItems.getAdapter()).notifyDataSetChanged();
				
				ContactsListChanged();
			}
			
			@Override
			public void OnContactAdded(ItemSendContactView contact) 
			{
				ContactsListChanged();
			}
		});
        contactContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
			
			@Override
			public void onGlobalLayout() 
			{
				// Caps the contacts area at 150 dp; densityDpi*150/DisplayMetrics.DENSITY_DEFAULT
				// (160) converts dp to pixels. At 320 dpi the cap is 300 px. Below the cap, the
				// scroll view matches the container height. A new layout is asked only when that
				// height changed, or each layout would ask for the next one.
				int oldHeight = scrollViewContacts.getLayoutParams().height;
				if(contactContainer.getHeight() > getResources().getDisplayMetrics().densityDpi*150/DisplayMetrics.DENSITY_DEFAULT)
				{
					scrollViewContacts.getLayoutParams().height = getResources().getDisplayMetrics().densityDpi*150/DisplayMetrics.DENSITY_DEFAULT;
				}
				else
				{
					scrollViewContacts.getLayoutParams().height = contactContainer.getHeight();
				}
				if(scrollViewContacts.getLayoutParams().height != oldHeight)
					scrollViewContacts.requestLayout();
			}
		});
        
        // The search field belongs to the contact container. Its listener uses
        // listViewContactItems and ll_emptyStateSearch, which are assigned further down in
        // onCreate; that works because text changes only arrive after onCreate has run.
        editTextSearch = contactContainer.getEditText();
        editTextSearch.addTextChangedListener(new TextWatcher() 
        {
        	private Timer timer;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				
				if(s.length() != 0)
				{
					if(timer != null)
					{
						timer.cancel();
						timer.purge();
						timer = null;
					}
					ArrayList<ItemSendContactView> searchContacts = new ArrayList<ItemSendContactView>();
					
					for(ItemSendContactView contact : contacts)
					{
						// Matching order is the name, then the emails, then the phone numbers.
						// Text is compared case-insensitively with Locale.US, and searchPhone
						// keeps a contact that already matched on an email from being added a
						// second time.
						if(contact.getName().toLowerCase(Locale.US).contains(s.toString().toLowerCase(Locale.US)))
						{
							searchContacts.add(contact);
						}
						else
						{
							boolean searchPhone = true;
							for(String mail : contact.getEmails())
							{
								if(mail.toLowerCase(Locale.US).contains(s.toString().toLowerCase(Locale.US)))
								{
									searchContacts.add(contact);
									searchPhone = false;
									break;
								}
							}
							
							if(searchPhone)
							{
								for(String phone : contact.getPhoneNumbers())
								{
									// A phone matches on a plain substring or when
									// PhoneNumberUtils.compare treats the two numbers as equal, so
									// differently formatted forms of the same number can match.
									if(phone.toLowerCase(Locale.US).contains(s.toString().toLowerCase(Locale.US)) || PhoneNumberUtils.compare(phone, s.toString()))
									{
										searchContacts.add(contact);
										break;
									}
								}
							}
						}
						
					}
					
					if(searchContacts.size() == 0)
					{
						// When nothing matches, typed text becomes a one-off recipient if it is an
						// email or a phone pattern of 10 to 13 characters. For example,
						// "0612345678" (10 characters) passes the length test and "061234567" (9)
						// does not.
						if(Patterns.EMAIL_ADDRESS.matcher(s).matches() || s.length() > 9 && s.length() <= 13 && Patterns.PHONE.matcher(s).matches()) 
						{
							ItemSendContactView newContact = new ItemSendContactView();
							newContact.setName(s.toString());
							newContact.setSelectedSendRecepient(s.toString());
							newContact.setMail(Patterns.EMAIL_ADDRESS.matcher(s).matches());
							searchContacts.add(newContact);
						}
					}
					
					// Every keystroke sets a fresh adapter over the filtered items. Those items
					// are the same objects as in contacts, so selection flags carry over between
					// searches.
					listViewContactItems.setAdapter(new SendContactsAdapter(searchContacts));
					if(searchContacts.size() == 0)
					{
						
						// The fade-in runs only when the view is not already visible, so typing
						// more characters with no match does not restart it.
						if(ll_emptyStateSearch.getVisibility() != View.VISIBLE)
						{
							ll_emptyStateSearch.setVisibility(View.VISIBLE);
							ll_emptyStateSearch.setAlpha(0);
							ll_emptyStateSearch.animate().alpha(1).setDuration(300).start();
						}
					}
					else
					{
						ll_emptyStateSearch.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					listViewContactItems.setAdapter(new SendContactsAdapter(contacts));
					ll_emptyStateSearch.setVisibility(View.INVISIBLE);
				}
			}
		});

        ll_emptyStateSearch = (LinearLayout)findViewById(R.id.ll_emptyStateSearch);
        // The empty-search view starts GONE; after that the search code switches it between
        // VISIBLE and INVISIBLE.
        ll_emptyStateSearch.setVisibility(View.GONE);
        
        //get infinit data
        new Thread(new Runnable() 
        {
			
			@Override
			public void run() 
			{
				// The loader builds the list off the UI thread because it reads transactions,
				// users and avatars from the manager and queries the device contacts provider.
				long myID = InfinitApiManager.getInstance().selfId();
				
				ArrayList<Integer> idUserOrdered = new ArrayList<Integer>();
				
				List<PeerTransaction> peerTransactions = Arrays.asList(InfinitApiManager.getInstance().peerTransactions());
				
				Collections.sort(peerTransactions, new Comparator<PeerTransaction>() 
				{
					@Override
					public int compare(PeerTransaction p1, PeerTransaction p2) 
					{
						// Sorts newest first. For example, mtimes 5, 9 and 7 come out as 9, 7 and
						// 5.
						return p1.mtime > p2.mtime ? -1 : (p1.mtime < p2.mtime) ? 1 : 0;
					}
				});
				
				//ajout des id des swaggers à partir des transfer list
				for(PeerTransaction p : peerTransactions)
				{
					// Keeps the other party of each transaction, sender or recipient, once. The
					// first appearance wins, so people from the newest transfers come first.
					if(p.senderId != myID && !idUserOrdered.contains(p.senderId))
						idUserOrdered.add(p.senderId);
					else if(p.recipientId != myID && !idUserOrdered.contains(p.recipientId))
						idUserOrdered.add(p.recipientId);
				}
				
				ArrayList<ItemSendContactView> favorites = new ArrayList<ItemSendContactView>();
				ArrayList<ItemSendContactView> infinits = new ArrayList<ItemSendContactView>();
				
				
				//ajout des éléments aux swaggers
				for(int id : idUserOrdered)
				{
					User user = InfinitApiManager.getInstance().userById(id);
					// Ghost and deleted users are never listed, here or in the favorites and
					// swaggers loops below.
					if(user.ghost || user.deleted)
						continue;
					ItemSendContactView item = new ItemSendContactView();
					item.setInfinitID(id);
					item.setName(user.fullname);
					item.setType(InfinitApiManager.getInstance().isFavorite(id) ? ItemSendContactView.TYPE.FAVORITE : ItemSendContactView.TYPE.INFINIT);
					
					//voir si l'avatar existe
					if(InfinitApiManager.getInstance().avatar(user.id).length > 0)
						item.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+user.id);
					
					if(item.getType() == ItemSendContactView.TYPE.FAVORITE)
						favorites.add(item);
					else
						infinits.add(item);
				}
				
				ItemSendContactView me = new ItemSendContactView();
				me.setType(ItemSendContactView.TYPE.ME);
				me.setInfinitID((int)myID);
				me.setName("Me");
				if(InfinitApiManager.getInstance().avatar((int)myID).length > 0)
					me.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+(int)myID);
				
				
				
				//ajout des favoris
				for(int idUser : InfinitApiManager.getInstance().favorites())
				{
					User user = InfinitApiManager.getInstance().userById(idUser);
					// Adds favorites missing from the recent list, and never the current user.
					// They go after the favorites found among recent peers.
					if(idUserOrdered.contains(idUser) || idUser == myID || user.ghost || user.deleted)
						continue;
					
					ItemSendContactView item = new ItemSendContactView();
					item.setInfinitID(idUser);
					item.setName(user.fullname);
					item.setType(ItemSendContactView.TYPE.FAVORITE);
					
					//voir si l'avatar existe
					if(InfinitApiManager.getInstance().avatar(user.id).length > 0)
						item.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+user.id);
					
					favorites.add(item);
				}
				
				//ajout le reste des swaggers restants
				for(User user : InfinitApiManager.getInstance().swaggers())
				{
					// Adds the remaining swaggers. They are skipped if they are already in the
					// recent list, are the current user, or were added as favorites above.
					if(idUserOrdered.contains(user.id) || user.id == myID || user.ghost || user.deleted)
						continue;
					
					boolean shouldAdd = true;
					for(ItemSendContactView favorite : favorites)
					{
						if(user.id == favorite.getInfinitID())
						{
							shouldAdd = false;
							break;
						}
					}
					
					if(shouldAdd)
					{
						ItemSendContactView item = new ItemSendContactView();
						item.setInfinitID(user.id);
						item.setName(user.fullname);
						item.setType(ItemSendContactView.TYPE.INFINIT);
						
						//voir si l'avatar existe
						if(InfinitApiManager.getInstance().avatar(user.id).length > 0)
								item.setAvatarPath(DataManager.getInstance().getAvatarsDirectory()+user.id);
						
						infinits.add(item);
					}
				}
				
				// Final order is "Me", favorites, other users, then device contacts. Device
				// contacts are sorted by name inside getPhoneContactsFast.
				contacts.add(me);
				contacts.addAll(favorites);
				contacts.addAll(infinits);
				
				contacts.addAll(getPhoneContactsFast());
				
				// From this background thread runOnUiThread posts the runnable, so it runs after
				// onCreate has assigned listViewContactItems.
				runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						if(contacts.size() > 0)
						{
							listViewContactItems.setAlpha(0);
							
							listViewContactItems.setAdapter(new SendContactsAdapter(contacts));
							listViewContactItems.animate().alpha(1).setDuration(500).start();
							
							//voir s'il y a un user précisé
							Bundle extras = getIntent().getExtras();
							ItemSendContactView user = extras != null ? (ItemSendContactView)extras.getSerializable("user") : null;
							if(user != null)
							{
								for(ItemSendContactView c : contacts)
								{
									if(c.getInfinitID() == user.getInfinitID() && (c.getType() == ItemSendContactView.TYPE.PHONE) == (user.getType() == ItemSendContactView.TYPE.PHONE))
									{
										// Goes through the item click listener, so the contact
										// passed in the "user" extra is selected just as if it
										// were tapped. It matches on InfinitID, and a phone
										// contact only matches a phone contact.
										listViewContactItems.performItemClick(null, contacts.indexOf(c), 0L);
										break;
									}
								}
							}
						}
					}
				});
			}
		}).start();
        
        listViewContactItems = (ListView)findViewById(R.id.listViewContactItems);
        listViewContactItems.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// The adapter may hold the full list or search results, so the contact is looked
				// up in whichever adapter is current.
				final SendContactsAdapter adapter = (SendContactsAdapter)listViewContactItems.getAdapter();
				final ItemSendContactView contact = adapter.getItem(position);
				
				//hide keyboard
				contactContainer.hideKeyboard();
				
				//msg dialog if send it to you
				if(!contact.isSelected() && contact.getType() == ItemSendContactView.TYPE.ME && DataManager.getInstance().isFirstSendToMe())
				{
					//set first send to me
					DataManager.getInstance().setFirstSendToMe(false);
					
					//show dialog for choice
					
					final Dialog dialog = new Dialog(SendSelectPeopleActivity.this, R.style.DialogChoices);
			        View view = LayoutInflater.from(SendSelectPeopleActivity.this).inflate(R.layout.dialog_send_no_device, null);

			        TextView btnPositive = (TextView)view.findViewById(R.id.btnPositive);
			        btnPositive.setOnClickListener(new View.OnClickListener() 
		        	{
						
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
						}
					});
			        
			        TextView btnNegative = (TextView)view.findViewById(R.id.btnNegative);
			        btnNegative.setOnClickListener(new View.OnClickListener() 
		        	{
						
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
						}
					});
			        
			        dialog.setContentView(view);
			        dialog.setCanceledOnTouchOutside(false);
			        dialog.show();
				}
				
				// Contacts that are not device contacts, and device contacts already selected,
				// just toggle. Deselecting never asks for an address.
				if(contact.getType() != ItemSendContactView.TYPE.PHONE || contact.isSelected())
				{
					contact.setSelected(!contact.isSelected());
					if(contact.isSelected())
						contactContainer.addNewContact(contact);
					else
						contactContainer.removeContact(contact);
					
					adapter.notifyDataSetChanged();
					
					return;
				}
				
				// An unselected device contact with more than one address gets a picker with one
				// row per email, then one row per phone number. Tapping a row selects the contact
				// with that address as its recipient.
				if((contact.getEmails().size()+contact.getPhoneNumbers().size()) > 1)
				{
					final Dialog dialog = new Dialog(SendSelectPeopleActivity.this, R.style.DialogChoices);
			        View view = LayoutInflater.from(SendSelectPeopleActivity.this).inflate(R.layout.dialog_linear_vertical_empty, null);
	
			        LinearLayout container = (LinearLayout)view.findViewById(R.id.ll_container);
			        
			        TextView addressRow;
			        
			        // The density scale: 480 dpi gives 3, 320 gives 2, and 240 gives 1.5.
			        final float factoDP = getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT;
			        for(final String email : contact.getEmails())
			        {
			        	addressRow = new TextView(SendSelectPeopleActivity.this);
			        	addressRow.setBackgroundResource(R.drawable.button_dialog_white_top_round);
			        	addressRow.setPadding((int) (15*factoDP), (int) (15*factoDP), (int) (15*factoDP), (int) (15*factoDP));
			        	addressRow.setMaxLines(1);
			        	addressRow.setEllipsize(TextUtils.TruncateAt.END);
			        	addressRow.setText(email);
			        	addressRow.setTextColor(getResources().getColor(R.color.blackSoft));
				        addressRow.setTextSize(18);
				        addressRow.setOnClickListener(new View.OnClickListener() 
				        {
							
							@Override
							public void onClick(View v) 
							{
								contact.setSelected(true);
								contact.setSelectedSendRecepient(email);
								
								dialog.dismiss();
								contactContainer.addNewContact(contact);
								adapter.notifyDataSetChanged();
							}
						});
				        
				        container.addView(addressRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			        }
			        
			        for(final String phone : contact.getPhoneNumbers())
			        {
			        	addressRow = new TextView(SendSelectPeopleActivity.this);
			        	addressRow.setBackgroundResource(R.drawable.button_dialog_white_top_round);
			        	addressRow.setPadding((int) (10*factoDP), (int) (10*factoDP), (int) (10*factoDP), (int) (10*factoDP));
			        	addressRow.setMaxLines(2);
			        	addressRow.setEllipsize(TextUtils.TruncateAt.END);
			        	addressRow.setText(phone);
			        	addressRow.setTextColor(getResources().getColor(R.color.blackSoft));
				        addressRow.setTextSize(18);
				        addressRow.setOnClickListener(new View.OnClickListener() 
				        {
							
							@Override
							public void onClick(View v) 
							{
								contact.setSelected(true);
								contact.setSelectedSendRecepient(phone);
								
								dialog.dismiss();
								contactContainer.addNewContact(contact);
								adapter.notifyDataSetChanged();
							}
						});
				        
				        container.addView(addressRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			        }
			        
			        // The last row gets the rounded bottom background. This branch only runs with
			        // at least two addresses, so the container always has children here.
			        container.getChildAt(container.getChildCount()-1).setBackgroundResource(R.drawable.button_dialog_white_bottom_round);
			        
			        dialog.setContentView(view);
			        dialog.setCanceledOnTouchOutside(true);
			        dialog.show();
				}
				else
				{
					// With a single address, getPhoneContactsFast has already set it as the
					// recipient, so selecting needs no picker.
					contact.setSelected(!contact.isSelected());
					
					if(contact.isSelected())
						contactContainer.addNewContact(contact);
					else
						contactContainer.removeContact(contact);
					
					adapter.notifyDataSetChanged();
				}
			}
		});
        
        contactContainer.getEditText().setHint("Type email or search contacts...");
    }


    /**
     * Called after every chip added or removed. With at least one chip the send button slides up
     * to its resting place and the hint is cleared. With none, it slides down by its own height
     * and the hint comes back.
     */
    private void ContactsListChanged()
	{
		if(contactContainer.getContacts().size() > 0)
		{
			contactContainer.getEditText().setHint("");
			btnSend.animate().translationY(0).setDuration(500).setInterpolator(new DecelerateInterpolator(1.8F)).start();
		}
		else
		{
			contactContainer.getEditText().setHint("Type email or search contacts...");
			btnSend.animate().translationY(btnSend.getHeight()).setDuration(500).setInterpolator(new DecelerateInterpolator(1.8F)).start();
		}
		
	}
    
    
    /**
     * Builds device-contact items from three provider queries: names, emails, then phone numbers,
     * each ordered by contact id descending. Only contacts with at least one address are kept, and
     * they are typed PHONE. Their provider id is stored as the InfinitID, which is why the avatar
     * and preselect code also check the type.
     */
    private ArrayList<ItemSendContactView> getPhoneContactsFast()
    {
    	final ArrayList<ItemSendContactView> phoneItems = new ArrayList<ItemSendContactView>();
		
    	//get name from cursor
		ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
    	
		ContentResolver contentResolver = getContentResolver();
    	
    	Cursor cursorNames = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts._ID+" DESC");
    	
    	if(cursorNames != null)
    	{
    		try
    		{
    			int idIndex = cursorNames.getColumnIndex(ContactsContract.Contacts._ID);
    			int nameIndex = cursorNames.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    			
    			while(cursorNames.moveToNext())
    			{
    				PhoneContact newContact = new PhoneContact();
    				newContact.id = cursorNames.getInt(idIndex);
    				newContact.name = cursorNames.getString(nameIndex);
    				phoneContacts.add(newContact);
    			}
    		}
    		finally
    		{
    			cursorNames.close();
    		}
    	}
    	
    	//get email from cursor
    	
    	Cursor cursorEmails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA}, null, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" DESC");
    	
    	if(cursorEmails != null)
    	{
    		try
    		{
    			int idIndex = cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
    			int emailIndex = cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
    			
    			String email;
    			int id, i = 0;
    			PhoneContact contact;
    			// Single-pass match: i never goes back, because both cursors list ids in
    			// descending order. With name ids 9, 7, 4 and email rows 7, 7, 4, the first 7
    			// moves i to 1 and matches. The second 7 matches at 1 again, since break leaves i
    			// in place, and 4 moves i to 2.
    			while(cursorEmails.moveToNext())
    			{
    				
    					email = cursorEmails.getString(emailIndex);
    					// Null or empty emails are skipped before matching, so they never move i.
    					if(email == null || email.length() <= 0)
    						continue;
    					
    					id = cursorEmails.getInt(idIndex);
    					for(; i<phoneContacts.size(); i++)
    					{
    						contact = phoneContacts.get(i);
    						if(id == contact.id)
    						{
    							contact.emails.add(email);
    							break;
    						}
    					}
    			}
    		}
    		finally
    		{
    			cursorEmails.close();
    		}
    	}
    	
    	//get phone from cursor
    	if(Utils.getCountryCode() != null)
    	{
    		Cursor cursorPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" DESC");
    		
    		if(cursorPhones != null)
    		{
    			try
    			{
    				int idIndex = cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    				int phoneIndex = cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    				
    				String phone;
    				// Same single-pass matching as for emails, so it relies on this cursor using
    				// the same descending id order as the names cursor.
    				int id, i = 0;
    				PhoneContact contact;
    				while(cursorPhones.moveToNext())
    				{

    						phone = cursorPhones.getString(phoneIndex);
    						if(phone == null || phone.length() <= 0)
    							continue;
    						
    						id = cursorPhones.getInt(idIndex);
    						for(; i<phoneContacts.size(); i++)
        					{
        						contact = phoneContacts.get(i);
        						if(id == contact.id)
        						{
        							contact.phones.add(phone);
        							break;
        						}
        					}
    				}
    			}
    			finally
    			{
    				cursorPhones.close();
    			}
    		}
    	}
    	
    	for(PhoneContact phoneContact : phoneContacts)
    	{
    		if(phoneContact.phones.size() > 0 || phoneContact.emails.size() > 0)
    		{
    			ItemSendContactView contact = new ItemSendContactView();
        		contact.setName(phoneContact.name);
        		contact.setInfinitID(phoneContact.id);
        		contact.setEmails(phoneContact.emails);
        		contact.setPhoneNumbers(phoneContact.phones);
        		contact.setType(ItemSendContactView.TYPE.PHONE);
        		
        		// A contact with exactly one address gets it as the preselected recipient, so
        		// tapping it selects at once with no picker.
        		if(phoneContact.phones.size()+phoneContact.emails.size() == 1)
        		{
        			if(phoneContact.phones.size() > 0)
        				contact.setSelectedSendRecepient(phoneContact.phones.get(0));
        			else
        				contact.setSelectedSendRecepient(phoneContact.emails.get(0));
        		}
        		
        		phoneItems.add(contact);
    		}
    	}
    	
    	//names starting with a letter first, then with a digit, then the rest
    	Collections.sort(phoneItems, new Comparator<ItemSendContactView>()
		{
			@Override
			public int compare(ItemSendContactView contact1, ItemSendContactView contact2)
			{
				String s1 = contact1.getName().toLowerCase();
				String s2 = contact2.getName().toLowerCase();
				
				// Names starting with a letter come before others, and names starting with a digit
				// come before the rest. Otherwise compareToIgnoreCase decides. For example,
				// "alice", "42 club" and "#tag" sort in that order. An empty name skips these
				// tests and sorts before any non-empty one.
				if(s1.length() > 0 && s1.charAt(0) >= 'a' && s1.charAt(0) <= 'z' && s2.length() > 0 && (s2.charAt(0) < 'a' || s2.charAt(0) > 'z')) return -1;
				if(s2.length() > 0 && s2.charAt(0) >= 'a' && s2.charAt(0) <= 'z' && s1.length() > 0 && (s1.charAt(0) < 'a' || s1.charAt(0) > 'z')) return 1;
				
				if(s1.length() > 0 && s1.charAt(0) >= '0' && s1.charAt(0) <= '9' && s2.length() > 0 && (s2.charAt(0) < '0' || s2.charAt(0) > '9')) return -1;
				if(s2.length() > 0 && s2.charAt(0) >= '0' && s2.charAt(0) <= '9' && s1.length() > 0 && (s1.charAt(0) < '0' || s1.charAt(0) > '9')) return 1;
				
				return(s1.compareToIgnoreCase(s2));
			}
		});
        
        return phoneItems;
    }

	@Override
	protected void onDestroy()
	{
		// Removing the listener stops the manager from calling back into a destroyed activity.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
		super.onDestroy();
	}

	/**
	 * Puts a new avatar path on every non-device row with this user id, in whichever list the
	 * adapter currently shows. The redraw goes through runOnUiThread, and it is posted only when
	 * at least one row changed.
	 */
	@Override
	public void OnAvatarAvailable(int userID, String path) 
	{
		boolean shouldRefresh = false;
		
		// Before the loader has set the list there is no row to update; the loader reads the
		// avatars itself.
		if(listViewContactItems.getAdapter() == null)
			return;
		
		for(ItemSendContactView contact : ((SendContactsAdapter)listViewContactItems.getAdapter()).getListContents())
		{
			if(contact.getType() != ItemSendContactView.TYPE.PHONE && contact.getInfinitID() == userID)
			{
				contact.setAvatarPath(path);
				shouldRefresh = true;
			}
		}
		
		if(shouldRefresh)
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					((BaseAdapter)listViewContactItems.getAdapter()).notifyDataSetChanged();
				}
			});
			
		}
	}
}
