package views;

import android.content.Context;
import android.widget.TextView;

/** A person's name on the reservation form. */
public class PersonLabelView extends TextView {
    public long userId;

    public PersonLabelView(Context context, long userId) {
        super(context);
        this.userId = userId;
    }
}
