package views;

import android.content.Context;
import android.widget.CheckBox;

/** A person to pick; personId -1 is the tick-all box. */
public class ContactCheckBox extends CheckBox {
    public long personId;

    public ContactCheckBox(Context context, long personId) {
        super(context);
        this.personId = personId;
    }
}
