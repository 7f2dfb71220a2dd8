package com.bumptech.glide.load.d.f;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.h.a_2;
import com.bumptech.glide.load.b.v;
import com.bumptech.glide.load.i;

import java.nio.ByteBuffer;

/**
 * Transcodes a c resource into a byte[] resource.
 */
public class d implements e<com.bumptech.glide.load.d.e.c, byte[]> {

  @Nullable
  @Override
  public v<byte[]> a(@NonNull v<com.bumptech.glide.load.d.e.c> toTranscode, @NonNull i options) {
    com.bumptech.glide.load.d.e.c gifData = toTranscode.d();
    ByteBuffer byteBuffer = gifData.c();
    // The bytes come from the ByteBuffer returned by c(), and the options are not used.
    return new com.bumptech.glide.load.d.b.b(a_2.a(byteBuffer));
  }
}
