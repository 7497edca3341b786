/*
 * Checks VectorOperations numerically: cross products including two-component input, angles,
 * normalization of zero and NaN vectors, subtraction of unequal lengths, a cube raster centered on
 * the origin, sp3 deformation of four neighbors around a hub, and three radius modes over an index
 * subset.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class VectorOperationsTest {

    private static final double DELTA = 1e-9;
    private static final double MAX_ANGLE = Math.toRadians(170);

    @Test
    public void crossProductAndAngle() {
        assertArrayEquals(new double[] {0, 0, 1},
                VectorOperations.vectProd(new double[] {2, 0, 0}, new double[] {0, 0.5, 0}), DELTA);
        // Two-component vectors are expected to act as if z = 0: (0, 1, 0) × (1, 0, 0) = (0, 0,
        // -1).
        assertArrayEquals(new double[] {0, 0, -1},
                VectorOperations.vectProd(new double[] {0, 1}, new double[] {1, 0}), DELTA);
        assertEquals(Math.PI / 2, VectorOperations.angle(new double[] {1, 0, 0}, new double[] {0, 3, 0}), DELTA);
        assertEquals(Math.PI, VectorOperations.angle(new double[] {1, 0, 0}, new double[] {-2, 0, 0}), DELTA);
        // cos = 5 / (1 · √50) = 1/√2, so the angle is π/4; the lengths of the vectors do not
        // matter.
        assertEquals(Math.PI / 4, VectorOperations.angle(new double[] {1, 0, 0}, new double[] {5, 5, 0}), DELTA);
    }

    @Test
    public void normalizeSafeOfZeroAndInvalidVectors() {
        double[] v = {3, 0, 4};
        VectorOperations.normalizeSafe(v);
        assertArrayEquals(new double[] {0.6, 0, 0.8}, v, DELTA);
        double[] zero = {0, 0, 0};
        // A zero vector with the flag true is left as it is, with false it throws, and a NaN
        // component throws even with true.
        VectorOperations.normalizeSafe(zero, true);
        assertArrayEquals(new double[] {0, 0, 0}, zero, 0);
        assertThrows(UnsupportedOperationException.class,
                () -> VectorOperations.normalizeSafe(new double[] {0, 0, 0}, false));
        assertThrows(UnsupportedOperationException.class,
                () -> VectorOperations.normalizeSafe(new double[] {Double.NaN, 1, 0}, true));
    }

    @Test
    public void minusOfVectorsOfUnequalLength() {
        // The shorter operand counts as padded with zeros: (1, 2, 3) − (1, 1, 0) = (0, 1, 3), and
        // swapping the operands flips the signs.
        assertArrayEquals(new double[] {0, 1, 3},
                VectorOperations.minus(new double[] {1, 2, 3}, new double[] {1, 1}), 0);
        assertArrayEquals(new double[] {0, -1, -3},
                VectorOperations.minus(new double[] {1, 1}, new double[] {1, 2, 3}), 0);
        // Matrix rows of different lengths give null.
        assertNull(VectorOperations.minus(new double[][] {{1, 2}, {1, 2, 3}}, new double[] {1, 1}));
    }

    @Test
    public void cubeRasterIsCenteredOnTheOrigin() {
        assertNull(VectorOperations.genCubeRaster(1.5, 0));
        for (int count : new int[] {8, 30}) {
            // For 8 and for 30 points the raster must hold exactly that many distinct points,
            // average to the origin and place its first two points 1.5 apart.
            double[][] raster = VectorOperations.genCubeRaster(1.5, count);
            assertEquals(count, raster.length);
            assertArrayEquals(new double[] {0, 0, 0}, VectorOperations.avg(raster), DELTA);
            Set<String> distinct = new HashSet<String>();
            for (double[] point : raster) {
                distinct.add(point[0] + "," + point[1] + "," + point[2]);
            }
            assertEquals(count, distinct.size());
            assertEquals(1.5, VectorOperations.vectLen(raster[0], raster[1]), DELTA);
        }
    }

    @Test
    public void sp3DeformationOfTetrahedronAndFlatSquare() {
        double[] hub = {1, 1, 1};
        // Each neighbor lies √3 from the hub, for example (2, 0, 0) − (1, 1, 1) = (1, −1, −1), in
        // a tetrahedral arrangement that is expected not to count as deformed.
        double[][] tetrahedron = {{2, 2, 2}, {2, 0, 0}, {0, 2, 0}, {0, 0, 2}};
        assertFalse(VectorOperations.isSP3Deformed(hub, tetrahedron, 0.5, MAX_ANGLE, 0.1));
        // The square puts four neighbors at distance 1 in the plane z = 1, at right angles to each
        // other, and is expected to count as deformed.
        double[][] square = {{2, 1, 1}, {1, 2, 1}, {0, 1, 1}, {1, 0, 1}};
        assertTrue(VectorOperations.isSP3Deformed(hub, square, 0.5, MAX_ANGLE, 0.1));
        // Only the first neighbor moves, to √0.03, about 0.17, from the hub, and that alone is
        // expected to make it deformed.
        double[][] shortBond = {{1.1, 1.1, 1.1}, {2, 0, 0}, {0, 2, 0}, {0, 0, 2}};
        assertTrue(VectorOperations.isSP3Deformed(hub, shortBond, 0.5, MAX_ANGLE, 0.1));
        assertThrows(IndexOutOfBoundsException.class,
                () -> VectorOperations.isSP3Deformed(hub, new double[3][3], 0.5, MAX_ANGLE, 0.1));
    }

    @Test
    public void radiusAverageMinimumAndEdges() {
        double[] center = {0, 0, 0};
        double[][] points = {{1, 0, 0}, {0, 2, 0}, {0, 0, 3}, {9, 9, 9}};
        int[] use = {0, 1, 2};
        // Point (9, 9, 9) is outside the index subset; the distances used are 1, 2 and 3, whose
        // average is 2.0 and whose minimum is 1.0.
        assertEquals(2.0, VectorOperations.calcRadius(center, points, use, true, false), DELTA);
        assertEquals(1.0, VectorOperations.calcRadius(center, points, use, false, false), DELTA);
        // √1.25 is half of √5, the distance between (1, 0, 0) and (0, 2, 0), which is the shortest
        // of the three pairwise distances.
        assertEquals(Math.sqrt(1.25), VectorOperations.calcRadius(center, points, use, false, true), DELTA);
        // A two-component center against three-component points throws.
        assertThrows(UnsupportedOperationException.class,
                () -> VectorOperations.calcRadius(new double[2], points, use, true, false));
    }
}
