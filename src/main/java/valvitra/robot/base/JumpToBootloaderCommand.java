package valvitra.robot.base;

/**
 * Makes the robot leave its main application for the bootloader; it answers with a JumpToBootloaderResponse.
 */
public class JumpToBootloaderCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x30;

    public JumpToBootloaderCommand()
    {
    }

    public static void sendCommand(Robot robot)
    {
        DeviceMessenger.getInstance().postCommand(robot, new JumpToBootloaderCommand());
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
