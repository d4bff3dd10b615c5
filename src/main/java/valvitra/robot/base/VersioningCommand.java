package valvitra.robot.base;

/**
 * Asks the robot for its versions; it answers with a VersioningResponse.
 */
public class VersioningCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x02;

    public VersioningCommand()
    {
    }

    public static void sendCommand(Robot robot)
    {
        DeviceMessenger.getInstance().postCommand(robot, new VersioningCommand());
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
