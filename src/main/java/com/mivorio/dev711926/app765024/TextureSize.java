package com.mivorio.dev711926.app765024;

/**
 * The canvas's maximum bitmap size, as MaxTextureSizeLinearLayout last recorded it.
 */
public final class TextureSize {
    public static int maxWidth;
    public static int maxHeight;

    private TextureSize() { }
}
