package valvitra.firmware.update.responses;

import valvitra.robot.base.DeviceResponse;

/**
 * The bootloader's answer to a BeginReflashCommand: code 0 when it is ready for the pages.
 */
public class BeginReflashResponse extends DeviceResponse
{
}
