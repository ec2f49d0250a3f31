package com.motorola.camera.ui.widgets.gl;

import android.util.Log;

import com.motorola.camera.Util;

import java.util.EnumMap;

/**
 * Builds and keeps the GL programs of the UI, one per {@link Shaders} type. The texture manager
 * loads them all when the context is made and clears them when it goes; textures take them with
 * {@link #getShader(Shaders)}. Used on the GL thread.
 */
public class ShaderFactory {
    private static final String TAG = ShaderFactory.class.getSimpleName();

    // <editor-fold desc="GLSL sources">

    /** Position only; the fragment gets the model position. */
    private static final String VS_POSITION = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "varying vec2 v_Pos;\n"
            + "void main() {\n"
            + "    v_Pos = a_Position.xy;\n"
            + "    gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    /** Position and one colour a vertex. */
    private static final String VS_POSITION_COLOR = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec4 a_Color;\n"
            + "varying vec2 v_Pos;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    v_Pos = a_Position.xy;\n"
            + "    v_Color = a_Color;\n"
            + "    gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    /** Position and texture coordinates. */
    private static final String VS_TEXTURE = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    v_TexCoord = a_TexCoord;\n"
            + "    gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    /** Texture coordinates through the camera surface texture's transform. */
    private static final String VS_PREVIEW = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "uniform mat4 u_STMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    v_TexCoord = (u_STMatrix * vec4(a_TexCoord, 0.0, 1.0)).xy;\n"
            + "    gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    /** A solid colour. */
    private static final String FS_COLOR = ""
            + "precision mediump float;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform float u_Opacity;\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(u_Color.rgb, u_Color.a * u_Opacity);\n"
            + "}\n";

    /** The colours of the vertices, blended across. */
    private static final String FS_VERTEX_COLOR = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(v_Color.rgb, v_Color.a * u_Opacity);\n"
            + "}\n";

    /** A ring or arc of a circle: u_Size.x is the ring's width over the radius, angles in degrees. */
    private static final String FS_CIRCLE = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform float u_Radius;\n"
            + "uniform vec2 u_Angles;\n"
            + "uniform vec2 u_Size;\n"
            + "uniform vec2 u_Dash;\n"
            + "varying vec2 v_Pos;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    float r = length(v_Pos);\n"
            + "    if (r > u_Radius || r < u_Radius * (1.0 - u_Size.x)) discard;\n"
            + "    float a = degrees(atan(v_Pos.y, v_Pos.x));\n"
            + "    if (a < 0.0) a += 360.0;\n"
            + "    bool inArc = u_Angles.x <= u_Angles.y\n"
            + "            ? (a >= u_Angles.x && a <= u_Angles.y)\n"
            + "            : (a >= u_Angles.x || a <= u_Angles.y);\n"
            + "    if (!inArc) discard;\n"
            + "    if (u_Dash.x > 0.0 && mod(a - u_Angles.x + 360.0, u_Dash.x + u_Dash.y) > u_Dash.x)"
            + " discard;\n"
            + "    gl_FragColor = vec4(v_Color.rgb, v_Color.a * u_Opacity);\n"
            + "}\n";

    /** A disc with a soft edge, premultiplied. */
    private static final String FS_CIRCLE_SMOOTH = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform float u_Radius;\n"
            + "varying vec2 v_Pos;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    float edge = 1.0 - smoothstep(u_Radius * 0.97, u_Radius, length(v_Pos));\n"
            + "    float a = v_Color.a * u_Opacity * edge;\n"
            + "    gl_FragColor = vec4(v_Color.rgb * a, a);\n"
            + "}\n";

    /**
     * A rounded rect centred on the origin, premultiplied: u_Size is its half size, in the units of
     * the positions; with a line width, the line has u_Color and the inside u_ColorBg.
     */
    private static final String FS_RECTANGLE_SMOOTH = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform vec4 u_ColorBg;\n"
            + "uniform float u_Radius;\n"
            + "uniform float u_LineWidth;\n"
            + "uniform vec2 u_Size;\n"
            + "varying vec2 v_Pos;\n"
            + "void main() {\n"
            + "    vec2 q = abs(v_Pos) - (u_Size - vec2(u_Radius));\n"
            + "    float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - u_Radius;\n"
            + "    vec4 c = (u_LineWidth > 0.0 && d < -u_LineWidth) ? u_ColorBg : u_Color;\n"
            + "    float a = c.a * u_Opacity * (1.0 - smoothstep(-1.0, 0.0, d));\n"
            + "    gl_FragColor = vec4(c.rgb * a, a);\n"
            + "}\n";

    /**
     * A rect over -1..1 with rounded corners: u_Size is the half size of its straight part, so
     * 1 - u_Size is the corner's radius along each axis; u_Factor wide edges take u_Color.
     */
    private static final String FS_ROUNDED_RECT = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec2 u_Size;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform float u_Factor;\n"
            + "varying vec2 v_Pos;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    vec2 radius = max(vec2(1.0) - u_Size, vec2(0.0001));\n"
            + "    float e = length(max(abs(v_Pos) - u_Size, 0.0) / radius);\n"
            + "    if (e > 1.0) discard;\n"
            + "    vec2 line = vec2(u_Factor * radius.x / radius.y, u_Factor);\n"
            + "    bool onLine = u_Factor > 0.0 && (e > 1.0 - u_Factor / radius.y\n"
            + "            || any(greaterThan(abs(v_Pos), vec2(1.0) - line)));\n"
            + "    vec4 c = onLine ? u_Color : v_Color;\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * u_Opacity);\n"
            + "}\n";

    /** The vertex colours, with a hole at u_ExclusionRect (left, top, right, bottom). */
    private static final String FS_EXCLUSION_RECT = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec4 u_ExclusionRect;\n"
            + "varying vec2 v_Pos;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "    if (v_Pos.x > u_ExclusionRect.x && v_Pos.x < u_ExclusionRect.z\n"
            + "            && v_Pos.y < u_ExclusionRect.y && v_Pos.y > u_ExclusionRect.w) discard;\n"
            + "    gl_FragColor = vec4(v_Color.rgb, v_Color.a * u_Opacity);\n"
            + "}\n";

    /** A colour fading across the 0..1 quad, diagonally or along u_Factor, premultiplied. */
    private static final String FS_GRADIENT = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform float u_Diagonal;\n"
            + "uniform vec2 u_Invert;\n"
            + "uniform vec2 u_Factor;\n"
            + "varying vec2 v_Pos;\n"
            + "void main() {\n"
            + "    vec2 c = mix(v_Pos, vec2(1.0) - v_Pos, step(0.5, u_Invert));\n"
            + "    float t = u_Diagonal > 0.5 ? (c.x + c.y) * 0.5 : dot(c, u_Factor);\n"
            + "    float a = u_Color.a * u_Opacity * clamp(t, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(u_Color.rgb * a, a);\n"
            + "}\n";

    /** A colour whose opacity goes from u_OpacityFrom at the bottom to u_OpacityTo at the top. */
    private static final String FS_SECONDARY_GRADIENT = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec4 u_Color;\n"
            + "uniform float u_OpacityFrom;\n"
            + "uniform float u_OpacityTo;\n"
            + "varying vec2 v_Pos;\n"
            + "void main() {\n"
            + "    float t = clamp((v_Pos.y + 1.0) * 0.5, 0.0, 1.0);\n"
            + "    float a = u_Color.a * u_Opacity * mix(u_OpacityFrom, u_OpacityTo, t);\n"
            + "    gl_FragColor = vec4(u_Color.rgb * a, a);\n"
            + "}\n";

    /**
     * An arc band between the radii u_Radii, from angle u_Angles.x to u_Angles.y (degrees): the
     * first u_Factor of it in u_ColorFg, the rest in u_ColorBg.
     */
    private static final String FS_CURVED_PROGRESS = ""
            + "precision mediump float;\n"
            + "uniform float u_Opacity;\n"
            + "uniform vec4 u_ColorFg;\n"
            + "uniform vec4 u_ColorBg;\n"
            + "uniform vec2 u_Radii;\n"
            + "uniform vec2 u_Angles;\n"
            + "uniform float u_Factor;\n"
            + "varying vec2 v_Pos;\n"
            + "void main() {\n"
            + "    float r = length(v_Pos);\n"
            + "    if (r < u_Radii.x || r > u_Radii.y) discard;\n"
            + "    float a = degrees(atan(v_Pos.y, v_Pos.x));\n"
            + "    if (a < u_Angles.x) a += 360.0;\n"
            + "    float t = (a - u_Angles.x) / (u_Angles.y - u_Angles.x);\n"
            + "    if (t < 0.0 || t > 1.0) discard;\n"
            + "    vec4 c = t <= u_Factor ? u_ColorFg : u_ColorBg;\n"
            + "    gl_FragColor = vec4(c.rgb, c.a * u_Opacity);\n"
            + "}\n";

    /**
     * The crop of u_ShapeChange (source w/h, crop w/h, corner width, corner height, in units of
     * the source height): 1 inside the centred crop, 0 outside; no crop while the source ratio is 0.
     */
    private static final String CROP = ""
            + "uniform vec4 u_ShapeChange;\n"
            + "float crop(vec2 uv) {\n"
            + "    if (u_ShapeChange.x <= 0.0) return 1.0;\n"
            + "    vec2 size = vec2(u_ShapeChange.x, 1.0);\n"
            + "    if (u_ShapeChange.y > u_ShapeChange.x) size.y = size.x / u_ShapeChange.y;\n"
            + "    if (u_ShapeChange.y < u_ShapeChange.x) size.x = size.y * u_ShapeChange.y;\n"
            + "    vec2 p = abs((uv - 0.5) * vec2(u_ShapeChange.x, 1.0));\n"
            + "    if (any(greaterThan(p, size * 0.5))) return 0.0;\n"
            + "    vec2 r = u_ShapeChange.zw * 0.5;\n"
            + "    if (r.x <= 0.0 || r.y <= 0.0) return 1.0;\n"
            + "    return length(max(p - (size * 0.5 - r), 0.0) / r) <= 1.0 ? 1.0 : 0.0;\n"
            + "}\n";

    /**
     * A bitmap (premultiplied) over u_ColorBg, cropped; with u_Mask the bitmap's shape is filled
     * with u_ColorBg, with u_ColorChange its colours turn grey.
     */
    private static final String FS_BITMAP = ""
            + "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform float u_Opacity;\n"
            + "uniform int u_Mask;\n"
            + "uniform int u_ColorChange;\n"
            + "uniform vec4 u_ColorBg;\n"
            + "varying vec2 v_TexCoord;\n"
            + CROP
            + "void main() {\n"
            + "    vec4 c = texture2D(u_Texture, v_TexCoord);\n"
            + "    if (u_ColorChange == 1) c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));\n"
            + "    c = u_Mask == 1 ? u_ColorBg * c.a : c + u_ColorBg * (1.0 - c.a);\n"
            + "    gl_FragColor = c * (u_Opacity * crop(v_TexCoord));\n"
            + "}\n";

    /**
     * An off-screen render, darkened and cropped; u_Mask 1 fades it in from the left and 2 out
     * towards the bottom, between u_OpacityTo (clear) and u_OpacityFrom (opaque), as fractions.
     */
    private static final String FS_BITMAP_OFFSCREEN = ""
            + "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform float u_Opacity;\n"
            + "uniform int u_Mask;\n"
            + "uniform float u_OpacityFrom;\n"
            + "uniform float u_OpacityTo;\n"
            + "uniform float u_Darkness;\n"
            + "varying vec2 v_TexCoord;\n"
            + CROP
            + "float ramp(float pos) {\n"
            + "    if (u_OpacityFrom == u_OpacityTo) return step(u_OpacityTo, pos);\n"
            + "    return clamp((pos - u_OpacityTo) / (u_OpacityFrom - u_OpacityTo), 0.0, 1.0);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(u_Texture, v_TexCoord);\n"
            + "    c.rgb *= u_Darkness;\n"
            + "    float m = 1.0;\n"
            + "    if (u_Mask == 1) m = ramp(v_TexCoord.x);\n"
            + "    if (u_Mask == 2) m = ramp(1.0 - v_TexCoord.y);\n"
            + "    gl_FragColor = c * (m * u_Opacity * crop(v_TexCoord));\n"
            + "}\n";

    /** A separable gaussian blur of an off-screen render along u_Direction, u_Size a texel. */
    private static final String VS_BLUR = ""
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    v_TexCoord = a_TexCoord;\n"
            + "    gl_Position = a_Position;\n"
            + "}\n";

    private static final String FS_BLUR = ""
            + "precision mediump float;\n"
            + "uniform sampler2D u_Texture;\n"
            + "uniform vec2 u_Direction;\n"
            + "uniform vec2 u_Size;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    vec2 offset = u_Direction * u_Size;\n"
            + "    vec4 c = texture2D(u_Texture, v_TexCoord) * 0.227027;\n"
            + "    c += texture2D(u_Texture, v_TexCoord + offset * 1.384615) * 0.316216;\n"
            + "    c += texture2D(u_Texture, v_TexCoord - offset * 1.384615) * 0.316216;\n"
            + "    c += texture2D(u_Texture, v_TexCoord + offset * 3.230769) * 0.070270;\n"
            + "    c += texture2D(u_Texture, v_TexCoord - offset * 3.230769) * 0.070270;\n"
            + "    gl_FragColor = c;\n"
            + "}\n";

    /**
     * The filter look-up: the looks lie side by side in u_LookupTable, each a 512 square of 8x8
     * tiles of 64x64 (red across a tile, green down it, blue from tile to tile).
     */
    private static final String LOOKUP = ""
            + "uniform sampler2D u_LookupTable;\n"
            + "uniform float u_LooksCount;\n"
            + "uniform float u_LookIndex;\n"
            + "uniform float u_LookIsGrayscale;\n"
            + "vec2 lutCoord(float tile, vec2 rg) {\n"
            + "    vec2 cell = vec2(mod(tile, 8.0), floor(tile / 8.0));\n"
            + "    vec2 uv = cell * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * rg;\n"
            + "    return vec2((u_LookIndex + uv.x) / u_LooksCount, uv.y);\n"
            + "}\n"
            + "vec3 lookup(vec3 color) {\n"
            + "    if (u_LookIsGrayscale > 0.5) color = vec3(dot(color, vec3(0.299, 0.587, 0.114)));\n"
            + "    float blue = clamp(color.b, 0.0, 1.0) * 63.0;\n"
            + "    vec3 low = texture2D(u_LookupTable, lutCoord(floor(blue), color.rg)).rgb;\n"
            + "    vec3 high = texture2D(u_LookupTable, lutCoord(ceil(blue), color.rg)).rgb;\n"
            + "    return mix(low, high, fract(blue));\n"
            + "}\n";

    private static final String FS_PREVIEW_HEAD = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_Texture;\n"
            + "uniform float u_Alpha;\n"
            + "varying vec2 v_TexCoord;\n";

    /** The camera preview, opaque but for u_Alpha, premultiplied. */
    private static final String FS_PREVIEW = FS_PREVIEW_HEAD
            + "void main() {\n"
            + "    gl_FragColor = vec4(texture2D(u_Texture, v_TexCoord).rgb * u_Alpha, u_Alpha);\n"
            + "}\n";

    private static final String FS_PREVIEW_FILTER = FS_PREVIEW_HEAD
            + LOOKUP
            + "void main() {\n"
            + "    vec3 c = lookup(texture2D(u_Texture, v_TexCoord).rgb);\n"
            + "    gl_FragColor = vec4(c * u_Alpha, u_Alpha);\n"
            + "}\n";

    /** The preview on a strip whose u runs past 0..1 and wraps round, as a panorama does. */
    private static final String VS_PREVIEW_WRAP = VS_TEXTURE;

    private static final String FS_PREVIEW_WRAP = FS_PREVIEW_HEAD
            + "uniform mat4 u_STMatrix;\n"
            + "void main() {\n"
            + "    vec2 uv = (u_STMatrix * vec4(fract(v_TexCoord.x), v_TexCoord.y, 0.0, 1.0)).xy;\n"
            + "    gl_FragColor = vec4(texture2D(u_Texture, uv).rgb * u_Alpha, u_Alpha);\n"
            + "}\n";

    /**
     * The preview on the inside of a sphere: u_SphereMVPMatrix projects the sphere onto a -1..1
     * quad, which u_MVPMatrix places on the screen.
     */
    private static final String VS_PREVIEW_SPHERE = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "uniform mat4 u_SphereMVPMatrix;\n"
            + "uniform mat4 u_STMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "    vec4 p = u_SphereMVPMatrix * a_Position;\n"
            + "    v_TexCoord = (u_STMatrix * vec4(a_TexCoord, 0.0, 1.0)).xy;\n"
            + "    gl_Position = u_MVPMatrix * vec4(p.xy / p.w, 0.0, 1.0);\n"
            + "}\n";

    /** A YUV frame: Y in a luminance texture, V and U in a luminance-alpha one. */
    private static final String FS_YUV_HEAD = ""
            + "precision mediump float;\n"
            + "uniform sampler2D u_YTexture;\n"
            + "uniform sampler2D u_UVTexture;\n"
            + "uniform float u_Opacity;\n"
            + "varying vec2 v_TexCoord;\n"
            + "vec3 rgb() {\n"
            + "    float y = texture2D(u_YTexture, v_TexCoord).r;\n"
            + "    vec4 vu = texture2D(u_UVTexture, v_TexCoord) - 0.5;\n"
            + "    return clamp(vec3(y + 1.402 * vu.r, y - 0.344136 * vu.a - 0.714136 * vu.r,\n"
            + "            y + 1.772 * vu.a), 0.0, 1.0);\n"
            + "}\n";

    private static final String FS_YUV = FS_YUV_HEAD
            + "void main() {\n"
            + "    gl_FragColor = vec4(rgb() * u_Opacity, u_Opacity);\n"
            + "}\n";

    private static final String FS_YUV_FILTER = FS_YUV_HEAD
            + LOOKUP
            + "void main() {\n"
            + "    gl_FragColor = vec4(lookup(rgb()) * u_Opacity, u_Opacity);\n"
            + "}\n";

    // </editor-fold>

    /** The programs, each with its vertex and fragment sources. */
    public enum Shaders {
        /** Lines and outlines in one colour. */
        FRAME_1(VS_POSITION, FS_COLOR),
        /** Shapes with a colour a vertex. */
        FRAME_2(VS_POSITION_COLOR, FS_VERTEX_COLOR),
        CIRCLE(VS_POSITION_COLOR, FS_CIRCLE),
        CIRCLE_SMOOTH(VS_POSITION_COLOR, FS_CIRCLE_SMOOTH),
        RECTANGLE_SMOOTH(VS_POSITION, FS_RECTANGLE_SMOOTH),
        ROUNDED_RECT(VS_POSITION_COLOR, FS_ROUNDED_RECT),
        EXCLUSION_RECT(VS_POSITION_COLOR, FS_EXCLUSION_RECT),
        GRADIENT(VS_POSITION, FS_GRADIENT),
        SECONDARY_GRADIENT(VS_POSITION, FS_SECONDARY_GRADIENT),
        CURVED_PROGRESS(VS_POSITION, FS_CURVED_PROGRESS),
        /** Bitmaps, text and the atlas sprites. */
        BITMAP(VS_TEXTURE, FS_BITMAP),
        BITMAP_OFFSCREEN(VS_TEXTURE, FS_BITMAP_OFFSCREEN),
        RGB_BLUR(VS_BLUR, FS_BLUR),
        CAMERA_PREVIEW(VS_PREVIEW, FS_PREVIEW),
        CAMERA_PREVIEW_FILTER(VS_PREVIEW, FS_PREVIEW_FILTER),
        CAMERA_PREVIEW_WRAP(VS_PREVIEW_WRAP, FS_PREVIEW_WRAP),
        CAMERA_PREVIEW_SPHERE(VS_PREVIEW_SPHERE, FS_PREVIEW),
        YUV(VS_TEXTURE, FS_YUV),
        YUV_FILTER(VS_TEXTURE, FS_YUV_FILTER);

        final String mVertexSource;
        final String mFragmentSource;

        Shaders(String vertexSource, String fragmentSource) {
            mVertexSource = vertexSource;
            mFragmentSource = fragmentSource;
        }
    }

    private final EnumMap<Shaders, Shader> mShaders = new EnumMap<>(Shaders.class);
    private volatile boolean mLoaded;

    /** Builds every program in the current context. */
    public synchronized void loadShaders() {
        for (Shaders type : Shaders.values()) {
            if (!mShaders.containsKey(type)) {
                Shader shader = new Shader(type);
                if (!shader.load()) {
                    Log.e(TAG, "Shader " + type + " is not available");
                }
                mShaders.put(type, shader);
            }
        }
        mLoaded = true;
        if (Util.DEBUG) Log.d(TAG, "loadShaders: " + mShaders.size());
    }

    /** Deletes every program, as the context goes. */
    public synchronized void clearShaders() {
        mLoaded = false;
        for (Shader shader : mShaders.values()) {
            shader.release();
        }
        mShaders.clear();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** @return the program of the given type, built now if it was not yet */
    public synchronized Shader getShader(Shaders type) {
        Shader shader = mShaders.get(type);
        if (shader == null) {
            shader = new Shader(type);
            shader.load();
            mShaders.put(type, shader);
        }
        return shader;
    }
}
