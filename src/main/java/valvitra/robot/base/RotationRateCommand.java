/*
 * Scales a rotation rate from 0 to 1 into a single byte and sends it to device 2 as command 0x03.
 */
package valvitra.robot.base;

/**
 * Sets how fast the robot turns, from 0 to 1.
 */
public class RotationRateCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x03;
    private final float rate;

    public RotationRateCommand(float rate)
    {
        this.rate = rate;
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
        // The cast truncates, so 0.5 gives 127, and 1.0 gives 255, which is sent as 0xFF.
        return new byte[] {(byte)(int)(rate * 255)};
    }
}
