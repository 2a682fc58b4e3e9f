package com.ixlerel.dev500880.app768176;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for Glide
 */
public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
    // Prefers ARGB_8888 decoding: four bytes per pixel with full alpha.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
