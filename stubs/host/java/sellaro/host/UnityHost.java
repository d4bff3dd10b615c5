/*
 * Stand-in for the Unity host program, which is not rebuilt here. Robolectric runs it: it does the
 * engine's part and no more. It launches ENDCamActivity, calls the camera surface's callbacks as
 * Android would, starts the robot and update-server stand-ins, points the firmware.server setting
 * at that server, hands DeviceMessengerUnity.control the stand-in robot, idles the main looper and
 * prints every message that reached Unity. It asserts nothing and is not a test.
 */
package sellaro.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sellaro.activity.DeviceMessengerUnity;
import sellaro.activity.ENDCamActivity;
import sellaro.camera.CameraPreview;
import sellaro.camera.ENDCamFeed;
import valvitra.firmware.update.DownloadManager;
import valvitra.robot.base.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    public static final String ROBOT_ADDRESS = "00:06:66:4A:3B:2C";

    /** Launches the activity with its camera surface up, as Android would. */
    public static ENDCamActivity launch()
    {
        UnityPlayer.MESSAGES.clear();
        ENDCamActivity activity = Robolectric.buildActivity(ENDCamActivity.class).setup().get();
        CameraPreview camera = ENDCamFeed.getCamera();
        SurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        camera.surfaceCreated(holder);
        camera.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        return activity;
    }

    /**
     * Runs the main looper, its clock kept with real time, until the condition holds or five
     * seconds have passed; answers the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition)
    {
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - start < 5000)
        {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean())
                return true;
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Whether Unity got a message whose text is this, or any text for null. */
    public static boolean unityGot(String object, String method, String message)
    {
        synchronized (UnityPlayer.MESSAGES)
        {
            for (String[] sent : UnityPlayer.MESSAGES)
                if (sent[0].equals(object) && sent[1].equals(method) && (message == null || sent[2].equals(message)))
                    return true;
        }
        return false;
    }

    @Test
    public void run() throws Exception
    {
        launch();
        FirmwareServer server = new FirmwareServer(new FirmwareServer.Image(
                7, 1.47, 2, "Main app 1.47", "10-02-2026 09:30", "Steadier driving", new byte[3000]));
        System.setProperty(DownloadManager.SERVER_URL_PROPERTY, server.url());
        StandInRobot robot = new StandInRobot(ROBOT_ADDRESS);
        robot.start();
        DeviceMessengerUnity.control(robot.robot);
        idleUntil(() -> unityGot("Sphero", "SpheroResponse", "65535^0|CONNECT_SUCCESS"));
        System.out.println("Firmware server: " + server.url());
        System.out.println("Robot connected: " + DeviceMessengerUnity.isRobotConnected());
        System.out.println("Unity received:");
        for (String[] sent : UnityPlayer.MESSAGES)
            System.out.println("  " + sent[0] + "." + sent[1] + "(" + sent[2] + ")");
        server.stop();
    }
}
