/*
 * Static access point to one shared CameraPreview: createCam builds it from an activity, and the
 * other calls forward to it, doing nothing until createCam has run. toggleVideo logs an
 * IOException but lets a runtime exception reach the caller.
 */
package sellaro.camera;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.io.IOException;

public class ENDCamFeed
{
    private static final String LOG_TAG = "ENDCamFeed";

    /**
     * Each createCam call replaces this shared view.
     */
    private static CameraPreview _camView = null;

    public static CameraPreview getCamera()
    {
        return _camView;
    }

    public static void createCam(Activity main)
    {
        Log.d("ENDCam", "startCamera hit");
        _camView = new CameraPreview(main);
    }

    public static void startCamera()
    {
        Log.d("ENDCam", "startCamera hit");
        if(_camView!=null)
            _camView.changeVisibility(View.VISIBLE);
    }

    /**
     * GONE stops the preview but keeps the camera open.
     */
    public static void endCamera()
    {
        Log.d("ENDCam", "endCamera hit");
        if (_camView!=null)
            _camView.changeVisibility(View.GONE);
    }

    public static void savePhoto()
    {
        Log.d("ENDCam", "savePhoto hit");
        if (_camView != null)
            _camView.takePicture();
    }

    public static void toggleVideo()
    {
        Log.d("ENDCam", "toggleVideo hit");
        if(_camView!=null)
        {
            try
            {
                // The boolean result is dropped, so callers can't tell whether recording started
                // or stopped.
                _camView.toggleVideo();
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Unable to toggle the video recording, possible benign error?", e);
            }
        }
    }
}
