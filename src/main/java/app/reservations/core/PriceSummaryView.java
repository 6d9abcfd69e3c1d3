/*
 * Fills five price TextViews: total, discount with its percentage of the total, advance, remaining
 * amount and deposit. Each amount is blanked when zero. Otherwise it is shown without decimals
 * when whole, with two decimals when not, followed by the currency.
 */
package app.reservations.core;

import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

public class PriceSummaryView {

    public void updatePriceLabels(TableLayout contentView, String currencyValue,
                                  double priceTotalD, double priceDiscountD,
                                  double priceAdvanceD, double priceDepositD) {
        String posVal = "    ";
        String currencyStr = " " + currencyValue;
        String percentageStr = "( %.1f%% )";
        String percentage0Str = "( %.0f%% )";
        String numberStr = "%.2f";
        String number0Str = "%.0f";
        // Both formats begin with four spaces and put " %s" before currencyStr, which itself
        // starts with a space. So 120.0 with currency EUR becomes "    120  EUR", and 12.5 becomes
        // "    12.50  EUR". String.format uses the default locale, so the decimal separator
        // follows that locale.
        String formatSpaceNumberAndCurrencyWithZeroFractionLength = posVal + number0Str + " %s";
        String formatSpaceNumberAndCurrencyWithFraction2 = posVal + numberStr + " %s";
        String priceFormatStr = (!(((priceTotalD % 1) == 0)) ? formatSpaceNumberAndCurrencyWithFraction2 :
                formatSpaceNumberAndCurrencyWithZeroFractionLength);
        double discountPercentage = 0;
        String discountFormatStr = null;
        if (priceTotalD == 0) {
            ((TextView) contentView.findViewById(R.id.total_price_tv)).setText("");
        } else {
            ((TextView) contentView.findViewById(R.id.total_price_tv))
                    .setText(String.format(priceFormatStr, priceTotalD, currencyStr));
        }
        if (priceDiscountD != 0) {
            // Example: a discount of 30 on a total of 120 gives 25, shown as "( 25% )"; 10 of 30
            // gives 33.33…, shown as "( 33.3% )". A total of 0 with a positive discount gives
            // infinity, which the cap turns into 100.
            discountPercentage = priceDiscountD * 100 / priceTotalD;
            if (discountPercentage > 100) { discountPercentage = 100; }
            String discPercLine = "";
            if (!((discountPercentage % 1) == 0)) {
                discPercLine = String.format(percentageStr, discountPercentage);
            } else {
                discPercLine = String.format(percentage0Str, discountPercentage);
            }
            discountFormatStr = (!((priceDiscountD % 1) == 0) ?
                    formatSpaceNumberAndCurrencyWithFraction2 :
                    formatSpaceNumberAndCurrencyWithZeroFractionLength);
            discountFormatStr = discPercLine + String.format(discountFormatStr, priceDiscountD, currencyStr);
            ((TextView) contentView.findViewById(R.id.pay_discount_tv)).setText(discountFormatStr);
        } else {
            ((TextView) contentView.findViewById(R.id.pay_discount_tv)).setText("");
        }
        if (priceAdvanceD == 0) {
            ((TextView) contentView.findViewById(R.id.pay_advance_tv)).setText("");
        } else {
            priceFormatStr =
                    (!((priceAdvanceD % 1) == 0) ? formatSpaceNumberAndCurrencyWithFraction2 :
                            formatSpaceNumberAndCurrencyWithZeroFractionLength);
            ((TextView) contentView.findViewById(R.id.pay_advance_tv))
                    .setText(String.format(priceFormatStr, priceAdvanceD, currencyStr));
        }
        // Remaining amount: total 120, discount 30 and advance 50 leave 40. The deposit is shown
        // separately and is not subtracted.
        double priceTotalMinusAD = priceTotalD - priceDiscountD - priceAdvanceD;
        if (priceTotalMinusAD == 0) {
            ((TextView) contentView.findViewById(R.id.pay_rest_tv)).setText("");
        } else {
            priceFormatStr =
                    (!((priceTotalMinusAD % 1) == 0) ? formatSpaceNumberAndCurrencyWithFraction2 :
                            formatSpaceNumberAndCurrencyWithZeroFractionLength);
            ((TextView) contentView.findViewById(R.id.pay_rest_tv))
                    .setText(String.format(priceFormatStr, priceTotalMinusAD, currencyStr));
        }
        if (priceDepositD == 0) {
            ((TextView) contentView.findViewById(R.id.pay_deposit_tv)).setText("");
        } else {
            priceFormatStr =
                    (!((priceDepositD % 1) == 0) ? formatSpaceNumberAndCurrencyWithFraction2 :
                            formatSpaceNumberAndCurrencyWithZeroFractionLength);
            ((TextView) contentView.findViewById(R.id.pay_deposit_tv))
                    .setText(String.format(priceFormatStr, priceDepositD, currencyStr));
        }
    }
}
