package valvitra.robot.base;

/**
 * Stores a macro as the robot's temporary macro, which RunMacroCommand runs with id 0xFF.
 */
public class SaveTemporaryMacroCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x51;
    private final byte flags;
    private final byte[] macro;

    public SaveTemporaryMacroCommand(byte flags, byte[] macro)
    {
        this.flags = flags;
        this.macro = macro;
    }

    public static void sendCommand(Robot robot, byte flags, byte[] macro)
    {
        DeviceMessenger.getInstance().postCommand(robot, new SaveTemporaryMacroCommand(flags, macro));
    }

    public byte getDeviceId()
    {
        return DEVICE_ID;
    }

    public byte getCommandId()
    {
        return COMMAND_ID;
    }

    /** The flags, then the macro's bytes. */
    @Override
    public byte[] getPacketData()
    {
        byte[] data = new byte[macro.length + 1];
        data[0] = flags;
        System.arraycopy(macro, 0, data, 1, macro.length);
        return data;
    }
}
