/*
 * Builds the account settings screen: it shows the user's name, email and avatar, and wires each
 * settings row to a dialog, another activity or the logout routine. Name, email and password
 * changes go through InfinitApiManager inside modal dialogs. Any StateException from those calls
 * is turned into a message shown in the dialog's error area, which is hidden again on the next
 * edit. Email and password changes end by clicking the logout row programmatically, so the user
 * returns to the login screen. Avatar changes arrive through updateAvatar or the OnAvatarAvailable
 * callback, and both redraw settingsImageProfil.
 */
package fragments;

import activities.CodeActivity;
import activities.LoginSignupActivity;
import activities.ReportProblemActivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.App;

import infinit.android.R;

import io.infinit.State.StateException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import managers.DataManager;
import managers.ImagesManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * A settings screen that also listens for avatar downloads, so the profile picture can be
 * refreshed once its file becomes available.
 */
public class SettingsFragment extends Fragment implements InfinitApiManager.OnAvatarAvailableListener {

	/**
	 * Captured in onCreateView and used by every click handler to build dialogs, read preferences
	 * and start activities.
	 */
	private Activity activityParent;

	/**
	 * View references bound in onCreateView. btnLogOut is read by the email and password handlers,
	 * which is safe because clicks can only happen after onCreateView has assigned it.
	 */
	private TextView settingTitle;
	private TextView settingEmail;
	private ImageView settingsImageProfil;
	private RelativeLayout btnChangeFullName;
	private RelativeLayout btnChangeEmail;
	private RelativeLayout btnChangePassword;
	private RelativeLayout btnChangeAvatar;
	private RelativeLayout btnEnterCode;
	private RelativeLayout btnFileSizeLimit;
	private RelativeLayout btnRateUs;
	private RelativeLayout btnLogOut;
	private RelativeLayout btnReportProblem;

	/**
	 * Inflates the layout, fills in the profile data and attaches one click listener per settings
	 * row. Each dialog inflates its own layout using the captured inflater and container, so every
	 * dialog opens with fresh fields.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_settings, container, false);

		activityParent = this.getActivity();

		// Registers this fragment for avatar callbacks, until onDestroyView.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().add(this);
		settingTitle = (TextView) view.findViewById(R.id.settingTitle);
		settingTitle.setText(InfinitApiManager.getInstance().selfFullname());

		settingEmail = (TextView) view.findViewById(R.id.settingEmail);
		settingEmail.setText(InfinitApiManager.getInstance().selfEmail());

		settingsImageProfil = (ImageView) view.findViewById(R.id.settingsImageProfil);
		// The stored avatar is drawn only when the API returns a non-empty avatar byte array for
		// the current user. It is read from the avatars directory under a file named after the
		// user id, with -1 passed for both sizes.
		if (InfinitApiManager.getInstance().avatar((int) InfinitApiManager.getInstance().selfId()).length > 0) {
			ImagesManager.getInstance().loadBitmapCircle(settingsImageProfil, DataManager.getInstance().getAvatarsDirectory() + InfinitApiManager.getInstance().selfId(), -1, -1, new ImagesManager.ImagesManagerListener() {
				@Override
				public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
		}

		btnChangeFullName = (RelativeLayout) view.findViewById(R.id.btnChangeFullName);
		btnChangeFullName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full-name dialog is pre-filled with the current name. It closes only on
				// success or on the negative button.
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
				final View view = inflater.inflate(R.layout.dialog_settings_name, container, false);
				final EditText editText = (EditText) view.findViewById(R.id.editText);
				editText.setText(InfinitApiManager.getInstance().selfFullname());
				// Puts the cursor after the existing text, so typing extends the current name
				// instead of starting before it.
				editText.setSelection(editText.length());
				final RelativeLayout rl_error = (RelativeLayout) view.findViewById(R.id.rl_error);
				rl_error.setVisibility(View.INVISIBLE);
				final TextView textError = (TextView) view.findViewById(R.id.textError);
				TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Length is counted on the raw text, spaces included. "Al" (2) is
						// rejected, while "Ali" or "A b" (3) passes on to the API.
						if(editText.getText().toString().length() < 3) {
							rl_error.setVisibility(View.VISIBLE);
							textError.setText("Must be 3 characters or more.");
						}
						else {
							try {
								// The title is read back from the API instead of from the field,
								// so it shows the name as the API now holds it. Dismiss is reached
								// only if setSelfFullname did not throw.
								InfinitApiManager.getInstance().setSelfFullname(editText.getText().toString());
								settingTitle.setText(InfinitApiManager.getInstance().selfFullname());
								dialog.dismiss();
							} catch (StateException e) {
								// Maps each known error code to a string resource, and unlisted
								// codes fall to the generic unknown-error message. The same table
								// is repeated in the email and password dialogs.
								switch (e.getErrorCode()) {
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
								rl_error.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				// Any edit hides the error row, so a message never stays on screen once the user
				// starts correcting the input.
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						rl_error.setVisibility(View.INVISIBLE);
					}
				});
				TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Asks for the soft keyboard to open with the dialog, since its only input is a
				// text field.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.setContentView(view);
				// A tap outside does not close this dialog. Only its buttons or the back key do,
				// so typed text is not lost by accident.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		btnChangeEmail = (RelativeLayout) view.findViewById(R.id.btnChangeEmail);
		btnChangeEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
				final View view = inflater.inflate(R.layout.dialog_settings_email, container, false);
				final EditText editText = (EditText) view.findViewById(R.id.editText);
				editText.setText(InfinitApiManager.getInstance().selfEmail());
				editText.setSelection(editText.length());

				final RelativeLayout rl_error = (RelativeLayout) view.findViewById(R.id.rl_error);
				rl_error.setVisibility(View.INVISIBLE);
				final TextView textError = (TextView) view.findViewById(R.id.textError);
				TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches()) {
							rl_error.setVisibility(View.VISIBLE);
							textError.setText("This email is invalid.");
						} else {
							try {
								// setEmail needs the current password. It comes from the "Login"
								// preferences, passed through App.DecryptPassword, and defaults to
								// an empty string when none is stored.
								InfinitApiManager.getInstance().setEmail(editText.getText().toString(), App.DecryptPassword(activityParent.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Password", "")));
								// On success the label shows the new address, the dialog closes,
								// and the logout handler runs at once, clearing the stored login
								// and opening the login screen.
								settingEmail.setText(editText.getText().toString());
								dialog.dismiss();
								btnLogOut.performClick();
							} catch (StateException e) {
								switch (e.getErrorCode()) {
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
								rl_error.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								textError.setText(R.string.activity_login_error_unknown);
								rl_error.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						rl_error.setVisibility(View.INVISIBLE);
					}
				});
				TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.setContentView(view);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		btnChangePassword = (RelativeLayout) view.findViewById(R.id.btnChangePassword);
		// The password row is hidden when the Login preferences hold no Password value or an empty
		// one, because the old password is needed to change it. Its listener is still attached.
		if (App.getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Password", "").length() == 0)
			btnChangePassword.setVisibility(View.GONE);

		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
				final View view = inflater.inflate(R.layout.dialog_settings_password, container, false);
				final RelativeLayout rl_error = (RelativeLayout) view.findViewById(R.id.rl_error);
				rl_error.setVisibility(View.INVISIBLE);
				final TextView textError = (TextView) view.findViewById(R.id.textError);
				final EditText editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
				final EditText editTextNewPassword = (EditText) view.findViewById(R.id.editTextNewPassword);
				TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both fields must be at least 3 characters. If either is shorter, nothing
						// is sent and one shared message is shown.
						if (editTextPassword.getText().toString().length() < 3 || editTextNewPassword.getText().toString().length() < 3) {
							rl_error.setVisibility(View.VISIBLE);
							textError.setText("Must be 3 characters or more.");
						} else {
							try {
								// The stored password is replaced only after changePassword
								// returns without throwing. Failures while encrypting or saving it
								// are ignored, so logout still runs.
								InfinitApiManager.getInstance().changePassword(editTextPassword.getText().toString(), editTextNewPassword.getText().toString());
								try {
									SharedPreferences mPreferences = activityParent.getSharedPreferences("Login", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = mPreferences.edit();
									editor.putString("Password", App.EncryptPassword(editTextNewPassword.getText().toString()));
									editor.commit();
								}catch (Exception e){}
								btnLogOut.performClick();
								dialog.dismiss();
							} catch (StateException e) {
								switch (e.getErrorCode()) {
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
										// In this dialog a mismatch means the old password was
										// wrong, so it gets its own text instead of the login
										// screen's mismatch string.
										textError.setText("Old password incorrect.");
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
								rl_error.setVisibility(View.VISIBLE);
							}
						}
					}
				});

				// One watcher is shared by both password fields, so editing either one hides the
				// error.
				TextWatcher tw = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						rl_error.setVisibility(View.INVISIBLE);
					}
				};
				editTextNewPassword.addTextChangedListener(tw);
				editTextPassword.addTextChangedListener(tw);
				TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.setContentView(view);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		btnChangeAvatar = (RelativeLayout) view.findViewById(R.id.btnChangeAvatar);
		btnChangeAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
				final View view = inflater.inflate(R.layout.dialog_register_photo, container, false);
				TextView btnTake = (TextView) view.findViewById(R.id.btnTake);
				btnTake.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The activity starts the camera with request code 0 and the gallery with
						// code 1. Their results go to the parent activity's onActivityResult, not
						// to this fragment.
						activityParent.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
						dialog.dismiss();
					}
				});
				TextView btnChoose = (TextView) view.findViewById(R.id.btnChoose);
				btnChoose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activityParent.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
						dialog.dismiss();
					}
				});
				dialog.setContentView(view);
				// Unlike the text dialogs, this chooser has no input to lose, so a tap outside may
				// dismiss it.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		btnEnterCode = (RelativeLayout) view.findViewById(R.id.btnEnterCode);
		btnEnterCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fromSettings extra tells CodeActivity it was opened from this screen.
				startActivity(new Intent(activityParent, CodeActivity.class).putExtra("fromSettings", true));
			}
		});

		btnFileSizeLimit = (RelativeLayout) view.findViewById(R.id.btnFileSizeLimit);
		btnFileSizeLimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activityParent, R.style.DialogChoices);
				final View view = inflater.inflate(R.layout.dialog_send_wifi, container, false);
				final TextView labelProgressBar = (TextView) view.findViewById(R.id.labelProgressBar);
				// The stored limit is shown before the listener is attached, so this setProgress
				// does not fire onProgressChanged. The block after the listener sets the proper
				// label.
				labelProgressBar.setText(DataManager.getInstance().getSizeLimitNonWifi() + " MB");
				final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
				seekBar.setProgress(DataManager.getInstance().getSizeLimitNonWifi());
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Snap the progress to steps of 50 MB
						if (progress % 50 != 0) {
							// Rounds down to the lower step. For example 137 becomes (137 / 50) *
							// 50 = 100, and setProgress fires this method again with 100, which
							// then sets the label.
							seekBar.setProgress((progress / 50) * 50);
						} else {
							if (progress == 0)
								labelProgressBar.setText("Always use cellular when no wifi");
							else if (progress == seekBar.getMax())
								labelProgressBar.setText("Never use cellular");
							else
								labelProgressBar.setText(progress + " MB");
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

					}
				});
				// Applies the same snapping and labelling to the starting value. Now that the
				// listener is attached, a stored 120 is set to 100 and the listener writes "100
				// MB".
				int progress = seekBar.getProgress();
				if (progress % 50 != 0) {
					seekBar.setProgress((progress / 50) * 50);
				} else {
					if (progress == 0)
						labelProgressBar.setText("Always use cellular when no wifi");
					else if (progress == seekBar.getMax())
						labelProgressBar.setText("Never use cellular");
					else labelProgressBar.setText(progress + " MB");
				}
				TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The limit is saved only on the positive button. Closing by back keeps
						// the old value, and the saved value is always one of the snapped steps.
						DataManager.getInstance().setSizeLimitNonWifi(seekBar.getProgress());
						dialog.dismiss();
					}
				});
				dialog.setContentView(view);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		btnRateUs = (RelativeLayout) view.findViewById(R.id.btnRateUs);
		btnRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the app's store page through a market URI, which needs an app on the
				// device that can handle that scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=infinit.android")));
			}
		});

		btnReportProblem = (RelativeLayout) view.findViewById(R.id.btnReportProblem);
		btnReportProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activityParent, ReportProblemActivity.class));
			}
		});

		btnLogOut = (RelativeLayout) view.findViewById(R.id.btnLogOut);
		btnLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the saved mail, password and Facebook token, then resets the API state.
				// The finally block still opens the login screen even if any of these steps
				// throws.
				try {
					SharedPreferences mPreferences = activityParent.getSharedPreferences("Login", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.remove("Mail");
					editor.remove("Password");
					editor.remove("FB_TOKEN");
					editor.commit();
					InfinitApiManager.getInstance().cleanState();
				} catch (Exception e) {

				} finally {
					// Finishing the parent activity removes the settings screen from the back
					// stack, so back from the login screen cannot return to a logged-out session.
					startActivity(new Intent(activityParent, LoginSignupActivity.class));
					activityParent.finish();
					activityParent.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				}
			}
		});

		return view;
	}

	/**
	 * Takes an image file path, makes a circular PNG from it, uploads that in the background,
	 * shows the image and rewrites the locally cached avatar. Every exception is swallowed, so a
	 * failure leaves the old avatar in place without a message.
	 */
	public void updateAvatar(String path) {

		try {
			// decodeFile returns null for an unreadable file. The exception that follows is caught
			// below, so nothing is uploaded or written.
			Bitmap bmp = Utils.BitmapToCircle(BitmapFactory.decodeFile(path));

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect. PNG also keeps the
			// transparent corners of the circular crop.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			final byte[] byteArray = stream.toByteArray();
			stream.close();
			// Recycling is safe here because byteArray already holds the encoded bytes that both
			// the upload and the file write use.
			bmp.recycle();

			// The upload runs off the UI thread, and its errors are ignored. The local display and
			// cache updates below do not wait for it.
			new Thread() {
				@Override
				public void run() {
					try {
						InfinitApiManager.getInstance().updateAvatar(byteArray);
					} catch (Exception e) {

					}
				}
			}.start();

			// The display loads from the original path at the view's current size. getWidth and
			// getHeight are 0 if the view has not been laid out yet.
			ImagesManager.getInstance().loadBitmapCircle(settingsImageProfil, path, settingsImageProfil.getWidth(), settingsImageProfil.getHeight(), new ImagesManager.ImagesManagerListener() {
				@Override
				public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
					settingsImageProfil.setImageBitmap(bitmap);
				}
			});

			// The cache file is named after the user's id, the same path onCreateView loads from.
			// It is deleted first because createNewFile returns false for a file that already
			// exists and would skip the write.
			File file = new File(DataManager.getInstance().getAvatarsDirectory() + InfinitApiManager.getInstance().selfId());
			if (file.exists()) {
				file.delete();
			}
			if (file.createNewFile()) {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				bos.write(byteArray);
				bos.flush();
				bos.close();
				// Drops the ImagesManager entry keyed by this path plus "_circle", so the next
				// load reads the new file instead of reusing the old image.
				ImagesManager.getInstance().removeKey(file.getAbsolutePath() + "_circle");
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroyView() {
		// Balances the registration in onCreateView so the API manager no longer calls back into a
		// fragment whose views are gone.
		InfinitApiManager.getInstance().getOnAvatarAvailableListeners().remove(this);
		super.onDestroyView();
	}

	@Override
	public void OnAvatarAvailable(int userID, final String path) {
		// Callbacks arrive for any user. Only the current user's avatar is redrawn, and the work
		// is posted to the UI thread because views must be touched there.
		if (userID == InfinitApiManager.getInstance().selfId()) {
			activityParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImagesManager.getInstance().loadBitmapCircle(settingsImageProfil, path, settingsImageProfil.getWidth(), settingsImageProfil.getHeight(), new ImagesManager.ImagesManagerListener() {
						@Override
						public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			});
		}
	}
}
