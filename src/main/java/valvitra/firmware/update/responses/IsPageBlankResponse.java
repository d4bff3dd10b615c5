package valvitra.firmware.update.responses;

import valvitra.robot.base.DeviceResponse;

/**
 * The bootloader's answer to an IsPageBlankCommand.
 */
public class IsPageBlankResponse extends DeviceResponse
{
}
