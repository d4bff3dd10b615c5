package valvitra.robot.base;

/**
 * The bootloader's answer to a JumpToMainCommand: code 0 once the main application runs.
 */
public class JumpToMainResponse extends DeviceResponse
{
}
