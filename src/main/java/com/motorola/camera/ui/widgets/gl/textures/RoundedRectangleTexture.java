package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.VboManager;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * Not exactly a texture, but a rounded rectangle.
 */
public class RoundedRectangleTexture extends Texture {

    /** Max color value. Just for clarity. */
    private static final int MAX = 255;

    /** Drop shadow. */
    private DropShadow mDropShadow;

    /** Drop shadow scale. */
    private float mDropShadowScale;

    /** Enable drop shadow? */
    private boolean mHasDropShadow;

    /** Aspect ratio (height / width). */
    private float mAspect = 1f;

    /** The radius. */
    private float mRadius;

    /** The size. */
    private float[] mSize;

    /** The line-color. */
    private int mLineColor;

    /** The line-thickness. */
    private float mLineThickness;

    private static final int VERTICES_DATA_POS_OFFSET = 0;

    private static final int DATA_POSITION_SIZE = 3;

	/**
	 * 12 bytes is 3 position floats of 4 bytes each.
	 */
	private static final int VERTICES_DATA_STRIDE_BYTES = 12;

	/**
	 * Four corners times RGBA.
	 */
	private static final int COLOR_DATA_LENGTH = 16;

	private static final int COLOR_POSITION_SIZE = 4;

	/**
	 * 16 bytes is one RGBA colour of 4 floats.
	 */
	private static final int COLOR_DATA_STRIDE_BYTES = 16;

	private float mColors[] = new float[COLOR_DATA_LENGTH];

    /**
     * Constructor.
     *
     * @param renderer      Renderer.
     * @param color         The color.
     * @param hasDropShadow Whether to enable drop shadow.
     * @param radius        The radius of the rounded corners.
     */
    public RoundedRectangleTexture(iRenderer renderer, int color, boolean hasDropShadow, float radius) {
        // Uses the same colour on all four corners, which gives a flat fill.
        this(renderer, new int[] {color, color, color, color}, hasDropShadow, radius);
    }

    /**
     * Constructor.
     *
     * @param renderer      Renderer.
     * @param colors        The colors, one per corner.
     * @param hasDropShadow Whether to enable drop shadow.
     * @param radius        The radius of the rounded corners.
     */
    public RoundedRectangleTexture(iRenderer renderer, int colors[], boolean hasDropShadow, float radius) {
        super(renderer);

        // The radius is applied last. mAspect is still 1 here, so mSize is only corrected once a
        // scale call reaches handleSetScale.
        setColors(colors);
        init(hasDropShadow);
        setRadius(radius);
    }

    /** Initializer */
    private void init(boolean hasDropShadow) {
        setDropShadow(hasDropShadow);

        Matrix.setIdentityM(mMMatrix, 0);
    }

    /**
     * Set the radius of the rounded corners in absolute units, converted relative to the height.
     *
     * @param radius The absolute radius.
     */
    public void setAbsoluteRadius(float radius) {
        // The radius is made relative to the height: 16 with a scaled height of 64 gives 0.5.
        setRadius(radius * 2f / getScaledHeight());
    }

    /**
     * Sets the line-color and -thickness.
     *
     * @param color     The line-color
     * @param thickness The thickness
     */
    public void setLine(int color, float thickness) {
        mLineThickness = thickness;
        mLineColor = color;
    }

    /**
     * Set the radius of the rounded corners.
     *
     * @param radius (0: no rounding - 1: full circle)
     */
    public void setRadius(float radius) {
        // The radius is clamped to 0..1. The x extent shrinks by aspect*radius so the corners stay
        // circular when the shape is not square. For example, aspect 0.5 and radius 1 give mSize
        // {0.5, 0}.
        mRadius = Math.max(0f, Math.min(radius, 1f));
        mSize = new float[]{1f - mAspect * mRadius, 1f - mRadius};

    }

    @Override
    public void setPreScale(float sx, float sy, float sz) {
        super.setPreScale(sx, sy, sz);

        // Every scale change recomputes the aspect and mSize.
        handleSetScale();
    }

    @Override
    public void setPostScale(float sx, float sy, float sz) {
        super.setPostScale(sx, sy, sz);

        handleSetScale();
    }

    @Override
    public void setScale(float sx, float sy, float sz) {
        super.setScale(sx, sy, sz);

        handleSetScale();
    }

    private void handleSetScale() {
        // A zero width keeps the previous aspect, which avoids a division by zero.
        if (getScaledWidth() > 0) {
            mAspect = getScaledHeight() / getScaledWidth();
        }
        setRadius(mRadius);
    }

    /**
     * Set the color.
     *
     * @param color The color to set
     */
    public void setColor(int color) {
        setColors(new int[] {color, color, color, color});
    }

    /**
     * Set the colors.
     *
     * @param colors The colors to set, one per corner
     */
    public synchronized void setColors(int colors[]) {
        // Writes 4 floats per entry. More than 4 entries run past mColors; fewer leave the
        // remaining corners unchanged.
        for (int i = 0; i < colors.length; i++) {
            // Channels 0..255 map to 0..1 for GL.
            mColors[i * 4] = ((float) Color.red(colors[i])) / MAX;
            mColors[i * 4 + 1] = ((float) Color.green(colors[i])) / MAX;
            mColors[i * 4 + 2] = ((float) Color.blue(colors[i])) / MAX;
            mColors[i * 4 + 3] = ((float) Color.alpha(colors[i])) / MAX;
        }
    }

    /**
     * Set whether this texture should draw a drop shadow.
     *
     * @param hasDropShadow Whether this texture should draw a drop shadow.
     */
    public void setDropShadow(boolean hasDropShadow) {
        mHasDropShadow = hasDropShadow;

        // Turning the shadow off keeps mDropShadow, but drawing is gated on mHasDropShadow.
        if (mHasDropShadow) {
            mDropShadow = new DropShadow();
            mDropShadowScale = DropShadow.calculateScale(250f);
        }
    }

    /**
     * Has no bitmap; the geometry comes from the renderer's shared vertex buffer.
     */
    @Override
    public void loadTexture() {
    }

    @Override
    public void unloadTexture() {
    }

    @Override
    protected void onDraw(float[] vMatrix, float[] projMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        GlToolBox.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.ROUNDED_RECT);
        shader.use();

        ProgramAttribute posAttr = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        posAttr.set(DATA_POSITION_SIZE, GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                VERTICES_DATA_POS_OFFSET, mRenderer.getVboManager().getVboId(VboManager.VboType.VERTICES));

        multiplyMatrix(mMvpMatrix, mMMatrix, vMatrix, projMatrix);

        // The shadow is drawn before the rectangle so it appears underneath.
        if (mHasDropShadow) {
            mDropShadow.drawDropShadow(shader, mMvpMatrix, mDropShadowScale, mDropShadowScale);
        }

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.OPACITY, mAlpha);
        shader.setUniformValue(ProgramUniform.UniformKey.SIZE, mSize);
        float[] lineColor = new float[] {
                ((float)Color.red(mLineColor)) / MAX,
                ((float)Color.green(mLineColor)) / MAX,
                ((float)Color.blue(mLineColor)) / MAX,
                ((float)Color.alpha(mLineColor)) / MAX
        };
        shader.setUniformValue(ProgramUniform.UniformKey.COLOR, lineColor);
        shader.setUniformValue(ProgramUniform.UniformKey.FACTOR, mLineThickness);

		ProgramAttribute colorAttr = shader.getProgramAttribute(ProgramAttribute.AttributeKey.COLOR);
		// Colours are supplied from the client-side array, while positions come from the VBO.
		colorAttr.set(COLOR_POSITION_SIZE, GLES20.GL_FLOAT, false, COLOR_DATA_STRIDE_BYTES, mColors);

		shader.pushAttributes();

        // Four strip vertices make the quad; the shader shapes the corners using SIZE.
        GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds the array buffer so later client-side attribute arrays are not read as offsets
        // into the VBO.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Restores the renderer's default blending after the alpha blend set above.
        mRenderer.resetBlendFunc();
    }
}
