package com.teltarel.rxpharmacy.db;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

import java.io.File;

/**
 * Request builder that keeps its options as the app's own options type so typed setters can be
 * chained.
 */
@SuppressWarnings("unchecked")
public class RxRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
  @Override
  public k a(com.bumptech.glide.f.d requestListener) {
    return listener(requestListener);
  }

  @Override
  public k a(com.bumptech.glide.f.e requestOptions) {
    return apply(requestOptions);
  }

  @Override
  public k a(File file) {
    return load(file);
  }

  @Override
  public k a(Object model) {
    return load(model);
  }

  @Override
  public k a(String string) {
    return load(string);
  }

  @Override
  public k b() {
    return copy();
  }

  @Override
  public Object clone() {
    return copy();
  }

  RxRequestBuilder(e_2 glide, l requestManager,
                   Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  public RxRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
    // When the stored options are not yet the app's type, they are copied into a new instance
    // first so earlier settings are kept.
    if (a() instanceof RxRequestOptions) {
      b = ((RxRequestOptions) a()).skipMemoryCache(skip);
    } else {
      b = (new RxRequestOptions()).apply(b).skipMemoryCache(skip);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> diskCacheStrategy(
      com.bumptech.glide.load.b.i diskCacheStrategy) {
    if (a() instanceof RxRequestOptions) {
      b = ((RxRequestOptions) a()).diskCacheStrategy(diskCacheStrategy);
    } else {
      b = (new RxRequestOptions()).apply(b).diskCacheStrategy(diskCacheStrategy);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> placeholder(int resourceId) {
    if (a() instanceof RxRequestOptions) {
      b = ((RxRequestOptions) a()).placeholder(resourceId);
    } else {
      b = (new RxRequestOptions()).apply(b).placeholder(resourceId);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> apply(com.bumptech.glide.f.e requestOptions) {
    return (RxRequestBuilder<TranscodeType>) super.a(requestOptions);
  }

  public RxRequestBuilder<TranscodeType> listener(com.bumptech.glide.f.d<TranscodeType> requestListener) {
    return (RxRequestBuilder<TranscodeType>) super.a(requestListener);
  }

  public RxRequestBuilder<TranscodeType> load(Object model) {
    return (RxRequestBuilder<TranscodeType>) super.a(model);
  }

  public RxRequestBuilder<TranscodeType> load(String string) {
    return (RxRequestBuilder<TranscodeType>) super.a(string);
  }

  public RxRequestBuilder<TranscodeType> load(File file) {
    return (RxRequestBuilder<TranscodeType>) super.a(file);
  }

  /**
   * Copies the builder so later changes do not touch the original.
   */
  public RxRequestBuilder<TranscodeType> copy() {
    return (RxRequestBuilder<TranscodeType>) super.b();
  }
}
