package valvitra.robot.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects robots and tells the broadcast context how it goes, with the actions below.
 */
public class RobotProvider
{
    private static final String LOG_TAG = "RobotProvider";
    private static final String ACTION_PREFIX = "valvitra.robot.provider.intent.action.";
    public static final String ACTION_CONNECTING = ACTION_PREFIX + "CONNECTING";
    public static final String ACTION_CONNECT_SUCCESS = ACTION_PREFIX + "CONNECT_SUCCESS";
    public static final String ACTION_CONNECT_FAILED = ACTION_PREFIX + "CONNECT_FAILED";
    public static final String ACTION_DISCONNECTED = ACTION_PREFIX + "DISCONNECTED";

    /** The serial port profile that the robot serves. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final RobotProvider defaultProvider = new RobotProvider();

    private BluetoothAdapter bluetoothAdapter;
    private Context broadcastContext;
    private volatile RobotControl robotControl;

    public static RobotProvider getDefaultProvider()
    {
        return defaultProvider;
    }

    public BluetoothAdapter getBluetoothAdapter()
    {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter;
    }

    public void setBroadcastContext(Context context)
    {
        broadcastContext = context;
    }

    /** The robot being controlled, or null before a connection succeeds. */
    public RobotControl getRobotControl()
    {
        return robotControl;
    }

    /**
     * Opens the robot's socket and makes it the controlled robot, broadcasting CONNECTING, then
     * CONNECT_SUCCESS or CONNECT_FAILED.
     */
    public void control(Robot robot)
    {
        broadcast(ACTION_CONNECTING);
        try
        {
            BluetoothSocket socket = robot.getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            robot.socket = socket;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Couldn't connect to " + robot.getDevice().getAddress(), e);
            broadcast(ACTION_CONNECT_FAILED);
            return;
        }
        robotControl = new RobotControl(robot);
        DeviceMessenger.getInstance().startReading(robot);
        broadcast(ACTION_CONNECT_SUCCESS);
    }

    /**
     * Called when the robot's stream ends: the robot is no longer connected or controlled.
     */
    void disconnected(Robot robot)
    {
        robot.socket = null;
        RobotControl control = robotControl;
        if (control != null && control.getRobot().equals(robot))
            robotControl = null;
        broadcast(ACTION_DISCONNECTED);
    }

    private void broadcast(String action)
    {
        if (broadcastContext != null)
            broadcastContext.sendBroadcast(new Intent(action));
    }
}
