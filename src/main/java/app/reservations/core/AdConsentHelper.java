package app.reservations.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Evaluates the IAB TCF consent data stored in the default SharedPreferences
 * (purpose consents, vendor consents, vendor and publisher legitimate interests)
 * for vendor ID 755 and builds ad requests accordingly.
 */
public class AdConsentHelper {

    /**
     * Checks if a specific purpose flag is set in a consent string.
     *
     * @param consentString   The consent string to be checked.
     * @param purposeToCheck The purpose to be checked.
     * @return True if the purpose flag is set, false otherwise.
     */
    private boolean isConsentFlagSet(String consentString, int purposeToCheck) {
        // Positions are 1-based: purpose or vendor N is character N-1. A null string, or one
        // shorter than N, counts as not set.
        return !(consentString == null) && consentString.length() >= purposeToCheck && consentString.charAt(purposeToCheck - 1) == '1';
    }

    /**
     * Checks if all purposes in a given list have consent.
     *
     * @param purposeList        The list of purposes to be checked.
     * @param consentString      The consent string.
     * @param canUseConsentFlags Flag indicating whether consent flags can be used.
     * @return True if all purposes have consent and consent flags can be used, false otherwise.
     */
    private boolean allPurposesConsented(List<Integer> purposeList, String consentString, boolean canUseConsentFlags) {
        // The result starts from canUseConsentFlags, so a false flag makes the result false
        // whatever the list holds. An empty list returns the flag as given.
        boolean purposeBasedVendorConsented = canUseConsentFlags;
        for (Integer purpose : purposeList) {
            purposeBasedVendorConsented = purposeBasedVendorConsented && isConsentFlagSet(consentString, purpose);
        }
        return purposeBasedVendorConsented;
    }

    /**
     * Checks if every entry in the list is allowed either by consent or by legitimate interest.
     *
     * @param vendorList         The list of entries to be checked.
     * @param consentString      The consent string.
     * @param legIntString       The legitimate interest string.
     * @param canUseConsentFlags Flag indicating whether consent flags can be used.
     * @param canUseLegIntFlags  Flag indicating whether legitimate interest flags can be used.
     * @return True if every entry in the list has at least one usable flag set, false otherwise.
     */
    private boolean anyVendorConsented(List<Integer> vendorList, String consentString,
                                       String legIntString,
                                       boolean canUseConsentFlags, boolean canUseLegIntFlags) {
        // Every entry must pass, either through legitimate interest or through consent, each path
        // only if its flag allows it. An empty list passes. The loop stops at the first failure.
        boolean everyVendorConsented = true;
        for (Integer vendor : vendorList) {
            boolean vendorFound = canUseLegIntFlags && isConsentFlagSet(legIntString, vendor);
            vendorFound = vendorFound || (canUseConsentFlags && isConsentFlagSet(consentString, vendor));
            everyVendorConsented = everyVendorConsented && vendorFound;
            if (!everyVendorConsented) break;
        }
        return everyVendorConsented;
    }

    /**
     * Consent Set A.
     * Purposes with consent: 1
     * Purposes 2, 7, 9, 10 each with consent or legitimate interest.
     *
     * @param context Application Context.
     * @return True if consent is set to A, false otherwise.
     */
    public boolean hasConsentSetA(Context context) {
        // Implementation for Consent Set A (without ad personalization)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String pc = prefs.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        String vc = prefs.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        String vli = prefs.getString(context.getString(R.string.shPref_iabtcf_vli), "");
        String pli = prefs.getString(context.getString(R.string.shPref_iabtcf_pli), "");

        int googleId = 755;
        // Vendor position 755 is set only if the vendor string has at least 755 characters.
        boolean googleConsent = isConsentFlagSet(vc, googleId);
        boolean googleLegInt = isConsentFlagSet(vli, googleId);

        List<Integer> publisherPurposesList = new ArrayList<>();
        publisherPurposesList.add(1);
        List<Integer> vendorList = new ArrayList<>();
        // These are purpose numbers, checked against the purpose consent and publisher legitimate
        // interest strings, not the vendor strings.
        vendorList.add(2);
        vendorList.add(7);
        vendorList.add(9);
        vendorList.add(10);

        // The publisher purposes need consent in pc, and they count only when vendor 755 has
        // consent.
        boolean canUseVendor = allPurposesConsented(publisherPurposesList, pc, googleConsent);

        // The consent path requires vendor consent and the legitimate-interest path requires
        // vendor legitimate interest.
        return canUseVendor && anyVendorConsented(vendorList, pc, pli, googleConsent, googleLegInt);
    }

    /**
     * Consent Set B (personalized).
     * Purposes with consent: 1, 3, 4
     * Purposes 2, 7, 9, 10 each with consent or legitimate interest.
     *
     * @param context Application Context.
     * @return True if consent is set to Personalized, false otherwise.
     */
    public boolean hasConsentSetB(Context context) {
        // Implementation for Consent Set B (with ad personalization)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String pc = prefs.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        String vc = prefs.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        String vli = prefs.getString(context.getString(R.string.shPref_iabtcf_vli), "");
        String pli = prefs.getString(context.getString(R.string.shPref_iabtcf_pli), "");

        final int googleId = 755;
        boolean googleConsent = isConsentFlagSet(vc, googleId);
        boolean googleLegInt = isConsentFlagSet(vli, googleId);

        // Set B checks a superset of Set A's consent purposes and the same second list, so B
        // holding implies A holds.
        List<Integer> publisherPurposesList = new ArrayList<>();
        publisherPurposesList.add(1);
        publisherPurposesList.add(3);
        publisherPurposesList.add(4);
        List<Integer> vendorList = new ArrayList<>();
        vendorList.add(2);
        vendorList.add(7);
        vendorList.add(9);
        vendorList.add(10);

        boolean canUseVendor = allPurposesConsented(publisherPurposesList, pc, googleConsent);

        return canUseVendor && anyVendorConsented(vendorList, pc, pli, googleConsent, googleLegInt);
    }

    /**
     * Builds an ad request with the "npa" extra set according to the consent state.
     *
     * @param context Application Context.
     * @return AdRequest, or null if building it failed.
     */
    public AdRequest buildAdRequest(Context context) {
        // Any exception while building leaves the result null, so callers must handle a null
        // request.
        AdRequest adReq = null;
        try {
            Bundle extras = new Bundle();
            // Personalized ads ("0") are requested only when Set B holds. Missing or partial
            // consent data gives "1".
            if (hasConsentSetB(context)) {
                // "0" personalized ads allowed
                extras.putString(context.getString(R.string.adRequest_params_npa), "0");
                adReq = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                // "1" NON-personalized ads
                extras.putString(context.getString(R.string.adRequest_params_npa), "1");
                adReq = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        } catch (Exception igno) {
        }
        return adReq;
    }

    /**
     * Builds an ad request for a collapsible banner.
     *
     * @param context Application Context.
     * @return AdRequest, or null if building it failed.
     */
    public AdRequest buildCollapsibleAdRequest(Context context, boolean topAligned) {
        AdRequest adReq = null;
        try {
            Bundle extras = new Bundle();
            // top or bottom alignment
            extras.putString("collapsible", topAligned ? "top" : "bottom");
            // Set request ID
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
            // The same npa rule as buildAdRequest applies; the collapsible extras share one bundle
            // with it.
            if (hasConsentSetB(context)) {
                // "0" personalized ads allowed
                extras.putString(context.getString(R.string.adRequest_params_npa), "0");
                adReq = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                // "1" NON-personalized ads
                extras.putString(context.getString(R.string.adRequest_params_npa), "1");
                adReq = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        } catch (Exception igno) {
        }
        return adReq;
    }

}
