/*
 * Contract for exporting structures to a named format, from either a whole MDocument or a single
 * Molecule. Each source can yield text, bytes or a generic object, and every method may throw
 * IOException.
 */
package beldetia.core.spi;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

public interface StructureExporterIface {
	Object exportToObject(MDocument mdoc, String format) throws IOException;
	String convertToString(MDocument mdoc, String format, int i) throws IOException;
	String exportToFormat(MDocument mdoc, String format) throws IOException;
	byte[] exportToBinFormat(MDocument mdoc, String format) throws IOException;
	String exportToFormat(Molecule mol, String format)  throws IOException;
    byte[] exportToBinFormat(Molecule mol, String format)  throws IOException;
    Object exportToObject(Molecule mol, String format) throws IOException;
}
