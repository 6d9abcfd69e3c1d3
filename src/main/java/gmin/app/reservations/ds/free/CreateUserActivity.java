/*
 * Edits or creates one user record from a form. onCreate wires the buttons and dialogs. onStart
 * fills the form, first from intent extras for a new record and then through loadUser from the
 * user table. handleButtonClick saves, cancels or asks to delete. A userId equal to unsetId (-1)
 * marks a record not yet inserted. groupId holds the servant shown on the group button, and
 * phonebookId links the record to a phone-book contact that saving and deleting keep in step.
 * Camera, call-log picker and servant-editor results come back through onActivityResult. Photo
 * thumbnails load on a background task that posts its view changes through uiHandler.
 */
package gmin.app.reservations.ds.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.reservations.core.AdLoader;
import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.ContactsHelper;
import app.reservations.core.CuPhotoStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PermissionHelper;
import app.reservations.core.PhoneIntents;
import app.reservations.core.PhotoHelper;
import app.reservations.core.ServantDao;
import app.reservations.core.ServantSelectDialog;
import app.reservations.core.ServantTable;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;
import app.reservations.core.ViewPopupHelper;
import app.reservations.core.WhatsAppDialogs;

import app.todolist.DialogHelper;
import ui.PopupDialog;

public class CreateUserActivity extends Activity {
    private AdView adView;
    private FooterAnimator footerAnimator;
	SettingsStore settings;
	/**
	 * Snapshot of all settings read once in onCreate; the GSM flag checks in saving, deleting and
	 * the contact menu read it with getAsString(...).trim(), so that key must be present.
	 */
	private ContentValues appConfig = null;
	DatabaseHelper dbHelper;
	
	private EditText firstNameField = null;
	private EditText nameField = null;
	private EditText telField = null;
	private boolean focusPrompt = true;

	private EditText emailField = null;
	
	private EditText noteField = null;
	private Button groupButton = null;		
	String photoPath;
	Uri photoUri;
	ProgressDialog progressDialog;
	
    /**
     * Id of the chosen servant; -1 means none chosen yet. It is filled from the database or the
     * default servant only while it is still -1, so a choice made in this session survives later
     * reloads.
     */
    private long groupId = -1;
    /**
     * Phone-book contact linked to this user; -1 or any value of 0 or less means no link. Saving
     * adds, updates or deletes the contact depending on this value and the checkbox.
     */
    private int phonebookId = -1;
	/**
	 * Sentinel for "no user id". It is static and only becomes -1 when onCreate runs, so it must
	 * be set before any comparison against userId.
	 */
	private static long unsetId;
	private long userId;
	/**
	 * Servant id from the launching intent. It is not used for editing and is only passed back as
	 * servant_db_id in the result.
	 */
	private long servantId;
	private String prefillTel;
	private String prefillName;	
	private String userTable;	
	/**
	 * Fixed reference to this activity, used inside anonymous listeners and callbacks where this
	 * would name the inner object.
	 */
	private final Activity activity = this;


	/**
	 * Handles the two buttons of the phone-number popup, which shows when the empty tel field
	 * gains focus. message.arg1 carries the clicked view id.
	 */
	Handler.Callback phoneDialogCallback =  new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			int id = message.arg1;
	
			if(id == R.id.from_calllog_btn) {
				// The call-log list is provided by a separate package; without it an info dialog
				// is shown and no activity is started.
				if(false == isCallLogAvailable(activity)) { 
					showCallLogRequired(activity);
					return false;
				}
				Intent intent = new Intent("android.intent.action.MAIN"); 
				intent.setClassName(getString(R.string.libcalllog_pkg), getString(R.string.libcalllog_clist_act)); 
				intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));				
				// The picker's answer returns to onActivityResult under this same request code and
				// is read from the "cn" extra.
				startActivityForResult(intent, 21092);
			}
	
			if(id == R.id.enter_number_btn) {
				
				// Focus and keyboard are applied 30 ms later, on a fresh Handler, rather than
				// inside the callback.
				new Handler().postDelayed(new Runnable() {										
					@Override
					public void run() {
						try {			
							// Cleared before requestFocus so that the focus listener on telField
							// does not open the number popup again. It is set back to true when
							// the field loses focus.
							focusPrompt = false;
							((EditText)findViewById(R.id.tel_no)).requestFocus(); 
							InputMethodManager inputMethodManager = (InputMethodManager) 
									getSystemService(INPUT_METHOD_SERVICE); 
							inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 															
						} catch(Exception e) {
						}
				}}, 30);				
			}
			return false;
		}
	};	
	
    /**
     * Receives the servant picked in ServantSelectDialog. message.obj must be a boxed Long,
     * because the cast unboxes it, and showGroup then also stores it in groupId.
     */
    Handler.Callback groupSelectCallback = new Handler.Callback() {			
 		@Override
 		public boolean handleMessage(Message message) {
 			long sid = (long) message.obj;
 			showGroup(sid);
 			return true;
 		}};
 		 		
 		
 		/**
 		 * Runs after the delete confirmation. It does nothing unless the OK button (arg1) was
 		 * pressed and the record exists. It removes the user's photos, the user row and every
 		 * reservation row whose user-id column matches. The caller gets user_db_id set to -1.
 		 */
 		Handler.Callback deleteCallback = new Handler.Callback() {	 			
 			@Override
 			public boolean handleMessage(Message message) {
 				
 				if(message.arg1 != R.id.ok_btn)
 					return false;
 		
 				if(userId != unsetId) {
 					
 					CuPhotoStore.deleteByCuId(userId, activity, dbHelper);
 					// A separate helper is opened here and closed after both deletes. The
 					// activity-wide dbHelper is used only for the photo removal above.
 					DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
 					String whereClause = "_id = ?";											
 					String[] arg = new String[1];						 
 					arg[0] = "" + userId;
 				
					// The linked phone contact is removed only when the device can send SMS, the
					// GSM setting is "Y", a contact is linked and the dialog reported arg2 equal
					// to 1. When any of these fails, the contact stays and only local rows go.
					if( PhoneIntents.isSmsCapable(activity.getApplicationContext()) && 
						(appConfig.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))	
						&& phonebookId > 0 && message.arg2 == 1) {
							
							ContactsHelper.deleteContact(activity, phonebookId);
					}
					dbHelper.getWritableDatabase().delete(userTable, whereClause, arg);
					String reservationTable = getApplicationContext().getResources().getString(	R.string.db_tbl_reservation);
							
					whereClause = getApplicationContext().getResources().getString(R.string.tc_reservation_user_id) + " = ?";
					arg[0] = "" + userId;		
							
					dbHelper.getWritableDatabase().delete(reservationTable, whereClause, arg);	
					dbHelper.close();		
					Intent intent = new Intent();
					intent.putExtra("user_db_id", unsetId);			
					
					setResult(RESULT_OK, intent);
					finish();	
 				}				
 				return false;
 			}
 		};

	final Handler uiHandler = new Handler();
    /**
     * Makes the file the camera writes into. Every file already in the app's external pictures
     * directory is deleted first, so only the newest temporary "photo-*.jpg" remains. Its path is
     * kept in photoPath for onActivityResult.
     */
    private File createPhotoFile() throws IOException
    {
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if(storageDir.isDirectory()) {
            File[] fileList = storageDir.listFiles();
            for (File file : fileList) {
                file.delete();
            }
        }

        File image = File.createTempFile("photo-", ".jpg", storageDir);

        photoPath = image.getAbsolutePath();

        return image;
    }
	
	/**
	 * Runs the action chosen in the contact menu after dismissing the popup. It re-reads the saved
	 * row rather than the form, so unsaved edits are not used. Numbers or addresses shorter than 4
	 * characters stop the action silently.
	 */
	private void handleContactAction(View v, final PopupWindow popup){
		
		popup.dismiss();		
		
		switch(v.getId()) {
  			case R.id.call_btn: 
  			case R.id.sms_btn: {
				ContentValues cuValues = UserTable.getValuesById(userId, activity, dbHelper);
				if(cuValues == null) {
					break;
				}
				String tel = cuValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
				
				// The message body comes from the simple-template setting. The first-name, name
				// and signature placeholders are replaced through UserTable.getDisplayName with
				// modes 0 and 1 and the signature setting.
				String smsTxTemplate = settings.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate)) 
						.replace(activity.getString(R.string.smsPattern_fname), UserTable.getDisplayName(activity, dbHelper, userId, 0))
						.replace(activity.getString(R.string.smsPattern_name), UserTable.getDisplayName(activity, dbHelper, userId, 1))
						.replace(activity.getString(R.string.smsPattern_signature),	settings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
  	  	  	  	 				  	  				  	 				
				if(v.getId() == R.id.email_btn) {					
					String emailTo = cuValues.getAsString(activity.getString(R.string.tc_user_email)).trim();
					if(emailTo.length() < 4) {
						break;
					}
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 						
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });	
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsTxTemplate);	
					emailIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
					break;
				}
				if(v.getId() == R.id.sms_btn) {
					if(tel.length() < 4) {
						break;
					}
					PhoneIntents.sendSms(this, tel, smsTxTemplate);
					break;
				}
					
					
				// Reached only for call_btn, because the SMS branch above always breaks.
				if(tel.length() < 4) {
					break;
				}					
					
				PhoneIntents.dial(this, tel);
				break;
			}	
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll: {
					ContentValues cuValues = UserTable.getValuesById(userId, activity, dbHelper);
					if(cuValues == null) {
						break;
					}					
					String tel = cuValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)
					).trim();
					// The display name is built as surname + " " + name only when the surname is
					// non-empty. With a null or empty surname, an empty string is passed on even
					// if a name exists.
					String fname = (cuValues.getAsString(getString(R.string.tc_user_surname)) == null) ? "" : cuValues.getAsString(getString(R.string.tc_user_surname));
					if(fname.isEmpty() == false) {
						fname += " " + cuValues.getAsString(getString(R.string.tc_user_name));
					}
					WhatsAppDialogs.showWhatsAppDialog(activity, tel, fname);
					break;
			}
			
		}
	}
	
	/**
	 * True when at least one installed service matches the call-log package and service class
	 * named in the string resources. The picker in phoneDialogCallback is started only after this
	 * check.
	 */
	public static boolean isCallLogAvailable(Context ctx) {
		Intent i = new Intent(); 
		i.setClassName(
				ctx.getString(R.string.libcalllog_pkg), ctx.getString(R.string.libcalllog_clist_srvc)
				);
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(i, 0);
		if(list.size() > 0) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Reads one user row into the form, but each field is filled only if it is still blank. Text
	 * typed or prefilled in onStart therefore wins over stored values, because onStart runs again
	 * each time the activity returns to the foreground. Afterwards it starts PhotoLoadTask with
	 * "first name + space + name" as the query.
	 */
	private void loadUser(long userid) {

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());		
		String[] columns = {"_id", 
				getResources().getString(R.string.tc_user_group_id),			
				getResources().getString(R.string.tc_user_phonebook_id),
				getResources().getString(R.string.tc_user_name),
				getResources().getString(R.string.tc_user_surname),
				getResources().getString(R.string.tc_user_tel_no),
				getResources().getString(R.string.tc_user_email),
				getResources().getString(R.string.tc_user_address),
				getResources().getString(R.string.tc_user_note)
				};
		
		String whereClause = "_id = ?";											
		String[] arg = new String[1];						 
		arg[0] = "" + userid;
		
		Cursor cursor = dbHelper.getReadableDatabase().query(userTable, columns, whereClause, arg, null, null, null, null);
							
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				// The surname column goes into firstNameField and the name column into nameField.
				// handleButtonClick writes them back the same way.
				if(firstNameField.getText().toString().trim().length() == 0) {
					firstNameField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_surname))));
				}
				if(nameField.getText().toString().trim().length() == 0) {
					nameField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_name))));
				}						
				if(telField.getText().toString().trim().length() == 0) {
					telField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_tel_no))));
				}	
				if(emailField.getText().toString().trim().length() == 0) {
					emailField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_email))));
				}
				if(((EditText)findViewById(R.id.address)).getText().toString().trim().length() == 0) {
					((EditText)findViewById(R.id.address)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_address))));
				}
				if(noteField.getText().toString().trim().length() == 0) {
					noteField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_note))));
				}	
      	      
			 	// The checkbox is reset and then ticked only for a positive phone-book id. For
			 	// example, a stored 0 or -1 leaves it unticked, and that value is still copied
			 	// into phonebookId.
			 	final Integer chkCP = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_user_phonebook_id)));			
      	      	((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(false);      	      	      	      
      	      	if(chkCP != null) {      	      		
					phonebookId = chkCP;      	      		
          	        if (chkCP > 0) {
          	    			((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(true);
          	        }      	      		
      	      	}      	      
				if(groupId == -1) {
					groupId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_user_group_id)));	
					
				}			
				          	        			    			
				// Runs for every loaded row, even when groupId was already set, so the button
				// reflects the current servant's icon and name.
				showGroup(groupId);				
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		new PhotoLoadTask(firstNameField.getText().toString().trim()+" "+nameField.getText().toString().trim(), userid).execute();
	}
		
	
	/**
	 * Shows a servant on the group button: its icon as background, white text (-1 is opaque white
	 * as a colour int) and surname followed by name with no separator. If no values are found, it
	 * returns early and groupId stays unchanged.
	 */
	private void showGroup(long servantId) {
        ContentValues servantValues = ServantTable.getServantValues(servantId, activity, dbHelper);
        if(servantValues == null) {
        	return;
        }
        ((Button)activity.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(
        		ServantTable.getServantIconRes(activity,servantValues.getAsInteger(activity.getString(R.string.tc_servant_const_id)))
        );
        ((Button)activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(-1);  
        ((Button)activity.findViewById(R.id.customer_group_sel_btn)).setText(
        		servantValues.getAsString(activity.getString(R.string.tc_servant_surname))+
        		servantValues.getAsString(activity.getString(R.string.tc_servant_name))
        ); 
		groupId = servantId;	
	}

	/**
	 * Info dialog telling the user that the call-log component is needed, with a reference to
	 * where it can be obtained.
	 */
	public static void showCallLogRequired(Activity activity) {
		DialogHelper.showInfoDialog(activity, 
				"!", 
				activity.getString(R.string.text_CallLogLibRequired),
				"http://www.vendor.example/apps/CallLogLib"
		);		
	}	
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
		// Result of the call-log picker started from phoneDialogCallback. A missing intent or
		// missing "cn" extra leaves the tel field untouched.
		if(requestCode == 21092) {
			if(data == null) {
				return;
			}			
			if(!data.hasExtra("cn")) {
				return;
			}
			telField.setText(data.getStringExtra("cn"));
		} else
        if(requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID)) {
            // For a new user, userId is still -1 here, so the photo is stored under that id.
            // Saving later calls CuPhotoStore.assignCuId with the new row id and then removes
            // entries for -1.
            if(resultCode == RESULT_OK) {
				try {
					PhotoHelper photoHelper = new PhotoHelper(activity, dbHelper);
					photoHelper.copyPhoto(activity, userId, photoPath);
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					// The read/write grants given to camera apps are revoked whether or not the
					// copy threw.
					if(photoUri != null) {
						getApplicationContext()
						.revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}				    
            }
            // Cleared for every camera result, including a cancelled one, so a stale path is never
            // copied on a later capture.
            photoPath = null;
            photoUri = null;
        }  else 
		if(requestCode == 21091) {
			try {
                PhotoHelper photoHelper = new PhotoHelper(activity, dbHelper);
				// Reloads the thumbnails with an empty query; any exception is swallowed.
				photoHelper.loadThumbnails(uiHandler, progressDialog, (LinearLayout)findViewById(R.id.photo_list), userId, "");
			} catch(Exception e) {
			}	
		} else {
			// Any other request code, such as a return from the servant editor, refreshes the
			// group button and falls back to the default servant when none is chosen.
			if(groupId == -1) {
				groupId = ServantDao.getDefaultServantId(getApplicationContext());
			}		
			showGroup(groupId);
		}
    }
    
    
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.create_user);
		// The ad container is shown and loaded only when ExpiryTracker reports no renewal is
		// needed; otherwise it is removed from layout.
		if ( ExpiryTracker.needsRenewal(activity) == false ) {
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			new AdLoader().loadAd(activity, (LinearLayout)findViewById(R.id.adViewContainer));
		} else {
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		}	
		// Created once here but hidden in onResume and onDestroy. PhotoHelper receives it when
		// loading thumbnails.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.text_Wait));
		progressDialog.setCancelable(false);		
		photoPath = null;
		photoUri = null;		
        settings = new SettingsStore(getApplicationContext());          
        appConfig = SettingsStore.readAllConfig(getApplicationContext());
		dbHelper = new DatabaseHelper(activity);
		
		firstNameField = (EditText)findViewById(R.id.first_name);
		nameField = (EditText)findViewById(R.id.name);
		telField = (EditText)findViewById(R.id.tel_no);
		emailField = (EditText)findViewById(R.id.email);
		noteField = (EditText)findViewById(R.id.note); 	
		groupButton = (Button) findViewById(R.id.customer_group_sel_btn);	
		userTable =	getApplicationContext().getResources().getString(R.string.db_tbl_user);
		// Must be set before userId and servantId are read so that a missing extra yields -1.
		unsetId = -1;
		userId = getIntent().getLongExtra("user_db_id", unsetId);
		prefillTel = "";		
		servantId = getIntent().getLongExtra("servant_id", unsetId);
		
		findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				// Opens the contact menu for the stored record with "?" as title.
				showContactMenu(v, "?");
			}

				}		
		);			
		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				handleButtonClick(v);
			}

		}
		);
		// The delete button is hidden for a new record. onStart also disables it, because userId
		// may still be -1 there.
		if(userId == -1) {
			((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		} else {    	 	
			((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					handleButtonClick(v);
				}

			}
			);

		}
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						handleButtonClick(v);
					}

				}
		);


		groupButton.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				ServantSelectDialog.showServantSelectPopup(activity, v, dbHelper, groupSelectCallback);					
			}
		});			  

		findViewById(R.id.add_photo_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a camera the button does nothing. When PermissionHelper starts a
                // permission request, the click ends here; onRequestPermissionsResult clicks the
                // button again after the camera permission result.
                if (!getPackageManager()
                        .hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {
                    return;
                }

                if (PermissionHelper.requestPermissionsFor(activity,
                        new Handler(), 3)) {
                    return;
                }

                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);

                File photoFile = null;
                try {
                    photoFile = createPhotoFile();
                } catch (IOException e) {
                    // Error occurred while creating the File
                    e.printStackTrace();
                }

                if (photoFile != null) {

                    // The file is exposed through this app's FileProvider authority (package name
                    // + ".provider"). Each activity that can handle the capture intent is granted
                    // read and write access to the URI.
                    photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile);

                    List<ResolveInfo> resInfoList =
                            activity.getPackageManager ().queryIntentActivities (cameraIntent, PackageManager.MATCH_DEFAULT_ONLY );
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission (packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    // The photo arrives in onActivityResult under CAMERA_REQUEST_ACTIVITY_ID and
                    // is read from photoPath, not from the returned intent.
                    startActivityForResult(
                            cameraIntent,
                            getResources().getInteger(
                                    R.integer.CAMERA_REQUEST_ACTIVITY_ID));
                }
            }

        });

		((ImageButton)findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),  UpdateServantActivity.class);
				intent.putExtra("servant_id", groupId);
				// Opens the servant editor for the current group. The refresh on return is handled
				// by the fallback branch of onActivityResult.
				startActivityForResult(
                        intent,
                        getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)
                );
			}			  
		});			  

		((ImageButton)findViewById(R.id.email_now)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {						
				// Sending is allowed only for a saved record with an address of at least 2
				// characters. The address comes from the form field, while placeholder names come
				// from the saved row.
				if(userId == unsetId) {
					return;
				}
				if( ((EditText)findViewById(R.id.email)).getText().toString().trim().length() < 2 ) {
					return;
				}		
	
				String to = ((EditText)findViewById(R.id.email)).getText().toString().trim();
  							
				String smsTxTemplate = settings.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate))
						.replace(activity.getString(R.string.smsPattern_fname), UserTable.getDisplayName(activity, dbHelper,  userId, 0))
						.replace(activity.getString(R.string.smsPattern_name), UserTable.getDisplayName(activity, dbHelper, userId,  1))
						.replace(activity.getString(R.string.smsPattern_signature),	settings.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
				
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 						
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });	
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "... ?");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsTxTemplate);	
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));

			}
		}		
		);
		
		((ImageView)findViewById(R.id.ico_search_text)).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {								
				Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
				intent.putExtra("tx", ((EditText)findViewById(R.id.note)).getText().toString().trim());			
				startActivity(intent);
			}
		}
		);
		((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {
				((EditText)findViewById(R.id.note)).append("\n------\n" );	
			}
		}
		);
		
		((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {				
				// Appends " * date  time * " using the device's short date and time formats.
				DateFormat mediumDateFormat = 
						  android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat mediumTimeFormat = 
						  android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText)findViewById(R.id.note)).append(
					" * " + mediumDateFormat.format(new Date()) + "  " + mediumTimeFormat.format(new Date())+ " *  "
				);				
			}
		}
		);			

		telField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The number popup opens only when the field gains focus while empty and
				// focusPrompt is true. Any loss of focus re-arms focusPrompt.
				if (hasFocus && focusPrompt) {
					EditText editText = (EditText) v;
					if(editText.getText().toString() == null || editText.getText().toString().isEmpty() == true) {
						
						ThemeUtils.hideKeyboard(activity, v);
                        ViewPopupHelper.showButtonPopup(
						activity, 
						phoneDialogCallback, 
						R.layout.phone_number_dlg,
						new int[] { R.id.from_calllog_btn, R.id.enter_number_btn }, 
						getString(R.string.text_tel_no),
						telField
						);
					}						
				} 
				else
				{
					focusPrompt = true;
				}
			}
		});
   	 
		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);			   	 
  }
	
    @Override
    protected void onDestroy()
    {
        if(progressDialog != null) {
            progressDialog.hide();
        }
        if (adView != null)
        {
            adView.destroy();
        }
        if (dbHelper != null)
        {
            dbHelper.close();
        }
        super.onDestroy();
    }    
	
    @Override
    protected void onPause()
    {

        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    } 

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
        // A return value of 0 from PermissionHelper is taken as success. If CAMERA is among the
        // requested permissions, the add-photo click is replayed so the capture continues.
        if(0 == PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults)) {
            for (String permission : permissions) {
                if(permission.equals(Manifest.permission.CAMERA)) {
                    findViewById(R.id.add_photo_btn).callOnClick();
                }
            }

        }
	}	
	
	@Override
	protected void onResume() {
		super.onResume();  
		if(progressDialog != null) {
			progressDialog.hide();
		}  
		if (adView != null)
		{
			adView.resume();
		}
	}		
	
	@Override
	protected void onStart() {
		super.onStart();
	
	  	// For a new record the form is prefilled from intent extras keyed by the tel and name
	  	// column names. The same name text goes into both name fields, and only when both are
	  	// blank. If no default servant exists, the activity closes.
	  	if(userId == unsetId) {
			((ImageButton)findViewById(R.id.delete_btn)).setEnabled(false);
			try {
				if(telField.getText().toString().trim().length() == 0) {
					prefillTel = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));						
					telField.setText(prefillTel);
				}
			} catch(Exception e) {
			}
			try {
				if(firstNameField.getText().toString().trim().length() == 0
					&& nameField.getText().toString().trim().length() == 0
				) {
					prefillName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));						
					firstNameField.setText(prefillName);
					nameField.setText(prefillName);
				}
			} catch(Exception e) {
			}			
			if(groupId == -1) {
				groupId = ServantDao.getDefaultServantId(getApplicationContext());				
				if(groupId == -1) {
					finish();
					return;
				}
				showGroup(groupId);
		   	}	        
	    }
		// Runs for a new record too, with userId -1. The query then finds no row, and only the
		// photo task runs.
		loadUser(userId);
	}
	
				
	/**
	 * Dispatches the OK, cancel and delete buttons by view id and always returns true. OK needs at
	 * least one name field of 2 or more characters after trimming: "Al" with an empty name saves,
	 * while "A" with an empty name does nothing.
	 */
	public boolean handleButtonClick(View view) {

		
		Intent intent = new Intent();
		if(view.getId() == R.id.ok_btn) {
			if(firstNameField.getText().toString().trim().length() < 2
			&& nameField.getText().toString().trim().length() < 2
			) {			
				return true;
			}

			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			ContentValues values = new ContentValues();
			values.clear();
			
			values.put(getResources().getString(R.string.tc_user_group_id), groupId);
			values.put(getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_name), nameField.getText().toString().trim());	
			values.put(getResources().getString(R.string.tc_user_tel_no), telField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_email), emailField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_address), ((EditText)findViewById(R.id.address)).getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_note), noteField.getText().toString().trim());

			// With the box ticked, a contact is created for a new record or for a saved one that
			// has no link (-1). When unticked, under the GSM conditions, a linked contact is
			// deleted and the link reset. If a permission request is started, saving stops and OK
			// must be pressed again.
			if( ((CheckBox)findViewById(R.id.chk_cp_to_phone)).isChecked() == true) {
				if(	(userId != unsetId && phonebookId == unsetId) || userId == unsetId) {	
					if(true == PermissionHelper.requestPermissionsFor(this,new Handler(),1 ) ) {
			    		return true;
					}					
					phonebookId = ContactsHelper.addContact(activity, 
						firstNameField.getText().toString().trim(), 
						nameField.getText().toString().trim(), 
						telField.getText().toString().trim(), 
						emailField.getText().toString().trim(), 
						((EditText)findViewById(R.id.address)).getText().toString().trim()
					);					
				}
			} else if( PhoneIntents.isSmsCapable(activity.getApplicationContext()) && 
					(appConfig.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))	
					&& phonebookId > 0) {
					if(true == PermissionHelper.requestPermissionsFor(this,new Handler(),1 ) ) {
			    		return true;
					}					
					ContactsHelper.deleteContact(activity, phonebookId);
					phonebookId = -1;
			}
			// For an existing record the phone-book id is written in the same update, and a linked
			// contact is updated with the form values.
			if(userId != unsetId) {				
				String[] arg = new String[1];						 
				arg[0] = "" + userId;
				values.put(
						getResources().getString(R.string.tc_user_phonebook_id), 
						phonebookId
						);	
				if(phonebookId > 0) {
					ContactsHelper.updateContact(activity, 
							phonebookId,
							firstNameField.getText().toString().trim(), 
							nameField.getText().toString().trim(), 
							telField.getText().toString().trim(), 
							emailField.getText().toString().trim(), 
							((EditText)findViewById(R.id.address)).getText().toString().trim()
						);					
				}
				String whereClause = "_id = ?";
				dbHelper.getWritableDatabase().update(
					userTable, 
					values, 
					whereClause, 
					arg
				);		
				
			} else {
				// insertOrThrow returns the new row id, or throws on failure. A second update then
				// stores the phone-book id on that row, using values cleared of the form fields.
				userId = dbHelper.getWritableDatabase().insertOrThrow(
					userTable, 
					null, 
					values
				);
				String whereClause = "_id = ?";
				String[] arg = new String[1];						 
				arg[0] = "" + userId;

				values.clear();		
				values.put(
					getResources().getString(R.string.tc_user_phonebook_id), 
					phonebookId
				);

				dbHelper.getWritableDatabase().update(
						userTable, 
						values, 
						whereClause, 
						arg
					);
			CuPhotoStore.assignCuId(userId, activity, dbHelper);
			}
			// Runs after both the insert and update paths, so photo entries still held under id -1
			// are removed once the record has a real id.
			CuPhotoStore.deleteByCuId(-1, activity, dbHelper);
			dbHelper.close();				
			
			// The caller receives the id and both name texts as typed, not trimmed, plus the
			// servant id it passed in.
			intent.putExtra("user_db_id", userId);						
			intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
			intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameField.getText().toString());
			intent.putExtra("servant_db_id", servantId);	
			setResult(RESULT_OK, intent);	
			finish();
		}			
	
		if(view.getId() == R.id.cancel_btn) {
			// Cancelling an existing record still reports RESULT_OK with its id and the current,
			// unsaved field texts. A new record reports RESULT_CANCELED.
			if(userId != unsetId) {
				intent.putExtra("user_db_id", userId);
				intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
				intent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameField.getText().toString());
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, intent);
			}			
			intent.putExtra("servant_db_id", servantId);	
			finish();
		}

		if(view.getId() == R.id.delete_btn) {
			if(userId != unsetId) {

				
				// The last argument tells the confirmation dialog whether a phone contact is
				// linked; deleteCallback checks arg2 before removing that contact.
				if(phonebookId > 0) {
					ConfirmDialogs.showConfirmDeleteDialog(view,
						"?",
						"", 
						deleteCallback,
						true
					);
				} else {
					ConfirmDialogs.showConfirmDeleteDialog(view, 
						"?", 
						"", 
						deleteCallback,
						false
					);
				}					
			}			
		}		
		return true;
	}	
		
	
	/**
	 * Builds the call/SMS/message popup for the saved record. Edit, search, e-mail and timeline
	 * rows are always hidden. Call and SMS need the GSM setting "Y", the matching device
	 * capability and the phone bit (1) in the row's contact flags. The popup is shown only if one
	 * of SMS, call or WhatsApp rows stays visible.
	 */
	public void showContactMenu(View mainWindow, String title){
		PopupDialog popupDialog = new PopupDialog();
		popupDialog.create(activity, R.layout.cu_list_item_dialog);
		View view  = popupDialog.getContentView();
		final PopupWindow popup = popupDialog.getPopupWindow();
		
		popupDialog.setTitle(title);
		view.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);				
		
		boolean useGsm = SettingsStore.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
			
		if(false == useGsm || false == PhoneIntents.isVoiceCapable(activity)) {
			view.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		if(false == useGsm || false == PhoneIntents.isSmsCapable(activity)) {
			view.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}		
		
		int flags = UserTable.getContactFlags(userId, activity, dbHelper);
		
		// bit 2: e-mail address present
		if((flags & 2) != 0) {   
			
			Button emailButton = (Button)view.findViewById(R.id.email_btn);
			emailButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleContactAction(v, popup);
				}
			});
					
		} else {
			view.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		}
		
		// bit 1: phone number present
		if(appConfig.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
				&& (flags & 1) != 0) {		
			Button btn = (Button)view.findViewById(R.id.sms_btn);
			
			btn.setOnClickListener(new Button.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					handleContactAction(v, popup);
	  			}
	  		});
			Button callbtn = (Button)view.findViewById(R.id.call_btn);
			callbtn.setOnClickListener(new Button.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					handleContactAction(v, popup);
	  			}
	  		});			
		} else {
			view.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			view.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		// The WhatsApp row needs the app to be installed and the phone bit set; it does not depend
		// on the GSM setting.
		if(WhatsAppDialogs.isWhatsAppInstalled(activity) && (flags & 1) != 0) {		
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);	
			view.findViewById(R.id.whatsapp_btn).setOnClickListener(new Button.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
					handleContactAction(v, popup);
	  			}
	  		});
		} else {
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		
		
		if(view.findViewById(R.id.sms_btn_ll).getVisibility() == View.VISIBLE
				|| view.findViewById(R.id.call_btn_ll).getVisibility() == View.VISIBLE
				|| view.findViewById(R.id.whatsapp_ll).getVisibility() == View.VISIBLE) {
			popupDialog.show(activity, mainWindow, ThemeUtils.getThemeIndex(activity));	
		}
	}	
	
    /**
     * Loads the thumbnails for one user off the main thread. The progress indicator is toggled
     * through uiHandler posts before and after loadThumbnails, because views may only be changed
     * on the main thread.
     */
    class PhotoLoadTask extends AsyncTask<Void, Void, Integer>{	        
        String 	query;
        long    userId;
        public PhotoLoadTask(String query, long userid) {
            this.query 			= query;
            this.userId         = userid;
        }	        
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Integer doInBackground(Void... voids) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((Activity)activity).findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
				}
			});
			PhotoHelper photoHelper = new PhotoHelper(activity, dbHelper);

			// The query is the "first name name" text built in loadUser. uiHandler is passed so
			// the helper can hand UI work back to the main thread.
			photoHelper.loadThumbnails(uiHandler, progressDialog,
					(LinearLayout)findViewById(R.id.photo_list), userId, query);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					((Activity)activity).findViewById(R.id.photo_progress).setVisibility(View.GONE);
				}
			});
            return 0;
        }
    }

}
