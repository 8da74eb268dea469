/*
 * Subclasses Glide's AppGlideModule and overrides nothing, so Glide's defaults stay in effect.
 */
package com.teltarel.rxpharmacy.db;

import com.bumptech.glide.module.AppGlideModule;

public class RxGlideModule extends AppGlideModule {
}
