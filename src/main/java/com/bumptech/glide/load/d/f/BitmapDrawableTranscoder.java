/*
 * Turns a decoded Bitmap resource into a BitmapDrawable resource for Glide's transcode step.
 * transcode passes the input resource and the stored Resources to
 * LazyBitmapDrawableResource.obtain. The result wraps the same Bitmap rather than a copy, which
 * GlideFilesTest checks with assertSame.
 */
package com.bumptech.glide.load.d.f;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.Options;

/**
 * Transcodes a Bitmap resource into a BitmapDrawable resource using the given Resources.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(@NonNull Resources resources) {
    // A null Resources fails here at construction, not later inside transcode.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Nullable
  @Override
  public Resource<BitmapDrawable> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
    // The options are not used, and the result depends only on the resources and the input.
    return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
