package valvitra.robot.base;

/**
 * Data the robot sends without being asked: "FF FE ID DLEN-high DLEN-low DATA... CHK".
 */
public class DeviceAsyncData extends DeviceMessage
{
    private int type;
    private byte[] data = new byte[0];

    /**
     * Builds the async data of the given type; type 2 is the level-1 diagnostics report.
     */
    static DeviceAsyncData create(int type, byte[] data)
    {
        DeviceAsyncData asyncData = (type == Level1DiagnosticsAsyncData.ASYNC_TYPE)
                ? new Level1DiagnosticsAsyncData() : new DeviceAsyncData();
        asyncData.type = type;
        asyncData.data = data;
        asyncData.parseData(data);
        return asyncData;
    }

    protected void parseData(byte[] data)
    {
    }

    public int getAsyncDataType()
    {
        return type;
    }

    protected String getDataString()
    {
        return joinBytes(data);
    }

    @Override
    public String toString()
    {
        return unityForm(type, 0, getDataString());
    }
}
