/*
 * Only a holder for the nested tag type, with no state of its own.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a transit stop offers, shown as tag chips.
 */
public class MetroStation {
    /**
     * One tag: its title and its colour (#rrggbb).
     */
    public static class TagItem {
        public final String title;
        public final String color;

        public TagItem(String title, String color) {
            this.title = title;
            this.color = color;
        }

        /**
         * The tags of a JSON array of {"title", "color"} objects.
         */
        public static List<TagItem> parseJson(JSONArray json) throws JSONException {
            // An empty array gives an empty list, never null.
            List<TagItem> tags = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject tag = json.getJSONObject(i);
                // A missing title throws JSONException and stops the whole parse; a missing color
                // falls back to a fixed default.
                tags.add(new TagItem(tag.getString("title"), tag.optString("color", "#00796b")));
            }
            return tags;
        }
    }
}
