package com.galdero.musicsad;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that makes decoded bitmaps prefer the ARGB_8888 format.
 */
public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
    // ARGB_8888 keeps alpha and costs four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
