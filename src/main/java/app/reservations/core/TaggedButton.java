/*
 * A Button that holds a row, column and group index, set at construction and kept as public
 * fields.
 */
package app.reservations.core;

import android.content.Context;
import android.widget.Button;

public class TaggedButton extends Button {
    public int groupIndex;
    public int rowIndex;
    public int colIndex;
    public TaggedButton(Context context, int rowIndex, int colIndex, int groupIndex)
    {
        super(context);
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.groupIndex = groupIndex;
    }
}
