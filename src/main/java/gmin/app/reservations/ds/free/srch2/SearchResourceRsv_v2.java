package gmin.app.reservations.ds.free.srch2;

import app.report.ReservationReportExporter;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import gmin.app.reservations.ds.free.R;
import model.ReservationFilterType;

/**
 * Reservations of one resource (main screen extra 0) or of one customer group (extra 1): the
 * resources or groups are listed as buttons, and the chosen one's reservations in the saved range
 * are listed as in SearchRsv_v2. The report button writes the resource or group report.
 */
public class SearchResourceRsv_v2 extends SearchRsv_v2 {

	boolean byGroup() {
		return getIntent().getIntExtra("", 0) == 1;
	}

	@Override
	boolean hasQueryField() {
		return false;
	}

	@Override
	ReservationFilterType filterType() {
		return byGroup() ? ReservationFilterType.BY_GROUP : ReservationFilterType.BY_SERVICE;
	}

	@Override
	void showChoices() {
		((android.widget.LinearLayout) findViewById(R.id.srch_choices_ll)).removeAllViews();
		if (byGroup()) {
			for (RowValues group : ServantTable.loadServants(this, dbHelper))
				addChoice(group.getValues().getAsString(getString(R.string.tc_servant_name)), group.getRowId());
		} else {
			for (RowValues resource : ResourceTable.loadResources(this, dbHelper))
				if (!Integer.valueOf(1).equals(resource.getValues().getAsInteger(getString(R.string.tc_res_isGroupSeparator))))
					addChoice(resource.getValues().getAsString(getString(R.string.tc_res_shortName)), resource.getRowId());
		}
	}

	@Override
	void saveReport(String savePath, String fileName) {
		if (filterId == -1)
			return;
		if (byGroup())
			ReservationReportExporter.exportGroupReport(this, dbHelper, filterId, fromDate, toDate, savePath, fileName);
		else
			ReservationReportExporter.exportServiceReport(this, dbHelper, filterId, fromDate, toDate, savePath, fileName);
	}
}
