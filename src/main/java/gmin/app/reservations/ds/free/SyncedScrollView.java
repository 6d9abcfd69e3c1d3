/*
 * Vertical counterpart of SyncedHorizontalScrollView: it reports each scroll offset change to its
 * ScrollListener, passing itself as the source.
 */
package gmin.app.reservations.ds.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView, which Notifies its ScrollListener about changes of the
 * scroll status.
 */
public class SyncedScrollView extends ScrollView implements ScrollSource {

	private ScrollListener scrollListener = null;

	public ScrollListener getScrollListener() {
		return scrollListener;
	}

	public SyncedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener receives the new and old offsets after the view has applied them.
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}


	@Override
	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
