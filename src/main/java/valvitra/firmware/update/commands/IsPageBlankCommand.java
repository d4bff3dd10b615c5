/*
 * Asks device 1, with command 0x05, about a single page. The packet data is just the page-number
 * byte. Parceling writes the superclass fields and then that byte, and the public Parcel
 * constructor reads them in the same order.
 */
package valvitra.firmware.update.commands;

import android.os.Parcel;
import android.os.Parcelable;

import valvitra.robot.base.DeviceCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Robot command to query whether a page has been set during upload process.
 */
public class IsPageBlankCommand extends DeviceCommand
{
    /**
     * The unique identifier for the IsPageBlankCommand.
     */
    public static byte COMMAND_ID = (byte)0x05;

    /**
     * This is the only value the command carries; it becomes the one byte of the packet.
     */
    private final byte pageNumber;

    public IsPageBlankCommand(byte pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * The superclass must read first, so that the page byte is taken from where writeToParcel put
     * it.
     */
    public IsPageBlankCommand(Parcel in)
    {
        super(in);

        pageNumber = in.readByte();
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
    public byte[] getPacketData()
    {
        // The packet is always one byte long, for example [7] for page 7.
        byte[] data = new byte[1];
        data[0] = pageNumber;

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

        // This is written after the superclass fields, matching the read order in the Parcel
        // constructor.
        parcel.writeByte(pageNumber);
    }

    public static final Parcelable.Creator<IsPageBlankCommand> CREATOR = new Parcelable.Creator<IsPageBlankCommand>() {

        public IsPageBlankCommand createFromParcel(Parcel in)
        {
            return new IsPageBlankCommand(in);
        }

        public IsPageBlankCommand[] newArray(int size)
        {
            return new IsPageBlankCommand[size];
        }

    };
}
