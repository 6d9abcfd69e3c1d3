package views;

import android.app.Activity;
import android.view.View;

/** Stands in the grid when there are no resources to show. */
public class EmptyApptView extends View {
    public long id;

    public EmptyApptView(Activity activity, long id) {
        super(activity);
        this.id = id;
    }
}
