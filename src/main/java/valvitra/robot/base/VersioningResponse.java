/*
 * Unpacks the robot's versioning answer into eight unsigned fields. The getters return the fields
 * as decimal strings, except the model number, which stays an int. The getters only mean something
 * after parseData has run; until then every field reads 0.
 */
package valvitra.robot.base;

/**
 * The robot's versions. DATA holds, one byte each: record version, model, hardware version, main
 * app version, main app revision, bootloader, orbBasic and overlay manager.
 */
public class VersioningResponse extends DeviceResponse
{
    private int recordVersion;
    private int modelNumber;
    private int hardwareVersion;
    private int mainApplicationVersion;
    private int mainApplicationRevision;
    private int bootloaderVersion;
    private int orbBasicVersion;
    private int overlayManagerVersion;

    @Override
    protected void parseData(byte[] data)
    {
        // Data shorter than eight bytes is ignored as a whole, so no field is half-filled and no
        // index error is thrown.
        if (data.length < 8)
            return;
        // Masking reads each byte unsigned, so 0xC8 yields 200 rather than -56.
        recordVersion = data[0] & 0xFF;
        modelNumber = data[1] & 0xFF;
        hardwareVersion = data[2] & 0xFF;
        mainApplicationVersion = data[3] & 0xFF;
        mainApplicationRevision = data[4] & 0xFF;
        bootloaderVersion = data[5] & 0xFF;
        orbBasicVersion = data[6] & 0xFF;
        overlayManagerVersion = data[7] & 0xFF;
    }

    public String getRecordVersion()
    {
        return Integer.toString(recordVersion);
    }

    public int getModelNumber()
    {
        return modelNumber;
    }

    public String getHardwareVersion()
    {
        return Integer.toString(hardwareVersion);
    }

    /** "version.revision", e.g. 1.47. */
    public String getMainApplicationVersion()
    {
        // The revision is not zero-padded: version 1 with revision 20 gives 1.20, and with
        // revision 5 it gives 1.5.
        return mainApplicationVersion + "." + mainApplicationRevision;
    }

    public String getBootloaderVersion()
    {
        return Integer.toString(bootloaderVersion);
    }

    public String getOrbBasicVersion()
    {
        return Integer.toString(orbBasicVersion);
    }

    public String getOverlayManagerVersion()
    {
        return Integer.toString(overlayManagerVersion);
    }
}
