package valvitra.robot.base;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command sent to the robot as "FF FF DID CID SEQ DLEN DATA... CHK".
 */
public abstract class DeviceCommand extends DeviceMessage
{
    public DeviceCommand()
    {
    }

    public DeviceCommand(Parcel in)
    {
        super(in);
    }

    /** 0 core, 1 bootloader, 2 robot. */
    public abstract byte getDeviceId();

    public abstract byte getCommandId();

    /**
     * The values this command carries; none by default.
     */
    public byte[] getPacketData()
    {
        return new byte[0];
    }

    /**
     * The DLEN byte: data length + 1 for the checksum. -1 asks for the two-byte form after FF.
     */
    public byte getCommandLength(int dataLength)
    {
        return (byte)(dataLength + 1);
    }

    /**
     * The command as JSON, so that another player can hand it to a robot.
     */
    public JSONObject getJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("DID", getDeviceId() & 0xFF);
        json.put("CID", getCommandId() & 0xFF);
        JSONArray data = new JSONArray();
        for (byte value : getPacketData())
            data.put(value & 0xFF);
        json.put("DATA", data);
        return json;
    }

    /**
     * The whole packet with the given sequence number.
     */
    byte[] getPacket(byte sequence)
    {
        byte[] data = getPacketData();
        byte length = getCommandLength(data.length);
        int header = (length == -1) ? 8 : 6;
        byte[] packet = new byte[header + data.length + 1];
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xFF;
        packet[2] = getDeviceId();
        packet[3] = getCommandId();
        packet[4] = sequence;
        packet[5] = length;
        if (length == -1)
        {
            packet[6] = (byte)((data.length + 1) >> 8);
            packet[7] = (byte)(data.length + 1);
        }
        System.arraycopy(data, 0, packet, header, data.length);
        packet[packet.length - 1] = checksum(packet, 2, packet.length - 1);
        return packet;
    }

    /**
     * The low byte of the bitwise NOT of the sum of the bytes from start up to end.
     */
    static byte checksum(byte[] bytes, int start, int end)
    {
        int sum = 0;
        for (int i = start; i < end; i++)
            sum += bytes[i] & 0xFF;
        return (byte)~sum;
    }
}
