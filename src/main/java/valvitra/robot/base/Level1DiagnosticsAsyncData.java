package valvitra.robot.base;

import java.nio.charset.StandardCharsets;

/**
 * The robot's level-1 diagnostics report, sent as async data after a Level1DiagnosticsCommand.
 */
public class Level1DiagnosticsAsyncData extends DeviceAsyncData
{
    public static final int ASYNC_TYPE = 2;

    private String diagnostics = "";

    @Override
    protected void parseData(byte[] data)
    {
        diagnostics = new String(data, StandardCharsets.US_ASCII);
    }

    public String getDiagnotics()
    {
        return diagnostics;
    }

    @Override
    protected String getDataString()
    {
        return diagnostics;
    }
}
