/*
 * Sends command 0x02 to device 2 with one byte that switches the robot's stabilization on or off.
 */
package valvitra.robot.base;

/**
 * Turns the robot's stabilization on or off.
 */
public class StabilizationCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x02;
    private final boolean on;

    public StabilizationCommand(boolean on)
    {
        this.on = on;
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
        // true travels as 1 and false as 0.
        return new byte[] {(byte)(on ? 1 : 0)};
    }
}
