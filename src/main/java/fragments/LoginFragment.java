/*
 * Runs a sign-in screen with two paths: email and password, or a Facebook session whose access
 * token and email are passed on. Each field edit goes through afterTextChanged, which shows the
 * Next button only once the email matches the platform email pattern and the password has at least
 * three characters. Leaving a field swaps its icon and error row. Either path disables the inputs,
 * runs the login call on a worker thread and posts results back with runOnUiThread. On success it
 * writes the "Login" preferences and starts CodeActivity or MainActivity; on StateException it
 * shows a mapped message. A finally block re-enables the inputs and clears the shared isLogging
 * flag.
 */
package fragments;

import activities.CodeActivity;
import activities.MainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.App;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import infinit.android.R;
import infinit.android.pushnotifs.Gcm;

import io.infinit.State.StateException;

import java.util.Arrays;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

/**
 * Registered as the TextWatcher of both input fields, so any edit to email or password runs the
 * same afterTextChanged check.
 */
public class LoginFragment extends Fragment implements TextWatcher {
  // ---------- Listener ------------------------------------------------------
  /** Listener interface. */
  public interface LoginFragmentListener {
    /** User pressed the back button. */
    void LoginFragmentListener_OnBtnBackClicked();
  }
  // ---------- Fields --------------------------------------------------------
  private LoginFragmentListener listener;
  /**
   * Set to true on the UI thread when a login starts, and set back to false only by the runnable
   * that the finally block posts. The host reads it through isLogging() to tell whether a request
   * is in flight.
   */
  private boolean               isLogging        = false;
  // States
  private TextView              btnBack;
  /**
   * Hidden until afterTextChanged finds both inputs valid. The Done key on the password field also
   * uses its visibility as the validity test.
   */
  private TextView              btnNext;
  /**
   * Shown only while a login request is running. It takes the place of the hidden Next button.
   */
  private ProgressBar           progressBarLogin;
  /**
   * Holds the message mapped from a StateException error code. The next edit to either field hides
   * it.
   */
  private TextView              textError;
  // Inputs
  private EditText              editTextEmail;
  private EditText              editTextPassword;
  // Inputs - Error Layout
  private LinearLayout          ll_EmailError;
  private LinearLayout          ll_PasswordError;
  // Forgot Password Layout
  private LinearLayout          ll_ForgotPassword;
  // Facebook Login
  private TextView              btnLoginWithFacebook;
  // Additional Views
  private View                  backgroundButtonForEdition;
  // ---------- Class Management ----------------------------------------------------
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
    // Starts hidden. Only OnKeyBoardChanged shows or hides it after this.
    this.backgroundButtonForEdition = rootView.findViewById(R.id.backgroundButtonForEdition);
    this.backgroundButtonForEdition.setVisibility(View.INVISIBLE);
    this.btnBack = (TextView) rootView.findViewById(R.id.btnBack);
    this.btnBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The listener is null when the host activity does not implement LoginFragmentListener,
        // and then the tap does nothing.
        if (LoginFragment.this.listener != null) {
          LoginFragment.this.listener.LoginFragmentListener_OnBtnBackClicked();
        }
      }
    });
    this.btnNext = (TextView) rootView.findViewById(R.id.btnNext);
    // Starts hidden, so no login can start until afterTextChanged has approved the two fields.
    this.btnNext.setVisibility(View.INVISIBLE);
    this.btnNext.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Every input is locked before the thread starts, because the worker reads the email and
        // password fields directly. A second tap or an edit during the call would otherwise start
        // a second login or change what is stored.
        LoginFragment.this.isLogging = true;
        LoginFragment.this.btnBack.setEnabled(false);
        LoginFragment.this.btnNext.setEnabled(false);
        LoginFragment.this.btnNext.setVisibility(View.INVISIBLE);
        LoginFragment.this.editTextEmail.setEnabled(false);
        LoginFragment.this.editTextPassword.setEnabled(false);
        LoginFragment.this.progressBarLogin.setVisibility(View.VISIBLE);
        LoginFragment.this.textError.setVisibility(View.INVISIBLE);
        LoginFragment.this.ll_ForgotPassword.setEnabled(false);
        // The login call runs off the UI thread. Every view change from here is posted back with
        // runOnUiThread, through the activity of the tap, which stays set if the fragment is
        // detached meanwhile.
        final Activity activity = LoginFragment.this.getActivity();
        // A plain thread per tap; nothing holds a reference to it, so it cannot be cancelled once
        // started.
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Only StateException is caught below. Any other exception leaves run() uncaught, but
            // the finally block still posts the re-enable.
            try {
              // Infinit - Login to Infinit with email & password.
              InfinitApiManager.getInstance().login(
                  LoginFragment.this.editTextEmail.getText().toString(),
                  LoginFragment.this.editTextPassword.getText().toString(),
                  new Gcm().getRegistrationId(),
                  Utils.getCountryCode()
              );
              // A failure while writing preferences is swallowed so that navigation after a
              // successful login still happens.
              try {
                final SharedPreferences mPreferences = activity.getSharedPreferences("Login", Context.MODE_PRIVATE);
                final Editor editor = mPreferences.edit();
                editor.putString("Mail", LoginFragment.this.editTextEmail.getText().toString());
                editor.putString("Password", App.EncryptPassword(LoginFragment.this.editTextPassword.getText().toString()));
                // FB_TOKEN is blanked so that the stored credentials describe only the email and
                // password sign-in.
                editor.putString("FB_TOKEN", "");
                // commit() writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
              } catch (final Exception e) {}
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Go to the Code Activity on first login, else the Main Activity.
                  DataManager.newInstance();
                  // DataManager.newInstance() runs before the first-login query. Clearing the flag
                  // means the next successful login goes straight to MainActivity.
                  if (DataManager.getInstance().isFirstLogin()) {
                    DataManager.getInstance().setFirstLogin(false);
                    activity.startActivity(new Intent(activity, CodeActivity.class));
                  } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                  }
                  // Finish Activity
                  activity.finish();
                  // Called after finish() to set the slide animation used for this activity
                  // switch.
                  activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
              });
            } catch (final StateException e) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Error - Display Error Message.
                  switch (e.getErrorCode()) {
                  // Maps the error code to a string resource. Any code not listed, for example one
                  // added later to the enum, falls through to the generic unknown message.
                  case GAP_META_DOWN_WITH_MESSAGE:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_server_down);
                    break;
                  case GAP_ALREADY_LOGGED_IN:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_already_logged_in);
                    break;
                  case GAP_DEPRECATED:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_version_not_supported);
                    break;
                  case GAP_EMAIL_ALREADY_REGISTERED:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_email_already_registered);
                    break;
                  case GAP_EMAIL_NOT_CONFIRMED:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_email_not_confirmed);
                    break;
                  case GAP_EMAIL_NOT_VALID:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_email_not_valid);
                    break;
                  case GAP_EMAIL_PASSWORD_DONT_MATCH:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_matching);
                    break;
                  case GAP_FULLNAME_NOT_VALID:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_fullname_not_valid);
                    break;
                  case GAP_HANDLE_ALREADY_REGISTERED:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_handle_already_taken);
                    break;
                  case GAP_HANDLE_NOT_VALID:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_handle_not_valid);
                    break;
                  case GAP_PASSWORD_NOT_VALID:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_password_not_valid);
                    break;
                  default:
                    LoginFragment.this.textError.setText(R.string.activity_login_error_unknown);
                    break;
                  }
                  // The message stays visible until afterTextChanged hides it on the next edit.
                  LoginFragment.this.textError.setVisibility(View.VISIBLE);
                }
              });
            } finally {
              // Runs after both success and failure. Because the runnable is posted from the same
              // thread, it is queued behind the navigation or error runnable posted just before
              // it.
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  LoginFragment.this.btnBack.setEnabled(true);
                  LoginFragment.this.btnNext.setEnabled(true);
                  LoginFragment.this.btnNext.setVisibility(View.VISIBLE);
                  LoginFragment.this.editTextEmail.setEnabled(true);
                  LoginFragment.this.editTextPassword.setEnabled(true);
                  LoginFragment.this.progressBarLogin.setVisibility(View.INVISIBLE);
                  LoginFragment.this.ll_ForgotPassword.setEnabled(true);
                  // The in-flight flag is cleared only here, on the UI thread, once the controls
                  // are usable again.
                  LoginFragment.this.isLogging = false;
                }
              });
            }
          }
        }).start();
      }
    });
    this.progressBarLogin = (ProgressBar) rootView.findViewById(R.id.progressBarLogin);
    this.progressBarLogin.setVisibility(View.INVISIBLE);
    this.textError = (TextView) rootView.findViewById(R.id.textError);
    this.textError.setVisibility(View.INVISIBLE);
    this.editTextEmail = (EditText) rootView.findViewById(R.id.editTextEmail);
    // Adding the fragment as watcher of the email field re-checks Next visibility on every
    // keystroke.
    this.editTextEmail.addTextChangedListener(this);
    this.editTextEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        // Error - Email
        LoginFragment.this.ll_EmailError.setVisibility(View.INVISIBLE);
        LoginFragment.this.editTextEmail.setSelected(false);
        LoginFragment.this.editTextEmail.setActivated(false);
        // Checks only when focus is lost and the field is non-empty. For example, "bob@" leaving
        // focus fails the pattern and shows the error row and error icon, while an empty field
        // gets the plain icon.
        if (!hasFocus && LoginFragment.this.editTextEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(LoginFragment.this.editTextEmail.getText().toString()).matches()) {
          LoginFragment.this.ll_EmailError.setVisibility(View.VISIBLE);
          LoginFragment.this.editTextEmail.setSelected(true);
          LoginFragment.this.editTextEmail.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_email_error), null, null, null);
        } else if (!hasFocus && LoginFragment.this.editTextEmail.length() != 0) {
          LoginFragment.this.editTextEmail.setActivated(true);
          LoginFragment.this.editTextEmail.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_email_valid), null, null, null);
        } else {
          // Reached while the field has focus or when it is empty, so the field shows the neutral
          // icon.
          LoginFragment.this.editTextEmail.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_email), null, null, null);
        }
      }
    });
    this.editTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);
    // Copies the email field's typeface so both inputs render in the same font.
    this.editTextPassword.setTypeface(this.editTextEmail.getTypeface());
    this.editTextPassword.addTextChangedListener(this);
    this.editTextPassword.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Done triggers Next only when Next is visible, which means the inputs already passed
        // afterTextChanged.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          if (LoginFragment.this.btnNext.getVisibility() == View.VISIBLE) {
            LoginFragment.this.btnNext.performClick();
          }
        }
        // Returning false leaves the event unconsumed, so the keyboard's default Done handling
        // still runs.
        return false;
      }
    });
    this.editTextPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        // Error - Password
        LoginFragment.this.ll_PasswordError.setVisibility(View.INVISIBLE);
        LoginFragment.this.editTextPassword.setSelected(false);
        LoginFragment.this.editTextPassword.setActivated(false);
        // A length of 1 or 2 is flagged as an error. Three characters is the same minimum that
        // afterTextChanged uses, so "ab" shows the error and "abc" shows the valid icon.
        if (!hasFocus && LoginFragment.this.editTextPassword.length() > 0 && LoginFragment.this.editTextPassword.getText().length() < 3) {
          LoginFragment.this.ll_PasswordError.setVisibility(View.VISIBLE);
          LoginFragment.this.editTextPassword.setSelected(true);
          LoginFragment.this.editTextPassword.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_password_error), null, null, null);
        } else if (!hasFocus && LoginFragment.this.editTextPassword.length() != 0) {
          LoginFragment.this.editTextPassword.setActivated(true);
          LoginFragment.this.editTextPassword.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_password_valid), null, null, null);
        } else {
          LoginFragment.this.editTextPassword.setCompoundDrawablesWithIntrinsicBounds(LoginFragment.this.getResources().getDrawable(R.drawable.welcome_icon_password), null, null, null);
        }
      }
    });
    this.ll_EmailError = (LinearLayout) rootView.findViewById(R.id.ll_EmailError);
    this.ll_EmailError.setVisibility(View.INVISIBLE);
    this.ll_PasswordError = (LinearLayout) rootView.findViewById(R.id.ll_PasswordError);
    this.ll_PasswordError.setVisibility(View.INVISIBLE);
    this.ll_ForgotPassword = (LinearLayout) rootView.findViewById(R.id.ll_ForgotPassword);
    this.ll_ForgotPassword.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Opens the password-reset page in an external viewer through ACTION_VIEW; the fragment
        // itself stays as it is.
        LoginFragment.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/forgot_password")));
      }
    });
    this.btnLoginWithFacebook = (TextView) rootView.findViewById(R.id.btnLoginWithFacebook);
    this.btnLoginWithFacebook.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        Session session = Session.getActiveSession();
        // A session that is already open is reused directly. Otherwise a new one is built with the
        // app id that InfinitApiManager supplies, made the active session and opened for reading.
        if (session == null || !session.isOpened()) {
          session = new Session.Builder(LoginFragment.this.getActivity()).setApplicationId(InfinitApiManager.getInstance().facebookAppId()).build();
          Session.setActiveSession(session);
          session.openForRead(new Session.OpenRequest(LoginFragment.this.getActivity()).setCallback(new StatusCallback() {
            @Override
            public void call(final Session session, final SessionState state, final Exception exception) {
              // The status callback can fire for several state changes; only an opened session
              // moves on to the backend login.
              if (session.isOpened()) {
                login(session);
              }
            }
          }).setPermissions(Arrays.asList("email")));
        } else if (session.isOpened()) {
          login(session);
        }
      }

      // Fetches the current user profile asynchronously, then runs the same lock, worker thread
      // and navigate or error sequence as the email path, using facebookConnect with the token and
      // email. A null is passed where the email path sends the country code.
      private void login(final Session fbSession) {
        Request.newMeRequest(fbSession, new Request.GraphUserCallback() {
          @Override
          public void onCompleted(final GraphUser user, final Response response) {
            // A null user, for example when the profile request fails, makes this runnable do
            // nothing: no message is shown and the controls stay as they are.
            LoginFragment.this.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (user != null) {
                  LoginFragment.this.isLogging = true;
                  LoginFragment.this.btnBack.setEnabled(false);
                  LoginFragment.this.btnNext.setEnabled(false);
                  LoginFragment.this.btnNext.setVisibility(View.INVISIBLE);
                  LoginFragment.this.editTextEmail.setEnabled(false);
                  LoginFragment.this.editTextPassword.setEnabled(false);
                  LoginFragment.this.progressBarLogin.setVisibility(View.VISIBLE);
                  LoginFragment.this.textError.setVisibility(View.INVISIBLE);
                  LoginFragment.this.ll_ForgotPassword.setEnabled(false);
                  // The controls were locked on the UI thread just above, before this worker
                  // starts. This mirrors the email path.
                  new Thread(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        // Infinit - Login to Infinit with the Facebook token & email.
                        InfinitApiManager.getInstance().facebookConnect(/*token*/fbSession.getAccessToken(), /*email*/user.getProperty("email").toString(),
                            new Gcm().getRegistrationId(),
                            null
                        );
                        try {
                          // getActivity() is read on each use here, rather than captured once
                          // before the thread starts as the email path does.
                          final SharedPreferences mPreferences = LoginFragment.this.getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                          final Editor editor = mPreferences.edit();
                          editor.putString("Mail", user.getProperty("email").toString());
                          editor.putString("Password", "");
                          // The access token is stored through the same App.EncryptPassword call as
                          // the password. Password is blanked so only the Facebook credentials
                          // remain.
                          editor.putString("FB_TOKEN", App.EncryptPassword(fbSession.getAccessToken()));
                          editor.commit();
                        } catch (final Exception e) {}
                        LoginFragment.this.getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            // Go to the Code Activity on first login, else the Main Activity.
                            DataManager.newInstance();
                            // Same routing as the email path: the first login goes to CodeActivity
                            // and clears the flag, and later logins go to MainActivity.
                            if (DataManager.getInstance().isFirstLogin()) {
                              DataManager.getInstance().setFirstLogin(false);
                              LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), CodeActivity.class));
                            } else {
                              LoginFragment.this.startActivity(new Intent(LoginFragment.this.getActivity(), MainActivity.class));
                            }
                            // Finish Activity
                            LoginFragment.this.getActivity().finish();
                            LoginFragment.this.getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                          }
                        });
                      } catch (final StateException e) {
                        LoginFragment.this.getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            // Error - Display Error Message.
                            switch (e.getErrorCode()) {
                            // Uses the same error-code-to-message mapping as the email path, with
                            // unlisted codes falling back to the unknown message.
                            case GAP_META_DOWN_WITH_MESSAGE:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_server_down);
                              break;
                            case GAP_ALREADY_LOGGED_IN:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_already_logged_in);
                              break;
                            case GAP_DEPRECATED:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_version_not_supported);
                              break;
                            case GAP_EMAIL_ALREADY_REGISTERED:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_email_already_registered);
                              break;
                            case GAP_EMAIL_NOT_CONFIRMED:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_email_not_confirmed);
                              break;
                            case GAP_EMAIL_NOT_VALID:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_email_not_valid);
                              break;
                            case GAP_EMAIL_PASSWORD_DONT_MATCH:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_matching);
                              break;
                            case GAP_FULLNAME_NOT_VALID:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_fullname_not_valid);
                              break;
                            case GAP_HANDLE_ALREADY_REGISTERED:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_handle_already_taken);
                              break;
                            case GAP_HANDLE_NOT_VALID:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_handle_not_valid);
                              break;
                            case GAP_PASSWORD_NOT_VALID:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_password_not_valid);
                              break;
                            default:
                              LoginFragment.this.textError.setText(R.string.activity_login_error_unknown);
                              break;
                            }
                            LoginFragment.this.textError.setVisibility(View.VISIBLE);
                          }
                        });
                      } finally {
                        // Restores the same controls as the email path and clears isLogging after
                        // either outcome. It also makes Next visible again whatever the field
                        // contents are.
                        LoginFragment.this.getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            LoginFragment.this.btnBack.setEnabled(true);
                            LoginFragment.this.btnNext.setEnabled(true);
                            LoginFragment.this.btnNext.setVisibility(View.VISIBLE);
                            LoginFragment.this.editTextEmail.setEnabled(true);
                            LoginFragment.this.editTextPassword.setEnabled(true);
                            LoginFragment.this.progressBarLogin.setVisibility(View.INVISIBLE);
                            LoginFragment.this.ll_ForgotPassword.setEnabled(true);
                            LoginFragment.this.isLogging = false;
                          }
                        });
                      }
                    }
                  }).start();
                }
              }
            });
          }
        }).executeAsync();
      }
    });
    // The fields have all been bound and the listeners wired before the view is returned.
    return rootView;
  }
  // ---------- Super Impl ----------------------------------------------------
  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // Reset first, so a listener from an earlier host activity is not kept when the cast below
    // fails.
    this.listener = null;
    try {
      // A host that does not implement the interface makes the cast throw ClassCastException. That
      // exception is caught, so back taps are then ignored.
      this.listener = (LoginFragmentListener) activity;
    } catch (final Exception e) {
      // DO NOTHING - LISTENER IS NULL.
    }
  }
  // ---------- TextWatcher Impl ------------------------------------------------
  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
  @Override
  public void afterTextChanged(final Editable s) {
    // Any edit hides a stale server error, so the message never outlives the input that caused it.
    if (this.textError.getVisibility() == View.VISIBLE) {
      this.textError.setVisibility(View.INVISIBLE);
    }
    this.btnNext.setVisibility(Patterns.EMAIL_ADDRESS.matcher(this.editTextEmail.getText().toString()).matches() && this.editTextPassword.getText().toString().length() >= 3 ? View.VISIBLE : View.INVISIBLE);
  }
  // ---------- KeyBoard ----------------------------------------------------
  public void OnKeyBoardChanged(final boolean isOpened) {
    // Meant to be called by the host when the soft keyboard opens or closes. It only toggles the
    // background view behind the buttons.
    if (isOpened) {
      this.backgroundButtonForEdition.setVisibility(View.VISIBLE);
    } else {
      this.backgroundButtonForEdition.setVisibility(View.INVISIBLE);
    }
  }
  // ---------- Getter & Setter -----------------------------------------------
  public boolean isLogging() {
    // Read from outside the fragment. The value is written only on the UI thread, when a login
    // starts and in the posted finally runnable.
    return this.isLogging;
  }
}
