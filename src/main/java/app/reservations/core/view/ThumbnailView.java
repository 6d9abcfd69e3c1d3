package app.reservations.core.view;

import android.app.Activity;
import android.widget.ImageView;

/** A photo thumbnail; rowId is the photo's database row. */
public class ThumbnailView extends ImageView {
    public long rowId;

    public ThumbnailView(Activity activity, long rowId) {
        super(activity);
        this.rowId = rowId;
    }
}
