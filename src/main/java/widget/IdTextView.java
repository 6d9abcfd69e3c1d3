package widget;

import android.content.Context;
import android.widget.TextView;

/** A list row's text that carries the row's database id. */
public class IdTextView extends TextView {
    public long itemId;

    public IdTextView(Context context, long itemId) {
        super(context);
        this.itemId = itemId;
    }
}
