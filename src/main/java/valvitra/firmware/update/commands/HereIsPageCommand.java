/*
 * Carries one firmware page to device 1 as command 0x03. The packet is the page-number byte
 * followed by the page bytes, and its length is not fixed. Parceling writes the superclass fields,
 * then the number, then the array, and the Parcel constructor reads them back in that same order.
 */
package valvitra.firmware.update.commands;

import android.os.Parcel;
import android.os.Parcelable;

import valvitra.robot.base.DeviceCommand;
import valvitra.robot.base.DeviceMessenger;
import valvitra.robot.base.Robot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Robot command to upload a single page of data to be flashed into memory.
 */
public class HereIsPageCommand extends DeviceCommand
{
    /**
     * The unique identifier for this command.
     */
    public static byte COMMAND_ID = (byte)0x03;

    /**
     * Holds the page number for this page, so resends of the same page carry the same value in the
     * packet's first byte.
     */
    private final byte pageNumber;

    private final byte[] pageData;

    public HereIsPageCommand(byte pageNumber, byte[] pageData)
    {
        this.pageNumber = pageNumber;
        this.pageData = pageData;
    }

    /**
     * Reads must match the order in writeToParcel: the superclass fields first, then the number
     * byte, then the array.
     */
    private HereIsPageCommand(Parcel in)
    {
        super(in);

        pageNumber = in.readByte();

        pageData = in.createByteArray();
    }

    public byte getPageNumber()
    {
        return pageNumber;
    }

    public byte getDeviceId()
    {
        return 1;
    }

    public byte getCommandId()
    {
        return COMMAND_ID;
    }

    @Override
    public byte getCommandLength(int dataLength)
    {
        // Ignores dataLength and always returns -1, because a final page can be shorter than the
        // rest.
        return -1; // because length varies on partial pages
    }

    public static void SendCommand(Robot robot, byte pageNumber, byte[] pageData)
    {
        HereIsPageCommand command = new HereIsPageCommand(pageNumber, pageData);

        DeviceMessenger.getInstance().postCommand(robot, command);
    }

    @Override
    public byte[] getPacketData()
    {
        // The packet is one byte longer than the page. For page 10 with bytes b0 b1 b2, the result
        // is [10, b0, b1, b2].
        byte[] data = new byte[pageData.length+1];
        data[0] = pageNumber;

        for(int i = 0; i < pageData.length; i++)
        {
            data[i+1] = pageData[i];
        }

        return data;
    }

    @Override
    public JSONObject getJSON() throws JSONException
    {
        return null;
    }

    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        super.writeToParcel(parcel, i);

        parcel.writeByte(pageNumber);
        // writeByteArray stores the length with the bytes, which createByteArray in the Parcel
        // constructor relies on.
        parcel.writeByteArray(pageData);
    }

    public static final Parcelable.Creator<HereIsPageCommand> CREATOR = new Parcelable.Creator<HereIsPageCommand>() {

        public HereIsPageCommand createFromParcel(Parcel in)
        {
            return new HereIsPageCommand(in);
        }

        public HereIsPageCommand[] newArray(int size)
        {
            return new HereIsPageCommand[size];
        }

    };
}
