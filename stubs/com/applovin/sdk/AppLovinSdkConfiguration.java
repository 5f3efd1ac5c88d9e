// Stand-in for AppLovin's SDK configuration (the ad SDK cannot run here): whether consent rules
// apply, judged from the SIM's country (unknown without one).
package com.applovin.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

public class AppLovinSdkConfiguration
{
    public enum ConsentDialogState
    {
        UNKNOWN, APPLIES, DOES_NOT_APPLY
    }

    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz",
            "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt",
            "ro", "sk", "si", "es", "se", "gb", "is", "li", "no", "ch");

    private final ConsentDialogState mConsentDialogState;

    AppLovinSdkConfiguration(Context context)
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = (telephony == null) ? null : telephony.getSimCountryIso();
        if (country == null || country.isEmpty())
        {
            mConsentDialogState = ConsentDialogState.UNKNOWN;
        }
        else
        {
            // Here the state comes only from the SIM country and this list. The real SDK gets it
            // from AppLovin's servers.
            mConsentDialogState = CONSENT_COUNTRIES.contains(country.toLowerCase())
                    ? ConsentDialogState.APPLIES : ConsentDialogState.DOES_NOT_APPLY;
        }
    }

    public ConsentDialogState getConsentDialogState()
    {
        return mConsentDialogState;
    }
}
