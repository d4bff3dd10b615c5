package valvitra.robot.base;

/**
 * The robot's answer to a JumpToBootloaderCommand: code 0 once its bootloader runs.
 */
public class JumpToBootloaderResponse extends DeviceResponse
{
}
