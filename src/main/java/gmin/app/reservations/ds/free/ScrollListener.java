package gmin.app.reservations.ds.free;

/** Receives the new (l, t) and previous (oldl, oldt) scroll offsets of a ScrollSource, in pixels. */
public interface ScrollListener {
	void onScrollChanged(ScrollSource source, int l, int t, int oldl, int oldt);
}
