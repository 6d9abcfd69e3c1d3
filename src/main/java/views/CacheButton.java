package views;

import android.app.Activity;
import android.widget.Button;

/** A reservation waiting in the cache strip of the main screen. */
public class CacheButton extends Button {
    public long reservationId;
    public boolean selected = false;

    public CacheButton(Activity activity, long reservationId) {
        super(activity);
        this.reservationId = reservationId;
    }
}
