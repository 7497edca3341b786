package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A vector of primitive float values.
 *
 */
public final class FloatVector implements Serializable, Cloneable {

    private static final long serialVersionUID = -2327634131748729635L;
    private static final int NOT_FOUND_INDEX = -1;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    /**
     * Growth is 1.5x, truncated. From capacity 0 the product stays 0, so minCapacity decides.
     */
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    private float[] values;
    /**
     * Always size <= values.length. Slots past size may hold stale values.
     */
    private int size;

    public FloatVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public FloatVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException(
                    "The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        this.values = new float[initialCapacity];
    }

    /**
     * Copies the array, so later changes to it do not affect this vector. A null array throws
     * NullPointerException.
     */
    public FloatVector(float[] array) {
        this.values = Arrays.copyOf(array, array.length);
        this.size = array.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FloatVector other = (FloatVector) obj;
        if (this.size != other.size) {
            return false;
        }
        for (int i = 0; i < this.size; ++i) {
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
            // differs from the == used by indexOf, contains and count.
            if (Float.compare(this.values[i], other.values[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Float hash codes agree with Float.compare equality, so hashCode stays consistent with
        // equals.
        int result = this.size;
        for (int i = 0; i < this.size; ++i) {
            result = prime * result + Float.valueOf(this.values[i]).hashCode();
        }
        return result;
    }

    /**
     * @return the number of elements this vector can hold without increasing
     *         the internal capacity.
     */
    public int capacity() {
        return this.values.length;
    }

    /**
     * @return the number of elements this vector holds.
     */
    public int size() {
        return this.size;
    }

    /**
     * @return true if this vector holds no elements.
     * @see #size()
     */
    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Sets the number of element this vector should hold. If it is necessary
     * this operation trims or extends the vector.
     *
     * @param size the new size
     */
    public void setSize(int size) {
        // A negative size is treated as 0.
        size = Math.max(0, size);
        // Shrinking keeps the capacity and leaves the old values past size.
        if (size <= this.size) {
            this.size = size;
        } else {
            ensureCapacity(size);
            // Zero-fill is needed because slots past size may still hold values from before a
            // shrink or clear.
            Arrays.fill(this.values, this.size, size, 0.0f);
            this.size = size;
        }
    }

    /**
     * Trims the internal capacity of this vector.
     */
    public void trimToSize() {
        if (this.values.length > this.size) {
            this.values = toArray();
        }
    }

    /**
     * Ensures that this vector can hold at least {@code minCapacity} elements
     * without increasing the internal capacity.
     *
     * @param minCapacity the new minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > this.values.length) {
            // Example: capacity 10 needing 11 grows to 15, and needing 20 grows to 20.
            int newCapacity = Math.max((int) (this.values.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            this.values = Arrays.copyOf(this.values, newCapacity);
        }
    }

    /**
     * @param index the index of the element to be fetched
     * @return the {@code index}th element
     * @throws IndexOutOfBoundsException if the {@code index} is not valid
     */
    public float get(int index) {
        // Only the upper bound is checked. A negative index fails at the array access with
        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
        if (index >= this.size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, this.size));
        }
        return this.values[index];
    }

    /**
     * Replaces the element at the specified position in this vector with the
     * specified element.
     *
     * @param index index of the element to replace
     * @param element the value to set
     * @throws IndexOutOfBoundsException if the {@code index} is not valid
     */
    public void set(int index, float element) {
        if (index >= this.size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, this.size));
        }
        this.values[index] = element;
    }

    /**
     * @return the first element; the element of index 0.
     * @throws NoSuchElementException if this vector is empty
     */
    public float firstElement() {
        if (this.size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return this.values[0];
    }

    /**
     * @return the last element; the element of index {@code size - 1}
     * @throws NoSuchElementException if this vector is empty
     */
    public float lastElement() {
        if (this.size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return this.values[this.size - 1];
    }

    /**
     * Appends the specified element to the end of this vector.
     *
     * @param element element to be appended to this vector
     */
    public void add(float element) {
        final int targetSize = this.size + 1;
        if (targetSize > this.values.length) {
            ensureCapacity(targetSize);
        }
        this.values[this.size++] = element;
    }

    /**
     * Inserts the specified element at the specified position in this vector.
     *
     * @param index index at which the specified element is to be inserted
     * @param element element to be inserted
     * @throws IndexOutOfBoundsException if the {@code index} is not in range
     */
    public void add(int index, float element) {
        // index == size is allowed and appends.
        if (index > this.size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, this.size));
        }
        ensureCapacity(this.size + 1);
        // Shifts the tail right by one; System.arraycopy handles the overlap.
        System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
        this.values[index] = element;
        ++this.size;
    }

    /**
     * Appends the elements of the given vector to the end of this vector, in
     * the order that they appear in the specified vector.
     *
     * @param vector vector containing elements to be added to this vector
     * @return true if this vector changed after the operation
     * @throws IllegalArgumentException if input vector is null
     */
    public boolean addAll(FloatVector vector) {
        if (vector == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // Passes size, so unused capacity is not copied. Adding a vector to itself works, because
        // the array is captured before ensureCapacity can replace values.
        return addElements(vector.values, 0, vector.size);
    }

    /**
     * Appends the elements of the given array to the end of this vector, in the
     * order that they appear in the specified array.
     *
     * @param array array containing elements to be added to this vector
     * @return true if this vector changed after the operation
     * @throws IllegalArgumentException if input array is null
     */
    public boolean addAll(float[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }
        return addElements(array, 0, array.length);
    }


    /**
     * Appends a certain number of elements from the specified array to the end
     * of this vector, in the order that they appear in the array starting from
     * a given offset position. Elements beyond the end of the array are not
     * copied.
     *
     * @param array    array containing element(s) to be added to this vector
     * @param offset   offset pointing at the first element in the array to add
     *                 to this vector
     * @param length   the number of elements to add
     * @throws IndexOutOfBoundsException if offset is negative
     * @return true if this vector changed after the operation
     */
    public boolean addElements(float[] array, int offset, int length)
    {
        // Clips to the array end. Example: array length 5, offset 3, length 4 copies 2. An offset
        // past the end gives a negative count, which System.arraycopy rejects.
        final int lengthToCopy = Math.min(offset + length, array.length) - offset;
        ensureCapacity(this.size + lengthToCopy);
        System.arraycopy(array, offset, this.values, this.size, lengthToCopy);
        this.size += lengthToCopy;
        return lengthToCopy > 0;
    }

    /**
     * Removes the element at the specified position in this vector. Shifts any
     * subsequent elements to the left.
     *
     * @param index index of the element to be removed
     * @return the element that was removed from the vector
     * @throws IndexOutOfBoundsException if the {@code index} is not valid
     */
    public float remove(int index) {
        // get() validates the index before anything is shifted.
        final float value = get(index);
        final int numberToCopy = this.size - index - 1;
        if (numberToCopy > 0) {
            System.arraycopy(this.values, index + 1, this.values, index, numberToCopy);
        }
        --this.size;
        return value;
    }

    /**
     * Removes the element at the end of this vector.
     *
     * @return the element that was removed from the vector
     * @see #remove(int)
     * @throws IndexOutOfBoundsException if this vector is empty
     */
    public float removeLast() {
        // On an empty vector remove(-1) fails at the array access with an
        // IndexOutOfBoundsException subclass.
        return remove(this.size - 1);
    }

    /**
     * Removes the first occurrence of the specified element from this vector.
     *
     * @param elem element to be removed from this vector, if present
     * @return true if this vector had contained the specified element
     */
    public boolean removeElement(float elem) {
        final int index = indexOf(elem);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * Removes all elements from this vector.
     */
    public void clear() {
        // Keeps the capacity and the old values; setSize zero-fills them if the vector grows
        // again.
        this.size = 0;
    }

    /**
     * Sets all of the elements of this vector to the specified value.
     *
     * @param elem the value to be stored in all elements of the vector
     */
    public void fill(float elem) {
        Arrays.fill(this.values, 0, this.size, elem);
    }

    /**
     * Determines if the specified value occurs as a component in this vector.
     *
     * @param elem an element
     * @return true if and only if the specified element is a member of this
     *         vector
     */
    public boolean contains(float elem) {
        return indexOf(elem, 0) >= 0;
    }

    /**
     * Searches for the first occurrence of the given value.
     *
     * @param elem an element
     * @return the index of the first occurrence of the given value, or -1 if
     *         this vector does not contain the specified element
     */
    public int indexOf(float elem) {
        return indexOf(elem, 0);
    }

    /**
     * Searches for the first occurrence of the given element, beginning the
     * search at {@code fromIndex}.
     *
     * @param elem      an element
     * @param fromIndex the index to start the search from
     * @return the index of the first occurrence of the element in this vector
     *         at position {@code fromIndex} or later in the vector, -1 if the
     *         element does not occur.
     */
    public int indexOf(float elem, int fromIndex) {
        fromIndex = Math.max(0, fromIndex);
        for (int i = fromIndex; i < this.size; ++i) {
            // Uses ==, so NaN is never found and 0.0 matches -0.0.
            if (elem == this.values[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Searches for the first occurrence of the specified element by binary
     * search algorithm.
     * <p>
     * This method relies on {@link Arrays#binarySearch(float[], int, int, float)}.
     *
     * @param elem the value to be searched for
     * @return the index of the search key, if it is contained in the vector;
     *         otherwise, {@code -1}
     * @see Arrays#binarySearch(float[], int, int, float)
     */
    public int indexOfWithBinarySearch(float elem) {
        // Requires the used part to be sorted ascending. With duplicates, Arrays.binarySearch may
        // return any matching index, not necessarily the first.
        int result = Arrays.binarySearch(this.values, 0, this.size, elem);
        return (result >= 0) ? result : NOT_FOUND_INDEX;
    }

    /**
     * Returns the index of the last occurrence of the specified element in this
     * vector, or -1 if this vector does not contain the element.
     * <p>
     * The search begins at the end of the vector; from the element that has the
     * index vector.size() - 1, and works down towards the 0th index.
     *
     * @param elem an element.
     * @return the index of the last occurrence of the element in this vector;
     *         -1 if the element does not occur.
     */
    public int lastIndexOf(float elem) {
        return lastIndexOf(elem, this.size - 1);
    }

    /**
     * Searches backwards for the specified element, starting from the specified
     * index, and returns an index to it.
     * <p>
     * If the specified index is greater than the index of the last element in
     * this vector, it will behave as if the specified index is equal to the
     * index of the last element.
     *
     * @param elem      an element
     * @param fromIndex the index to start searching from
     * @return index of the last occurrence of the specified element in this
     *         vector at position less than or equal to {@code fromIndex}; -1
     *         if the element is not found.
     */
    public int lastIndexOf(float elem, int fromIndex) {
        // A fromIndex past the end is clamped to the last element, and a negative one finds
        // nothing.
        for (int i = Math.min(fromIndex, size() - 1); i >= 0; --i) {
            if (elem == this.values[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Counts the occurrence of the specified element.
     *
     * @param elem an element
     * @return number of occurrences of the given element in this vector.
     */
    public int count(float elem) {
        int count = 0;
        for (int i = 0; i < this.size; ++i) {
            if (this.values[i] == elem) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sorts this vector into ascending order.
     *
     * @see Arrays#sort(float[])
     */
    public void sort() {
        // Arrays.sort orders -0.0 before 0.0 and puts NaN last.
        Arrays.sort(this.values, 0, this.size);
    }

    /**
     * Reverses the order of the elements in this vector.
     */
    public void reverse() {
        // Runs size/2 times, so for an odd size the middle element stays in place.
        for (int i = this.size / 2; --i >= 0;) {
            swap(this.values, i, this.size - 1 - i);
        }
    }

    private static void swap(float[] array, int i, int j) {
        float tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    /**
     * Clones this vector.
     *
     * @return a new vector that is a clone of this vector
     */
    @Override
    public FloatVector clone() {
        FloatVector clone;
        try {
            clone = (FloatVector) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, since the class implements Cloneable.
            throw new RuntimeException(e);
        }
        // super.clone() copies size and shares values, so the used part is copied here. The
        // clone's capacity equals its size.
        clone.values = Arrays.copyOf(this.values, this.size);
        return clone;
    }

    /**
     * @return an float array containing elements of this vector
     */
    public float[] toArray() {
        return Arrays.copyOf(this.values, this.size);
    }

    @Override
    public String toString() {
        if (this.size == 0) {
            return "[]";
        }
        if (this.size == 1) {
            return "[" + get(0) + "]";
        }
        //Initial capacity estimate: each element with its separating comma
        final StringBuilder sb = new StringBuilder(this.size * 3);
        sb.append('[');
        sb.append(get(0));
        for (int i = 1; i < this.size; ++i) {
            sb.append(',');
            sb.append(get(i));
        }
        sb.append(']');
        return sb.toString();
    }

    public List<Float> asUnmodifiableList() {
        // A live view that reflects later changes to this vector. Mutators inherited from
        // AbstractList throw UnsupportedOperationException.
        return new AbstractList<Float>() {

            @Override
            public Float get(int index) {
                return FloatVector.this.get(index);
            }

            @Override
            public int size() {
                return FloatVector.this.size();
            }
        };
    }

}
