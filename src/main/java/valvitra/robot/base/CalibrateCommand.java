/*
 * A robot command for device 2, id 0x01, whose two data bytes carry the heading.
 */
package valvitra.robot.base;

/**
 * Sets the robot's current heading, in degrees, as its new zero.
 */
public class CalibrateCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x01;
    private final float heading;

    public CalibrateCommand(float heading)
    {
        this.heading = heading;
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
        // The heading is cut to a whole number and sent high byte first: 270.7 becomes 270, sent
        // as 0x01 0x0E, and -90 sends 0xFF 0xA6.
        return new byte[] {(byte)((int)heading >> 8), (byte)(int)heading};
    }
}
