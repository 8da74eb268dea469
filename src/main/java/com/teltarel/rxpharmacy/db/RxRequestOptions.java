package com.teltarel.rxpharmacy.db;

import android.graphics.Bitmap;

import com.bumptech.glide.load.l;

// Request options whose setters return this type so calls can be chained.
public final class RxRequestOptions extends com.bumptech.glide.f.e implements Cloneable {
  /**
   * Request options whose every chained call returns this same type; each base method override
   * forwards to the typed one.
   */
  @Override
  public com.bumptech.glide.f.e a() {
    return copy();
  }

  @Override
  public com.bumptech.glide.f.e a(float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  @Override
  public com.bumptech.glide.f.e a(int placeholderResourceId) {
    return placeholder(placeholderResourceId);
  }

  @Override
  public com.bumptech.glide.f.e a(int width, int height) {
    return override(width, height);
  }

  @Override
  public com.bumptech.glide.f.e a(com.bumptech.glide.f.e other) {
    return apply(other);
  }

  @Override
  public com.bumptech.glide.f.e a(com.bumptech.glide.i priority) {
    return priority(priority);
  }

  @Override
  public com.bumptech.glide.f.e a(com.bumptech.glide.load.d.a.j strategy) {
    return downsample(strategy);
  }

  @Override
  public com.bumptech.glide.f.e a(com.bumptech.glide.load.h option, Object value) {
    return set(option, value);
  }

  @Override
  public com.bumptech.glide.f.e a(l transformation) {
    return bitmapTransform(transformation);
  }

  @Override
  public com.bumptech.glide.f.e a(boolean onlyRetrieveFromCache) {
    return onlyRetrieveFromCache(onlyRetrieveFromCache);
  }

  @Override
  public com.bumptech.glide.f.e b(com.bumptech.glide.load.b.i strategy) {
    return diskCacheStrategy(strategy);
  }

  @Override
  public com.bumptech.glide.f.e b(com.bumptech.glide.load.g transformation) {
    return transform(transformation);
  }

  @Override
  public com.bumptech.glide.f.e b(Class clazz) {
    return decodeType(clazz);
  }

  @Override
  public com.bumptech.glide.f.e b(boolean skip) {
    return skipMemoryCache(skip);
  }

  /**
   * Cloning goes through the typed copy so the clone keeps this type.
   */
  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public com.bumptech.glide.f.e d() {
    return centerCrop();
  }

  @Override
  public com.bumptech.glide.f.e e() {
    return centerInside();
  }

  @Override
  public com.bumptech.glide.f.e f() {
    return fitCenter();
  }

  @Override
  public com.bumptech.glide.f.e g() {
    return circleCrop();
  }

  @Override
  public com.bumptech.glide.f.e h() {
    return dontTransform();
  }

  /**
   * Each typed setter casts the base result, which holds as long as the base returns this instance
   * or a copy of it.
   */
  public final RxRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (RxRequestOptions) super.a(sizeMultiplier);
  }

  public final RxRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
    return (RxRequestOptions) super.a(onlyRetrieveFromCache);
  }

  public final RxRequestOptions diskCacheStrategy(com.bumptech.glide.load.b.i strategy) {
    return (RxRequestOptions) super.b(strategy);
  }

  public final RxRequestOptions priority(com.bumptech.glide.i priority) {
    return (RxRequestOptions) super.a(priority);
  }

  public final RxRequestOptions skipMemoryCache(boolean skip) {
    return (RxRequestOptions) super.b(skip);
  }

  public final RxRequestOptions override(int width, int height) {
    return (RxRequestOptions) super.a(width, height);
  }

  public final RxRequestOptions placeholder(int placeholderResourceId) {
    return (RxRequestOptions) super.a(placeholderResourceId);
  }

  public final RxRequestOptions transform(com.bumptech.glide.load.g transformation) {
    return (RxRequestOptions) super.b(transformation);
  }

  public final RxRequestOptions copy() {
    return (RxRequestOptions) super.a();
  }

  public final <T> RxRequestOptions set(
      com.bumptech.glide.load.h<T> option,
      T value
  ) {
    return (RxRequestOptions) super.a(option, value);
  }

  public final RxRequestOptions decodeType(Class<?> clazz) {
    return (RxRequestOptions) super.b(clazz);
  }

  public final RxRequestOptions downsample(com.bumptech.glide.load.d.a.j strategy) {
    return (RxRequestOptions) super.a(strategy);
  }

  public final RxRequestOptions centerCrop() {
    return (RxRequestOptions) super.d();
  }

  public final RxRequestOptions centerInside() {
    return (RxRequestOptions) super.e();
  }

  public final RxRequestOptions fitCenter() {
    return (RxRequestOptions) super.f();
  }

  /**
   * Only bitmap transformations are accepted by the typed form.
   */
  public final RxRequestOptions bitmapTransform(l<Bitmap> transformation) {
    return (RxRequestOptions) super.a(transformation);
  }

  public final RxRequestOptions apply(com.bumptech.glide.f.e other) {
    return (RxRequestOptions) super.a(other);
  }

  public final RxRequestOptions circleCrop() {
    return (RxRequestOptions) super.g();
  }

  public final RxRequestOptions dontTransform() {
    return (RxRequestOptions) super.h();
  }
}
