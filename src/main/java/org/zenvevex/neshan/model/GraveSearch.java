/*
 * An immutable set of ten search fields, passed whole and read through getters. Only the two dates
 * are reshaped, by dropping their slashes, before they go out.
 */
package org.zenvevex.neshan.model;

/**
 * What the grave search asks the server for: the names, the burial date range (yyyy/mm/dd) and
 * the grave's part, row and number.
 */
public class GraveSearch {
    private final String firstName, lastName, fatherName, dafnDateFrom, dafnDateTo, first, last, part, row, number;

    public GraveSearch(String firstName, String lastName, String fatherName, String dafnDateFrom, String dafnDateTo, String first, String last, String part, String row, String number) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fatherName = fatherName;
        this.dafnDateFrom = dafnDateFrom;
        this.dafnDateTo = dafnDateTo;
        this.first = first;
        this.last = last;
        this.part = part;
        this.row = row;
        this.number = number;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    /**
     * The start date as the server takes it: yyyymmdd.
     */
    public String getFormattedDafnDateFrom() {
        // Every slash is removed, so a yyyy/mm/dd value becomes yyyymmdd and a value without
        // slashes is returned as it is; a null date throws NullPointerException.
        return dafnDateFrom.replace("/", "");
    }

    public String getFormattedDafnDateTo() {
        // Same reshaping as the start date.
        return dafnDateTo.replace("/", "");
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }

    public String getPart() {
        return part;
    }

    public String getRow() {
        return row;
    }

    public String getNumber() {
        return number;
    }
}
