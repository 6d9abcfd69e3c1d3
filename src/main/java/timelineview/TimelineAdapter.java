/*
 * Binds a list of timeline entries to tasks_timeline_row rows in a RecyclerView. The list is held
 * by reference, so changes the caller makes to it show once the adapter is notified. setFilter
 * only stores the text; the bold marks appear on the next bind. Each bind formats the entry's
 * time, hides an empty title or note, and sets a click listener that starts the edit screen for a
 * result with the parent and entry ids.
 */
package timelineview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.timeline.ActTimeLineEntryEdit;

/**
 * Rows of a customer's notes timeline: date and time, title and note, with the filter text shown
 * in bold. A tap opens the note in ActTimeLineEntryEdit (request 9301, which the timeline reloads
 * on).
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.RowHolder> {

    private final Activity activity;
    private final ArrayList<TimelineEntry> entries;
    /**
     * Id of the owning record, sent to the edit screen as extra "pi" on every tap.
     */
    private final long parentId;
    /**
     * An empty string means no highlighting; it is never null, since setFilter maps null to empty.
     */
    private String filter = "";

    public TimelineAdapter(Activity activity, DatabaseHelper db, ArrayList<TimelineEntry> entries, long parentId) {
        this.activity = activity;
        this.entries = entries;
        this.parentId = parentId;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public RowHolder(LinearLayout v) {
            super(v);
            row = v;
        }
    }

    public void setFilter(String rawText) {
        filter = rawText == null ? "" : rawText;
    }

    /**
     * Bolds each case-insensitive match of the filter: the search runs on default-locale
     * lower-cased copies, and the spans go at the same indices on the original text.
     */
    private CharSequence highlight(String text) {
        if (text == null) return "";
        if (filter.isEmpty()) return text;
        SpannableString s = new SpannableString(text);
        String lower = text.toLowerCase(Locale.getDefault());
        String f = filter.toLowerCase(Locale.getDefault());
        // The search resumes after each match, so matches never overlap: filter "aa" in "aaaa"
        // bolds 0..2 and 2..4, not 1..3.
        for (int i = lower.indexOf(f); i >= 0; i = lower.indexOf(f, i + f.length())) {
            s.setSpan(new StyleSpan(Typeface.BOLD), i, i + f.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder((LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tasks_timeline_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final TimelineEntry e = entries.get(position);
        String date = "";
        // A null time leaves the date cell blank instead of showing the epoch.
        if (e.ts != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(e.ts);
            date = DateTimeFormatter.formatDateTime(activity, cal);
        }
        ((TextView) holder.row.findViewById(R.id.row_date_tv)).setText(date);
        TextView title = holder.row.findViewById(R.id.row_title_tv);
        title.setText(highlight(e.title));
        // A null or empty title gets GONE, so the row takes no space for it.
        title.setVisibility(e.title == null || e.title.isEmpty() ? View.GONE : View.VISIBLE);
        TextView note = holder.row.findViewById(R.id.row_note_tv);
        note.setText(highlight(e.note));
        note.setVisibility(e.note == null || e.note.isEmpty() ? View.GONE : View.VISIBLE);
        // e is final, so the listener captures this position's entry; a recycled holder gets a new
        // listener on its next bind.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ActTimeLineEntryEdit.class);
                i.putExtra("pi", parentId);
                i.putExtra("id", e.id);
                activity.startActivityForResult(i, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return entries == null ? 0 : entries.size();
    }
}
