/*
 * Shows one contact passed as the serializable "user" extra: avatar, badge, name, emails, phone
 * numbers, and buttons to send files or toggle favorite. Behaviour branches on the contact's type.
 * PHONE contacts load their avatar from the phone's contacts and hide the favorite button. Other
 * types load from the avatars directory and register as avatar listeners, reloading when the API
 * reports a new avatar; onDestroy unregisters them. refreshFavorite reads the favorite state back
 * from the API, rewrites the button label and the contact's cached type, and animates the badge
 * icons to match.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import classes.ItemSendContactView;

import infinit.android.R;

import managers.DataManager;
import managers.ImagesManager;
import managers.InfinitApiManager;

public class ContactDetails extends Activity implements InfinitApiManager.OnAvatarAvailableListener
{
	// Views
	private TextView btnBack;
	private ImageView avatar;
	private FrameLayout badgeWhite;
	private ImageView favoriteIcon;
	private ImageView infinitIcon;
	private TextView btnSend;
	private TextView btnFavorite;
	private TextView btnAddToInfinit;
	private TextView name;
	private TextView email;
	private TextView phone;
	private TextView labelEmail;
	private TextView labelPhone;
	
	// Data
	private ItemSendContactView user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		user = (ItemSendContactView) getIntent().getExtras().getSerializable("user");
		
		// Without a contact the screen closes before any layout is set.
		if (user == null) {
			finish();
			return;
		}
		// Only non-phone contacts have avatars delivered by the API, so only they register for the
		// callback, until onDestroy.
		if (user.getType() != ItemSendContactView.TYPE.PHONE) {
			InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);
		}
		
		setContentView(R.layout.activity_contact_details);
		btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		avatar = (ImageView) findViewById(R.id.avatar);
		if (user.getType() != ItemSendContactView.TYPE.PHONE) {
			// The avatars-directory file is loaded only when the API returns a non-empty avatar
			// for this ID. Otherwise the image stays as laid out until OnAvatarAvailable reports
			// one for this contact.
			if (InfinitApiManager.getInstance().avatar(user.getInfinitID()).length > 0) {
				ImagesManager.getInstance().loadBitmapCircle(avatar,DataManager.getInstance().getAvatarsDirectory()+user.getInfinitID(), avatar.getWidth(), avatar.getHeight(), new ImagesManager.ImagesManagerListener()
				{
					@Override
					public void onLoadFinished(ImageView imageView, Bitmap pic)
					{
						ContactDetails.this.avatar.setImageBitmap(pic);
					}
				});
			}
		} else {
			ImagesManager.getInstance().loadAvatarPhoneContact(avatar,user.getInfinitID(), -1, -1, new ImagesManager.ImagesManagerListener()
			{
				@Override
				public void onLoadFinished(ImageView imageView, Bitmap pic)
				{
					ContactDetails.this.avatar.setImageBitmap(pic);
				}
			});
		}
		
		badgeWhite = (FrameLayout) findViewById(R.id.badgeWhite);
		
		favoriteIcon = (ImageView) findViewById(R.id.favoriteIcon);
		favoriteIcon.setVisibility(View.GONE);
		
		infinitIcon = (ImageView) findViewById(R.id.InfinitIcon);
		infinitIcon.setVisibility(View.GONE);
		
		// One badge per type: the star for FAVORITE, the Infinit icon for INFINIT. For any other
		// type the white badge frame is hidden entirely.
		if (user.getType() == ItemSendContactView.TYPE.FAVORITE) {
			favoriteIcon.setVisibility(View.VISIBLE);
		} else if (user.getType() == ItemSendContactView.TYPE.INFINIT){
			infinitIcon.setVisibility(View.VISIBLE);
		} else {
			badgeWhite.setVisibility(View.GONE);
		}
		
		btnSend = (TextView) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(ContactDetails.this,
				        SendPickPicturesActivity.class).putExtra("user", user));
			}
		});
		
		btnFavorite = (TextView) findViewById(R.id.btnFavorite);
		btnFavorite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The call is chosen from the cached type. refreshFavorite then asks the API
				// again, so the label, type and badge follow the API's answer.
				if (user.getType() == ItemSendContactView.TYPE.FAVORITE) {
					InfinitApiManager.getInstance().unFavorite(user.getInfinitID());
				} else {
					InfinitApiManager.getInstance().favorite(user.getInfinitID());
				}
				refreshFavorite();
			}
		});
		
		if (user.getType() == ItemSendContactView.TYPE.PHONE)
			btnFavorite.setVisibility(View.GONE);
		
		btnAddToInfinit = (TextView) findViewById(R.id.btnAddToInfinit);
		btnAddToInfinit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		
		if (user.getType() != ItemSendContactView.TYPE.PHONE) {
			btnAddToInfinit.setVisibility(View.GONE);
		}
		
		name = (TextView) findViewById(R.id.name);
		name.setText(user.getName());
		
		email = (TextView) findViewById(R.id.email);
		// Each address is prefixed with ", " and the first two characters are dropped afterwards.
		// Example: ["a@x", "b@y"] builds ", a@x, b@y", then becomes "a@x, b@y". An empty list
		// leaves "" and hides the row below; phone numbers are joined the same way.
		String emails = "";
		for (String mail : user.getEmails()) {
			emails += ", "+mail;
		}
		
		if (emails.length() > 0)
			emails = emails.substring(2);
		
		email.setText(emails);
		
		phone = (TextView) findViewById(R.id.phone);
		String phoneNumbers = "";
		for (String number : user.getPhoneNumbers()) {
			phoneNumbers += ", "+number;
		}
		if (phoneNumbers.length() > 0)
			phoneNumbers = phoneNumbers.substring(2);
		phone.setText(phoneNumbers);
		
		labelEmail = (TextView) findViewById(R.id.labelEmail);
		labelPhone = (TextView) findViewById(R.id.labelPhone);
		
		if (email.getText().length() == 0) {
			email.setVisibility(View.GONE);
			labelEmail.setVisibility(View.GONE);
		}
		
		if (phone.getText().length() == 0) {
			phone.setVisibility(View.GONE);
			labelPhone.setVisibility(View.GONE);
		}
		
		// For the user's own profile, the favorite button is hidden and the name comes from the
		// API's own full name. Other non-phone contacts get refreshFavorite to set the label and
		// badge.
		if (user.getType() != ItemSendContactView.TYPE.PHONE && user.getInfinitID() == InfinitApiManager.getInstance().selfId()) {
			btnFavorite.setVisibility(View.GONE);
			name.setText(InfinitApiManager.getInstance().selfFullname());
		} else {
			if (user.getType() != ItemSendContactView.TYPE.PHONE) {
				refreshFavorite();
			}
		}
	}
	
	/**
	 * Inside this method, going to favorite slides the Infinit icon up by half its height while
	 * fading it out. The star starts half its height lower and transparent, then slides to 0 at
	 * full opacity; both animations take 300 ms. The other branch plays the reverse and sets the
	 * type to INFINIT.
	 */
	private void refreshFavorite() {
		if (InfinitApiManager.getInstance().isFavorite(user.getInfinitID())) {
			btnFavorite.setText("UNFAVORITE");
			user.setType(ItemSendContactView.TYPE.FAVORITE);
			
			favoriteIcon.setVisibility(View.VISIBLE);
			infinitIcon.animate()
				.translationY(-infinitIcon.getHeight()/2)
				.alpha(0f)
				.setDuration(300)
				.setInterpolator(new DecelerateInterpolator())
				.start();

			favoriteIcon.setTranslationY(favoriteIcon.getHeight()/2);
			favoriteIcon.setAlpha(0f);
			favoriteIcon.animate()
				.translationY(0)
				.alpha(1)
				.setDuration(300)
				.setInterpolator(new DecelerateInterpolator())
				.start();
			
		} else {
			btnFavorite.setText("FAVORITE");
			user.setType(ItemSendContactView.TYPE.INFINIT);
			
			infinitIcon.setVisibility(View.VISIBLE);
			favoriteIcon.animate()
				.translationY(-infinitIcon.getHeight()/2)
				.alpha(0f)
				.setDuration(300)
				.setInterpolator(new DecelerateInterpolator())
				.start();

			infinitIcon.setTranslationY(favoriteIcon.getHeight()/2);
			infinitIcon.setAlpha(0f);
			infinitIcon.animate()
				.translationY(0)
				.alpha(1)
				.setDuration(300)
				.setInterpolator(new DecelerateInterpolator())
				.start();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistered before super so the API manager stops calling back into a destroyed screen.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
		super.onDestroy();
	}
	
	@Override
	public void OnAvatarAvailable(int userID, String path)
	{
		// The API notifies every listener for any user, so only a matching ID reloads. The file is
		// read from the avatars directory by ID; the given path is not used.
		if (user.getInfinitID() == userID) {
			ImagesManager.getInstance().loadBitmapCircle(avatar,DataManager.getInstance().getAvatarsDirectory()+user.getInfinitID(), avatar.getWidth(), avatar.getHeight(), new ImagesManager.ImagesManagerListener()
			{
				@Override
				public void onLoadFinished(ImageView imageView, Bitmap pic)
				{
					ContactDetails.this.avatar.setImageBitmap(pic);
				}
			});
		}
	}
}
