package com.galdero.musicsad;

/**
 * Resource ids that library-style views read without naming R.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleable {
        /**
         * Scale flags, ratio parent id, width ratio and height ratio, in that order.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
