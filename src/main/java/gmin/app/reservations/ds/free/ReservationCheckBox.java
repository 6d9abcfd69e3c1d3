package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.widget.CheckBox;

/** A reservation row's check box; it carries the reservation's database id. */
public class ReservationCheckBox extends CheckBox {
	private final long dbId;

	public ReservationCheckBox(Activity activity, long dbId) {
		super(activity);
		this.dbId = dbId;
	}

	public long getDbId() {
		return dbId;
	}
}
