package valvitra.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A player taking part in a multiplayer game, told apart from the others by a UUID made when
 * the player is created.
 */
public class RemotePlayer implements Parcelable {
    private String mUUID;
    private String mName;
    private boolean mIsHost = false;

    public RemotePlayer() {
        this("Player");
    }

    public RemotePlayer(String name) {
        mUUID = UUID.randomUUID().toString();
        mName = name;
    }

    private RemotePlayer(Parcel in) {
        mUUID = in.readString();
        mName = in.readString();
        mIsHost = in.readInt() != 0;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getName() {
        return mName;
    }

    public boolean getIsHost() {
        return mIsHost;
    }

    public void setIsHost(boolean is_host) {
        mIsHost = is_host;
    }

    /**
     * Takes the values of another player object, which usually describes the same player.
     *
     * @param other The player to copy from.
     */
    public void fill(RemotePlayer other) {
        mUUID = other.mUUID;
        mName = other.mName;
        mIsHost = other.mIsHost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUUID);
        dest.writeString(mName);
        dest.writeInt(mIsHost ? 1 : 0);
    }

    public static final Parcelable.Creator<RemotePlayer> CREATOR = new Parcelable.Creator<RemotePlayer>() {
        @Override
        public RemotePlayer createFromParcel(Parcel in) {
            return new RemotePlayer(in);
        }

        @Override
        public RemotePlayer[] newArray(int size) {
            return new RemotePlayer[size];
        }
    };
}
