/*
 * Writes an XML snapshot of the GL camera UI: each visible on-screen component and texture, with
 * its text, class, selection state and bounds in view coordinates. loadTextures registers for
 * UX_DUMP notifications. onUpdate posts mRunnable to the GL thread, and mRunnable walks the
 * texture manager's components to build a hierarchy/node tree through the parse helpers. Those
 * helpers open a node and leave it open, so the caller can nest child nodes and must close it.
 * mRunning, mFileName and the two index counters are shared between onUpdate, stateChanged and the
 * runnable.
 */
package com.motorola.camera.ui.uicomponents

import android.util.ArraySet
import android.util.Xml
import com.motorola.camera.Notifier
import com.motorola.camera.PreviewSize
import com.motorola.camera.fsm.ChangeEvent
import com.motorola.camera.fsm.camera.FsmContext
import com.motorola.camera.fsm.camera.StateKey
import com.motorola.camera.fsm.camera.states.StateHelper
import com.motorola.camera.settings.SettingsHelper
import com.motorola.camera.settings.SettingsManager
import com.motorola.camera.storage.StorageUtils
import com.motorola.camera.ui.widgets.gl.CameraPreview
import com.motorola.camera.ui.widgets.gl.DrawOrder
import com.motorola.camera.ui.widgets.gl.GlToolBox
import com.motorola.camera.ui.widgets.gl.ModeMenuComponent
import com.motorola.camera.ui.widgets.gl.ModeSliderComponent
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView
import com.motorola.camera.ui.widgets.gl.SettingTopBar
import com.motorola.camera.ui.widgets.gl.Vector3F
import com.motorola.camera.ui.widgets.gl.ZoomComponent
import com.motorola.camera.ui.widgets.gl.iGlComponent
import com.motorola.camera.ui.widgets.gl.iRenderer
import com.motorola.camera.ui.widgets.gl.iTextureManager
import com.motorola.camera.ui.widgets.gl.textures.Texture
import com.motorola.camera.utility.UxBounds
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import org.xmlpull.v1.XmlSerializer

/**
 * Dump the visible textures and their bounds into a file.
 */
class UxDumpGlComponent(
        iTextureManager: iTextureManager,
        renderer: iRenderer
) : iGlComponent<iTextureManager, iRenderer>(iTextureManager, renderer),
        Notifier.Listener {
    override fun getTag(): String = TAG
    override fun onSurfaceChanged(viewSize: PreviewSize, previewSize: PreviewSize) {
        // do nothing
    }

    /**
     * Simple class name, returned by getTag.
     */
    private var TAG = UxDumpGlComponent::class.java.simpleName
    /**
     * Used both as the output stream charset and as the encoding declared in the XML prolog, so
     * the two always agree.
     */
    private val ENCODING = "utf-8"
    /**
     * Element and attribute names; every node written here carries all seven node attributes in
     * the same order.
     */
    private val TAG_HIERARCHY = "hierarchy"
    private val ATTRIBUTE_ROTATION = "rotation"
    private val TAG_NODE = "node"
    private val ATTRIBUTE_INDEX = "index"
    private val ATTRIBUTE_RESOURCE_ID = "resource-id"
    private val ATTRIBUTE_TEXT = "text"
    private val ATTRIBUTE_CLASS = "class"
    private val ATTRIBUTE_CONTENT_DESC = "content-desc"
    private val ATTRIBUTE_SELECTED = "selected"
    private val ATTRIBUTE_BOUNDS = "bounds"
    /**
     * Default dump file name; stateChanged restores it on entering an idle state, and nothing else
     * in this class assigns mFileName.
     */
    private val FILE_NAME_MAINSCREEN = "mainscreen_dump.xml"
    /**
     * Resource id of the root node, whose bounds span the whole view.
     */
    private val EXTRA_NODE_RESOURCE = "openGL-canvas"
    /**
     * Feature name passed to StorageUtils to choose the folder the dump is written into.
     */
    private val UXDUMP = "UxDump"
    /**
     * Volatile because the runnable reads it on the GL thread while stateChanged writes it from
     * the state-change callback.
     */
    @Volatile
    private var mFileName = FILE_NAME_MAINSCREEN
    /**
     * Next index for a top-level component node; reset to 0 at the start of every dump.
     */
    private var mIndex: Int = 0
    /**
     * Counter used only for the zoom slider node's index; also reset at the start of every dump.
     */
    private var mChildIndex: Int = 0
    /**
     * Set while a dump is being written; onUpdate ignores UX_DUMP requests while it is true, so
     * one dump is posted at a time.
     */
    @Volatile
    private var mRunning: Boolean = false

    /**
     * Runs on the GL thread, so component positions, visibility and child maps are read on the
     * thread that draws them.
     */
    private val mRunnable = Runnable {
        mRunning = true
        // FileOutputStream on an existing file truncates it, so each dump replaces the previous
        // file of the same name instead of appending.
        val folderPath = StorageUtils.getDumpDirectoryForFeature(UXDUMP)
        val tempFile =  File(folderPath, mFileName)
        if (!tempFile.exists())
            tempFile.createNewFile()
        val fileOutputStream = FileOutputStream(tempFile)
        val xmlSerializer = Xml.newSerializer()
        xmlSerializer.setOutput(fileOutputStream, ENCODING)
        // The XML declaration is written with standalone set to false.
        xmlSerializer.startDocument(ENCODING, false)

        xmlSerializer.startTag(null, TAG_HIERARCHY)
        // The root element records the current orientation, so bounds can be read in the rotation
        // they were captured in.
        xmlSerializer.attribute(null, ATTRIBUTE_ROTATION, mOrientation.toString())

        // This canvas node stays open until after the component loop, so every component node
        // becomes its child.
        xmlSerializer.startTag(null, TAG_NODE)
        xmlSerializer.attribute(null, ATTRIBUTE_INDEX, "0")
        xmlSerializer.attribute(null, ATTRIBUTE_RESOURCE_ID, EXTRA_NODE_RESOURCE)
        xmlSerializer.attribute(null, ATTRIBUTE_TEXT, "")
        xmlSerializer.attribute(null, ATTRIBUTE_CLASS, "")
        xmlSerializer.attribute(null, ATTRIBUTE_CONTENT_DESC, "")
        xmlSerializer.attribute(null, ATTRIBUTE_SELECTED, false.toString())
        val bound = UxBounds(0f, 0f, mViewSize.width, mViewSize.height)
        xmlSerializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())

        // Counters reset per dump; the preview takes index 0 explicitly, and the increment makes
        // the first visible component that follows index 1.
        mIndex = 0
        mChildIndex = 0
        ++mIndex
        // The preview is written first whatever its visibility; the cast requires the
        // CAMERA_PREVIEW entry to be a CameraPreview.
        parseSingleComponent(mTextureManager.findComponent(DrawOrder.CAMERA_PREVIEW) as CameraPreview,
            xmlSerializer, 0)

        // Output order follows the iteration order of the map from findAllComponents. Keys not
        // matched below produce no node.
        for (entry in mTextureManager.findAllComponents().entries) {
            when (entry.key) {
                // Already written above as the first child.
                DrawOrder.CAMERA_PREVIEW -> continue
                // Either key, when its own entry is visible, emits the mode menu component and its
                // children, looked up by MODES_MENU.
                DrawOrder.HUD, DrawOrder.MODES_MENU -> {
                    if (!entry.value.isVisible) {
                        continue
                    }
                    // The index is taken before the node is written, so the component node and its
                    // children stay in step with the counter.
                    val currentIndex = mIndex++
                    val modeMenuComponent = mTextureManager.findComponent(DrawOrder.MODES_MENU) as ModeMenuComponent
                    val modeMenuPosition = modeMenuComponent.position
                    // parseComponent leaves the node open; the visible children below nest inside
                    // it, and the node is closed after the loop.
                    parseComponent(modeMenuComponent, xmlSerializer, currentIndex,
                        modeMenuPosition)
                    var childIndex = 0
                    val textureMap = modeMenuComponent.childs
                    for (textureEntry in textureMap.entries) {
                        if (!textureEntry.value.isVisible) {
                            continue
                        }
                        // Child position is its post-translation shifted by its layout rect's
                        // left/top, then offset by the menu position. For example, menu (100,200),
                        // post-translation (10,0) and rect left 5, top 20 give (115,220) before
                        // conversion.
                        val layout = textureEntry.value.rect
                        val position = textureEntry.value.postTranslation
                        position.add(layout.mRectF.left, layout.mRectF.top, 0f)
                        val menuPosition = Vector3F(modeMenuPosition)
                        menuPosition.add(position)
                        // parseRectTexture treats this position as the top-left corner, not the
                        // centre.
                        parseRectTexture(textureEntry.key, textureEntry.value, xmlSerializer,
                            childIndex, menuPosition)
                        // Each child node is closed here, because parseRectTexture leaves it open.
                        xmlSerializer.endTag(null, TAG_NODE)
                        ++childIndex
                    }
                    xmlSerializer.endTag(null, TAG_NODE)
                }
                DrawOrder.MODES_SLIDER -> {
                    if (!entry.value.isVisible) {
                        continue
                    }
                    // The index is consumed before the component's own visibility check, so a
                    // skipped slider leaves a gap: indices 1 and 3 with no 2.
                    val currentIndex = mIndex++
                    val modeSliderComponent = mTextureManager.findComponent(DrawOrder.MODES_SLIDER) as ModeSliderComponent
                    if (!modeSliderComponent.isVisible) {
                        continue
                    }
                    val modeSlideComponentPosition = modeSliderComponent.position
                    parseComponent(modeSliderComponent, xmlSerializer, currentIndex,
                        modeSlideComponentPosition)
                    var childIndex = 0
                    val textureMap = modeSliderComponent.childs
                    for (textureEntry in textureMap.entries) {
                        if (!textureEntry.value.isVisible) {
                            continue
                        }
                        val layout = textureEntry.value.rect
                        val position = textureEntry.value.postTranslation
                        position.add(layout.mRectF.left, layout.mRectF.top, 0f)
                        val sliderPosition = Vector3F(modeSlideComponentPosition)
                        sliderPosition.add(position)
                        parseRectTexture(textureEntry.key, textureEntry.value, xmlSerializer,
                            childIndex, sliderPosition)
                        xmlSerializer.endTag(null, TAG_NODE)
                        ++childIndex
                    }
                    xmlSerializer.endTag(null, TAG_NODE)
                }
                DrawOrder.SETTING_CONTROLS -> {
                    if (!entry.value.isVisible) {
                        continue
                    }
                    // As with the slider, the index is spent even when the top bar is hidden or
                    // has no children and no node is written.
                    val currentIndex = mIndex++
                    val settingTopBar = mTextureManager.findComponent(DrawOrder.SETTING_CONTROLS) as SettingTopBar
                    if (!settingTopBar.isVisible) {
                        continue
                    }

                    if (settingTopBar.childs.isEmpty()) {
                        continue
                    }
                    val settingTopBarPosition = settingTopBar.position
                    parseComponent(settingTopBar, xmlSerializer, currentIndex,
                        settingTopBarPosition)
                    var childIndex = 0
                    for (textureEntry in settingTopBar.childs.entries) {
                        if (!textureEntry.value.isVisible) {
                            continue
                        }
                        // Top bar children are placed by their post-translation relative to the
                        // bar and written centred on that point by parseTexture.
                        val position = textureEntry.value.postTranslation
                        val topBarPosition = Vector3F(settingTopBarPosition)
                        topBarPosition.add(position)
                        parseTexture(textureEntry.key, textureEntry.value, xmlSerializer,
                            childIndex++, topBarPosition)
                        // Only a selected top bar child gets the dropdown items, nested inside its
                        // still-open node, which closes after this block.
                        if (textureEntry.value.isSelected) {
                            /* Add dropdown list items */
                            val textureMap: MutableMap<String, Texture> = HashMap()
                            for (texture in settingTopBar.mDropDownList) {
                                val key = SettingsManager.get(texture.mKey).run {
                                    "${this.mKey}_${texture.mValue}"
                                }
                                textureMap.put(key, texture)
                            }
                            var listCount = 0
                            for (item in textureMap.entries) {
                                if (!item.value.isVisible) {
                                    continue
                                }
                                // Items are offset from the dropdown list texture's
                                // post-translation rather than from the top bar position.
                                val itemPosition = item.value.postTranslation
                                val listPosition = settingTopBar.mDropDownListTexture.postTranslation
                                val setting = Vector3F(listPosition)
                                setting.add(itemPosition)
                                parseTexture(item.key, item.value, xmlSerializer, listCount++, setting)
                                xmlSerializer.endTag(null, TAG_NODE)
                            }
                        }
                        xmlSerializer.endTag(null, TAG_NODE)
                    }
                    xmlSerializer.endTag(null, TAG_NODE)
                }
                DrawOrder.ZOOM_INDICATOR -> {
                    // Nothing is written for the zoom indicator unless its entry is visible and
                    // zoom blending is supported.
                    if (!entry.value.isVisible || !SettingsHelper.isZoomBlendingSupported()) {
                        continue
                    }
                    // One index is shared by the zoom button and segment label nodes; the slider
                    // takes its index from mChildIndex instead.
                    val currentIndex = mIndex++
                    val zoomComponent = mTextureManager.findComponent(DrawOrder.ZOOM_INDICATOR) as ZoomComponent
                    // Slider textures are only read once the component reports its textures
                    // initialized.
                    if (zoomComponent.isTexInitialized &&
                            zoomComponent.mZoomSliderTexture.isVisible) {
                        xmlSerializer.startTag(null, TAG_NODE)
                        xmlSerializer.attribute(null, ATTRIBUTE_INDEX, (mChildIndex++).toString())
                        xmlSerializer.attribute(null, ATTRIBUTE_RESOURCE_ID, "Zoom_slider")
                        xmlSerializer.attribute(null, ATTRIBUTE_TEXT, "")
                        xmlSerializer.attribute(null, ATTRIBUTE_CLASS, ZoomComponent::class.java.name)
                        xmlSerializer.attribute(null, ATTRIBUTE_CONTENT_DESC, "Zoom_slider")
                        xmlSerializer.attribute(null, ATTRIBUTE_SELECTED, false.toString())
                        val zoomSliderPosition = GlToolBox.convertToTouchCoords(zoomComponent.mZoomSliderTexture.postTranslation,
                            mViewSize)
                        // Bounds are centred on the converted slider position. A centre of
                        // (500,300) with a bar size of (40,600) gives left 480, top 0, right 520,
                        // bottom 600.
                        val bound = UxBounds(zoomSliderPosition.x - zoomComponent.zoomBarLayoutSize.x / 2f,
                            zoomSliderPosition.y - zoomComponent.zoomBarLayoutSize.y / 2f,
                            zoomSliderPosition.x + zoomComponent.zoomBarLayoutSize.x / 2f,
                            zoomSliderPosition.y + zoomComponent.zoomBarLayoutSize.y / 2f)
                        xmlSerializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())
                        xmlSerializer.endTag(null, TAG_NODE)
                    }

                    // The button node stays open so its visible child textures nest inside it; it
                    // is closed after the child loop.
                    if (zoomComponent.isZoomButtonVisible) {
                        xmlSerializer.startTag(null, TAG_NODE)
                        xmlSerializer.attribute(null, ATTRIBUTE_INDEX, (currentIndex).toString())
                        xmlSerializer.attribute(null, ATTRIBUTE_RESOURCE_ID, "Zoom_button")
                        xmlSerializer.attribute(null, ATTRIBUTE_TEXT, "")
                        xmlSerializer.attribute(null, ATTRIBUTE_CLASS, ZoomComponent::class.java.name)
                        xmlSerializer.attribute(null, ATTRIBUTE_CONTENT_DESC, "Zoom_button")
                        xmlSerializer.attribute(null, ATTRIBUTE_SELECTED, false.toString())
                        val zoomToggleButton = zoomComponent.buttonPosition
                        val zoomButtonPosition = GlToolBox.convertToTouchCoords(zoomToggleButton,
                            mViewSize)
                        val bound = UxBounds(zoomButtonPosition.x - zoomComponent.zoomButtonLayoutSize.x / 2f,
                            zoomButtonPosition.y - zoomComponent.zoomButtonLayoutSize.y / 2f,
                            zoomButtonPosition.x + zoomComponent.zoomButtonLayoutSize.x / 2f,
                            zoomButtonPosition.y + zoomComponent.zoomButtonLayoutSize.y / 2f)
                        xmlSerializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())

                        var childIndex = 0
                        val textureMap = zoomComponent.childs
                        for (textureEntry in textureMap.entries) {
                            if (!textureEntry.value.isVisible) {
                                continue
                            }
                            val position = textureEntry.value.postTranslation
                            // Children are offset from the button position, not from the component
                            // position.
                            val zoomPosition = Vector3F(zoomToggleButton)
                            zoomPosition.add(position)
                            parseTexture(textureEntry.key, textureEntry.value, xmlSerializer,
                                childIndex++, zoomPosition)
                            xmlSerializer.endTag(null, TAG_NODE)
                        }
                        xmlSerializer.endTag(null, TAG_NODE)
                    }

                    // The label texture is only touched when textures are initialized; otherwise
                    // label is null and no node is written.
                    val label = if (zoomComponent.isTexInitialized) {
                        zoomComponent.mSegmentLabelTexture
                    } else null
                    // The label node reuses the button's index, resource id and content
                    // description, with bounds from the label's own position and size.
                    if (label != null && label.isVisible) {
                        xmlSerializer.startTag(null, TAG_NODE)
                        xmlSerializer.attribute(null, ATTRIBUTE_INDEX, (currentIndex).toString())
                        xmlSerializer.attribute(null, ATTRIBUTE_RESOURCE_ID, "Zoom_button")
                        xmlSerializer.attribute(null, ATTRIBUTE_TEXT, "")
                        xmlSerializer.attribute(null, ATTRIBUTE_CLASS, ZoomComponent::class.java.name)
                        xmlSerializer.attribute(null, ATTRIBUTE_CONTENT_DESC, "Zoom_button")
                        xmlSerializer.attribute(null, ATTRIBUTE_SELECTED, false.toString())
                        val zoomToggleButton = zoomComponent.labelPosition
                        val zoomButtonPosition = GlToolBox.convertToTouchCoords(zoomToggleButton,
                            mViewSize)
                        val bound = UxBounds(zoomButtonPosition.x - zoomComponent.segmentLabelLayoutSize.x / 2f,
                            zoomButtonPosition.y - zoomComponent.segmentLabelLayoutSize.y / 2f,
                            zoomButtonPosition.x + zoomComponent.segmentLabelLayoutSize.x / 2f,
                            zoomButtonPosition.y + zoomComponent.segmentLabelLayoutSize.y / 2f)
                        xmlSerializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())
                        xmlSerializer.endTag(null, TAG_NODE)
                    }
                }
                // These components are written as single, closed nodes with no children, each
                // taking the next top-level index.
                DrawOrder.ZOOM_PANEL, DrawOrder.CAMERA_ACTOR_TOP,
                DrawOrder.RESTRICTED_CONTROL, DrawOrder.SETTING_DOWNPULL,
                DrawOrder.TIMER_COUNT -> {
                    if (!entry.value.isVisible) {
                        continue
                    }
                    parseSingleComponent(entry.value, xmlSerializer, mIndex++)
                }
            }
        }
        // Closes the canvas node opened before the loop, then the hierarchy root.
        xmlSerializer.endTag(null, TAG_NODE)
        xmlSerializer.endTag(null, TAG_HIERARCHY)
        xmlSerializer.endDocument()
        // The stream is closed before mRunning is cleared, so the next dump starts only after this
        // file is complete.
        fileOutputStream.close()
        mRunning = false
    }

    /**
     * Opens a node named after the component's class, with bounds centred on its converted
     * position and sized by layoutSize. The caller must write any children and end the tag.
     */
    fun parseComponent(glComponent: iGlComponent<*, *>, serializer: XmlSerializer, index: Int, position: Vector3F) {
        serializer.startTag(null, TAG_NODE)
        serializer.attribute(null, ATTRIBUTE_INDEX, index.toString())
        serializer.attribute(null, ATTRIBUTE_RESOURCE_ID, glComponent.javaClass.simpleName)
        serializer.attribute(null, ATTRIBUTE_TEXT, "")
        serializer.attribute(null, ATTRIBUTE_CLASS, glComponent.javaClass.name)
        serializer.attribute(null, ATTRIBUTE_CONTENT_DESC, glComponent.javaClass.simpleName)
        serializer.attribute(null, ATTRIBUTE_SELECTED, false.toString())
        // GlToolBox.convertToTouchCoords maps the GL position into view coordinates using
        // mViewSize, the same space as the root node's bounds.
        val convertedPosition = GlToolBox.convertToTouchCoords(position, mViewSize)
        val bound = UxBounds(convertedPosition.x - glComponent.layoutSize.x / 2f,
            convertedPosition.y - glComponent.layoutSize.y / 2f,
            convertedPosition.x + glComponent.layoutSize.x / 2f,
            convertedPosition.y + glComponent.layoutSize.y / 2f)
        serializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())
    }

    /**
     * Writes a childless component at its own position and closes the node at once.
     */
    fun parseSingleComponent(glComponent: iGlComponent<*, *>, serializer: XmlSerializer, index: Int) {
        val position = glComponent.position
        parseComponent(glComponent, serializer, index, position)
        serializer.endTag(null, TAG_NODE)
    }

    /**
     * Like parseTexture, but the position is the top-left corner. A corner of (115,220) with a
     * layout size of (80,40) gives bounds 115,220 to 195,260. The node is left open.
     */
    fun parseRectTexture(key: String, texture: Texture, serializer: XmlSerializer, index: Int, position: Vector3F) {
        serializer.startTag(null, TAG_NODE)
        serializer.attribute(null, ATTRIBUTE_INDEX, index.toString())
        serializer.attribute(null, ATTRIBUTE_RESOURCE_ID, key)
        serializer.attribute(null, ATTRIBUTE_TEXT, texture.text)
        serializer.attribute(null, ATTRIBUTE_CLASS, texture.javaClass.name)
        serializer.attribute(null, ATTRIBUTE_CONTENT_DESC, texture.contentDescription)
        serializer.attribute(null, ATTRIBUTE_SELECTED, texture.isSelected.toString())
        val convertedPosition = GlToolBox.convertToTouchCoords(position, mViewSize)
        val bound = UxBounds(convertedPosition.x, convertedPosition.y,
            convertedPosition.x + texture.layoutSize.x, convertedPosition.y + texture.layoutSize.y)
        serializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())
    }

    /**
     * Bounds are centred on the position. A centre of (200,100) with a layout size of (80,40)
     * gives 160,80 to 240,120. The node is left open for nesting.
     */
    fun parseTexture(key: String, texture: Texture, serializer: XmlSerializer, index: Int, position: Vector3F) {
        serializer.startTag(null, TAG_NODE)
        serializer.attribute(null, ATTRIBUTE_INDEX, index.toString())
        serializer.attribute(null, ATTRIBUTE_RESOURCE_ID, key)
        serializer.attribute(null, ATTRIBUTE_TEXT, texture.text)
        serializer.attribute(null, ATTRIBUTE_CLASS, texture.javaClass.name)
        serializer.attribute(null, ATTRIBUTE_CONTENT_DESC, texture.contentDescription)
        serializer.attribute(null, ATTRIBUTE_SELECTED, texture.isSelected.toString())

        val convertedPosition = GlToolBox.convertToTouchCoords(position, mViewSize)
        val bound = UxBounds(convertedPosition.x - texture.layoutSize.x / 2f,
            convertedPosition.y - texture.layoutSize.y / 2f,
            convertedPosition.x + texture.layoutSize.x / 2f,
            convertedPosition.y + texture.layoutSize.y / 2f)
        serializer.attribute(null, ATTRIBUTE_BOUNDS, bound.toString())
    }

    /**
     * Subscribes only to the idle states; the set is wrapped as unmodifiable before it is
     * returned.
     */
    override fun getStatesToListenFor(): Collection<StateKey> {
        val disableUxDumpSet = ArraySet<StateKey>()
        disableUxDumpSet.addAll(StateHelper.STATE_KEYS_IDLE)
        return Collections.unmodifiableCollection(disableUxDumpSet)
    }

    /**
     * Entering an idle state restores the main-screen file name for the next dump.
     */
    override fun stateChanged(changeEvent: ChangeEvent<StateKey, FsmContext>) {
        when {
            changeEvent.isEntering(StateHelper.STATE_KEYS_IDLE) ->
                mFileName = FILE_NAME_MAINSCREEN
        }
    }

    override fun onDraw(viewMatrix: FloatArray, cameraProjection: FloatArray, hudProjection: FloatArray) {
        // do nothing
    }

    /**
     * Registration for dump requests happens here, so no dump can be requested before textures are
     * loaded.
     */
    override fun loadTextures(): Boolean {
        Notifier.getInstance().registerListener(Notifier.TYPE.UX_DUMP, this)
        return true
    }

    override fun onPreDraw(viewMatrix: FloatArray, cameraProjection: FloatArray, hudProjection: FloatArray): Boolean {
        // do nothing

        return false
    }

    /**
     * Unregisters only when isTexInitialized is true; otherwise it returns without touching the
     * Notifier.
     */
    override fun unloadTextures() {
        if (!isTexInitialized) {
            return
        }
        Notifier.getInstance().unregisterListener(Notifier.TYPE.UX_DUMP, this)
    }

    /**
     * A request is dropped when dumps are unsupported or one is already running. The cast requires
     * the renderer to be a SurfaceTextureRenderer so the dump can be queued on the GL thread.
     */
    override fun onUpdate(type: Notifier.TYPE, value: Any?) {
        if (SettingsHelper.isUxDumpSupported() && !mRunning) {
            when (type) {
                Notifier.TYPE.UX_DUMP -> {
                    (mRenderer as PreviewSurfaceView.SurfaceTextureRenderer).runOnGlThread(mRunnable)
                }
                else -> {}
            }
        }
    }
}
