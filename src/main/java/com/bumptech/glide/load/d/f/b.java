package com.bumptech.glide.load.d.f;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.h.j;
import com.bumptech.glide.load.b.v;
import com.bumptech.glide.load.d.a.q;
import com.bumptech.glide.load.i;

/**
 * Transcodes a Bitmap resource into a BitmapDrawable resource using the given Resources.
 */
public class b implements e<Bitmap, BitmapDrawable> {
  private final Resources a;

  public b(@NonNull Resources resources) {
    this.a = j.a(resources);
  }

  @Nullable
  @Override
  public v<BitmapDrawable> a(@NonNull v<Bitmap> toTranscode, @NonNull i options) {
    // The options are not used, and the result depends only on the resources and the input.
    return q.a(a, toTranscode);
  }
}
