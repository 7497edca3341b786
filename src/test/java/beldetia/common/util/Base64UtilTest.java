/*
 * Checks Base64Util and Base64OutputStream against the JDK Base64 encoder: plain and line-broken
 * encodings of the same bytes, decoding of both, a stream fed in uneven pieces giving the same
 * text as one encode call, and the messages of the IOExceptions thrown for bad input.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class Base64UtilTest {

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte values step by 37 and wrap at 256, so the data is not a plain run; i = 7 gives
            // 270, stored as 14.
            data[i] = (byte) (i * 37 + 11);
        }
        return data;
    }

    @Test
    public void roundTripsWithBothPaddingsWithAndWithoutLineBreaks() throws IOException {
        // Lengths 100, 101 and 102 leave remainders 1, 2 and 0 after division by 3, so the encoded
        // text ends in two, one or no '=' padding characters.
        for (int length : new int[] {100, 101, 102}) {
            byte[] data = data(length);
            String plain = Base64.getEncoder().encodeToString(data);
            assertEquals(plain, Base64Util.encode(data, false));
            String broken = Base64Util.encode(data);
            // Each length gives 34 groups of four, 136 characters, so the one-argument encode is
            // expected to break once after 76 characters and end with a newline.
            assertEquals(plain.substring(0, 76) + "\n" + plain.substring(76) + "\n", broken);
            assertArrayEquals(data, Base64Util.decode(broken));
            assertArrayEquals(data, Base64Util.decode(plain));
        }
    }

    @Test
    public void streamWrittenInPiecesGivesTheSameText() throws IOException {
        byte[] data = data(230);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(baos);
        // Piece sizes 1, 2, 1, a single byte, 110 and 115 add up to 230 and cut across the
        // three-byte groups, so the stream must carry partial groups from one write to the next.
        out.write(data, 0, 1);
        out.write(data, 1, 2);
        out.write(data, 3, 1);
        out.write(data[4]);
        out.write(data, 5, 110);
        out.write(data, 115, 115);
        out.close();
        assertEquals(Base64Util.encode(data), baos.toString());
    }

    @Test
    public void decodeRejectsInvalidCharacterAndTruncatedGroup() {
        assertEquals("Invalid character",
                assertThrows(IOException.class, () -> Base64Util.decode("A!CD")).getMessage());
        assertEquals("Invalid character",
                assertThrows(IOException.class, () -> Base64Util.decode("AB!=")).getMessage());
        assertEquals("Unexpected end of file",
                assertThrows(IOException.class, () -> Base64Util.decode("QUJ")).getMessage());
    }
}
