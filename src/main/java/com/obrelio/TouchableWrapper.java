/*
 * Hosts child views in a FrameLayout and reports each finger down and up to a single listener,
 * then dispatches the event as usual.
 */
package com.obrelio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout
{
	public interface OnTouchListener {
		void onTouch();
		void onRelease();
	}
	
	private OnTouchListener onTouchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defaultStyle) {
        super(context);
    }
    
    public void setTouchListener(OnTouchListener onTouchListener) { this.onTouchListener = onTouchListener; }
    
    /**
     * The listener only observes; it cannot consume the event, and the normal dispatch result is
     * returned. It is called without a null check, so setTouchListener must run before the first
     * touch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	onTouchListener.onTouch();
                break;
            case MotionEvent.ACTION_UP:
            	onTouchListener.onRelease();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
