package app.reservations.view;

/** One reservation shown in a list: row id, start time (ms), icon, resource short name and label. */
public class ReservationEntry {

    public long rowId;
    public long dateTimeMillis;
    public int iconRes;
    public String resourceShortName;
    public String label;

    public ReservationEntry(long rowId, long dateTimeMillis, int iconRes, String resourceShortName, String label) {
        this.rowId = rowId;
        this.dateTimeMillis = dateTimeMillis;
        this.iconRes = iconRes;
        this.resourceShortName = resourceShortName;
        this.label = label;
    }
}
