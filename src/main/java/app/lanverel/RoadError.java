/*
 * Describes one reported problem on a road: an id and roadId, flags and enums for the kinds of
 * fault, text for names, shape and description, and an x/y position. It implements both Parcelable
 * and Serializable. writeToParcel and the Parcel constructor must list fields in the same order,
 * which differs from declaration order: ids, invalidName and newName, four flags, four strings,
 * two enum ordinals, then the coordinates.
 */
package app.lanverel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RoadError implements Parcelable, Serializable {

    public int id;
    public int roadId;
    public boolean invalidName;
    /**
     * Text fields start empty, so a new instance holds text rather than null.
     */
    public String newName = "";
    public boolean shapeError;
    /**
     * Starting at None keeps the ordinal() call in writeToParcel from hitting a null on a fresh
     * instance; directionError below has the same default.
     */
    public LimitAccessError limitAccessError = LimitAccessError.None;

    public enum LimitAccessError
    {
        None,
        UnderConstruction,
        Excavation,
        Asphalt,
        Etc
    }

    public enum DirectionError
    {
        None,
        Oneway,
        Twoway,
        WrongOneway
    }

    public boolean roadPublic;
    public boolean closed;
    public boolean uturn;
    public DirectionError directionError = DirectionError.None;

    public String description = "";

    public String oldName = "";
    public String shape = "";
    public String highway = "";

    public double x;
    public double y;

    public RoadError()
    {
    }

    @Override
    public String toString() {
        return "RoadErrorsEntity{" +
                "id=" + id +
                ", roadId=" + roadId +
                ", name=" + invalidName +
                ", newName='" + newName + '\'' +
                ", shapeError=" + shapeError +
                ", directionError=" + directionError +
                ", roadPublic=" + roadPublic +
                ", closed=" + closed +
                ", limitAccessError=" + limitAccessError +
                ", uturn=" + uturn +
                ", description='" + description + '\'' +
                ", oldName='" + oldName + '\'' +
                ", shape='" + shape + '\'' +
                ", highway=" + highway +
                ", x=" + x +
                ", y=" + y +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(roadId);
        out.writeByte((byte) (invalidName ? 1 : 0));
        out.writeString(newName);

        out.writeByte((byte) (shapeError ? 1 : 0));
        out.writeByte((byte) (roadPublic ? 1 : 0));
        out.writeByte((byte) (closed ? 1 : 0));
        out.writeByte((byte) (uturn ? 1 : 0));

        out.writeString(description);
        out.writeString(oldName);
        out.writeString(shape);
        out.writeString(highway);

        // Enums travel as ordinals, so DirectionError.Twoway is written as 2, and reordering or
        // inserting constants changes what a written value means.
        out.writeInt(directionError.ordinal());
        out.writeInt(limitAccessError.ordinal());
        out.writeDouble(x);
        out.writeDouble(y);
    }

    public static final Parcelable.Creator<RoadError> CREATOR = new Parcelable.Creator<RoadError>() {
        @Override
        public RoadError createFromParcel(Parcel in) {
            return new RoadError(in);
        }

        @Override
        public RoadError[] newArray(int size) {
            return new RoadError[size];
        }
    };

    public RoadError(Parcel in) {
        id = in.readInt();
        roadId = in.readInt();
        invalidName = in.readByte() != 0;
        newName = in.readString();

        shapeError = in.readByte() != 0;

        roadPublic = in.readByte() != 0;
        closed = in.readByte() != 0;
        uturn = in.readByte() != 0;
        description = in.readString();

        oldName = in.readString();
        shape = in.readString();
        highway = in.readString();

        // values()[2] turns that 2 back into Twoway; this holds only while both sides use the same
        // enum order.
        directionError = DirectionError.values()[in.readInt()];
        limitAccessError = LimitAccessError.values()[in.readInt()];

        x = in.readDouble();
        y = in.readDouble();
    }
}
