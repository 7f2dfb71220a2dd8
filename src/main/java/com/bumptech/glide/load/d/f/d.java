package com.bumptech.glide.load.d.f;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.Options;

import java.nio.ByteBuffer;

/**
 * Transcodes a GifDrawable resource into a byte[] resource.
 */
public class d implements ResourceTranscoder<com.bumptech.glide.load.resource.gif.GifDrawable, byte[]> {

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<com.bumptech.glide.load.resource.gif.GifDrawable> toTranscode, @NonNull Options options) {
    com.bumptech.glide.load.resource.gif.GifDrawable gifData = toTranscode.get();
    ByteBuffer byteBuffer = gifData.getBuffer();
    // The bytes come from the ByteBuffer returned by getBuffer(), and the options are not used.
    return new com.bumptech.glide.load.resource.bytes.BytesResource(ByteBufferUtil.toBytes(byteBuffer));
  }
}
