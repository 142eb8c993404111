/*
 * Decides where the app starts. If a MainActivity instance already exists, files shared in through
 * ACTION_SEND or ACTION_SEND_MULTIPLE are queued in DataManager's paths to send. MainActivity is
 * then brought up to send them and go home, and the splash finishes without showing. Otherwise it
 * shows an animated logo and, after a one-second timer, reads saved credentials and logs in by
 * password or Facebook token. It then queues shared files and opens MainActivity. Missing
 * credentials or any failure during login lead to OnBoardingActivity instead.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.App;

import infinit.android.R;
import infinit.android.pushnotifs.Gcm;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import managers.DataManager;
import managers.InfinitApiManager;

import utils.Utils;

public class SplashActivity extends Activity {

    private ProgressBar progressBar;
    private ImageView splashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null instance means the app is already running, so no login is repeated.
        if(MainActivity.getInstance() != null) {
            if( Intent.ACTION_SEND.equals(this.getIntent().getAction()) ) {
                // ACTION_SEND carries one Uri in EXTRA_STREAM and ACTION_SEND_MULTIPLE carries a
                // list. Each Uri is turned into a file path before it is queued.
                Uri f = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                if(f != null)
                    DataManager.getInstance().getPathsToSend().add(Utils.getPath(this, f));
            }

            else if( Intent.ACTION_SEND_MULTIPLE.equals(this.getIntent().getAction()) ) {
                ArrayList<Uri> files = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if(files != null)
                    for(Uri f : files)
                        DataManager.getInstance().getPathsToSend().add(Utils.getPath(this, f));
            }

            // The paths are queued before sendPendingFiles is called on the existing instance.
            startActivity(new Intent(this, MainActivity.class));

            // TAKE PENDING FILES AND SEND THEM
            MainActivity.getInstance().sendPendingFiles();

            MainActivity.getInstance().goHome();

            this.finish();
        }

        else {
            setContentView(R.layout.activity_splash);

            splashLogo = (ImageView) findViewById(R.id.splashLogo);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            final Timer timer = new Timer();
            // The task runs on the timer's background thread after 1000 ms, which keeps the
            // preference read, decryption and login calls off the UI thread. The logo animation
            // below plays during that wait.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The task runs once, so its thread ends with it.
                    timer.cancel();
                    // An empty string means no credential, and the checks below rely on that
                    // rather than on null.
                    String login = "";
                    String pass = "";
                    String fb_token = "";

                    try {
                        SharedPreferences mPreferences = SplashActivity.this.getSharedPreferences("Login", MODE_PRIVATE);

                        login = mPreferences.getString("Mail", "");
                        pass= mPreferences.getString("Password", "");
                        fb_token = mPreferences.getString("FB_TOKEN", "");

                        // When both a password and a token are saved, only the password is
                        // decrypted. For example, a saved mail, an empty password and a saved
                        // token decrypt the token and later take the Facebook path.
                        if(!login.isEmpty() && !pass.isEmpty())
                            pass = App.DecryptPassword(pass);
                        else if(!login.isEmpty() && !fb_token.isEmpty())
                            fb_token = App.DecryptPassword(fb_token);
                    } catch (Exception e) {
                        // Any failure while reading or decrypting clears all three values, so the
                        // finally block sends the user to onboarding.
                        login = "";
                        pass = "";
                        fb_token = "";
                    } finally {
                        // The finally block runs after either the try or the catch, and each of
                        // its branches starts exactly one activity.
                        if( (!login.isEmpty() && !pass.isEmpty())
                                || (!login.isEmpty() && !fb_token.isEmpty()) ) {
                            // View changes must run on the UI thread, so this work is posted there
                            // from the timer thread.
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setAlpha(0);
                                    progressBar.animate().alpha(1).setDuration(800).start();
                                }
                            });

                            try {
                                // A stored password selects password login, otherwise the
                                // Facebook path.
                                if(!pass.isEmpty())
                                    InfinitApiManager.getInstance().login(login, pass, new Gcm().getRegistrationId(), Utils.getCountryCode());
                                else
                                    InfinitApiManager.getInstance().facebookConnect(fb_token, login, new Gcm().getRegistrationId(), Utils.getCountryCode());

                                // Shared files are queued only after the login call has returned
                                // without throwing.
                                if( Intent.ACTION_SEND.equals(getIntent().getAction()) ) {
                                    Uri f = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                                    if(f != null)
                                        DataManager.getInstance().getPathsToSend().add(Utils.getPath(SplashActivity.this, f));
                                }

                                else if( Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) ) {
                                    ArrayList<Uri> files = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                                    if(files != null)
                                        for(Uri f : files)
                                            DataManager.getInstance().getPathsToSend().add(Utils.getPath(SplashActivity.this, f));
                                }

                                // This is reached only when login and queueing did not throw.
                                // Finishing after starting MainActivity removes the splash from
                                // the back stack.
                                SplashActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    }
                                });
                            } catch (Exception ignored) {
                                // Any exception from login or from queueing files leads to
                                // onboarding instead of the main screen.
                                SplashActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(SplashActivity.this, OnBoardingActivity.class));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    }
                                });
                            }
                        }

                        else
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(SplashActivity.this, OnBoardingActivity.class));
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    finish();
                                }
                            });
                    }
                }
            }, 1000);

            // The logo starts at zero scale and alpha and grows in over 1300 ms, which is longer
            // than the 1000 ms timer delay.
            splashLogo.setScaleX(0);
            splashLogo.setScaleY(0);
            splashLogo.setAlpha(0f);
            splashLogo.animate().alpha(1).scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(1300).start();
        }
    }
}
