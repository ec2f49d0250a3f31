/*
 * Builds a horizontally scrollable carousel with one tip card per TipsModel entry, drawn over a
 * black frame with a pagination indicator. The constructor builds the cards, reverses them for
 * right-to-left layouts and wires each card's next button to move currentIndex. loadTexture fills
 * the adapter and registers setting listeners, and unloadTexture undoes both, so the two must be
 * called in pairs. currentIndex is shared by button taps, drag ends and updateScrollPosition, and
 * each of these raises the value stored under settingCount to at least currentIndex + 1, never
 * lowering it.
 */
package com.motorola.camera.ui.widgets.textures

import android.graphics.PointF
import android.view.MotionEvent

import com.motorola.camera.CameraApp
import com.motorola.camera.PreviewSize
import com.motorola.camera.ai.model.TipsModel
import com.motorola.camera.settings.Setting
import com.motorola.camera.settings.SettingChangeListener
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.widgets.gl.GlToolBox
import com.motorola.camera.ui.widgets.gl.ListAdapter
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView
import com.motorola.camera.ui.widgets.gl.iGlComponent
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.iTextureManager
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture
import com.motorola.camera.ui.widgets.gl.textures.HorizontalScrollableListTexture
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds
import com.motorola.camera.ui.widgets.gl.textures.LayoutSpec
import com.motorola.camera.ui.widgets.gl.textures.PaginationTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture

import java.util.Collections

class CarouselTipsTexture(
    val isRtl: Boolean,
    renderer: iRenderer,
    settingCountSent: SettingsManager.Key<Int>,
    component: iGlComponent,
    textureManager: iTextureManager,
    actionButtonClicked: OnActionButtonClickedListener,
    collapseAction: CollapseActionListener
) : Texture(renderer) {

    lateinit var background: FrameTexture
    lateinit var horizontalList: HorizontalScrollableListTexture
    lateinit var pagination: PaginationTexture
    lateinit var settingCount: SettingsManager.Key<Int>
    lateinit var cards: ArrayList<CardTipsTexture>
    lateinit var adapter: ListAdapter
    /**
     * Receives onDirty on the GL thread each time the list is marked dirty; while null, nothing is
     * notified.
     */
    var observer: ListAdapter.DataSetObserver? = null
    lateinit var settingChangeListener: SettingChangeListener<Boolean>
    lateinit var viewSize: PreviewSize

    /**
     * Index into cards of the card being shown; for right-to-left it starts at the last index
     * because the list is reversed.
     */
    var currentIndex = 0

    /**
     * Height of the tallest card in density-independent units: 126 plus the image, header and
     * description scaled heights divided by density, plus 52 for a large action button. Scaled
     * heights summing to 600 at density 3 give 126 + 200 = 326, or 378 with the large button. With
     * no cards it is 400.
     */
    val cardHeight: Float
        get() {
            val finalHeight = 400F
            if (cards.size > 0) {
                val heights = ArrayList<Float>(cards.size)
                cards.forEach { card ->
                    val baseHeight =
                        126f
                    val heightBeforeButton =
                        card.imageResourceTexture.scaledHeight + (card.headerTex.scaledHeight + card.descriptionTex.scaledHeight)
                    var density = card.density
                    var cardHeight = (baseHeight + (heightBeforeButton / density))
                    if (card.shouldUseLargeActionButton()) {
                        cardHeight += 52f
                    }
                    heights.add(cardHeight)
                }
                return heights.max() ?: 0F
            }
            return finalHeight
        }

    @Synchronized
    override fun getLayoutSize(): PointF {
        val spec = PointF()
        if (!PreviewSize.isValid(viewSize)) {
            return spec
        }
        spec.x = viewSize.width.toFloat()
        spec.y = viewSize.height.toFloat()
        return spec
    }

    init {
        background = FrameTexture(mRenderer, GlToolBox.Color.BLACK, false)
        pagination = PaginationTexture(mRenderer)
        cards = ArrayList()
        adapter = ListAdapter()
        settingCount = settingCountSent
        viewSize = PreviewSize()
        val app = CameraApp.sInstance
        val iterator = TipsModel.values().iterator()
        // Counting from 1 makes last true only for the final TipsModel value, before any reversal.
        var index = 1
        while (iterator.hasNext()) {
            val tip = iterator.next()
            val last = TipsModel.values().size == index
            val title = app.getString(tip.title)
            val description = app.getString(tip.description)
            val img = tip.img
            val setting = tip.setting
            val cardTex = CardTipsTexture(
                isRtl,
                mRenderer, title, description, img, setting, object :
                    CardTipsTexture.OnButtonClickListener {
                    override fun onActionButtonClicked(settingClicked: SettingsManager.Key<Boolean>) {
                        actionButtonClicked.onActionButtonClicked(settingClicked)
                    }

                    override fun onNextClicked() {
                        // Non-last cards move one step, clamped to the list ends. Under
                        // right-to-left the list is reversed, so a step means a lower index. The
                        // final tip's next button collapses the carousel instead.
                        if (!last) {
                            currentIndex = if (isRtl) {
                                maxOf(
                                    0,
                                    currentIndex - 1
                                )
                            } else {
                                minOf(
                                    cards.size - 1,
                                    currentIndex + 1
                                )
                            }
                            // The stored count only grows: with currentIndex 2 and a stored 5, it
                            // stays 5.
                            SettingsManager.set(
                                settingCount,
                                SettingsManager.get(settingCount).value.coerceAtLeast(currentIndex + 1)
                            )
                            updateScrollPosition()
                        } else {
                            collapseAction.collapseElement()
                        }
                    }
                }, last
            )
            cards.add(cardTex)
            index++
        }
        // After reversal, index 0 holds the final tip, so starting at the last index shows the
        // first tip.
        if (isRtl) {
            Collections.reverse(cards)
            currentIndex = cards.size - 1
        }
        // The starting scroll position is the already adjusted currentIndex.
        horizontalList = object : HorizontalScrollableListTexture(
            component,
            textureManager,
            renderer, currentIndex.toFloat()
        ) {
            // Every dirty mark on the list is also forwarded to observer, posted to the GL thread.
            override fun setDirty() {
                super.setDirty()
                (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).runOnGlThread(Runnable {
                    this@CarouselTipsTexture.observer?.onDirty()
                })
            }

            // Snaps the end of a drag to the nearest card. offsetFrac maps the scroll offset onto
            // 0..1 across the drag extent, and adding half a card step before truncating rounds
            // the result. With 5 cards, frac is 0.25, so offsetFrac 0.6 gives (0.125 + 0.6) / 0.25
            // = 2.9, which becomes index 2 and a scroll target of 0.5.
            override fun getDragEndScrollTo(): Float {
                val offset = mViewMatrixOffset
                val size = mSize
                val viewSize = onScreenSize
                val sizeX = -offset.x
                val dragExtent = size.x - viewSize.x
                val offsetFrac = (dragExtent / 2).plus(sizeX) / dragExtent
                val frac = 1f / (cards.size - 1)
                currentIndex =
                    (((frac / 2) + offsetFrac) / frac).toInt()
                pagination.setCurrentPage(currentIndex)
                SettingsManager.set(
                    settingCount,
                    SettingsManager.get(settingCount).value.coerceAtLeast(currentIndex + 1)
                )
                return currentIndex * frac
            }
        }
        horizontalList.setAdapter(adapter)
        horizontalList.mLayoutSpec = LayoutSpec(
            (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity * -36f,
            0f,
            LayoutSpec.Justify.RIGHT,
            null
        )
        // A change to any card's setting makes every card re-run updateLayout, and the list is
        // marked dirty so the change is drawn.
        settingChangeListener = object : SettingChangeListener<Boolean> {
            override fun onChange(setting: Setting<Boolean?>?) {
                this@CarouselTipsTexture.cards.forEach {
                    it.updateLayout()
                }
                horizontalList.setDirty()
            }
        }
    }

    public override fun loadTexture() {
        background.loadTexture()
        pagination.loadTexture()
        // There is one page per card, so page numbers match currentIndex.
        pagination.setPages(cards.size)
        cards.forEach {
            it.loadTexture()
            it.setClickable(true)
            val settingPage = it.setting
            // Cards without a setting get no listener. One shared listener object is registered
            // per setting, and unloadTexture removes it.
            settingPage?.let { _ ->
                SettingsManager.registerChangeListener(settingPage, settingChangeListener)
            }
        }
        horizontalList.loadTexture()
        // The adapter is filled only here and cleared in unloadTexture, so a reload does not
        // duplicate cards.
        adapter.addAll(cards)
        horizontalList.doLayout()
    }

    public override fun onDraw(view: FloatArray, proj: FloatArray) {
        // Children share this texture's model matrix combined with the view. They are drawn in the
        // order background, pagination, list.
        multiplyMatrix(mMvpMatrix, mMMatrix, view)
        background.draw(mMvpMatrix, proj)
        pagination.draw(mMvpMatrix, proj)
        horizontalList.draw(mMvpMatrix, proj)
    }

    public override fun onDrawFbo(view: FloatArray, proj: FloatArray) {
        horizontalList.drawFbo(view, proj)
    }

    public override fun onPreDraw(view: FloatArray, proj: FloatArray) {
        background.onPreDraw(view, proj)
        horizontalList.onPreDraw(view, proj)
    }

    public override fun onUiEvent(event: MotionEvent): Boolean {
        // The event is mapped into this texture's coordinates. The copy is recycled right after
        // the list handles it, so the list must not keep it.
        val xformedEvent = undoMotionEventTransforms(event)
        val processed = horizontalList.onUiEvent(xformedEvent)
        xformedEvent.recycle()
        return processed
    }

    public override fun setVisibility(visible: Boolean) {
        super.setVisibility(visible)
        background.setVisibility(visible)
        pagination.setVisibility(visible)
        horizontalList.setVisibility(visible)
        // Showing the carousel counts the current card as seen.
        if (visible) {
            SettingsManager.set(
                settingCount,
                SettingsManager.get(settingCount).value.coerceAtLeast(currentIndex + 1)
            )
        }
        background.setScale(viewSize.width.toFloat() / 2f, viewSize.height.toFloat() / 2f, 1f)
        // The pagination sits below centre by half of cardHeight + 24, scaled by surface density:
        // a cardHeight of 326 at density 3 gives -(350 / 2) * 3 = -525.
        pagination.setPostTranslation(
            0f,
            (cardHeight + 24f).div(2).unaryMinus() * ((mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity),
            0f
        )
        cards.forEach {
            it.updateLayout()
        }
        horizontalList.setPostTranslation(0f, 0f, 0f)
        // The list is laid out again against the current view bounds, with an FBO resize
        // requested, before it scrolls back to currentIndex.
        horizontalList.mLayoutBounds = LayoutBounds(
            viewSize.width.toFloat(),
            viewSize.height.toFloat()
        )
        horizontalList.mResizeFbo = true
        horizontalList.doLayout()
        horizontalList.doLayout()
        updateScrollPosition()
    }

    public override fun unloadTexture() {
        background.unloadTexture()
        pagination.unloadTexture()
        cards.forEach {
            val setting = it.setting
            setting?.let { _ ->
                SettingsManager.unregisterChangeListener(setting, settingChangeListener)
            }
            it.unloadTexture()
        }
        horizontalList.unloadTexture()
        adapter.clear()
    }

    /**
     * The target is currentIndex as a fraction of the full scroll range: with 5 cards, index 3
     * gives 0.75. The scroll animates, but the pagination updates at once.
     */
    fun updateScrollPosition() {
        val frac = 1f / (cards.size - 1)
        val targetPos = frac * currentIndex
        pagination.setCurrentPage(currentIndex)
        horizontalList.animateScrollTo(targetPos)
        cards.forEach {
            it.updateLayout()
        }
    }

    public interface OnActionButtonClickedListener {
        public fun onActionButtonClicked(settingSelected: SettingsManager.Key<Boolean>)
    }

    public interface CollapseActionListener {
        public fun collapseElement()
    }
}
