/*
 * Contract for adding and removing hydrogen atoms and lone pairs on a molecule graph, plus hydr3d,
 * which returns a list of atoms. The add and remove methods return a boolean, and their overloads
 * can limit the work to given atoms and take a coordinate mode.
 */
package beldetia.core.spi;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

public interface HydrogenizeIface {

	public boolean addHAtoms(MoleculeGraph molGraph, MolAtom[] atoms);

	public boolean addHAtoms(MoleculeGraph molGraph);

	public boolean addHAtoms(MoleculeGraph molGraph, MolAtom[] atoms,
			int coordsMode);

	public boolean removeHAtoms(MoleculeGraph molGraph, MolAtom[] atoms,
			int coordsMode);

	public boolean removeHAtoms(MoleculeGraph molGraph, MolAtom[] atoms,
			int coordsMode, boolean keepIsotope);

	public boolean addLonePairs(MoleculeGraph molGraph, MolAtom[] modifiedAtoms);

	public boolean removeLonePairs(MoleculeGraph molGraph);

	public ArrayList<MolAtom> hydr3d(int type, MoleculeGraph molgraph,
			MolAtom a, int N, double bondlength);
}
