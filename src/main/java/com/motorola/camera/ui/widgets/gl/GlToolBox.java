/*
 * Static helpers for an OpenGL ES renderer. They convert between touch coordinates and a centered,
 * y-up GL space. They create and delete textures, framebuffers, vertex buffers and depth
 * renderbuffers, upload bitmaps and float data, and wrap single GLES20/GLES30 calls. Each wrapper
 * makes its GL call and then calls checkGlError, which reads one pending error and, depending on
 * its kind and Util.DEBUG, either throws or logs it with a stack trace. The create and delete
 * helpers pass every id to onResourceChanged. While DEBUG_RESOURCE_LEAK is true, it records the
 * stack that created each id, so checkResourceLeak can report ids that were never deleted.
 */
package com.motorola.camera.ui.widgets.gl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state. The only shared state is the static version number and the debug-only
 * resource map, both used from whatever thread holds the GL context.
 */
public class GlToolBox {

    private static final String TAG = GlToolBox.class.getSimpleName();
    private static final boolean DEBUG_RESOURCE_LEAK = false;

    /**
     * Bytes per Java float. It turns float counts into the byte sizes GL expects, for example 6
     * floats become 24 bytes.
     */
    private static final int FLOAT_SIZE_BYTES = 4;

    /**
     * Stored and returned as set by callers; none of the GL calls in this class read it.
     */
    private static int sVersion = 0;

    /**
     * Fixed RGBA colors with each component in 0 to 1 and alpha last. This layout fits calls like
     * clearColor, or uniform4fv with count 1 and offset 0.
     */
    public enum Color {

        APP_THEME(new float[] { 1.0f, 1.f, 1.f, 1.f }),

        APP_ACCENT(new float[] { 0.8f, 0.86f, 0.22f, 1.f }),

        WHITE(new float[] { 1.f, 1.f, 1.f, 1.f }),

        BLACK(new float[] { 0.f, 0.f, 0.f, 1f }),

        LT_GRAY(new float[] { 0.82f, 0.82f, 0.82f, 1f }),

        LN_GRAY(new float[] { 0.875f, 0.875f, 0.875f, 1f }),

        DK_GRAY(new float[] { 0.66f, 0.66f, 0.66f, 1f }),

        GRAY(new float[] { 0.5f, 0.5f, 0.5f, 1f }),

        RED(new float[] { 1.f, 0.f, 0.f, 1f }),

        BLUE(new float[] { 0.f, 0.f, 1.f, 1f }),

        GREEN(new float[] { 0.f, 1.f, 0.f, 1f }),

        YELLOW(new float[] { 1.f, 1.f, 0.f, 1f }),

        PRIMARY(new float[] { 1.f,0.71764f, 0.0196f, 1f }),

        /**
         * Differs from TRANSPARENT only in its RGB part, which shows wherever color is
         * interpolated or blended toward it.
         */
        TRANSPARENT_W(new float[] { 1.0f, 1.0f, 1.0f, 0.0f }),

        TRANSPARENT(new float[] { 0.0f, 0.0f, 0.0f, 0.0f }),

        TRANSPARENT_40_BLACK(new float[] { 0.f, 0.f, 0.f, 0.4f }),

        TRANSPARENT_50_BLACK(new float[] { 0.f, 0.f, 0.f, 0.5f }),

        TRANSPARENT_75_BLACK(new float[] { 0.f, 0.f, 0.f, 0.75f }),

        BG_GRAY(new float[] { 0.22f, 0.29f, 0.31f, 0.75f });

        /**
         * The array is shared by every reader of the constant, so writing into it changes that
         * color for all users.
         */
        public float[] mValue;

        private Color(float[] value) {
            mValue = value;
        }
    }

    // The purpose of this enum is to check unreleased GL resources.
    private enum Type {
        TEXTURE, FBO, VBO, RENDER_BUFFER
    }

    /**
     * Maps each GL id to a Throwable made when the id was generated, so its stack trace shows who
     * created it. The map stays null unless DEBUG_RESOURCE_LEAK is true, and every method that
     * touches it checks that flag first.
     */
    private static EnumMap<Type, Map<Integer, Throwable>> sResourcesMap;

    static {
        // Runs once when the class loads, so the per-type maps exist before any generate or delete
        // call can record an id.
        initializeResourcesMap();
    }

    public static int getVersion() {
        return sVersion;
    }

    public static void setVersion(int version) {
        sVersion = version;
    }

    /**
     * Reads only one error flag per call. An error left by an earlier GL call that did not go
     * through these wrappers is therefore reported under this op's name. Invalid enum, value,
     * operation and framebuffer-operation errors throw only when Util.DEBUG is set; otherwise they
     * are logged with the current stack and execution continues. Out-of-memory always throws
     * OutOfMemoryError, and any other code always throws RuntimeException.
     */
    private static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (GLES20.GL_NO_ERROR != error) {
            String msg = op + ": " + getGlErrorName(error);
            switch (error) {
            case GLES20.GL_INVALID_ENUM:
            case GLES20.GL_INVALID_VALUE:
            case GLES20.GL_INVALID_OPERATION:
            case GLES30.GL_INVALID_FRAMEBUFFER_OPERATION:
                if (Util.DEBUG) {
                    throw new RuntimeException(msg);
                }
                Log.e(TAG, msg, new Throwable());
                break;
            case GLES20.GL_OUT_OF_MEMORY:
                throw new OutOfMemoryError(msg);
            default:
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Turns a window point into world space. model and proj are column-major 4x4 matrices, view is
     * {x, y, width, height}, and z is window depth, where 0 is the near plane and 1 the far plane.
     */
    public static float[] mapTouchToWorldCoords(float x, float y, float z, float[] model,
            float[] proj, int[] view) {
        // Touch y grows downward while GL window y grows upward, so y is mirrored against the
        // viewport height. With height 1920, a touch at y=100 becomes 1820.
        y = view[3] - y;
        float[] out = new float[] { 0, 0, 0, 0 };
        GLU.gluUnProject(x, y, z, model, 0, proj, 0, view, 0, out, 0);
        // The result is homogeneous, so x, y and z are divided by w to get a 3D point, and w is
        // then set to 1. If w is 0, float division gives infinities or NaN instead of throwing.
        out[0] = out[0] / out[3];
        out[1] = out[1] / out[3];
        out[2] = out[2] / out[3];
        out[3] = 1f;
        return out;
    }

    /**
     * Returns a new event and leaves the caller's event untouched; the caller is responsible for
     * recycling the copy.
     */
    public static MotionEvent convertToGlWorldCoords(MotionEvent event, PreviewSize viewSize) {
        MotionEvent glEvent = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        // The translation is applied first and the flip second, so (x, y) maps to (x - w/2, h/2 -
        // y). With a 1080x1920 view, a touch at (540, 0) becomes (0, 960): the origin is at the
        // center and y points up.
        matrix.preTranslate(-viewSize.width / 2f, -viewSize.height / 2f);
        matrix.postScale(1f, -1f);
        glEvent.transform(matrix);
        return glEvent;
    }

    public static PointF convertToWorldCoords(Vector3F vec, PreviewSize viewSize) {
        Matrix matrix = new Matrix();
        // preScale puts the flip before the translation, so (x, y) maps to (x - w/2, h/2 - y).
        // With a 1080x1920 view, (540, 0) maps to (0, 960), the same mapping
        // convertToGlWorldCoords applies to events.
        matrix.postTranslate(-viewSize.width / 2f, viewSize.height / 2f);
        matrix.preScale(1f, -1f);
        float[] src = new float[2];
        float[] dst = new float[2];

        src[0] = vec.x;
        src[1] = vec.y;
        matrix.mapPoints(dst, src);
        if (Util.DEBUG) {
            Log.d(TAG, "convertToTouchCoords viewSize:" + viewSize + " src:" + Arrays.toString(src)
                    + " dst:" + Arrays.toString(dst));
        }
        return new PointF(dst[0], dst[1]);
    }

    public static PointF convertToTouchCoords(Vector3F vec, PreviewSize viewSize) {
        Matrix matrix = new Matrix();
        // The flip happens before the translation, so (x, y) maps to (x + w/2, h/2 - y). This
        // reverses the GL mapping: with a 1080x1920 view, (0, 960) goes back to touch point (540,
        // 0).
        matrix.postTranslate(viewSize.width / 2f, viewSize.height / 2f);
        matrix.preScale(1f, -1f);
        float[] src = new float[2];
        float[] dst = new float[2];

        src[0] = vec.x;
        src[1] = vec.y;
        matrix.mapPoints(dst, src);
        if (Util.DEBUG) {
            Log.d(TAG, "convertToTouchCoords viewSize:" + viewSize + " src:" + Arrays.toString(src)
                    + " dst:" + Arrays.toString(dst));
        }
        return new PointF(dst[0], dst[1]);
    }

    // Texture functions start

    public static int generateTexture(int textureTarget) {
        // Makes one texture name, binds it on the currently active texture unit, and applies
        // default parameters. The texture is still bound when this returns, so callers can upload
        // straight away.
        int[] textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        checkGlError("glGenTextures");
        // Binding has to come before setDefaultTexParams, because texture parameters apply to
        // whichever texture is bound to the target.
        bindTexture(textureTarget, textures[0]);
        setDefaultTexParams(textureTarget);
        onResourceChanged(Type.TEXTURE, textures, true);
        return textures[0];
    }

    /**
     * Deleting an id that did not come from generateTexture only logs an error, and only in
     * leak-debug mode; GL itself silently ignores unknown names.
     */
    public static void deleteTexture(int texId) {
        int[] textures = new int[] { texId };
        GLES20.glDeleteTextures(textures.length, textures, 0);
        checkGlError("glDeleteTextures");
        onResourceChanged(Type.TEXTURE, textures, false);
    }

    /**
     * Sets the parameters of the texture bound to the given target on the active unit.
     */
    private static void setDefaultTexParams(int textureTarget) {
        // Linear filtering without mipmaps, combined with clamp-to-edge on both axes, keeps a
        // non-power-of-two texture complete under OpenGL ES 2.0, so it samples without mipmap
        // levels.
        texParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        texParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        texParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        texParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static boolean isBitmapSafe(@NonNull Bitmap bitmap) {
        // Only these configs are uploaded directly; others are converted first.
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can return null; that matches none of these and so counts as unsafe.
        return Bitmap.Config.ALPHA_8 == config
                || Bitmap.Config.ARGB_4444 == config
                || Bitmap.Config.ARGB_8888 == config
                || Bitmap.Config.RGB_565 == config;
    }

    @NonNull
    public static Bitmap createSafeBitmap(@NonNull Bitmap bitmap) {
        // Reads every pixel as a packed ARGB int, so a temporary array of width*height ints is
        // held next to both bitmaps. For 4000x3000 that is 12,000,000 ints, or 48 MB.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Returns a new ARGB_8888 bitmap that the caller owns and must recycle.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static void texImage2D(int textureTarget,
                                  int level,
                                  @NonNull Bitmap bitmap,
                                  int border) {
        if (isBitmapSafe(bitmap)) {
            GLUtils.texImage2D(textureTarget, level, bitmap, border);
        } else {
            Log.w(TAG, "Create temporary Bitmap for texImage2D");
            // Only the local parameter is reassigned, so the recycle below frees the temporary
            // copy and never the caller's bitmap.
            bitmap = createSafeBitmap(bitmap);
            GLUtils.texImage2D(textureTarget, level, bitmap, border);
            bitmap.recycle();
        }
        // Runs on both paths, so an upload error is reported whether or not a conversion happened.
        checkGlError("texImage2D");
    }

    public static void texSubImage2D(int target,
                                     int level,
                                     int xOffset,
                                     int yOffset,
                                     @NonNull Bitmap bitmap) {
        if (isBitmapSafe(bitmap)) {
            GLUtils.texSubImage2D(target, level, xOffset, yOffset, bitmap);
        } else {
            Log.w(TAG, "Create temporary Bitmap for texSubImage2D");
            // Reassigns the local only, so the caller's bitmap survives and just the converted
            // copy is recycled once GL has taken its pixels.
            bitmap = createSafeBitmap(bitmap);
            GLUtils.texSubImage2D(target, level, xOffset, yOffset, bitmap);
            bitmap.recycle();
        }
        checkGlError("texSubImage2D");
    }

    // Texture functions end

    // FBO functions start

    public static int generateFbo() {
        // Unlike generateTexture, this does not bind the new framebuffer; callers must call
        // bindFramebuffer before attaching anything to it.
        int[] fbufs = new int[1];
        GLES20.glGenFramebuffers(fbufs.length, fbufs, 0);
        checkGlError("glGenFramebuffers");
        onResourceChanged(Type.FBO, fbufs, true);
        return fbufs[0];
    }

    public static void deleteFbo(int fboId) {
        int[] fbufs = new int[] { fboId };
        GLES20.glDeleteFramebuffers(fbufs.length, fbufs, 0);
        checkGlError("glDeleteFramebuffers");
        onResourceChanged(Type.FBO, fbufs, false);
    }

    // FBO functions end

    // VBO functions start

    public static int generateVbo() {
        // Only makes the name. Storage is allocated later through setVboFloats.
        int[] vbo = new int[1];
        GLES20.glGenBuffers(vbo.length, vbo, 0);
        checkGlError("glGenBuffers");
        onResourceChanged(Type.VBO, vbo, true);
        return vbo[0];
    }

    public static void deleteVbo(int vboId) {
        int[] vbo = new int[] { vboId };
        GLES20.glDeleteBuffers(vbo.length, vbo, 0);
        checkGlError("glDeleteBuffers");
        onResourceChanged(Type.VBO, vbo, false);
    }

    /**
     * Uploads capacity()*4 bytes, for example 24 bytes for 6 floats, to the buffer under a
     * static-draw hint, which suits data written once and drawn many times.
     */
    private static void setVboData(int vboId, FloatBuffer data) {
        bindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * FLOAT_SIZE_BYTES,
                data, GLES20.GL_STATIC_DRAW);
        checkGlError("glBufferData");
        // Unbinding afterward keeps later vertexAttribPointer calls that pass client-side Buffers
        // from being read as offsets into this VBO. Draws that use this VBO must bind it again
        // first.
        bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public static void setVboFloats(int vboId, float[] data) {
        // GL reads native memory, so the data is staged in a direct buffer that uses the platform
        // byte order.
        FloatBuffer buffer = ByteBuffer
                .allocateDirect(data.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) buffer.put(data)).position(0);
        setVboData(vboId, buffer);

    }

    // VBO functions end

    public static int generateRenderBuffer(int width, int height) {
        // Creates a 16-bit depth renderbuffer of the given size and leaves it bound to
        // GL_RENDERBUFFER. Width and height must be positive and no larger than the GL
        // renderbuffer limit, or glRenderbufferStorage raises GL_INVALID_VALUE.
        int[] renderbuffers = new int[1];
        GLES20.glGenRenderbuffers(renderbuffers.length, renderbuffers, 0);
        checkGlError("glGenRenderbuffers");
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffers[0]);
        checkGlError("glBindRenderbuffer");
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width,
                height);
        checkGlError("glRenderbufferStorage");
        // The id is recorded only after storage is allocated. deleteRenderBuffer removes it again.
        onResourceChanged(Type.RENDER_BUFFER, renderbuffers, true);
        return renderbuffers[0];
    }

    public static void deleteRenderBuffer(int rbId) {
        int[] rbs = new int[] { rbId };
        GLES20.glDeleteRenderbuffers(rbs.length, rbs, 0);
        checkGlError("glDeleteRenderbuffers");
        onResourceChanged(Type.RENDER_BUFFER, rbs, false);
    }

    // Wrapper functions of OpenGL ES APIs start here.

    // GL20

    public static void activeTexture(int texture) {
        // texture is a unit enum such as GL_TEXTURE0 plus an index, not a unit number. Later
        // bindTexture and generateTexture calls act on this unit.
        GLES20.glActiveTexture(texture);
        checkGlError("glActiveTexture");
    }

    public static void attachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
        checkGlError("glAttachShader");
    }

    public static void bindBuffer(int target, int buffer) {
        GLES20.glBindBuffer(target, buffer);
        checkGlError("glBindBuffer");
    }

    public static void bindFramebuffer(int target, int framebuffer) {
        GLES20.glBindFramebuffer(target, framebuffer);
        checkGlError("glBindFramebuffer");
    }

    public static void bindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        checkGlError("glBindTexture");
    }

    public static void blendColor(float r, float g, float b, float a) {
        GLES20.glBlendColor(r, g, b, a);
        checkGlError("glBlendColor");
    }

    public static void blendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
        checkGlError("glBlendFunc");
    }

    /**
     * The returned status is not a GL error, so checkGlError does not flag an incomplete
     * framebuffer; callers must compare the result with GL_FRAMEBUFFER_COMPLETE themselves.
     */
    public static int checkFramebufferStatus(int target) {
        int status = GLES20.glCheckFramebufferStatus(target);
        checkGlError("glCheckFramebufferStatus");
        return status;
    }

    public static void clear(int mask) {
        GLES20.glClear(mask);
        checkGlError("glClear");
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
        checkGlError("glClearColor");
    }

    /**
     * A failed compile raises no GL error, so checkGlError does not catch it. Callers read
     * GL_COMPILE_STATUS through getShaderiv and the reason through getShaderInfoLog.
     */
    public static void compileShader(int shader) {
        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");
    }

    public static int createProgram() {
        int programId = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        return programId;
    }

    public static int createShader(int type) {
        int shaderId = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");
        return shaderId;
    }

    public static void cullFace(int mode) {
        GLES20.glCullFace(mode);
        checkGlError("glCullFace");
    }

    public static void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
        checkGlError("glDeleteProgram");
    }

    public static void deleteShader(int shader) {
        GLES20.glDeleteShader(shader);
        checkGlError("glDeleteShader");
    }

    public static void disable(int cap) {
        GLES20.glDisable(cap);
        checkGlError("glDisable");
    }

    public static void disableVertexAttribArray(int index) {
        GLES20.glDisableVertexAttribArray(index);
        checkGlError("glDisableVertexAttribArray");
    }

    public static void drawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
        checkGlError("glDrawArrays");
    }

    /**
     * indices is a client-side buffer read at draw time, so it must hold at least count indices of
     * the given type.
     */
    public static void drawElements(int mode, int count, int type, Buffer indices) {
        GLES20.glDrawElements(mode, count, type, indices);
        checkGlError("glDrawElements");
    }

    public static void enable(int cap) {
        GLES20.glEnable(cap);
        checkGlError("glEnable");
    }

    public static void enableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
        checkGlError("glEnableVertexAttribArray");
    }

    public static void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget,
            int renderbuffer) {
        GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
        checkGlError("glFramebufferRenderbuffer");
    }

    public static void framebufferTexture2D(int target, int attachment, int textarget,
            int texture, int level) {
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
        checkGlError("glFramebufferTexture2D");
    }

    public static void frontFace(int mode) {
        GLES20.glFrontFace(mode);
        checkGlError("glFrontFace");
    }

    public static void getActiveUniform(int program, int index, int bufSize, int[] length,
            int lengthOffset, int[] size, int sizeOffset,
            int[] type, int typeOffset, byte[] name, int nameOffset) {
        GLES20.glGetActiveUniform(program, index, bufSize, length, lengthOffset, size, sizeOffset,
                type, typeOffset, name, nameOffset);
        checkGlError("glGetActiveUniform");
    }

    public static int getAttribLocation(int program, String name) {
        // A missing or inactive attribute returns -1 without raising a GL error, so callers must
        // check the value before enabling or pointing that attribute.
        int index = GLES20.glGetAttribLocation(program, name);
        checkGlError("glGetAttribLocation");
        return index;
    }

    public static void getProgramBinary(int program, int bufSize, int[] length, int lengthOffset,
            int[] binaryFormat, int binaryFormatOffset, Buffer binary) {
        // Needs an OpenGL ES 3.0 context, as programBinary does. The binary and its format only
        // make sense on the same driver that produced them.
        GLES30.glGetProgramBinary(program, bufSize, length, lengthOffset, binaryFormat,
                binaryFormatOffset, binary);
        checkGlError("glGetProgramBinary");
    }

    public static void getIntegerv(int pname, @NonNull int[] params, int offset) {
        GLES20.glGetIntegerv(pname, params, offset);
        checkGlError("glGetIntegerv");
    }

    public static String getProgramInfoLog(int program) {
        String programInfoLog = GLES20.glGetProgramInfoLog(program);
        checkGlError("glGetProgramInfoLog");
        return programInfoLog;
    }

    public static void getProgramiv(int program, int pname, int[] params, int offset) {
        GLES20.glGetProgramiv(program, pname, params, offset);
        checkGlError("glGetProgramiv");
    }

    public static String getShaderInfoLog(int shader) {
        String shaderInfoLog = GLES20.glGetShaderInfoLog(shader);
        checkGlError("glGetShaderInfoLog");
        return shaderInfoLog;
    }

    public static void getShaderiv(int shader, int pname, int[] params, int offset) {
        GLES20.glGetShaderiv(shader, pname, params, offset);
        checkGlError("glGetShaderiv");
    }

    public static String getString(int name) {
        String string = GLES20.glGetString(name);
        checkGlError("glGetString");
        return string;
    }

    public static int getUniformLocation(int programObj, String name) {
        // An unknown name returns -1 without a GL error. Uniform calls given -1 are silently
        // ignored by GL, so a misspelled uniform shows up as nothing changing.
        int value = GLES20.glGetUniformLocation(programObj, name);
        checkGlError("glGetUniformLocation");
        return value;
    }

    public static void lineWidth(float width) {
        GLES20.glLineWidth(width);
        checkGlError("glLineWidth");
    }

    public static void linkProgram(int program) {
        // As with compiling, a failed link is not a GL error. Callers must check GL_LINK_STATUS
        // through getProgramiv and read getProgramInfoLog.
        GLES20.glLinkProgram(program);
        checkGlError("glLinkProgram");
    }

    public static void pixelStorei(int pname, int param) {
        GLES20.glPixelStorei(pname, param);
        checkGlError("glPixelStorei");
    }

    public static void programBinary(int program, int binaryFormat, Buffer binary, int length) {
        GLES30.glProgramBinary(program, binaryFormat, binary, length);
        checkGlError("glProgramBinary");
    }

    public static void readPixels(int x, int y, int width, int height, int format, int type,
            @NonNull Buffer pixel) {
        // pixel must have room for width*height pixels in the requested format. For example,
        // 1080x1920 in RGBA with unsigned bytes needs 8,294,400 bytes.
        GLES20.glReadPixels(x, y, width, height, format, type, pixel);
        checkGlError("glReadPixels");
    }

    public static void scissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
        checkGlError("glScissor");
    }

    public static void shaderSource(int shader, String source) {
        GLES20.glShaderSource(shader, source);
        checkGlError("glShaderSource");
    }

    public static void texImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, @Nullable Buffer pixels) {
        // A null pixels buffer allocates the texture's storage without setting its contents, which
        // is how a texture is usually sized before being attached to a framebuffer.
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type,
                pixels);
        checkGlError("glTexImage2D");
    }

    private static void texParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
        checkGlError("glTexParameterf");
    }

    private static void texParameteri(int target, int pname, int param) {
        GLES20.glTexParameteri(target, pname, param);
        checkGlError("glTexParameteri");
    }

    public static void texSubImage2D(int target, int level, int xoffset, int yoffset, int width,
            int height, int format, int type, @NonNull Buffer pixels) {
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type,
                pixels);
        checkGlError("glTexSubImage2D");
    }

    public static void uniform1f(int location, float v0) {
        GLES20.glUniform1f(location, v0);
        checkGlError("glUniform1f");
    }

    public static void uniform1fv(int location, int count, float[] v, int offset) {
        // count is the number of array elements. Each vector variant reads count times its width
        // starting at offset: uniform4fv with count 1 and offset 0 reads v[0] to v[3].
        GLES20.glUniform1fv(location, count, v, offset);
        checkGlError("glUniform1fv");
    }

    public static void uniform1i(int location, int v0) {
        GLES20.glUniform1i(location, v0);
        checkGlError("glUniform1i");
    }

    public static void uniform1iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform1iv(location, count, v, offset);
        checkGlError("glUniform1iv");
    }

    public static void uniform2fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform2fv(location, count, v, offset);
        checkGlError("glUniform2fv");
    }

    public static void uniform2iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform2iv(location, count, v, offset);
        checkGlError("glUniform2iv");
    }

    public static void uniform3fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform3fv(location, count, v, offset);
        checkGlError("glUniform3fv");
    }

    public static void uniform3iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform3iv(location, count, v, offset);
        checkGlError("glUniform3iv");
    }

    public static void uniform4fv(int location, int count, float[] v, int offset) {
        GLES20.glUniform4fv(location, count, v, offset);
        checkGlError("glUniform4fv");
    }

    public static void uniform4iv(int location, int count, int[] v, int offset) {
        GLES20.glUniform4iv(location, count, v, offset);
        checkGlError("glUniform4iv");
    }

    public static void uniformMatrix2fv(int location, int count, boolean transpose, float[] value,
            int offset) {
        // Under OpenGL ES 2.0, transpose must be false; passing true raises GL_INVALID_VALUE,
        // which checkGlError then reports. The same applies to the 3x3 and 4x4 variants.
        GLES20.glUniformMatrix2fv(location, count, transpose, value, offset);
        checkGlError("glUniformMatrix2fv");
    }

    public static void uniformMatrix3fv(int location, int count, boolean transpose, float[] value,
            int offset) {
        GLES20.glUniformMatrix3fv(location, count, transpose, value, offset);
        checkGlError("glUniformMatrix3fv");
    }

    public static void uniformMatrix4fv(int location, int count, boolean transpose, float[] value,
            int offset) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
        checkGlError("glUniformMatrix4fv");
    }

    public static void useProgram(int program) {
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");
    }

    public static void vertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, @NonNull Buffer ptr) {
        // Points the attribute at client memory that GL reads at draw time. This only works while
        // no buffer is bound to GL_ARRAY_BUFFER.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
        checkGlError("glVertexAttribPointer");
    }

    public static void vertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, int offset) {
        // offset is a byte offset into the VBO bound to GL_ARRAY_BUFFER at the time of the call,
        // so bindBuffer must come first. setVboData leaves the target unbound.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
        checkGlError("glVertexAttribPointer");
    }

    public static void viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        checkGlError("glViewport");
    }

    // Wrapper functions end

    private static String getGlErrorName(int error) {
        switch (error) {
        case GLES20.GL_NO_ERROR:
            return "GL_NO_ERROR";
        case GLES20.GL_INVALID_ENUM:
            return "GL_INVALID_ENUM";
        case GLES20.GL_INVALID_VALUE:
            return "GL_INVALID_VALUE";
        case GLES20.GL_INVALID_OPERATION:
            return "GL_INVALID_OPERATION";
        case GLES20.GL_OUT_OF_MEMORY:
            return "GL_OUT_OF_MEMORY";
        case GLES30.GL_INVALID_FRAMEBUFFER_OPERATION:
            return "GL_INVALID_FRAMEBUFFER_OPERATION";

        default:
            // Codes without a name are printed in lowercase hex, so a value of 255 appears as
            // glGetError(ff).
            return String.format("glGetError(%x)", error);
        }
    }

    /**
     * The maps are keyed by boxed GL ids, which is what the suppressed lint check complains about.
     */
    @SuppressLint("UseSparseArrays")
    private static void initializeResourcesMap() {
        if (DEBUG_RESOURCE_LEAK) {
            sResourcesMap = new EnumMap<>(Type.class);
            // Creating one map for each type means onResourceChanged never gets a null map when
            // the debug flag is on.
            for (Type type : Type.values()) {
                sResourcesMap.put(type, new HashMap<>());
            }
        }
    }

    private static void onResourceChanged(Type type, final int[] ids, boolean isGenerated) {
        if (!DEBUG_RESOURCE_LEAK) {
            return;
        }
        Map<Integer, Throwable> map = sResourcesMap.get(type);
        for (int id : ids) {
            if (isGenerated) {
                // GL only hands out a name again after it has been deleted, so an id that is
                // already present means a deletion went unrecorded. The new stack replaces the old
                // one.
                Throwable value = map.put(id, new Throwable());
                if (value != null) {
                    Log.e(TAG, "Id set again, type: " + type + " Id: " + id);
                }
            } else {
                // An id that is missing here was either never generated through this class or was
                // deleted twice.
                Throwable value = map.remove(id);
                if (value == null) {
                    Log.e(TAG, "No stack trace found for released Id, type: " + type + " Id: " + id);
                }
            }
        }
    }

    /**
     * @noinspection ConstantConditions
     */
    public static void checkResourceLeak() {
        // Meant to be called once every tracked resource should have been deleted. Any remaining
        // entries count as leaks.
        if (!DEBUG_RESOURCE_LEAK) {
            return;
        }
        boolean hasLeak = false;
        StringBuilder sb = null;
        for (Type type : sResourcesMap.keySet()) {
            Map<Integer, Throwable> map = sResourcesMap.get(type);
            // hasLeak and sb are set together, so whenever hasLeak is true, sb is non-null when it
            // is used below.
            if (null != map && map.size() != 0) {
                hasLeak = true;
            } else {
                continue;
            }
            if (null == sb) {
                sb = new StringBuilder("GlToolBox resources leak found:\n");
            }
            // For each leaking type, the report lists a line such as "TEXTURE: 2", then each id
            // followed by the stack trace recorded when it was created.
            sb.append(type).append(": ").append(map.size()).append("\n");
            for (Map.Entry<Integer, Throwable> entry : map.entrySet()) {
                sb.append(" + Id ").append(entry.getKey()).append("\n");
                sb.append(Log.getStackTraceString(entry.getValue())).append("\n");
            }
        }
        if (hasLeak) {
            Log.e(TAG, sb.toString());
            // Throws only after the whole report has been logged, so every leaked id is visible
            // even though the first leak stops execution.
            throw new RuntimeException("GlToolBox resource leak found!");
        }
    }
}
