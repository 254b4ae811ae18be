/*
 * Holds an ordered list of radios wrapped as Items, each with the radio number as id, view type 0
 * and the radio itself. DraggableGridAdapter reads it by position and reorders it with move or
 * swap.
 */
package fm.webradio.mobile.android.adapter;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import fm.webradio.mobile.android.model.Radio;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RadioItemList {

    /**
     * A LinkedList, so each indexed get or add walks the list.
     */
    private List<Item<Radio>> items = new LinkedList<>();

    public RadioItemList(List<Radio> radios) {
        for (Radio radio : radios) {
            items.add(new RadioItemList.Item<Radio>(radio.getNumber(), 0, radio, SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_V));
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns the live list, so adding to it changes this object directly, as setItems does.
     */
    public List<Item<Radio>> getItems() {
        return items;
    }

    /**
     * Checks the bounds itself so the exception names the bad index.
     */
    public Item<Radio> get(int position) {
        if (position < 0 || position >= size()) {
            throw new IndexOutOfBoundsException("index = " + position);
        }

        return items.get(position);
    }

    /**
     * toPosition indexes the list after removal, so [A,B,C] with move(0,2) becomes [B,C] and then
     * [B,C,A].
     */
    public void move(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        final Item<Radio> item = items.remove(fromPosition);
        items.add(toPosition, item);
    }

    public void clear() {
        items.clear();
    }

    public void swap(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // Argument order does not matter; the same two entries are exchanged.
        Collections.swap(items, toPosition, fromPosition);
    }

    /**
     * Immutable wrapper exposing an id, a view type and the wrapped value.
     */
    public static final class Item<T> {
        private final int id;
        private final int viewType;
        private final T item;

        Item(int id, int viewType, T item, int initialFlags) {
            this.id = id;
            this.viewType = viewType;
            this.item = item;
        }

        public int getId() {
            return id;
        }

        public T getItem() {
            return item;
        }

        public int getViewType() {
            return viewType;
        }

    }

}
