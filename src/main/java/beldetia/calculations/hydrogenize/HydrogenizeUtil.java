/*
 * Implements HydrogenizeIface by passing each call straight to a static method of Hydrogenize and
 * returning its result, with no state of its own. The overloads differ only in the defaults they
 * fill in: addHAtoms without an options argument passes the fixed value 33, the graph-only
 * addHAtoms passes null for the atom array, and the four-argument removeHAtoms passes true for the
 * remove flag.
 */
package beldetia.calculations.hydrogenize;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Delegates hydrogenization to Hydrogenize
 *
 */
public class HydrogenizeUtil implements HydrogenizeIface {
    
    @Override
    public boolean addHAtoms(MoleculeGraph graph, MolAtom[] atoms) {
        // Uses the same options value as the graph-only overload, so both differ only in the atom
        // array passed.
        return Hydrogenize.convertImplicitHToExplicit(graph, atoms, 33);
    }

    @Override
    public boolean addHAtoms(MoleculeGraph graph) {
        return Hydrogenize.convertImplicitHToExplicit(graph, null, 33);
    }

    @Override
    public boolean addHAtoms(MoleculeGraph graph, MolAtom[] atoms, int options) {
        return Hydrogenize.convertImplicitHToExplicit(graph, atoms, options);
    }

    @Override
    public boolean removeHAtoms(MoleculeGraph graph, MolAtom[] atoms, int options) {
        // Same as the five-argument overload below with remove set to true.
        return Hydrogenize.convertExplicitHToImplicit(graph, atoms, options, true);
    }

    @Override
    public boolean removeHAtoms(MoleculeGraph graph, MolAtom[] atoms, int options, boolean remove) {
        return Hydrogenize.convertExplicitHToImplicit(graph, atoms, options, remove);
    }

    @Override
    public boolean addLonePairs(MoleculeGraph graph, MolAtom[] atoms) {
        return Hydrogenize.convertImplicitLonePairsToExplicit(graph, atoms);
    }
    
    @Override
    public boolean removeLonePairs(MoleculeGraph graph) {
        return Hydrogenize.convertExplicitLonePairsToImplicit(graph);
    }
    
    @Override
    public ArrayList<MolAtom> hydr3d(int direction, MoleculeGraph graph, MolAtom atom,
            int hApos, double hDist) {
        return Hydrogenize.hydr3d(direction, graph, atom, hApos, hDist);
    }
}
