/*
 * Lists phone contacts that are not yet linked, each with a checkbox, and inserts the checked ones
 * as rows in the user table. onCreate sets up the layout, the database helper and the OK button,
 * and then asks PermissionHelper for permissions. Each onStart runs LoadContactsTask, which
 * fetches entries of the form "label cxn:id" in the background and then rebuilds the rows under
 * data_rows_ll on the UI thread, with a select-all row on top. OK runs SaveContactsTask, which
 * walks the same view tree, so the checkboxes hold the selection. The task then inserts one user
 * per checked box and closes the screen.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reservations.core.ContactsHelper;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.PermissionHelper;
import app.reservations.core.ServantTable;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;

/**
 * 
 * 
 * Class handling and presenting list of phone contacts.
 * 
 */
public class PhoneContactsListAct extends Activity {
  
  /**
   * Created in onCreate and closed in onDestroy; both background tasks query through it.
   */
  DatabaseHelper dbHelper= null;

  /**
   * Written by LoadContactsTask off the UI thread and read in its onPostExecute; it stays null
   * until a load succeeds.
   */
  private String[] contactRows;

  /**
   * Alias so the anonymous listeners and inner tasks can reach the activity without qualifying
   * this.
   */
  Activity activity= this;

  /**
   * Created with the activity on the main thread and passed to PermissionHelper for both the
   * request and the result.
   */
  Handler handler= new Handler();

  /**
   * Adds the first row with the check box that checks or clears all contacts.
   *  
   * @param contactsCheckbs_lParam
   *          layout parameters of the check box and its separator
   */
  private void addSelectAllRow( 
      LinearLayout.LayoutParams contactsCheckbs_lParam ) {

    // The select-all row goes in at index 0, so it stays first even if contact rows are already
    // present.
    final LinearLayout parentRowLL= (LinearLayout) findViewById( R.id.data_rows_ll );

    LinearLayout ll= new LinearLayout( activity );
    ll.setOrientation( LinearLayout.HORIZONTAL );
    ll.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL);
    // The row's left padding is dialog_btn_margin plus dialog_btn_padding, while contact rows use
    // only dialog_btn_padding, so this checkbox sits one margin further right.
    int padding2= activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding );
    int padding1= activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin );
    ll.setPadding( padding1+padding2, 0, 0, 0);

    // Built with -1 in place of a real phonebook id.
    final ContactCheckBox cbSelectAll=
            new ContactCheckBox( this.getApplicationContext(), (int) -1 );
    
    cbSelectAll.setPadding(0, 0, 0, 0);
    
    int cbId= ThemeUtils.getThemeResourceId( activity, R.attr.cb_custom );
    
    cbSelectAll.setButtonDrawable( cbId );

    ll.addView( cbSelectAll, contactsCheckbs_lParam );

    // A plain Button serves as a spacer beside the checkbox and shares its layout params.
    View sep1= new Button( this.getApplicationContext() );

    sep1.setBackgroundColor( 0xcccccc );

    ll.addView( sep1, contactsCheckbs_lParam );
    
    parentRowLL.addView( ll, 0 );
    
    // Walks every LinearLayout row and sets each ContactCheckBox in it to the new state, this box
    // included; setChecked with the state it already has returns without firing the listener
    // again, so there is no loop.
    cbSelectAll.setOnCheckedChangeListener( 
    	new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				for ( int i= 0; i< ((LinearLayout) 
						PhoneContactsListAct.this.findViewById( R.id.data_rows_ll )).getChildCount(); i++) {
					
					if ( ((LinearLayout) 
					PhoneContactsListAct.this.findViewById( R.id.data_rows_ll )).getChildAt(i) 
						instanceof LinearLayout ) {
						
						LinearLayout linLay= (LinearLayout) ((LinearLayout)
						PhoneContactsListAct.this.findViewById( R.id.data_rows_ll )).getChildAt(i);
						
						for (int j= 0; j< linLay.getChildCount(); j++) {
							if ( linLay.getChildAt(j) instanceof ContactCheckBox ) {
								// An exception on one box is swallowed, so the rest still get
								// updated.
								try {
								((ContactCheckBox) linLay.getChildAt(j)).setChecked(isChecked);
								} catch ( Exception ex ) {
									continue;
								}
							}
						}
					}
				}
			}
		}
    );
  }

  /**
   * Class implementing contact check-boxes (one per contact row).
   * 
   * 
   */
  class ContactCheckBox extends CheckBox {
    /**
     * Phonebook id parsed from the contact entry; saveSelectedContacts stores it in the
     * tc_user_phonebook_id column.
     */
    private int contactId;

    public ContactCheckBox( Context arg0, int contactId ) {
      super( arg0 );
      this.contactId= contactId;
    }

    int getContactId() {
      return contactId;
    }

  }
  
	/**
	 * Starts a fresh task on every call; because onStart calls it, each return to the screen
	 * rebuilds the list and drops earlier checks.
	 */
	private void loadContacts() {

		new LoadContactsTask().execute();

	}
	
  /**
   * Method saving selected contacts in USER table rows
   */
  private void saveSelectedContacts()
	{
	  
	  // One ContentValues object is reused and cleared for each contact, so no field, including
	  // the optional group id, carries over to the next insert.
	  ContentValues cVal= new ContentValues();
	  for ( int i= 0; i< ((LinearLayout) 
	  findViewById( R.id.data_rows_ll )).getChildCount(); i++) {
		
		if ( ((LinearLayout)
		PhoneContactsListAct.this.findViewById( R.id.data_rows_ll )).getChildAt(i) 
			instanceof LinearLayout ) {
			
			LinearLayout linLay= (LinearLayout) ((LinearLayout)
			findViewById( R.id.data_rows_ll )).getChildAt(i);
			
			for (int j= 0; j< linLay.getChildCount(); j++) {
				if ( (linLay.getChildAt(j) instanceof ContactCheckBox) &&
				 ((ContactCheckBox) linLay.getChildAt(j)).isChecked() ) {
									    
					  // The map must hold "fn", "nm", "tn", "em" and "ad"; a missing one makes
					  // trim throw a NullPointerException. That exception ends this loop inside
					  // SaveContactsTask's catch, and checked contacts after it are not inserted.
					  ContentValues ctVals= ContactsHelper.getContactValues(
							  activity, 
							  ((ContactCheckBox) linLay.getChildAt(j)).getContactId() );
					  
					  cVal.clear();
					  
					  cVal.put( 
							  this.getResources().getString( R.string.tc_user_phonebook_id ), 
							  ((ContactCheckBox) linLay.getChildAt(j)).getContactId() );
					  cVal.put( 
							  this.getResources().getString( R.string.tc_user_surname ) , 
							  ctVals.getAsString("fn").trim() );
					  cVal.put( 
							  this.getResources().getString( R.string.tc_user_name ) , 
							  ctVals.getAsString("nm").trim() );
					  cVal.put( this.getResources().getString(
					  R.string.tc_user_tel_no ) , 
							  ctVals.getAsString("tn").trim() );
					  cVal.put( this.getResources().getString(
					  R.string.tc_user_email ) , 
							  ctVals.getAsString("em").trim() );
					  cVal.put( this.getResources().getString(
					  R.string.tc_user_address ) , 
							  ctVals.getAsString("ad").trim() );
					
					  // The default servant is looked up again for each contact; its tc_id becomes
					  // the group id, and the group column is left out when there is none.
					  ContentValues groupVals= ServantTable.getDefaultServant( activity, dbHelper );
					  if ( groupVals != null && groupVals.size() > 0 ) {
					  cVal.put( 
							  this.getResources().getString( R.string.tc_user_group_id ) , 
							  groupVals.getAsLong( this.getString( R.string.tc_id ) ));
					  }
					  
					  // Runs once for each checked box.
					  UserTable.insertUser( cVal, activity, dbHelper );
									  
				}
			}
		}
	  }
	}

  /**
   * Saves the checked contacts in background and closes the activity.
   * 
   * 
   */
  private class SaveContactsTask extends AsyncTask<Void, Integer, Void> {
	  
	/**
	 * Waits 1100 ms before saving; the lock is taken on this task object.
	 */
	@Override
	protected Void doInBackground(Void... params) {
        try { Thread.sleep( 1100 ); } catch (Exception ex ) {}
	    try { 
	      synchronized ( this ) {
	    	  
	    	  saveSelectedContacts();
	    	  
	      }
	    } catch (Exception ex) {
	    	// Errors are only printed; onPostExecute still runs, so the screen closes even if
	    	// nothing was saved.
	    	ex.printStackTrace();
	    }
		return null;
	}
	  
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Void result) {
	  
	  // Hides the progress spinner and finishes whether or not the save succeeded.
	  findViewById( R.id.running_circle_progress_rl ).setVisibility( View.GONE );
	  activity.finish();
	  
	}

	@Override
	protected void onPreExecute() {

	  // Runs on the UI thread, so the spinner is visible before the background save starts.
	  findViewById( R.id.running_circle_progress_rl ).setVisibility( View.VISIBLE );

	}
	
  }	

  /**
   * The theme is applied and the title feature is requested before setContentView; Android
   * requires window features to be requested before content is set.
   */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    
    ThemeUtils.applyTheme(activity);
    
    this.requestWindowFeature( Window.FEATURE_NO_TITLE);

    setContentView( R.layout.sel_persons_act );
    findViewById( R.id.filter_row_rl ).setVisibility( View.GONE );
    // Any exception from hiding add_btn is ignored, so setup continues.
    try {
      findViewById( R.id.add_btn ).setVisibility( View.GONE );
    } catch ( Exception ex ) {}
    
    dbHelper= new DatabaseHelper( getApplicationContext() );
    
    // Each tap starts a new SaveContactsTask.
    findViewById( R.id.ok_btn ).setOnClickListener(
    new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		
          new SaveContactsTask().execute();
	}
    	
    }
    );
    
    // Uses request code 1; the answer arrives in onRequestPermissionsResult.
    PermissionHelper.requestPermissionsFor(this, 
        handler, 1);
  }

  /**
   * 
   * 
   * Class loading list with phone contacts in background.
   * 
   * 
   */
  private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
    
    @Override
    protected void onPreExecute() {

      findViewById( R.id.running_circle_progress_rl ).setVisibility( View.VISIBLE );
    
    }
  
    @Override
    protected Void doInBackground(Void... params) {
          try { 
            synchronized ( this ) {
              
              // Five waits of 150 ms, about 750 ms before the query runs; wait needs this object's
              // monitor, which the synchronized block holds.
              for ( int i=0; i<= 4; i++ ) {
                wait( 150 );
              }

              contactRows= ContactsHelper.getUnlinkedContacts( activity, dbHelper );

            }
          } catch (Exception ex) {
            // On failure, contactRows keeps its previous value, which is null on the first load,
            // and onPostExecute then just hides the spinner.
            ex.printStackTrace();
          }
        
    return null;
    }
      
    @Override
    protected void onProgressUpdate(Integer... values) {
    }
  
    @Override
    protected void onPostExecute(Void result) {

        int checkBoxDrawableId= ThemeUtils.getThemeResourceId(
                activity, R.attr.cb_custom );
        
        int textColor= ThemeUtils.getThemeColor( activity, R.attr.textWhiteColor);
        
        LinearLayout parentRowLL= (LinearLayout) findViewById( R.id.data_rows_ll );
        // Clears the old rows, including the select-all row, so reloading on each onStart does not
        // duplicate them.
        parentRowLL.removeAllViews();
        
        // There are three parameter sets, all edit_text_height tall: whole rows with left and
        // right margins, checkboxes with a right margin only, and labels with left and right
        // margins.
        LinearLayout.LayoutParams lParam= new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ( 1.0f * activity.getResources().getDimensionPixelSize( R.dimen.edit_text_height ) ) );
        lParam.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
        		0, 
            activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 0 );
        lParam.gravity= Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams contactsCheckbs_lParam= new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ( 1.0f * activity.getResources().getDimensionPixelSize( R.dimen.edit_text_height ) ) );
        contactsCheckbs_lParam.setMargins( 0, 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 0 );
        contactsCheckbs_lParam.gravity= Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams contactsLabels_lParam= new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ( 1.0f * activity.getResources().getDimensionPixelSize( R.dimen.edit_text_height ) ) );
        contactsLabels_lParam.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 
            0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 0 );
        contactsLabels_lParam.gravity= Gravity.CENTER_VERTICAL;
  
        // With no data, neither the select-all row nor any contact row is added.
        if ( contactRows == null ) {
            findViewById( R.id.running_circle_progress_rl ).setVisibility( View.GONE );
        	return;
        	}
        
        addSelectAllRow( contactsCheckbs_lParam );

        for ( int i= 0; i< contactRows.length; i++) {
        	// The marker must come after at least one character, so an entry without it or
        	// starting with it is skipped. For example, "Shop cxn:42" yields id 42 and label
        	// "Shop". The text after the marker must be a plain integer, or parseInt throws
        	// NumberFormatException.
        	if ( contactRows[i].indexOf( "cxn:" ) > 0 ) {
        	Integer contactId= Integer.parseInt( contactRows[i].substring(contactRows[i].indexOf( "cxn:" )+4, contactRows[i].length()) );
        	String contactName= (contactRows[i].substring(0, contactRows[i].indexOf( "cxn:" ))).trim();
        	
        	LinearLayout ll= new LinearLayout( activity );
        	ll.setOrientation( LinearLayout.HORIZONTAL );
        	ll.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding ) * 1, 0, 0, 0);
        	
        	final ContactCheckBox cb= new ContactCheckBox( 
        			PhoneContactsListAct.this.getApplicationContext(), (int) contactId.intValue() );
        	
        	cb.setPadding( 0, 0, 0, 0 );
        	
        	cb.setButtonDrawable( checkBoxDrawableId );
        	
        	ll.addView( cb, contactsCheckbs_lParam );
        	
        	TextView sep1= new TextView( PhoneContactsListAct.this.getApplicationContext() );
            // The suffix is the index into contactRows, so skipped entries leave gaps in the
            // numbering.
            sep1.setContentDescription( "cn_"+i );
        	sep1.setText( contactName );
            ThemeUtils.setTextStyle( 
            		activity, sep1, R.style.dataForm_labelStyle );
            sep1.setTextColor( textColor );
            sep1.setBackgroundColor(0xcccccc);

            sep1.setPadding( 
            		activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding )* 2, 0, 0, 0);
            
            sep1.setGravity( Gravity.CENTER_VERTICAL );

            ll.addView( sep1, contactsLabels_lParam );
        	
           	parentRowLL.addView( ll, lParam );
        	}
      
        }
            
        // Redraws the rebuilt list and then hides the spinner that onPreExecute showed.
        parentRowLL.invalidate();

        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
  }
}

  /**
   * Closes the database helper and then hides the spinner, in case a task left it showing.
   */
  @Override
  protected void onDestroy() {
	  
    super.onDestroy();
	
    if ( dbHelper != null ) {
      dbHelper.close();
    }

    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

  }

/**
 * When the helper returns 0, the code waits 400 ms, sets RESULT_OK, finishes, and starts a fresh
 * instance of this activity in a new task with a fade. The contacts are then reloaded by the new
 * instance.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
    
  if (PermissionHelper.handlePermissionResult(this, handler,
	  requestCode, permissions, grantResults) == 0) {

      new Handler().postDelayed(new Runnable() {
          public void run() {
              activity.setResult(Activity.RESULT_OK);
              activity.finish();
              activity.startActivity(new Intent(activity, activity.getClass())
              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
              activity.overridePendingTransition(android.R.anim.fade_in,
                      android.R.anim.fade_out);
          }
      }, 400);
        
  }
}
  
  /**
   * Reloads contacts on every start, not only the first.
   */
  @Override
  public void onStart() {

      super.onStart();
      
      loadContacts();
    
  }


}
