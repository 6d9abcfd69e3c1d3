/*
 * ArrayAdapter for autocomplete suggestions that keeps its own list of all items and a separate
 * filtered list. The count it reports lives in its own field, which changes only in
 * notifyDataSetChanged. A filter matches items by case-insensitive substring and publishes a copy
 * of the matches as the new filtered list. When the widget turns a chosen suggestion into text,
 * the first key in selections whose value equals that text is stamped.
 */
package app.reservations.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SuggestionAdapter extends ArrayAdapter<String> {
    /**
     * Stays 0 until notifyDataSetChanged first runs, so no rows show before a filter publishes
     * results, even though names are given in the constructor.
     */
    private int count = 0;
    TaggedMap<Long, String> selections;
    private ArrayList<String> filtered;
    private ArrayList<String> allItems;
    /**
     * names are copied into both allItems and filtered, so later filtering never changes the full
     * list.
     */
    public SuggestionAdapter(Context context, int resource, String[] names, TaggedMap<Long, String> selections) {
        super(context, R.layout.cu_sugestion_list_item, names);
        this.selections = selections;
        this.filtered = new ArrayList<>();
        this.allItems = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            this.filtered.add(names[i]);
            this.allItems.add(names[i]);
        }
    }

    @Override
    public String getItem(int position) {
        // Any position past the end returns "" instead of throwing, since count and filtered can
        // differ for a time.
        if (this.filtered.isEmpty() || position >= this.filtered.size()) {
            return "";
        } else {
            return this.filtered.get(position);
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Filter getFilter() {
        Filter suggestionFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Scans keys in the map's iteration order and stamps only the first key whose
                // trimmed value equals the trimmed result. For example, " Ann " matches "Ann". If
                // nothing matches, nothing is stamped.
                Set<Long> keys = selections.keySet();
                Iterator keyIter = keys.iterator();
                while (keyIter.hasNext()) {
                    Long key = (Long) keyIter.next();

                    if (selections.get(key).trim().equals(resultValue.toString().trim())) {
                        selections.setStamp(key);
                        break;
                    }
                }
                return ((String) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // With a null constraint the results keep null values and a count of 0.
                // publishResults then leaves filtered as it is and invalidates.
                if (constraint != null) {
                    ArrayList<String> list = (ArrayList<String>) allItems.clone();
                    // This starts empty. The results and filtered end up as separate lists
                    // holding the same matches once publishResults copies them.
                    ArrayList<String> filterList = new ArrayList<>();
                    filterList.clear();
                    String p = constraint.toString().toLowerCase();
                    //The pattern is built but matching below uses contains
                    String regularExp = (!"".equals(p)) ? (".*" + p.toLowerCase() + ".*") : ".*";
                    regularExp = regularExp.toLowerCase();

                    // Matching ignores case and accepts any substring. For example, "an" matches
                    // "Ann" and "Joanna", and an empty constraint matches every item.
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(list.get(i));
                        }

                    filterResults.values = filterList;
                    filterResults.count = filterList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                if (results != null && results.values != null) {
                    // Copying the results means the adapter's list is a separate object from the
                    // one performFiltering built.
                    filtered = new ArrayList<>((ArrayList<String>) results.values);
                    // With no matches, notifyDataSetInvalidated below does not pass through
                    // the override, so count is brought to zero here.
                    if (filtered.size() == 0)
                        notifyDataSetChanged();
                }
                // A non-zero count refreshes the view through the override, which also updates
                // count.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return suggestionFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        String item = this.getItem(position);
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The inflated row must contain cu_name_tv; if it does not, the text is simply not
            // set.
            v = inflater.inflate(R.layout.cu_sugestion_list_item, parent, false);
        }
        TextView tvName = (TextView) v.findViewById(R.id.cu_name_tv);
        if (tvName != null)
            tvName.setText(item);

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        //This changes the count so that it tells that there are x items. because if it
        //tells there is only one, it shows one item and positions>0 will be not called
        this.count = filtered.size();
        // count is updated before the base call, so views refreshed by it already see the new
        // size.
        super.notifyDataSetChanged();
    }

}
