/*
 * A robot command for device 2, id 0x33, that packs its four values into four data bytes, so its
 * DLEN byte is 5.
 */
package valvitra.robot.base;

/**
 * Drives the left and right motors directly, each with a mode and a rate.
 */
public class RawMotorCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x33;
    private final int leftMode;
    private final int leftRate;
    private final int rightMode;
    private final int rightRate;

    public RawMotorCommand(int leftMode, int leftRate, int rightMode, int rightRate)
    {
        this.leftMode = leftMode;
        this.leftRate = leftRate;
        this.rightMode = rightMode;
        this.rightRate = rightRate;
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
        // The bytes go in the order left mode, left rate, right mode, right rate. Each int keeps
        // only its low eight bits, so a rate of 300 is sent as 44.
        return new byte[] {(byte)leftMode, (byte)leftRate, (byte)rightMode, (byte)rightRate};
    }
}
