/*
 * Lets the user reorder servants in the group list by drag and drop, then writes the chosen order
 * to the database. The servant rows are loaded once in onCreate into itemIds, which holds row ids
 * in display order, and into servantsById, which holds each servant's display data. refreshList
 * rebuilds one button per entry of itemIds. A long press on a button starts a drag, and
 * DragListener records the source and target positions. On drop, moveItem rewrites itemIds and
 * rebuilds the buttons. Reset rebuilds the order from ServantTable.slotOrder, and OK stores each
 * array index as that servant's group list position.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.RowValues;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ThemeUtils;
import app.reservations.core.ServantTable;

public class SetGrpListPositionAct extends Activity {

	/**
	 * Display data for one servant, built once in onCreate and read by refreshList and resetOrder.
	 */
	class ServantEntry {
		int servantConstId;
		int available;
		String name;
		int groupListPosition;
		public ServantEntry(String name, int servantConstId, int groupListPosition, int available) {
			this.name = name;
			this.servantConstId = servantConstId;
			this.groupListPosition = groupListPosition;
			this.available = available;
		}
		public int getAvailable() {
			return available;
		}
		public int getConstId() {
			return servantConstId;
		}
		public String getName() {
			return name;
		}
	}
	
	private FooterAnimator footerAnimator;
	
	/**
	 * Reference to the activity for the anonymous listeners below.
	 */
	Activity activity = this;
	DatabaseHelper dbHelper = null;
	
	/**
	 * Row id taken from the "id" intent extra, or the default servant's id when that extra is
	 * absent; resetOrder compares ids against it.
	 */
	private long itemId = -1;
	/**
	 * Both positions start at -1 and are set only by resetOrder, to the slot given to itemId.
	 */
	private int initialPosition = -1;
	private int selectedPosition = -1;
	
	/**
	 * Every id in itemIds has an entry here because both are filled from the same rows.
	 */
	HashMap<Long, ServantEntry> servantsById = null;
	/**
	 * The index of each id is its on-screen position, and saveOrder stores that index in the
	 * database.
	 */
	long[] itemIds;
	
	/**
	 * dragFromPosition is -1 from ACTION_DRAG_STARTED until the first button is entered. These
	 * fields live on the activity, so every button's listener shares them during a drag.
	 */
	int dragFromPosition;
	int dragToPosition;
	CharSequence originalText;
	CharSequence targetText;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		// Rebuilding the rows recomputes the button width from the new display width.
		super.onConfigurationChanged(newConfig);
		refreshList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_grp_item_position_act);

		if (getIntent() != null && getIntent().hasExtra("id")) {
			itemId = getIntent().getLongExtra("id", -1);
		}
		dbHelper = new DatabaseHelper(activity);
		// Without an id extra, the default servant is used; a null or empty result ends the
		// activity.
		if (itemId == -1) {
			ContentValues cv = ServantTable.getDefaultServant(activity, dbHelper);
			if (cv == null) {
				finish();
				return;
			}
			if (cv.size() == 0) {
				finish();
				return;
			}
			itemId = cv.getAsLong("_id");
		}

		ArrayList<RowValues> rows = ServantTable.loadServantSummaries(activity, dbHelper);
		if (rows == null) {
			finish();
			return;
		}
		// Finishing when there are no rows lets the rest of the class assume itemIds is not empty.
		if (rows.size() == 0) {
			finish();
			return;
		}
		servantsById = new HashMap<>();
		itemIds = new long[rows.size()];
		for (int scycl=0; scycl < rows.size(); scycl++) {
			
			itemIds[scycl] = rows.get(scycl).getRowId();
			// getAsInteger yields an Integer, so a missing or non-numeric column throws when it is
			// unboxed to int.
			int servantConstId = rows.get(scycl).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
			int available = rows.get(scycl).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
			int groupListPosition = rows.get(scycl).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position));
			// Surname and name are joined with no separator, e.g. "Smith" + "Anna" gives
			// "SmithAnna".
			String servantName = 
					rows.get(scycl).getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
					rows.get(scycl).getValues().getAsString(activity.getString(R.string.tc_servant_name));
			// itemIds follows the row order returned by loadServantSummaries; the stored
			// groupListPosition is only kept in the entry.
			servantsById.put(rows.get(scycl).getRowId(), new ServantEntry(servantName, servantConstId, groupListPosition, available));
		}
		activity.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without writing anything.
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		activity.findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetOrder();
			}
		});
		activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveOrder();
			}
		});
		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);
	}
	
	/**
	 * Set by refreshList to the measured height of the last button built plus twice the top
	 * margin.
	 */
	private int itemHeight = -1;
	
	/**
	 * Each button gets its own instance. Returning true on ACTION_DRAG_STARTED keeps the view
	 * receiving the drag's later events, and returning false for drags that are not plain text
	 * stops them.
	 */
	protected class DragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View view, DragEvent event) {

			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED: {
					if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
						// Every listening button dims to 0.7 at the start and returns to full
						// opacity when entered.
						view.setAlpha((float) 0.7);
						view.invalidate();
						targetText = null;
						dragFromPosition = -1;
						return true;
					} else {
						return false;
					}
				}
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DRAG_ENTERED: {
					view.setAlpha((float) 1.0);
					view.invalidate();
					if (view instanceof ServantButton) {
						// The first button entered after the start becomes the source; later
						// entries only move the target. For example, dragging from position 2
						// across 3 to 4 leaves from=2 and to=4.
						if (dragFromPosition == -1) {
							originalText = ((Button) view).getText();
							dragFromPosition = ((ServantButton) view).getPosition();
						}
						targetText = ((Button) view).getText();
						dragToPosition = ((ServantButton) view).getPosition();
					}
					return true;
				}
				case DragEvent.ACTION_DRAG_EXITED: {
					view.setAlpha((float) 0.7);
					view.invalidate();
					return true;
				}
				case DragEvent.ACTION_DROP: {
					// The move uses the positions captured by the enter events, not the clip data.
					ClipData.Item item = event.getClipData().getItemAt(0);
					view.setAlpha((float) 1.0);
					view.invalidate();
					// move the item after the current drag event has been handled
					(new Handler()).post(new Runnable() {
						@Override
						public void run() {
							moveItem(dragFromPosition, dragToPosition);
						}
					});
					break;
				}
				case DragEvent.ACTION_DRAG_ENDED: {
					// Every listening button receives ACTION_DRAG_ENDED, so all of them return to
					// full opacity.
					view.setAlpha((float) 1.0);
					view.invalidate();
					boolean result = event.getResult();
					return true;
				}
				default:
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Removes the id at fromPosition by shifting later ids left, then shifts ids from toPosition
	 * rightward and inserts it there. For [A,B,C,D] with 1→3 the steps give [A,C,D,D], then
	 * [A,C,D,B]. With 3→1 they give [A,A,B,C], then [A,D,B,C].
	 */
	private void moveItem(int fromPosition, int toPosition) {
		long sid = itemIds[fromPosition];
		// The id is read before this check, so fromPosition must be a valid index even for
		// one-element lists.
		if (itemIds.length < 2) {
			return;
		}
		
		if (fromPosition < itemIds.length - 1) {
			for (int cycle=fromPosition; cycle < itemIds.length - 1; cycle++) {
				itemIds[cycle] = itemIds[cycle + 1];
			}
		}
		for (int cycle=itemIds.length - 1; cycle >= toPosition; cycle--) {
			if (cycle - 1 >= 0) {
				itemIds[cycle] = itemIds[cycle - 1];
			}
		}
		itemIds[toPosition] = sid;
		// Rebuilding resets the position stored on each button to its new index.
		refreshList();
	}
	
	/**
	 * Places each servant at slotOrder indexed by its const id. The result is a full ordering only
	 * if slotOrder gives every loaded servant a distinct index below itemIds.length.
	 */
	private void resetOrder() {
		for (long sid : servantsById.keySet()) {
			int servantConstId = servantsById.get(sid).servantConstId;
			int slotOffset = ServantTable.slotOrder[servantConstId];
			itemIds[slotOffset] = sid;
			if (sid == itemId) {
				initialPosition = slotOffset;
				selectedPosition = slotOffset;
			}
		}
		refreshList();
	}
	
	/**
	 * Writes each index as that servant's position, one update per servant, reusing the cleared
	 * values; for example, order [C,A,B] stores C=0, A=1, B=2.
	 */
	private void saveOrder() {
		ContentValues cv = new ContentValues();
		for (int scycl=0; scycl < itemIds.length; scycl++) {
			long sid = itemIds[scycl];
			cv.clear();
			cv.put(activity.getString(R.string.tc_grp_list_position), scycl);
			ServantTable.updateServant(sid, cv, activity, dbHelper);
		}
		activity.setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Discards all rows and creates one button per itemIds entry, so each button's stored position
	 * always matches the current array.
	 */
	private void refreshList() {
		LinearLayout llItems = (LinearLayout) activity.findViewById(R.id.items_list_ll);
		llItems.removeAllViews();

		LinearLayout.LayoutParams mParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mParamsLL.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		mParamsLL.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		mParamsLL.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
		mParamsLL.bottomMargin = 0;

		WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The display width is in pixels, and each button takes half of it.
		float width = size.x;

		LinearLayout.LayoutParams mParamsBtn1 = new LinearLayout.LayoutParams((int) (width * 0.15F), LinearLayout.LayoutParams.WRAP_CONTENT);
		mParamsBtn1.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams mParamsBtn2 = new LinearLayout.LayoutParams((int) (width * 0.15F), LinearLayout.LayoutParams.WRAP_CONTENT);
		mParamsBtn2.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams mParamsBtn3 = new LinearLayout.LayoutParams((int) (width * 0.5F), LinearLayout.LayoutParams.WRAP_CONTENT);
		mParamsBtn3.gravity = Gravity.CENTER;

		for (int scycl=0; scycl < itemIds.length; scycl++) {
			long sid = itemIds[scycl];
			int servantConstId = servantsById.get(sid).getConstId();
			String servantName = servantsById.get(sid).getName();
			String name;
			int serviceIconRes;
			if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
				name = servantName;
			} else if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
				name = servantName;
			} else if (servantConstId == activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
				name = servantName;
			} else {
				name = servantName;				
			}
			
			final ServantButton Btn2 = new ServantButton(activity, sid, scycl);
			ThemeUtils.setTextStyle(activity, Btn2, R.style.dataForm_labelStyle);
			Btn2.setSingleLine();
			Btn2.setEllipsize(TextUtils.TruncateAt.END);
			Btn2.setText(name);
			Btn2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			// Unavailable servants get the inactive background and gray text, while the others get
			// white text on the icon for their const id.
			if (servantsById.get(sid).getAvailable() == 0) {
				Btn2.setBackgroundResource(R.drawable.service_inactive_selector);
				Btn2.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
			} else {
				Btn2.setTextColor(Color.WHITE);
				serviceIconRes = ServantTable.getServantIconRes(activity, servantConstId);
				Btn2.setBackgroundResource(serviceIconRes);
			}
			Btn2.setAlpha((float) 1.0);
			// The tag becomes the clip label and the plain-text item when a drag starts.
			Btn2.setTag("TDR_" + sid);

			// The drag carries plain text, which is what DragListener's MIME check accepts.
			// Returning false reports the long click as not consumed.
			Btn2.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
					String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData dragData = new ClipData((CharSequence) v.getTag(),clipDescription,item);
					View.DragShadowBuilder myShadow = new ItemDragShadow(v);
					v.startDrag(dragData,//data to be dragged
							myShadow,//drag shadow
							null,//local data about the drag and drop operation
							0//no needed flags
					);
					return false;
				}
			});
			Btn2.setOnDragListener(new DragListener());

			LinearLayout flRow = new LinearLayout(activity);

			ImageView ivStart = new ImageView(activity);
			ivStart.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

			ImageView ivEnd = new ImageView(activity);
			ivEnd.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

			flRow.addView(Btn2, mParamsBtn3);

			llItems.addView(flRow, mParamsLL);

			// measure(0, 0) uses unspecified specs, giving the button's wrap-content height; each
			// row overwrites itemHeight.
			Btn2.measure(0, 0);
			itemHeight = Btn2.getMeasuredHeight() + mParamsLL.topMargin * 2;
		}
	}
	
	
	/**
	 * The drag shadow is a fixed-color rectangle half the width and half the height of the dragged
	 * view. The static drawable is replaced by each new instance.
	 */
	private static class ItemDragShadow extends View.DragShadowBuilder {
		private static Drawable shadowDrawable;
		public ItemDragShadow(View v) {
			super(v);
			shadowDrawable = new ColorDrawable(-0x333334);
		}
		@Override
		public void onDrawShadow(Canvas canvas) {
			shadowDrawable.draw(canvas);
		}
		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			// Example: a 400x120 button gives a 200x60 shadow touched at 100,30.
			int width = getView().getWidth()/2;
			int height = getView().getHeight()/2;
			shadowDrawable.setBounds(0, 0, width, height);
			shadowSize.set(width, height);
			shadowTouchPoint.set(width /2, height /2);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			// Closes the helper that onCreate opened.
			dbHelper.close();
		}
		
		super.onDestroy();	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Calling finish() in onCreate makes Android skip onStart, so this runs only after itemIds
		// has been filled.
		refreshList();
	}

	/**
	 * Stores the row id and the index the button had when built. After moveItem the index is stale
	 * until refreshList rebuilds the buttons.
	 */
	private class ServantButton extends Button {
		private long servantId;
		private int position;
		
		public ServantButton(Context context, long servantId, int position) {
			super(context);
			this.servantId = servantId;
			this.position = position;
		}
		public int getPosition() {
			return position;
		}
	}
}
