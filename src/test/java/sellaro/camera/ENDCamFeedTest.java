/*
 * Exercises ENDCamFeed's preview view under Robolectric's camera, media recorder, storage and
 * toast shadows. The private fields camera and _recorder are read by reflection, so renaming them
 * breaks these tests. Storage state, camera info and camcorder profiles are set before the
 * activity launches. Saved files are checked for their name, their folder and a timestamp bounded
 * by the test's own clock.
 */
package sellaro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sellaro.activity.ENDCamActivity;
import sellaro.host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class ENDCamFeedTest {

    private static Camera camera() {
        return ReflectionHelpers.getField(ENDCamFeed.getCamera(), "camera");
    }

    private static ShadowMediaRecorder recorder() {
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(ENDCamFeed.getCamera(), "_recorder"));
    }

    /**
     * The app's own subfolder of the public Pictures or Movies directory.
     */
    private static File spheroCam(String type) {
        return new File(Environment.getExternalStoragePublicDirectory(type), "SpheroCam");
    }

    /** The name is Sphero_yyyyMMdd_HHmmss + ext, stamped at a time between from and now. */
    private static void assertStamped(String name, long from, String ext) throws Exception {
        // Escaping the dot makes .jpg match literally rather than any character.
        assertTrue(name, name.matches("Sphero_\\d{8}_\\d{6}" + ext.replace(".", "\\.")));
        // Skipping the seven-character prefix leaves the fifteen-character yyyyMMdd_HHmmss stamp.
        long stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(name.substring(7, 22)).getTime();
        // The stamp holds only whole seconds, so from is rounded down first: a from ending in
        // 12345 ms becomes 12000.
        assertTrue(name, stamp >= from - from % 1000 && stamp <= System.currentTimeMillis());
    }

    @Test
    public void endCameraStopsPreviewAndHidesViewAndStartCameraBringsThemBack() {
        UnityHost.launch();
        View view = ENDCamFeed.getCamera();
        ShadowCamera cam = shadowOf(camera());
        assertTrue(cam.isPreviewing());

        // The preview stops at once, but the view is hidden by a posted task, so the main looper
        // must idle before visibility is checked.
        ENDCamFeed.endCamera();
        assertFalse(cam.isPreviewing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());

        ENDCamFeed.startCamera();
        assertTrue(cam.isPreviewing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void savePhotoWritesStampedJpegAndIgnoresTapWithinTwoSeconds() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UnityHost.launch();
        long from = System.currentTimeMillis();

        ENDCamFeed.savePhoto();
        File[] saved = spheroCam(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertStamped(saved[0].getName(), from, ".jpg");

        // Deleting the first photo lets the test see that the second tap, made within two seconds,
        // writes nothing. The test relies on running well inside that window.
        assertTrue(saved[0].delete());
        ENDCamFeed.savePhoto();
        assertEquals(0, spheroCam(Environment.DIRECTORY_PICTURES).listFiles().length);
    }

    @Test
    public void toggleVideoStartsStampedRecordingThenStopsIt() throws Exception {
        canRecord();
        UnityHost.launch();
        assertTogglesARecording();
    }

    @Test
    public void aRecordingThatFailsToStartLeavesTheNextToggleFree() throws Exception {
        canRecordWithoutProfile();
        UnityHost.launch();
        try {
            // Without a QUALITY_HIGH profile the start throws NullPointerException, which the test
            // swallows.
            ENDCamFeed.toggleVideo();
        } catch (NullPointerException noProfile) {
        }
        // The failed start must not leave the recorder recording.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());

        // Adding the profile afterwards shows the failed attempt does not block the next toggle.
        canRecord();
        assertTogglesARecording();
    }

    /** Mounted storage, a back camera and its QUALITY_HIGH profile, as recording needs. */
    private static void canRecord() {
        canRecordWithoutProfile();
        // A profile for camera 0: 30 s, MPEG-4 with H.264 at 2 Mbit/s, 30 fps, 640x480, then AAC
        // at 96 kbit/s, 44.1 kHz, one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    private static void canRecordWithoutProfile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Registered as camera id 0, the same id the profile is added under.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The first toggle records a stamped .mp4 in Movies/SpheroCam with the camera, the second stops it. */
    private static void assertTogglesARecording() throws Exception {
        // The shadow is taken before toggling, so both states are read from the same recorder.
        ShadowMediaRecorder rec = recorder();
        long from = System.currentTimeMillis();

        ENDCamFeed.toggleVideo();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // The recorder must use the preview's own camera, not a second one.
        assertSame(camera(), rec.getCamera());
        File out = new File(rec.getOutputPath());
        assertEquals(spheroCam(Environment.DIRECTORY_MOVIES), out.getParentFile());
        assertStamped(out.getName(), from, ".mp4");

        ENDCamFeed.toggleVideo();
        // Stopping resets the recorder to its initial state rather than releasing it, and later
        // toggles record with it again.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, rec.getState());
    }

    @Test
    public void withoutExternalStorageNothingIsSavedAndTheUserIsTold() {
        // External storage is not set to mounted in this test.
        UnityHost.launch();

        ENDCamFeed.savePhoto();
        ENDCamFeed.toggleVideo();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(spheroCam(Environment.DIRECTORY_PICTURES).exists());
        assertFalse(spheroCam(Environment.DIRECTORY_MOVIES).exists());
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        // Each attempt shows one toast: the photo and the video each report the missing storage.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No external storage/SD card detected. Please install an SD card to save pictures or video.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surfaceCallbacksOpenTheCameraSizeThePreviewAndReleaseIt() throws Exception {
        canRecord();
        // Built directly, so the surface callbacks below are driven by hand.
        Robolectric.buildActivity(ENDCamActivity.class).setup();
        CameraPreview preview = ENDCamFeed.getCamera();
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();

        preview.surfaceCreated(holder);
        Camera cam = camera();
        assertNotNull(cam);

        // 640x480 surface: 720x480 has the height but not the aspect, 320x240 the aspect but not the size.
        setPreviewSizes(cam, 720, 480, 320, 240, 720, 540);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        // 720x540 has the same 4:3 shape as the 640x480 surface.
        assertEquals(cam.new Size(720, 540), cam.getParameters().getPreviewSize());
        // The preview is bound to the given holder and running again after the resize.
        assertSame(holder, shadowOf(cam).getPreviewDisplay());
        assertTrue(shadowOf(cam).isPreviewing());

        // None has both; the aspect-only rule picks 320x240 over 800x480, which only the height suits.
        setPreviewSizes(cam, 800, 480, 1280, 960, 320, 240);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        assertEquals(cam.new Size(320, 240), cam.getParameters().getPreviewSize());

        // Destroying the surface releases the camera and stops the preview.
        preview.surfaceDestroyed(holder);
        assertTrue(shadowOf(cam).isReleased());
        assertFalse(shadowOf(cam).isPreviewing());

        // Back from idle, it records again; gone while recording, it stops that recording with the camera held.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        assertTogglesARecording();
        // A third toggle starts a fresh recording, which the surface's destruction must stop and
        // release.
        ENDCamFeed.toggleVideo();
        ShadowMediaRecorder recording = recorder();
        cam = camera();
        preview.surfaceDestroyed(holder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(shadowOf(cam).isReleased());
        // No stop-failure log means the recording was stopped while the camera was still held.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CameraPreview"))
            assertFalse(item.msg, item.msg.startsWith("Failed to stop recording"));
        // A new surface yields a camera and recorder that record normally again.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        assertTogglesARecording();
    }

    private static void setPreviewSizes(Camera cam, int... wh) {
        ShadowCamera.ShadowParameters params = shadowOf(cam.getParameters());
        // Resets the supported list so sizes from an earlier call don't linger.
        params.initSupportedPreviewSizes();
        // Arguments come as width, height pairs; an odd count would index past the end.
        for (int i = 0; i < wh.length; i += 2)
            params.addSupportedPreviewSize(wh[i], wh[i + 1]);
    }
}
