package valvitra.robot.base;

/**
 * Asks the robot to answer, to see that it is there.
 */
public class PingCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x01;

    public PingCommand()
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
