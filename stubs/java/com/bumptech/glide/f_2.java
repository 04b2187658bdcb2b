// Stand-in for Glide's GlideBuilder (obfuscated as com.bumptech.glide.f_2): only the decode-format field the app sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
