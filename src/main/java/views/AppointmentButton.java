/*
 * Draws a reservation bar as a four-point path whose top-left and bottom-right corners may be
 * moved in by a slant. The path is filled with a vertical gradient, covered with the clipped
 * selector while the view is pressed, selected or focused, and then stroked. The mode and BarShape
 * given to the constructor decide which ends slant. The view is otherwise a plain clickable and
 * long-clickable View, sized by its minimum width and height, and appointmentId holds the row id
 * passed in.
 */
package views;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import model.ReservationMode;

/**
 * One reservation bar of the grid, filled from the group's light to dark colour and outlined in
 * its border colour. An end that runs past the shown range is cut straight at the edge; an end
 * inside it is slanted when reservations start and end at midday. Pressed, the group's selector
 * colours the bar.
 */
public class AppointmentButton extends View {
    public long appointmentId;

    private final ReservationMode mode;
    private final BarShape shape;
    private final float scale;
    private final int hColor, lColor, borderColor;
    private final Drawable selector;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public AppointmentButton(Activity activity, long rowId, ReservationMode mode, BarShape shape, int widthPx, int heightPx,
                             float scale, int hColor, int lColor, int borderColor, int selectorDrawableRes) {
        super(activity);
        this.appointmentId = rowId;
        this.mode = mode;
        this.shape = shape;
        // A non-positive scale becomes 1, so the stroke-width division below can't divide by zero
        // or flip sign.
        this.scale = scale > 0 ? scale : 1f;
        this.hColor = hColor;
        this.lColor = lColor;
        this.borderColor = borderColor;
        this.selector = selectorDrawableRes != 0 ? activity.getDrawable(selectorDrawableRes) : null;
        setMinimumWidth(widthPx);
        setMinimumHeight(heightPx);
        setClickable(true);
        setLongClickable(true);
        fill.setStyle(Paint.Style.FILL);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        // The width is 2 dp divided by scale, with a floor of 1 px: density 3 and scale 2 give 3
        // px; density 1 and scale 4 give 0.5, which is raised to 1.
        border.setStrokeWidth(Math.max(1f, 2f * getResources().getDisplayMetrics().density / this.scale));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passing the view's press and focus state to the selector, then invalidating, makes
        // onDraw repaint with the matching overlay.
        if (selector != null && selector.isStateful())
            selector.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Nothing is drawn before layout has given the view a size.
        if (w <= 0 || h <= 0)
            return;
        boolean slantEnds = mode == ReservationMode.RESERV_MODE_FROM_HALF_DAY || shape == BarShape.SLASH;
        boolean leftCut = shape == BarShape.SQUARE_LEFT_CUT || shape == BarShape.BOOTH_LR_CUT;
        boolean rightCut = shape == BarShape.SQUARE_RIGHT_CUT || shape == BarShape.BOOTH_LR_CUT;
        // The slant is at most half the height and a quarter of the width: w=200, h=40 gives 20;
        // w=40, h=40 gives 10. Both slants together therefore never take more than half the width.
        float slant = Math.min(h / 2f, w / 4f);
        // A cut end stays square even when slantEnds is true, so BOOTH_LR_CUT in half-day mode has
        // no slant at all.
        float l = (!leftCut && slantEnds) ? slant : 0f;
        float r = (!rightCut && slantEnds) ? slant : 0f;
        path.reset();
        // The points run top-left+l, top-right, bottom-right−r, bottom-left. Only those two
        // corners move, so both ends lean the same way.
        path.moveTo(l, 0);
        path.lineTo(w, 0);
        path.lineTo(w - r, h);
        path.lineTo(0, h);
        path.close();
        // The gradient is rebuilt on each draw because h can change between layouts.
        fill.setShader(new LinearGradient(0, 0, 0, h, hColor, lColor, Shader.TileMode.CLAMP));
        canvas.drawPath(path, fill);
        if (selector != null && (isPressed() || isSelected() || isFocused())) {
            canvas.save();
            // Clipping keeps the selector's rectangle inside the slanted outline.
            canvas.clipPath(path);
            selector.setBounds(0, 0, (int) w, (int) h);
            selector.draw(canvas);
            canvas.restore();
        }
        // The border is drawn last so it stays on top of both the fill and the selector.
        canvas.drawPath(path, border);
    }
}
