/*
 * Entry screen with login, email signup and Facebook signup buttons over a container of three
 * fragments, of which each button shows exactly one. The container starts translated down by its
 * own height, below its laid-out place. ShowFragmentContainer slides it up while fading the
 * buttons, and HideFragmentContainer reverses this and closes the keyboard. After the first
 * layout, keyboard events from the root view resize the container and notify every fragment.
 * onActivityResult first offers results to the Facebook session, then routes camera or gallery
 * pictures to the matching signup form, shrinking and rotating gallery images.
 */
package activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import fragments.LoginFragment;
import fragments.LoginFragment.LoginFragmentListener;
import fragments.RegisterByEmailFragment;
import fragments.RegisterByEmailFragment.RegisterByEmailFragmentListener;
import fragments.RegisterWithFacebookFragment;
import fragments.RegisterWithFacebookFragment.RegisterWithFacebookFragmentListener;

import infinit.android.R;

import java.util.Arrays;

import managers.InfinitApiManager;

import views.RelativeLayoutKeyboardChangedDetection;
import views.RelativeLayoutKeyboardChangedDetection.RelativeLayoutKeyboardChangedDetectionListener;

public class LoginSignupActivity extends Activity implements LoginFragmentListener, RegisterByEmailFragmentListener, RegisterWithFacebookFragmentListener
{
	//UI
	private RelativeLayoutKeyboardChangedDetection rootView;
	private LinearLayout btnContainer;
	/**
	 * Slides vertically between 0 (shown) and its height (hidden); onBackPressed tests this
	 * translation to tell which state it is in.
	 */
	private FrameLayout fragmentContainer;
	// The container's height before any keyboard resize, set on the first layout.
	private int originContainerHeight;
	private TextView btnLogin;
	private LinearLayout btnSignupFacebook;
	private TextView btnSignupEmail;
	private LoginFragment fragmentLogin;
	private RegisterByEmailFragment fragmentRegisterByEmail;
	private RegisterWithFacebookFragment fragmentRegisterWithFacebook;
	
    /**
     * onActivityResult uses these codes to tell both the target form (email or Facebook) and the
     * source (camera thumbnail or gallery Uri).
     */
    public static final int REGISTER_EMAIL_REQUEST_IMAGE_CAPTURE = 0;
    public static final int REGISTER_EMAIL_REQUEST_IMAGE_FROM_GALLERY = 1;
    public static final int REGISTER_FB_REQUEST_IMAGE_CAPTURE = 2;
    public static final int REGISTER_FB_REQUEST_IMAGE_FROM_GALLERY = 3;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//Base
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_signup);
		
		//Initialisation
		//Containers
		rootView = (RelativeLayoutKeyboardChangedDetection) findViewById(R.id.rootView);
		btnContainer = (LinearLayout) findViewById(R.id.btnContainer);
		
		//Buttons
		btnSignupFacebook = (LinearLayout) findViewById(R.id.btnSignupFacebook);
		btnSignupFacebook.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An already open session is reused directly. Otherwise a session is built with
				// the app id from InfinitApiManager and made active. Being active is what lets
				// onActivityResult forward the login result to it. It then opens with the email
				// permission.
				Session session = Session.getActiveSession();
			    if (session == null || !session.isOpened())
			    {
			        session = new Session.Builder(LoginSignupActivity.this).setApplicationId(InfinitApiManager.getInstance().facebookAppId()).build();
			        Session.setActiveSession(session);
			        Session.OpenRequest openRequest = new Session.OpenRequest(LoginSignupActivity.this).setCallback(new StatusCallback()
			        {
						public void call(Session session, SessionState state, Exception exception)
						{
							// The status callback can run for several state changes; only an
							// opened session goes on to fetch the profile.
							if (session.isOpened())
							{
								login(session);
							}
						}
					});
			        openRequest.setPermissions(Arrays.asList("email"));
			        session.openForRead(openRequest);
			    }
			    else
			    {
			        if (session.isOpened())
			        {
			            login(session);
			        }
			    }
			}
				
			private void login(final Session fbSession)
			{
				// The profile request runs asynchronously, and its result is moved onto the UI
				// thread because it updates fragments and starts a transaction. A null user leaves
				// the screen unchanged.
				Request request = Request.newMeRequest(fbSession, new Request.GraphUserCallback()
				{
					public void onCompleted(final GraphUser user, Response response)
					{
						LoginSignupActivity.this.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// handle response
								if (user != null)
								{
									// The profile picture URL is built from the user id with
									// type=large and passed with the email, names and access
									// token.
									fragmentRegisterWithFacebook.UpdateInfos(user.getProperty("email").toString(), user.getFirstName(), user.getLastName(), fbSession.getAccessToken(), "https://graph.facebook.com/"+user.getId()+"/picture?type=large");
									
									// Like the buttons below, this shows one form, hides the other
									// two, then slides the container in.
									FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
									fragmentTransaction.hide(fragmentLogin);
									fragmentTransaction.hide(fragmentRegisterByEmail);
									fragmentTransaction.show(fragmentRegisterWithFacebook);
									fragmentTransaction.commit();
									
									ShowFragmentContainer();
								}
							}
						});

						
					}
				});
				request.executeAsync();
			}
		});
		btnSignupEmail = (TextView) findViewById(R.id.btnSignupEmail);
		btnSignupEmail.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.hide(fragmentLogin);
				fragmentTransaction.show(fragmentRegisterByEmail);
				fragmentTransaction.hide(fragmentRegisterWithFacebook);
				fragmentTransaction.commit();
				
				ShowFragmentContainer();
			}
		});
		btnLogin = (TextView) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.show(fragmentLogin);
				fragmentTransaction.hide(fragmentRegisterByEmail);
				fragmentTransaction.hide(fragmentRegisterWithFacebook);
				fragmentTransaction.commit();
				
				ShowFragmentContainer();
			}
		});
		
		//Fragments
		fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
		fragmentLogin = (LoginFragment) getFragmentManager().findFragmentById(R.id.fragmentLogin);
		fragmentRegisterByEmail = (RegisterByEmailFragment) getFragmentManager().findFragmentById(R.id.fragmentRegisterByEmail);
		fragmentRegisterWithFacebook = (RegisterWithFacebookFragment) getFragmentManager().findFragmentById(R.id.fragmentRegisterWithFacebook);
		
		// Runs once on the first layout, when sizes are known. It hides the two register forms so
		// login is the default, and moves the container down by its full height. That height is
		// stored as the size to restore when the keyboard closes.
		rootView.addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				rootView.removeOnLayoutChangeListener(this);
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.hide(fragmentRegisterByEmail);
				fragmentTransaction.hide(fragmentRegisterWithFacebook);
				fragmentTransaction.commit();
				
				fragmentContainer.setTranslationY(fragmentContainer.getHeight());
				
				originContainerHeight = fragmentContainer.getHeight();
				
				
				// The keyboard listener is only installed after originContainerHeight is set, so
				// the close handler never restores a zero height.
				rootView.setListener(new RelativeLayoutKeyboardChangedDetectionListener()
				{
					
					@Override
					public void RelativeLayoutKeyboardChangedDetection_KeyboardOpen(int space)
					{
						// With the keyboard open, the container takes the reported space as its
						// height, and each fragment is told so it can adapt its layout.
						fragmentContainer.getLayoutParams().height = space;
			        	fragmentContainer.requestLayout();
						
			        	fragmentLogin.OnKeyBoardChanged(true);
			        	fragmentRegisterByEmail.OnKeyBoardChanged(true);
			        	fragmentRegisterWithFacebook.OnKeyBoardChanged(true);
					}
					
					@Override
					public void RelativeLayoutKeyboardChangedDetection_KeyboardClose()
					{
						// With the keyboard closed, the first-layout height comes back.
						fragmentContainer.getLayoutParams().height = originContainerHeight;
			        	fragmentContainer.requestLayout();
			        	
			        	fragmentLogin.OnKeyBoardChanged(false);
			        	fragmentRegisterByEmail.OnKeyBoardChanged(false);
			        	fragmentRegisterWithFacebook.OnKeyBoardChanged(false);
					}
				});
			}
		});
	}
	
	/**
	 * Both animations use the same duration from resources. Clearing the listener drops any
	 * listener left on the container's shared animator by an earlier animation.
	 */
	private void ShowFragmentContainer()
	{
		btnContainer.animate().alpha(0).setDuration(getResources().getInteger(R.integer.activity_login_signup_animation_fragments)).start();
		fragmentContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.8f)).setListener(null).setDuration(getResources().getInteger(R.integer.activity_login_signup_animation_fragments)).start();
	}
	private void HideFragmentContainer()
	{
		// Focus moves to the root view and the soft keyboard is dismissed first, so the container
		// does not stay shrunk to the keyboard space as it leaves.
		rootView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		
		btnContainer.animate().alpha(1).setDuration(getResources().getInteger(R.integer.activity_login_signup_animation_fragments)).start();
		// The full height, not the one shrunk for the keyboard, so the container ends off screen.
		fragmentContainer.animate().translationY(originContainerHeight).setInterpolator(new DecelerateInterpolator(1.8f)).setDuration(getResources().getInteger(R.integer.activity_login_signup_animation_fragments)).start();
	}
	
	/**
	 * Every fragment's back button ends in HideFragmentContainer.
	 */
	@Override
	public void LoginFragmentListener_OnBtnBackClicked()
	{
		HideFragmentContainer();
	}
	
	@Override
	public void onBackPressed()
	{
		// The container counts as shown whenever its translation differs from its height. While
		// shown, back closes it only if login and email registration are idle; otherwise the press
		// is ignored. When it is hidden, back behaves normally.
		if (fragmentContainer.getTranslationY() != fragmentContainer.getHeight())
		{
			if (fragmentLogin.isLogging() == false && fragmentRegisterByEmail.isProcessing() == false)
			{
				HideFragmentContainer();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	@Override
	public void RegisterByEmailFragmentListener_OnBtnBackClicked()
	{
		HideFragmentContainer();
	}

	@Override
	public void RegisterWithFacebookFragmentListener_OnBtnBackClicked()
	{
		HideFragmentContainer();
	}
	
	//Pictures
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Results handled by the Facebook session are not processed here
		if ((Session.getActiveSession() == null || !Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data)) && resultCode == RESULT_OK)
        {
    		// A camera result carries its bitmap in the "data" extra, and it is passed on without
    		// scaling.
    		if (requestCode == REGISTER_EMAIL_REQUEST_IMAGE_CAPTURE)
            {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                fragmentRegisterByEmail.UpdatePicture(bitmap);
            }
            else if (requestCode == REGISTER_EMAIL_REQUEST_IMAGE_FROM_GALLERY && null != data)
            {
                Uri selectedImage = data.getData();
                // The projection order matters: column 1 is the orientation read below, in
                // degrees.
                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
     
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
     
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                
                int orientation = cursor.getInt(1);
                
    	        BitmapFactory.Options options = new BitmapFactory.Options();
    	        // The first decode reads only the image bounds into options and allocates no
    	        // pixels.
    	        options.inJustDecodeBounds = true;
    	        BitmapFactory.decodeFile(picturePath, options);
    	        
    	        int imageSide = 0;
    	        // For a rotated image the longer side is used, otherwise the shorter. For example,
    	        // an unrotated 3000x4000 photo gives 3000, then 750 after dividing by 4.
    	        if (orientation > 0)
    	        {
        	        if (options.outWidth > options.outHeight)
        	        {
        	        	imageSide = options.outWidth;
        	        }
        	        else
        	        {
        	        	imageSide = options.outHeight;
        	        }
    	        }
    	        else
    	        {
        	        if (options.outWidth < options.outHeight)
        	        {
        	        	imageSide = options.outWidth;
        	        }
        	        else
        	        {
        	        	imageSide = options.outHeight;
        	        }
    	        }
                imageSide = imageSide / 4;
	            int scale = 1;	
    	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	            // needed is 80 dp in pixels, halved. At 320 dpi: 80*320/160/2 = 80. With imageSide
	            // 750, scale doubles through 2, 4, 8 to 16, where 750/16 = 46 is no longer above
	            // 80, so scale stays a power of two.
	            int needed = (80 * metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT / 2;
	    		while ((imageSide / scale) > needed)
    			{
    		        scale *= 2;
    			}
     
    	        // The second decode reuses the same options and returns pixels reduced by scale in
    	        // each dimension. For example, 3000x4000 at scale 16 becomes about 187x250.
    	        options.inSampleSize = scale;
    	        options.inJustDecodeBounds = false;
            	Bitmap bm = BitmapFactory.decodeFile(picturePath, options);
            	
            	if (orientation > 0 && bm != null)
            	{
            		Matrix matrix = new Matrix();
            		// The bitmap is turned by the stored orientation, with filtering enabled in
            		// createBitmap. Unrotated images skip this step.
            		matrix.postRotate(orientation);
    	            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            	}
 
                // The cursor stays open until decoding is done. A file that cannot be decoded
                // leaves bm null, which skips the rotation and keeps the current photo.
                cursor.close();
                fragmentRegisterByEmail.UpdatePicture(bm);
            }
            else if (requestCode == REGISTER_FB_REQUEST_IMAGE_CAPTURE)
            {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                fragmentRegisterWithFacebook.UpdatePicture(bitmap);
            }
            else if (requestCode == REGISTER_FB_REQUEST_IMAGE_FROM_GALLERY && null != data)
            {
                // Same steps as the email gallery branch, but the result goes to the Facebook
                // form.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
     
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
     
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                
                int orientation = cursor.getInt(1);
                
    	        BitmapFactory.Options options = new BitmapFactory.Options();
    	        options.inJustDecodeBounds = true;
    	        BitmapFactory.decodeFile(picturePath, options);
    	        
    	        int imageSide = 0;
    	        if (orientation > 0)
    	        {
        	        if (options.outWidth > options.outHeight)
        	        {
        	        	imageSide = options.outWidth;
        	        }
        	        else
        	        {
        	        	imageSide = options.outHeight;
        	        }
    	        }
    	        else
    	        {
        	        if (options.outWidth < options.outHeight)
        	        {
        	        	imageSide = options.outWidth;
        	        }
        	        else
        	        {
        	        	imageSide = options.outHeight;
        	        }
    	        }
                imageSide = imageSide / 4;
	            int scale = 1;	
    	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	            int needed = (80 * metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT / 2;
	    		while ((imageSide / scale) > needed)
    			{
    		        scale *= 2;
    			}
     
    	        options.inSampleSize = scale;
    	        options.inJustDecodeBounds = false;
            	Bitmap bm = BitmapFactory.decodeFile(picturePath, options);
            	
            	if (orientation > 0 && bm != null)
            	{
            		Matrix matrix = new Matrix();
            		matrix.postRotate(orientation);
    	            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            	}
 
                cursor.close();
                // Unlike the email branch, a null bitmap is not passed on, so the Facebook form
                // only receives a picture that decoded.
                if (bm != null)
                	fragmentRegisterWithFacebook.UpdatePicture(bm);
            }
        }
    }
}
