/*
 * A robot command for device 2, id 0x20, whose three data bytes are red, green and blue, in that
 * order.
 */
package valvitra.robot.base;

/**
 * Sets the colour of the robot's RGB LED, each part from 0 to 255.
 */
public class RGBLEDOutputCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x20;
    private final int red;
    private final int green;
    private final int blue;

    public RGBLEDOutputCommand(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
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
        // Each value keeps only its low eight bits, so 255 is sent as 0xFF and 256 as 0x00.
        return new byte[] {(byte)red, (byte)green, (byte)blue};
    }
}
