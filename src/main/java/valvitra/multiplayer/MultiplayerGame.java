package valvitra.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A multiplayer game as the multiplayer service lists it: an id made when the game is created,
 * its name and the session ID under which clients find it.
 */
public class MultiplayerGame implements Parcelable {
    private String mId;
    private String mName;
    private String mSessionId;

    public MultiplayerGame(String name, String session_id) {
        mId = UUID.randomUUID().toString();
        mName = name;
        mSessionId = session_id;
    }

    private MultiplayerGame(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSessionId = in.readString();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSessionId);
    }

    public static final Parcelable.Creator<MultiplayerGame> CREATOR = new Parcelable.Creator<MultiplayerGame>() {
        @Override
        public MultiplayerGame createFromParcel(Parcel in) {
            return new MultiplayerGame(in);
        }

        @Override
        public MultiplayerGame[] newArray(int size) {
            return new MultiplayerGame[size];
        }
    };
}
