/*
 * Contract for parsing MRV text into an MDocument, which may throw IOException.
 */
package beldetia.core.spi;

import beldetia.struc.MDocument;

import java.io.IOException;

public interface StructureImporterIface {	
	MDocument parseMRV(String mrv) throws IOException;	
}
