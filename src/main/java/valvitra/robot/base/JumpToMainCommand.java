package valvitra.robot.base;

/**
 * Makes the bootloader start the robot's main application; it answers with a JumpToMainResponse.
 */
public class JumpToMainCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 1;
    public static final byte COMMAND_ID = 0x04;

    public JumpToMainCommand()
    {
    }

    public static void sendCommand(Robot robot)
    {
        DeviceMessenger.getInstance().postCommand(robot, new JumpToMainCommand());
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
