package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the screens that resize for the soft keyboard. A marked drop of its height means
 * the keyboard opened, and growing back means it closed.
 */
public class RelativeLayoutKeyboardChangedDetection extends RelativeLayout {
	
	public interface RelativeLayoutKeyboardChangedDetectionListener {
		/** @param space the height left above the keyboard */
		void RelativeLayoutKeyboardChangedDetection_KeyboardOpen(int space);
		void RelativeLayoutKeyboardChangedDetection_KeyboardClose();
	}
	
	private RelativeLayoutKeyboardChangedDetectionListener listener;
	// The largest height seen at the current width, taken as the height without keyboard.
	private int fullHeight = 0;
	private boolean keyboardOpen = false;
	
	public RelativeLayoutKeyboardChangedDetection(Context context) {
		super(context);
	}
	
	public RelativeLayoutKeyboardChangedDetection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(RelativeLayoutKeyboardChangedDetectionListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A new width (first layout, rotation) starts the measure again.
		if (w != oldw)
			fullHeight = h;
		fullHeight = Math.max(fullHeight, h);
		
		// A keyboard takes far more than a quarter of the screen; smaller changes are ignored.
		boolean shrunk = h < fullHeight * 3 / 4;
		if (shrunk && h != oldh) {
			keyboardOpen = true;
			if (listener != null)
				listener.RelativeLayoutKeyboardChangedDetection_KeyboardOpen(h);
		} else if (!shrunk && keyboardOpen) {
			keyboardOpen = false;
			if (listener != null)
				listener.RelativeLayoutKeyboardChangedDetection_KeyboardClose();
		}
	}
}
