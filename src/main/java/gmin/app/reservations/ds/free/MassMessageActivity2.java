/*
 * Lets the user write one SMS text and pick recipients in one of four list modes: servant rows
 * matched to users by group id, servant rows matched through reservations in a date range,
 * reservations in that range, or reservations of one resource in that range. Each mode rebuilds
 * two parallel layouts, with checkbox rows in cb_rows_ll and detail rows in text_rows_ll, and adds
 * the views through handler posts. Checkbox listeners rebuild the shared selectedUserIds list and
 * the recipient counter. The ignoreCheckEvents flag keeps programmatic check changes from setting
 * off those listeners. The send button joins the selected users' phone numbers and passes them,
 * with the message text, to PhoneIntents.sendSms; date picks come back through onActivityResult
 * and reload the current list.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.TargetPicker;
import app.reservations.core.SettingsStore;
import app.reservations.core.ServantTable;
import app.reservations.core.PhoneIntents;
import app.reservations.core.UserTable;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ServiceSelectDialog;
import app.reservations.core.ResourceTable;

import model.ReservationMode;

public class MassMessageActivity2 extends Activity {
	final int cuGroupModeAlt=1;
	final int rsvGroupModeAlt=2;
	/**
	 * Only the value 1 makes sendMessage collect numbers and sendBatch send them; nothing in this
	 * class assigns it.
	 */
	int smsMode=1;
	/**
	 * List modes; updateModeButton, onActivityResult and modeMenuCallback each switch on these
	 * values.
	 */
	final int cuGroupMode=1,rsvGroupMode=2, rsvDateMode=3,  resourceMode=4;
	/**
	 * Starts as rsvGroupMode, but onCreate ends by calling loadCuGroupRows, which sets
	 * cuGroupMode.
	 */
	int listMode=rsvGroupMode;
	/**
	 * Holds -9999 until onCreate finds the first non-separator resource or the service dialog
	 * returns one; other calls pass the literal -9999 in the same argument position.
	 */
	long resourceId=-9999;
    //users selected as SMS targets
    ArrayList<Long> selectedUserIds=new ArrayList<Long>();

    final String SMS_SENT="SMS_SENT";
	/**
	 * Activity reference for use inside anonymous listeners, where this would mean the listener.
	 */
	Activity host=this;
	
	SettingsStore appConfig=null;
    DatabaseHelper dbHelper=null;
    ContentValues appConfigValues=null;
    Handler handler=null;
    /**
     * Set by sendBatch: null at the start of a send, then 0 once sendSmsTo has been called.
     */
    Integer sendResult=null;
    ReservationMode reservMode;
    /**
     * Epoch milliseconds of the chosen range ends, loaded from saved dates in onCreate and
     * replaced in onActivityResult; -1 until loaded.
     */
    long fromTime=-1,toTime=-1;
    //false while check states are changed programmatically
    boolean ignoreCheckEvents=true;
    /**
     * sendMessage sets this to true before building the number list and stops adding numbers once
     * it reads false.
     */
    boolean canSend=true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme colours are read after ThemeUtils.applyTheme, so they come from the applied
        // theme.
        ThemeUtils.applyTheme(host);
        orangeColor=ThemeUtils.getThemeColor(host,R.attr.textOrangeColor);
        lightPurpleColor=ThemeUtils.getThemeColor(host,R.attr.textLightPurpleColor);
        whiteColor=ThemeUtils.getThemeColor(host,R.attr.textWhiteColor);
        orangeAltColor=ThemeUtils.getThemeColor(host,R.attr.textOrangeColor);

        textColorR1=ThemeUtils.getThemeColor(host,R.attr.textColor_r1);
        textColorR2=ThemeUtils.getThemeColor(host,R.attr.textColor_r2);
        textColorR3=ThemeUtils.getThemeColor(host,R.attr.textColor_r3);
        textColorR4=ThemeUtils.getThemeColor(host,R.attr.textColor_r4);
        textColorR5=ThemeUtils.getThemeColor(host,R.attr.textColor_r5);
        textColorR6=ThemeUtils.getThemeColor(host,R.attr.textColor_r6);
        textColorTrd=ThemeUtils.getThemeColor(host,R.attr.textColor_trd);

        // Android requires requestWindowFeature to run before setContentView and throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_msg_act);

        appConfig=new SettingsStore(getApplicationContext());
        appConfigValues=SettingsStore.readAllConfig(getApplicationContext());
        dbHelper=new DatabaseHelper(getApplicationContext());
        handler=new Handler();

        reservMode=ReservationMode.RESERV_MODE_ENTIRE_DAY;
        // Any stored mode value other than the entire-day constant selects half-day mode; parseInt
        // throws if the stored value is not a number.
        reservMode=Integer.parseInt(appConfig.getConfigValue(host.getString(R.string.app_cfg_param_reservMode))) !=
                                    host.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)?
                                    ReservationMode.RESERV_MODE_FROM_HALF_DAY:reservMode;

        //prepare message
        String msgText=appConfig.getConfigValue(host.getString(R.string.appCfg_msgSimpleTemplate));
        // One text goes to every recipient, so the signature placeholder is filled from settings
        // and the per-person name placeholders are blanked.
        msgText=msgText.replace(host.getString(R.string.smsPattern_signature), appConfig.getConfigValue(host.getString(R.string.app_cfg_param_sms_sign)));
        msgText=msgText.replace(host.getString(R.string.smsPattern_fname), "");
        msgText=msgText.replace(host.getString(R.string.smsPattern_name), "");

        ((EditText)findViewById(R.id.msg_text)).setText(msgText);

        //prepare time scope
        Calendar c=Calendar.getInstance();
        // true loads the saved start date and false (below) the saved end date; each button shows
        // its date as day, short month name and year.
        fromTime=ReservationRowBuilder.loadSavedDate(getApplicationContext(),true);
        c.setTimeInMillis(fromTime);
        ((Button)findViewById(R.id.from_btn)).setText(
                String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));

        ((Button)findViewById(R.id.from_btn)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(fromTime);
                // Remembers which button opened the picker; onActivityResult reads this to decide
                // whether the result sets fromTime or toTime.
                pendingDateButtonId=v.getId();
                // The picker is seeded with the current date through the y, m and d extras; m is
                // Calendar.MONTH, so it is zero-based.
                Intent intent=new Intent(getApplicationContext(), gmin.app.reservations.ds.free.DatePickerAct.class);
                intent.putExtra("svi", gmin.app.reservations.ds.free.R.id.from_btn);
                intent.putExtra("y", c.get(Calendar.YEAR));
                intent.putExtra("m", c.get(Calendar.MONTH));
                intent.putExtra("d", c.get(Calendar.DATE));
                // Both date buttons use the same request code; onActivityResult ignores
                // requestCode and tells them apart by pendingDateButtonId.
                startActivityForResult(intent,
                        getApplicationContext().getResources().getInteger(gmin.app.reservations.ds.free.R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

            }});
        toTime=ReservationRowBuilder.loadSavedDate(getApplicationContext(),false);
        c.setTimeInMillis(toTime);
        ((Button)findViewById(R.id.to_btn)).setText(
                String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));

        ((Button)findViewById(R.id.to_btn)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(toTime);
                pendingDateButtonId=v.getId();
                Intent intent=new Intent(getApplicationContext(), gmin.app.reservations.ds.free.DatePickerAct.class);
                intent.putExtra("svi", gmin.app.reservations.ds.free.R.id.to_btn);
                intent.putExtra("y", c.get(Calendar.YEAR));
                intent.putExtra("m", c.get(Calendar.MONTH));
                intent.putExtra("d", c.get(Calendar.DATE));
                startActivityForResult(intent,
                        getApplicationContext().getResources().getInteger(gmin.app.reservations.ds.free.R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

            }});

	    //prepare mode selector
	   	((Button)findViewById(R.id.to_mode_btn)).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chosen menu entry comes back to modeMenuCallback as msg.arg1.
                TargetPicker.showTargetDialog(
                    host,
                    v,
                    host.getString(R.string.app_options_label_text),
                    modeMenuCallback);
            }
        });

	    //prepare resource selector
	    ArrayList<RowValues> data=ResourceTable.loadResources(host, dbHelper);
	    // Separator rows are skipped, so the first real resource becomes the default for resource
	    // mode and its short name labels the button; if there is none, resourceId stays -9999.
	    if(data!=null)
	    {
            for (RowValues row : data) {
                if (row.getValues().getAsInteger(getString(R.string.tc_res_isGroupSeparator)) != 0) {
                    continue;
                }
                resourceId = row.getRowId();
                String shtName = row.getValues().getAsString(getApplicationContext().getResources()
                        .getString(R.string.tc_res_shortName));
                ((Button) findViewById(R.id.srvc_btn)).setText("" + shtName);

                break;
            }
        }
	   	((Button) findViewById(R.id.srvc_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id of the picked resource arrives in serviceCallback.
                ServiceSelectDialog.showServicesDialog(host, v, dbHelper, serviceCallback);
            }
        });
		//reset dynamic data fields
		((TextView) findViewById(R.id.msgsnum_tv)).setText("0");
		
	    findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
	    	   // On devices that cannot send SMS the user gets a warning and nothing is sent.
	    	   if(!PhoneIntents.isSmsCapable(host)) 
	    	   	{
	        	   ThemeUtils.showMessageDialog(
	        			   host, 
	                           host.getString(R.string.text_noGsm_warn));
	    		   return;
	    	   	}
	    	   
	    	   // An empty selection also stops here; sendMessage then checks the displayed counter
	    	   // and the message text again.
	    	   if(selectedUserIds==null || selectedUserIds.size()==0)
	    	   	{
	        	   ThemeUtils.showMessageDialog(
	        			   host, 
	                           host.getString(R.string.text_setMsgAndTargets));
	    		   return;
	    	   	}
	    		
				sendMessage();
			}
		});
		
	    ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });
		
		((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
		// These layout parameter objects are built once and reused for every row the load methods
		// add, so they must exist before the loadCuGroupRows call at the end of onCreate.
		fullParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fullParams.setMargins(0, 0, 0, 0);
		fullParams.gravity=Gravity.CENTER_VERTICAL;
		
		cellParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		cellParams.setMargins(0, 0, 0, 0);
		cellParams.gravity=Gravity.CENTER_VERTICAL;
		
		int rowH=(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f);
		rowParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				rowH);
		rowParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
		rowParams.gravity=Gravity.CENTER_VERTICAL;

		rowH=(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f);
		textRowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				rowH);
		textRowParams.setMargins(0, 0, 0, 0);
		textRowParams.gravity=Gravity.CENTER_VERTICAL;

		// Width of 1 pixel, used by the plain CheckBox at the head of each detail row.
		checkBoxParams = new LinearLayout.LayoutParams(1, 
				LayoutParams.WRAP_CONTENT);

		checkBoxParams.setMargins(0, 0, 0, 0);
		checkBoxParams.gravity=Gravity.CENTER_VERTICAL;

		// Size and margins of the coloured servant box in reservation rows.
		colorBoxParams = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), 
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));

		colorBoxParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				0, 
				getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*2,
				0);
		colorBoxParams.gravity=Gravity.CENTER_VERTICAL;

		buttonParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity=Gravity.CENTER_VERTICAL;
		buttonParams.setMargins(
				(int)(0.73f*getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 
				0, 
				0, 
				0);
		
		((CheckBox)(host.findViewById(R.id.all_cb))).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, 
							boolean isChecked) 
					{
						// Only runs for a real click: the programmatic resets set the flag to
						// false first, so they return here without touching the rows.
						if(!ignoreCheckEvents)
							return;
						// While the flag is false, every row listener returns at once, so all rows
						// before the last one change silently.
						ignoreCheckEvents=false;
						
						int cbCnt=((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
						for(int i=0; i<cbCnt; i++)
						{
							// Example with three unchecked rows when the user checks all: rows 0
							// and 1 become checked silently. On row 2 the box is first set to
							// false, which is silent. Events are then turned back on, and setting
							// it to true fires its listener once, which rescans all three rows.
							// Setting the opposite value first makes the final setChecked always a
							// real change.
							LinearLayout row=(LinearLayout) ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
							int rowCbCnt=row.getChildCount();
							for(int j=0; j<rowCbCnt; j++)
							{
								if(row.getChildAt(j) instanceof ReservationCheckBox )
								{
									// on the last row events are re-enabled, so the forced state change refreshes the selection once
									if(i==(cbCnt-1) )
									{
										((ReservationCheckBox)(row.getChildAt(j))).setChecked(isChecked?false:true);
										ignoreCheckEvents=true;
									}
									
									((ReservationCheckBox)(row.getChildAt(j))).setChecked(isChecked);
								}
							}
						}
					}
				});
		
		// The screen opens in group mode.
		loadCuGroupRows();
    }
	
	/**
	 * Static, so these colours are shared by all instances and rewritten by each onCreate.
	 */
	static int orangeColor, orangeAltColor, lightPurpleColor, whiteColor;
	
    static int textColorR1, textColorR2, textColorR3,textColorR4, textColorR5,textColorR6, textColorTrd;
	/**
	 * Receives a resource id as a Long in msg.obj from the service dialog, relabels and recolours
	 * the service button, then reloads the reservation rows for that resource.
	 */
	Handler.Callback serviceCallback=new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			resourceId=(Long)msg.obj;
			ContentValues cv=ResourceTable.loadResourceValues(resourceId,host,dbHelper);
			// An unknown id leaves the button and the list unchanged, although resourceId already
			// holds the new id.
			if(cv==null)
				return true;
			((Button)findViewById(R.id.srvc_btn)).setText(""+cv.getAsString(
					getApplicationContext().getResources().getString(R.string.tc_res_shortName))
					);
			int color=cv.getAsInteger(host.getString(R.string.tc_res_color));
			int textcolor=cv.getAsInteger(host.getString(R.string.tc_res_textcolor));
			
			//handle no-color case
			if(color==-1)
			{
				// A colour of -1 means no colour, so the default selector drawable is used. The
				// text colour is then also -1, which as ARGB is opaque white (0xFFFFFFFF).
				findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
				textcolor=-1;
			}
			else
			{
				findViewById(R.id.srvc_btn).setBackgroundColor(color);
			}
			((TextView)findViewById(R.id.srvc_btn)).setTextColor(textcolor);
			


			// listMode is not changed here, so rows are reloaded in the current mode; the button
			// styling inside loadRsvDateRows runs only in resourceMode.
			loadRsvDateRows(resourceId);
			return true;
		}
	};

	private LinearLayout.LayoutParams rowParams, fullParams, textRowParams, cellParams, checkBoxParams, colorBoxParams, 	buttonParams;
	
	/**
	 * Hides the date and service bars and clears both column layouts and the counter. It then adds
	 * one checkbox row and one matching name row for each available servant.
	 */
	private void loadCuGroupRows()
	{
		listMode=cuGroupMode;
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		// A null result leaves both lists empty and the select-all row hidden.
		ArrayList<RowValues> data=ServantTable.loadServants(host,dbHelper);
		if(data==null)
			return;
		CompoundButton cb=null; CheckBox brakingCb;
		int cbDrawableRes=ThemeUtils.getThemeResourceId(host, R.attr.cb_custom);
		for(RowValues srv: data)
		{
			// Servants whose available flag is 0 are left out.
			if(srv.getValues().getAsInteger(getString(R.string.tc_servant_available))==0)
				continue;
			int servantConstId=srv.getValues().getAsInteger(host.getString(R.string.tc_servant_const_id));
			// Surname and name are joined with no separator between them.
			String servantName=srv.getValues().getAsString(host.getString(R.string.tc_servant_surname))+
			srv.getValues().getAsString(host.getString(R.string.tc_servant_name));
			TextView slcTxt=new TextView(host);
			ThemeUtils.setTextStyle(host, slcTxt, R.style.dataForm_labelStyle);
			slcTxt.setTextColor(Color.WHITE);
			slcTxt.setText(servantName);
			slcTxt.setMaxLines(1);
			slcTxt.setEllipsize (TextUtils.TruncateAt.END );
			slcTxt.setGravity(Gravity.CENTER);
			int servantRes= ServantTable.getServantIconRes(host,servantConstId);
			slcTxt.setBackgroundResource(servantRes);
			slcTxt.setPadding(host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
	
			// The checkbox carries the servant row id, which updateCuGroupSelection matches
			// against each user's group id.
			cb=new ReservationCheckBox(host, srv.getRowId());
			cb.setButtonDrawable(cbDrawableRes);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				if(!ignoreCheckEvents)
					return;
				
				// Every change rescans all rows, so the counter reflects the whole current
				// selection.
				updateCuGroupSelection();
				
				// Unchecking any row clears the select-all box with events off, so its listener
				// does not uncheck the other rows.
				if(!isChecked)
				{
					ignoreCheckEvents=false;
					((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
					ignoreCheckEvents=true;
				}
			}
			});
			
			// This plain one-pixel CheckBox sits in text_rows_ll, which no selection scan reads;
			// only ReservationCheckBox children of cb_rows_ll count.
			brakingCb=new CheckBox(host);
			brakingCb.setButtonDrawable(cbDrawableRes);
			brakingCb.setWidth(1);
			brakingCb.setBackgroundColor(0x112233);
			LinearLayout rowLine=new LinearLayout(host);
			rowLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			rowLine.setOrientation(LinearLayout.HORIZONTAL);
			rowLine.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
			rowLine.addView(cb, buttonParams);
			
			final LinearLayout rowLine_=rowLine;
			// Rows are attached through handler posts, so they appear after this method returns
			// and after the select-all reset at its end. The posts keep the order of data, so
			// index i of cb_rows_ll lines up with index i of text_rows_ll.
			handler.post(new Runnable(){
			@Override
			public void run() {

				((LinearLayout)host.findViewById(R.id.cb_rows_ll)).addView(rowLine_, rowParams);
				}
			});

			CheckBox collumCb=brakingCb;
			
			LinearLayout dataRow=new LinearLayout(host);
			dataRow.setOrientation(LinearLayout.HORIZONTAL);
			dataRow.addView(collumCb, checkBoxParams);
			
			dataRow.addView(slcTxt, fullParams);

			dataRow.setPadding(0,0,0,0);

			final LinearLayout dataRow_=dataRow;
			handler.post(new Runnable() {
				public void run() {
					((LinearLayout) host.findViewById(R.id.text_rows_ll)).addView(dataRow_, textRowParams);
				}
			});
			
		}
		
		// The select-all row is shown whenever the query returned rows, even if every one was
		// skipped as unavailable.
		if(data.size()>0)
			handler.post(new Runnable(){

				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});
		// Clears select-all with events off, so no earlier state carries over to the new rows.
		ignoreCheckEvents=false;
		((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
		ignoreCheckEvents=true;
	}
	
	/**
	 * Builds the same servant list as loadCuGroupRows, but shows the date bar and resolves the
	 * selection through reservations in updateRsvDateSelection. It does not set listMode, so
	 * callers set rsvGroupMode first.
	 */
	private void loadRsvGroupRows()
	{
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		ArrayList<RowValues> data=ServantTable.loadServants(host,dbHelper);
		if(data==null)
			return;
		CompoundButton cb=null; CheckBox brakingCb;
		int cbDrawableRes=ThemeUtils.getThemeResourceId(host, R.attr.cb_custom);
		for(RowValues srv: data)
		{
			if(srv.getValues().getAsInteger(getString(R.string.tc_servant_available))==0)
				continue;
			int servantConstId=srv.getValues().getAsInteger(host.getString(R.string.tc_servant_const_id));
			String servantName=srv.getValues().getAsString(host.getString(R.string.tc_servant_surname))+
							   srv.getValues().getAsString(host.getString(R.string.tc_servant_name));
			TextView slcTxt=new TextView(host);
			ThemeUtils.setTextStyle(host, slcTxt, R.style.dataForm_labelStyle);
			slcTxt.setTextColor(Color.WHITE);
			slcTxt.setText(servantName);
			slcTxt.setMaxLines(1);
			slcTxt.setEllipsize (TextUtils.TruncateAt.END );
			slcTxt.setGravity(Gravity.CENTER);
			int servantRes= ServantTable.getServantIconRes(host,servantConstId);
			slcTxt.setBackgroundResource(servantRes);
			slcTxt.setPadding(host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
            		  host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
	
			// Here the servant row id is matched against each reservation's group id.
			cb=new ReservationCheckBox(host, srv.getRowId());
			cb.setButtonDrawable(cbDrawableRes);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				if(!ignoreCheckEvents)
					return;
				
				updateRsvDateSelection();
				
				if(!isChecked)
				{
					ignoreCheckEvents=false;
					((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
					ignoreCheckEvents=true;
				}
			}
			});
			
			brakingCb=new CheckBox(host);
			brakingCb.setButtonDrawable(cbDrawableRes);
			brakingCb.setWidth(1);
			brakingCb.setBackgroundColor(0x112233);
			LinearLayout rowLine=new LinearLayout(host);
			rowLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			rowLine.setOrientation(LinearLayout.HORIZONTAL);
			rowLine.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
			rowLine.addView(cb, buttonParams);
			
			final LinearLayout rowLine_=rowLine;
			handler.post(new Runnable(){
			@Override
			public void run() {

				((LinearLayout)host.findViewById(R.id.cb_rows_ll)).addView(rowLine_, rowParams);
				}
			});

			CheckBox collumCb=brakingCb;
			
			LinearLayout dataRow=new LinearLayout(host);
			dataRow.setOrientation(LinearLayout.HORIZONTAL);
			dataRow.addView(collumCb, checkBoxParams);
			
			dataRow.addView(slcTxt, fullParams);

			dataRow.setPadding(0,0,0,0);

			final LinearLayout dataRow_=dataRow;
			handler.post(new Runnable() {
				public void run() {
					((LinearLayout) host.findViewById(R.id.text_rows_ll)).addView(dataRow_, textRowParams);
				}
			});
			
		}
		
		if(data.size()>0)
			handler.post(new Runnable(){

				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});
		ignoreCheckEvents=false;
		((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
		ignoreCheckEvents=true;
	}
	/**
	 * Lists reservations that overlap the chosen date range, with one checkbox row and one detail
	 * row each. The resourceId parameter filters the query; the field this.resourceId only styles
	 * the service button in resource mode.
	 */
	private void loadRsvDateRows(final long resourceId) {
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");
		
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);

		// Only resource mode shows the service bar and restyles its button from the stored
		// resource; a missing resource leaves the list empty.
		if(listMode == resourceMode)
		{
			ContentValues values= ResourceTable.loadResourceValues(this.resourceId, host, dbHelper);
			if(values==null || values.size()==0)
				return;
			((Button)findViewById(R.id.srvc_btn)).setText(values.getAsString(getString(R.string.tc_res_shortName)));

			int color=values.getAsInteger(getString(R.string.tc_res_color));
			int textcolor=values.getAsInteger(getString(R.string.tc_res_textcolor));
			
			//handle no-color case
			if(color==-1)
			{
				findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
				textcolor=-1;
			}
			else
			{
				findViewById(R.id.srvc_btn).setBackgroundColor(color);
			}
			((TextView)findViewById(R.id.srvc_btn)).setTextColor(textcolor);

			((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.VISIBLE);
		}
		else{
			((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
		}
		// Range example: fromTime on day D and toTime on day D+2 give fromT = D 00:00:01 and toT =
		// D+2 23:58:01, so the whole of both end days is included.
		Calendar c=Calendar.getInstance(); 
		c.setTimeInMillis(fromTime);
		c.set(Calendar.HOUR_OF_DAY, 0);c.set(Calendar.MINUTE, 0);c.set(Calendar.SECOND, 1);
		long fromT=c.getTimeInMillis();
		c.setTimeInMillis(toTime);
		c.set(Calendar.HOUR_OF_DAY, 23);c.set(Calendar.MINUTE, 58);c.set(Calendar.SECOND, 1);
		long toT=c.getTimeInMillis();
		// Asks only for reservations in APPOINTMENT_STATE_OK, with -9999 as the first argument.
		ArrayList<RowValues> data=ReservationRepository.findInRange(-9999,resourceId,host, dbHelper, fromT, toT,
				host.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		if(data==null)
			return;
		
		CheckBox brakingCb;
		int cbDrawableRes=ThemeUtils.getThemeResourceId(host, R.attr.cb_custom);
		//servant icons keyed by reservation group id
		HashMap<Long, Integer> servantsIcons=ServantTable.mapServantIdToIcon(host, dbHelper);
		for(RowValues srv: data)
		{
			
			// Span start: the reservation day at 00:00:01, or 12:00:01 in half-day mode.
			c.set(Calendar.YEAR, srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_year)));
			c.set(Calendar.MONTH, srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_month)));
			c.set(Calendar.DATE, srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_day)));
			c.set(Calendar.HOUR_OF_DAY, 0);c.set(Calendar.MINUTE, 0);c.set(Calendar.SECOND, 1);
			if(reservMode==ReservationMode.RESERV_MODE_FROM_HALF_DAY)
				c.add(Calendar.HOUR_OF_DAY,12);
			long rsvT1=c.getTimeInMillis();
			
			int hours=srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_duration));
			
			// In entire-day mode the span ends on the last day at 23:55; for example, duration 3
			// from day D ends at D+2 23:55. In half-day mode it ends at the start plus duration
			// days, so D 12:00:01 plus 3 gives D+3 12:00:01.
			if(reservMode==ReservationMode.RESERV_MODE_ENTIRE_DAY)
			{
				hours--;
				c.add(Calendar.DATE, hours);
				c.set(Calendar.HOUR_OF_DAY, 23);c.set(Calendar.MINUTE, 55);
			}
			else
				c.add(Calendar.DATE, hours);
			long rsvT2=c.getTimeInMillis();
			
			// Overlap test: a row is skipped only if it ends before fromT or starts after toT, so
			// stays that cross either edge are still listed.
			if(rsvT2<fromT || rsvT1>toT)
				continue;
			
			long rsvDbId=srv.getRowId();
			int reservationYear=srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_year));
			int reservationMonth=srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_month));
			int reservationDay=srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_day));
			long rsvGroupDbId=srv.getValues().getAsInteger(host.getString(R.string.tc_rsv_group_dbId));
			String rsvEmpsList=srv.getValues().getAsString(host.getString(R.string.tc_rsv_persons_list));
		
			// Only the date fields are reset; the time left over from the span computation does
			// not affect the day, month and year text.
			c.set(reservationYear, reservationMonth, reservationDay);
			String date_tx = String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);
		
			TextView txDt=new TextView(getApplicationContext());
			txDt.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
			ThemeUtils.setTextStyle(host, txDt, R.style.dataForm_labelStyle);
			txDt.setText(date_tx);
			txDt.setTextColor(textColorR2);
			txDt.setSingleLine(true);
			txDt.setEllipsize (TextUtils.TruncateAt.END );
			txDt.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		
			int rsvDuration=srv.getValues().getAsInteger(host.getString(R.string.tc_reservation_duration));
			String rsvDurationText=srv.getValues().getAsString(host.getString(R.string.tc_reservation_duration))+" ";
			// The singular day unit is used only for a duration of exactly 1.
			rsvDurationText+=rsvDuration==1?host.getString(R.string.text_dayUnit_day):host.getString(R.string.text_dayUnit_days);
			
			TextView txSrv=null;
			// Outside resource mode each row names its resource, and a reservation whose resource
			// cannot be loaded is skipped entirely.
			if(listMode !=resourceMode)
			{
				ContentValues resValues=ResourceTable.loadResourceValues(
						srv.getValues().getAsLong(host.getString(R.string.tc_reservation_srvc_id)), 
						host, dbHelper);	
				if(resValues==null)
					continue;
				txSrv=new TextView(host.getApplicationContext());
				txSrv.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
				ThemeUtils.setTextStyle(host, txSrv, R.style.dataForm_labelStyle);
				String resShortName=resValues.getAsString(host.getString(R.string.tc_res_shortName));
				txSrv.setText(resShortName);
				txSrv.setTextColor(textColorR5);
				txSrv.setSingleLine(true);
				txSrv.setEllipsize (TextUtils.TruncateAt.END );
				txSrv.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			TextView txDr=new TextView(getApplicationContext());
			txDr.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
			ThemeUtils.setTextStyle(host, txDr, R.style.dataForm_labelStyle);
			txDr.setText(rsvDurationText);
			txDr.setTextColor(textColorR3);
			txDr.setSingleLine(true);
			txDr.setEllipsize(TextUtils.TruncateAt.END);
			txDr.setGravity(Gravity.CENTER_VERTICAL);
			
			View viewColor=new View(host);
			viewColor.setClickable(false);
			// The background is the servant icon mapped to the reservation's group id.
			viewColor.setBackgroundResource(servantsIcons.get(rsvGroupDbId));
			
			String empsList="";
			// Names of the listed persons are built as "( A B, C D )", surname first; ids with no
			// user row are skipped.
			if(rsvEmpsList!=null && !rsvEmpsList.isEmpty())
			{
				ArrayList<Long> ids=ReservationRepository.parseIds(rsvEmpsList);
				
				for(Long id: ids)
				{
					ContentValues cv=UserTable.getValuesById(id, host, dbHelper);
					if(cv==null)
						continue;
					String uSurname=cv.getAsString(
							host.getString(R.string.tc_user_surname));
					// An empty surname gives just the name, with no leading space.
					uSurname=!uSurname.isEmpty()?uSurname+" ":"";
					
					String uName=cv.getAsString(
							host.getString(R.string.tc_user_name));
					String uFullName=uSurname+uName;
					empsList+=empsList.isEmpty()?"( ":", ";
					
					empsList+=uFullName;
					
					// As soon as the text passes 100 characters it is cut to 100, "..." is added
					// and no more names follow; the closing " )" is still appended.
					if(empsList.length()>100)
					{
						empsList=empsList.substring(0, 100);
						empsList+="...";
						break;
					}
				}
				empsList+=empsList.isEmpty()?"":" )";
			}
			
			// txEmps is styled and added to the row only when at least one name was found.
			TextView txEmps=new TextView(host.getApplicationContext());
			if(!empsList.isEmpty()){
				txEmps.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
						0, host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
				txEmps.setGravity(Gravity.CENTER_VERTICAL);
				ThemeUtils.setTextStyle(host, txEmps, R.style.dataForm_labelStyle);
				txEmps.setText(empsList);
				txEmps.setTextColor(textColorR6);
				txEmps.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				txEmps.setSingleLine(true);
				txEmps.setEllipsize (TextUtils.TruncateAt.END );
			}
			
			String label= srv.getValues().getAsString(host.getString(R.string.tc_reservation_note));
			// Newlines become spaces, and notes longer than 100 characters are cut and end in
			// "...".
			label=label.toString().replace("\n", " ");
			if(label.length()>100)
			{
				label=label.substring(0, 100);
				label+="...";
			}
			TextView txNote=new TextView(host.getApplicationContext());
			txNote.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
							  0, host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
			txNote.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.setTextStyle(host, txNote, R.style.dataForm_labelStyle);
			txNote.setText(label);
			txNote.setTextColor(textColorTrd);
			txNote.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			txNote.setSingleLine(true);
			txNote.setEllipsize (TextUtils.TruncateAt.END );
			
			// This checkbox carries the reservation row id.
			CompoundButton cbRsv=new ReservationCheckBox(host, rsvDbId);
			cbRsv.setButtonDrawable(cbDrawableRes);
			cbRsv.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(!ignoreCheckEvents)
					return;
				
				// Rebuilds selectedUserIds from scratch. For each checked reservation it parses
				// the persons list and adds each user whose trimmed phone has at least four
				// characters, once only. Example: checked reservations naming users 5 and 7, and 7
				// and 9, give three recipients.
				selectedUserIds.clear();
				int selectedUsers=0;
				for(int i=0; i<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); i++)
				{
					LinearLayout row=(LinearLayout)
							((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
					for(int j=0; j<row.getChildCount(); j++)
					{
						if(row.getChildAt(j) instanceof ReservationCheckBox 
						&& ((ReservationCheckBox)row.getChildAt(j)).isChecked())
						{
							long rsvId=((ReservationCheckBox)row.getChildAt(j)).getDbId();
							
							// A reservation that can no longer be loaded is skipped.
							ContentValues cv= ReservationRepository.getValuesById(rsvId, host, dbHelper);
							if(cv==null)
								continue;
							
							ArrayList<Long> smsUserIds=ReservationRepository.parseIds(cv.getAsString(
									host.getString(R.string.tc_rsv_persons_list)));
							for(Long userId: smsUserIds)
							{
								ContentValues cvUser=UserTable.getValuesById(userId, host, dbHelper);
								if(cvUser==null)
									continue;
								String cellPhoneNo=cvUser.getAsString(host.getString(R.string.tc_user_tel_no)).trim();// trim: simple validator routine
								
								if(cellPhoneNo.length()<4)
									continue;
								
								if(selectedUserIds.contains(userId))
								{	continue;	}
									
								selectedUserIds.add(userId);
								selectedUsers++;
							}
						}
					}
				}
				((TextView) findViewById(R.id.msgsnum_tv)).setText(""+selectedUsers);

				if(!isChecked)
				{
					ignoreCheckEvents=false;
					((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
					ignoreCheckEvents=true;
				}
			}
			});
			
			brakingCb=new CheckBox(host);
			brakingCb.setButtonDrawable(cbDrawableRes);
			brakingCb.setWidth(1);
			brakingCb.setBackgroundColor(0x112233);
			LinearLayout rowLine=new LinearLayout(host);
			rowLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			rowLine.setOrientation(LinearLayout.HORIZONTAL);
			rowLine.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
			rowLine.addView(cbRsv, buttonParams);
			
			final LinearLayout rowLine_=rowLine;
			handler.post(new Runnable(){
			@Override
			public void run() {

				((LinearLayout)host.findViewById(R.id.cb_rows_ll)).addView(rowLine_, rowParams);
				}
			});

			CheckBox collumCb=brakingCb;
			
			LinearLayout dataRow=new LinearLayout(host);
			dataRow.setOrientation(LinearLayout.HORIZONTAL);
			dataRow.addView(collumCb, checkBoxParams);
			
			// Column order: colour box, resource name (not in resource mode), date, duration,
			// persons (if any), note.
			dataRow.addView(viewColor, colorBoxParams);
			if(listMode !=resourceMode) {
				dataRow.addView(txSrv, cellParams);
			}
			dataRow.addView(txDt, cellParams);
			dataRow.addView(txDr, cellParams);
			
			if(!empsList.isEmpty())
				dataRow.addView(txEmps, cellParams);
			
			dataRow.addView(txNote, cellParams);

			dataRow.setPadding(0,0,0,0);
			
			final LinearLayout dataRow_=dataRow;
			handler.post(new Runnable() {
				public void run() {
					((LinearLayout) host.findViewById(R.id.text_rows_ll)).addView(dataRow_, textRowParams);
				}
			});
		}
		
		// Shown whenever the query returned rows, even if every row failed the span check.
		if(data.size()>0)
			handler.post(new Runnable(){

			@Override
			public void run() {
				((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
			}
		});
		ignoreCheckEvents=false;
		((CheckBox)(host.findViewById(R.id.all_cb))).setChecked(false);
		ignoreCheckEvents=true;
	}
	
	/**
	 * Treats the ids of checked rows as group ids, then adds every user in one of those groups
	 * whose trimmed phone has at least four characters, each user once, and writes the count.
	 */
	private void updateCuGroupSelection()
	{
		if(!ignoreCheckEvents)
			return;
		selectedUserIds.clear();
		((TextView) findViewById(R.id.msgsnum_tv)).setText(""+0);
		ArrayList<Long> groupIds=new ArrayList<Long>();
		for(int i=0; i<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); i++)
		{
			LinearLayout row=(LinearLayout)
					((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
			for(int j=0; j<row.getChildCount(); j++)
			{
				if(row.getChildAt(j) instanceof ReservationCheckBox 
				&& ((ReservationCheckBox)row.getChildAt(j)).isChecked()
				&&  !groupIds.contains(((ReservationCheckBox)row.getChildAt(j)).getDbId()))
				{
					groupIds.add(((ReservationCheckBox)row.getChildAt(j)).getDbId()); 
				}
			}
		}
		
		if(groupIds.size()==0)
			return;
		
		ArrayList<RowValues> data= 
				UserTable.getAllRows(-9999, host, dbHelper);
		if(data==null)
			return;
		
		int usersNum=0;
        for(RowValues userVal : data)
		{
			TableRow tableRow=new TableRow(getApplicationContext());
			tableRow.setPadding(0,0,0,0);
			
			// Users outside the checked groups are skipped.
			if(!groupIds.contains(userVal.getValues().getAsLong(host.getString(R.string.tc_user_group_id))))
				continue;
			
			String cellPhoneParam=userVal.getValues().getAsString(host.getString(R.string.tc_user_tel_no)).trim();
			if(cellPhoneParam.length()<4)
					continue;
			
			// A user already collected is not counted again.
			if(selectedUserIds.contains(userVal.getRowId()))
			{	continue;	}
				
			selectedUserIds.add(userVal.getRowId());
			usersNum++;
		}
        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+usersNum);
	}
    
    /**
     * For every OK-state reservation, fetched for all resources with no time filter, whose group
     * id is checked and whose span overlaps fromTime to toTime, adds its listed users with usable
     * phones, once each.
     */
    private void updateRsvDateSelection()
	{
		if(!ignoreCheckEvents)
			return;
		selectedUserIds.clear();
		((TextView) findViewById(R.id.msgsnum_tv)).setText(""+0);
		ArrayList<Long> groupIds=new ArrayList<Long>();
		for(int i=0; i<((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); i++)
		{
			LinearLayout row=(LinearLayout)
					((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
			for(int j=0; j<row.getChildCount(); j++)
			{
				if(row.getChildAt(j) instanceof ReservationCheckBox 
				&& ((ReservationCheckBox)row.getChildAt(j)).isChecked()
				&&  !groupIds.contains(((ReservationCheckBox)row.getChildAt(j)).getDbId()))
				{
					groupIds.add(((ReservationCheckBox)row.getChildAt(j)).getDbId()); 
				}
			}
		}
		
		// With no checked group the selection stays empty and the counter stays 0.
		if(groupIds.size()==0)
			return;
		
		ArrayList<RowValues> data=ReservationRepository.findInRange(-9999, -9999,
				host, dbHelper, -1, -1,
				getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		if(data==null)
			return;
		
		Calendar c=Calendar.getInstance(); 
		//stop when the stored reservation mode cannot be read
		try{
			Integer.parseInt(SettingsStore.readConfigValue(host, 
				getResources().getString(R.string.app_cfg_param_reservMode)));
			getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY);
		}
		catch(Exception e)
			{return;}
		
        int usersNum=0;
        for(RowValues rsvVal : data)
		{
			if(!groupIds.contains(rsvVal.getValues().getAsLong(host.getString(R.string.tc_rsv_group_dbId))))
				continue;
			
			// The span follows the same rules as in loadRsvDateRows, but it is compared with the
			// raw fromTime and toTime (00:00 and 23:56 after a picker result) instead of the
			// padded bounds.
			c.set(Calendar.YEAR, rsvVal.getValues().getAsInteger(host.getString(R.string.tc_reservation_year)));
			c.set(Calendar.MONTH, rsvVal.getValues().getAsInteger(host.getString(R.string.tc_reservation_month)));
			c.set(Calendar.DATE, rsvVal.getValues().getAsInteger(host.getString(R.string.tc_reservation_day)));
			c.set(Calendar.HOUR_OF_DAY, 0);c.set(Calendar.MINUTE, 0);c.set(Calendar.SECOND, 1);
			if(reservMode==ReservationMode.RESERV_MODE_FROM_HALF_DAY)
				c.add(Calendar.HOUR_OF_DAY,12);
			long rsvT1=c.getTimeInMillis();
			
			int hours=rsvVal.getValues().getAsInteger(host.getString(R.string.tc_reservation_duration));
			
			if(reservMode==ReservationMode.RESERV_MODE_ENTIRE_DAY)
			{
				hours--;
				c.add(Calendar.DATE, hours);
				c.set(Calendar.HOUR_OF_DAY, 23);c.set(Calendar.MINUTE, 55);
			}
			else
				c.add(Calendar.DATE, hours);
			
			if(c.getTimeInMillis()<fromTime || rsvT1>toTime)
				continue;
			
			ArrayList<Long> ids = ReservationRepository.parseIds(
					rsvVal.getValues().getAsString(host.getString(R.string.tc_rsv_persons_list)));
			
			for(Long id: ids)
			{
				ContentValues cv=UserTable.getValuesById(id,host,dbHelper);
				if(cv==null)
					continue;
				
				// Phones shorter than four characters after trimming are not counted as
				// recipients.
				String cellPhoneParam=cv.getAsString(host.getString(R.string.tc_user_tel_no)).trim();
				if(cellPhoneParam.length()<4)
					continue;
				
				if(selectedUserIds.contains(id))
				{	continue;	}
					
				selectedUserIds.add(id);
				usersNum++;
			}
		}
        ((TextView) findViewById(R.id.msgsnum_tv)).setText(""+usersNum);
	}

    /**
     * Sets the mode button's label and icon from listMode. Theme indexes above 4 pick alternate
     * icons in three modes, while reservation-group mode always uses ic_group2.
     */
    private void updateModeButton() {
        String smsToMode="";
        int modeIconRes=-1;
        switch(listMode){
            case cuGroupMode: {
                smsToMode = host.getString(R.string.text_smsCuGroup);
                modeIconRes = ThemeUtils.getThemeIndex(host)>4?R.drawable.ic_group_thl3:R.drawable.ic_group;
                break;
            }
            case rsvGroupMode: {
                smsToMode = host.getString(R.string.text_smsRsvGroup);
                modeIconRes = R.drawable.ic_group2;
                break;
            }
            case rsvDateMode: {
                smsToMode = host.getString(R.string.text_smsRsvDate);
                modeIconRes = ThemeUtils.getThemeIndex(host)>4?R.drawable.ic_go2cal_thl:R.drawable.ic_go2cal;
                break;
            }
            case resourceMode: {
                smsToMode = host.getString(R.string.text_smsResource);
                modeIconRes = ThemeUtils.getThemeIndex(host)>4?R.drawable.ic_resources_thl:R.drawable.ic_resources;
                break;
            }
        }
        ((Button)findViewById(R.id.to_mode_btn)).setText(smsToMode);
        ((Button) findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds(modeIconRes, 0, 0, 0);
    }

    /**
     * Returns 0 once sendSmsTo has been called in mode 1, otherwise 1. The body argument is not
     * read; sendSmsTo takes the message text from the edit field.
     */
    private synchronized int sendBatch(String tels, String body)
    {
        long smsSentTime=System.currentTimeMillis();

        sendResult=null;

        if(smsMode == 1)
        {
            sendSmsTo(tels);
            sendResult=0;
        }

        return sendResult==null?1:sendResult;
    }

    private int sendMessage()
    {
    	// Returns 1 without sending when the displayed counter is 0 or the message is blank; the
    	// counter text must parse as an integer.
    	if(Integer.parseInt(((TextView) findViewById(R.id.msgsnum_tv)).getText().toString())==0
                || ((EditText)host.findViewById(R.id.msg_text)).getText().toString().trim().length()==0)
    		return 1;
    			
        canSend=true;
        String tels="";
        // Phone numbers are joined with commas; for example, users with 555123 and 555987 give
        // "555123,555987". Users missing from the table are skipped.
        for(Long id: selectedUserIds)
    	{
			ContentValues cv=UserTable.getValuesById(id,host,dbHelper);
			if(cv==null)
				continue;

			int tels_ln=tels.trim().length();
			if(canSend)
			{
                if(smsMode==1)
				    tels+=(tels_ln==0? "" : ",")+
					      cv.getAsString(host.getString(R.string.tc_user_tel_no));
			}
			else {break;}
		}
		
	   // A list of five characters or fewer is not sent, yet the method still returns 0.
	   if(tels.trim().length()>5)
	   {
		   sendBatch(tels, null);
	   }
    	return 0;
    }
    /**
     * The argument is the comma-joined number list from sendBatch. It is passed with the trimmed
     * message text to PhoneIntents.sendSms, and nothing is sent when the field text is empty.
     */
    private void sendSmsTo(String body) {
        if( ((EditText)host.findViewById(R.id.msg_text)).getText()==null )
            return;
        if( ((EditText)host.findViewById(R.id.msg_text)).getText().toString().isEmpty() )
            return;
        PhoneIntents.sendSms(host, body,
                ((EditText)host.findViewById(R.id.msg_text)).getText().toString().trim());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate.
        if(dbHelper !=null)
            dbHelper.close();
    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker, or a result without any one of y, m or d, leaves the dates
        // unchanged.
        if(resultCode !=RESULT_OK)
            return;
    	if( !data.hasExtra("y")  || !data.hasExtra("m")  || !data.hasExtra("d") )
    		return;
    	
    	Calendar c=Calendar.getInstance();
			    	// Seconds are zeroed; milliseconds keep the current value from getInstance.
			    	c.set(Calendar.SECOND, 0);
    	// Any other pending id, including -1, is treated as the end-date button.
    	if(pendingDateButtonId==R.id.from_btn)
    	{
			c.set(Calendar.YEAR, data.getExtras().getInt("y"));
			c.set(Calendar.MONTH, data.getExtras().getInt("m"));
			c.set(Calendar.DATE, data.getExtras().getInt("d"));
			// The start day is set to 00:00 and the end day below to 23:56; each is saved so
			// onCreate restores it next time.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);

			fromTime=c.getTimeInMillis();
	    	
	    	//update local pref data
	    	ReservationRowBuilder.saveDate(getApplicationContext(), true, fromTime);
	    	((Button)findViewById(R.id.from_btn)).setText(String.format(Locale.getDefault(),
	    			"%te %tb %tY", c, c, c));
    	}
    	else
    	{
    		c.set(Calendar.YEAR, data.getExtras().getInt("y"));
    		c.set(Calendar.MONTH, data.getExtras().getInt("m"));
    		c.set(Calendar.DATE, data.getExtras().getInt("d"));
    		c.set(Calendar.HOUR_OF_DAY, 23);
    		c.set(Calendar.MINUTE, 56);

			toTime =c.getTimeInMillis();
	    	
	    	//update local pref data
	    	ReservationRowBuilder.saveDate(getApplicationContext(), false, toTime);
			((Button)findViewById(R.id.to_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));
    	}

		// Reloads the current list with the new range; group mode has no date filter, so its list
		// stays as it is.
		switch(listMode){
			case cuGroupMode:{
				break;
			}
			case rsvGroupMode:{
				loadRsvGroupRows();
				break;
			}
			case rsvDateMode: {
				loadRsvDateRows(-9999);
				break;
			}
			case resourceMode:{
				loadRsvDateRows(resourceId);
			}
		}
    }
    /**
     * Id of the date button that last opened the picker; -1 until one is pressed.
     */
    int pendingDateButtonId=-1;
    /**
     * Maps the chosen menu button id to a list mode. listMode is set before each load because
     * loadRsvGroupRows and loadRsvDateRows read it but do not set it.
     */
    Handler.Callback modeMenuCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.arg1){
                case R.id.btn_grpmsg_mode_cugrp: {
                    listMode = cuGroupMode;
                    loadCuGroupRows();
                    break;
                }
                case R.id.btn_grpmsg_mode_rsvgrp: {
                    listMode = rsvGroupMode;
                    loadRsvGroupRows();
                    break;
                }
                case R.id.btn_grpmsg_mode_rsvdate: {
                    listMode = rsvDateMode;
                    loadRsvDateRows(-9999);
                    break;
                }
                case R.id.btn_grpmsg_mode_resource: {
                    listMode = resourceMode;
                    // Reuses the current resourceId: the default found in onCreate, unless the
                    // service dialog has changed it.
                    loadRsvDateRows(resourceId);
                }
            }
                // The message is reported as handled for every arg1, including ids that match no
                // case.
                return true;
        }
    };
}
