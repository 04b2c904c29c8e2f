/*
 * The list is null until it is filled in and may be empty.
 */
package app.lanverel;

import java.util.ArrayList;

/**
 * The ids of a place's images on the server.
 */
public class PoiResponse {
    public ArrayList<Integer> images;
}
