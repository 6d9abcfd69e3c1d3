package app.history.footer;

/** One row of the history log: reservation start (-1 for a task), completion time, title and short comment. */
public class HistoryItem {

    public long id;
    public Long fromTs;
    public Long completeTs;
    public String title;
    public String description;

    public HistoryItem(long id, Long fromTs, Long completeTs, String title, String description) {
        this.id = id;
        this.fromTs = fromTs;
        this.completeTs = completeTs;
        this.title = title;
        this.description = description;
    }
}
