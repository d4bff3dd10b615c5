package valvitra.robot.base;

/**
 * Asks the robot for its level-1 diagnostics report, which comes as async data.
 */
public class Level1DiagnosticsCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x40;

    public Level1DiagnosticsCommand()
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
