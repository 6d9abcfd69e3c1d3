/*
 * Builds a popup with a title TextView above a layout inflated from a resource, inside a vertical
 * frame held by a focusable PopupWindow that closes on outside touches. create must run first,
 * because setTitle, show and the getters use the views it makes. show takes the window and title
 * backgrounds from two parallel colour tables by theme index, then drops the popup below the
 * anchor or centres it on the screen.
 */
package ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A layout inflated under a title line inside a PopupWindow, shown at an anchor view in the
 * colours of the theme chosen by index (0..6, as ThemeUtils keeps it).
 */
public class PopupDialog {
    // window and title colours per theme index: BLACK, DARK_BLUE, GRAPHITE, DARK_PURPLE, LIGHT_BLUE, LIGHT_BLUE2, LIGHT_BLUE3
    private static final int[] BG = {0xFF101010, 0xFF0D2340, 0xFF3A3A3A, 0xFF2E1A40, 0xFFE3F0FB, 0xFFD6E9F8, 0xFFF2F7FC};
    /**
     * Must match BG in length and order, because show indexes both tables with the same checked
     * index.
     */
    private static final int[] TITLE_BG = {0xFF303030, 0xFF1B4A80, 0xFF5A5A5A, 0xFF553377, 0xFF3F88C8, 0xFF2F6FAF, 0xFF6FA8DC};

    private PopupWindow popupWindow;
    private View contentView;
    private TextView titleView;

    public void create(Activity activity, int layoutRes) {
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 8 dp converted to pixels: at density 2.0 the padding is 16 px.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        // Stays hidden until setTitle gets non-empty text.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating against frame with attach set to false gives the layout its LayoutParams from
        // frame without adding it twice; the next line adds it.
        contentView = LayoutInflater.from(activity).inflate(layoutRes, frame, false);
        frame.addView(contentView);
        // The last argument makes the window focusable, so it receives key events and back closes
        // it.
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void show(Activity activity, View anchor, int themeIndex) {
        // An out-of-range index such as -1 or 7 falls back to 4.
        int i = themeIndex >= 0 && themeIndex < BG.length ? themeIndex : 4;
        popupWindow.setBackgroundDrawable(new ColorDrawable(BG[i]));
        titleView.setBackgroundColor(TITLE_BG[i]);
        // An anchor that isn't attached to a window has no token and can't anchor a drop-down, so
        // the popup is centred on the decor view instead.
        if (anchor != null && anchor.getWindowToken() != null)
            popupWindow.showAsDropDown(anchor);
        else
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
