package com.motorola.camera.ui.widgets.gl.textures;

/**
 * Internal class that defines the layout options for a set of
 * iPositionedTextures.
 */
public class LayoutSpec {
    /**
     * Space between consecutive textures; zero by default, in the same units the layout reads it
     * in.
     */
    private float         mItemPadding;
    private float         mBottomPadding;
    private Justify       mJustify;

    //Defines how text boxes are to be justified in an accumulation collective
    public enum Justify {
        LEFT, CENTER, RIGHT
    };

    /**
     * Use Builder class to create instances of this class.
     */
    private LayoutSpec(float itemPadding, float bottomPadding, Justify Justify) {
        mItemPadding = itemPadding;
        mBottomPadding = bottomPadding;
        mJustify = Justify;
    }

    public float getItemPadding() {
        return mItemPadding;
    }

    public float getBottomPadding() {
        return mBottomPadding;
    }

    public Justify getJustify() {
        return mJustify;
    }

    /**
     * A bare Builder().build() gives zero padding and CENTER justification.
     */
    public static class Builder {
        private float   itemPadding = 0;
        private float   bottomPadding = 0;
        private Justify justify = Justify.CENTER;

        public Builder itemPadding(float itemPadding) {
            this.itemPadding = itemPadding;
            return this;
        }

        public Builder bottomPadding(float bottomPadding) {
            this.bottomPadding = bottomPadding;
            return this;
        }

        public Builder justify(Justify Justify) {
            this.justify = Justify;
            return this;
        }

        public LayoutSpec build() {
            return new LayoutSpec(itemPadding, bottomPadding, justify);
        }
    }

    /**
     * @return Default specs for layout
     */
    public static LayoutSpec getDefaultLayoutSpec() {
        return new LayoutSpec.Builder().itemPadding(0).bottomPadding(0).justify(Justify.RIGHT).build();
    }
}
