/*
 * Completes a sign-up that starts from a Facebook token by collecting an email, a full name and an
 * optional photo. The host calls UpdateInfos after the view exists to prefill the fields, set the
 * token and start the web photo load, and calls UpdatePicture with a camera or gallery image. Text
 * and focus listeners check the inputs and show the Next button only when both are valid. Next
 * disables the form and runs the connect, name, avatar and preference steps on a worker thread.
 * Results come back on the UI thread, which opens the next activity or shows a mapped error
 * message, then re-enables the form.
 */
package fragments;

import activities.CodeActivity;
import activities.LoginSignupActivity;
import activities.MainActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.App;

import infinit.android.R;
import infinit.android.pushnotifs.Gcm;

import io.infinit.State;

import java.io.ByteArrayOutputStream;

import managers.DataManager;
import managers.ImagesManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * The fragment is its own TextWatcher for both text fields, so afterTextChanged re-checks the
 * whole form on every edit.
 */
public class RegisterWithFacebookFragment extends Fragment implements TextWatcher
{
		/********************************************************************************/
		/* LISTENER																		*/
		/********************************************************************************/
		private RegisterWithFacebookFragmentListener 				listener;
		/**
		 * The host activity implements this; onAttach wires it in by casting the activity.
		 */
		public interface RegisterWithFacebookFragmentListener
		{
			/**
			 * Called when Back is tapped, only if the attached activity implements the interface.
			 */
			public void RegisterWithFacebookFragmentListener_OnBtnBackClicked();
		}
		
		
		/********************************************************************************/
		/* VARIABLES																	*/
		/********************************************************************************/
		private String													facebookToken;
		/**
		 * Read on the worker thread during sign-up, which is why Next disables this field first.
		 */
		private EditText												editTextEmail;
		private EditText												editTextFullName;
		private ProgressBar												progressBarLogin;
		private TextView												btnBack;
		private TextView												btnNext;
		private TextView												btnConditions;
		private View													backgroundButtonForEdition;
		/**
		 * Image uploaded after connecting. It is set uncropped by UpdatePicture but circle-cropped
		 * by the web-load listener. It stays null until one of them runs.
		 */
		private Bitmap													avatar;
		private TextView												textError;
		private LinearLayout											ll_EmailError;
		private LinearLayout											ll_NameError;
		private ImageView												imgViewPhoto;
		
		/********************************************************************************/
		/* LIFE CYCLE																	*/
		/********************************************************************************/
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
		{
			// attachToRoot is false because the framework attaches the returned view itself.
			View view = inflater.inflate(R.layout.fragment_register_with_facebook, container, false);
			
			// Conditions
			btnConditions = (TextView)view.findViewById(R.id.btnConditions);
			// Several listeners below use fields that are assigned further down this method. This
			// works because none of them can fire before the view is returned.
			btnConditions.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the terms in whichever app handles ACTION_VIEW for that address.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal")));
				}
			});
			
			// Background
			backgroundButtonForEdition = view.findViewById(R.id.backgroundButtonForEdition);
			// Hidden until OnKeyBoardChanged(true) reports an open keyboard.
			backgroundButtonForEdition.setVisibility(View.INVISIBLE);
			
			// btnBack
			btnBack = (TextView)view.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (listener != null)
						listener.RegisterWithFacebookFragmentListener_OnBtnBackClicked();
				}
			});
			
			// btnNext
			btnNext = (TextView)view.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Every input is locked so the email and name that the worker reads cannot
					// change mid-request and Next cannot start a second thread.
					btnBack.setEnabled(false);
					btnNext.setEnabled(false);
					btnNext.setVisibility(View.INVISIBLE);
					editTextEmail.setEnabled(false);
					editTextFullName.setEnabled(false);
					imgViewPhoto.setEnabled(false);
					progressBarLogin.setVisibility(View.VISIBLE);
					textError.setVisibility(View.INVISIBLE);
					
					// The activity of the tap stays set if the fragment is detached meanwhile.
					final Activity activity = getActivity();
					new Thread(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								// Blocking network call. If it throws StateException, none of the
								// steps below run and control goes straight to the catch.
								// facebookToken is only assigned in UpdateInfos.
								InfinitApiManager.getInstance().facebookConnect(facebookToken, editTextEmail.getText().toString(), new Gcm().getRegistrationId(), null);
								
								// Runs after facebookConnect returns, so the name is only set once
								// the connect has not thrown.
								InfinitApiManager.getInstance().setSelfFullname(editTextFullName.getText().toString());
								// The avatar step has its own catch. If avatar is still null or
								// compressing fails, the upload is skipped silently and sign-up
								// continues.
								try
								{
									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									// Bitmap.compress ignores the quality value for PNG, which is
									// lossless.
									avatar.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
									byte[] rawImage = outputStream.toByteArray();
									outputStream.close();
									// Recycled once its bytes are in rawImage, so the bitmap must
									// not be drawn or compressed after this point.
									avatar.recycle();
									
									InfinitApiManager.getInstance().updateAvatar(rawImage);
								}
								catch (Exception ex) {}
								
								try
								{
									// Uses the activity captured at tap time rather than
									// getActivity(), which can return null if the fragment
									// detaches while the request runs.
									SharedPreferences mPreferences = activity.getSharedPreferences("Login", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = mPreferences.edit();
									editor.putString("Mail", editTextEmail.getText().toString());
									// The password is cleared so the stored login is identified
									// only by the mail and the Facebook token. The token is saved
									// in the form App.EncryptPassword returns.
									editor.putString("Password", "");
									editor.putString("FB_TOKEN", App.EncryptPassword(facebookToken));
									editor.commit();
								}
								catch (Exception ex) {}
								
								// View and activity work must run on the UI thread, so navigation
								// is posted there.
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{						
										DataManager.newInstance();
										// The first successful login opens CodeActivity and clears
										// the flag, so later logins go straight to MainActivity.
										if (DataManager.getInstance().isFirstLogin())
										{
											DataManager.getInstance().setFirstLogin(false);
											activity.startActivity(new Intent(activity, CodeActivity.class));
										}
										else
										{
											activity.startActivity(new Intent(activity, MainActivity.class));
										}
										// The slide animation is applied right after finish so it
										// replaces the default exit transition.
										activity.finish();
										activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
									}
								});
							}
							catch (final State.StateException e)
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Each known error code picks a message string. Any code
										// not listed here falls to the generic unknown-error text.
										switch (e.getErrorCode())
										{
											case GAP_META_DOWN_WITH_MESSAGE:
												textError.setText(R.string.activity_login_error_server_down);
												break;
				
											case GAP_ALREADY_LOGGED_IN:
												textError.setText(R.string.activity_login_error_already_logged_in);
												break;
												
											case GAP_DEPRECATED:
												textError.setText(R.string.activity_login_error_version_not_supported);
												break;
				
											case GAP_EMAIL_ALREADY_REGISTERED:
												textError.setText(R.string.activity_login_error_email_already_registered);
												break;
				
											case GAP_EMAIL_NOT_CONFIRMED:
												textError.setText(R.string.activity_login_error_email_not_confirmed);
												break;
				
											case GAP_EMAIL_NOT_VALID:
												textError.setText(R.string.activity_login_error_email_not_valid);
												break;
				
											case GAP_EMAIL_PASSWORD_DONT_MATCH:
												textError.setText(R.string.activity_login_error_matching);
												break;
				
											case GAP_FULLNAME_NOT_VALID:
												textError.setText(R.string.activity_login_error_fullname_not_valid);
												break;
				
											case GAP_HANDLE_ALREADY_REGISTERED:
												textError.setText(R.string.activity_login_error_handle_already_taken);
												break;
												
											case GAP_HANDLE_NOT_VALID:
												textError.setText(R.string.activity_login_error_handle_not_valid);
												break;
				
											case GAP_PASSWORD_NOT_VALID:
												textError.setText(R.string.activity_login_error_password_not_valid);
												break;
		
											default:
												textError.setText(R.string.activity_login_error_unknown);
												break;
										}
										
										// Shown only after its text is set. The next edit in
										// either field hides it again.
										textError.setVisibility(View.VISIBLE);
									}
								});
							}
							finally
							{
								// Posted on both the success and StateException paths. On success
								// it runs after the navigation runnable because it is queued
								// later.
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										btnBack.setEnabled(true);
										btnNext.setEnabled(true);
										btnNext.setVisibility(View.VISIBLE);
										editTextEmail.setEnabled(true);
										editTextFullName.setEnabled(true);
										imgViewPhoto.setEnabled(true);
										progressBarLogin.setVisibility(View.INVISIBLE);
									}
								});
							}
						}
					}).start();
				}
			});
			
			// progressBarLogin
			progressBarLogin = (ProgressBar)view.findViewById(R.id.progressBarLogin);
			// The spinner stays hidden until Next is tapped.
			progressBarLogin.setVisibility(View.INVISIBLE);
			
			
			// textError
			textError = (TextView)view.findViewById(R.id.textError);
			textError.setVisibility(View.INVISIBLE);
			
			// editTextEmail
			editTextEmail = (EditText)view.findViewById(R.id.editTextEmail);
			// Text changes drive the Next button, while focus changes drive the per-field error
			// display.
			editTextEmail.addTextChangedListener(this);
			editTextEmail.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					// Each focus change starts from a neutral state. While the field has focus,
					// the else branch keeps the plain icon and hides the error.
					ll_EmailError.setVisibility(View.INVISIBLE);
					editTextEmail.setSelected(false);
					editTextEmail.setActivated(false);
					
					// The email is judged only when focus leaves the field. Empty shows the plain
					// icon, a non-matching address shows the error row and icon, and a matching
					// address marks the field activated.
					if (!hasFocus && editTextEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches())
					{
						ll_EmailError.setVisibility(View.VISIBLE);
						editTextEmail.setSelected(true);
						editTextEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_email_error), null, null, null);

					}
					else if (!hasFocus && editTextEmail.length() != 0)
					{
						editTextEmail.setActivated(true);
						editTextEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_email_valid), null, null, null);
					}
					else
					{
						editTextEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_email), null, null, null);
					}
				}
			});
			
			// editTextFullName
			editTextFullName = (EditText)view.findViewById(R.id.editTextFullName);
			editTextFullName.addTextChangedListener(this);
			// Same focus pattern as the email field, but the check is a minimum length of three
			// characters.
			editTextFullName.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					ll_NameError.setVisibility(View.INVISIBLE);
					editTextFullName.setSelected(false);
					editTextFullName.setActivated(false);
					
					// Example: "Al" (2 chars) shows the error row, "Ali" (3) gets the valid icon,
					// and an empty field keeps the plain icon.
					if (!hasFocus && editTextFullName.length() > 0 && editTextFullName.getText().length() < 3)
					{
						ll_NameError.setVisibility(View.VISIBLE);
						editTextFullName.setSelected(true);
						editTextFullName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_fullname_error), null, null, null);
					}
					else if (!hasFocus && editTextFullName.length() != 0)
					{
						editTextFullName.setActivated(true);
						editTextFullName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_fullname_valid), null, null, null);
					}
					else
					{
						editTextFullName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_fullname), null, null, null);
					}
				}
			});
			
			// imgViewPhoto
			imgViewPhoto = (ImageView)view.findViewById(R.id.imgViewPhoto);
			imgViewPhoto.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A new dialog is built on every tap, so no dialog state carries over between
					// taps.
					final Dialog dialog = new Dialog(getActivity(), R.style.DialogChoices);
					
					// container is only used for layout parameters. The dialog content is not
					// attached to it.
					View vDialog = inflater.inflate(R.layout.dialog_register_photo, container, false);
					TextView btnTake = (TextView)vDialog.findViewById(R.id.btnTake); 
					btnTake.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// Started from the activity, so the result goes to the activity's
							// onActivityResult.
							getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), LoginSignupActivity.REGISTER_FB_REQUEST_IMAGE_CAPTURE);
							dialog.dismiss();
						}
					});
					// The gallery option targets external image content through ACTION_PICK.
					TextView btnChoose = (TextView)vDialog.findViewById(R.id.btnChoose);
					btnChoose.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The gallery pick is also delivered to the hosting activity.
							getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LoginSignupActivity.REGISTER_FB_REQUEST_IMAGE_FROM_GALLERY);
							dialog.dismiss();
						}
					});

					dialog.setContentView(vDialog);
					// A tap outside closes the dialog without starting any picker.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
			
			// ll_EmailError
			ll_EmailError = (LinearLayout)view.findViewById(R.id.ll_EmailError);
			ll_EmailError.setVisibility(View.INVISIBLE);

			// ll_NameError
			ll_NameError = (LinearLayout)view.findViewById(R.id.ll_NameError);
			ll_NameError.setVisibility(View.INVISIBLE);
			
			return view;
		}
		
		
		/**
		 * Runs before onCreateView, so the listener is known before the Back button can be tapped.
		 */
		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			
			// Hookup the listener (if possible)
			listener = null;
			// If the activity does not implement the interface, the cast throws and is swallowed,
			// so listener stays null and Back does nothing.
			try { listener = (RegisterWithFacebookFragmentListener)activity; } catch (Exception e) {}
		}
	
		
		/********************************************************************************/
		/* METHODS																		*/
		/********************************************************************************/
		@SuppressLint("NewApi")
		public void UpdatePicture(Bitmap bitmap)
		{
			// The bitmap is stored uncropped for upload, while only the displayed copy is made
			// circular.
			avatar = bitmap;
			// setBackground exists only from JELLY_BEAN on, so older versions use the older
			// setBackgroundDrawable. That split is why NewApi is suppressed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				imgViewPhoto.setBackground(new BitmapDrawable(getActivity().getResources(), Utils.BitmapToCircle(bitmap)));
			else
				imgViewPhoto.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), Utils.BitmapToCircle(bitmap)));
		}
		
		/**
		 * Must be called after onCreateView, because it writes to views that are only assigned
		 * there.
		 */
		public void UpdateInfos(String email, String firstName, String lastName, String facebookToken, String urlImage)
		{
			// setText fires afterTextChanged, so Next can appear at once if the prefilled values
			// already pass the checks.
			editTextEmail.setText(email);
			// Example: "Ada" and "Lovelace" become "Ada Lovelace". The single space is always
			// inserted between the two parts.
			editTextFullName.setText(firstName + " " +lastName);
			this.facebookToken = facebookToken;
			// Loads asynchronously. When the image arrives, imagesManagerListener stores it as
			// avatar and shows it.
			ImagesManager.getInstance().loadBitmapFromWeb(imgViewPhoto, urlImage, imagesManagerListener);
		}
		
		/**
		 * The host reports keyboard state; the background view shows only while the keyboard is
		 * open.
		 */
		public void OnKeyBoardChanged(boolean isOpened)
		{
			if (isOpened)
				backgroundButtonForEdition.setVisibility(View.VISIBLE);
			else
				backgroundButtonForEdition.setVisibility(View.INVISIBLE);
		}

		/********************************************************************************/
		/* TEXT WATCHER																	*/
		/********************************************************************************/
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){}
	
		/**
		 * Runs after each edit to either field, since the same watcher is registered on both.
		 */
		@Override
		public void afterTextChanged(Editable s)
		{
			// Any edit hides the last server error so an old message does not stay next to changed
			// input.
			if (textError.getVisibility() == View.VISIBLE)
				textError.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches() && editTextFullName.getText().toString().length() >= 3 ? View.VISIBLE : View.INVISIBLE);
		}
		
		/********************************************************************************/
		/* IMAGES MANAGER LISTENER														*/
		/********************************************************************************/
		private ImagesManager.ImagesManagerListener imagesManagerListener = new ImagesManager.ImagesManagerListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onLoadFinished(ImageView imageView, final Bitmap bitmap)
			{
				// Here avatar holds the circle-cropped image, unlike UpdatePicture, which stores
				// the bitmap as received. The view background uses a separate BitmapToCircle
				// result.
				avatar = Utils.BitmapToCircle(bitmap);
				
				// Same API-level split as in UpdatePicture.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					imgViewPhoto.setBackground(new BitmapDrawable(getActivity().getResources(), Utils.BitmapToCircle(bitmap)));
				else
					imgViewPhoto.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), Utils.BitmapToCircle(bitmap)));
			}
		};
}
