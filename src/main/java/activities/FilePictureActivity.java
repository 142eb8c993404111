/*
 * Shows one received picture and lets the user delete, rename, share, open or send it. The
 * FileInfinit passed in as the "file" extra is the state that every handler shares: each action
 * reads its data path, and rename rewrites its name and path. Rename also rewrites the matching
 * FilesReceivedData records held by DataManager, so later actions and the saved records use the
 * new path. Each action that needs a choice builds a Dialog from a layout and wires its buttons
 * before showing it. The image loads only after the first layout, once the view's size is known.
 */
package activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.App;

import classes.FileInfinit;
import classes.FilesReceivedData;

import infinit.android.R;

import java.io.File;
import java.util.ArrayList;

import managers.DataManager;
import managers.ImagesManager;
import managers.ImagesManager.ImagesManagerListener;

public class FilePictureActivity extends Activity
{
	//Data
	private FileInfinit file;

	//UI
	private ImageView picture;
	private TextView title;
	private ImageView btnEdit;
	private ImageView btnDelete;
	private ImageView btnShare;
	private ImageView btnMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//----------Base----------
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_picture);
		
		//----------Initialisation----------
		file = (FileInfinit) this.getIntent().getExtras().getSerializable("file");

		//Widgets
		title = (TextView) findViewById(R.id.title);
		title.setText(file.getName());
		
		btnDelete = (ImageView) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(FilePictureActivity.this, R.style.DialogChoices);
                
				View viewDialog = LayoutInflater.from(FilePictureActivity.this).inflate(R.layout.dialog_files_delete, null);
				
				TextView btnPositive = (TextView) viewDialog.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deleting works on the file's current data path, which a rename in this
						// screen may already have changed. The activity then finishes, because
						// there is nothing left to show.
						File f = new File(file.getPathData());
						f.delete();
						
						dialog.dismiss();
						
						FilePictureActivity.this.finish();
					}
				});
				TextView btnNegative = (TextView) viewDialog.findViewById(R.id.btnNegative);
				btnNegative.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(viewDialog);
				// Touching outside does not close the delete dialog, so the user must pick a
				// button. The rename and more dialogs below can be closed that way.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
		btnEdit = (ImageView) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(FilePictureActivity.this, R.style.DialogChoices);
                
				View viewDialog = LayoutInflater.from(FilePictureActivity.this).inflate(R.layout.dialog_files_rename, null);
				
				final EditText editText = (EditText) viewDialog.findViewById(R.id.editText);
				editText.setText(file.getName());
				// Putting the cursor after the current name lets the user edit or extend it at
				// once.
				editText.setSelection(editText.length());
				TextView btnPositive = (TextView) viewDialog.findViewById(R.id.btnPositive);
				btnPositive.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File f = new File(file.getPathData());
						// The directory is the path minus the old name's length. For example,
						// "/sdcard/Download/cat.jpg" (24 chars) with name "cat.jpg" (7) gives
						// substring(0, 17) = "/sdcard/Download/". This must run before setName,
						// and it assumes the path ends with the name.
						String directoryPath = file.getPathData().substring(0, file.getPathData().length() - file.getName().length());

						file.setName(editText.getText().toString());
						title.setText(editText.getText().toString());
						
						// Records are matched against the old path, so this loop must run before
						// setPathData below. Every matching record gets the new path, and the list
						// is then saved once.
						for (int i = 0; i < DataManager.getInstance().getFileReceivedDatas().size(); i++)
						{
							FilesReceivedData frd = DataManager.getInstance().getFileReceivedDatas().get(i);
							if (frd.getPathFile().equals(file.getPathData()))
							{
								frd.setPathFile(directoryPath + file.getName());
							}
						}
						DataManager.getInstance().saveFilesReceivedData();
						
						// The new path is directoryPath plus the new name, so an edited name with a
						// separator would point into another directory.
						file.setPathData(directoryPath + file.getName());

						// f was built from the old path, so this moves the file on disk to the new
						// name in the same directory.
						f.renameTo(new File(directoryPath + file.getName()));
						dialog.dismiss();
					}
				});
				TextView btnNegative = (TextView) viewDialog.findViewById(R.id.btnNegative);
				btnNegative.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				// The soft keyboard opens with the dialog so the name field can be typed into
				// immediately.
				dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.setContentView(viewDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
		btnShare = (ImageView) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				try
				{
					Uri uri = Uri.fromFile(new File(file.getPathData()));
					startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("image/*"), "Share with..."));	
				}
				catch (Exception e)
				{
					Toast.makeText(App.getContext(), "No application found to share this file!", Toast.LENGTH_SHORT).show();
				}

			}
		});
		btnMore = (ImageView) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				final Dialog dialog = new Dialog(FilePictureActivity.this, R.style.DialogChoices);
                
				View viewDialog = LayoutInflater.from(FilePictureActivity.this).inflate(R.layout.dialog_files_more, null);
				
				TextView btnOpenWith = (TextView) viewDialog.findViewById(R.id.btnOpenWith);
				btnOpenWith.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							Uri uri = Uri.fromFile(new File(file.getPathData()));
							// Same as share, but with ACTION_VIEW. The dialog is dismissed whether
							// or not an app was found.
							startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(uri, "image/*"), "Open with..."));		
						}
						catch (Exception e)
						{
							Toast.makeText(App.getContext(), "No application found to open this file!", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
				TextView btnSend = (TextView) viewDialog.findViewById(R.id.btnSend);
				btnSend.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The send screen takes a list of paths; here it holds just this file.
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(file.getPathData());
						startActivity(new Intent(FilePictureActivity.this, SendSelectPeopleActivity.class).putExtra("paths", paths));
						dialog.dismiss();
					}
				});

				dialog.setContentView(viewDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
        picture = (ImageView) findViewById(R.id.picture);
        picture.addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// The listener removes itself on the first layout so the bitmap loads once, sized
				// to the view's measured width and height. The result is set on the ImageView
				// handed back by the callback.
				picture.removeOnLayoutChangeListener(this);
				ImagesManager.getInstance().loadBitmap(picture, file.getPathData(), picture.getWidth(), picture.getHeight(), new ImagesManagerListener()
				{
					
					@Override
					public void onLoadFinished(ImageView imageView, Bitmap bitmap)
					{
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
}
