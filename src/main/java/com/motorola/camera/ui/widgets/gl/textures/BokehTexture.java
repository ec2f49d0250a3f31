/*
 * Draws a horizontal strip of portrait-effect items in which the last item acts as a relighting
 * switch rather than a normal choice. setData fixes the drag range and updateLayout places the
 * items; updateLayout also computes mItemStride and mSelectOffset, which onSelect and onDrag use
 * to turn a touch x into an item index, so layout must run before touches are handled. Picking the
 * switch swaps its artwork and sends the callback 300 ms later with clicks disabled, while other
 * picks move mCurrentIndex and call back at once. Show and hide animations recurse across the
 * indices, moving each item between its own slot and the first item's slot.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public class BokehTexture extends PortraitTexture {

    public BokehTexture(iRenderer renderer, iGlComponent component, OnSelectedCallback selectedCallback) {
        super(renderer, component, selectedCallback);
    }

    @Override
    public void setData(List<PortraitItemTexture> itemTextures) {
        super.setData(itemTextures);
        mMinDragIndex = 0;
        // Stops two before the end so a drag can never land on the switch item; with 5 items the
        // drag range is 0..3.
        mMaxDragIndex = mItemTextures.size() - 2;
    }

    /**
     * Layout the textures
     */
    @Override
    protected void updateLayout() {
        if (mLayoutBounds == null) {
            return;
        }
        mItemPositions.clear();
        int count = mItemTextures.size();
        //excluded special button ONE(RE)LIGHTING
        mItemSpacing = (mLayoutBounds.getWidth() - count * getItemWidth()) / (count - 1);
        // The background spans only the regular items, leaving out the switch and its gap: 500 -
        // 60 - 50 = 390.
        float width = mLayoutBounds.getWidth() - getItemWidth() - mItemSpacing;
        float height = getItemHeight();
        mBackgroundTexture.setPreScale(width/2f, height/2f, 1);
        // Shifts the background so that its left edge sits on the left edge of the bounds.
        mBackgroundTexture.setPostTranslation(-mLayoutBounds.getWidth()/2f+width/2f,
                -mLayoutBounds.getHeight()/2f+height/2f, 0);
        mItemStride = getItemWidth() + mItemSpacing;
        // Adds half the width so the centred local x starts at 0, plus half a gap so index
        // boundaries fall mid-gap; with the numbers above, x = -250 gives (0 + 25) / 110, which
        // floors to index 0.
        mSelectOffset = mLayoutBounds.getWidth() / 2f + mItemSpacing / 2f;
        // Starts at the centre of the first item, at the bottom-left of the bounds.
        float x = -mLayoutBounds.getWidth() / 2f + getItemWidth() / 2f;
        float y = -mLayoutBounds.getHeight() / 2f + getItemHeight() / 2f;

        for (PortraitItemTexture texture : mItemTextures) {
            Vector3F pos = new Vector3F(x, y, 0f);
            texture.setPostTranslation(pos);
            mItemPositions.add(pos);

            if (texture.isSelected()) {
                updateText(CameraApp.getInstance().getString(R.string.portrait_value));
            }

            x += mItemStride;
        }
    }

    @Override
    protected float getItemWidth() {
        // All item sizes come from the last item; an empty list gives 0.
        return mItemTextures.isEmpty() ? 0f : mItemTextures.get(mItemTextures.size() -1).getLayoutSize().x;
    }

    @Override
    protected float getItemHeight() {
        return mItemTextures.isEmpty() ? 0f : mItemTextures.get(mItemTextures.size() -1).getLayoutSize().y + getLineHeight();
    }

    @Override
    protected void onSelect(float localX) {
        // Unlike onDrag, this index is not clamped before it is used.
        int index = (int)Math.floor((localX + mSelectOffset) / mItemStride);
        //when selected the same one, only play animation
        if (index == mCurrentIndex) {
            animateShowText();
            return;
        }

        final String tag = mItemTextures.get(index).getValue();
        final int selectedIndex = index;
        boolean isLoading = false;

        // The switch only changes its artwork; mCurrentIndex and the selected item stay as they
        // were.
        if(index == mItemTextures.size() - 1) {
            //trigger turning light
            mItemTextures.get(mCurrentIndex).updateResource(false);
            mItemTextures.get(index).updateResource(true);

            isLoading = true;
        } else {
            mItemTextures.get(mCurrentIndex).onSelected(false);
            mItemTextures.get(index).onSelected(true);

            mCurrentIndex = index;

            updateText(CameraApp.getInstance().getString(R.string.portrait_value));
            animateShowText();
        }

        // The index and tag are captured as finals for the delayed task, which puts the switch's
        // artwork back and then fires the callback.
        if(isLoading) {
            setClickable(false);

            //delay to change to loading background resource
            mHandler.postDelayed(() -> {
                mItemTextures.get(selectedIndex).updateResource(false);
                if (mSelectedCallback != null){
                    mSelectedCallback.onSelected(selectedIndex, tag);
                }
            }, 300);
        } else {
            if (mSelectedCallback != null) {
                mSelectedCallback.onSelected(index, tag);
            }
        }
    }

    @Override
    protected void onDrag(float localX) {
        int newIndex = (int)Math.floor((localX + mSelectOffset) / mItemStride);
        // Clamps the index: a value left of the strip maps to mMinDragIndex, and the switch or
        // anything past it maps to mMaxDragIndex.
        if (newIndex < 0) newIndex = mMinDragIndex;
        if (newIndex >= mItemTextures.size() - 1) newIndex = mMaxDragIndex;
        String value = mItemTextures.get(newIndex).getValue();
        mItemTextures.get(mCurrentIndex).onSelected(false);
        mItemTextures.get(newIndex).onSelected(true);
        mCurrentIndex = newIndex;
        if (mSelectedCallback != null) {
            mSelectedCallback.onSelected(mCurrentIndex, value);
        }
        updateText(CameraApp.getInstance().getString(R.string.portrait_value
        ));
        animateShowText();
    }

    public void doTranslateShowAnimation(long delay, int duration) {
        // Showing starts at index 0 and walks up through the indices, while hiding starts at the
        // last index and walks down.
        super.doTranslateShowAnimation(delay, duration, 0);
    }

    public void doTranslateHideAnimation(long delay) {
        super.doTranslateHideAnimation(delay, mItemTextures.size() - 1);
    }

    @Override
    protected void prepareTranslateHideAnimation(int index, long delay) {
        // count is the switch's index; the item just before it and the switch itself get different
        // values for the two flags.
        int count = mItemTextures.size() - 1;
        if (index < 0) return;
        Vector3F target = mItemPositions.get(index);
        Vector3F source = mItemPositions.get(0);
        PortraitItemTexture texture = mItemTextures.get(index);
        startTranslateHideAnimation(texture, index, target, source, delay,
                index == count - 1, index != count, itemIndex -> {
                    // The whole widget is hidden once the first item's hide animation finishes.
                    if (itemIndex == 0) {
                        setVisibility(false);
                    }
                });
        prepareTranslateHideAnimation(index - 1, delay);
    }

    @Override
    protected void updateSwitchButtonRes() {
        // The switch sprites follow the current relighting light-type setting.
        String light = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue();

        mItemTextures.get(mItemTextures.size()-1).setResources(
                RelightingUtil.getRelightingSprite(light),
                RelightingUtil.getRelightingSelectedSprite(light),
                33, 34);

        mItemTextures.get(mCurrentIndex).updateResource();
    }

    @Override
    protected void prepareTranslateShowAnimation(int index, long delay) {
        int count = mItemTextures.size() - 1;
        if (index > count) return;
        Vector3F source = mItemPositions.get(0);
        Vector3F target = mItemPositions.get(index);
        PortraitItemTexture texture = mItemTextures.get(index);
        // Each item starts from the first item's slot, and the background is sized to match that
        // slot.
        texture.setPostTranslation(source);
        updateBackgroundPosition(source);
        startTranslateShowAnimation(texture, index, source, target, delay,
                index == count - 1, index != count, status -> {
            // Once the switch's animation reports back, touch is cancelled and the text fades.
            if (status == count) {
                cancelTouch();
                animateFadeText();
            }
        });
        prepareTranslateShowAnimation(index + 1, delay);
    }

    @Override
    protected void updateBackgroundPosition(Vector3F position) {
        // The width runs from the left bound to the right edge of the item at position; with W =
        // 500, x = -220 and width 60 that is 250 - 220 + 30 = 60.
        float width = mLayoutBounds.getWidth()/2f + position.x + getItemWidth()/2f;
        mBackgroundTexture.setPreScale(width/2f, getItemHeight()/2f, 1);
        mBackgroundTexture.setPostTranslation(-mLayoutBounds.getWidth()/2f + width/2f,
                -mLayoutBounds.getHeight()/2f + getItemHeight()/2f, 0);
    }
}
