/*
 * Binds history items into RecyclerView rows and keeps the set of ids whose row check boxes are
 * ticked. The activity reads that set through hasSelection and getSelectedIds. The selection is
 * kept by item id, not by position, so it holds as rows are recycled and rebound. Each bind clears
 * the check box listener, sets the box from the set, then attaches a listener for the new item. A
 * tap on the row header passes the item's id to the activity.
 */
package app.history.footer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.history.ActHistoryLog;

/**
 * Rows of the history log: completion date (with the reservation start for a reservation), title
 * and short closing comment. A tap shows the entry in the log's footer; the check box selects the
 * entry for delete.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    private final ActHistoryLog activity;
    private final ArrayList<HistoryItem> items;
    /**
     * Ids in the order they were ticked. Each id is held once however often its box toggles, and
     * unticking removes it.
     */
    private final LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();

    public HistoryAdapter(ActHistoryLog activity, DatabaseHelper db, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public RowHolder(LinearLayout v) {
            super(v);
            row = v;
        }
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public Iterable<Long> getSelectedIds() {
        // Returns a copy, so later ticks or unticks do not change what the caller is iterating.
        return new ArrayList<>(selectedIds);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder((LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tasks_history_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final HistoryItem item = items.get(position);
        // One Calendar serves both dates; each formatDate call reads it straight after it is set.
        Calendar cal = Calendar.getInstance();
        String date = "";
        if (item.completeTs != null) {
            cal.setTimeInMillis(item.completeTs);
            date = DateTimeFormatter.formatDate(activity, cal);
        }
        // A task has no reservation start (-1).
        if (item.fromTs != null && item.fromTs != -1) {
            cal.setTimeInMillis(item.fromTs);
            // With both times the text reads "start  →  completion". With no completion time it
            // reads "start  →  " with nothing after the arrow.
            date = DateTimeFormatter.formatDate(activity, cal) + "  \u2192  " + date;
        }
        ((TextView) holder.row.findViewById(R.id.row_date_tv)).setText(date);
        ((TextView) holder.row.findViewById(R.id.row_title_tv)).setText(item.title == null ? "" : item.title);
        TextView comment = holder.row.findViewById(R.id.row2_closing_comment_tv);
        comment.setText(item.description == null ? "" : item.description);
        // A row without comment text hides the comment view entirely, so it takes no space.
        comment.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);

        CheckBox cb = holder.row.findViewById(R.id.row_cb);
        // A recycled holder still carries the listener of the item it showed before. Without
        // detaching it, setChecked would add or remove that other item's id.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(selectedIds.contains(item.id));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if (isChecked) selectedIds.add(item.id);
                else selectedIds.remove(item.id);
            }
        });
        holder.row.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFooter(item.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }
}
