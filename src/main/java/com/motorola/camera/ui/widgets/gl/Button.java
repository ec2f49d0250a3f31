package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Generic State machine connected button.
 */
public abstract class Button extends iGlComponent {

        /**
         * Null until setupTexture runs in loadTextures. The public show, hide and click helpers
         * check for this.
         */
        protected AnimatedButtonTexture mButtonTexture;

    /**
     * @param textureManager Texture manager to be stored in this button.
     * @param renderer renderer to provide extra information necessary for loading the texture.
     */
    public Button(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager,renderer);
    }

    @Override
        public void onRotate(int rotation) {
                super.onRotate(rotation);

                if (isTexInitialized()) {
                        // Orientation is applied only once the texture exists. onSurfaceChanged
                        // reapplies it later if the two differ.
                        mButtonTexture.setDisplayOrientation(rotation);
                }
      }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Called without a null check, so this must not run before loadTextures.
        return mButtonTexture.onUiEvent(event);
    }

      @Override
        public synchronized boolean loadTextures() {
                setupTexture();
                mButtonTexture.loadTexture();
        // Every button starts hidden after loading. Subclasses show it from their state handling.
        mButtonTexture.hide();

                return true;
        }

      /**
       * Unloads the mButtonTexture.
       */
      @Override
        public void unloadTextures() {
                if (isTexInitialized()) {
                        mButtonTexture.unloadTexture();
                }
      }

      /**
       * Draws the mButtonTexture.
       *
       * @param projectionMatrix Projection Matrix.
       * @param viewMatrix View Matrix.
       * @param cameraLocation Matrix passed to the texture together with the projection matrix.
       */
      @Override
      public synchronized void onDraw(float[] projectionMatrix, float[] viewMatrix,
                                            float[] cameraLocation) {
                // The texture receives the projection and cameraLocation matrices, and viewMatrix
                // is not passed on.
                mButtonTexture.draw(projectionMatrix, cameraLocation);
      }

      @Override
    public synchronized boolean onPreDraw(float[] projectionMatrix, float[] viewMatrix,
                                          float[] cameraLocation) {
          mButtonTexture.onPreDraw(projectionMatrix, cameraLocation);
          // The visibility flag decides whether the caller goes on to draw this button.
          return mButtonTexture.mVisible;
      }
    @Override
    public void onSurfaceChanged(PreviewSize size, PreviewSize previousSize) {
        // Reapplies rotation when the texture's orientation has drifted from the component's, for
        // example after a surface change.
        if(mButtonTexture.getDisplayOrientation() != mOrientation) {
            onRotate(mOrientation);
        }
    }
      public synchronized void show() {
          if(null != mButtonTexture) {
              mButtonTexture.show();
          }
      }

      public synchronized void hide() {
          if(null != mButtonTexture) {
              mButtonTexture.hide();
          }
      }

      public synchronized void animateShow() {
          if(null != mButtonTexture) {
              mButtonTexture.animateShow();
          }
      }

      public synchronized void animateHide() {
          if(null != mButtonTexture) {
              mButtonTexture.animateHide();
          }
      }

      /**
       * Enable touch events to trigger this button to fire its event.
       *
       * @param enable True enables the button, false disables it.
       */
      public void enableClick(boolean enable) {
          if (mButtonTexture != null) {
              mButtonTexture.setClickable(enable);
          }
      }

      /**
       * Enable long press events to trigger this button to fire its long press event.
       *
       * @param enable True enables long press, false disables it.
       */
      public void enableLongClick(boolean enable) {
          if (mButtonTexture != null) {
              mButtonTexture.setLongClickable(enable);
          }
      }

      @Override
    public PointF getLayoutSize() {
          return mButtonTexture.getLayoutSize();
      }

      /**
       * Sets the texture IDs.
       *
       * @param activeTexture Resource ID for the active texture.
       * @param pressedTexture Resource ID for the pressed texture.
       * @param iconTexture Resource ID for the icon to be drawn.
       * @param iconDown Resource ID for the icon to be drawn in the down position.
       */
    public synchronized void setButtonResources(int activeTexture,
                                                int pressedTexture,
                                                int iconTexture, int iconDown) {
        mButtonTexture.setButtonResources(activeTexture, pressedTexture, iconTexture, iconDown);
    }

    /**
     * Override this method to define your Button type.
     *
     * @param eventTime Time of the event.
     * @param duration Duration of the event.
     * @return Trigger object with event to be fired.
     */
    protected abstract Trigger getButtonEvent(long eventTime, long duration);

    /**
     * Override this method to define the button long press behavior.
     *
     * @param isDown True if the event is triggered by the down key, false for the up key.
     * @param eventTime Time of the event.
     * @param downTime Time of the key down.
     * @return Trigger object with event to be fired.
     */
    protected Trigger getButtonLongPressEvent(boolean isDown, long eventTime, long downTime) {
        return null;
    }


      protected void setupTexture() {
        // Forwards the texture's event and tag hooks to this Button, so subclasses only override
        // the Button methods.
        mButtonTexture = new AnimatedButtonTexture(mRenderer,this) {
            @Override
            protected Trigger getButtonEvent(long eventTime, long duration) {
                return Button.this.getButtonEvent(eventTime, duration);
            }

            @Override
            protected Trigger getButtonLongPressEvent(boolean isDown, long eventTime, long downTime) {
                return Button.this.getButtonLongPressEvent(isDown, eventTime, downTime);
            }

            @Override
            protected String getTag() {
                return Button.this.getTag();
            }
        };
        // Collision fading adjusts both the alpha cap and the current alpha, and can also switch
        // clickability.
        setCollisionPolicy(new FadeCollisionPolicy() {
                @Override
                protected void applyAlpha(float alpha) {
                    // The cap is set before the alpha itself.
                    mButtonTexture.setMaxAlpha(alpha);
                    mButtonTexture.setAlpha(alpha);
                }

                @Override
                protected Texture getTexture() {
                    return mButtonTexture;
                }

                @Override
                protected void setClickEnable(boolean clickable) {
                    mButtonTexture.setClickable(clickable);
                }
            });
      }
}
