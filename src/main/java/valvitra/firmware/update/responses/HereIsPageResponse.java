package valvitra.firmware.update.responses;

import valvitra.firmware.update.commands.HereIsPageCommand;
import valvitra.robot.base.DeviceResponse;

/**
 * The bootloader's answer to a HereIsPageCommand: code 0 when the page was written.
 */
public class HereIsPageResponse extends DeviceResponse
{
    /**
     * The page of the HereIsPageCommand this answers, from 0 to 255.
     */
    public int getPageNumber()
    {
        return ((HereIsPageCommand) getCommand()).getPageNumber() & 0xFF;
    }
}
