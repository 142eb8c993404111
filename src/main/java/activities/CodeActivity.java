/*
 * Lets the user type a five-character code into a hidden text field whose characters are mirrored
 * one per box in five TextViews, and submits it when the keyboard's Done action fires with exactly
 * five characters. The code is sent through InfinitApiManager.useGhostCode on a background thread.
 * Success opens MainActivity, or returns home when the screen was opened from settings. Failure
 * marks every box selected and shows the error text. The isProcessing flag, set on the UI thread
 * and cleared through runOnUiThread, blocks a second submission and box taps while a request runs.
 * The "fromSettings" extra swaps the skip button and logo for a back button and opens the keyboard
 * at once.
 */
package activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import infinit.android.R;

import managers.InfinitApiManager;

public class CodeActivity extends Activity
{
	// Views
	private TextView btnSkip;
	private ProgressBar progressBar;
	private TextView textError;
	private TextView number1;
	private TextView number2;
	private TextView number3;
	private TextView number4;
	private TextView number5;
	private LinearLayout numbersContainer;
	private EditText editNumber;
	private ImageView logo;
	private TextView btnBack;
	
	/**
	 * True from the moment a submission starts until the finally block's UI runnable clears it. It
	 * gates both the Done handler and the tap on the boxes.
	 */
	private boolean isProcessing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code);
		// Read once and kept final so the background thread's success runnable can branch on it.
		final boolean isFromSettings = getIntent().getBooleanExtra("fromSettings",false);
		btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		logo = (ImageView) findViewById(R.id.logo);
		btnSkip = (TextView) findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skipping goes to MainActivity without a code; finishing keeps this screen off
				// the back stack.
				startActivity(new Intent(CodeActivity.this,MainActivity.class));
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		textError = (TextView) findViewById(R.id.textError);
		textError.setVisibility(View.INVISIBLE);
		
		number1 = (TextView) findViewById(R.id.number1);
		number2 = (TextView) findViewById(R.id.number2);
		number3 = (TextView) findViewById(R.id.number3);
		number4 = (TextView) findViewById(R.id.number4);
		number5 = (TextView) findViewById(R.id.number5);
		
		numbersContainer = (LinearLayout) findViewById(R.id.numbersContainer);
		// A tap clears the error state left by a failed submission (selected boxes, visible error)
		// and refocuses the hidden field so the keyboard reappears.
		numbersContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isProcessing == false) {
					number1.setSelected(false);
					number2.setSelected(false);
					number3.setSelected(false);
					number4.setSelected(false);
					number5.setSelected(false);
					
					textError.setVisibility(View.INVISIBLE);
					
					editNumber.requestFocus();
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editNumber, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
		editNumber = (EditText) findViewById(R.id.editNumber);
		editNumber.addTextChangedListener(new TextWatcher()
		{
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
				// Each change writes only the box at the new last position and clears the box
				// after it, so the display stays right while characters are typed or deleted one
				// at a time at the end. Example: "ab" to "abc" sets box 3 to "c" and clears box 4;
				// deleting back to "ab" rewrites box 2 and clears box 3. Lowercasing affects only
				// the boxes; the submitted text is the field's raw content.
				String str = s.toString().toLowerCase();
				if (str.length() > 5) {
					// Text longer than five is cut to its first five characters. The setText call
					// fires this watcher again with length five, which fills box 5, and the cursor
					// is put back at the end.
					editNumber.setText(s.subSequence(0, 5));
					editNumber.setSelection(5);
				} else if (str.length() == 0) {
					// Only box 1 needs clearing here; box 2 was already cleared when the length
					// dropped to one.
					number1.setText("");
				} else if (str.length() == 1) {
					number1.setText(""+str.charAt(0));
					number2.setText("");
				} else if (str.length() == 2) {
					number2.setText(""+str.charAt(1));
					number3.setText("");
				} else if (str.length() == 3) {
					number3.setText(""+str.charAt(2));
					number4.setText("");
				} else if (str.length() == 4) {
					number4.setText(""+str.charAt(3));
					number5.setText("");
				} else if (str.length() == 5) {
					number5.setText(""+str.charAt(4));
				}
			}
		});
		editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action with exactly five characters, while no request is running,
				// submits. Returning false leaves the editor's default Done handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE && editNumber.getText().length() == 5 && !isProcessing) {
					// Set before the thread starts so a repeated Done during the request is
					// ignored.
					isProcessing = true;
					btnSkip.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					new Thread(){
						public void run() {
							try {
								// Blocking call kept off the main thread; any exception it throws
								// is treated as a rejected code.
								InfinitApiManager.getInstance().useGhostCode(editNumber.getText().toString());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isFromSettings) {
											// From settings, control returns to the running
											// MainActivity through its static instance instead of
											// starting a new one.
											MainActivity.getInstance().goHome();
											finish();
										} else {
											startActivity(new Intent(CodeActivity.this,MainActivity.class));
											finish();
											overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
										}
									}
								});
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										number1.setSelected(true);
										number2.setSelected(true);
										number3.setSelected(true);
										number4.setSelected(true);
										number5.setSelected(true);
										
										textError.setVisibility(View.VISIBLE);
									}
								});
							} finally {
								// Runs after the success or failure runnable, since both are
								// queued in order on the UI thread. It re-enables skip and hides
								// the progress bar in either case.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										isProcessing = false;
										btnSkip.setEnabled(true);
										progressBar.setVisibility(View.INVISIBLE);
									}
								});
							}
						}
					}.start();
				}
				return false;
			}
		});
		
		// The settings entry point shows the keyboard immediately and pans the window instead of
		// resizing it.
		if (isFromSettings) {
			btnBack.setVisibility(View.VISIBLE);
			btnSkip.setVisibility(View.GONE);
			logo.setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
}
