/*
 * Draws three dots whose radii pulse in turn, as a loading indicator. All instances share one
 * paint, one view list and one background thread. Every 100 ms the thread asks each listed view to
 * redraw and then advances three shared progress values, so every indicator animates in step.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import infinit.android.R;

import java.util.ArrayList;

public class LoadingPoint extends View {
	
	//MARKUP
	private static Paint paint;
	
	//MARKUP UPDATE
	private static float progress1 = 0.6f;
	private static float progress2 = 0.4f;
	private static float progress3 = 0.2f;
	/**
	 * The update thread reads this list while the UI thread adds and removes entries, and an
	 * exception for one entry does not stop the loop.
	 */
	private static ArrayList<View> views = new ArrayList<View>();
	
	//THREAD
	private static Thread updateThread = new Thread() {
		private boolean direction1 = true;
		private boolean direction2 = true;
		private boolean direction3 = true;
		private float step = 0.1f;
		
		@Override
		public void run() {
		    while(!this.isInterrupted())
		    {
		    	for(int i=0;i<views.size();i++){
		    		try{
		    			View v = views.get(i);
		    			// postInvalidate is used because this runs off the UI thread; the redraw
		    			// then happens on the UI thread.
		    			if(v!=null){v.postInvalidate();}
		    		}catch(Exception e){}
		    	}
		    	
		    	// Each value moves one step per tick and turns back once it passes 0.9 or drops
		    	// below 0.3, so it can overshoot by up to one step. The starting values 0.6, 0.4
		    	// and 0.2 keep the three dots out of phase.
		    	progress1 += (direction1) ? step : -step;
		    	if(progress1>0.9){
		    		direction1 = false;
		    	}else if(progress1<0.3){
		    		direction1 = true;
		    	}
		    	
		    	progress2 += (direction2) ? step : -step;
		    	if(progress2>0.9){
		    		direction2 = false;
		    	}else if(progress2<0.3){
		    		direction2 = true;
		    	}
		    	
		    	progress3 += (direction3) ? step : -step;
		    	if(progress3>0.9){
		    		direction3 = false;
		    	}else if(progress3<0.3){
		    		direction3 = true;
		    	}
		    	
		    	try { Thread.sleep(100); } catch(InterruptedException e) {}
		    }
		}
	};

	//LIFECYCLE
	public LoadingPoint(Context context) {
		super(context);
		Init(context);
	}
	
	public LoadingPoint(Context context,AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}
	
	//LIFECYCLE METHODS
	private void Init(Context context){
		// The paint is created in the same branch that starts the thread, so all instances draw
		// with one paint.
		if(!updateThread.isAlive())
		{
			paint = new Paint();
			paint.setAntiAlias(true); 
			paint.setColor(getResources().getColor(R.color.blackSoft));
			
			updateThread.start();
		}
		
		views.add(this);
	}
	
	
	// A view that leaves its window is no longer redrawn or kept; one that comes back is again.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The contains check stops a view already added by Init from being listed twice.
		if(!views.contains(this))
			views.add(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		views.remove(this);
		super.onDetachedFromWindow();
	}
	
	//LIFECYCLE METHOD DRAW
	@Override
	protected void onDraw(Canvas canvas) {
		int space = getWidth()/4;
		// Dot centres sit at 1/4, 1/2 and 3/4 of the width. The radius is half the gap minus 2 dp:
		// at 400 px wide and density 2, space is 100 and the radius is 46, so progress 0.6 draws a
		// radius of 27.6 px.
		int radius = (int)(space/2 - 2f * this.getResources().getDisplayMetrics().density);
		int midY = getHeight()/2;
		
		//Draw First circle
		canvas.drawCircle(space, midY, radius*progress1, paint);
		
		//Draw Second circle
		canvas.drawCircle(space*2, midY, radius*progress2, paint);
		
		//Draw Third circle
		canvas.drawCircle(space*3, midY, radius*progress3, paint);
	}
}
