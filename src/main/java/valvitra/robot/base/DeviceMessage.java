package valvitra.robot.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of everything that travels between the app and a robot: commands, responses and async data.
 */
public abstract class DeviceMessage implements Parcelable
{
    protected DeviceMessage()
    {
    }

    protected DeviceMessage(Parcel in)
    {
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
    }

    /**
     * Unity reads every message as "ID^CODE|DATA", the values of DATA joined by '|'.
     */
    protected static String unityForm(int id, int code, String data)
    {
        return Integer.toString(id) + '^' + code + '|' + data;
    }

    /**
     * The bytes as unsigned values joined by '|', e.g. {1, -1} gives "1|255".
     */
    protected static String joinBytes(byte[] data)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                builder.append('|');
            builder.append(data[i] & 0xFF);
        }
        return builder.toString();
    }
}
