package com.galdero.musicsad;

/**
 * The largest bitmap the GPU draws, as MaxTextureSizeLinearLayout last measured it; 2048 until then.
 */
public final class MaxTextureSize {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private MaxTextureSize() {
    }
}
