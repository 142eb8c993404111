/*
 * Builds a vertical grid of file tiles, three per row, from a list of FileInfinit objects, and
 * makes each tile open its file. setFiles clears the view and appends a horizontal row whenever
 * the last row already holds three tiles. Each tile gets a type-dependent icon and a one-line
 * name. For pictures and videos, the ImagesManager singleton then loads a thumbnail that replaces
 * the icon when it arrives. After the loop, empty cells pad the last row so its tiles keep the
 * width of full rows.
 */
package views;

import activities.FileDirectoryActivity;
import activities.FilePictureActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.FileInfinit;
import classes.FileInfinit.TYPE;

import infinit.android.R;

import java.io.File;
import java.util.ArrayList;

import managers.ImagesManager;
import managers.ImagesManager.ImagesManagerListener;

public class HomeFileDetailContainer extends LinearLayout{
	
	//MARKUP
	private Context context;
	/**
	 * Holds the list last passed to setFiles as the same reference, not a copy, and getFiles
	 * returns that list.
	 */
	private ArrayList<FileInfinit> files = new ArrayList<FileInfinit>();
	
	//UTILS
	private float factoDP = (float)getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT; 

	
	//LIFECYCLE
	public HomeFileDetailContainer(Context context) {
		super(context);
		Init(context);
	}
	
	public HomeFileDetailContainer(Context context,	AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}
	
	//LIFECYCLE METHODS
	private void Init(Context context) {
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		// Padding is on the sides only; the vertical gaps come from each row's 5 dp top margin.
		this.setPadding((int) (10 * factoDP),0,(int) (10 * factoDP),0);
	}
	
	//PUBLIC
	public ArrayList<FileInfinit> getFiles() {
		return files;
	}
	
	public void setFiles(ArrayList<FileInfinit> files, final Activity activityParent){
		// The view is rebuilt from scratch on every call, so calling this again replaces the tiles
		// instead of appending.
		this.files = files;
		removeAllViews();
		
		for (final FileInfinit file : files)
		{
			
			// Setup a new line if does not exist or there are 3 files in the line set before
			if((getChildCount()==0) || (((LinearLayout)getChildAt(getChildCount()-1)).getChildCount() == 3))
			{
				LinearLayout lnLine = new LinearLayout(context);
				lnLine.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams prmLnLine = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				prmLnLine.setMargins(0, (int) (5 * factoDP), 0, 0);
				addView(lnLine,prmLnLine);
			}
			
			// Create a sub-container FrameLayout
			FrameLayout frItem = new FrameLayout(context);
			// MATCH_PARENT width with weight 1 makes the cells of a row share its width equally;
			// the padding cells added after the loop use the same params.
			LinearLayout.LayoutParams prmFrItem = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
			((LinearLayout)getChildAt(getChildCount()-1)).addView(frItem,prmFrItem);
			
			// Create a vertical layout element for the FrameLayout container
			LinearLayout lnItem = new LinearLayout(context);
			lnItem.setGravity(Gravity.CENTER_HORIZONTAL);
			lnItem.setOrientation(LinearLayout.VERTICAL);
			// The tile content is a fixed 80 by 80 dp box centred in its cell, so long names are
			// ellipsized instead of widening the cell.
			FrameLayout.LayoutParams prmLnItem = new FrameLayout.LayoutParams((int) (80 * factoDP), (int) (80 * factoDP));
			prmLnItem.gravity=Gravity.CENTER;
			frItem.addView(lnItem,prmLnItem);
			
			// Create an cover picture element container
			ImageView imgCover = new ImageView(context);
			imgCover.setScaleType(ScaleType.FIT_CENTER);
			
			//Check if is an image
			if(file.getType()==TYPE.PICTURE)
			{
				// The generic icon shows until loading finishes. A null bitmap leaves the icon in
				// place, and only a real thumbnail switches to CENTER_CROP to fill the 50 dp
				// square.
				imgCover.setImageResource(R.drawable.home_mimetype_picture);
				
				//Assign cover image bitmap
				ImagesManager.getInstance().loadBitmap(imgCover, file.getPathData(), (int) (50 * factoDP), (int) (50 * factoDP), new ImagesManagerListener() {
					@Override
					public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
						if(bitmap != null)
						{
							imageView.setScaleType(ScaleType.CENTER_CROP);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
			else if(file.getType()==TYPE.VIDEO){
				imgCover.setImageResource(R.drawable.home_mimetype_video);
				// Videos follow the same pattern, asking for the platform's MINI_KIND thumbnail
				// instead of a pixel size.
				ImagesManager.getInstance().loadBitmapVideoThumbnail(imgCover, file.getPathData(), MediaStore.Video.Thumbnails.MINI_KIND, new ImagesManagerListener() {
					@Override
					public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
						if(bitmap != null)
						{
							imageView.setScaleType(ScaleType.CENTER_CROP);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
			else if(file.getType()==TYPE.AUDIO){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_audio);
			}
			else if(file.getType()==TYPE.ARCHIVE){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_archive);
			}
			else if(file.getType()==TYPE.ILLUSTRATOR){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_illustrator);
			}
			else if(file.getType()==TYPE.PSD){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_photoshop);
			}
			else if(file.getType()==TYPE.SKETCH){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_sketch);
			}
			else if(file.getType()==TYPE.PPT){
				imgCover.setImageResource(R.drawable.home_icon_mimetype_powerpoint);
			}
			else if(file.getType()==TYPE.DIRECTORY){
				imgCover.setImageResource(R.drawable.files_icon_mimetype_folder);
			}
			else if(file.getType()==TYPE.DOCUMENT){
				imgCover.setImageResource(R.drawable.files_icon_mimetype_doc);
			}
			// A type not matched above leaves the cover empty, but it still takes a 50 by 50 dp
			// slot so the titles stay aligned.
			LinearLayout.LayoutParams prmCover = new LinearLayout.LayoutParams((int) (50 * factoDP), (int) (50 * factoDP));
			prmCover.gravity=Gravity.CENTER_HORIZONTAL;
			lnItem.addView(imgCover,prmCover);
			
			// Create a text box for title of file
			TextView tvTitle = new TextView(context);
			tvTitle.setMaxLines(1);
			tvTitle.setEllipsize(TruncateAt.END);
			tvTitle.setText(file.getName());
			tvTitle.setTextColor(getResources().getColor(R.color.grayDark));
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextSize(10);
			tvTitle.setSingleLine(true);
			LinearLayout.LayoutParams prmTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			prmTitle.setMargins(0, (int) (5 * factoDP), 0, 0);
			prmTitle.gravity=Gravity.CENTER_HORIZONTAL;
			lnItem.addView(tvTitle,prmTitle);
			
			frItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(file.getPathData()!=null && new File(file.getPathData()).exists()){
						if(file.getType()==TYPE.PICTURE){
							activityParent.startActivity(new Intent(activityParent,FilePictureActivity.class).putExtra("file", file));
						}else if(file.getType()==TYPE.VIDEO){
							// Any exception from starting the chooser is shown as a toast instead
							// of propagating.
							try{
								activityParent.startActivity(Intent.createChooser(
										new Intent(Intent.ACTION_VIEW)
										.setDataAndType(Uri.fromFile(new File(file.getPathData())), "video/*"),"Open "+file.getName()));
							}
							catch(Exception e){
								Toast.makeText(activityParent, "No App found to open this file!", Toast.LENGTH_SHORT).show();
							}
						}else if(file.getType()==TYPE.DIRECTORY){
							activityParent.startActivity(new Intent(activityParent,FileDirectoryActivity.class).putExtra("pathDirectory", file.getPathData()));
						}else{
							try{
								activityParent.startActivity(Intent.createChooser(
										new Intent(Intent.ACTION_VIEW)
										.setDataAndType(Uri.fromFile(new File(file.getPathData())), "*/*"),"Open "+file.getName()));
							}
							catch(Exception e){
								Toast.makeText(activityParent, "No App found to open this file!", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						Toast.makeText(activityParent, "This file has moved or been deleted!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		try{
			// With no files there are no rows, so getChildAt(-1) returns null and nothing is
			// padded.
			if(getChildAt(getChildCount()-1) != null){
				LinearLayout lastChild = (LinearLayout)getChildAt(getChildCount()-1);
				
				// Tops the last row up to three cells. For example, 7 files give rows of 3, 3 and
				// 1, so two empty frames are added here.
				while (lastChild.getChildCount() < 3) {
					// Create a sub-container FrameLayout
					FrameLayout frItem = new FrameLayout(context);
					LinearLayout.LayoutParams prmFrItem = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1);
					lastChild.addView(frItem,prmFrItem);
				}
			}
		}catch(Exception e){}
	}
}
