package com.bumptech.glide.load.d.e;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.b.v;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.j;

/**
 * Decodes a com.bumptech.glide.b.a source into a Bitmap resource backed by the pool passed in.
 */
public final class h implements j<com.bumptech.glide.b.a, Bitmap> {

  private final com.bumptech.glide.load.b.a.e a;

  public h(com.bumptech.glide.load.b.a.e bitmapPool) {
    a = bitmapPool;
  }

  @Override
  public boolean a(@NonNull com.bumptech.glide.b.a source, @NonNull i options) {
    // Accepts every source, whatever the options.
    return true;
  }

  @Override
  public v<Bitmap> a(@NonNull com.bumptech.glide.b.a source, int width, int height, @NonNull i options) {
    // The requested width and height are ignored, and the result comes from source.h() with the
    // pool.
    return com.bumptech.glide.load.d.a.d.a(source.h(), a);
  }
}
