package com.teltarel.rxpharmacy.refill.guest;

/**
 * Callback that receives the new position as a plain int.
 */
interface PositionCallback {

    void onPositionChanged(int position);
}
