package views;

import android.app.Activity;
import android.widget.Button;

/** A day header of the main grid. */
public class DayButton extends Button {
    public boolean isToday;

    public DayButton(Activity activity, boolean isToday) {
        super(activity);
        this.isToday = isToday;
    }
}
