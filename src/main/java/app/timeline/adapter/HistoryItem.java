package app.timeline.adapter;

/** One row of the history timeline: the history entry id, its time and whether it was a reservation. */
public class HistoryItem {

    public long id;
    public long timestamp;
    public boolean isReservation;
    public boolean expanded = false;

    public HistoryItem(Long id, long timestamp, boolean isReservation) {
        this.id = id;
        this.timestamp = timestamp;
        this.isReservation = isReservation;
    }
}
