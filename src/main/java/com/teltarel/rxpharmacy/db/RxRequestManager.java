/*
 * Glide request manager that hands out RxRequestBuilder instances and keeps its default options as
 * RxRequestOptions.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class RxRequestManager extends RequestManager {
  public RxRequestManager(Glide glide, Lifecycle lifecycle,
                          RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  protected void setRequestOptions(RequestOptions requestOptions) {
    // Options that are not already RxRequestOptions are copied into a new RxRequestOptions before
    // being stored, so the manager never holds the base type.
    if (requestOptions instanceof RxRequestOptions) {
      super.setRequestOptions(requestOptions);
    } else {
      super.setRequestOptions(new RxRequestOptions().apply(requestOptions));
    }
  }

  public <ResourceType> RxRequestBuilder<ResourceType>
  as(Class<ResourceType> resourceClass) {
    // The base manager builds its bitmap, drawable and load requests through as, so returning
    // RxRequestBuilder here is what lets the casts below hold.
    return new RxRequestBuilder<>(glide, this, resourceClass, context);
  }

  public RxRequestBuilder<Bitmap> asBitmap() {
    return (RxRequestBuilder<Bitmap>) super.asBitmap();
  }

  public RxRequestBuilder<Drawable> asDrawable() {
    return (RxRequestBuilder<Drawable>) super.asDrawable();
  }

  public RxRequestBuilder<Drawable> load(String string) {
    return (RxRequestBuilder<Drawable>) super.load(string);
  }

  public RxRequestBuilder<Drawable> load(File file) {
    return (RxRequestBuilder<Drawable>) super.load(file);
  }
}
