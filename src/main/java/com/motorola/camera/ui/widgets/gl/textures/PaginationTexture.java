package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simple strip of circles intended to mirror current pages in a {@link List}.
 *
 */
public class PaginationTexture extends Texture {
	/** The usual TAG */
	private static final String TAG = "PaginationTexture";

	/** Color of the pagination dots */
	private int mColor = CameraApp.getInstance().getColor(R.color.app_theme);

	/** Density of the surface being drawn to */
	private float mDensity;

	/** How much space in DP should be between the pagination dots. */
	private float mPadding = 8.0f;

	/** The radius of each dot in DP */
	private float mRadius = 2.0f;

	/** The sole page list */
	private List<Texture> mPageList;

	/** The alpha value for the dots that are not currently being viewed */
	private float mUncheckedAlpha = 0.5f;

	/**
	 * Defaults: app theme color, 8 dp padding, 2 dp radius and half alpha for unselected dots.
	 */
	public PaginationTexture(iRenderer renderer) {
		super(renderer);
	}

	public PaginationTexture(iRenderer renderer, int color, float padding,
			float radius, float uncheckedAlpha) {
		this(renderer);
		mColor = color;
		mPadding = padding;
		mRadius = radius;
		mUncheckedAlpha = uncheckedAlpha;
	}

	@Override
	public synchronized void loadTexture() {
		mDensity = mRenderer.getSurfaceDensity();
		// Density is clamped to at least 2 so dots never shrink below 4 px radius; a 1.5 density
		// still gives 2 dp * 2 = 4 px.
		if (mDensity < 2.0f) {
			// Let's not have this be miniscule
			mDensity = 2.0f;
		}

		// Must run before setPages, getLayoutSize, onDraw and setColor, which read mPageList
		// without a null check.
		mPageList = new ArrayList<Texture>();
	}

	@Override
	public void unloadTexture() {
		for (Texture t : mPageList) {
			t.unloadTexture();
		}
	}

	/**
	 * Sets the number of pages, trashing the current list and re-generating
	 * new CircleTextures. Once done it will call
	 * {@link #setCurrentPage(int)} with 0.
	 *
	 * @param numPages
	 *           The number of pages
	 */
	public synchronized void setPages(int numPages) {
		// Fewer than two pages only hides the strip; existing dots and selection are left as they
		// were.
		if (numPages < 2) {
			// No need to distract user with this if there is just one page
			setVisibility(false);
			return;
		}
		setVisibility(true);

		// Same count keeps the existing dots and only resets the selection below.
		if (numPages != mPageList.size()) {
			// Duplicate the old set and zero out the old one
			final Set<Texture> oldset = new HashSet<Texture>(mPageList);

			// Unloading runs later on the GL thread, so it needs its own copy; mPageList is
			// cleared on this thread right after.
			mRenderer.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					for (Texture old : oldset) {
						old.unloadTexture();
					}
				}
			});

			mPageList.clear();

			// Generate one CircleTexture per page
			for (int i = 0; i < numPages; i++) {
				CircleTexture t = new CircleTexture(mRenderer, new int[] {
						mColor, mColor, mColor, mColor }, true);
				t.loadTexture();
				t.setVisibility(true);

				// Pre-scale sets the dot's radius in pixels, e.g. 2 dp * 2 = 4 px.
				t.setPreScale(mRadius * mDensity, mRadius * mDensity, 1.0f);

				mPageList.add(t);
			}

			// Must follow the fill loop, since layout width depends on the dot count.
			updateLayout();
		}

		setCurrentPage(0);
	}

	/**
	 * Simple boolean toggle to mark the chosen page as selected
	 *
	 * @param page
	 *           The dot to select
	 */
	public void setCurrentPage(int page) {
		if (mPageList == null) {
			return;
		}

		for (int i = 0; i < mPageList.size(); i++) {
			// A page outside 0..size-1 leaves every dot dimmed.
			mPageList.get(i).setAlpha((i == page) ? 1.0f : mUncheckedAlpha);
		}
	}

	/**
	 * Places the dots in a centered row. There should be one call to
	 * this each time the page count changes.
	 */
	private synchronized void updateLayout() {
		// Left edge of the row. Each dot then steps one diameter plus padding: radius 4 px and
		// padding 16 px give 24 px steps.
		final float zero = -getLayoutSize().x / 2.0f;

		float radius = mRadius * mDensity;

		for (int i = 0; i < mPageList.size(); i++) {
			float xPos = zero + radius + (i * ((radius * 2) + (mPadding * mDensity)));

			mPageList.get(i).setPostTranslation(xPos, 0, 0);
		}
	}

	@Override
	protected synchronized void onDraw(float[] vpMatrix, float[] perspective) {
		Matrix.setIdentityM(mMvpMatrix, 0);
		// Dots get this texture's combined matrix, so moving the strip moves every dot.
		multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);

		for (Texture t : mPageList) {
			t.draw(mMvpMatrix, perspective);
		}
	}

	@Override
	public PointF getLayoutSize() {
		int numItems = mPageList.size();

		// Dot diameter in pixels, used as both dot width and strip height.
		float radius = mRadius * 2 * mDensity;
		// Width is count * diameter + (count - 1) * padding: 3 dots, 8 px diameter, 16 px padding
		// give 56 px. An empty list gives minus one padding.
		float width = (numItems * radius) + ((numItems - 1) * (mPadding * mDensity));

		return new PointF(width, radius);
	}

	/**
	 * Sets the base color of the pagination dots
	 *
	 * @param color
	 *           Base color of the pagination dots
	 */
	public void setColor(int color) {
		mColor = color;

		for (int i = 0; i < mPageList.size(); i++) {
			// Cast holds because setPages only adds CircleTextures.
			CircleTexture texture = (CircleTexture) mPageList.get(i);
			texture.setColor(color);
		}
	}
}
