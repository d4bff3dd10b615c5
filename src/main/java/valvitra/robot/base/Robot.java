package valvitra.robot.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A robot, known by its Bluetooth device. RobotProvider.control opens its socket.
 */
public class Robot implements Parcelable
{
    private final BluetoothDevice device;
    /** The open RFCOMM socket; null until the robot is connected. */
    volatile BluetoothSocket socket;

    public Robot(BluetoothDevice device)
    {
        this.device = device;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public String getName()
    {
        return device.getName();
    }

    public boolean isConnected()
    {
        return socket != null;
    }

    /** Two robots are the same when their devices have the same address. */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof Robot && ((Robot) other).device.getAddress().equals(device.getAddress());
    }

    @Override
    public int hashCode()
    {
        return device.getAddress().hashCode();
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeParcelable(device, flags);
    }

    public static final Parcelable.Creator<Robot> CREATOR = new Parcelable.Creator<Robot>()
    {
        public Robot createFromParcel(Parcel in)
        {
            return new Robot((BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        public Robot[] newArray(int size)
        {
            return new Robot[size];
        }
    };
}
