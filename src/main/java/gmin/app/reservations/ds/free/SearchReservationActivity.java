package gmin.app.reservations.ds.free;

/**
 * Search modes shared by the reservation search screens and the report exporter.
 */
public class SearchReservationActivity {

	public static final int SEARCH_BY_TEXT = 1;
	public static final int FILTER_BY_TEXT = 2;
	public static final int FILTER_BY_CUSTOMER = 3;
}
