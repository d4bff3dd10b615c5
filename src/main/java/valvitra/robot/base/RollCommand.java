package valvitra.robot.base;

/**
 * Makes the robot roll at a heading in degrees and a velocity from 0 to 1, or stop.
 */
public class RollCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x30;
    private final float heading;
    private final float velocity;
    private final boolean stop;

    public RollCommand(float heading, float velocity, boolean stop)
    {
        this.heading = heading;
        this.velocity = velocity;
        this.stop = stop;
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
        return new byte[] {(byte)((int)heading >> 8), (byte)(int)heading, (byte)(int)(velocity * 255), (byte)(stop ? 1 : 0)};
    }
}
