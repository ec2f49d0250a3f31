/*
 * Lays out a bottom-aligned row of relighting items, where item 0, whose sprites follow a bokeh
 * strength setting, sits left of the background strip. Taps and drags turn an x coordinate into an
 * item index through the stride and offset computed in updateLayout. They then update the
 * selection and the effect label and report through the selection callback. The show and hide
 * animations slide each item between its own slot and the last slot.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.text.TextUtils;

import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

import java.util.List;

public class RelightingTexture extends PortraitTexture {

  public RelightingTexture(iRenderer renderer, iGlComponent parent, PortraitTexture.OnSelectedCallback callback) {
    super(renderer, parent, callback);
  }

  @Override
  public void setData(List<PortraitItemTexture> items) {
    super.setData(items);

    // Dragging can select only indices 1 through the last, never item 0.
    mMinDragIndex = 1;
    mMaxDragIndex = mItemTextures.size() - 1;
  }

  @Override
  protected void updateLayout() {
    if (mLayoutBounds == null) {
      return;
    }

    mItemPositions.clear();

    int itemCount = mItemTextures.size();
    // Spacing splits the leftover width evenly between the items. Example: width 1000 and 5 items
    // of width 120 give spacing 100, stride 220, and a background 780 wide, right-aligned to span
    // -280 to 500. It starts at item 1's left edge and leaves item 0 and its gap outside. Item
    // centers fall at -440, -220, 0, 220 and 440.
    mItemSpacing = (mLayoutBounds.getWidth() - itemCount * getItemWidth()) / (itemCount - 1);
    float backgroundWidth = mLayoutBounds.getWidth() - getItemWidth() - mItemSpacing;
    float backgroundHeight = getItemHeight();

    // Layout background
    mBackgroundTexture.setPreScale(backgroundWidth / 2, backgroundHeight / 2, 1);
    mBackgroundTexture.setPostTranslation(
            mLayoutBounds.getWidth() / 2 - backgroundWidth / 2,
            -mLayoutBounds.getHeight() / 2 + backgroundHeight / 2,
            0);

    mItemStride = getItemWidth() + mItemSpacing;
    // Adding half the width plus half a gap makes floor((offset + x) / stride) the item index,
    // with each item owning half a gap on both sides. With the numbers above, the boundary between
    // items 0 and 1 is x = -330, and x = -220 gives floor(330 / 220) = 1.
    mSelectOffset = mLayoutBounds.getWidth() / 2 + mItemSpacing / 2;
    float startX = -mLayoutBounds.getWidth() / 2 + getItemWidth() / 2;
    float startY = -mLayoutBounds.getHeight() / 2 + getItemHeight() / 2;

    for (int i = 0; i < itemCount; ++i) {
      Vector3F position = new Vector3F(startX, startY, 0);
      PortraitItemTexture item = mItemTextures.get(i);
      item.setPostTranslation(position);
      mItemPositions.add(position);
      if (item.isSelected()) {
        String effectOf = RelightingUtil.getRelightingEffectName(item.getValue());
        updateText(effectOf);
      }
      startX += mItemStride;
    }
  }

  @Override
  protected float getItemWidth() {
    return mItemTextures.isEmpty() ? 0 : mItemTextures.get(0).getLayoutSize().x;
  }

  @Override
  protected float getItemHeight() {
    return mItemTextures.isEmpty() ? 0 : mItemTextures.get(0).getLayoutSize().y
            + getLineHeight();
  }

  @Override
  protected void onSelect(final float touchX) {
    final int item = (int)Math.floor((mSelectOffset + touchX) / mItemStride);

    // If click current selected texture, show text again
    if (item == mCurrentIndex) {
      animateShowText();
      return;
    }
    final String value = mItemTextures.get(item).getValue();
    boolean animatorRunning = false;
    // This value leaves the current selection in place: it swaps the highlight, turns off clicks,
    // and after 300 ms resets the image and reports the tap. Any other item becomes selected at
    // once, updates the label and reports immediately.
    if (TextUtils.equals(value, "SWITCH_TO_PORTRAIT")) {
      mItemTextures.get(mCurrentIndex).updateResource(false);
      mItemTextures.get(item).updateResource(true);
      animatorRunning = true;
    } else {
      mItemTextures.get(mCurrentIndex).onSelected(false);
      mItemTextures.get(item).onSelected(true);
      mCurrentIndex = item;
      String effectOf = RelightingUtil.getRelightingEffectName(value);
      updateText(effectOf);
      animateShowText();
    }

    if (animatorRunning) {
      setClickable(false);
      mHandler.postDelayed(() -> {
        mItemTextures.get(item).updateResource(false);
        if (mSelectedCallback != null) {
          mSelectedCallback.onSelected(item, value);
        }
      }, 300L);

    } else if (mSelectedCallback != null) {
      mSelectedCallback.onSelected(item, value);
    }
  }

  @Override
  protected void onDrag(float touchX) {
    int item = (int)Math.floor((mSelectOffset + touchX) / mItemStride);
    // Clamps the index into the drag range, so dragging over item 0 selects item 1 and dragging
    // past the right end selects the last item.
    if (item <= 0) {
      item = mMinDragIndex;
    }

    if (item >= mItemTextures.size()) {
      item = mMaxDragIndex;
    }

    final String value = mItemTextures.get(item).getValue();

    mItemTextures.get(mCurrentIndex).onSelected(false);
    mItemTextures.get(item).onSelected(true);
    mCurrentIndex = item;

    if (mSelectedCallback != null) {
      mSelectedCallback.onSelected(item, value);
    }
    String effectOf = RelightingUtil.getRelightingEffectName(value);

    updateText(effectOf);
    animateShowText();
  }

  public void doTranslateShowAnimation(long delayInMill, int backgroundDirection) {
    super.doTranslateShowAnimation(delayInMill, backgroundDirection, 0);
  }

  public void doTranslateHideAnimation(long delayInMill) {
    super.doTranslateHideAnimation(delayInMill, 0);
  }

  @Override
  protected void prepareTranslateHideAnimation(final int idx, long delay) {
    // Recurses from idx to the last index, sliding each item from its own slot to the last slot
    // with the same delay. When the last index's animation reports back, the whole texture is
    // hidden.
    final int num = mItemTextures.size() - 1;
    if (idx > num) {
      return;
    }

    final Vector3F start = mItemPositions.get(idx);
    final Vector3F end = mItemPositions.get(num);
    startTranslateHideAnimation(mItemTextures.get(idx), idx, start, end, delay,
            idx == 1 , idx != 0, (index) -> {
            if (index == num) {
              setVisibility(false);
            }
    });
    prepareTranslateHideAnimation(idx + 1, delay);
  }

  @Override
  protected void updateSwitchButtonRes() {
    int strength;
    // Both settings must hold Integer values.
    if (mBokehType == 6) {
      strength = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
    } else {
      strength = SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue();
    }

    // Item 0's normal and selected sprites follow the strength read above, and the current item is
    // then refreshed.
    mItemTextures.get(0).setResources(RelightingUtil.getBokehSprite(strength),
            RelightingUtil.getBokehSelectedSprite(strength),
            33,
            34);
    mItemTextures.get(mCurrentIndex).updateResource();
  }

  @Override
  protected void prepareTranslateShowAnimation(final int idx, long delay) {
    final int num = mItemTextures.size() - 1;
    if (idx > num) {
      return;
    }
    // Mirrors the hide pass: each item is placed at the last slot first, so it starts from there
    // rather than from its laid-out slot, and moves to its own slot. When the last one finishes,
    // touch is cancelled and the label fades.
    final Vector3F start = mItemPositions.get(num);
    final Vector3F end = mItemPositions.get(idx);
    final PortraitItemTexture itemTexture = mItemTextures.get(idx);
    itemTexture.setPostTranslation(start);
    startTranslateShowAnimation(itemTexture, idx, start, end, delay, idx == 1, idx != 0, (index) -> {
      if (index == num) {
        cancelTouch();
        animateFadeText();
      }
    });
    prepareTranslateShowAnimation(idx + 1, delay);
  }

  @Override
  protected void updateBackgroundPosition(Vector3F position) {
    // Stretches the background from the left edge of the item at position to the right bound. With
    // the numbers above, position.x = -220 gives 500 + 220 + 60 = 780, the same as the layout
    // width.
    float backgroundWidth = mLayoutBounds.getWidth() / 2 - position.x + getItemWidth() / 2;
    mBackgroundTexture.setPreScale(backgroundWidth / 2, getItemHeight() / 2, 1);
    mBackgroundTexture.setPostTranslation(
            mLayoutBounds.getWidth() / 2 - backgroundWidth / 2,
            -mLayoutBounds.getHeight() / 2 + getItemHeight() / 2,
            0);
  }
}
