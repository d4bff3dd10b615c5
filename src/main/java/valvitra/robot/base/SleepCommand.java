package valvitra.robot.base;

/**
 * Puts the robot to sleep for a time, with a macro to run when it wakes.
 */
public class SleepCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x22;
    private final int time;
    private final int macroId;

    public SleepCommand(int time, int macroId)
    {
        this.time = time;
        this.macroId = macroId;
    }

    public byte getDeviceId()
    {
        return DEVICE_ID;
    }

    public byte getCommandId()
    {
        return COMMAND_ID;
    }

    @Override
    public byte[] getPacketData()
    {
        return new byte[] {(byte)(time >> 8), (byte)time, (byte)macroId};
    }
}
