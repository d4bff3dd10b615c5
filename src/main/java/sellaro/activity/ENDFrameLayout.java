/*
 * Builds a frame that stacks the Unity player's view, filling the parent, with the camera feed
 * view added after it, so the feed is drawn above the Unity view.
 */
package sellaro.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import sellaro.camera.ENDCamFeed;

public class ENDFrameLayout extends FrameLayout
{
	private static final String LOG_TAG = "ENDFrameLayout";
	protected UnityPlayer _unity;
	
	public ENDFrameLayout(Context context, UnityPlayer player) 
	{
		super(context);
		_unity = player;
		
		LayoutParams lpUnity = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(_unity.getView(), lpUnity);
		addView(ENDCamFeed.getCamera());
		// The layout itself takes focus only when no child wants it.
		setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
	}
	
	/**
	 * Replaces ViewGroup.clearChildFocus with a log line only; super is not called.
	 */
	public void clearChildFocus(View child)
	{
		Log.d(LOG_TAG, "Child view gave up focus - " + child.toString());
	}
}
