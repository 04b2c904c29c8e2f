/*
 * Bundles a result code, a long time value and two lists of FollowPlayer entries so the whole set
 * can pass through an Android Parcel. writeToParcel writes the four fields in order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package app.lanverel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FollowStatus implements Parcelable {
    public int code;
    public long time;
    public ArrayList<FollowPlayer> followings;
    public ArrayList<FollowPlayer> followers;

    public FollowStatus(Parcel in)
    {
        code = in.readInt();
        time = in.readLong();
        // Each list element is rebuilt through FollowPlayer.CREATOR, and a list written as null
        // comes back as null rather than empty.
        followings = in.createTypedArrayList(FollowPlayer.CREATOR);
        followers = in.createTypedArrayList(FollowPlayer.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(code);
        parcel.writeLong(time);
        parcel.writeTypedList(followings);
        parcel.writeTypedList(followers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FollowStatus> CREATOR = new Parcelable.Creator<FollowStatus>() {

        @Override
        public FollowStatus createFromParcel(Parcel source) {
            return new FollowStatus(source);
        }

        @Override
        public FollowStatus[] newArray(int size) {
            return new FollowStatus[size];
        }
    };
}
