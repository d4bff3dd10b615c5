/*
 * A robot command for device 2, id 0x55, with no data bytes, so its DLEN byte is 1 and covers only
 * the checksum.
 */
package valvitra.robot.base;

/**
 * Stops the macro that is running.
 */
public class AbortMacroCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x55;

    public AbortMacroCommand()
    {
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
