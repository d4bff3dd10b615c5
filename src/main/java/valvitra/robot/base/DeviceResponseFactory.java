/*
 * Looks up, by the ids of the answered command, which response subclass to build when the
 * messenger's reader thread matches a packet to its pending command. The static block fills the
 * built-in pairs before any register or create call runs.
 */
package valvitra.robot.base;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes each response from its packet, as the class registered for the device and command ids of
 * the command it answers; a pair nobody registered gives a plain DeviceResponse.
 */
public final class DeviceResponseFactory
{
    /**
     * Concurrent because register may run on another thread while the reader thread calls create.
     */
    private static final Map<Integer, Class<? extends DeviceResponse>> responseClasses =
            new ConcurrentHashMap<Integer, Class<? extends DeviceResponse>>();

    static
    {
        register(VersioningCommand.DEVICE_ID, VersioningCommand.COMMAND_ID, VersioningResponse.class);
        register(JumpToBootloaderCommand.DEVICE_ID, JumpToBootloaderCommand.COMMAND_ID,
                JumpToBootloaderResponse.class);
        register(JumpToMainCommand.DEVICE_ID, JumpToMainCommand.COMMAND_ID, JumpToMainResponse.class);
    }

    private DeviceResponseFactory()
    {
    }

    public static void register(byte deviceId, byte commandId, Class<? extends DeviceResponse> responseClass)
    {
        // Registering a pair again replaces the class stored for it.
        responseClasses.put(key(deviceId, commandId), responseClass);
    }

    static DeviceResponse create(DeviceCommand command, byte code, byte[] data)
    {
        Class<? extends DeviceResponse> responseClass =
                responseClasses.get(key(command.getDeviceId(), command.getCommandId()));
        // Starting with a plain response means that a class that can't be instantiated, e.g. one
        // without a public no-argument constructor, still yields a response after the error is
        // logged.
        DeviceResponse response = new DeviceResponse();
        if (responseClass != null)
        {
            try
            {
                response = responseClass.newInstance();
            }
            catch (Exception e)
            {
                Log.e("DeviceResponseFactory", "Can't make " + responseClass, e);
            }
        }
        // Called after construction, so a subclass's parseData sees the stored command, code and
        // data.
        response.init(command, code, data);
        return response;
    }

    private static int key(byte deviceId, byte commandId)
    {
        // The device id goes in the high byte and the command id in the low byte: 1 and 0x04 give
        // 0x0104, which is 260.
        return ((deviceId & 0xFF) << 8) | (commandId & 0xFF);
    }
}
