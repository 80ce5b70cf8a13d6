// Stand-in for com.bumptech.glide.load.DecodeFormat (Glide). Not the real library: only the two formats.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
