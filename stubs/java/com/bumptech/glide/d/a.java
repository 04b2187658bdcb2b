// Stand-in for Glide's GlideModule interface (obfuscated as com.bumptech.glide.d.a): only the member the app implements.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
