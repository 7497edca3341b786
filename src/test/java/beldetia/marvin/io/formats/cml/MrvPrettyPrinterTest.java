/*
 * Checks that MrvPrettyPrinter re-indents compact MRV, with and without a leading XML declaration,
 * through its stream and its byte-array entry points.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class MrvPrettyPrinterTest {

    private static final String COMPACT =
            "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"/></MChemicalStruct></MDocument></cml>";
    /**
     * Each level indents by two spaces, and every element line, the last one too, ends in a
     * newline.
     */
    private static final String INDENTED = "<cml>\n"
            + "  <MDocument>\n"
            + "    <MChemicalStruct>\n"
            + "      <molecule molID=\"m1\"/>\n"
            + "    </MChemicalStruct>\n"
            + "  </MDocument>\n"
            + "</cml>\n";

    @Test
    public void indentsCompactMrvByTwoSpaces() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(COMPACT.getBytes(StandardCharsets.UTF_8));
        String printed = MrvPrettyPrinter.prettyPrint(baos, "UTF-8").toString("UTF-8");
        // The declaration is expected directly before <cml>, with no newline between them.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + INDENTED, printed);
    }

    @Test
    public void withoutXmlTagDropsTheDeclaration() throws Exception {
        // The byte-array variant takes the raw bytes and is expected to give exactly the indented
        // text.
        byte[] printed = MrvPrettyPrinter.prettyPrintWithoutXmlTag(COMPACT.getBytes(StandardCharsets.UTF_8), "UTF-8");
        assertEquals(INDENTED, new String(printed, StandardCharsets.UTF_8));
    }
}
