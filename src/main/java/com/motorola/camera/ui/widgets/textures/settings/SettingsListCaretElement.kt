/*
 * A settings-list row that shows a badge with the number of remaining tips and expands into a
 * carousel of tip cards. Tapping the row expands it, tapping the caret toggles it, and the
 * carousel can collapse it through its listener; every path goes through collapseOrExpandElement.
 * That method swaps which children are visible, sets the row height, reruns layout and notifies
 * the list observer so the list re-measures. updateTranslations computes the count and places the
 * title, icon, caret, badge and count text mirrored for RTL. Draw, load, unload and touch calls
 * are forwarded to the child textures.
 */
package com.motorola.camera.ui.widgets.textures.settings

import android.graphics.Color
import android.graphics.PointF
import android.view.MotionEvent

import com.motorola.camera.CameraApp
import com.motorola.camera.PreviewSize
import com.motorola.camera.ai.model.TipsModel
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.widgets.gl.ListAdapter
import com.motorola.camera.ui.widgets.gl.iGlComponent
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.iTextureManager
import com.motorola.camera.ui.widgets.gl.textures.CircleTexture
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture
import com.motorola.camera.ui.widgets.gl.textures.TextTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture
import com.motorola.camera.ui.widgets.gl.textures.settings.SettingsListElement
import com.motorola.camera.ui.widgets.textures.CarouselTipsTexture
import com.motorola.camera2.R

class SettingsListCaretElement(
        renderer: iRenderer,
        text: String,
        showSeparator: Boolean,
        iconResource: Int,
        setting: SettingsManager.Key<Int>,
        component: iGlComponent?,
        textureManager: iTextureManager,
        actionButtonClicked: CarouselTipsTexture.OnActionButtonClickedListener?
) : SettingsListElement(renderer, text, showSeparator, iconResource, setting) {

    /**
     * Taken from the first valid view width in updateTranslations and then kept, so later width
     * changes do not resize the carousel cards; 0 means not yet captured.
     */
    var cardWidth = 0
    /**
     * Lets onDraw run updateTranslations once, on the first frame drawn.
     */
    var isDraw = false
    var isExpanded = false
    var caret: ResourceTexture
    var backgroundCircle: CircleTexture
    var countText: TextTexture
    var carouselTips: CarouselTipsTexture

    companion object {
        @JvmField
        val TERTIARY_COLOR = CameraApp.sInstance.getColor(R.color.settings_list_tips)
        @JvmField
        val TITLE_TEXT_COLOR = CameraApp.sInstance.getColor(R.color.settings_list_background)
    }

    /**
     * Collapsing lays the row out again through setViewSize, while expanding overwrites the height
     * from the carousel card height. In both cases the layout and the observer are refreshed
     * afterwards.
     */
    fun collapseOrExpandElement(isExpand: Boolean) {
        setViewSize(mViewSize)
        isExpanded = isExpand
        caret.setResource(if (isExpanded) 304 else 303)

        if (isExpanded) {
            mTitle.setVisibility(false)
            mIconTex.setVisibility(false)
            backgroundCircle.setVisibility(false)
            countText.setVisibility(false)

            // The row is the card height plus 80 dp, e.g. cardHeight 200 at density 2 gives (200 +
            // 80) * 2 = 560 px.
            mViewSize.height = ((carouselTips.cardHeight + 80f) * mDensity).toInt()
        } else {
            mTitle.setVisibility(true)
            mIconTex.setVisibility(true)
            backgroundCircle.setVisibility(true)
            countText.setVisibility(true)

            if (mViewSize != null) {
                setViewSize(mViewSize)
            }
        }

        carouselTips.updateScrollPosition()
        refreshValue()
        // Holds the mTouchTex lock while notifying, the same object whose observer
        // setTouchObserver assigns, so the list re-measures this row after its height changes.
        synchronized(mTouchTex) {
            if (mTouchTex.mObserver != null) {
                mTouchTex.mObserver.onChanged()
            }
        }
    }

    init {
        // The caret's own single tap toggles both ways, while onClick only expands.
        caret = object : ResourceTexture(mRenderer, -1) {
            override fun onSingleTap(location: PointF, downTime: Long, eventTime: Long) {
                collapseOrExpandElement(!isExpanded)
            }
        }
        caret.setResource(if (isExpanded) 304 else 303)
        backgroundCircle = CircleTexture(mRenderer, TERTIARY_COLOR, false)
        countText = TextTexture(mRenderer, null, 14f, TITLE_TEXT_COLOR, 0, TextTexture.SANS_SERIF_MEDIUM,
                2f, 2f, 2f, 0)
        carouselTips = CarouselTipsTexture(mIsRTL, mRenderer, setting, component, textureManager, actionButtonClicked,
                object : CarouselTipsTexture.CollapseActionListener {
                    override fun collapseElement() {
                        collapseOrExpandElement(false)
                    }
                }
        )
    }

    @Synchronized
    override fun getLayoutSize(): PointF {
        // Returns a zero size until mViewSize is valid, so the list gives no space to a row that
        // has not been sized.
        return if (!PreviewSize.isValid(mViewSize)) PointF() else PointF(mViewSize.width.toFloat(), mViewSize.height.toFloat())
    }

    override fun initializeSetting(refresh: Boolean) {
        if (refresh) {
            refreshValue()
        }
    }

    override fun loadTexture() {
        super.loadTexture()
        caret.loadTexture()
        caret.setClickable(true)
        // The touch slop is 18 dp, scaled to pixels by density.
        caret.mTouchBehavior.mInitialTouchSlop = mDensity * 18f
        countText.loadTexture()
        carouselTips.loadTexture()
        // Loading always ends collapsed, with the carousel hidden and the title, icon and badge
        // shown again.
        carouselTips.setVisibility(false)
        collapseOrExpandElement(false)
    }

    override fun onClick() {
        if (!isExpanded) {
            collapseOrExpandElement(true)
        }
    }

    override fun onDraw(viewMatrix: FloatArray, projMatrix: FloatArray) {
        super.onDraw(viewMatrix, projMatrix)

        // Children are drawn with the row's model-view product, so they move with the row.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix)

        carouselTips.draw(mMvpMatrix, projMatrix)
        caret.draw(mMvpMatrix, projMatrix)
        backgroundCircle.draw(mMvpMatrix, projMatrix)
        countText.draw(mMvpMatrix, projMatrix)

        if (!isDraw) {
            isDraw = true
            // post update
            updateTranslations()
        }
    }

    override fun onDrawFbo(viewMatrix: FloatArray, projMatrix: FloatArray) {
        carouselTips.drawFbo(viewMatrix, projMatrix)
    }

    override fun onPreDraw(viewMatrix: FloatArray, projMatrix: FloatArray) {
        super.onPreDraw(viewMatrix, projMatrix)
        countText.onPreDraw(viewMatrix, projMatrix)
        carouselTips.onPreDraw(viewMatrix, projMatrix)
    }

    /**
     * The event is converted to the row's own coordinates. The caret gets it first and the
     * carousel only if the caret did not take it. Events taken by either are also passed to
     * mTouchTex, and lEvent is recycled on every path.
     */
    override fun onUiEvent(event: MotionEvent): Boolean {
        var passupEvent = false
        val lEvent = undoMotionEventTransforms(event)
        if (caret.onUiEvent(lEvent)) {
            passupEvent = true
        } else if (carouselTips.onUiEvent(lEvent)) {
            passupEvent = true
        }
        if (passupEvent) {
            mTouchTex.onUiEvent(lEvent)
        }
        lEvent.recycle()
        return passupEvent
    }

    override fun refreshValue() {
        // Nothing is laid out until a view size has been set.
        if (mViewSize == null) return

        updateTranslations()
    }

    override fun setTouchObserver(observer: ListAdapter.DataSetObserver) {
        mTouchTex.mObserver = observer
        carouselTips.observer = observer
    }

    override fun unloadTexture() {
        caret.unloadTexture()
        countText.unloadTexture()
        carouselTips.unloadTexture()
        super.unloadTexture()
    }

    override fun updateTranslations() {
        if (!PreviewSize.isValid(mViewSize)) return

        if (isExpanded) {
            mViewSize.height = ((carouselTips.cardHeight + 80f) * mDensity).toInt()
        }

        // NOTE: Not localizing count text
        val count = Math.max(0, TipsModel.values().size - (SettingsManager.get(mSetting).mValue as Int))
        // The count is the number of TipsModel values minus the stored setting value, floored at
        // 0. For example, 10 values and a stored 3 give "7", and a stored 12 gives "0".
        countText.setText(Integer.toString(count))

        // A zero count hides the badge, turns the title white and swaps the icon resource. A
        // non-zero count only sets the title colour and icon.
        if (count == 0) {
            countText.setVisibility(false)
            backgroundCircle.setVisibility(false)
            mTitle.setTextColor(Color.WHITE)

            mIconTex.setResource(330)
        } else {
            mTitle.setTextColor(TERTIARY_COLOR)

            mIconTex.setResource(331)
        }

        carouselTips.setPostTranslation(0f, 0f, 0f)
        backgroundCircle.setPreScale(mDensity * 12f, mDensity * 12f, 1f)

        // Shifts the caret only when expanded, by half of (cardHeight + 24) dp. For example,
        // cardHeight 200 at density 2 gives -224.
        val yOff = if (isExpanded) (-((carouselTips.cardHeight + 24f) / 2f) * mDensity) else 0f

        // Offsets are measured from the row centre. In RTL the title and icon start at the right
        // edge, and the caret is flipped horizontally and placed at the left edge. In LTR with
        // width 1080 at density 3, the icon sits at -540 + 108 = -432.
        if (mIsRTL) {
            mTitle.setPostTranslation(mViewSize.width / 2f - (mDensity * 72f) - mTitle.scaledWidth / 2f, 0f, 0f)
            mIconTex.setPostTranslation((mViewSize.width / 2f) - (mDensity * 36f), 0f, 0f)

            caret.setScale(-1f, 1f, 1f)
            caret.setPostTranslation(-mViewSize.width / 2f + (mDensity * 24f) + caret.scaledWidth / 2f, yOff, 0f)
            backgroundCircle.setPostTranslation(-mViewSize.width / 2f + (mDensity * 24f) - caret.scaledWidth + (mDensity * 8f) + backgroundCircle.scaledWidth / 2f, 0f, 0f)
            countText.setPostTranslation(-mViewSize.width / 2f + (mDensity * 24f) - caret.scaledWidth + (mDensity * 8f) + backgroundCircle.scaledWidth / 2f, 0f, 0f)
        } else {
            mTitle.setPostTranslation(-mViewSize.width / 2f + (mDensity * 72f) + mTitle.scaledWidth / 2f, 0f, 0f)
            mIconTex.setPostTranslation(-mViewSize.width / 2f + (mDensity * 36f), 0f, 0f)
            caret.setPostTranslation(mViewSize.width / 2f - (mDensity * 24f) - caret.scaledWidth / 2f, yOff, 0f)
            // The badge and the count share the same x, so the number is centred on the circle, 8
            // dp inside the caret.
            backgroundCircle.setPostTranslation(mViewSize.width / 2f - (mDensity * 24f) - caret.scaledWidth - (mDensity * 8f) - backgroundCircle.scaledWidth / 2f, 0f, 0f)
            countText.setPostTranslation(mViewSize.width / 2f - (mDensity * 24f) - caret.scaledWidth - (mDensity * 8f) - backgroundCircle.scaledWidth / 2f, 0f, 0f)
        }

        if (cardWidth == 0) {
            cardWidth = mViewSize.width
        }
        // The carousel gets the current view size together with the width captured once above.
        carouselTips.setCardWidth(mViewSize, cardWidth)

        // The carousel is shown only while the row is expanded, matching the children hidden in
        // collapseOrExpandElement.
        carouselTips.setVisibility(isExpanded)
    }
}
