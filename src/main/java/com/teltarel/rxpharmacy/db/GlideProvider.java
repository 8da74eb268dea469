package com.teltarel.rxpharmacy.db;

import android.content.Context;

import com.bumptech.glide.e_2;

// Returns the app's own request manager for the given context.
public final class GlideProvider {
  /**
   * The cast holds only when the library is set up to build this manager type.
   */
  public static RxRequestManager getRequests(Context context) {
    return (RxRequestManager) e_2.b(context);
  }
}
