package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.textures.BatchDrawTexture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper class used to handle a group of {@link BatchDrawTexture} objects. Allowing for these
 * objects to be drawn all together by calling {@link #batchDraw(float[], float[])}.
 */
public class BatchDraw {
    /**
     * Empty arrays rather than null, so batchDraw and getDrawList work before any list is set.
     */
    private BatchDrawTexture[] mDrawList = new BatchDrawTexture[0];
    private BatchDrawTexture[] mFilteredBatch = new BatchDrawTexture[0];

    /**
     * Set the {@link BatchDrawTexture} objects to be drawn.
     *
     * @param drawList List of objects to be drawn.
     */

    public synchronized void setDrawList(List<BatchDrawTexture> drawList) {
        // toArray allocates a new array sized exactly to the list.
        mDrawList = drawList.toArray(new BatchDrawTexture[0]);
        // Sized to the draw list so every item can pass the filter without an overflow.
        mFilteredBatch = new BatchDrawTexture[mDrawList.length];
        }

    /**
     * Sets the objects to be drawn to a blank list. Used to avoid any drawing.
     */

    public synchronized void clearDrawList() {
        for (int i=0;i<mDrawList.length;i++) {
            mDrawList[i] = null;
        }
        mDrawList = new BatchDrawTexture[0];
        for (int i=0;i<mFilteredBatch.length;i++) {
            mFilteredBatch[i] = null;
        }
        mFilteredBatch = new BatchDrawTexture[0];
    }

    /**
     * Handles draw calls for the {@link BatchDrawTexture} objects. Calls to {@link
     * BatchDrawTexture#onProgramSetup()}, {@link BatchDrawTexture#onPreDraw()}, {@link
     * BatchDrawTexture#onRender(Shader, float[], float[])} and {@link BatchDrawTexture#onPostDraw(Shader)}
     * will be made from this method.
     *
     * @param projectionMatrix Projection matrix passed to each render call.
     * @param viewMatrix View matrix passed to each render call.
     */
    public synchronized void batchDraw(float[] projectionMatrix, float[] viewMatrix) {
        // Covers an empty or cleared list. No program setup or post draw happens.
        if (mDrawList==null || mDrawList.length==0) {
            return;
        }

        // The first entry drives program setup and post draw for the whole batch, even when it is
        // filtered out itself.
        BatchDrawTexture batchDrawTexture = mDrawList[0];
        int validBatchItems = 0;

        // Filter out the items in this layer that should not be drawn.
        for (BatchDrawTexture draw : mDrawList) {
            // onPreDraw runs only for visible, non-null entries. Its false result excludes the
            // item from this frame.
            if (draw!=null && draw.mVisible && draw.onPreDraw()) {
                mFilteredBatch[validBatchItems++] = draw;
            }
        }

        // Draw individual items in the batch
        if (validBatchItems>0) {
            // The program is set up once and the resulting shader is shared by every render call
            // in the batch.
            Shader shader = batchDrawTexture.onProgramSetup();

            for (int i=0;i<validBatchItems;i++) {
                mFilteredBatch[i].onRender(shader, projectionMatrix, viewMatrix);
            }

            // Drops the references so filtered items are not held past this frame.
            for (int i=0;i<mFilteredBatch.length;i++) {
                mFilteredBatch[i] = null;
            }

            // Draw all items in the batch
            batchDrawTexture.onPostDraw(shader);
        }
    }

    /**
     * @return Drawing list containing the textures
     */
    public synchronized List<BatchDrawTexture> getDrawList() {
        // Read-only view backed by the current array. Entries may be null.
        return Collections.unmodifiableList(Arrays.asList(mDrawList));
        }
    }
