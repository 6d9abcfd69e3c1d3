/*
 * The note text is shown unchanged, and after each edit of the query the whole text is marked
 * again from scratch, with a count of the matches. The helper indexOfIgnoreCase does the
 * case-insensitive scan that mark repeats to find successive matches.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;


import app.reservations.core.ThemeUtils;

/**
 * Finds a word in a customer's note (extra "tx"): every match of the typed text is marked and
 * counted.
 */
public class SearchTextAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_text_act);
		// A missing extra becomes "", so mark always has a text to search.
		final String text = getIntent().getStringExtra("tx") == null ? "" : getIntent().getStringExtra("tx");
		((TextView) findViewById(R.id.srch_text_tv)).setText(text);
		((EditText) findViewById(R.id.srch_query_et)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				mark(text, s.toString());
			}
		});
	}

	void mark(String text, String query) {
		// Each pass builds a new SpannableString from the plain text, so the marks of the previous
		// query disappear.
		SpannableString marked = new SpannableString(text);
		int found = 0;
		// An empty query is skipped. Without this check the loop would restart at pos + 0 and
		// never end.
		if (!query.isEmpty()) {
			// Each search resumes after the previous match, so matches never overlap: "aaaa" with
			// "aa" is found at 0 and 2, giving 2.
			for (int pos = indexOfIgnoreCase(text, query, 0); pos >= 0; pos = indexOfIgnoreCase(text, query, pos + query.length())) {
				marked.setSpan(new BackgroundColorSpan(0xFFFFEB3B), pos, pos + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				found++;
			}
		}
		((TextView) findViewById(R.id.srch_text_tv)).setText(marked);
		((TextView) findViewById(R.id.srch_count_tv)).setText(getString(R.string.main_found, found));
	}

	/**
	 * Tries each start from "from" up to the last position where q still fits, comparing without
	 * regard to case, and returns -1 when none matches or when from is past the end.
	 */
	public static int indexOfIgnoreCase(String text, String q, int from) {
		for (int i = from; i + q.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, q, 0, q.length())) {
				return i;
			}
		}
		return -1;
	}
}
