/*
 * Runs CalculatorPluginLicenseNameConverter.main with one class name and checks the captured
 * output: a plugin group name for known classes and a dash for other classes.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class CalculatorPluginLicenseNameConverterTest {

    private static String run(String classname) {
        // System.out is swapped for a buffer and restored in finally, so a main that throws cannot
        // leave later tests writing into the buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CalculatorPluginLicenseNameConverter.main(new String[] {classname});
        } finally {
            System.setOut(saved);
        }
        // trim drops surrounding whitespace such as a trailing line separator.
        return out.toString().trim();
    }

    @Test
    public void mainPrintsTheGroupOfAKnownClassAndDashForAnUnknownOne() {
        assertEquals("Partitioning Plugin Group", run("beldetia.marvin.calculations.logPPlugin"));
        assertEquals("Charge Plugin Group", run("beldetia.marvin.calculations.IonChargePlugin"));
        assertEquals("-", run("beldetia.marvin.calculations.NoSuchPlugin"));
    }
}
