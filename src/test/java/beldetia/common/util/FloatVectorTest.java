/*
 * Exercises FloatVector through growth from capacity 1, insertion, removal, search, sorting,
 * reversal, cloning, equality and the exceptions thrown on an empty vector or bad arguments,
 * comparing contents through toArray and toString.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

public class FloatVectorTest {

    @Test
    public void growsInsertsAndRemoves() {
        FloatVector v = new FloatVector(1);
        v.add(1f);
        v.add(3f);
        // Inserting at 1 shifts 3 to the right, so [1, 3] becomes [1, 2, 3], and inserting at 0
        // then gives [0, 1, 2, 3].
        v.add(1, 2f);
        v.add(0, 0f);
        v.addAll(new float[] {4f, 5f});
        assertArrayEquals(new float[] {0f, 1f, 2f, 3f, 4f, 5f}, v.toArray());
        // remove returns the removed value; the removals go from [0, 1, 2, 3, 4, 5] to [0, 2, 3,
        // 4, 5], then [0, 2, 3, 4] and, by value, [0, 2, 4], while removing an absent value
        // returns false.
        assertEquals(1f, v.remove(1));
        assertEquals(5f, v.removeLast());
        assertTrue(v.removeElement(3f));
        assertFalse(v.removeElement(9f));
        assertArrayEquals(new float[] {0f, 2f, 4f}, v.toArray());
        assertEquals("[0.0,2.0,4.0]", v.toString());
        // Growing the size past the contents pads with 0.0, as the expected text shows.
        v.setSize(5);
        assertEquals("[0.0,2.0,4.0,0.0,0.0]", v.toString());
    }

    @Test
    public void searchesSortsAndReverses() {
        FloatVector v = new FloatVector(new float[] {3f, 1f, 2f, 1f});
        assertEquals(1, v.indexOf(1f));
        // With a start index, indexOf searches forward from index 2 and finds 3, while lastIndexOf
        // searches back from index 2 and finds 1.
        assertEquals(3, v.indexOf(1f, 2));
        assertEquals(3, v.lastIndexOf(1f));
        assertEquals(1, v.lastIndexOf(1f, 2));
        assertEquals(-1, v.indexOf(7f));
        assertEquals(2, v.count(1f));
        v.sort();
        assertArrayEquals(new float[] {1f, 1f, 2f, 3f}, v.toArray());
        assertEquals(2, v.indexOfWithBinarySearch(2f));
        // An absent value gives -1 from the binary search, not an insertion point.
        assertEquals(-1, v.indexOfWithBinarySearch(2.5f));
        v.reverse();
        assertArrayEquals(new float[] {3f, 2f, 1f, 1f}, v.toArray());
    }

    @Test
    public void cloneIsIndependentAndEqual() {
        FloatVector v = new FloatVector(new float[] {1f, 2f});
        FloatVector c = v.clone();
        assertNotSame(v, c);
        assertEquals(v, c);
        assertEquals(v.hashCode(), c.hashCode());
        // Changing the clone leaves the original at 1, so the two do not share storage, and they
        // are no longer equal.
        c.set(0, 9f);
        assertEquals(1f, v.get(0));
        assertFalse(v.equals(c));
    }

    @Test
    public void invalidAccessThrows() {
        FloatVector v = new FloatVector();
        assertEquals("[]", v.toString());
        assertThrows(IllegalArgumentException.class, () -> new FloatVector(-1));
        assertThrows(NoSuchElementException.class, v::firstElement);
        assertThrows(NoSuchElementException.class, v::lastElement);
        assertThrows(IndexOutOfBoundsException.class, () -> v.get(0));
        assertThrows(IndexOutOfBoundsException.class, () -> v.add(1, 1f));
        assertThrows(IndexOutOfBoundsException.class, v::removeLast);
        assertThrows(IllegalArgumentException.class, () -> v.addAll((FloatVector) null));
    }
}
