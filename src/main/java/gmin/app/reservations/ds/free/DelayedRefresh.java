/*
 * A Runnable that passes one DayClickListener's stored date, views and helpers on to
 * ReservationGrid.refreshDayView.
 */
package gmin.app.reservations.ds.free;

class DelayedRefresh implements Runnable {
    final private DayClickListener listener;
    DelayedRefresh(DayClickListener _listener){listener=_listener;}
    @Override
    public void run() {
        DayClickListener l = listener;
        ReservationGrid.refreshDayView(l.activity,l.dbHelper,l.settings,l.handler,l.year,l.month,l.day,l.map);
    }
}
