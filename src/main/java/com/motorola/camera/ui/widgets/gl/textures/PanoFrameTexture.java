package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.RectF;

import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple frame that wraps itself around a rectangle. A FrameType may be
 * specified to provide custom frame types and the rectangle must be set so that
 * the frame knows how large it will be.
 *
 */
public class PanoFrameTexture extends Texture {

	/** Line width in DP */
	private static final int LINE_WIDTH = 5;

	/** {@link BatchDraw} to manage ahead of time textures */
	private BatchDraw mBatch;

	/** The color of the frame */
	private GlToolBox.Color mColor;

	/** The height of the frame */
	private float mFrameHeight;

	/** The width of the frame */
	private float mFrameWidth;

	/**
	 * The width of each side of the frame. This is accessible in case some
	 * other line must match up with said frame.
	 */
	private float mLineWidth;

	/** The Rectangle to wrap the frame around */
	private RectF mRect;

	/** A custom type of frame to generate */
	private FrameType mType;

	/** Frame types that can be projected against the target rectangle. */
	public static enum FrameType {
		LAND, PORT, NONE
	}

	public PanoFrameTexture(iRenderer renderer) {
		super(renderer);

		mBatch = new BatchDraw();
		mRect = new RectF();
		mColor = GlToolBox.Color.WHITE;
		// Line width is fixed from density at construction, e.g. 5 dp * 3 = 15 px.
		mLineWidth = LINE_WIDTH * mRenderer.getSurfaceDensity();

		// mType starts null, so NONE always differs here and buildFrame runs once, leaving an
		// empty draw list.
		setFrameType(FrameType.NONE);
	}

	@Override
	protected void onDraw(float[] vpMatrix, float[] perspective) {
		mBatch.batchDraw(vpMatrix, perspective);
	}

	@Override
	public synchronized void setAlpha(float alpha) {
		super.setAlpha(alpha);

		// Lines built later pick up mAlpha in createFrame.
		for (BatchDrawTexture t : mBatch.getDrawList()) {
			t.setAlpha(mAlpha);
		}
	}

	/**
	 * Set the type of frame for this texture. Must be one of LAND, PORT, NONE
	 * as defined in FrameType.
	 *
	 * @param type
	 *           The {@link FrameType} to draw
	 */
	public void setFrameType(FrameType type) {
		// The same type never rebuilds, so new frame sizes need some other rebuild trigger.
		if (mType == type) {
			// Nothing to do here
			return;
		}

		mType = type;
		buildFrame();
	}

	/**
	 * Sets the rectangle the frame is built against and rebuilds the frame.
	 *
	 * @param rect
	 *           The {@link RectF} to project against
	 */
	public synchronized void setRect(RectF rect) {
		// Compared by reference; mutating the stored RectF and passing it again does not rebuild.
		if (rect == null || rect == mRect) {
			// Nothing to see here
			return;
		}

		mRect = rect;
		buildFrame();
	}

	/**
	 * Builds a frame based on the current {@link FrameType}.
	 */
	private void buildFrame() {
		switch (mType) {
		case LAND:
			createFrame(FrameType.LAND);
			break;
		case PORT:
			createFrame(FrameType.PORT);
			break;
		case NONE:
			mBatch.clearDrawList();
			break;
		}
	}

	public synchronized void setColor(GlToolBox.Color color) {
		mColor = color;
		// Casts hold because createFrame only adds LineTextures.
		for (BatchDrawTexture t : mBatch.getDrawList()) {
			((LineTexture) t).setColor(mColor);
		}
	}

	/**
	 * Only thickness changes; LAND side insets, computed from the old width, stay until the next
	 * rebuild.
	 */
	public synchronized void setLineWidth(float width) {
		mLineWidth = width;
		for (BatchDrawTexture t : mBatch.getDrawList()) {
			((LineTexture) t).setLineWidth(mLineWidth);
		}
	}

	/**
	 * Stored only; applied at the next createFrame.
	 */
	public synchronized void setFrameHeight(float frameHeight) {
		mFrameHeight = frameHeight;
	}

	public synchronized void setFrameWidth(float frameWidth) {
		mFrameWidth = frameWidth;
	}

	private float getHeight(RectF rect) {
		// Y grows upward here, so top - bottom is positive for a normal rectangle.
		return rect.top - rect.bottom;
	}

	private synchronized void createFrame(FrameType type) {
		// A zero width or height returns early and keeps the previous lines.
		if (mRect.width() == 0 || getHeight(mRect) == 0) {
			// Wait until the rectangle has been set.
			return;
		}

		mBatch.clearDrawList();

		List<BatchDrawTexture> lines = new ArrayList<BatchDrawTexture>();
		float halfHeight = mFrameHeight / 2.0f;
		float halfWidth = mFrameWidth / 2.0f;
		// Vertical centre of the frame.
		float startY = mRenderer.getYOffsetIfNotWideScreen() + getPaddingBottom();
		LineTexture line = null;
		// LAND: top and bottom span the rect; sides are inset by half a line so their outer edge
		// sits on the rect edge, e.g. 7.5 px for a 15 px line.
		if (type == FrameType.LAND) {
			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(new Vector3F(mRect.left, startY - halfHeight, 0.0f),
					new Vector3F(mRect.right, startY - halfHeight, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(new Vector3F(mRect.left, startY + halfHeight, 0.0f),
					new Vector3F(mRect.right, startY + halfHeight, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.left + (mLineWidth / 2.0f), startY - halfHeight, 0.0f),
					new Vector3F(mRect.left + (mLineWidth / 2.0f), startY + halfHeight, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.right - (mLineWidth / 2.0f), startY - halfHeight, 0.0f),
					new Vector3F(mRect.right - (mLineWidth / 2.0f), startY + halfHeight, 0.0f));
			lines.add(line);

		} else
		{
			// PORT centres the box in the rect and swaps dimensions: frame height runs across,
			// frame width runs up. Rect 0..1000 with frame height 400 puts sides at 300 and 700.
			float width = (mRect.width() / 2.0f);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.left + width - halfHeight, startY - halfWidth, 0.0f),
					new Vector3F(mRect.left + width - halfHeight, startY + halfWidth, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.right - width + halfHeight, startY - halfWidth, 0.0f),
					new Vector3F(mRect.right - width + halfHeight, startY + halfWidth, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.left + width - halfHeight, startY - halfWidth, 0.0f),
					new Vector3F(mRect.right - width + halfHeight, startY - halfWidth, 0.0f));
			lines.add(line);

			line = new LineTexture(mRenderer, mColor);
			line.loadTexture();
			line.setLineWidth(mLineWidth);
			line.setAlpha(mAlpha);
			line.setVerts(
					new Vector3F(mRect.left + width - halfHeight, startY + halfWidth, 0.0f),
					new Vector3F(mRect.right - width + halfHeight, startY + halfWidth, 0.0f));
			lines.add(line);

		}

		// The draw list is swapped only once all four lines are built.
		mBatch.setDrawList(lines);
	}

	private float getPaddingBottom() {
		return PanoHelper.getPaddingBottom();
	}

	/**
	 * Lines are loaded as createFrame builds them.
	 */
	@Override
	public void loadTexture() {
		// NOP
	}

	@Override
	public void unloadTexture() {
		// Frame stays empty until setRect or setFrameType rebuilds it.
		mBatch.clearDrawList();
	}
}
