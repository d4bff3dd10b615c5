package valvitra.robot.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends commands to robots and hands what they send back to the message handler: "what" 1 for a
 * response, 2 for async data, with "robot" and "message" in its Bundle.
 */
public class DeviceMessenger
{
    private static final String LOG_TAG = "DeviceMessenger";
    protected static final int MESSAGE_RESPONSE = 1;
    protected static final int MESSAGE_ASYNC_DATA = 2;

    protected static DeviceMessenger instance;

    /** Each robot this messenger talks to has a list in both maps, possibly empty. */
    protected static final Map<Robot, List<DeviceResponseListener>> responseListeners =
            new ConcurrentHashMap<Robot, List<DeviceResponseListener>>();
    protected static final Map<Robot, List<AsyncDataListener>> asyncDataListeners =
            new ConcurrentHashMap<Robot, List<AsyncDataListener>>();

    /** Commands awaiting their response, by sequence number. */
    private final Map<Byte, DeviceCommand> pendingCommands = new ConcurrentHashMap<Byte, DeviceCommand>();
    /** One thread writes every packet, so packets leave in the order they were posted. */
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
    private byte sequence = 0;
    private volatile Handler messageHandler;

    public static DeviceMessenger getInstance()
    {
        if (instance == null)
            instance = new DeviceMessenger();
        return instance;
    }

    protected DeviceMessenger()
    {
        initHandler();
    }

    /**
     * Installs a main-thread handler that calls the robot's listeners.
     */
    protected void initHandler()
    {
        setMessageHandler(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                Robot robot = message.getData().getParcelable("robot");
                Object deviceMessage = message.getData().getParcelable("message");
                if (message.what == MESSAGE_RESPONSE)
                {
                    for (DeviceResponseListener listener : listeners(responseListeners, robot))
                        listener.onResponse((DeviceResponse) deviceMessage);
                }
                else
                {
                    for (AsyncDataListener listener : listeners(asyncDataListeners, robot))
                        listener.onDataReceived((DeviceAsyncData) deviceMessage);
                }
            }
        });
    }

    public void setMessageHandler(Handler handler)
    {
        messageHandler = handler;
    }

    /** A listener added twice is called once. */
    public void addResponseListener(Robot robot, DeviceResponseListener listener)
    {
        List<DeviceResponseListener> listeners = listeners(responseListeners, robot);
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeResponseListener(Robot robot, DeviceResponseListener listener)
    {
        if (robot != null)
            listeners(responseListeners, robot).remove(listener);
    }

    public void postCommand(Robot robot, DeviceCommand command)
    {
        postCommand(robot, command, 0);
    }

    /**
     * Writes the command's packet on the robot's socket after delay milliseconds.
     */
    public void postCommand(final Robot robot, DeviceCommand command, long delay)
    {
        keepListenerLists(robot);
        final byte[] packet;
        synchronized (this)
        {
            pendingCommands.put(sequence, command);
            packet = command.getPacket(sequence++);
        }
        writer.schedule(new Runnable()
        {
            public void run()
            {
                try
                {
                    OutputStream out = robot.socket.getOutputStream();
                    out.write(packet);
                    out.flush();
                }
                catch (IOException | NullPointerException e)
                {
                    Log.e(LOG_TAG, "Couldn't send a command to " + robot.getDevice().getAddress(), e);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the robot's packets on a thread of its own until its stream ends.
     */
    void startReading(final Robot robot)
    {
        keepListenerLists(robot);
        new Thread("DeviceMessenger reader")
        {
            @Override
            public void run()
            {
                try
                {
                    DataInputStream in = new DataInputStream(robot.socket.getInputStream());
                    while (true)
                        readPacket(robot, in);
                }
                catch (IOException | NullPointerException e)
                {
                    Log.d(LOG_TAG, "The stream of " + robot.getDevice().getAddress() + " ended", e);
                }
                RobotProvider.getDefaultProvider().disconnected(robot);
            }
        }.start();
    }

    /**
     * Reads one response "FF FF MRSP SEQ DLEN DATA CHK" or async packet
     * "FF FE ID DLEN-high DLEN-low DATA CHK" and hands it on; a packet whose checksum is wrong is
     * dropped.
     */
    private void readPacket(Robot robot, DataInputStream in) throws IOException
    {
        if (in.readUnsignedByte() != 0xFF)
            return;
        int kind = in.readUnsignedByte();
        if (kind != 0xFF && kind != 0xFE)
            return;
        byte[] header = new byte[3];
        in.readFully(header);
        int length = (kind == 0xFF) ? header[2] & 0xFF : ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
        if (length < 1)
            return;
        byte[] body = new byte[header.length + length];
        System.arraycopy(header, 0, body, 0, header.length);
        in.readFully(body, header.length, length);
        if (DeviceCommand.checksum(body, 0, body.length - 1) != body[body.length - 1])
        {
            Log.e(LOG_TAG, "Dropped a packet with a wrong checksum");
            return;
        }
        byte[] data = new byte[length - 1];
        System.arraycopy(body, header.length, data, 0, data.length);
        DeviceMessage message;
        int what;
        if (kind == 0xFF)
        {
            DeviceCommand command = pendingCommands.remove(header[1]);
            if (command == null)
                return;
            message = DeviceResponseFactory.create(command, header[0], data);
            what = MESSAGE_RESPONSE;
        }
        else
        {
            message = DeviceAsyncData.create(header[0] & 0xFF, data);
            what = MESSAGE_ASYNC_DATA;
        }
        Handler handler = messageHandler;
        if (handler == null)
            return;
        Message handlerMessage = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("robot", robot);
        bundle.putParcelable("message", message);
        handlerMessage.setData(bundle);
        handler.sendMessage(handlerMessage);
    }

    /** Makes sure the robot has a list in both maps, as the Unity handler expects. */
    private static void keepListenerLists(Robot robot)
    {
        listeners(responseListeners, robot);
        listeners(asyncDataListeners, robot);
    }

    private static <T> List<T> listeners(Map<Robot, List<T>> map, Robot robot)
    {
        List<T> list = map.get(robot);
        if (list == null)
        {
            map.putIfAbsent(robot, new CopyOnWriteArrayList<T>());
            list = map.get(robot);
        }
        return list;
    }

    public interface DeviceResponseListener
    {
        void onResponse(DeviceResponse response);
    }

    public interface AsyncDataListener
    {
        void onDataReceived(DeviceAsyncData data);
    }
}
