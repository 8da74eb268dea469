package com.teltarel.rxpharmacy.db;

import android.content.Context;

import com.bumptech.glide.Glide;

// Returns the app's own request manager for the given context.
public final class GlideProvider {
  /**
   * The cast holds only when the library is set up to build this manager type.
   */
  public static RxRequestManager getRequests(Context context) {
    return (RxRequestManager) Glide.with(context);
  }
}
