/*
 * Shows a popup list of choices for one of several settings, picked by an integer dialog type.
 * showItemDialog inflates one shared layout that holds the lists, hides them, and reveals the one
 * matching the type. It then wires every Button child of that list so a tap dismisses the popup
 * and calls notifyClick. notifyClick posts a Message to the caller's callback with the tapped view
 * id in arg1 and the button text in obj, so the caller works out the chosen value from the id.
 */
package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.ds.free.R;

import ui.PopupDialog;

// Dialogs showing a list of items to select from.
public class ItemDialogs {

    /**
     * Codes passed as dialogType, each picking one list in common_list_dialog. typeChargeTypeOhdn
     * and typeChargePerHour share a list, as do typeRsvDuration and typeRsvDurationAuto.
     */
    public static int typeCalTimeslot = 1, typeRsvDuration = 2, typeRsvDurationAuto = 3, typeDeleteAfter = 4,
            typeRsvButtonText = 5, typeNumOfWeeks = 6, typeChargeTypeOhdn = 7, typeChargePerHour = 8,
            typeGroupMessageMode=9, typeChargePerRp=10, typeResourceChargeDs=11, typeResourceChargeDds=12,
            typeCpResourceData=13, typeResourceColorMenu=14, typeWebCalLabelType=15;


    /**
     * obj defaults to an empty string so the receiver always gets a String, even for views that
     * are not Buttons. The message is handled later on the calling thread's looper.
     */
    public static boolean notifyClick(final View view, Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message message = new Message();

        message.arg1 = view.getId();

        message.obj = "";
        if (view instanceof Button)
            message.obj = ((Button)view).getText().toString();

        handler.sendMessage(message );
        return true;
    }

    public static void showItemDialog(final Activity activity, View anchorView, final String dialogTitle, int dialogType, final Handler.Callback callback) {

        final PopupDialog dlg = new PopupDialog();
        dlg.create(activity, R.layout.common_list_dialog );
        View view = dlg.getContentView();
        final PopupWindow popup = dlg.getPopupWindow();

        dlg.setTitle(dialogTitle );

        // Hide all lists first

        view.findViewById(R.id.items_list_calTimeslot).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_rsvDur).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_deleteAfter).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_rsvBtnText).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_numOfWeeks).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_chargeTypeOHDN).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_chargePerRP).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_resourceCharge_ds).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_resourceCharge_dds).setVisibility(View.GONE);
        view.findViewById(R.id.cp_resource_data).setVisibility(View.GONE);
        view.findViewById(R.id.items_list_webCalLabelType).setVisibility(View.GONE);

        // Picks the list for dialogType. An unknown type returns without showing anything, and so
        // does a list id that is absent from the layout (null).
        LinearLayout listToShow=null;
        if( dialogType==typeCalTimeslot )
            listToShow =  (LinearLayout) view.findViewById( R.id.items_list_calTimeslot );
        else if( dialogType==typeRsvDuration ){
            listToShow =  (LinearLayout) view.findViewById( R.id.items_list_rsvDur );
        } else if( dialogType==typeRsvDurationAuto ){
            listToShow =  (LinearLayout) view.findViewById( R.id.items_list_rsvDur );
            // The auto type reuses the duration list but hides its btn_rsvDur_auto_ll row.
            view.findViewById( R.id.btn_rsvDur_auto_ll ).setVisibility( View.GONE );
        } else if( dialogType==typeDeleteAfter ){
            listToShow =  (LinearLayout) view.findViewById( R.id.items_list_deleteAfter );
        } else if( dialogType==typeRsvButtonText ) {
            listToShow = (LinearLayout) view.findViewById(R.id.items_list_rsvBtnText);
        } else if( dialogType==typeNumOfWeeks ) {
            listToShow = (LinearLayout) view.findViewById(R.id.items_list_numOfWeeks);
        } else if( dialogType==typeChargeTypeOhdn || dialogType==typeChargePerHour ) {
            listToShow = (LinearLayout) view.findViewById(R.id.items_list_chargeTypeOHDN);
            // For typeChargeTypeOhdn the per-hour button and its separator are hidden.
            // typeChargePerHour shows the full list.
            if( dialogType==typeChargeTypeOhdn ){
                view.findViewById(R.id.btn_chargePerHour).setVisibility(View.GONE);
                view.findViewById(R.id.btn_cphourSepLine).setVisibility(View.GONE);
            }
        } else if( dialogType==typeChargePerRp) {
            listToShow = (LinearLayout) view.findViewById(R.id.items_list_chargePerRP);
        } else if( dialogType==typeGroupMessageMode){
            listToShow = (LinearLayout) view.findViewById( R.id.items_list_grpmsg_mode);
        } else if( dialogType==typeResourceChargeDs){
            listToShow = (LinearLayout) view.findViewById( R.id.items_list_resourceCharge_ds);
        } else if( dialogType==typeResourceChargeDds){
            listToShow = (LinearLayout) view.findViewById( R.id.items_list_resourceCharge_dds);
        } else if( dialogType==typeCpResourceData){
            listToShow = (LinearLayout) view.findViewById( R.id.cp_resource_data);
        } else if( dialogType==typeResourceColorMenu){
            listToShow = (LinearLayout) view.findViewById( R.id.resource_color_menu);
        }  else if( dialogType==typeWebCalLabelType ){
            listToShow = (LinearLayout) view.findViewById( R.id.items_list_webCalLabelType);
        } else
            return;

        // Show proper list
        if( listToShow == null)
            return;
        listToShow.setVisibility(View.VISIBLE);


        // Only plain typeRsvDuration gets a handler on the auto row. A tap dismisses the popup and
        // reports the row's id, like the list buttons.
        if( dialogType==typeRsvDuration ){
            view.findViewById( R.id.btn_rsvDur_auto_ll ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    popup.dismiss();
                    notifyClick(v, callback);
                }
            } );
        }

        // Set click handler for all options
        for(int i=0;i<listToShow.getChildCount();i++){

            // Only direct Button children get a handler, so other views in the list stay inert.
            // The popup is dismissed first, so the callback runs with it already gone.
            if (listToShow.getChildAt(i) instanceof Button) {
                listToShow.getChildAt(i).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        popup.dismiss();

                        notifyClick(view, callback);

                    } // onClick

                }); // OnClick
            }
        }

        // The current theme index from ThemeUtils is passed, along with anchorView, to show the
        // popup.
        int displayTheme = ThemeUtils.getThemeIndex( activity );
        dlg.show(activity, anchorView, displayTheme);


    } // showItemDialog

}
