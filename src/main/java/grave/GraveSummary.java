/*
 * Holds one grave record behind read-only getters; the fields are only read here, and getPosition
 * builds a new MapPos from X and Y on every call.
 */
package grave;

import com.carto.core.MapPos;

import java.io.Serializable;

/**
 * A grave the server found, with the field names of its Persons list. DafnPlace is
 * part-row-number, "0-0-0" when the place is not known; X and Y are in map metres.
 */
public class GraveSummary implements Serializable {
    /**
     * The field names keep the capitalised spelling of the server's names.
     */
    private String FirstName, LastName, FatherName, DafnDate, DafnPlace;
    private double X, Y;

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getFatherName() {
        return FatherName;
    }

    public String getDafnDate() {
        return DafnDate;
    }

    public String getDafnPlace() {
        return DafnPlace;
    }

    public MapPos getPosition() {
        return new MapPos(X, Y);
    }
}
