/*
 * Carries one macro id as the single payload byte of command 0x50 on device 2.
 */
package valvitra.robot.base;

/**
 * Runs the macro with the given id; 0xFF is the temporary macro.
 */
public class RunMacroCommand extends DeviceCommand
{
    public static final byte DEVICE_ID = 2;
    public static final byte COMMAND_ID = 0x50;
    private final byte macroId;

    public RunMacroCommand(byte macroId)
    {
        this.macroId = macroId;
    }

    /**
     * Builds the command and hands it straight to the DeviceMessenger singleton, so a caller never
     * holds the command object.
     */
    public static void sendCommand(Robot robot, byte macroId)
    {
        DeviceMessenger.getInstance().postCommand(robot, new RunMacroCommand(macroId));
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
        return new byte[] {macroId};
    }
}
