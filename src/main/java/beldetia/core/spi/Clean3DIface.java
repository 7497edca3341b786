/*
 * Contract for optimizing a molecule in 3D, generating its conformers, checking whether a
 * descriptor is present and giving help text.
 */
package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

public interface Clean3DIface
{
	int optimization3D(Molecule mol, String options, MProgressMonitor monitor);
	Molecule[] calcConformers(Molecule mol);
	boolean checkDescriptorPresence(Molecule mol);
	String getHelpMessage();
}
