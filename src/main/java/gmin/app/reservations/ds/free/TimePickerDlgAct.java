/*
 * Shows a dialog-styled picker with two scrollable columns of buttons, one for hours and one for
 * minutes, whose ranges and minute step come from intent extras, and returns the chosen time.
 * onCreate reads the extras into fields. onStart refreshes the header through selectTime and
 * rebuilds both columns. onResume, after a short delay, highlights the buttons that match the
 * current selection and scrolls them into view. Each click restyles its column and stores the
 * value through selectTime, which rewrites the header. The OK button finishes with the selected
 * and initial hour and minute, plus the index passed in as "svi".
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ThemeUtils;

public class TimePickerDlgAct extends Activity {
	
	/**
	 * Alias for the activity, used inside the anonymous listeners and runnables so they can reach
	 * views without a qualified this.
	 */
	Activity activity = this;
	
	/**
	 * Time passed in through the extras "h" and "m", returned unchanged as "fh" and "fm" on OK; -1
	 * means it was not supplied.
	 */
	private int initialHour = -1;
	private int initialMinute = -1;
	
	/**
	 * Current choice. Click handlers change the hour and minute, while the index is only copied
	 * from the extra "svi" to the result. onCreate stops early if any of the three is still -1.
	 */
	private int selectedHour = -1;
	private int selectedMinute = -1;
	private int selectedIndex = -1;
	
	/**
	 * Column bounds and step, which the extras "mg", "dh", "uh", "dm" and "um" can override; both
	 * ends of each range are inclusive.
	 */
	private int minuteStep = 5;
	private int startHour = 0;
	private int endHour = 23;
	private int startMinute = 0;
	private int endMinute = 59;
	
	/**
	 * Static, so every instance shares them; each onCreate reloads them from the current theme
	 * before the columns use them.
	 */
	private static int offTextColor; 
	private static int onTextColor;
	
	/**
	 * Button that carries the hour or minute it stands for, so the click handlers and the onResume
	 * search read the number directly instead of parsing the label.
	 */
	class ValueButton extends Button {
		private int value;
		private int blank;
		
		public ValueButton(Context context, int value) {
			super(context);
			
			this.value = value;
			this.blank = -1;
		}
		
		public int getValue() {
			return this.value;
		};
	}
	
	/**
	 * Clears and refills both columns, so a later onStart replaces the buttons instead of adding
	 * more. Each column gets an empty, unclickable padding button above and below the values.
	 * These are tagged -1 and 61, outside every hour and minute range, so they never match a real
	 * selection. Neither argument is read.
	 */
	private void buildTimeColumns(String selectedDayName, String fromToText) {
		LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btn_params.topMargin = btn_params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		btn_params.leftMargin = btn_params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		
		// hours column
		((LinearLayout) (activity.findViewById(R.id.hr_ll))).removeAllViews();
		ValueButton blank_value_btn = new ValueButton(activity, -1);
		ThemeUtils.setTextStyle(activity, blank_value_btn, R.style.dataForm_labelStyle);
		blank_value_btn.setSingleLine();
		blank_value_btn.setText("");
		blank_value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        blank_value_btn.setEms(6);
        ((LinearLayout) (activity.findViewById(R.id.hr_ll))).addView(blank_value_btn, btn_params);
        
		// One button per hour from startHour to endHour inclusive; with the defaults 0 and 23 that
		// is 24 buttons.
		for (int h = startHour; h <= endHour; h ++) {
			ValueButton value_btn = new ValueButton(activity, h);
			ThemeUtils.setTextStyle(activity, value_btn, R.style.dataForm_labelStyle);
		    value_btn.setSingleLine();
		    value_btn.setTextColor(offTextColor);
		    value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		    value_btn.setEms(6);
		    
		    String value_text;
			if (DateTimeFormatter.is24HourFormat(activity)) {
				value_text = "" +  h;
			} else {
				// In 12-hour mode 13 shows "1  pm" and 12 shows "12  pm". 0 is converted, so
				// it shows "12  am".
				if (h > 11) {
					if (h == 12) 
						value_text = "" +  h + "  pm";
					else
						value_text = "" + (h - 12) + "  pm";
				} else
					value_text = "" + (h == 0 ? 12 : h) + "  am";
			}
			
			value_btn.setText(value_text);
			
			value_btn.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View view) {
		        	// Resets every button in the hour column, padding included, to the off look
		        	// before the clicked one is turned on, so only one hour appears selected.
		        	for (int i = 0; i < ((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildCount(); i ++) {
		        		if (((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildAt(i) instanceof ValueButton) {
		        			ValueButton btn = (ValueButton)((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildAt(i);
		        			btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		        			btn.setTypeface(null, Typeface.NORMAL);
		        			btn.setTextColor(offTextColor);
		        		}
		        	}
		            ValueButton btn = (ValueButton) view;
		            btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.timepickerItemOnBackground));
		            btn.setTypeface(null, Typeface.NORMAL);
		            btn.setTextColor(onTextColor);
		            
		            // Type 0 stores the hour and refreshes the header. The column then scrolls so
		            // the clicked button sits one and a half rows below the top: a button at top
		            // 400 px with height 60 px scrolls to 400 - 90 = 310.
		            selectTime(btn.value, 0);
		            
		            ((ScrollView)(activity.findViewById(R.id.hr_sv))).scrollTo(0, btn.getTop() - (int)(((float)btn.getHeight()) * 1.5f));
		          }
		        });
			((LinearLayout) (activity.findViewById(R.id.hr_ll))).addView(value_btn, btn_params);
		}
		
		blank_value_btn = new ValueButton(activity, 61);
		ThemeUtils.setTextStyle(activity, blank_value_btn, R.style.dataForm_labelStyle);
		blank_value_btn.setSingleLine();
		blank_value_btn.setText("");
		blank_value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        blank_value_btn.setEms(6);
        ((LinearLayout) (activity.findViewById(R.id.hr_ll))).addView(blank_value_btn, btn_params);
        
		// minutes column
		((LinearLayout) (activity.findViewById(R.id.mins_ll))).removeAllViews();
		blank_value_btn = new ValueButton(activity, -1);
		ThemeUtils.setTextStyle(activity, blank_value_btn, R.style.dataForm_labelStyle);
		blank_value_btn.setSingleLine();
		blank_value_btn.setText("");
		blank_value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        blank_value_btn.setEms(6);
        ((LinearLayout) (activity.findViewById(R.id.mins_ll))).addView(blank_value_btn, btn_params);
        
		// Minutes advance by minuteStep, so the defaults 0, 59 and 5 give 0, 5, ... 55, which is
		// twelve buttons. endMinute itself appears only when it falls on the step. minuteStep must
		// be above zero or the loop never ends.
		for (int m = startMinute; m <= endMinute; m += minuteStep) {
			ValueButton value_btn = new ValueButton(activity, m);
			ThemeUtils.setTextStyle(activity, value_btn, R.style.dataForm_labelStyle);
		    value_btn.setSingleLine();
		    value_btn.setTextColor(offTextColor);
		    value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		    value_btn.setEms(6);
		    // Labels are plain numbers with no padding, so 5 shows as "5".
		    String value_text = "" +  m;
		    value_btn.setText(value_text);
			
			value_btn.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View view) {
		        	for (int i = 0; i < ((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildCount(); i ++) {
		        		if (((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildAt(i) instanceof ValueButton) {
		        			ValueButton btn = (ValueButton)((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildAt(i);
		        			btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		        			btn.setTypeface(null, Typeface.NORMAL);
		        			btn.setTextColor(offTextColor);
		        		}
		        	}

		        	ValueButton btn = (ValueButton) view;
		            btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.timepickerItemOnBackground));
		            btn.setTypeface(null, Typeface.NORMAL);
		            btn.setTextColor(onTextColor);
		            
		            // Type 1 routes the value to selectedMinute; the scroll below uses the same
		            // one-and-a-half-row offset as the hour column.
		            selectTime(btn.value, 1);

		            ((ScrollView)(activity.findViewById(R.id.mins_sv))).scrollTo(0, btn.getTop() - (int)(((float)btn.getHeight()) * 1.5f));
		          }
		        });
			((LinearLayout) (activity.findViewById(R.id.mins_ll))).addView(value_btn, btn_params);
		}
		
		blank_value_btn = new ValueButton(activity, 61);
		ThemeUtils.setTextStyle(activity, blank_value_btn, R.style.dataForm_labelStyle);
		blank_value_btn.setSingleLine();
		blank_value_btn.setText("");
		blank_value_btn.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        blank_value_btn.setEms(6);
        ((LinearLayout) (activity.findViewById(R.id.mins_ll))).addView(blank_value_btn, btn_params);
			
	}
	
	
	/**
	 * Formats the hour and minute of c through DateTimeFormatter. In 12-hour mode the AM_PM field
	 * picks the branch: for morning times every "A" in the formatted text becomes "AM", otherwise
	 * every "P" becomes "PM".
	 */
	public static String formatTime(Context context, Calendar c) {
		if (DateTimeFormatter.is24HourFormat(context)) {
			return DateTimeFormatter.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		} else {
			if (c.get(Calendar.AM_PM) == Calendar.AM) {
				return DateTimeFormatter.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).replace("A", "AM");
			} else {
				return DateTimeFormatter.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).replace("P", "PM");
			}
		}
	}
	
	
	/**
	 * Stores v as the hour when t is 0 or as the minute when t is 1; any other t stores nothing.
	 * Either way it rewrites the header from both fields, using a Calendar for today with seconds
	 * cleared, so only the hour and minute reach formatTime.
	 */
	private void selectTime(int v, int t) {
		switch(t) {
			case 0: {
				selectedHour = v;
				break;
			}
			case 1: {
				selectedMinute = v;
				break;
			}
		}
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, selectedHour);
		c.set(Calendar.MINUTE, selectedMinute);

		((TextView)(activity.findViewById(R.id.hdr_time_tv))).setText(formatTime(activity, c));
	}
  
	  
//=====================================================================================//
// =================  ACTIVITY MANAGEMENT ============================================//
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied and the on and off colours are read before setContentView, and
		// before onStart builds the buttons that use them.
		ThemeUtils.applyDialogTheme(activity);
		offTextColor = ThemeUtils.getThemeColor(activity, R.attr.timepickerItemOffTextColor);
		onTextColor = ThemeUtils.getThemeColor(activity, R.attr.timepickerItemOnTextColor);
		
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
	    setContentView(R.layout.time_picker_dlg);

	    // Each extra sets both the initial and the selected value, so before any click the result
	    // echoes the time that was passed in.
	    if (getIntent().hasExtra("h")) this.initialHour = this.selectedHour = getIntent().getIntExtra("h", -1);
	    if (getIntent().hasExtra("m")) this.initialMinute = this.selectedMinute = getIntent().getIntExtra("m", -1);
	    if (getIntent().hasExtra("mg")) this.minuteStep = getIntent().getIntExtra("mg", 5);
	    if (getIntent().hasExtra("dh")) this.startHour = getIntent().getIntExtra("dh", 0);
	    if (getIntent().hasExtra("uh")) this.endHour = getIntent().getIntExtra("uh", 23);
	    if (getIntent().hasExtra("dm")) this.startMinute = getIntent().getIntExtra("dm", 0);
	    if (getIntent().hasExtra("um")) this.endMinute = getIntent().getIntExtra("um", 59);
	    if (getIntent().hasExtra("svi")) this.selectedIndex = getIntent().getIntExtra("svi", -1);
	    
	    // Without "h", "m" and "svi" the method returns here, leaving the header text and the OK
	    // listener unset; onStart and onResume still run.
	    if (this.selectedHour == -1 || this.selectedMinute == -1 || this.selectedIndex == -1) return;
	    
	    if (getIntent().hasExtra("tt"))
	    	((TextView) (activity.findViewById(R.id.hdr_text_tv))).setText(getIntent().getStringExtra("tt"));
	    else
	    	((TextView) (activity.findViewById(R.id.hdr_text_tv))).setText("");
	    
	  	//**************  button OK listener**************
	  	((ImageButton) (activity.findViewById(R.id.dlg_ok_btn))).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {  	
	            	Intent intent = new Intent();
	            	
	            	intent.putExtra("svi", selectedIndex);
	            	intent.putExtra("h", selectedHour);
	            	intent.putExtra("m", selectedMinute);
	            	intent.putExtra("fh", initialHour);
	            	intent.putExtra("fm", initialMinute);
	            	
					setResult(RESULT_OK, intent);
					finish();
	            }
	        });
	  	
	}
	  
	@Override
	protected void onDestroy() {
	   super.onDestroy();
	   
	}
	  
	@Override
	protected void onResume() {
	   super.onResume();
	   
	   // Posted 300 ms later so that layout has run and getTop and getHeight hold measured sizes.
	   // It finds the first hour button whose value equals selectedHour, marks it on and scrolls
	   // there smoothly. If no button matches, topPos stays -1 and no scroll happens.
	   new Handler().postDelayed(new Runnable() {
		   @Override
		   public void run() {
			   int topPos = -1;
			   
			   ((LinearLayout) (activity.findViewById(R.id.hr_ll))).invalidate();

			   for (int i = 0; i < ((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildCount(); i ++) {
			   
				   if (((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildAt(i) instanceof ValueButton) {
					   ValueButton btn = (ValueButton)((LinearLayout) (activity.findViewById(R.id.hr_ll))).getChildAt(i);
					   if (btn.getValue() == selectedHour) {
						   topPos = btn.getTop() - (int)(((float)btn.getHeight()) * 1.5f);
					   
						   btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.timepickerItemOnBackground));
						   btn.setTypeface(null, Typeface.NORMAL);
						   btn.setTextColor(onTextColor);
						   btn.setPressed(false);
						   break;
					   }
				   }
			   }
			   if (topPos != -1) ((ScrollView)(activity.findViewById(R.id.hr_sv))).smoothScrollTo(0, topPos);
		   }
	   }, 300);

	   // Runs the same search and highlight on the minute column against selectedMinute. A minute
	   // passed in that is off the step grid, such as 7 with step 5, matches no button and leaves
	   // the column unhighlighted and unscrolled.
	   new Handler().postDelayed(new Runnable() {
		   @Override
		   public void run() {
			   int topPos = -1;
			   
			   ((LinearLayout) (activity.findViewById(R.id.hr_ll))).invalidate();

			   for (int i = 0; i < ((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildCount(); i ++) {
			   
				   if (((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildAt(i) instanceof ValueButton) {
					   ValueButton btn = (ValueButton)((LinearLayout) (activity.findViewById(R.id.mins_ll))).getChildAt(i);
					   if (btn.getValue() == selectedMinute) {
						   topPos = btn.getTop() - (int)(((float)btn.getHeight()) * 1.5f);
					   
						   btn.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.timepickerItemOnBackground));
						   btn.setTypeface(null, Typeface.NORMAL);
						   btn.setTextColor(onTextColor);
						   break;
					   }
				   }
			   }
			   if (topPos != -1) ((ScrollView)(activity.findViewById(R.id.mins_sv))).smoothScrollTo(0, topPos);
		   }
	   }, 300);
	   
	}
	  
	@Override
	protected void onStart() {
		super.onStart();
		
		// The header is refreshed before the columns exist, which works because selectTime only
		// touches the header view. The columns are rebuilt on every start with no highlight, and
		// onResume restores it afterwards.
		selectTime(selectedHour, 0);
		buildTimeColumns("Sat", "from_to_text");
	}
	  

}
