/*
 * Shows a text box for a problem report and, on send, opens the system chooser with an ACTION_SEND
 * intent that carries the typed text followed by the user's email; both buttons close the screen.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import infinit.android.R;

import managers.InfinitApiManager;

/**
 * Lets the user describe a problem and hands the text, with the user's email, to an email app.
 */
public class ReportProblemActivity extends Activity
{
	// Views
	private TextView btnBack;
	private TextView btnSend;
	private EditText editTextProblem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_problem);
		
		btnBack = (TextView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		editTextProblem = (EditText) findViewById(R.id.editTextProblem);
		
		btnSend = (TextView) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Two blank lines separate the report from the email, so the sender is named even
				// when the box is left empty.
				String text = editTextProblem.getText().toString() + "\n\n" + InfinitApiManager.getInstance().selfEmail();
				// The message/rfc822 type narrows the chooser to apps that handle email.
				Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(intent, "Report a problem"));
				// The screen closes as soon as the chooser opens, so coming back from the email
				// app lands on the screen before this one.
				finish();
			}
		});
	}
}
