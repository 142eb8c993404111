/*
 * Draws a light full ring with a coloured arc on top, both with the same stroke. setProgress
 * clamps the value and calls invalidate, and onDraw fits both shapes into the largest centred
 * square of the view.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by the progress, 0 to 100, over a light track.
 */
public class CircularProgressBar extends View {
	
	private Paint trackPaint;
	private Paint progressPaint;
	private RectF bounds = new RectF();
	private int progress = 0;
	
	public CircularProgressBar(Context context) {
		super(context);
		Init();
	}
	
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	private void Init() {
		// 3 dp converted to pixels, for example 9 px at density 3.
		float stroke = 3 * getResources().getDisplayMetrics().density;
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
		
		// Copies the track's anti-aliasing, stroke style and width, so only the colour differs.
		progressPaint = new Paint(trackPaint);
		progressPaint.setColor(Color.rgb(0xF2, 0x5E, 0x5A));
	}
	
	public void setProgress(int progress) {
		// Clamps out-of-range values: -5 becomes 0 and 150 becomes 100.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Half the stroke width is kept inside the edges, because a stroke is drawn centred on the
		// oval's outline and would otherwise be cut off.
		float inset = trackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		bounds.set(inset, inset, size - inset, size - inset);
		// Centres the square: a 200 by 100 view gives a 100 square shifted 50 to the right.
		bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
		
		canvas.drawOval(bounds, trackPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise: 25 gives 90 degrees, a quarter
		// ring ending at the right.
		canvas.drawArc(bounds, -90, 360 * progress / 100f, false, progressPaint);
	}
}
