/*
 * Turns a reservation's service spec string into priced rows for display. buildPriceList parses
 * the spec into ServiceItem entries and loads each service's stored values. It picks a multiplier
 * from the charge type and prices the service either per visitor, with adults at full price and
 * children at a discount, or as a single unit. It writes a text breakdown for each service. Each
 * service that has stored values adds a ReservationRecord, and if any were added, a total row
 * tagged with marker comes last.
 */
package app.reservations.core;

import android.content.ContentValues;
import android.content.Context;

import app.reservations.model.ServiceItem;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.List;

public class PriceListBuilder {

    /**
     * Name of the closing total row, which has service id -1, so callers can tell it apart from
     * service rows.
     */
    public final String marker="S00R00U00N";

    private void checkList(ArrayList<ReservationRecord> list){

        for(ReservationRecord r: list){
        }
    }

    public ArrayList<ReservationRecord> buildPriceList(Context context, DatabaseHelper db, String spec, int userdays, int useradults, int userchildren){

        ArrayList<ReservationRecord> list=new ArrayList<ReservationRecord>();
        boolean addTotal=false;
        double totalSum=0.0;
        // Currency is the first token of the configured payment units, split on comma or space,
        // with a leading space; for example "EUR, USD" gives " EUR".
        String _currency=" "+ SettingsStore.readConfigValue(context,context.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        List<ServiceItem> specs= ReservationRepository.parseReminderSpecs(spec);
        for(ServiceItem s:specs){
            ContentValues cv = ServiceDao.loadServiceValues(s.getServiceId(),context,db);
            // Services with no stored values are skipped and add nothing to the total.
            if(cv!=null && cv.size()>0){
                // A spec price of -1 means the service's stored price is used.
                double price = (s.getPrice()!=-1)?s.getPrice():cv.getAsDouble(context.getString(R.string.tc_srvc_price));
                int child_discount=cv.getAsInteger(context.getString(R.string.tc_srvc_child_discount));
                boolean perVisitor=-9994==cv.getAsInteger(context.getString(R.string.tc_srvc_charge_per)); // -9994 visitor
                int pr_discount_child=child_discount;
                double multiplier=1;
                double totalPrice = 0.0;
                // Charge type -9997 multiplies by the number of days and -9996 by the spec's
                // count; every other type keeps a multiplier of 1.
                switch(cv.getAsInteger(context.getString(R.string.tc_srvc_charge_type))){
                    case -9997: multiplier = (double)userdays; break;
                    case -9996: multiplier = (double)s.getCount(); break;
                    case -9999:
                    case -9998:
                    default:
                        break;
                }
                // For example, price 50 with a 20 % child discount gives 40.0. The format drops
                // decimals for whole values and shows two otherwise.
                double pr_child = (100.0-pr_discount_child)/100.0*price;
                String pr_child_fmt = (pr_child%1!=0)?"%.2f":"%.0f";
                // The multiplier is a double, so the text starts like "( 3.0".
                String option_string="( "+multiplier;
                if(-9997==cv.getAsInteger(context.getString(R.string.tc_srvc_charge_type))){
                    option_string+=" "+((userdays==1)?context.getString(R.string.text_dayUnit_day):context.getString(R.string.text_dayUnit_days));
                }
                String aString="";
                String cString="";
                // Quantity stored with the record
                double quantity;
                if(perVisitor){
                    // For example, a multiplier of 3 with 2 adults and 1 child stores quantity 9.
                    if(useradults+userchildren>0)
                        quantity=multiplier*(useradults+userchildren);
                    else
                        quantity=0.0;
                    if(useradults>0){
                        aString = price+_currency + " * " + multiplier;
                        // For example, price 50 for 3 days with 2 adults and 1 child at 20 % off
                        // gives 50*3*2 + 40*3*1 = 420.
                        totalPrice += price*multiplier*useradults;
                        option_string +=" / "+useradults+" "+context.getString(R.string.text_AdultsC).replace(":","").toLowerCase();
                        aString+=" * "+useradults;
                    }
                    if(userchildren>0){
                        cString = String.format(pr_child_fmt,pr_child)+_currency + " * " + multiplier;
                        totalPrice += pr_child*multiplier*userchildren;
                        option_string +=" / "+userchildren+" "+context.getString(R.string.text_ChildrenC).replace(":","").toLowerCase();
                        cString+=" * "+userchildren;
                    }
                } else {
                    // Per-unit pricing ignores visitor counts: total = price * multiplier.
                    aString = price+_currency + " * " + multiplier;
                    totalPrice += price * multiplier;
                    quantity = multiplier;
                }
                option_string +=" )";
                totalSum+=totalPrice;
                String rent_option=option_string;
                String totalPrice_fmt = (totalPrice%1!=0)?"%.2f":"%.0f";
                // With children priced, the breakdown shows only the child part when there are no
                // adults, and joins the adult and child parts with "+" otherwise.
                if(userchildren>0 && perVisitor){
                    if(useradults==0) {
                        rent_option+= "\n"+cString+" = "+String.format(totalPrice_fmt,totalPrice)+" "+_currency;
                    } else {
                        rent_option+= "\n"+aString+" + "+cString+" = "+String.format(totalPrice_fmt,totalPrice)+" "+_currency;
                    }
                } else {
                    // A per-visitor service with no adults and no children leaves aString empty,
                    // so only the option text appears and its total is 0.
                    if(!aString.isEmpty()) {
                        rent_option+= "\n"+aString+" = "+String.format(totalPrice_fmt,totalPrice)+" "+_currency;
                    }
                }

                // Quantity is truncated to an int when the row is stored.
                list.add(new ReservationRecord(cv.getAsString(context.getString(R.string.tc_srvc_name)), rent_option, totalPrice, s.getServiceId(), (int)quantity));
                addTotal=true;
            }
        }
        // The total row is three spaces and then the summed price with the currency.
        if(addTotal) {
            String rent_option = "   ";
            String totalPrice_fmt = (totalSum%1!=0)?"%.2f":"%.0f";
            rent_option += String.format(totalPrice_fmt,totalSum)+_currency;
            list.add(new ReservationRecord(marker, rent_option, totalSum, -1, 1));
        }
        checkList(list);
        return list;
    }
}
