/*
 * Holds device facts in static fields that FilterData rules are matched against. initialize fills
 * them once. Manufacturer, model and API level come from Build, while the GPU name needs a
 * short-lived EGL display, pbuffer surface and OpenGL ES 2 context made current on the calling
 * thread. Until initialize runs, the getters return "" and 0.
 */
package com.beltatia.graphics;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

/**
 * What the rule files are matched against: the device's manufacturer, model and API level, and the
 * name of its GPU as an offscreen OpenGL ES context reports it.
 */
public final class SystemInfo
{
    private static String _deviceManufacturer = "";
    private static String _deviceModel = "";
    private static String _graphicsDeviceName = "";
    private static int _apiLevel = 0;

    private SystemInfo()
    {
    }

    public static void initialize()
    {
        _deviceManufacturer = Build.MANUFACTURER;
        _deviceModel = Build.MODEL;
        _apiLevel = Build.VERSION.SDK_INT;
        _graphicsDeviceName = queryRendererName();
    }

    public static String deviceManufacturer()
    {
        return _deviceManufacturer;
    }

    public static String deviceModel()
    {
        return _deviceModel;
    }

    public static String graphicsDeviceName()
    {
        return _graphicsDeviceName;
    }

    public static int apiLevel()
    {
        return _apiLevel;
    }

    // GL_RENDERER of a 1x1 pbuffer context; "" where EGL gives no context or no name.
    private static String queryRendererName()
    {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1]. If
        // it fails, nothing was initialized, so the method returns before eglTerminate.
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
            return "";

        String renderer = null;
        // Asks for a config that can render OpenGL ES 2 and back a pbuffer surface; EGL_NONE ends
        // the attribute list.
        int[] configAttributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Only one config is requested. configCount[0] is 0 when none fits, and then no context is
        // tried.
        if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) && configCount[0] > 0)
        {
            int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
            int[] surfaceAttributes = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
            // glGetString needs a context current on this thread, which is why a 1x1 pbuffer is
            // created and bound.
            if (context != null && surface != null && EGL14.eglMakeCurrent(display, surface, surface, context))
            {
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                // Unbinds before destroying, so the context and surface are no longer current when
                // they are freed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (surface != null)
                EGL14.eglDestroySurface(display, surface);
            if (context != null)
                EGL14.eglDestroyContext(display, context);
        }
        // Reached on every path after a successful eglInitialize, so each initialize is paired
        // with a terminate.
        EGL14.eglTerminate(display);
        return renderer == null ? "" : renderer;
    }
}
