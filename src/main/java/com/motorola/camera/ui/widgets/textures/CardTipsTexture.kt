/*
 * Draws a tip card made of a rounded background, an image, a header, a description and two text
 * buttons: "next" (or "done" on the last card) and "turn on" for a related boolean setting.
 * updateLayout positions every child from viewSize and the children's scaled sizes, so it should
 * run after viewSize is set. updateLayout also shows the setting button only while that setting is
 * off. Touches are mapped back into this texture's space and offered to the buttons, which report
 * to the OnButtonClickListener.
 */
package com.motorola.camera.ui.widgets.textures

import android.graphics.Color
import android.graphics.PointF
import android.text.Layout
import android.view.MotionEvent

import com.motorola.camera.CameraApp
import com.motorola.camera.PreviewSize
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites
import com.motorola.camera.ui.widgets.gl.textures.DrawableTexture
import com.motorola.camera.ui.widgets.gl.textures.RoundedRectangleTexture
import com.motorola.camera.ui.widgets.gl.textures.TextTexture
import com.motorola.camera.ui.widgets.gl.textures.Texture
import com.motorola.camera2.R

class CardTipsTexture(
        private val isRtl : Boolean,
        renderer: iRenderer,
        title: String,
        description : String,
        image: DrawableSprites,
        relativeSetting: SettingsManager.Key<Boolean>?,
        buttonSelected: OnButtonClickListener,
        isLast: Boolean
) : Texture(renderer){
    /**
     * This is the card's layout size. getLayoutSize reports it only while it is a valid
     * PreviewSize.
     */
    var viewSize = PreviewSize()

    interface OnButtonClickListener {
        fun onActionButtonClicked(settingClicked: SettingsManager.Key<Boolean>)

        fun onNextClicked()
    }

    companion object {
        /**
         * These colours are read from the application's resources once, when the companion object
         * is first accessed.
         */
        val BACKGROUND_COLOR = CameraApp.sInstance.getColor(R.color.settings_list_background)
        val PRIMARY_COLOR = CameraApp.sInstance.getColor(R.color.app_theme)
        val WHITE_COLOR = CameraApp.sInstance.getColor(R.color.white)
    }

    private val background = RoundedRectangleTexture(mRenderer, BACKGROUND_COLOR, false, 0.02f)

    /**
     * TextTextures
     */
    private val headerTex = TextTexture(mRenderer, title, 20F, PRIMARY_COLOR, 0)
    private val descriptionTex = TextTexture(mRenderer, description, 14F, WHITE_COLOR, 0)
    private val nextButtonTex : ButtonTextTexture
    private val settingButtonTex : ButtonTextTexture
    private val imageResourceTexture : DrawableTexture
    /**
     * The renderer must be a SurfaceTextureRenderer, or this cast throws while the card is being
     * constructed.
     */
    private val density = (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity

    private var setting : SettingsManager.Key<Boolean>? = relativeSetting

    init {
        // isLast only changes the label; both labels call onNextClicked.
        nextButtonTex = ButtonTextTexture(mRenderer, if(isLast){
            CameraApp.sInstance.getString(R.string.main_setting_done_tip_button)
        } else {
            CameraApp.sInstance.getString(R.string.main_setting_next_tip_button)
        }, 14F, PRIMARY_COLOR, Color.TRANSPARENT) {
            buttonSelected.onNextClicked()
        }

        settingButtonTex = ButtonTextTexture(renderer, CameraApp.sInstance.getString(R.string.main_setting_turn_on_button), 14F, PRIMARY_COLOR, Color.TRANSPARENT) {
            // With no related setting, tapping this button does nothing. Otherwise it applies the
            // setting through the listener and then advances to the next tip.
            this.setting?.let {
                buttonSelected.onActionButtonClicked(it)
                buttonSelected.onNextClicked()
            }
        }

        //Image
        imageResourceTexture = DrawableTexture(renderer, image)
    }

    @Synchronized
    override fun getLayoutSize(): PointF {
        // An invalid size yields PointF(0, 0).
        if(!PreviewSize.isValid(viewSize)) return PointF()
        return PointF(viewSize.width.toFloat(), viewSize.height.toFloat())
    }


    override fun loadTexture() {
        headerTex.loadTexture()
        descriptionTex.loadTexture()
        nextButtonTex.apply{
            loadTexture()
            // Only the next button gets a touch slop of 18 density units and is made clickable
            // here. The setting button's clickability is decided in updateLayout.
            mTouchBehavior.mInitialTouchSlop = (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).surfaceDensity * 18
            isClickable = true
        }
        settingButtonTex.loadTexture()
        imageResourceTexture.loadTexture()
    }

    override fun onDraw(viewMatrix: FloatArray?, projMatrix: FloatArray?) {
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix)
        background.draw(mMvpMatrix, projMatrix)
        headerTex.draw(mMvpMatrix, projMatrix)
        descriptionTex.draw(mMvpMatrix, projMatrix)
        nextButtonTex.draw(mMvpMatrix, projMatrix)
        settingButtonTex.draw(mMvpMatrix, projMatrix)
        imageResourceTexture.draw(mMvpMatrix, projMatrix)
    }

    override fun onPreDraw(viewMatrix: FloatArray?, projMatrix: FloatArray?) {
        background.onPreDraw(viewMatrix, projMatrix)
        headerTex.onPreDraw(viewMatrix, projMatrix)
        descriptionTex.onPreDraw(viewMatrix, projMatrix)
        nextButtonTex.onPreDraw(viewMatrix, projMatrix)
        settingButtonTex.onPreDraw(viewMatrix, projMatrix)
        imageResourceTexture.onPreDraw(viewMatrix, projMatrix)
    }

    /**
     * The event is copied into local coordinates and recycled after use. Because ||
     * short-circuits, the setting button never sees an event the next button handled.
     */
    override fun onUiEvent(event: MotionEvent?): Boolean = undoMotionEventTransforms(event).run {
        val eventHandled = nextButtonTex.onUiEvent(this) || settingButtonTex.onUiEvent(this)
        recycle()
        eventHandled
    }

    /**
     * This is true when both buttons plus 96 density units of spacing overflow the width minus a
     * 48-unit margin. For example, at density 2 with buttons of 100 and 200 px: 300 + 192 = 492 >
     * 540 - 96 = 444 for a 540 px width, so the large layout is used.
     */
    fun shouldUseLargeActionButton() : Boolean = nextButtonTex.scaledWidth + settingButtonTex.scaledWidth + 96f * density >
            viewSize.width - (48f * density)

    override fun unloadTexture() {
        headerTex.unloadTexture()
        descriptionTex.unloadTexture()
        nextButtonTex.unloadTexture()
        settingButtonTex.unloadTexture()
        imageResourceTexture.unloadTexture()
    }

    fun updateLayout(){
        // These are half-extents: the background is scaled to half the view minus 40 units
        // vertically and 24 horizontally. Positive y is upward, so the image goes 20 units below
        // the card's top edge.
        val heightControl = viewSize.height/2 - 40 * density
        val widthControl = viewSize.width/2 - 24 * density
        background.setScale(widthControl, heightControl, 1f)
        background.setPostTranslation(0F, 12 * density, 0F)
        var currentTranslation = heightControl- imageResourceTexture.scaledHeight/2 - 20*density
        imageResourceTexture.setPostTranslation(0F, currentTranslation, 0F)


        descriptionTex.setWordWrapWidth((viewSize.width - 96 * density).toInt())
        descriptionTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL)
        headerTex.setWordWrapWidth((viewSize.width - 96 * density).toInt())
        headerTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL)

        // The header is centred 12 units below the image's bottom edge.
        currentTranslation -= imageResourceTexture.scaledHeight/2 + 12*density + headerTex.scaledHeight/2
        headerTex.setPostTranslation(0F, currentTranslation, 0F)

        // This row lies 26 units above the card's bottom edge. Both buttons' y positions are
        // derived from it.
        val headerTranslation = -heightControl + 26*density
        val descriptionTranslation = currentTranslation -18*density - headerTex.scaledHeight/2 - descriptionTex.scaledHeight/2
        // This is the card's left edge plus 24 units. Adding half a button width gives its centre,
        // which LTR negates to mirror onto the right side.
        val buttonTranslation = -widthControl + 24*density
        val nextButtonWidth = buttonTranslation + nextButtonTex.scaledWidth/2
        val nextButtonHeight = headerTranslation+nextButtonTex.scaledHeight/2
        val settingButtonWidth = buttonTranslation + settingButtonTex.scaledWidth/2
        val settingButtonHeight = headerTranslation+settingButtonTex.scaledHeight/2
        val buttonYOffset = settingButtonHeight + 52 * density

        if(shouldUseLargeActionButton()){
            // In the large layout, the setting button sits 52 units above the next button instead
            // of beside it. The description is lifted by the same 52 units to leave room.
            descriptionTex.setPostTranslation(0f, descriptionTranslation + 52*density, 0f)
            if(isRtl){
                nextButtonTex.setPostTranslation(nextButtonWidth, nextButtonHeight, 0F)
                settingButtonTex.setPostTranslation(settingButtonWidth, buttonYOffset, 0F)
            }else{
                nextButtonTex.setPostTranslation(-nextButtonWidth, nextButtonHeight, 0F)
                settingButtonTex.setPostTranslation(-settingButtonWidth, settingButtonHeight + 52*density, 0F)
            }

        } else{
            //Update the TextTexture with the proper y axis translation
            descriptionTex.setPostTranslation(0f, descriptionTranslation, 0f)


            if(isRtl){
                nextButtonTex.setPostTranslation(nextButtonWidth, nextButtonHeight, 0F)
                // In RTL, the setting button goes to the right of the next button, which is
                // anchored at the left.
                settingButtonTex.setPostTranslation(buttonTranslation + settingButtonTex.scaledWidth + nextButtonTex.scaledWidth, settingButtonHeight, 0F)
            } else {
                nextButtonTex.setPostTranslation(-nextButtonWidth, nextButtonHeight, 0F)
                val nextButtonX = nextButtonTex.postTranslation.x
                // In LTR, the setting button is placed to the left of the next button with a
                // 48-unit gap between their edges.
                settingButtonTex.setPostTranslation(nextButtonX - nextButtonTex.scaledWidth/2 - 48 * density - settingButtonTex.scaledWidth/2,
                        settingButtonHeight, 0F)
            }
        }

        // The button is visible and clickable only when a related setting exists and its current
        // value is false. With no setting, it stays hidden.
        var isSettingOff = false
        setting?.let{
            SettingsManager.get(it).let{ setting->
                isSettingOff = (setting.mValue as Boolean).not()
            }
        }

        settingButtonTex.run {
            setVisibility(isSettingOff)
            isClickable = isSettingOff
        }
    }
}
