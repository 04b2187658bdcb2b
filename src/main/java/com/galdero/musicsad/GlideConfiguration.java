/*
 * Glide module that changes only the options Glide is built with and adds no components of its
 * own.
 */
package com.galdero.musicsad;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that makes decoded bitmaps prefer the ARGB_8888 format.
 */
public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 keeps alpha and full colour at four bytes per pixel, twice the memory of RGB_565.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its default loaders and decoders.
   */
  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}
