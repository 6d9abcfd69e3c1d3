/*
 * Shows one stored photo: the "id" extra selects a CuPhotoStore record and the "pfd" extra gives
 * its folder. The record's file name column joined to the folder gives the file path, which is
 * shown relative to the device storage root. Footer buttons toggle the info panel, open
 * EditDescrTextAct, delete the record after confirmation, or share the file through WhatsApp when
 * it is installed. onResume reloads the title and description from the database, so edits show on
 * return. onStart loads the image 100 ms after the spinner appears.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.CuPhotoStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PhotoHelper;
import app.reservations.core.ThemeUtils;
import app.reservations.core.WhatsAppDialogs;

public class PhotoViewAct extends Activity {
	
    /**
     * Opened in onCreate and closed in onDestroy; the record is loaded, refreshed and deleted
     * through it.
     */
    private DatabaseHelper dbHelper;

    Activity activity= this;
    
    /**
     * -1 means no record was passed, and onCreate then stops before building the path.
     */
    long recordId = -1;
    
    private FooterAnimator footerAnimator;
    
    /**
     * Tracks the info panel state; it starts false to match the panel hidden in onCreate.
     */
    boolean infoVisible;
    
    /**
     * fullFilePath is set only after the record loads, and onStart hands it to PhotoHelper.
     */
    private String folderPath, contactName, fullFilePath;

	@Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        ThemeUtils.applyTheme(activity);
        
        this.requestWindowFeature( Window.FEATURE_NO_TITLE);

        setContentView( R.layout.photo_view_dialog );

        dbHelper= new DatabaseHelper( getApplicationContext() );
        
        recordId = getIntent().getLongExtra( "id", -1 );
        
        folderPath= getIntent().getStringExtra( "pfd" );
        contactName= getIntent().getStringExtra( "cn" );
        
        activity.findViewById( R.id.info_views_ll ).setVisibility( View.GONE );
        
        findViewById( R.id.info_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    	// Flips the panel between VISIBLE and GONE and keeps infoVisible in step
                    	// with it.
                    	boolean infoV= infoVisible;
                        View lay1= activity.findViewById( R.id.info_views_ll );
                        if ( !infoV ) {
                            lay1.setVisibility( View.VISIBLE );
                            infoVisible= true;
                        
                    	}
                        else {
                            lay1.setVisibility( View.GONE );
                            infoVisible= false;
                            }
                    	
                	}
              }
            );
        
        findViewById( R.id.ico_edit_desc ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                	// The editor gets the record id as a Long, a title of the contact name plus
                	// the take-photo text, and the photo table name with its title and description
                	// column names.
                	Intent i= null;
                    i= new Intent( activity, EditDescrTextAct.class );
                    i.putExtra( "rid", new Long( recordId ) );
                    i.putExtra( "tl" , contactName+ " / "+ activity.getString(R.string.take_photo) );
                    i.putExtra( "tn", activity.getString( R.string.db_tbl_cuphoto ) );
                    i.putExtra( "dcn1", activity.getString( R.string.tc_cuphoto_title ) );
                    i.putExtra( "dcn2", activity.getString( R.string.tc_cuphoto_descr ) );
                    startActivity( i );
                	}
              }
            );
    	    
        findViewById( R.id.ok_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
            }
          );
        
        findViewById( R.id.delete_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                        // deleteCallback receives the dialog's choice and deletes only when it
                        // reports ok_btn.
                        ConfirmDialogs.showConfirmDeleteDialog(
                                v, "?", "", deleteCallback, false );
                        }
                }
              );
       
        infoVisible= false;
        
        // An early return skips path display, share, footer and theme setup, though the buttons
        // wired above still work.
        if ( recordId == -1 || folderPath==null || 
        		folderPath.trim().length()==0 )
        	return;
        
        // No stored record for this id also ends setup here.
        ContentValues values = CuPhotoStore.loadValues( recordId, activity, dbHelper );
        
        if (values == null ) return;
        
        fullFilePath= folderPath+ 
                "/"+  values.getAsString( 
        		activity.getString( R.string.tc_cuphoto_fname ) );
        
        
        // Keeps the part of the first external files directory before "Android". For example,
        // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0". If "Android"
        // is missing, substring gets a negative end index and throws.
        String storageDirPath= ContextCompat.getExternalFilesDirs( getApplicationContext(), null )[0].toString();

        storageDirPath= storageDirPath.substring(0, storageDirPath.indexOf( "Android" )-1);
        
        // Folders under that root get the device-storage label; the shown path has the root
        // removed, so "/storage/emulated/0/Pictures" plus "a.jpg" shows "/Pictures/a.jpg".
        if ( folderPath.startsWith( storageDirPath )) { 
	        ((TextView) findViewById(R.id.file_lbl_tv)).setText(
                    activity.getString( R.string.text_File ).replace(":", " ") + "( "+
	        		getString( R.string.text_DeviceStorageC ).replace(":", "")+ " ): ");
            
        } else 
	        ((TextView) findViewById(R.id.file_lbl_tv)).setText(
                    activity.getString( R.string.text_File )+ ": ");
        
        ((TextView) findViewById(R.id.file_path_tv)).setText(
        		folderPath.replace( storageDirPath, "" )+"/"+ 
        		values.getAsString( activity.getString( R.string.tc_cuphoto_fname ) ));
 
        File f= new File( fullFilePath );
        
        // The share button is shown and wired only when WhatsApp is detected.
        if ( !WhatsAppDialogs.isWhatsAppInstalled( activity ) ) {
        	findViewById( R.id.share_btn ).setVisibility( View.GONE );
        } else {
        	findViewById( R.id.share_btn ).setVisibility( View.VISIBLE );
        	findViewById( R.id.share_btn ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     
                     // Builds a content URI through FileProvider, with the package name plus
                     // ".provider" as authority, and sets it as both data and EXTRA_STREAM. It
                     // grants read access, limits delivery to the package named in resources, and
                     // wraps the intent in a chooser.
                     Intent shareIntent= new Intent( Intent.ACTION_SEND);
                     File mediaStorageDir= new File( fullFilePath );
                     shareIntent.setDataAndType(
                         FileProvider.getUriForFile(
                             getApplicationContext(),  
                             getApplicationContext().getPackageName() + ".provider", mediaStorageDir ),                        
                             "image/*" );
                     shareIntent.putExtra(Intent.EXTRA_STREAM, shareIntent.getData() );
                     shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     shareIntent.setPackage( getString( R.string.whatsApp_pkg_name ));
                     startActivity(Intent.createChooser( shareIntent, 
                    		 getResources().getText( R.string.text_Send ) ) );
                    
                    }
                }
            );
        }

        footerAnimator=  new FooterAnimator();
        footerAnimator.setupFooterMenu( activity );

        // Themes with an index above 4 give all four footer buttons the light-blue background.
        if ( ThemeUtils.getThemeIndex( activity ) > 4 ) {
           (( findViewById( R.id.share_btn ))).setBackgroundResource( 
                        R.drawable.act_fotterbtn_th_lightblue2 );
           (( findViewById( R.id.info_btn ))).setBackgroundResource( 
                       R.drawable.act_fotterbtn_th_lightblue2 );
           (( findViewById( R.id.delete_btn ))).setBackgroundResource( 
                       R.drawable.act_fotterbtn_th_lightblue2 );
           (( findViewById( R.id.ok_btn ))).setBackgroundResource( 
                       R.drawable.act_fotterbtn_th_lightblue2 );
           }

    }
    
    /**
     * Any choice other than ok_btn leaves the photo untouched; both paths return false.
     */
    Handler.Callback deleteCallback= new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {

        if ( msg.arg1 != R.id.ok_btn )
            {
            return false;
            }
        
        // Deletes the record, then returns RESULT_OK so the caller can tell that something
        // changed.
        CuPhotoStore.deletePhoto( recordId, activity, dbHelper );
        
        setResult( Activity.RESULT_OK );
        finish();
        
        return false;
    	}
    };

    /**
     * Closes the helper before super.onDestroy so no query runs on it afterwards.
     */
    @Override
    protected void onDestroy() {

        if ( dbHelper != null ) {
            dbHelper.close();
            }
        super.onDestroy();
      
        }	  

    /**
     * dbHelper is set in onCreate, so the title and description are reloaded on every resume,
     * including after returning from EditDescrTextAct.
     */
    @Override
    protected void onResume() {
      
        super.onResume();
        
        if ( dbHelper != null ) {
            ContentValues values = CuPhotoStore.loadValues( recordId, activity, dbHelper );
            if (values == null ) return;
            ((TextView) findViewById(R.id.title_tv)).setText(
            		values.getAsString( activity.getString( R.string.tc_cuphoto_title ) ) );
            ((TextView) findViewById(R.id.info_tv)).setText(
            		values.getAsString( activity.getString( R.string.tc_cuphoto_descr ) ) );
            }
		
	}

	@Override
    protected void onStop() {
	    super.onStop();
        
        }
	
	/**
	 * Shows the spinner, then loads the image 100 ms later on the main thread; the load call
	 * receives the spinner so it can be hidden.
	 */
	@Override
    protected void onStart() {
	    super.onStart();
        
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
	    
	    Handler handler= new Handler();
	    
	    handler.postDelayed( 
	    new Runnable() { public void run() {
		    PhotoHelper.loadImage( activity, fullFilePath,
		    		(ImageView) findViewById( R.id.imageView1 ), 
		    		findViewById(R.id.running_circle_progress_rl) );

		    ((ZoomImageView) activity.findViewById(R.id.imageView1))
		    .setMaxZoom(10.0F);
	    
	    }
	    },
	    100
	    );

	}

}
