/*
 * Carries one player entry, made of an id, a name and an always flag, through Android Parcels.
 * writeToParcel and the Parcel constructor, reached through CREATOR, handle the three fields in
 * the same order so that a parcelled copy comes back whole.
 */
package app.lanverel;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowPlayer implements Parcelable
{
    public int player_id;
    public String name;
    public boolean always;

    public FollowPlayer()
    {}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(player_id);
        parcel.writeString(name);
        // The flag is sent as a byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (always ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FollowPlayer> CREATOR = new Parcelable.Creator<FollowPlayer>() {

        @Override
        public FollowPlayer createFromParcel(Parcel source) {
            return new FollowPlayer(source);
        }

        @Override
        public FollowPlayer[] newArray(int size) {
            return new FollowPlayer[size];
        }
    };

    public FollowPlayer(int player_id, String name, boolean always)
    {
        this.player_id = player_id;
        this.name = name;
        this.always = always;
    }

    /**
     * Reads int, string, byte in exactly the order writeToParcel writes them, so a change to one
     * side shifts every later field.
     */
    public FollowPlayer(Parcel source)
    {
        player_id = source.readInt();
        name = source.readString();
        always = source.readByte() != 0;
    }
}
