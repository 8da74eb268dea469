/*
 * Each method calls the matching RequestOptions method and casts the result to this class. The
 * cast relies on the base method handing back this object or a copy of it. The builder and manager
 * in this package turn other options into this type before changing them.
 */
package com.teltarel.rxpharmacy.db;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

// Request options whose setters return this type so calls can be chained.
public final class RxRequestOptions extends RequestOptions implements Cloneable {
  @Override
  public RxRequestOptions clone() {
    // clone goes through copy, which calls super.clone, so the two never recurse into each other.
    return copy();
  }

  public final RxRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (RxRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  public final RxRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
    return (RxRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
  }

  public final RxRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (RxRequestOptions) super.diskCacheStrategy(strategy);
  }

  public final RxRequestOptions priority(Priority priority) {
    return (RxRequestOptions) super.priority(priority);
  }

  public final RxRequestOptions skipMemoryCache(boolean skip) {
    return (RxRequestOptions) super.skipMemoryCache(skip);
  }

  public final RxRequestOptions override(int width, int height) {
    // Width and height are set separately here; the builder's one-argument override passes the
    // same number for both.
    return (RxRequestOptions) super.override(width, height);
  }

  public final RxRequestOptions placeholder(int placeholderResourceId) {
    return (RxRequestOptions) super.placeholder(placeholderResourceId);
  }

  public final RxRequestOptions signature(Key key) {
    return (RxRequestOptions) super.signature(key);
  }

  public final RxRequestOptions copy() {
    // A clone keeps its runtime class, so the copy is an RxRequestOptions and the cast holds.
    return (RxRequestOptions) super.clone();
  }

  public final <T> RxRequestOptions set(
      Option<T> option,
      T value
  ) {
    return (RxRequestOptions) super.set(option, value);
  }

  public final RxRequestOptions decodeType(Class<?> clazz) {
    // Forwards to the base decode method under a different name, with the same class argument.
    return (RxRequestOptions) super.decode(clazz);
  }

  public final RxRequestOptions downsample(DownsampleStrategy strategy) {
    return (RxRequestOptions) super.downsample(strategy);
  }

  public final RxRequestOptions centerCrop() {
    return (RxRequestOptions) super.centerCrop();
  }

  public final RxRequestOptions centerInside() {
    return (RxRequestOptions) super.centerInside();
  }

  public final RxRequestOptions fitCenter() {
    return (RxRequestOptions) super.fitCenter();
  }

  public final RxRequestOptions transform(Transformation<Bitmap> transformation) {
    return (RxRequestOptions) super.transform(transformation);
  }

  public final RxRequestOptions apply(RequestOptions other) {
    // Merges another set of options into this one; the builder and manager use this to convert
    // plain options into this type.
    return (RxRequestOptions) super.apply(other);
  }

  public final RxRequestOptions circleCrop() {
    return (RxRequestOptions) super.circleCrop();
  }

  public final RxRequestOptions dontTransform() {
    return (RxRequestOptions) super.dontTransform();
  }
}
