package gmin.app.reservations.ds.free;

/** A scrolling view that reports its scroll changes to one ScrollListener. */
public interface ScrollSource {
	void setScrollListener(ScrollListener scrollListener);
}
