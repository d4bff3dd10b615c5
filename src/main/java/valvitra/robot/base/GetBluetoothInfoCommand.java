package valvitra.robot.base;

/**
 * Asks the robot for its Bluetooth name and address.
 */
public class GetBluetoothInfoCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 0;
    public static final byte COMMAND_ID = 0x11;

    public GetBluetoothInfoCommand()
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
