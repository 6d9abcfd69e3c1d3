package views;

import android.content.Context;
import android.widget.Button;

/** A resource's name button in the grid and the resource list. */
public class ResourceButton extends Button {
    public long resourceId;

    public ResourceButton(Context context, long resourceId) {
        super(context);
        this.resourceId = resourceId;
    }
}
