/*
 * Provides a test double for iRenderer, built as a dynamic proxy whose handler answers each call
 * by its method name. Calls to dispatch events are appended to mDispatched. GL-thread work is
 * posted to the main looper. Sizes, density and offsets are fixed. The shader factory and VBO
 * manager are single shared instances, and brightness reads back the last value set. hashCode and
 * equals use identity. Any other method gets a zero, false or null answer according to its return
 * type. Tests reach the fields directly, since they are package-private.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The GL surface's side of iRenderer for tests: a 1080x1920 mdpi surface whose GL thread is the
 * main looper, with the shaders and VBOs of the app; the triggers dispatched and the screen
 * brightness set are kept.
 */
final class FakeRenderer {
    /**
     * Triggers in the order dispatchEvent received them; nothing removes them.
     */
    final List<Trigger> mDispatched = new ArrayList<>();
    /**
     * One factory and one manager serve every call, so repeated getters return the same objects.
     */
    final ShaderFactory mShaderFactory = new ShaderFactory();
    final VboManager mVboManager = new VboManager();
    /** The window's brightness: at first the system's own (-1). */
    volatile float mBrightness = -1f;
    /**
     * Cases match on the method name alone, so overloads that share a name get the same answer.
     */
    final iRenderer mRenderer = (iRenderer) Proxy.newProxyInstance(
            FakeRenderer.class.getClassLoader(), new Class<?>[] {iRenderer.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "dispatchEvent":
                        mDispatched.add((Trigger) args[0]);
                        // Each dispatched trigger is recorded and the caller gets true.
                        return true;
                    case "runOnGlThread":
                    // Both method names post their Runnable alike; each runs only when the main
                    // looper is drained.
                    case "runOnGlThreadMonitor":
                        // As the surface does, the work runs later, on the looper.
                        new Handler(Looper.getMainLooper()).post((Runnable) args[0]);
                        return null;
                    case "getSurfaceDensity":
                        // Density 1 goes with the mdpi scale below; surface and maximum size are
                        // both 1080 by 1920.
                        return 1f;
                    case "getSurfaceDpi":
                        return ResourceTexture.DPI.MDPI_SCALE;
                    case "getSurfaceSize":
                    case "getMaxSurfaceSize":
                        return new Point(1080, 1920);
                    case "getNavBarSize":
                    case "getTsbOffsetBasedOnOrientation":
                        return new PointF();
                    case "getOneNavBarOffsetBasedOnOrientation":
                        return new Point();
                    case "getShaderFactory":
                        return mShaderFactory;
                    case "getShader":
                        // The shader comes from the shared factory, for the Shaders value passed
                        // in.
                        return mShaderFactory.getShader((ShaderFactory.Shaders) args[0]);
                    case "getVboManager":
                        return mVboManager;
                    case "getScreenBrightness":
                        return mBrightness;
                    case "setScreenBrightness":
                        // Unboxes the Float argument; getScreenBrightness then returns it, and
                        // volatile makes the write visible to reads on other threads.
                        mBrightness = (Float) args[0];
                        return null;
                    // Without these two cases, hashCode would get 0 and equals false from the
                    // default branch, so the proxy would not equal even itself.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        // boolean, int, float and double returns get a zero value, since returning
                        // null for a primitive return type fails at unboxing; other types get
                        // null.
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return false;
                        if (type == int.class) return 0;
                        if (type == float.class) return 0f;
                        if (type == double.class) return 0d;
                        return null;
                }
            });
}
