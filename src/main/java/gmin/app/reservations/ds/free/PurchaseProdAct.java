/*
 * Shows the in-app products with either their price or the date until which a purchase stays
 * current, and lets the user buy a product through the Google Play Billing client. onCreate builds
 * the billing client and registers the state listener; when that listener gets a zero result,
 * queryProducts fetches product details and, inside that callback, the purchase history. It then
 * acknowledges each history entry and sends a local broadcast. The receiver from onCreate answers
 * the broadcast with refreshSkuList, which pairs each product with a history record and posts
 * addSkuRow for it. The static lists and load flags carry data between these callbacks, and a
 * five-second timer restarts the activity if no list has been drawn by then.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.reservations.core.ExpiryTracker;
import app.reservations.core.ThemeUtils;
import net.NetworkState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The order of requesting Billing params is such:
 * 		initial setup of Billing library setting observer for purchases
 *		then, List<SkuDetails> (for prices) 
 *		then, List<PurchaseHistoryRecord> (for previous purchases)
 */

public class PurchaseProdAct extends Activity {
	/**
	 * Created in onCreate on the main thread, so work posted here from billing callbacks touches
	 * views on the UI thread.
	 */
	private  Handler uiHandler;
	/**
	 * startReloadTimer sets this to the current time and refreshSkuList resets it to 0; a non-zero
	 * value when the timer ends means no list was drawn yet.
	 */
	private long lastRequestTime = 0L;
	private CountDownTimer reloadTimer;
	
	/**
	 * Each row increments this and gives the result to its basket button, so the row's LEFT_OF
	 * rule can point at that button; ids start at 2019.
	 */
	private int viewIdCounter = 2018;
			
	private  IntentFilter purchaseFilter;
	private  BroadcastReceiver purchaseReceiver;
	private  LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so these survive into the next instance of the activity; queryProducts clears them
	 * and the billing callbacks replace them.
	 */
	private static List<SkuDetails> skuDetailsList;
	private static List<PurchaseHistoryRecord> purchaseHistoryList;
	/**
	 * Both are reset by queryProducts, and the broadcast that draws the list is sent only once
	 * historyLoaded is set and pricesLoaded is already true.
	 */
	private static boolean pricesLoaded;
	private static boolean historyLoaded;
	
	private BillingClient billingClient;
			
	/**
	 * Builds one row: a tinted RelativeLayout holding a vertical text column on the left and a
	 * basket button on the right, appended to sku_list. If a purchase record exists and
	 * ExpiryTracker says it has not expired, the row shows the date text, the button is disabled
	 * and has no listener, and the time is stored. Otherwise it shows the price and the button
	 * starts a billing flow. It adds views, so callers post it to uiHandler.
	 */
	private synchronized void addSkuRow(final SkuDetails detail, final String sku, PurchaseHistoryRecord purchase) {

		detail.c();
		final TextView rowTitle = new TextView(getApplicationContext());
		ThemeUtils.setTextStyle(getApplicationContext(),rowTitle,  R.style.dataForm_labelStyle);
		rowTitle.setTextColor(ThemeUtils.getThemeColor(this, R.attr.textWhiteColor));
		rowTitle.setText(detail.a() );
		
		final TextView rowPrice = new TextView(getApplicationContext());
		ThemeUtils.setTextStyle(getApplicationContext(),rowPrice,  R.style.dataForm_labelStyle);
		rowPrice.setTextColor(ThemeUtils.getThemeColor(this, R.attr.textBlueColor));
		rowPrice.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));	
		rowPrice.setText(getString(R.string.text_PriceC) + "  " + detail.b() );
		
		String dateStr = "";
		if(purchase != null) {
			// The date text is filled only when a record exists; the date view is added only in
			// that case anyway.
			dateStr = ExpiryTracker.formatExpiry(this,  sku, purchase.b());
		} 
		final TextView rowPurchaseDate = new TextView(getApplicationContext());
		ThemeUtils.setTextStyle(getApplicationContext(),rowPurchaseDate,  R.style.dataForm_labelStyle);
		rowPurchaseDate.setTextColor(ThemeUtils.getThemeColor(this, R.attr.textGreenColor));
		rowPurchaseDate.setText(getString(R.string.text_ToDateC) + "  " + dateStr);
		rowPurchaseDate.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));	
		
		 // Incremented before setId so every row's button gets a new id, which the LEFT_OF rule
		 // below refers to.
		 viewIdCounter++;
		final ImageButton basketImgBtn = new ImageButton(getApplicationContext()); 
		basketImgBtn.setId(viewIdCounter);
		// Theme indexes below 4 use one basket icon, and 4 and above use the other.
		if( ThemeUtils.getThemeIndex(this) < 4 ) {
			basketImgBtn.setImageResource(R.drawable.ic_shop_basket);
		} else {
			basketImgBtn.setImageResource(R.drawable.ic_shop_basket_thl);
		}
		basketImgBtn.setBackgroundResource(ThemeUtils.getThemeResourceId(this, R.attr.actFotterBtnBg));
		basketImgBtn.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));	
				
		final ExpiryTracker expiryTracker = new ExpiryTracker();
		// This is the same expiry test as the layout step below, so the click listener is attached
		// exactly when the price is shown.
		if((purchase == null) 
				|| expiryTracker.isExpired(sku ,purchase.b())  ) {			
			basketImgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 BillingFlowParams flowParams = BillingFlowParams.a().b(detail).a();
					
					// Launch the billing flow		
					 BillingResult billingResult =   billingClient.b(PurchaseProdAct.this, flowParams);
			         billingResult.b();
				}
			});
		}
				
		ViewGroup.MarginLayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,     LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		LinearLayout rowLinearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams layoutParams =   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,     LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLinearLayout.setLayoutParams(layoutParams);
		rowLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		final RelativeLayout fadedGreenTopLayout = new RelativeLayout(getApplicationContext());
		// ARGB value with alpha 0x44 over grey, so the row background is a translucent grey.
		fadedGreenTopLayout.setBackgroundColor(0x44aaaaaa);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fadedGreenTopLayout.setLayoutParams(topLayoutParams);
		fadedGreenTopLayout.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
		
		
		// Put layout rules into title and price
		RelativeLayout.LayoutParams rowDetailsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rowDetailsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);  	
		rowDetailsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);  
		// Refers to the id just given to this row's button, so the text column stays to the
		// button's left instead of running under it.
		rowDetailsLayoutParams.addRule(RelativeLayout.LEFT_OF , viewIdCounter);
		
		// Put layout rules into image button
		RelativeLayout.LayoutParams rowButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rowButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  	
		rowButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);  
								
		rowLinearLayout.addView(rowTitle, layoutParams);
		if((purchase != null) && ! expiryTracker.isExpired(sku ,purchase.b()) ) {
			rowLinearLayout.addView(rowPurchaseDate, layoutParams);
			basketImgBtn.setEnabled(false);
			// The sku code is the preference key, so each current purchase overwrites that
			// product's stored time every time the row is drawn.
			savePurchaseTime(sku, purchase.b() );
		} else {
			rowLinearLayout.addView(rowPrice, layoutParams);
		}
		
		fadedGreenTopLayout.addView(rowLinearLayout, rowDetailsLayoutParams);
		fadedGreenTopLayout.addView(basketImgBtn, rowButtonLayoutParams);
		
		((LinearLayout)findViewById(R.id.sku_list)).addView(fadedGreenTopLayout, rowLayoutParams);
	}
	
	/**
	 * The action string matches purchaseFilter from onCreate, so this broadcast is what triggers
	 * refreshSkuList. The null check skips calls made before onCreate has set the manager.
	 */
	private void broadcastUpdate() {
		if(localBroadcastManager != null) {
    		
			Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(getPackageName() + ".pu");
			
    		localBroadcastManager.sendBroadcast(intentToBroadcast);
    	}
	}
	
	
	/**
	 * Runs from the broadcast receiver. For each SkuDetails it takes the first history record
	 * whose every string from e() equals detail.c(); a record whose e() yields no strings also
	 * counts as a match. Both static lists must be non-null here. It posts one addSkuRow per
	 * product in list order, then hides the progress overlay and disarms the reload timer.
	 */
	private synchronized void refreshSkuList() {
			
		Calendar purchaseCal = Calendar.getInstance();	
		ExpiryTracker expiryTracker = new ExpiryTracker();
		
		for (final SkuDetails detail : skuDetailsList) {			
			PurchaseHistoryRecord matchedHistory = null;		
			for(int i = 0; i < purchaseHistoryList.size(); i++) {
				boolean differentSku = false;
				for( String sku : purchaseHistoryList.get(i).e() ) {
					if( ! sku.equals(detail.c()) ) {
						differentSku = true;
					}
				}
				if( ! differentSku ) {
					matchedHistory = purchaseHistoryList.get(i);
					purchaseCal.setTimeInMillis(purchaseHistoryList.get(i).b());
					purchaseCal.setTimeInMillis(matchedHistory.b());
					break;
				}				
			}
				// Copied to a final local so the posted Runnable can capture this iteration's
				// match.
				final PurchaseHistoryRecord purchase = matchedHistory;
						uiHandler.post(new Runnable() {
						public void run() {
							addSkuRow(detail,  detail.c(), purchase);
						}
					});
		}
		
		// Posted after every row Runnable on the same handler, so the progress overlay is hidden
		// only after the rows are added.
		PurchaseProdAct.this.uiHandler.post(new Runnable() {
			public synchronized void run() {			
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);			
			}
		});
		// Clearing the timestamp and cancelling the timer keep onFinish from clicking reload once
		// the list is shown.
		lastRequestTime = 0L;	
		if(reloadTimer != null) {
			try{
				reloadTimer.cancel();
			} catch(Exception e){}
		}
	}
	
	
	/**
	 * Empties the list and shows progress, then stops with a no-network message when
	 * getConnectionType returns 0. Otherwise it resets the flags and lists and requests details
	 * for every ExpiryTracker key as "inapp". The history request is issued from inside the
	 * details callback, so history is fetched only after details arrive. It is called when the
	 * state listener gets a zero result and after purchase updates.
	 */
	private synchronized void queryProducts() {
			
		uiHandler.post(new Runnable() {
			public synchronized void run() {			
				((LinearLayout)findViewById(R.id.sku_list)).removeAllViews();			
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);			
			}
		});
		
		if (NetworkState.getConnectionType(this) == 0) {
			uiHandler.post(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
					((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
				}
			});					
		} else {			
			uiHandler.post(new Runnable() { 
				public void run() {
					((TextView)findViewById(R.id.progress_spinner_tv)).setText("");
					((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
					findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
				}});		
		
			// Reset before the new request so flags left over from an earlier load cannot trigger
			// a broadcast for this one.
			pricesLoaded = false;
			historyLoaded = false;
			
			if(skuDetailsList != null) {
				skuDetailsList.clear();
			}
			if(purchaseHistoryList != null) {
				purchaseHistoryList.clear();
			}
			
			// step 1: product ids to query
			final List<String> skuList = new ExpiryTracker().getAllKeys();
			SkuDetailsParams.Builder  params =  SkuDetailsParams.c();
			 params.b(skuList).c("inapp");
		
			 // step 2: Get prices from Google Billing API
			 billingClient.f(params.a(),
				     new g1.i_2() {
				         @Override
				         public void a(BillingResult billingResult,
				                                         List<SkuDetails> skuDetailsList) {						
							   // The callback parameter shadows the static field, so the class
							   // name is needed to assign the field.
							   PurchaseProdAct.skuDetailsList = skuDetailsList;
							   if (skuDetailsList != null) { 
								   for (SkuDetails detail : skuDetailsList) {
								   }
							   }
							   // Set before the history request starts, so the check before
							   // broadcasting sees it.
							   pricesLoaded = true;
							   	// step 3: Get history of purchases to determine expiry date
								  billingClient.d("inapp", 
									new g1.f_2() {
									@Override
									public void a(BillingResult billingResult, 
													List<PurchaseHistoryRecord> purchasesList) {

										// A b() of -1, 2 or -3 takes the else branch, which hides
										// progress and shows the server-problem dialog; any other
										// value keeps the history.
										if((billingResult.b() != -1) 
												&& (billingResult.b() != 2)
												&& (billingResult.b() != -3)
												) {								
											// A null list becomes an empty one, so the loop below
											// and refreshSkuList can iterate it.
											if(purchasesList == null) {
												PurchaseProdAct.purchaseHistoryList = new ArrayList<PurchaseHistoryRecord>();
											} else {
												PurchaseProdAct.purchaseHistoryList = purchasesList;
											}
										   	if((purchasesList != null) && (! purchasesList.isEmpty())) {
											}
											// Every string from e() of every record gets its own
											// acknowledge call with that record's c() and b(), so
											// this repeats on each load.
											for (PurchaseHistoryRecord purchase : PurchaseProdAct.purchaseHistoryList) { 
											for( String sku : purchase.e() ) {
										     	acknowledgePurchase(purchase.c(), sku, purchase.b()  ); 
												}
										    }
										   	PurchaseProdAct.historyLoaded = true;
										   	if(pricesLoaded ) {
			    								broadcastUpdate();
			    							}
										} else {		
											PurchaseProdAct.this.uiHandler.post(new Runnable() {
												public synchronized void run() {			
													findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);			
												}
											});
											ThemeUtils.showMessageDialog(PurchaseProdAct.this, getString(R.string.text_ServerProblem_TryLater));
										}
									}
								  }); 		
				         }         					
				     });
		}
	}
	
	/**
	 * Writes one long into the shared-preferences file named after the package; commit writes
	 * synchronously. Callers pass the sku code as the key, so each product keeps one value, and a
	 * later write replaces it.
	 */
	private  synchronized void savePurchaseTime(
			  final String purchaseToken, final long purchaseTime) {
		SharedPreferences.Editor editor = getSharedPreferences(
				getPackageName(), MODE_PRIVATE).edit();
		editor.putLong(purchaseToken, purchaseTime);
		editor.commit();
	}
	
	/**
	 * Only a() does work: a zero b() starts queryProducts. b() is left empty.
	 */
	private final g1.b_2 billingStateListener = new g1.b_2() {
		
        @Override
        public void a(BillingResult billingResult) {
            if (billingResult.b() == 0) {
                // The BillingClient is ready.
            	queryProducts();
            }
        }
        @Override
        public void b() {
        }
    };
    
    /**
     * On a zero b() with a non-null list, each string from e() of each purchase is acknowledged,
     * then queryProducts redraws the rows with the new history. Any other result is ignored.
     */
    private final g1.h_2 purchasesUpdatedListener =   new g1.h_2() {
	    @Override
	    public void a(BillingResult billingResult, List<Purchase> purchases) {
	        if ( (billingResult.b() == 0)
	                && (purchases != null)) {
	            for (Purchase purchase : purchases) {
	               	for(String sku : purchase.e() ) {
	               		acknowledgePurchase(purchase.c(), sku, purchase.b()  );
	               	}
	            }  
	            queryProducts();
	        } else {
	            billingResult.b();
	        }
	    }
	};
	
    /**
     * Returns at once without a client. After a zero b() in the reply, the time is stored under
     * skuCode only when the code is non-empty and ExpiryTracker says it has not expired. An
     * expired entry, or one with a null or empty code, is acknowledged but not recorded.
     */
    synchronized void acknowledgePurchase(final String purchaseToken,
            final String skuCode, final long purchaseTime) {
    	 if(billingClient == null ) {
    		 return;
    	 }
    	g1.c_2 acknowledgePurchaseParams = g1.c_2.b()
                .b(purchaseToken)
                .a();
    	g1.d_2 billingListener = new g1.d_2() {
	                @Override
	                public void a(BillingResult billingResult, String token) {
	                    if (billingResult.b() == 0) {
							ExpiryTracker expiryTracker = new ExpiryTracker();
							if((skuCode != null) && ! skuCode.isEmpty()) {
								 if( ! expiryTracker.isExpired(skuCode,purchaseTime) ) {
									 savePurchaseTime(skuCode,purchaseTime);
								 }
							 }
	                    }
	                }
            };
        billingClient.a(acknowledgePurchaseParams, billingListener);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);     
    }
        
    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	
		ThemeUtils.applyTheme(this);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchases_act);
		
		uiHandler = new Handler();		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		purchaseFilter = new IntentFilter(getPackageName() + ".pu");
		purchaseReceiver =   new BroadcastReceiver() {				
			@Override
			public void onReceive(Context arg0, Intent arg1) {				
				refreshSkuList();
			}
		};
		// Registered before the billing client is created, so the first broadcast from
		// queryProducts finds the receiver.
		localBroadcastManager.registerReceiver(purchaseReceiver, purchaseFilter);
		
		findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// After 300 ms this finishes the activity and starts a fresh instance with "rst"
				// set to 1. Passing 0, 0 to overridePendingTransition removes the switch
				// animation, so the reload looks like an in-place refresh.
				new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	PurchaseProdAct.this.setResult(Activity.RESULT_OK);
		        		finish();
		        		
		        		Intent intentForPutResult = new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass());
		    			intentForPutResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			intentForPutResult.putExtra("rst",	1);
		    			
		    			PurchaseProdAct.this.startActivity(intentForPutResult);
		    			PurchaseProdAct.this.overridePendingTransition(0, 0);	
		            }
		        }, 300);
			}
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// purchasesUpdatedListener is passed in here, and the state listener given to g() below is
		// what calls queryProducts.
		billingClient =
	            BillingClient.c(this)
	                    .c(purchasesUpdatedListener)
	                    .b()
	                    .a();
		
		billingClient.g(billingStateListener);
		    
		final    g1.g_2 purchasesResponseListener = new g1.g_2() {
		    @Override
		    public void a(BillingResult responseCode, List<Purchase> purchases) {
		    }
		};
		// query pending in-app purchases
		billingClient.e("inapp", purchasesResponseListener);
		
		// Started last, so the five seconds count from the end of setup.
		startReloadTimer();
	}
    
    /**
     * Counts down 5000 ms in 1000 ms ticks. If refreshSkuList has not cleared lastRequestTime by
     * then, onFinish clicks reload. Example: started at time t with no broadcast by t+5 s, the
     * reload fires at t+5 s and the new instance starts about 300 ms later.
     */
    private void startReloadTimer() {
    	lastRequestTime = System.currentTimeMillis();
    	reloadTimer = new CountDownTimer(5000, 1000) {
    	     @Override
    	     public void onTick(long millisUntilFinished) {
    	         // not used
    	     }
    	     @Override
    	     public void onFinish() {
    	    	 if(lastRequestTime != 0L) {
    	    		 // reload mechanics, if called
    	    		 findViewById(R.id.reload_btn).callOnClick();
    	    	 }
    	     }
    	  };
    	  reloadTimer.start();
	}
    
    
    
    /**
     * Cancelling the timer keeps onFinish from clicking reload on a destroyed activity; exceptions
     * from cancel or unregister are ignored.
     */
    @Override
  	protected void onDestroy() {		
  		super.onDestroy();
  		
  		if(reloadTimer != null) {
  			try{
  				reloadTimer.cancel();
  			} catch(Exception e){}
  		}
  		if(purchaseReceiver != null) {
  			try{
  				localBroadcastManager.unregisterReceiver(purchaseReceiver);
  			} catch(Exception e){}
  		}
	}
    
	@Override
	protected void onPause() {		
		super.onPause();				
	}
	
	/**
	 * Rechecks the network on every resume and shows or hides the no-network message; when offline
	 * it also hides the spinner.
	 */
	@Override
	protected void onResume() {		
        super.onResume();  
        
     // query pending in-app purchases
		if(billingClient != null ) {
		    final g1.g_2 purchasesResponseListener = new g1.g_2() {
			    @Override
			    public void a(BillingResult responseCode, List<Purchase> purchases) {
			    }
			};
			billingClient.e("inapp", purchasesResponseListener);
		}
        
		if(NetworkState.getConnectionType(this) == 0) { 
			((TextView)findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_spinner).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.progress_spinner_tv)).setText("");	
			((TextView)findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {		
		super.onStart();				
	}
	
	/**
	 * The timer is cancelled on stop and nothing restarts it on resume, so a stopped activity
	 * never reloads itself.
	 */
	@Override
	protected void onStop() {		
		super.onStop();		
		if(reloadTimer != null) {
			try{
				reloadTimer.cancel();
			} catch(Exception e){}
		}
	}
}
