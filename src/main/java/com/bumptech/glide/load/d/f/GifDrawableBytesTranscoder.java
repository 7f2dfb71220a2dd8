/*
 * Turns a GIF drawable back into the bytes of its encoded GIF for Glide's transcode step.
 * transcode reads the drawable's ByteBuffer, copies it with ByteBufferUtil.toBytes and wraps the
 * copy in a new BytesResource. GlideFilesTest checks that the result equals the encoder's output
 * byte for byte.
 */
package com.bumptech.glide.load.d.f;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.load.Options;

import java.nio.ByteBuffer;

/**
 * Transcodes a GifDrawable resource into a byte[] resource.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
    GifDrawable gifData = toTranscode.get();
    // The buffer holds the whole encoded file, not a decoded frame.
    ByteBuffer byteBuffer = gifData.getBuffer();
    // The bytes come from the ByteBuffer returned by getBuffer(), and the options are not used.
    return new BytesResource(ByteBufferUtil.toBytes(byteBuffer));
  }
}
