package timelineview;

/** One entry of a customer's timeline (tbl_timeline): id, time (ms), title and note. */
public class TimelineEntry {

    public long id;
    public Long ts;
    public String title;
    public String note;

    public TimelineEntry(long id, Long ts, String title, String note) {
        this.id = id;
        this.ts = ts;
        this.title = title;
        this.note = note;
    }
}
