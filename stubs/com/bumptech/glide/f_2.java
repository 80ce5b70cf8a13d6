// Stand-in for com.bumptech.glide.f_2, Glide's GlideBuilder (obfuscated name as the app calls it).
// Not the real library: it only holds the decode format (field g, setDecodeFormat) that a module sets,
// starting from Glide 3's default.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
