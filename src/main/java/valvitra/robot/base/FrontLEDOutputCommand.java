/*
 * A robot command for device 2, id 0x21, with one data byte for the brightness.
 */
package valvitra.robot.base;

/**
 * Sets the brightness of the robot's back LED, from 0 to 1.
 */
public class FrontLEDOutputCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x21;
    private final float brightness;

    public FrontLEDOutputCommand(float brightness)
    {
        this.brightness = brightness;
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
        // The brightness is scaled to 0–255 and the fraction dropped: 0.5 gives 127. Only the low
        // eight bits are kept, so 1.0 sends 255 and 2.0 sends 254.
        return new byte[] {(byte)(int)(brightness * 255)};
    }
}
