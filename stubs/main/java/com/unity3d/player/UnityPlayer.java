/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It is a plain view with the
 * GL callbacks that ENDUnityPlayer overrides, and UnitySendMessage logs each message and keeps
 * them in order, where the host stand-in and the tests read them.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer extends FrameLayout
{
    /** Every message sent to Unity, in order, as {object, method, message}. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(ContextWrapper context)
    {
        super(context);
    }

    public View getView()
    {
        return this;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
    }

    public void onDrawFrame(GL10 gl)
    {
    }

    public static void UnitySendMessage(String object, String method, String message)
    {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        MESSAGES.add(new String[] {object, method, message});
    }
}
