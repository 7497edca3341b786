package beldetia.common.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A vector of primitive byte values.
 *
 */
public final class ByteVector implements Serializable {

    private static final long serialVersionUID = 4410718246413436815L;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    private byte[] values;
    private int size;

    public ByteVector() {
        this.values = new byte[DEFAULT_INITIAL_CAPACITY];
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
    public boolean addElements(byte[] array, int offset, int length) {
        final int lengthToCopy = Math.min(offset + length, array.length) - offset;
        if (this.size + lengthToCopy > this.values.length) {
            this.values = Arrays.copyOf(this.values,
                    Math.max((int) (this.values.length * CAPACITY_INCREAMENT_FACTOR), this.size + lengthToCopy));
        }
        System.arraycopy(array, offset, this.values, this.size, lengthToCopy);
        this.size += lengthToCopy;
        return lengthToCopy > 0;
    }

    /**
     * @return a byte array containing elements of this vector
     */
    public byte[] toArray() {
        return Arrays.copyOf(this.values, this.size);
    }
}
