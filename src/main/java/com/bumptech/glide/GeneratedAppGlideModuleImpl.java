/*
 * Connects Glide's generated-module hook to the app's RxGlideModule. Option setup and the
 * manifest-parsing switch go to the one RxGlideModule instance held in a field. No module classes
 * are excluded. Every request manager Glide creates is built as an RxRequestManager from the
 * glide, lifecycle, tree node and context that Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.teltarel.rxpharmacy.db.RxGlideModule;
import com.teltarel.rxpharmacy.db.RxRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's module: Glide looks this class up by
 * name, applies RxGlideModule and builds RxRequestManager as its request manager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final RxGlideModule appGlideModule = new RxGlideModule();

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // Each call returns a new factory object, and its build method passes Glide's four arguments
    // unchanged to RxRequestManager.
    return new RequestManagerRetriever.RequestManagerFactory() {
      @Override
      public RequestManager build(Glide glide, Lifecycle lifecycle,
          RequestManagerTreeNode treeNode, Context context) {
        return new RxRequestManager(glide, lifecycle, treeNode, context);
      }
    };
  }
}
