package sellaro.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import sellaro.activity.ENDCamActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Camera preview surface that opens the camera when the surface is created, sizes the preview when
 * it changes and releases it when destroyed. It also saves photos and videos under the public
 * Pictures or Movies directory, in a SpheroCam folder.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String LOG_TAG = "CameraPreview";

    /**
     * This is static and set by every constructor, so the last instance built wins. The static
     * getExternalStorageMediaFile relies on it for its toast, so an instance must exist first.
     */
    private static ENDCamActivity _main = null;
    private Camera camera = null;

    private MediaRecorder _recorder;
    /**
     * The three flags are volatile so callers on other threads see changes. _starting and
     * _stopping block a new toggle while a transition is in progress.
     */
    volatile boolean _recording = false;
    volatile boolean _starting = false;
    volatile boolean _stopping = false;
    private String _last_video_path = "";

    /**
     * Minimum gap in milliseconds between accepted photo taps.
     */
    private static final int sTimeClickInterval = 2000;
    private long _lastPhotoTime = 0;

    public CameraPreview(Activity main)
    {
        super(main);
        _main = (ENDCamActivity)main;

        // Older Android versions need the push-buffers type for a camera preview surface.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(this);
        setZOrderMediaOverlay(false);
        setZOrderOnTop(false);

        setFocusable(false);
    }

    @SuppressWarnings("deprecation")
    public void surfaceCreated(SurfaceHolder surf)
    {
        Log.d(LOG_TAG, "cam surface created, opening camera");
        // A single recorder is made here and reused while the surface lives; toggleVideo resets it before each recording.
        _recorder = new MediaRecorder();
        try
        {
            // Opens the default back-facing camera. On failure the field stays null and the other
            // methods skip camera work.
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            Log.e(LOG_TAG, "camera connection for surface couldn't be created", e);
        }
    }

    public void surfaceChanged(SurfaceHolder surf, int format, int width, int height)
    {
        Log.d(LOG_TAG, "cam surface changed, initializing camera, starting preview");
        if (camera != null)
        {
            // If this throws, the camera has already been released and nulled, and startPreview
            // below is not reached.
            initializeCamera(surf, width, height);
            camera.startPreview();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        Log.d(LOG_TAG, "cam surface attachedToWindow");
        super.onAttachedToWindow();
    }

    public void changeVisibility(final int newVis)
    {
        if(camera!=null)
        {
            // The switch works on this local copy, so it keeps the same instance even if the field
            // changes.
            final Camera camToStop = camera;

            switch ( newVis )
            {
                case View.VISIBLE:  camToStop.startPreview();
                                    break;
                case View.INVISIBLE:
                case View.GONE:     camToStop.stopPreview();
                                    break;
                default:            break;
            }
        }
        // The camera preview is started or stopped on the calling thread, but the view change is
        // posted to the UI thread.
        _main.runOnUiThread(
        new Runnable()
        {
            public void run()
            {
                _main.setCamVisibility(newVis);
            }
        });
    }

    public void takePicture()
    {
        Log.d(LOG_TAG,"takePicture hit, camera = "+camera);

        if(camera!=null)
        {
            long time = System.currentTimeMillis();
            //only accept the click if it wasn't in the time interval after the last time
            //this is to prevent double-snapping by accident and also to give us time to
            //save the last photo to a file and prestart preview
            if(time > _lastPhotoTime + sTimeClickInterval)
            {
                Camera.ShutterCallback shutter_callback = new Camera.ShutterCallback()
                {
                    public void onShutter()
                    {
                        //this is where you could add a sound to be played or something visual to be flashed to bring attention to the user that a photo was taken just after
                    }
                };

                Camera.PictureCallback jpeg_callback = new Camera.PictureCallback()
                {
                    // The preview stops once a picture is taken, so it has to be restarted here.
                    // The camera parameter shadows the field.
                    public void onPictureTaken(final byte[] bytes, final Camera camera)
                    {
                        String file_name = getTimestampedFileName() + ".jpg";
                        saveBytesToFile(bytes, file_name, Environment.DIRECTORY_PICTURES);

                        //restart preview at the end of the command queue
                        CameraPreview.this.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        camera.startPreview();
                                    }
                                });
                    }
                };

                try
                {
                    // No raw callback is passed; only the JPEG data is saved.
                    camera.takePicture(shutter_callback, null, jpeg_callback);
                }
                catch(RuntimeException e)
                {
                    Log.e(LOG_TAG, "Take picture failed. The user likely clicked twice very fast.");
                }
                // This is recorded even when takePicture threw, so a failed attempt also blocks
                // taps for the next 2000 ms.
                _lastPhotoTime = time;
            }
        }
    }

    private String getTimestampedFileName()
    {
        Date now = new Date();
        // Captures in the same second get the same name, and a later save overwrites the earlier
        // file. For photos the 2000 ms gap prevents this.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(now);
        Log.d(LOG_TAG, "Creating timestamp from date="+now+", timestamp="+timestamp);
        return "Sphero_" + timestamp;
    }

    /**
     * Does nothing if no target file could be resolved. Failures are only logged and are not
     * reported to the caller.
     */
    private void saveBytesToFile(byte[] bytes, String filename, String subdiretory_type)
    {
        File file = getExternalStorageMediaFile(getContext(), filename, subdiretory_type);

        if(file != null)
        {
            FileOutputStream os = null;

            try
            {
                os = new FileOutputStream(file);
                os.write(bytes);
                os.close();

                //tell the media scanner about the new photo so that it is immediately available to the user
                MediaScannerConnection.scanFile(getContext(), new String[] { file.toString() }, null, null);
            }
            catch (FileNotFoundException e)
            {
                Log.e(LOG_TAG, "Couldn't save " + filename + ", file not found while opening output stream.", e);
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Couldn't save file, " + filename + ", IOException while writing or closing.", e);
                // A failed write still closes the stream, so its file handle isn't kept.
                try
                {
                    os.close();
                }
                catch (IOException closing)
                {
                }
            }
        }
    }

    /**
     * Returns null when external storage is not mounted or the SpheroCam directory can't be
     * created. Otherwise returns the file path inside it.
     */
    public static File getExternalStorageMediaFile(Context context, String filename, String type)
    {
        File file = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Log.d(LOG_TAG, "External storage available. Fetching external storage path.");

            File path = new File(Environment.getExternalStoragePublicDirectory(type), "SpheroCam"); //location on the sdcard
            if (!path.exists() && !path.mkdirs())
            {
                Log.e(LOG_TAG, "Couldn't create directory for saving media.");
            }

            // This rechecks existence, so a failed mkdirs yields null instead of a file in a
            // missing directory.
            if(path.exists())
                file = new File(path.getPath() + File.separator + filename);
        }
        else
        {
            //inform the user that they require an sdcard for storage
            _main.runOnUiThread(
                    new Runnable()
                    {
                        public void run()
                        {
                            Toast toast = Toast.makeText(_main, "No external storage/SD card detected. Please install an SD card to save pictures or video.", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });

            Log.d(LOG_TAG, "External storage not available.");
        }

        return file;
    }

    private void initializeCamera(SurfaceHolder holder, int w, int h)
    {
        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e)
        {
            // The camera is released and nulled before rethrowing, so later callbacks skip it.
            camera.release();
            camera = null;

            throw new RuntimeException("Couldn't set the camera preview holder", e);
        }
        setOptimalPreviewSize(w, h);
    }

    /**
     * Returns the accepted size, or null when the 176x144 fallback was used. Throws if even that
     * is rejected.
     */
    private Camera.Size setOptimalPreviewSize(int w, int h)
    {
        //choose the most pixel-optimal preview size
        Camera.Parameters camera_params = camera.getParameters();
        List<Camera.Size> sizes = camera_params.getSupportedPreviewSizes();
        Camera.Size size = null;

        //keep picking the best size, dropping any size the camera rejects, until one is accepted or none remain
        while(!sizes.isEmpty() && size == null)
        {
            size = getOptimalPreviewSize(sizes, w, h, true, true);
            if(size != null)
            {
                camera_params.setPreviewSize(size.width, size.height);
                try
                {
                    camera.setParameters(camera_params);
                }
                catch (RuntimeException e)
                {
                    Log.e(LOG_TAG, "Failed to set preview size: " + size.width + "x" + size.height + ". Trying again.");

                    //remove this size from the list and try and find a size again
                    sizes.remove(size);
                    size = null;
                }
            }
        }

        if(size!=null)
        {
            Log.d(LOG_TAG, "Using camera preview size " + size.width + "x" + size.height);
        }
        else
        {
            Log.e(LOG_TAG, "Couldn't find camera preview size. Setting to 176x144 as resort.");

            camera_params.setPreviewSize(176, 144);
            try
            {
                camera.setParameters(camera_params);
            }
            catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "Couldn't set any preview size.");
                throw new RuntimeException("Couldn't set a camera preview size.", e);
            }
        }

        return size;
    }

    /**
     * Picks the size whose height is closest to h among the sizes passing the enabled filters.
     * Filters are relaxed in order: both, then aspect only, then none. Starting with only
     * check_size has no fallback.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, boolean check_aspect, boolean check_size)
    {
        if (sizes == null)
        {
            return null;
        }

        double aspect_tolerance = 0.10;
        double size_tolerance = 0.25; //the preview size must be within X% of the surface size to be chosen

        // Example: for 800x480 the target is 1.667. A 640x480 size has ratio 1.333, off by 0.33,
        // and is rejected.
        double target_ratio = (double) w / h;

        Camera.Size ret = null;
        double min_diff = Double.MAX_VALUE;
        int target_height = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes)
        {
            if(check_aspect)
            {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - target_ratio) > aspect_tolerance)
                {
                    continue;
                }
            }

            if(check_size)
            {
                double surface_area = w*h;
                double size_area = size.width*size.height;
                // Example: an 800x480 surface has area 384000; a 640x360 size has area 230400. The
                // ratio is 1.667, off by 0.667, which is more than 0.25, so it is rejected.
                double pre_ratio = surface_area/size_area;
                double size_ratio = Math.abs( 1.0 - pre_ratio);
                if(size_ratio > size_tolerance)
                {
                    continue;
                }
            }

            // The comparison is strict, so on equal height distance the earlier size in the list
            // wins.
            if (Math.abs(size.height - target_height) < min_diff)
            {
                ret = size;
                min_diff = Math.abs(size.height - target_height);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (ret == null)
        {
            if(check_aspect && check_size) //check only aspect
            {
                ret = getOptimalPreviewSize(sizes, w, h, true, false);
            }
            else if(check_aspect) //check neither
            {
                ret = getOptimalPreviewSize(sizes, w, h, false, false);
            }
        }
        return ret;
    }

    public void surfaceDestroyed(SurfaceHolder surf)
    {
        Log.d(LOG_TAG,"surface destroyed, stopping preview");
        try
        {
            // A running recording is stopped first, while the camera is still held.
            if(_recorder!=null)
            {
                _stopRecording();
                _recording = false;
                _recorder.release();
                _recorder = null;
            }
            if(camera!=null)
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        catch(NullPointerException e)
        {
            Log.e(LOG_TAG, "Failed to close camera. Probably caused by runtime exception opening camera.", e);
        }
    }

    public boolean toggleVideo() throws IOException
    {
        if(_recording)
        {
            boolean stopped = _stopRecording();
            _recording = false;
            return stopped;
        }
        else if(!_starting && !_stopping && !_recording)
        {
            String filename = getTimestampedFileName() + ".mp4";
            File file = getExternalStorageMediaFile(getContext(), filename, Environment.DIRECTORY_MOVIES);

            if(file != null)
            {
                _starting = true;

                try
                {
                    //make sure the recorder is in a reset state
                    _recorder.reset();
                    //initialize the recorder and its various states and parameters
                    _initRecorder(file);
                    //attach the preview surface and prepare the recorder
                    _prepareRecorder();
                    //actually start recording
                    _recorder.start();
                }
                catch (IOException | RuntimeException e)
                {
                    // A recording that fails to start gives the camera back, and the next toggle may try again.
                    _starting = false;
                    if(camera != null)
                        camera.lock();
                    throw e;
                }

                _last_video_path = file.getPath();
                _recording = true;
                _starting = false;

                return true;
            }
        }

        return false;
    }

    /**
     * Acts only while recording and not already starting or stopping. An IllegalStateException
     * from stop still counts as stopped.
     */
    private boolean _stopRecording()
    {
        if(!_starting && !_stopping && _recording)
        {
            try
            {
                _stopping = true;

                _recorder.stop();

                //now that we're done with the video, scan it in as well
                if(_last_video_path != null && !_last_video_path.equals(""))
                    MediaScannerConnection.scanFile(getContext(), new String[]{_last_video_path}, null, null);

                //grab the lock back so that the camera can continue normal operations
                camera.lock();

                _stopping = false;
                return true;
            }
            catch (IllegalStateException e)
            {
                Log.e(LOG_TAG, "Failed to stop recording. IllegalStateException. Probably not actually recording.", e);
                _stopping = false;
                return true;
            }
            catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "Failed to stop recording. User may have clicked too fast.", e);
            }

        }
        _stopping = false;
        return false;
    }

    /**
     * Turns an IllegalStateException into an IOException, so toggleVideo's callers handle a single
     * exception type.
     */
    private void _prepareRecorder() throws IOException
    {
        try
        {
            _recorder.setPreviewDisplay(this.getHolder().getSurface());
            _recorder.prepare();
        }
        catch (IllegalStateException e)
        {
            throw new IOException("Failed to prepare recorder. IllegalStateException.");
        }
    }

    private void _initRecorder(File file)
    {
        // The camera must be unlocked before MediaRecorder can take it. _stopRecording locks it
        // again.
        camera.unlock();

        _recorder.setCamera(camera);
        _recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        _recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The profile must follow the source setters. It sets the format and encoders; the later
        // frame rate overrides the profile's rate.
        CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        _recorder.setProfile(cpHigh);

        //stops recording after 50 sec
        _recorder.setMaxDuration(50000);
        //stop after the file reaches 5MB
        _recorder.setMaxFileSize(1024*5120);
        //15fps
        _recorder.setVideoFrameRate(15);
        _recorder.setOutputFile(file.getPath());
    }
}
