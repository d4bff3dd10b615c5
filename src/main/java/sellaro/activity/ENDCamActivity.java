package sellaro.activity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import sellaro.camera.ENDCamFeed;

/**
 * The activity that hosts the Unity view with the phone camera's preview laid over it, and that
 * starts the robot bridge to Unity.
 */
public class ENDCamActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new ENDUnityPlayer(this);
        ENDCamFeed.createCam(this);
        setContentView(new ENDFrameLayout(this, mUnityPlayer));
        DeviceMessengerUnity.startListening(this);
    }

    /**
     * Shows or hides the camera preview (View.VISIBLE, INVISIBLE or GONE).
     */
    public void setCamVisibility(int visibility)
    {
        ENDCamFeed.getCamera().setVisibility(visibility);
    }
}
