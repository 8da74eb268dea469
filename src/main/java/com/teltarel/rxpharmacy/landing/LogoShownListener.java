/*
 * Callback an Activity implements to hear when a logo load ends.
 */
package com.teltarel.rxpharmacy.landing;

public interface LogoShownListener {
    void onLogoShown();
}
