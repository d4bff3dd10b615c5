/*
 * A command for device 0, id 0x20, carrying no data; its answer is a plain DeviceResponse unless a
 * class is registered for this pair.
 */
package valvitra.robot.base;

/**
 * Asks the robot for its battery state.
 */
public class GetPowerStateCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x20;

    public GetPowerStateCommand()
    {
    }

    public byte getDeviceId()
    {
        return DEVICE_ID;
    }

    public byte getCommandId()
    {
        return COMMAND_ID;
    }
}
