/*
 * Glide request builder whose option setters and load methods return this subclass, so a chain
 * keeps access to its own methods. Each option setter first makes sure the builder's options are
 * RxRequestOptions, then changes them.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

@SuppressWarnings("unchecked")
public class RxRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  @Override
  public RxRequestBuilder<TranscodeType> clone() {
    // clone delegates to copy, and copy calls super.clone rather than clone, so the two never call
    // each other in a loop.
    return copy();
  }

  RxRequestBuilder(Glide glide, RequestManager requestManager,
                   Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  public RxRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
    // When the mutable options are already RxRequestOptions, the typed setter is applied to them
    // directly; the other option setters below follow the same pattern.
    if (getMutableOptions() instanceof RxRequestOptions) {
      requestOptions = ((RxRequestOptions) getMutableOptions()).skipMemoryCache(skip);
    } else {
      // Otherwise the current options are copied into a new RxRequestOptions, which replaces them,
      // so later calls take the first branch.
      requestOptions = (new RxRequestOptions()).apply(requestOptions).skipMemoryCache(skip);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> diskCacheStrategy(
      DiskCacheStrategy diskCacheStrategy) {
    if (getMutableOptions() instanceof RxRequestOptions) {
      requestOptions = ((RxRequestOptions) getMutableOptions()).diskCacheStrategy(diskCacheStrategy);
    } else {
      requestOptions = (new RxRequestOptions()).apply(requestOptions).diskCacheStrategy(diskCacheStrategy);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> placeholder(int resourceId) {
    if (getMutableOptions() instanceof RxRequestOptions) {
      requestOptions = ((RxRequestOptions) getMutableOptions()).placeholder(resourceId);
    } else {
      requestOptions = (new RxRequestOptions()).apply(requestOptions).placeholder(resourceId);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> override(int size) {
    if (getMutableOptions() instanceof RxRequestOptions) {
      // One size is used for both sides, so override(120) asks for a 120 by 120 image.
      requestOptions = ((RxRequestOptions) getMutableOptions()).override(size, size);
    } else {
      requestOptions = (new RxRequestOptions()).apply(requestOptions).override(size, size);
    }
    return this;
  }

  public RxRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
    // The base method hands back this same builder, so narrowing the type with a cast holds.
    return (RxRequestBuilder<TranscodeType>) super.apply(requestOptions);
  }

  public RxRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
    return (RxRequestBuilder<TranscodeType>) super.listener(requestListener);
  }

  public RxRequestBuilder<TranscodeType> load(Object model) {
    // Each load overload casts the same way, keeping the chain typed as this subclass.
    return (RxRequestBuilder<TranscodeType>) super.load(model);
  }

  public RxRequestBuilder<TranscodeType> load(String string) {
    return (RxRequestBuilder<TranscodeType>) super.load(string);
  }

  public RxRequestBuilder<TranscodeType> load(File file) {
    return (RxRequestBuilder<TranscodeType>) super.load(file);
  }

  public RxRequestBuilder<TranscodeType> copy() {
    return (RxRequestBuilder<TranscodeType>) super.clone();
  }
}
