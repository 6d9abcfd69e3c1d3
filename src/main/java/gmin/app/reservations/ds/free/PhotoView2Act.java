/*
 * Shows one image file, whose path comes from the "ifp" extra, in a zoomable view. onCreate stores
 * the path and shows the file name as the title when the file is readable and not a directory.
 * onStart shows the spinner and, 100 ms later, loads the file with Picasso and sets the maximum
 * zoom to 10. The Picasso callback hides the spinner on success and on error alike.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.reservations.core.ThemeUtils;

public class PhotoView2Act extends Activity {

	Activity activity= this;
	
	private String filePath= null;

	public static void loadImage( Context ctx, String filePath, ImageView imageView, final View progrBar ) {

		Picasso.with( ctx ).load( "file:///"+filePath ).fit().memoryPolicy( MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE ).into( imageView, new Callback() {
	        @Override
	        public void onSuccess() {
		        progrBar.setVisibility( View.GONE ); 
	         }
	        
	        @Override
	        public void onError() {
		        progrBar.setVisibility( View.GONE ); 
	        }
			});
		
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
	    super.onCreate( savedInstanceState );

	    ThemeUtils.applyTheme(activity);
	    this.requestWindowFeature( Window.FEATURE_NO_TITLE);
	    
	    setContentView( R.layout.act_photo_viewer );
	    activity.findViewById( R.id.info_views_ll ).setVisibility( View.GONE );

	    // The path is taken only when the extra is present and not empty; otherwise filePath stays
	    // null.
	    if ( getIntent().hasExtra( "ifp" ) && getIntent().getStringExtra( "ifp" )!= null &&
	    		!getIntent().getStringExtra( "ifp" ).isEmpty() ) {

	    filePath= getIntent().getStringExtra("ifp");

    	File f= new File( filePath );
	    // An unreadable path or a directory leaves the title unset.
	    if ( f.canRead() && !f.isDirectory() ) {
        ((TextView) findViewById( R.id.title_tv )).setText(
                f.getName() );
	    }
	    }
	    
	    findViewById( R.id.ok_btn ).setOnClickListener(
	            new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    finish();
	                }
	        }
	      );

	  }

	@Override
	protected void onDestroy() {

		super.onDestroy();
	  
	}	  

	@Override
	protected void onResume() {
	  
		super.onResume();
		
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
	    
	    Handler handler= new Handler();
	    
	    // The Handler is created in onStart on the main thread, so the load runs there 100 ms
	    // later.
	    handler.postDelayed( 
	    new Runnable() { public void run() {
		    PhotoView2Act.loadImage( activity, filePath,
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
