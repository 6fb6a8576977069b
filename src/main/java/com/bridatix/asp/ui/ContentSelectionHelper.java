/*
 * Keeps selected row positions in a sorted TreeSet next to a fixed capacity, so positions can be
 * enumerated in ascending order and converted between a row position and its rank among the
 * selected ones.
 */
package com.bridatix.asp.ui;

import java.util.TreeSet;

public class ContentSelectionHelper {

    private final int capacity;

    private final TreeSet<Integer> selected = new TreeSet<>();

    public ContentSelectionHelper(int capacity) {
        this.capacity = capacity;
    }

    public final boolean contains(int selectedPosition) {
        return selected.contains(selectedPosition);
    }

    public final void setSelected(int selectedPosition, boolean isSelected) {
        if (isSelected) {
            this.selected.add(selectedPosition);
        } else {
            this.selected.remove(selectedPosition);
        }
    }

    public final boolean isAllSelected() {
        // Compares counts only, so with capacity 0 an empty selection counts as all selected.
        return this.selected.size() == this.capacity;
    }

    public final void selectAll() {
        for (int i = 0; i < capacity; i++) {
            this.selected.add(i);
        }
    }

    public final void clear() {
        this.selected.clear();
    }

    public final int size() {
        return this.selected.size();
    }

    public final Integer higher(int position) {
        return this.selected.higher(position);
    }

    public final Integer first() {
        return this.selected.isEmpty() ? null : this.selected.first();
    }

    public final int indexOf(final int position) {
        // The rank is the number of selected positions below this one; with {2, 5, 9} selected,
        // indexOf(5) is 1 and indexOf(4) is -1.
        return !selected.contains(position) ? -1 : selected.headSet(position).size();
    }

    public final int getAt(final int position) {
        // Walks the set in ascending order up to the requested rank, so getAt(1) on {2, 5, 9}
        // gives 5; a rank past the end of the set returns -1.
        int result = -1;
        int i = 0;
        for (final Integer selected : this.selected) {
            if (i == position) {
                result = selected;
                break;
            }
            i++;
        }
        return result;
    }
}
