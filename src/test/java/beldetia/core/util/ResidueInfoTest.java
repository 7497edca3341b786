/*
 * Checks that ResidueInfo.getAtomName and getAtomId map atom numbers and names both ways for ALA
 * and for the last residue ID, and that they answer null or 0 out of range.
 */
package beldetia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class ResidueInfoTest {

    /** Residue ID of ALA: after UNK and the twelve nucleotides. */
    private static final int ALA = 13;
    private static final int GLX = ResidueInfo.PDB_RES_COUNT - 1;

    @Test
    public void atomNamesAndIdsAreInverse() {
        // Atom numbers start at 1: number 1 of ALA is C, and CA is number 5.
        assertEquals("C", ResidueInfo.getAtomName(ALA, 1));
        assertEquals(5, ResidueInfo.getAtomId(ALA, "CA"));
        assertEquals("CA", ResidueInfo.getAtomName(ALA, 5));
        assertEquals("AE2", ResidueInfo.getAtomName(GLX, 10));
        assertEquals(10, ResidueInfo.getAtomId(GLX, "AE2"));
    }

    @Test
    public void outOfRangeGivesNullAndUnknownNameZero() {
        // For ALA only the numbers 1 to 13 are expected to have names, and residue IDs 0, −1 and
        // PDB_RES_COUNT give null.
        assertNull(ResidueInfo.getAtomName(ALA, 0));
        assertNull(ResidueInfo.getAtomName(ALA, 14));
        assertNull(ResidueInfo.getAtomName(0, 1));
        assertNull(ResidueInfo.getAtomName(-1, 1));
        assertNull(ResidueInfo.getAtomName(ResidueInfo.PDB_RES_COUNT, 1));
        assertEquals(0, ResidueInfo.getAtomId(ALA, "SG"));
    }
}
