package com.torvevio.said.ouledhouate.app.zrikaphone;

public final class AttrResources {

    public static final class StyleableAttrs {

        // Indices: 0 adjust, 1 heightRatio, 2 referenceView, 3 widthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
