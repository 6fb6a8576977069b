package com.bridatix.asp.common.util;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A growable vector of ints that can optionally be kept sorted and free of
 * duplicates.
 */
public final class IntVector
  implements Parcelable
{
  @Override
  public int describeContents()
  {
    return(0);
  }

  private static final int INT_VECTOR_FILE_VERSION = 2;
  private static final int INT_VECTOR_PARCEL_VERSION = 1;

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Parcel layout: version, sorted, increment, size, unique, sorted, then size ints. The sorted
    // flag is written twice and createFromParcel reads both, so the byte order here and there must
    // stay in step.
    dest.writeInt(INT_VECTOR_PARCEL_VERSION);
    dest.writeByte((byte)(m_sorted ? 1 : 0));
    dest.writeInt(m_increment);
    dest.writeInt(m_index);
    dest.writeByte((byte)(m_unique ? 1 : 0));
    dest.writeByte((byte)(m_sorted ? 1 : 0));
    for(int i = 0; i < m_index; ++i) {
      dest.writeInt(m_array[i]);
    }
  }

  public static final Parcelable.Creator<IntVector> CREATOR
    = new Parcelable.Creator<IntVector>()
  {
    @Override
    public IntVector createFromParcel(Parcel source)
    {
      final int version = source.readInt();
      if(version > INT_VECTOR_PARCEL_VERSION) {
        throw new BadParcelableException(
          "Invalid version in parcel: " + version);
      }

      // Read settings from the parcel.
      IntVector result = new IntVector();
      result.m_sorted = source.readByte() == 1;
      result.m_increment = source.readInt();
      final int size = source.readInt();

      // The unique and sorted settings follow the size in the parcel.
      result.m_unique = source.readByte() == 1;
      // This second sorted byte overwrites the one read at the start.
      result.m_sorted = source.readByte() == 1;

      if(result.m_increment <= 0) {
        throw new BadParcelableException(
          "Invalid increment in parcel: " + result.m_increment);
      }
      // Each int occupies 4 bytes in the parcel, so a size larger than the remaining bytes could
      // hold is rejected before the array is allocated.
      if(size < 0 || size > source.dataAvail() / 4) {
        throw new BadParcelableException(
          "Invalid size in parcel: " + size);
      }

      // Read in the array of integers and set the size.
      result.ensureCapacity(size);
      for(int i = 0; i < size; ++i) {
        result.m_array[i] = source.readInt();
      }
      result.m_index = size;
      return result;
    }

    @Override
    public IntVector[] newArray(int size)
    {
      return new IntVector[size];
    }
  };

  /**
   * Treats a null vector as empty.
   */
  public static int size(IntVector iv)
  {
    return(iv != null ? iv.size() : 0);
  }

  /**
   * A null vector contains nothing.
   */
  public static boolean contains(IntVector iv, int value)
  {
    return(iv != null ? iv.contains(value) : false);
  }

  // Reads a serialized IntVector from the stream into this instance,
  // replacing its contents and settings.
  public void readFromInputStream(DataInput dis) throws IOException
  {
    // Stream layout: version, sorted, increment, size, unique, then size ints.
    int version = dis.readInt();
    if(version > INT_VECTOR_FILE_VERSION) {
      throw new IOException("Invalid version in stream: " + version);
    }
    // Emptied first so that ensureCapacity below copies no old elements into the new array.
    m_index = 0;
    m_sorted = dis.readBoolean();
    final int increment = dis.readInt();
    if(increment <= 0) {
      throw new IOException("Invalid increment in stream: " + increment);
    }
    m_increment = increment;
    final int size = dis.readInt();
    // Only negative sizes are rejected here; a huge size can still fail on allocation, which
    // fromInputStream catches as OutOfMemoryError.
    if(size < 0) {
      throw new IOException("Invalid size in stream: " + size);
    }
    // From version 2 the unique flag follows the size in the stream.
    if(version > 1) {
      m_unique = dis.readBoolean();
    }
    ensureCapacity(size);
    for(int i = 0; i < size; ++i) {
      m_array[i] = dis.readInt();
    }
    m_index = size;
  }

  /**
   * IntVector factory method that reads in a serialized IntVector.
   *
   * @param dis
   * The DataInput stream to read the contents of the list from.
   * @return IntVector or null if an IOException or OutOfMemoryError occurs
   * while reading.
   */
  public static IntVector fromInputStream(DataInput dis)
  {
    IntVector newVector = null;
    try {
      newVector = new IntVector();
      newVector.readFromInputStream(dis);
    } catch(IOException ioex) {
      newVector = null;
    } catch(OutOfMemoryError oom) {
      newVector = null;
    }

    return(newVector);
  }

  /**
   * Creates a new IntVector with this IntVector's properties (sorted,
   * increment, unique) and the same values in the array as this IntVector.
   */
  @Override
  public IntVector clone()
  {
    int[] newArray = null;
    // An empty source passes null, which the array constructor turns into a zero-length array with
    // size 0.
    if(m_array != null && m_index > 0) {
      newArray = new int[m_index];
      System.arraycopy(m_array, 0, newArray, 0, m_index);
    }
    IntVector newIntVector = new IntVector(newArray, m_increment);
    newIntVector.m_sorted = this.m_sorted;
    newIntVector.m_unique = this.m_unique;
    return(newIntVector);
  }

  /**
   * toOutputStream writes a serialized IntVector to the stream.
   */
  public void toOutputStream(DataOutput dos) throws IOException
  {
    dos.writeInt(INT_VECTOR_FILE_VERSION);
    dos.writeBoolean(m_sorted);
    dos.writeInt(m_increment);
    dos.writeInt(m_index);

    // Versions > v1 have added the unique flag to the end of the stream.
    if(INT_VECTOR_FILE_VERSION > 1) {
      dos.writeBoolean(m_unique);
    }
    for(int i = 0; i < m_index; i++) {
      dos.writeInt(m_array[i]);
    }
  }

  private int[] m_array;

  // The increment of the vector array.
  private int m_increment;

  // If true, prevents the vector from containing duplicates. The default
  // value is true.
  private boolean m_unique = true;

  /**
   * If true, adding an int to the vector finds its correct position in the
   * array. If false, adding and int places it at the end of the list.
   */
  private boolean m_sorted;
  /**
   * Number of elements in use; slots at m_index and above in m_array are not part of the vector.
   */
  private int m_index;

  /**
   * CTOR
   *
   * @param i_nSize
   * The initial size of the vector
   * @param i_nIncrement
   * The increment size of the vector
   */
  public IntVector(int i_nSize, int i_nIncrement, boolean i_bSorted, boolean i_bUnique)
  {
    m_increment = i_nIncrement;
    m_array = new int[i_nSize];
    m_sorted = i_bSorted;
    m_unique = i_bUnique;
  }

  private IntVector()
  {
  }

  // Copy CTOR
  public IntVector(IntVector i_list)
  {
    m_array = new int[i_list.m_array.length];
    m_increment = i_list.m_increment;
    m_index = i_list.m_index;
    m_sorted = i_list.m_sorted;
    m_unique = i_list.m_unique;
    if(m_index > 0) {
      System.arraycopy(i_list.m_array, 0, m_array, 0, m_index);
    }
  }

  /**
   * CTOR that sets the list value directly to I_array. The user must set the
   * sorted flag accordingly. The size will be the size of the array and the
   * increment will be set appropriately.
   *
   * @param i_array
   * The array to set the list to. If the array is null then m_array is
   * initialized to a new, 0 length, int array.
   * @param i_nIncrement
   * The increment the list should use.
   */
  public IntVector(int[] i_array, int i_nIncrement)
  {
    if(i_array != null) {
      // The caller's array is used directly, so later changes through either reference are seen by
      // both. m_unique keeps its default of true.
      m_array = i_array;
    } else {
      m_array = new int[0];
    }
    m_increment = i_nIncrement;
    m_sorted = false;
    m_index = m_array.length;
  }

  public IntVector(int i_nSize, int i_nIncrement, boolean i_bSorted)
  {
    this(i_nSize, i_nIncrement, i_bSorted, true);
  }

  public IntVector(int i_nSize, int i_nIncrement)
  {
    this(i_nSize, i_nIncrement, true);
  }

  public boolean isUnique()
  {
    return m_unique;
  }

  public void setUnique(boolean i_bUnique)
  {
    m_unique = i_bUnique;
  }

  public void append(int newInt)
  {
    // append ignores m_sorted and m_unique and always adds at the end.
    if(m_index == m_array.length) {
      grow();
    }
    m_array[m_index] = newInt;
    m_index++;
  }

  /**
   * Returns a new IntVector containing a merged view of the data in I_o1 and
   * I_o2.
   *
   * @param i_o1
   * A sorted IntVector to merge
   * @param i_o2
   * A sorted IntVector to merge
   * @param i_bUnique
   * If true, the new IntVector will only contain one duplicate
   */
  public static IntVector sortedMerge(IntVector i_o1, IntVector i_o2, boolean i_bUnique)
  {
    if(!(i_o1.m_sorted && i_o2.m_sorted)) {
      throw new IllegalStateException(
        "sortedMerge requires both vectors to be sorted");
    }

    // The sum of both sizes is enough room for every merged value, which matters because the loop
    // writes straight into m_array without growing it.
    IntVector result = new IntVector(Math.max(
      i_o1.m_index + i_o2.m_index, i_o1.m_array.length), i_o1.m_increment,
        true, i_bUnique);

    // i1 and i2 are pointers into I_o1 and I_o2, respectivly. index is the
    // position in result.
    int i1 = 0, i2 = 0, index = 0;

    while(i1 < i_o1.m_index || i2 < i_o2.m_index) {
      int tempAppend;
      // On equal values the element from i_o2 is taken first; either order gives the same sorted
      // output.
      if(i2 >= i_o2.m_index || (i1 < i_o1.m_index && i_o1.m_array[i1] < i_o2.m_array[i2])) {
        tempAppend = i_o1.m_array[i1++];
      } else {
        tempAppend = i_o2.m_array[i2++];
      }

      // Output is nondecreasing, so comparing with the last written value is enough to drop
      // duplicates, including ones repeated within a single input.
      if(!i_bUnique || index == 0 || result.m_array[index - 1] < tempAppend) {
        result.m_array[index++] = tempAppend;
      }
    }

    result.m_index = index;

    return(result);
  }

  /**
   * Returns a new IntVector being the intersection of IntVector (n1) and
   * IntVector (o2). The result is given the sorted and unique properties
   * of n1.
   *
   * @param n1
   * The order of elements are important. The elements of the resulting
   * IntVector will be in the same order as this IntVector
   * @param o2
   * The IntVector that contains the values to be included in the
   * intersection.
   */
  public static IntVector orderedIntersection(IntVector n1, IntVector o2)
  {
    IntVector result = new IntVector(n1.m_index,
      n1.m_increment, n1.m_sorted, n1.m_unique);
    int nInsert = 0;
    for(int i = 0; i < n1.m_index; i++) {
      // contains on o2 is a binary search if o2 is sorted and a linear scan otherwise.
      if(o2.contains(n1.m_array[i])) {
        result.m_array[nInsert++] = n1.m_array[i];
      }
    }
    result.m_index = nInsert;
    return(result);
  }

  /**
   * Retruns a new IntVector representing the sorted intersection of 01 and 02.
   * When the o1,i and o2.i are equal, they will be included in the new
   * IntVector. Depending on the I_bUnique flag, duplicates will or will not
   * appear in the new IntVector.
   *
   * @param n1
   * A sorted IntVector
   * @param n2
   * A sorted IntVector
   * @param i_bUnique
   * If true, will not allow duplicates in the new IntVector.
   */
  public static IntVector sortedIntersection(IntVector n1, IntVector n2, boolean i_bUnique)
  {
    if(!(n1.m_sorted && n2.m_sorted)) {
      throw new IllegalStateException(
        "sortedIntersection requires both vectors to be sorted");
    }
    // Each match advances both pointers, so there are never more matches than the shorter input's
    // size.
    IntVector result = new IntVector(Math.min(n1.m_index, n2.m_index),
      n1.m_increment, true, i_bUnique);
    int i1 = 0, i2 = 0, index = 0;

    while(i1 < n1.m_index && i2 < n2.m_index) {
      if(n1.m_array[i1] == n2.m_array[i2]) {
        int tempAppend = n1.m_array[i1];
        if(!i_bUnique || index == 0 || result.m_array[index - 1] < tempAppend) {
          result.m_array[index++] = tempAppend;
        }
        i1++;
        i2++;
      } else if(n1.m_array[i1] < n2.m_array[i2]) {
        i1++;
      } else {
        i2++;
      }
    }

    result.m_index = index;

    return(result);
  }

  /**
   * Ensures that the capacity of the array is at least
   * i_nCapacity. If the array's current capacity
   * is less than i_nCapacity then the array will be
   * grown via an increment of m_increment.
   * m_array may be null for a vector built by the private constructor.
   *
   * @param i_nCapacity
   * The capacity of the array. Element{0 ... i_nCapacity - 1} MUST be
   * available to this array
   */
  public void ensureCapacity(int i_nCapacity)
  {
    int arrayLength = 0;
    if(m_array != null) {
      arrayLength = m_array.length;
    }
    if(m_array == null || arrayLength < i_nCapacity) {
      int diff = i_nCapacity - arrayLength;
      // Rounds the shortfall down to whole increments, then adds one more. Example: length 10,
      // increment 8, capacity 25: diff 15, 15/8*8 = 8, 8+10+8 = 26.
      long newSize = (long)diff / m_increment * m_increment + arrayLength
        + m_increment;
      // Falls back to the exact request when the rounded size would not fit in an int.
      if(newSize > Integer.MAX_VALUE) {
        newSize = i_nCapacity;
      }
      int[] newArray = new int[(int)newSize];
      // Only the m_index live elements are carried over.
      if(m_index > 0 && m_array != null) {
        System.arraycopy(m_array, 0, newArray, 0, m_index);
      }
      m_array = newArray;
    }
  }

  public void appendRange(IntVector i_src, int i_startIndex, int i_end)
  {
    if(m_sorted) {
      throw new IllegalStateException(
        "IntVector: don't use append if sorted");
    }
    // Adjust
    if(i_end > i_src.m_index - i_startIndex) {
      i_end = i_src.m_index - i_startIndex;
    }

    appendRangeInner(i_src.m_array, i_startIndex, i_end);
  }

  public void appendRange(int[] i_src, int i_startIndex, int i_end)
  {
    if(m_sorted) {
      throw new IllegalStateException(
        "IntVector: don't use append if sorted");
    }
    // Adjust
    if(i_end > i_src.length - i_startIndex) {
      i_end = i_src.length - i_startIndex;
    }

    appendRangeInner(i_src, i_startIndex, i_end);
  }

  private void appendRangeInner(int[] i_src, int i_startIndex, int i_end)
  {
    if(m_sorted) {
      throw new IllegalStateException(
        "IntVector: don't use append if sorted");
    }
    if(i_end > 0) {
      ensureCapacity(m_index + i_end);
      System.arraycopy(i_src, i_startIndex, m_array, m_index, i_end);
      m_index += i_end;
    }
  }

  public void removeRange(int i_startIndex, int i_end)
  {
    // quick case
    if(i_startIndex == 0 && i_end >= m_index) {
      removeAll();
    } else if(i_startIndex < m_index) {
      if(i_startIndex + i_end > m_index) {
        i_end = m_index - i_startIndex;
      }

      // When the removed range reaches the tail, nothing follows it and no shift is needed.
      if(i_end != m_index - i_startIndex) {
        System.arraycopy(m_array, i_startIndex + i_end, m_array,
          i_startIndex, m_index - i_startIndex - i_end);
      }
      m_index -= i_end;
    }
  }

  /**
   * Adds newInt to the vector. If the vector is sorted, newInt is placed at
   * its sorted position; otherwise it is appended. This method MAY resize
   * the vector.
   *
   * @param newInt
   * The integer to insert into the vector.
   * @return int
   * The index that newInt was added in, or -1 if the vector is sorted and
   * unique and already contains newInt.
   */
  public int insert(int newInt)
  {
    int pos = -1;

    if(m_sorted) {

      // search returns the last index whose value is at most newInt, so ++pos inserts after any
      // equal elements, and -1 becomes position 0.
      pos = search(newInt);

      if(m_unique && pos > -1 && m_array[pos] == newInt) {
        return -1;
      }
      ++pos;
    } else {
      pos = m_index;
    }

    // insertElementAt always returns true, so this returns pos.
    if(true == insertElementAt(newInt, pos)) {
      return pos;
    }

    return -1;
  }

  /**
   * Inserts i_iValue at i_nIndex, shifting later elements up by one. This
   * method MAY resize the vector.
   *
   * @return boolean
   * Always true
   */
  public boolean insertElementAt(int i_iValue, int i_nIndex)
  {
    // Places the value exactly at i_nIndex without regard to m_sorted; on a sorted vector the
    // caller must choose a position that keeps the order.
    if(m_index == m_array.length) {
      grow();
    }

    if(i_nIndex < m_index) {
      System.arraycopy(m_array, i_nIndex, m_array, i_nIndex + 1, m_index - i_nIndex);
    }

    m_array[i_nIndex] = i_iValue;

    m_index++;

    return true;
  }

  public boolean contains(int target)
  {
    int pos = search(target);
    return(pos > -1 && m_array[pos] == target);
  }

  /**
   * <code>find</code> locates an element if it is present in the vector.
   * <p>
   *
   * @param target
   * an <code>int</code> value to search for
   * @return an <code>int</code> value (index) if the element is present or -1
   * if the element was not found
   */
  public int find(int target)
  {
    int pos = search(target);
    if(pos <= -1 || m_array[pos] != target) {
      pos = -1;
    }
    return(pos);
  }

  /**
   * Convenience method that removes the last element of the array.
   *
   * @return boolean
   * True if the operation was successful (i.e. the list was not empty
   */
  public boolean removeLastElement()
  {
    boolean result = false;
    if(m_index > 0) {
      m_index--;
      result = true;
    }
    return result;
  }

  public boolean remove(int target)
  {
    int pos = search(target);
    if(pos >= 0 && m_array[pos] == target) {
      return(removeElementAt(pos));
    }
    return false;
  }

  /**
   * Removes all elements in I_o2 from this IntVector. Usually this is done by
   * simply iterating through I_o2 and invoking remove on each element. In the
   * case I_o2 == this, removeAll is invoked.
   *
   * @param i_o2
   * The IntVector containing elements to be removed from this
   * IntVector.
   * @return int
   * The number of int values removed from the IntVector
   */
  public int remove(IntVector i_o2)
  {
    int numRemoved = 0;
    // Removing from this while reading its own array would shift the elements being iterated, so
    // the self case clears everything instead.
    if(i_o2 == this) {
      numRemoved = m_index;
      removeAll();
    } else {
      for(int i = 0; i < i_o2.m_index; ++i) {
        numRemoved += remove(i_o2.m_array[i]) ? 1 : 0;
      }
    }

    return numRemoved;
  }

  public boolean removeElementAt(int i_index)
  {
    boolean result = false;
    if(i_index >= 0 && i_index < m_index) {
      if(i_index < m_index) {
        // When i_index is the last element the copy length is 0.
        System.arraycopy(m_array, i_index + 1, m_array, i_index,
          (m_index - i_index) - 1);
      }
      m_index--;
      result = true;
    }
    return result;
  }

  public void removeAll()
  {
    // The backing array keeps its capacity; old values past m_index are left in place but never
    // read.
    m_index = 0;
  }

  /**
   * Replaces the component at the specified index with the specified object.
   *
   * @param i_newElement
   * The i_newElement at position i_index
   * @param i_index
   * The index of the component to be replaced
   * @return
   * the old value stored at i_index
   * @exception ArrayIndexOutOfBoundsException
   * Thrown if i_index is out of bounds
   */
  public int replaceElementAt(int i_newElement, int i_index)
  {
    if(i_index < 0 || i_index >= m_index) {
      throw(new ArrayIndexOutOfBoundsException());
    }
    int oldValue = m_array[i_index];
    m_array[i_index] = i_newElement;
    return(oldValue);
  }

  public int size()
  {
    return m_index;
  }

  public int elementAt(int i_index)
  {
    if(i_index < 0 || i_index >= m_index) {
      throw(new ArrayIndexOutOfBoundsException("Can't read element at index "
        + i_index + ". size=" + this.m_index));
    }
    return m_array[i_index];
  }

  /**
   * Grows the backing array by m_increment elements.
   */
  private void grow()
  {
    // Temp array
    int[] tmp = new int[m_array.length + m_increment];
    System.arraycopy(m_array, 0, tmp, 0, m_array.length);

    // Push up the old array
    m_array = tmp;
  }

  /**
   * if the vector is marked as sorted then a binary search is performed.
   * Otherwise, a linear search is performed.
   *
   * @param i_nValue
   * Is the (integer) value to search for.
   * @return int
   * For an unsorted vector, the index of i_nValue or -1 if it is absent.
   * For a sorted vector, the index of i_nValue if present; otherwise the
   * index of the last element smaller than i_nValue, or -1 if all elements
   * are greater than i_nValue or the vector is empty.
   */
  private int search(int i_nValue)
  {
    // Sorted path invariant: m_array[max] < i_nValue < m_array[min]. The last and first elements
    // are checked before bisecting. Example: [2,4,6,8] searching 5 narrows to max=1, min=2 and
    // returns 1.
    int min = 0;
    if(!m_sorted) {
      for(int i = 0; i < m_index; i++) {
        if(m_array[i] == i_nValue) {
          return i;
        }
      }
      return -1;
    }

    if(m_index == 0) {
      min = -1;
    } else {
      min = m_index - 1;
      int max = 0;
      // Same as m_array[min] > i_nValue. Otherwise the last element is at most i_nValue and its
      // index is the answer.
      if(m_array[min] != i_nValue && m_array[min] >= i_nValue) {
        if(m_array[max] == i_nValue) {
          min = max;
        } else if(m_array[max] > i_nValue) {
          min = -1;
        } else {
          // We know we are bounded by MIN and
          // MAX, either exclusively or inclusively.
          while((min - max) > 1) {
            int mid = (min + max) >>> 1;
            if(m_array[mid] == i_nValue) {
              max = min = mid;
              break;
            }
            if(m_array[mid] > i_nValue) {
              min = mid;
            } else {
              max = mid;
            }
          }
          // On an exact match max was set to mid; otherwise max is the last element below
          // i_nValue.
          min = max;
        }
      }
    }
    return(min);
  }

  public String toDelimSeparatedString(char delim)
  {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < size(); i++) {
      sb.append(elementAt(i));
      if(i < size() - 1) {
        sb.append(delim);
      }
    }
    return(sb.toString());
  }

  public int[] toArray()
  {
    int[] result = new int[m_index];
    if(m_index > 0) {
      System.arraycopy(m_array, 0, result, 0, result.length);
    }
    return(result);
  }

  @Override
  public String toString()
  {
    // An empty vector prints as a marker rather than an empty string.
    return(size() > 0 ? toDelimSeparatedString(',') : "!!empty!!");
  }

  public int lastElement()
  {
    if(m_index > 0) {
      return(m_array[m_index - 1]);
    }
    throw(new ArrayIndexOutOfBoundsException());
  }
}
