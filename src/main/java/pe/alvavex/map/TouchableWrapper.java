/*
 * Reports touch gestures on the wrapped view to a listener before passing each event on to its
 * children. A press or a move signals onActionDown and a release signals onActionUp. Other
 * actions, such as cancel, send no callback.
 */
package pe.alvavex.map;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
	private UpdateMapAfterTouchEvent updateMapAfterTouchEvent;
	private long lastTouched = 0;
	private static final long SCROLL_TIME = 10L; // 10 milliseconds

	public TouchableWrapper(Context context, UpdateMapAfterTouchEvent updateMapAfterTouchEvent) {
		super(context);
		this.updateMapAfterTouchEvent = updateMapAfterTouchEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			updateMapAfterTouchEvent.onActionDown();
			break;

		// ACTION_UP calls onActionUp only; ACTION_MOVE calls onActionDown.
		case MotionEvent.ACTION_UP:
			updateMapAfterTouchEvent.onActionUp();
			break;
		case MotionEvent.ACTION_MOVE:
				updateMapAfterTouchEvent.onActionDown();
			break;
		}
		// The event is always handed on after the listener is notified, so wrapped views such as
		// the map still receive the whole gesture; the listener cannot consume it.
		return super.dispatchTouchEvent(event);
	}
	
}
