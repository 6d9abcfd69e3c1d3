/*
 * The whole transform lives in one Matrix. zoom tracks only the current scale factor relative to
 * the fitted picture. Pinches and double taps scale the matrix around a focus point, and drags
 * translate it. fit rebuilds the matrix from nothing whenever the picture or the view size
 * changes, which also drops any zoom.
 */
package gmin.app.reservations.ds.free;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture and lets the user zoom it by pinching (up to the maximum
 * zoom), drag it while zoomed, and toggle fit / 2x by a double tap.
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private float maxZoom = 3f;
	/**
	 * Scale relative to the fitted picture: 1 means fitted, and it always stays between 1 and
	 * maxZoom.
	 */
	private float zoom = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The drag is applied only while zoomed in. GestureDetector gives the distance as
				// previous minus current, so it is negated to make the picture follow the finger.
				if (zoom > 1f) {
					matrix.postTranslate(-dx, -dy);
					setImageMatrix(matrix);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (zoom > 1f)
					fit();
				else
					zoomBy(2f, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	private void zoomBy(float factor, float fx, float fy) {
		// The factor is clamped through the target. At zoom 2.5 with factor 2 and maxZoom 3, the
		// target is 3, so the matrix is scaled only by 1.2.
		float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
		factor = target / zoom;
		zoom = target;
		matrix.postScale(factor, factor, fx, fy);
		setImageMatrix(matrix);
	}

	private void fit() {
		zoom = 1f;
		Drawable d = getDrawable();
		matrix.reset();
		// Without a drawable or with any size at zero, the matrix stays at identity.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio fits the whole picture and centres it. A 2000×2000 picture in a
			// 1000×500 view gives s = 0.25, moved by 250 on x and 0 on y.
			float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrix.postScale(s, s);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
		}
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the following events of the gesture coming to both detectors.
		return true;
	}
}
