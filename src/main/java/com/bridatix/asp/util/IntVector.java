/*
 * Keeps a growable int array plus a count of used slots, in insertion order or in ascending order
 * depending on the sorted flag. Every lookup, insert and remove goes through findIndex, which
 * scans unsorted vectors and binary searches sorted ones, returning a candidate slot that callers
 * then compare against the item. Storage grows in fixed steps of growth slots, and slots at or
 * beyond count are never returned. The vector can be parcelled and restored, cloned or copied, and
 * each way keeps the sorted and unique flags.
 */
package com.bridatix.asp.util;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vector of ints. Minimal interface, but optimized for performance.
 * Add, remove, and search are O(n) operations, but better than ArrayList&lt;Integer&gt;<br>
 * <br>
 * Usage example 1 (unsorted list; uniqueness is only enforced for sorted lists):<br>
 *      IntVector list = new IntVector(11, 11, false, true);<br>
 *      list.insert(2);<br>
 *      list.insert(2);<br>
 *      list.insert(4);<br>
 *      list.insert(3);<br>
 *      int x = list.indexOf(3);<br>
 *      int y = list.indexOf(5);<br>
 *      list.remove(2);<br>
 * <br>
 * Usage example 2 (sorted list which allows duplicates):<br>
 *      IntVector list = new IntVector(11, 11, true, false);<br>
 *      list.insert(2);<br>
 *      list.insert(4);<br>
 *      list.insert(3);<br>
 *      list.insert(2);<br>
 *      list.indexOf(2);<br>
 *      list.removeAt(2);<br>
 *      list.removeAt(3);<br>
 * <br>
 * Usage example 3 (deleting all elements which are present in another list):<br>
 *      IntVector listA = new IntVector(11, 11, false, true);<br>
 *      IntVector listB = new IntVector(11, 11, false, true);<br>
 *      listA.removeAll(listB);<br>
 * <br>
 * <br>
 * TODO: optimize sort order processing
 */
public final class IntVector implements Parcelable {
    public static final Parcelable.Creator<IntVector> CREATOR = new Parcelable.Creator<IntVector>() {
        public IntVector createFromParcel(Parcel in) {
            // The layout read here mirrors writeToParcel: version, sorted, growth, count, unique,
            // sorted again, then count ints; any version above 1 is rejected.
            int version = in.readInt();
            if (version > 1) {
                throw new BadParcelableException("Invalid version in parcel: " + version);
            }

            IntVector newVector = new IntVector();

            newVector.sorted = in.readByte() == 1;
            newVector.growth = in.readInt();
            int size = in.readInt();
            newVector.unique = in.readByte() == 1;
            newVector.sorted = in.readByte() == 1;
            // growth must already be set, because ensureCapacity divides by it to round the size;
            // elements is still null here, so capacity is computed up from zero.
            newVector.ensureCapacity(size);
            for (int i = 0; i < size; i++) {
                newVector.elements[i] = in.readInt();
            }
            newVector.count = size;

            return newVector;
        }

        public IntVector[] newArray(int size) {
            return new IntVector[size];
        }
    };

    /**
     * Number of slots added each time the array fills, and the step that ensureCapacity rounds to.
     */
    private int growth;
    /**
     * When true, elements are kept ascending and findIndex uses binary search.
     */
    private boolean sorted;
    /**
     * Duplicates are rejected only by insert on sorted vectors; append and unsorted insert never
     * check this.
     */
    private boolean unique = true;
    private int[] elements;
    /**
     * Number of used slots; array entries at or beyond it are spare capacity.
     */
    private int count;

    public IntVector(int initialSize, int growth, boolean sorted, boolean unique) {
        this.growth = growth;
        this.elements = new int[initialSize];
        this.sorted = sorted;
        this.unique = unique;
    }

    /**
     * A sorted vector without duplicates.
     */
    public IntVector(int initialSize, int growth) {
        this(initialSize, growth, true, true);
    }

    /**
     * The copy gets the same capacity as the original, but only the first count ints are copied.
     */
    public IntVector(IntVector originalVector) {
        this.elements = new int[originalVector.elements.length];
        this.growth = originalVector.growth;
        this.count = originalVector.count;
        this.sorted = originalVector.sorted;
        this.unique = originalVector.unique;
        if (this.count > 0) {
            System.arraycopy(originalVector.elements, 0, this.elements, 0, this.count);
        }
    }

    /**
     * Adopts the given array as is, so its full length becomes the count with no spare capacity; a
     * null array becomes an empty one, and sorted starts false.
     */
    private IntVector(int[] vector, int growth) {
        if (vector != null) {
            this.elements = vector;
        } else {
            this.elements = new int[0];
        }
        this.growth = growth;
        this.sorted = false;
        this.count = this.elements.length;
    }

    private IntVector() {
        // used when unparceling
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is trimmed to count; when empty it stays null, which the private constructor
        // turns into a zero-length array that grows on the first insert.
        int[] elementsCopy = null;
        if (this.elements != null && this.count > 0) {
            elementsCopy = new int[this.count];
            System.arraycopy(this.elements, 0, elementsCopy, 0, this.count);
        }
        IntVector newVector = new IntVector(elementsCopy, this.growth);
        // Restored because the private constructor always sets sorted to false.
        newVector.sorted = this.sorted;
        newVector.unique = this.unique;
        return newVector;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int wpos = 0;
        // Version marker checked by CREATOR; sorted is written both before growth and after
        // unique, and the reader consumes both.
        dest.writeInt(1);
        dest.writeByte((byte) (this.sorted ? 1 : 0));
        dest.writeInt(this.growth);
        dest.writeInt(this.count);
        dest.writeByte((byte) (this.unique ? 1 : 0));
        dest.writeByte((byte) (this.sorted ? 1 : 0));
        for (wpos = 0; wpos < this.count; wpos++) {
            dest.writeInt(this.elements[wpos]);
        }
    }

    /**
     * Adds at the end with no ordering or duplicate check, so on a sorted vector the caller must
     * keep ascending order for later binary searches to work.
     */
    public void append(int item) {
        if (this.count == this.elements.length) {
            grow();
        }
        this.elements[this.count] = item;
        this.count++;
    }

    public void ensureCapacity(int size) {
        int current = 0;
        if (this.elements != null) {
            current = this.elements.length;
        }
        if (this.elements == null || current < size) {
            // if this is too slow, double instead of growth, or use a bit shifted
            // to 2's next power roughly equal to current*2.
            int newSize = current + (size - current) / this.growth * this.growth + this.growth;
            int[] newArr = new int[newSize];
            if (this.count > 0 && this.elements != null) {
                System.arraycopy(this.elements, 0, newArr, 0, this.count);
            }
            this.elements = newArr;
        }
    }

    public int insert(int item) {
        int wpos = 0;
        if (this.sorted) {
            // findIndex gives the slot of an equal element or of the last smaller one, or -1 when
            // empty or item is below the first, so the new item goes right after it; e.g. [2,3,4]
            // with 3 and unique false gives 1, so 3 is written at 2 and 4 moves to 3.
            wpos = findIndex(item);
            // Returns -1 and changes nothing when a sorted unique vector already holds the item;
            // otherwise the slot used is returned.
            if (this.unique && wpos >= 0 && this.elements[wpos] == item) {
                return -1;
            }
            wpos++;
        } else {
            // append unsorted
            wpos = this.count;
        }

        // Growing before the shift guarantees the slot at count exists for the element moved
        // right.
        if (this.count == this.elements.length) {
            grow();
        }

        if (wpos < this.count) {
            // make room for new item between [wpos] and [wpos+1]
            System.arraycopy(this.elements, wpos, this.elements, wpos + 1, this.count - wpos);
        }
        this.elements[wpos] = item;
        this.count++;
        return wpos;
    }

    public boolean contains(int item) {
        // findIndex may return a smaller neighbour rather than a match, so equality must be
        // checked.
        int index = findIndex(item);
        return index >= 0 && this.elements[index] == item;
    }

    public int indexOf(int item) {
        int index = findIndex(item);
        if (index < 0 || this.elements[index] != item) {
            index = -1;
        }
        return index;
    }

    public boolean remove(int item) {
        // Removes only one occurrence; other duplicates stay.
        int index = findIndex(item);
        if (index >= 0 && this.elements[index] == item) {
            return removeAt(index);
        }
        return false;
    }

    public int removeAll(IntVector deleteSet) {
        int count = 0;
        // Removing its own elements while looping over them would shift the array under the loop,
        // so the vector is just emptied and its former count returned.
        if (deleteSet == this) {
            count = this.count;
            this.count = 0;
        } else {
            // Each element of deleteSet removes at most one matching occurrence, and only
            // successful removals are counted.
            for (int i = 0; i < deleteSet.count; i++) {
                if (remove(deleteSet.elements[i])) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean removeAt(int index) {
        // check for empty or out of bounds index
        if (index < 0 || index >= this.count) {
            return false;
        }
        if (index < this.count) {
            // Shifts the tail left by one over the removed slot; for the last index the copy
            // length is zero.
            System.arraycopy(this.elements, index + 1, this.elements, index, this.count - index - 1);
        }
        this.count--;
        return true;
    }

    public void clear() {
        // Keeps the array and its capacity; old values stay but lie beyond count.
        this.count = 0;
    }

    public int size() {
        return this.count;
    }

    public int get(int index) {
        // Checks against count, not the array length, so spare slots cannot be read.
        if (index < 0 || index >= this.count) {
            throw new ArrayIndexOutOfBoundsException("Can't read element at index " + index + ". size=" + this.count);
        }
        return this.elements[index];
    }

    private void grow() {
        // Adds growth slots and copies the whole old array, used slots or not.
        int[] newArr = new int[this.elements.length + this.growth];
        System.arraycopy(this.elements, 0, newArr, 0, this.elements.length);
        this.elements = newArr;
    }

    /**
     * Unsorted vectors get the first matching slot or -1; sorted ones get -1 when empty or item is
     * below the first element, otherwise an equal element's slot or that of the last element
     * smaller than item.
     */
    private int findIndex(int item) {
        int index = 0;
        if (!this.sorted) {
            for (index = 0; index < this.count; index++) {
                if (this.elements[index] == item) {
                    return index;
                }
            }
            return -1;
        }

        if (this.count == 0) {
            index = -1;
        } else if (this.elements[this.count - 1] == item) {
            index = this.count - 1;
        } else if (this.elements[this.count - 1] < item) {
            index = this.count - 1;
        } else if (this.elements[0] == item) {
            index = 0;
        } else if (this.elements[0] > item) {
            index = -1;
        } else {
            // Past the checks above, elements[low] < item < elements[high] holds and each step
            // keeps it; e.g. [1,3,5,7] with 4: mid 1 (3 < 4) sets low 1, mid 2 (5 > 4) sets high
            // 2, and the gap of one returns 1.
            int low = 0;
            int high = this.count - 1;
            do {
                if (high - low <= 1) {
                    index = low;
                    break;
                } else {
                    int mid = ((low + high) >>> 1);   // unsigned shift keeps the average correct even if low + high overflows
                    if (this.elements[mid] == item) {
                        index = mid;
                        break;
                    } else if (this.elements[mid] > item) {
                        high = mid;
                    } else {
                        low = mid;
                    }
                }
            } while (true);
        }

        return index;
    }

    public int[] toArray() {
        // The result is a new array of exactly count ints, empty when the vector is.
        int[] retVal = new int[this.count];
        if (this.count > 0) {
            System.arraycopy(this.elements, 0, retVal, 0, retVal.length);
        }
        return retVal;
    }

    /**
     * Debug method for printing all integers in the vector
     */
    @Override
    public String toString() {
        // Empty vectors print this marker; otherwise values are joined by commas without spaces,
        // e.g. 2,3,4.
        String stringRep = "!!empty!!";
        if (this.count > 0) {
            StringBuffer string = new StringBuffer();
            for (int i = 0; i < this.count; i++) {
                string.append(get(i));
                if (i < this.count - 1) {
                    string.append(',');
                }
            }
            stringRep = string.toString();
        }

        return stringRep;
    }

}
