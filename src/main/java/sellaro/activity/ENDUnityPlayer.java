/*
 * A UnityPlayer that sets the GL clear color to fully transparent black, both when the surface is
 * created and before each frame is drawn.
 */
package sellaro.activity;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ENDUnityPlayer extends UnityPlayer
{

	public ENDUnityPlayer(ContextWrapper context) 
	{
		super(context);
	}
	
	/**
	 * Adds nothing, only delegates to UnityPlayer.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		super.onSurfaceChanged(gl, w, h);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		super.onSurfaceCreated(gl, config);
		gl.glClearColor( 0.f, 0.f, 0.f, 0.f /*transparent*/);    // clear color
	}
	
	public void onDrawFrame(GL10 gl)
	{
		// This is set again on every frame, ahead of Unity's own drawing, so the clear color does
		// not rely only on the value set at creation.
		gl.glClearColor( 0.f, 0.f, 0.f, 0.f /*transparent*/);    // clear color
		super.onDrawFrame(gl);
	}
}
