/*
 * An immutable pair of an id and a title, set once and only read.
 */
package org.zenvevex.neshan.model;

/**
 * An entry of a sheet's menu; the id is the position handed to onActionItemSelected.
 */
public class ActionPopupItem {
    public final int id;
    public final String title;

    public ActionPopupItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
