/*
 * Horizontal scroll view that passes each scroll change to its ScrollListener, with itself as the
 * source, so that a listener can move other views in step.
 */
package gmin.app.reservations.ds.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SyncedHorizontalScrollView extends HorizontalScrollView implements ScrollSource {

	private ScrollListener scrollListener = null;
	
	public ScrollListener getScrollListener() {
		return scrollListener;
	}

	public SyncedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, scrolling behaves as in a plain HorizontalScrollView.
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
