/*
 * Hands a GIF decoder's current frame to Glide as a Bitmap resource. decode reads
 * source.getNextFrame() and wraps that bitmap with BitmapResource.obtain and bitmapPool. The
 * caller therefore moves the decoder to the wanted frame with advance() first, as GlideFilesTest
 * does.
 */
package com.bumptech.glide.load.d.e;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Decodes a GifDecoder source into a Bitmap resource backed by the pool passed in.
 */
public final class GifFrameResourceDecoder implements ResourceDecoder<GifDecoder, Bitmap> {

  /**
   * Passed to every BitmapResource made here. A recycled frame's bitmap is handed to it.
   */
  private final BitmapPool bitmapPool;

  public GifFrameResourceDecoder(BitmapPool bitmapPool) {
    this.bitmapPool = bitmapPool;
  }

  @Override
  public boolean handles(@NonNull GifDecoder source, @NonNull Options options) {
    // Accepts every source, whatever the options.
    return true;
  }

  @Override
  public Resource<Bitmap> decode(@NonNull GifDecoder source, int width, int height, @NonNull Options options) {
    // The requested width and height are ignored, and the result comes from source.getNextFrame()
    // with the pool.
    return BitmapResource.obtain(source.getNextFrame(), bitmapPool);
  }
}
