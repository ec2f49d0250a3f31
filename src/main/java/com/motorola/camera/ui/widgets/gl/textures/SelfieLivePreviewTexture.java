package com.motorola.camera.ui.widgets.gl.textures;

import android.opengl.Matrix;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;

/**
 * Handle 3d mode for Live preview, there are 4 vertices [(0,0), (1,0), (0,1), (1,1)]
 * representing triangle strip to over full image.
 */
public class SelfieLivePreviewTexture extends CameraPreviewTexture {

    /**
     * Specifies the location of the far clipping plane.
     */
    public static final float PANO_PROJ_FAR_CLIP = 100.0f;

    private float []mProjectMatrix;

    private PreviewSize mPreviewSize;
    /**
     * Modify the triangle strip drawn under "Draw vertices"
     * @param rotationAngleDegrees total rotation angle in degrees
     * @param angleProgress


     * @param effectXOffset offset of history image
     * @param imageDispW width of image display on screen
     * @param imageDispH height of image display on screen
     * @return  near projection plane to avoid clipping
     */
    public double set3dTranslationX(float rotationAngleDegrees, float angleProgress,
                                    float effectXOffset, float imageDispW, float imageDispH) {
        // Four vertices of five floats each: x, y, z, u, v.
        float[] triangleStripVertices = new float[20];
        // Fraction of the total rotation reached. Example: rotation 30, offset 300, progress 150
        // gives 15 degrees. effectXOffset must be nonzero, or the angle becomes infinite or NaN.
        double orientationAngle = Math.toRadians(angleProgress * rotationAngleDegrees / effectXOffset);

        // Cylindrical equation
        // x = rsin(Theta)
        // y = y
        // z = rcos(Theta) - r

        // Cylinder radius
        double rTheta = effectXOffset / Math.toRadians(rotationAngleDegrees);

        // ____                ____
        // |   |       or          |
        // |___|                ___|

        // v3-v4 (topright- top left of full image)
        //   |
        //   |
        // v1-v2 (bottom left - bottom right of full image)
        //
        triangleStripVertices[0] = (float) (rTheta * Math.sin(orientationAngle)
                - ((double)imageDispW/2.0) * Math.cos(orientationAngle)); // X1
        // Strip order is bottom-left, bottom-right, top-left, top-right, with UV (0,0), (1,0),
        // (0,1), (1,1).
        triangleStripVertices[1] = (-imageDispH/2.0f); //Y1
        triangleStripVertices[2] = (float) (rTheta * Math.cos(orientationAngle)
                + ((double)imageDispW/2.0) * Math.sin(orientationAngle)
                - rTheta);//Z1
        triangleStripVertices[3] = (0.0f); //U
        triangleStripVertices[4] = (0.0f); //V
        triangleStripVertices[5] = (float) (rTheta * Math.sin(orientationAngle)
                + ((double)imageDispW/2.0) * Math.cos(orientationAngle)); //X2
        triangleStripVertices[6] = (-imageDispH/2.0f); //Y2
        triangleStripVertices[7] = (float) (rTheta * Math.cos(orientationAngle)
                - ((double)imageDispW/2.0) * Math.sin(orientationAngle)
                - rTheta);//Z2
        triangleStripVertices[8] = (1.0f); //U

        triangleStripVertices[9] = (0.0f); //V
        triangleStripVertices[10] = (float) (rTheta * Math.sin(orientationAngle)
                - ((double)imageDispW/2.0) * Math.cos(orientationAngle)); //X3
        triangleStripVertices[11] = (imageDispH/2.0f); //Y3
        triangleStripVertices[12] = (float) (rTheta * Math.cos(orientationAngle)
                + ((double)imageDispW/2.0) * Math.sin(orientationAngle)
                - rTheta);//Z3
        triangleStripVertices[13] = (0.0f); //U
        triangleStripVertices[14] = (1.0f); //V
        triangleStripVertices[15] = (float) (rTheta * Math.sin(orientationAngle)
                + ((double)imageDispW/2.0) * Math.cos(orientationAngle)); //X4
        triangleStripVertices[16] = (imageDispH/2.0f); //Y4
        triangleStripVertices[17] = (float) (rTheta * Math.cos(orientationAngle)
                - ((double)imageDispW/2.0) * Math.sin(orientationAngle)
                - rTheta);//Z4
        triangleStripVertices[18] = (1.0f); //U
        triangleStripVertices[19] = (1.0f); //V

        setVerticesData(triangleStripVertices);
        setEnabled(true);

        // Half-width angle, capped at the full rotation. The return value is the z of the image
        // edge nearer the viewer. Example: w 1080, r 573 gives atan(0.94) ≈ 43°, capped to 30°, so
        // 496 + 270 - 573 ≈ 193.
        double angle =  Math.atan((double)imageDispW/(double)(rTheta*2.0));
        if (angle > Math.toRadians(rotationAngleDegrees)) {
            angle = Math.toRadians(rotationAngleDegrees);
        }
        return (float) ((rTheta * Math.cos(angle)) + ((double)imageDispW * Math.sin(angle))/2.0
                - rTheta);
    }

    /**
     * Modify the triangle strip drawn under "Draw vertices"
     * @param rotationAngleDegrees     total rotation angle in degrees
     * @param angleProgress


     * @param effectXOffset offset of history image
     * @param imageDispW width of image display on screen
     * @param imageDispH height of image display on screen
     * @return  near projection plane to avoid clipping
     */
    public double set3dTranslationY(int rotationAngleDegrees, float angleProgress,
                                      float effectXOffset, float imageDispW, float imageDispH) {
        float[] triangleStripVertices = new float[20];
        // Negated angle, bending about the x axis instead. The same radius and zero rules apply as
        // in set3dTranslationX.
        double orientationAngle = -Math.toRadians(angleProgress * rotationAngleDegrees / effectXOffset);

        //Cylindrical equation
        //x = rsin(Theta)
        //y = y
        //z = rcos(Theta) - r

        //Cylinder radius
        double rTheta = effectXOffset/Math.toRadians(rotationAngleDegrees);

        // _|_          ____
        // |            |  |
        // |          ______

        // v2-(v6-v4)
        //|      \
        //|        \
        //v1         v3(v5)

        triangleStripVertices[0] = (-imageDispW/2.0f); //X1
        triangleStripVertices[1] = (float) ((rTheta * Math.sin(orientationAngle))
                - ((double)imageDispH / 2.0) * Math.cos(orientationAngle)); //Y1
        triangleStripVertices[2] = (float) (rTheta * Math.cos(orientationAngle)
                + ((double)imageDispH / 2.0) * Math.sin(orientationAngle)
                - rTheta); //Z1
        triangleStripVertices[3] = (0.0f); //U
        triangleStripVertices[4] = (0.0f); //V
        triangleStripVertices[5] = (-imageDispW/2.0f); //X2
        triangleStripVertices[6] = (float) ((rTheta * Math.sin(orientationAngle))
                + ((double)imageDispH / 2.0) * Math.cos(orientationAngle)); //Y2
        triangleStripVertices[7] = (float) (rTheta * Math.cos(orientationAngle)
                - ((double)imageDispH / 2.0) * Math.sin(orientationAngle)
                - rTheta); //Z2
        triangleStripVertices[8] = (0.0f); //U

        triangleStripVertices[9] = (1.0f); //V
        triangleStripVertices[10] = (imageDispW/2.0f); //X3
        triangleStripVertices[11] = (float) ((rTheta * Math.sin(orientationAngle))
                - ((double)imageDispH / 2.0) * Math.cos(orientationAngle)); //Y3
        triangleStripVertices[12] = (float) (rTheta * Math.cos(orientationAngle)
                + ((double)imageDispH / 2.0) * Math.sin(orientationAngle)
                - rTheta); //Z3
        triangleStripVertices[13] = (1.0f); //U
        triangleStripVertices[14] = (0.0f); //V
        triangleStripVertices[15] = (imageDispW/2.0f); //X4
        triangleStripVertices[16] = (float) ((rTheta * Math.sin(orientationAngle))
                + ((double)imageDispH / 2.0) * Math.cos(orientationAngle)); //Y4
        triangleStripVertices[17] = (float) (rTheta * Math.cos(orientationAngle)
                - ((double)imageDispH / 2.0) * Math.sin(orientationAngle)
                - rTheta); //Z4
        triangleStripVertices[18] = (1.0f); //U
        triangleStripVertices[19] = (1.0f); //V

        setVerticesData(triangleStripVertices);
        setEnabled(true);

        // Same capped near-edge depth as set3dTranslationX, using height in place of width.
        double angle =  Math.atan((double)imageDispH/(double)(rTheta*2.0));
        if (angle > Math.toRadians(rotationAngleDegrees)) {
            angle = Math.toRadians(rotationAngleDegrees);
        }
        return (float) ((rTheta * Math.cos(angle)) + ((double)imageDispH * Math.sin(angle))/2.0
                - rTheta);
    }

    //hold current value of Screen and Pre translation
    private Vector3F[] mTranslation;

    //translation value, composed of pre and post translation
    private float mOffsetX, mOffsetY, mOffsetZ;

    private boolean mUpdateProjectMatrix = false;

    private iTextureManager mTextureManager;

    /**
     * Slots of mTranslation
     */
    private enum Translations {
        PRE_TRANSLATE,
        POST_TRANSLATE
    }

    public SelfieLivePreviewTexture(@NonNull iRenderer renderer, @NonNull SurfaceManager.SurfaceType preview,
                                    @NonNull iTextureManager textureManager) {
        super(renderer,preview,textureManager);

        mProjectMatrix = new float [16];
        // Indexed by Translations ordinal, one slot each.
        mTranslation = new Vector3F[Translations.values().length];

        mTranslation[Translations.PRE_TRANSLATE.ordinal()] = new Vector3F(0, 0, 0);
        mTranslation[Translations.POST_TRANSLATE.ordinal()] = new Vector3F(0, 0, 0);

        mOffsetX = 0;
        mOffsetY = 0;
        mOffsetZ = 0;
        mTextureManager = textureManager;
        Matrix.setIdentityM(mProjectMatrix,0);
    }

    /**
     * Clear the cumulate screen translation
     */
    public synchronized void clearScreenTranslation() {
        mTranslation[Translations.PRE_TRANSLATE.ordinal()] = new Vector3F(0, 0, 0);
        mTranslation[Translations.POST_TRANSLATE.ordinal()] = new Vector3F(0, 0, 0);
        mOffsetX = 0;
        mOffsetY = 0;
        mOffsetZ = 0;
        mUpdateProjectMatrix = true;
    }

    /**
     * Set the screen translation
     * @param x x the amount to translate in X direction
     * @param y y the amount to translate in Y direction
     * @param z z the amount to translate in Z direction
     */
    public synchronized void setPostScreenTranslation(float x, float y, float z) {
        mTranslation[Translations.POST_TRANSLATE.ordinal()] = new Vector3F(x, y, z);
        mUpdateProjectMatrix = true;
    }

    /**
     * Pre-translates all texture prior(i.e., prior to Scale, Rotation) to drawing
     * @param x the amount to translate in X direction, measured in pixels
     * @param y the amount to translate in Y direction, measured in pixels
     * @param z the amount to translate in Z direction, measured in pixels
     */
    public synchronized void setPreScreenTranslation(PreviewSize previewSize, float x, float y, float z) {
        mPreviewSize = previewSize;
        mTranslation[Translations.PRE_TRANSLATE.ordinal()] = new Vector3F(x, y, z);
        mUpdateProjectMatrix = true;
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Rebuilt only when flagged and a preview size is known. Until setPreScreenTranslation
        // supplies one, the identity projection is used.
        if (mUpdateProjectMatrix && mPreviewSize !=null) {
            mOffsetX = mTranslation[Translations.POST_TRANSLATE.ordinal()].x +
                    mTranslation[Translations.PRE_TRANSLATE.ordinal()].x;
            mOffsetY = mTranslation[Translations.POST_TRANSLATE.ordinal()].y +
                    mTranslation[Translations.PRE_TRANSLATE.ordinal()].y;
            mOffsetZ = mTranslation[Translations.POST_TRANSLATE.ordinal()].z +
                    mTranslation[Translations.PRE_TRANSLATE.ordinal()].z;
            Matrix.setIdentityM(mProjectMatrix,0);
            // Frustum centred on the preview and shifted opposite to the summed offsets. Example:
            // 1080x1920 with zero offsets gives ±540, ±960, near 19.99, far 100. mOffsetZ must
            // keep near positive and different from far, or frustumM throws.
            Matrix.frustumM(mProjectMatrix, 0,
                    -mPreviewSize.width/2.0f - mOffsetX,
                    mPreviewSize.width/2.0f - mOffsetX,
                    -mPreviewSize.height/2.0f - mOffsetY,
                    mPreviewSize.height/2.0f - mOffsetY,
                    mOffsetZ + 19.99f,
                    PANO_PROJ_FAR_CLIP);
            mUpdateProjectMatrix = false;
        }

        // The preview transform is fetched fresh each frame before drawing.
        mSTMatrix = mTextureManager.getCameraPreviewSTMatrix();
        // Draws with this texture's own projection in place of the caller's.
        super.onDraw(viewMatrix, mProjectMatrix);
    }
}
