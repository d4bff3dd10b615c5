package valvitra.firmware.update.commands;

import android.os.Parcel;
import android.os.Parcelable;

import valvitra.robot.base.DeviceCommand;
import valvitra.robot.base.DeviceMessenger;
import valvitra.robot.base.Robot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Robot command to prepare for upcoming OS update. Sent after entry into Bootloader.
 */
public class BeginReflashCommand extends DeviceCommand {

    /**
     * The unique identifier for this command.
     */
    public static byte COMMAND_ID = (byte)0x02;

    /**
     * Command without any data fields.
     */
    public BeginReflashCommand() {}

    /**
     * Sends message to robot to prepare for reflashing.
     *
     * @param robot the robot to send the command to
     */
    public static void sendCommand(Robot robot)
    {
        // Fire-and-forget; the reply comes back as a BeginReflashResponse through the decoder that
        // UploadManager registers.
        BeginReflashCommand command = new BeginReflashCommand();

        DeviceMessenger.getInstance().postCommand(robot, command);
    }

    /**
     * Restores only base-class state, since this command carries no fields.
     */
    private BeginReflashCommand(Parcel in) {
        super(in);
    }

    /**
     * Device id 1 addresses the bootloader, matching UploadManager's response registration.
     */
    public byte getDeviceId() {
        return 1;
    }

    public byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public JSONObject getJSON() throws JSONException {
        return null;
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BeginReflashCommand> CREATOR = new Parcelable.Creator<BeginReflashCommand>() {

        @Override
        public BeginReflashCommand createFromParcel(Parcel parcel) {
            return new BeginReflashCommand(parcel);
        }

        @Override
        public BeginReflashCommand[] newArray(int i) {
            return new BeginReflashCommand[i];
        }
    };
}
