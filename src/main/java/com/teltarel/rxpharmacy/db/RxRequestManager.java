package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

import java.io.File;

/**
 * Request manager handing out the app's typed builders and options.
 */
public class RxRequestManager extends l {
  @Override
  public k a(File file) {
    return load(file);
  }

  @Override
  public k a(Class resourceClass) {
    return as(resourceClass);
  }

  @Override
  public k a(String string) {
    return load(string);
  }

  @Override
  public k f() {
    return asBitmap();
  }

  @Override
  public k g() {
    return asDrawable();
  }

  public RxRequestManager(e_2 glide, com.bumptech.glide.c.h connectivityMonitor,
                          m treeNode, Context context) {
    super(glide, connectivityMonitor, treeNode, context);
  }

  @Override
  protected void a(com.bumptech.glide.f.e requestOptions) {
    // Any other options type is wrapped into the app's type, so builders can always chain typed
    // setters.
    if (requestOptions instanceof RxRequestOptions) {
      super.a(requestOptions);
    } else {
      super.a(new RxRequestOptions().apply(requestOptions));
    }
  }

  public <ResourceType> RxRequestBuilder<ResourceType>
  as(Class<ResourceType> resourceClass) {
    // Builders are created directly so every load, bitmap and drawable request yields the typed
    // builder.
    return new RxRequestBuilder<>(a, this, resourceClass, b);
  }

  public RxRequestBuilder<Bitmap> asBitmap() {
    return (RxRequestBuilder<Bitmap>) super.f();
  }

  public RxRequestBuilder<Drawable> asDrawable() {
    return (RxRequestBuilder<Drawable>) super.g();
  }

  public RxRequestBuilder<Drawable> load(String string) {
    return (RxRequestBuilder<Drawable>) super.a(string);
  }

  public RxRequestBuilder<Drawable> load(File file) {
    return (RxRequestBuilder<Drawable>) super.a(file);
  }
}
