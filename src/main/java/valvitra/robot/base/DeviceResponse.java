package valvitra.robot.base;

/**
 * The robot's answer to a command: "FF FF MRSP SEQ DLEN DATA... CHK". DeviceResponseFactory makes
 * it from its packet and the command that it answers.
 */
public class DeviceResponse extends DeviceMessage
{
    private DeviceCommand command;
    private byte code;
    private byte[] data = new byte[0];

    /**
     * Keeps the answered command, the code and the data. Subclasses read their values in
     * parseData, which this calls last.
     */
    void init(DeviceCommand command, byte code, byte[] data)
    {
        this.command = command;
        this.code = code;
        this.data = data;
        parseData(data);
    }

    protected void parseData(byte[] data)
    {
    }

    /** 0 when the command succeeded; the other codes are errors, -1 a timeout. */
    public int getCode()
    {
        return code;
    }

    /** The command this answers. */
    public DeviceCommand getCommand()
    {
        return command;
    }

    /** The values that Unity gets after the code; the data bytes by default. */
    protected String getDataString()
    {
        return joinBytes(data);
    }

    @Override
    public String toString()
    {
        return unityForm(((command.getDeviceId() & 0xFF) << 8) | (command.getCommandId() & 0xFF),
                code, getDataString());
    }
}
