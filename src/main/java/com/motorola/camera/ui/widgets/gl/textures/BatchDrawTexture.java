package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.BatchDraw;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A texture that can be drawn in a batch with others of its kind by {@link BatchDraw}: the batch
 * sets the program up once, renders each texture with it and then cleans up once. Drawn on its own
 * it goes through the same steps for itself.
 */
public abstract class BatchDrawTexture extends Texture {

    public BatchDrawTexture(iRenderer renderer) {
        super(renderer);
    }

    /**
     * Readies this texture for the frame, on the GL thread.
     *
     * @return false to leave it out of this frame
     */
    public abstract boolean onPreDraw();

    /**
     * Takes the program into use and sets what every texture of the batch shares.
     *
     * @return the program that each texture then renders with
     */
    public abstract Shader onProgramSetup();

    /** Sets this texture's own values on the program and draws it. */
    public abstract void onRender(Shader shader, float[] viewMatrix, float[] projectionMatrix);

    /** Undoes what the program setup changed, once the batch is drawn. */
    public abstract void onPostDraw(Shader shader);

    @Override
    protected void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        if (onPreDraw()) {
            Shader shader = onProgramSetup();
            onRender(shader, viewMatrix, projectionMatrix);
            onPostDraw(shader);
        }
    }
}
