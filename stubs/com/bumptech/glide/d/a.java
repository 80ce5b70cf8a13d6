// Stand-in for com.bumptech.glide.d.a, Glide's GlideModule (obfuscated name as the app calls it).
// Not the real library: its single method a(f_2) is applyOptions(Context, GlideBuilder) without the Context.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
