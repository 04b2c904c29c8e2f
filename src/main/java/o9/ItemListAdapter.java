/*
 * Backs a BaseAdapter with the list it is given, stored as is, so later changes to that list show
 * after notifyDataSetChanged; a row's id is just its position.
 */
package o9;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list of items; subclasses build the rows in getView.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    private final List<T> items;

    public ItemListAdapter(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
