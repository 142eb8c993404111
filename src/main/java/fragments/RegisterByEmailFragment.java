/*
 * Collects a full name, email, password and an optional circular photo for a new account, checks
 * them as the user types, and registers through InfinitApiManager off the UI thread. All three
 * fields send text changes to afterTextChanged, which shows Next only when the form is acceptable,
 * while each field's focus listener marks it valid or in error when focus leaves. Tapping Next
 * locks the form, registers, uploads the avatar, saves login preferences, then opens CodeActivity
 * or MainActivity and finishes the host. The host activity handles Back through the listener
 * interface and feeds picked or captured photos back through UpdatePicture.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.App;

import infinit.android.R;

import io.infinit.State;

import java.io.ByteArrayOutputStream;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * Implements TextWatcher itself, so one afterTextChanged serves the email, full name and password
 * fields alike.
 */
public class RegisterByEmailFragment extends Fragment implements TextWatcher
{
	/**
	 * Set in onAttach only when the host activity implements the interface; otherwise it stays
	 * null and Back taps do nothing.
	 */
	private RegisterByEmailFragmentListener listener;

	/**
	 * True from a Next tap until the finally block's UI runnable resets it; both the write and the
	 * reset happen on the UI thread.
	 */
	private boolean isProcessing = false;

	private EditText editTextFullName;
	private EditText editTextEmail;
	private EditText editTextPassword;
	/**
	 * Hidden at start and toggled only by OnKeyBoardChanged as the keyboard opens and closes.
	 */
	private View backgroundButtonForEdition;

	// Buttons
	private TextView btnBack;
	private TextView btnNext;
	private TextView btnConditions;

	private ImageView imgViewPhoto;
	private ProgressBar progressBarLogin;
	private TextView textError;

	private LinearLayout ll_EmailError;
	private LinearLayout ll_NameError;
	private LinearLayout ll_PasswordError;
	/**
	 * Circular copy of the latest picture passed to UpdatePicture, null until then; read by the
	 * registration thread and recycled in onDestroy.
	 */
	private Bitmap avatar;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_register_by_email, container, false);

		btnConditions = (TextView) view.findViewById(R.id.btnConditions);
		btnConditions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://company.example/legal")));
			}
		});

		this.backgroundButtonForEdition = view.findViewById(R.id.backgroundButtonForEdition);
		this.backgroundButtonForEdition.setVisibility(View.INVISIBLE);

		btnBack = (TextView) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.RegisterByEmailFragmentListener_OnBtnBackClicked();
				}
			}
		});

		btnNext = (TextView) view.findViewById(R.id.btnNext);
		// Stays hidden until afterTextChanged finds the email, name and password all acceptable.
		btnNext.setVisibility(View.INVISIBLE);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabling Back, Next and the email and password fields keeps a second tap from
				// starting another request while this one runs.
				isProcessing = true;

				btnBack.setEnabled(false);
				btnNext.setEnabled(false);
				btnNext.setVisibility(View.INVISIBLE);
				editTextEmail.setEnabled(false);
				editTextPassword.setEnabled(false);

				progressBarLogin.setVisibility(View.VISIBLE);
				textError.setVisibility(View.INVISIBLE);

				// register() runs on a worker thread, and every view change is posted back with
				// runOnUiThread, through the activity of the tap, which stays set if the fragment
				// is detached meanwhile.
				final Activity activity = getActivity();
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// register blocks this worker thread; if it throws a
							// State.StateException, the avatar upload, the saved preferences and
							// the navigation are all skipped and the error display runs instead.
							InfinitApiManager.getInstance().register(editTextFullName.getText().toString(), editTextEmail.getText().toString(), editTextPassword.getText().toString());

							try
							{
								// PNG is lossless, so the quality value 100 has no effect; any
								// failure here, including compression or upload, is swallowed, so
								// the account stays registered without a photo.
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byte[] byteArray = stream.toByteArray();
								stream.close();
								// The photo view still shows the bitmap, so it is recycled only
								// in onDestroy.
								InfinitApiManager.getInstance().updateAvatar(byteArray);
							}
							catch (Exception e)
							{
							}

							// save the credentials for the next login
							try
							{
								// Stores the mail and the App.EncryptPassword form of the password
								// for the next login, and clears FB_TOKEN. Any failure here is
								// ignored and does not block navigation.
								SharedPreferences mPreferences = activity.getSharedPreferences("Login",Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putString("Mail", editTextEmail.getText().toString());
								editor.putString("Password", App.EncryptPassword(editTextPassword.getText().toString()));
								editor.putString("FB_TOKEN", "");
								// commit writes synchronously, which is acceptable because this
								// still runs on the worker thread.
								editor.commit();
							}
							catch (Exception e)
							{
							}

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// On first login the flag is cleared before CodeActivity
									// starts, so a later check on this DataManager instance takes
									// the MainActivity path.
									DataManager.newInstance();
									
									if (DataManager.getInstance().isFirstLogin())
									{
										DataManager.getInstance().setFirstLogin(false);
										
										activity.startActivity(new Intent(activity, CodeActivity.class));
									}
									else
									{
										// Launch the MainActivity
										activity.startActivity(new Intent(activity, MainActivity.class));
									}

									// terminate the hosting activity
									activity.finish();
									// Called right after startActivity and finish so the slide
									// animation applies to this transition instead of the default
									// one.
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
									// Maps each known error code to its message; any other code
									// falls to the unknown-error text, and the text stays visible
									// until the next edit hides it in afterTextChanged.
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
									textError.setVisibility(View.VISIBLE);
								}
							});
						}
						finally
						{
							// Runs after success and after a StateException alike, so the form is
							// re-enabled and isProcessing cleared in both cases; because both
							// runnables go to the same UI queue, this one always runs after the
							// success or error runnable posted before it.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									btnBack.setEnabled(true);
									btnNext.setEnabled(true);
									btnNext.setVisibility(View.VISIBLE);
									editTextEmail.setEnabled(true);
									editTextPassword.setEnabled(true);
									progressBarLogin.setVisibility(View.INVISIBLE);
									isProcessing = false;
								}
							});
						}
					}
				}).start();
			}
		});

		imgViewPhoto = (ImageView) view.findViewById(R.id.imgViewPhoto);
		imgViewPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Offers a choice between camera and gallery; each choice starts its request and
				// then dismisses the dialog.
				final Dialog dialog = new Dialog(getActivity(), R.style.DialogChoices);
				// Reuses the inflater and container captured from onCreateView; passing false
				// inflates the layout without attaching it to the container.
				View view = inflater.inflate(R.layout.dialog_register_photo, container, false);

				TextView btnTake = (TextView) view.findViewById(R.id.btnTake);
				btnTake.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Started on the activity, so the result arrives in the host activity's
						// onActivityResult, not this fragment's.
						getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), LoginSignupActivity.REGISTER_EMAIL_REQUEST_IMAGE_CAPTURE);
						dialog.dismiss();
					}

				});

				TextView btnChoose = (TextView) view.findViewById(R.id.btnChoose);
				btnChoose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Uses its own request code, distinct from the camera one, so the host's
						// onActivityResult can tell the two results apart.
						getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LoginSignupActivity.REGISTER_EMAIL_REQUEST_IMAGE_FROM_GALLERY);
						dialog.dismiss();
					}
				});

				dialog.setContentView(view);
				// Tapping outside closes the dialog without starting either request.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		// retrieve the progress bar and hide it
		progressBarLogin = (ProgressBar) view.findViewById(R.id.progressBarLogin);
		progressBarLogin.setVisibility(View.INVISIBLE);

		// retrieve the text error view and hide it
		textError = (TextView) view.findViewById(R.id.textError);
		textError.setVisibility(View.INVISIBLE);

		// retrieve the edittext
		editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
		// Every keystroke reaches afterTextChanged, which rechecks all three fields, not only this
		// one.
		editTextEmail.addTextChangedListener(this);
		editTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ll_EmailError.setVisibility(View.INVISIBLE);
				editTextEmail.setSelected(false);
				editTextEmail.setActivated(false);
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
					editTextEmail.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_email), null, null, null);
			}
		});

		editTextFullName = (EditText) view.findViewById(R.id.editTextFullName);
		editTextFullName.addTextChangedListener(this);
		editTextFullName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ll_NameError.setVisibility(View.INVISIBLE);
				editTextFullName.setSelected(false);
				editTextFullName.setActivated(false);
				// Same three-way check as the email field, with a minimum of 3 characters as the
				// rule: "Al" shows the error, "Ali" the valid icon, and an empty field the plain
				// icon.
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
					editTextFullName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_fullname), null, null, null);
			}
		});

		editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
		// Gives the password field the email field's typeface so both inputs share one font.
		editTextPassword.setTypeface(editTextEmail.getTypeface());
		editTextPassword.addTextChangedListener(this);
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Done key acts as a Next tap only when Next is visible, meaning
				// afterTextChanged judged all fields acceptable; returning false leaves the
				// keyboard's own handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (btnNext.getVisibility() == View.VISIBLE)
						btnNext.performClick();
				}
				return false;
			}
		});
		editTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ll_PasswordError.setVisibility(View.INVISIBLE);
				editTextPassword.setSelected(false);
				editTextPassword.setActivated(false);
				// Same rule as the full name: under 3 non-empty characters shows the error, 3 or
				// more the valid icon.
				if (!hasFocus && editTextPassword.length() > 0 && editTextPassword.getText().length() < 3)
				{
					ll_PasswordError.setVisibility(View.VISIBLE);
					editTextPassword.setSelected(true);
					editTextPassword.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_password_error), null, null, null);
				}
				else if (!hasFocus && editTextPassword.length() != 0)
				{
					editTextPassword.setActivated(true);
					editTextPassword.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_password_valid), null, null, null);
				}
				else
					editTextPassword.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.welcome_icon_password), null, null, null);
			}
		});

		// Looked up after the focus listeners are installed; those listeners read these rows only
		// on later focus changes, by which time the rows are assigned.
		ll_EmailError = (LinearLayout) view.findViewById(R.id.ll_EmailError);
		ll_EmailError.setVisibility(View.INVISIBLE);
		ll_PasswordError = (LinearLayout) view.findViewById(R.id.ll_PasswordError);
		ll_PasswordError.setVisibility(View.INVISIBLE);
		ll_NameError = (LinearLayout) view.findViewById(R.id.ll_NameError);
		ll_NameError.setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Cleared first so a host that does not implement the interface leaves it null; the failed
		// cast is caught and ignored.
		listener = null;

		try
		{
			listener = (RegisterByEmailFragmentListener) activity;
		}
		catch (Exception exception)
		{
			// Exception ignored
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// avatar is null when no photo was ever set, so nothing is recycled then.
		if (avatar != null)
			avatar.recycle();
	}

	/**
	 * Lets the host ask whether a registration request is still in flight.
	 */
	public boolean isProcessing()
	{
		return isProcessing;
	}

	@SuppressLint("NewApi")
	public void UpdatePicture(Bitmap bitmap)
	{
		// A null bitmap leaves the current photo and avatar unchanged.
		if (bitmap != null)
		{
			// The same circular copy is shown as the photo background and later compressed and
			// uploaded after registering.
			avatar = Utils.BitmapToCircle(bitmap);
			// setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable; the SuppressLint annotation silences the API level warning
			// for the newer call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				imgViewPhoto.setBackground(new BitmapDrawable(getActivity().getResources(), avatar));
			else
				imgViewPhoto.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), avatar));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Remove error text
		if (textError.getVisibility() == View.VISIBLE)
			textError.setVisibility(View.INVISIBLE);

		// Show/hide the next button
		btnNext.setVisibility(Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches() && editTextFullName.getText().toString().length() >= 3 && editTextPassword.getText().toString().length() >= 3 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Called by the host when the keyboard opens or closes; it only toggles the background view.
	 */
	public void OnKeyBoardChanged(boolean isOpened)
	{
		if (isOpened)
			backgroundButtonForEdition.setVisibility(View.VISIBLE);
		else
			backgroundButtonForEdition.setVisibility(View.INVISIBLE);
	}

	/**
	 * Implemented by the host activity and picked up in onAttach; its only callback fires when
	 * Back is tapped.
	 */
	public interface RegisterByEmailFragmentListener {
		public void RegisterByEmailFragmentListener_OnBtnBackClicked();
	}
}
