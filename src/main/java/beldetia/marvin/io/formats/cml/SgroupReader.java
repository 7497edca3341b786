/*
 * Helper routines for reading CML S-groups. They map element type names to S-group types and
 * numeric type codes, and resolve whitespace-separated atom id lists to atoms. Most of them
 * replace a provisional Sgroup with a typed one in the same order of steps: release each atom from
 * the old sgroup, ungroup the old sgroup, attach the atoms to the new one, and copy over the
 * subscript and charge location. The id-keyed maps passed in as c2, c and maps are shared state;
 * the new sgroup is often stored under its id and added to the parent sgroup. applySgroupOrder
 * then reorders the molecule's sgroups from their "sgN" ids.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SgroupReader {
    
    /**
     * Matches the keyword case-insensitively: "hh" sets connectivity 1, "ht" sets 2 and "eu" sets
     * 0. A null string or any other text leaves the connectivity unchanged.
     */
    static void parseRepeatingUnitConnectivity(String str, RepeatingUnitSgroup sg) {
        if (str != null) {
            if (str.equalsIgnoreCase("hh")) {
                sg.setConnectivity(1);
            } else if (str.equalsIgnoreCase("ht")) {
                sg.setConnectivity(2);
            } else if (str.equalsIgnoreCase("eu")) {
                sg.setConnectivity(0);
            }
        }
    }
    
    // move atoms to the new RepeatingUnitSgroup
    static void moveAtomsToRepeatingUnit(MolAtom[] atoms, RepeatingUnitSgroup newSgroup, Sgroup oldSgroup) {
        // The molecule is taken from the first atom's parent. With no atoms, or a parent that is
        // not a Molecule, the method returns at once and the old sgroup stays in place.
        if ( atoms.length == 0 || !(atoms[0].getParent() instanceof Molecule) ) {
            return;
        }
        
        Molecule mol = (Molecule) atoms[0].getParent();
        
        // Atoms are released from the old sgroup before it is ungrouped and before they join the
        // new one, so that newSgroup is their last assigned sgroup parent.
        for (int i=0; i<atoms.length; i++) {
            mol.setSgroupParent(atoms[i], oldSgroup, false);
        }
        mol.ungroupSgroup(oldSgroup);
        
        for (int i=0; i<atoms.length; i++) {
            mol.setSgroupParent(atoms[i], newSgroup, true);
        }
    }
    
    /**
     * Subtype codes: Alternating gives 1, Random gives 2 and Block gives 3. Any other name, plain
     * "CopolymerSgroup" included, gives 0. A null type throws NullPointerException.
     */
    static int getCopolymerSubType(String type) {
        if ( type.equals("AlternatingCopolymerSgroup") ) {
            return 1;
        } else if ( type.equals("BlockCopolymerSgroup") ) {
            return 3;
        } else if ( type.equals("RandomCopolymerSgroup") ) {
            return 2;
        }
        return 0;
    }
    
    // decendants of repeating unit sgroups
    static RepeatingUnitSgroup createRepeatingUnitSgroup(Molecule mol, String type, Sgroup sgroup, SelectionMolecule atomsSelection) {
        // The type code and subtype both come from the element name. For example,
        // "BlockCopolymerSgroup" gives code 5 from getSgroupTypeCode and subtype 3 from
        // getCopolymerSubType.
        RepeatingUnitSgroup repeatingUnit = new RepeatingUnitSgroup(mol, getSgroupTypeCode(type));
        repeatingUnit.setSubType ( getCopolymerSubType(type) );
        
        MolAtom[] atoms = atomsSelection.getAtomArray();
        // move atoms to the new RepeatingUnitSgroup
        moveAtomsToRepeatingUnit(atoms, repeatingUnit, sgroup);
        
        // The subscript and charge location are still read from the old sgroup object after the
        // atoms have left it.
        repeatingUnit.setSubscript ( sgroup.getSubscript() );
        repeatingUnit.setChargeLocation ( sgroup.getChargeLocation() );
        
        return repeatingUnit;
    }  
    
    static Sgroup createTypedSgroup(Map c2, ParsedData data, String ids, String type, Sgroup sgroup, Molecule mol, String id, Sgroup parent,  Map maps) throws MolFormatException {
        // The atoms are resolved first, so an unknown atom id throws MolFormatException before any
        // sgroup is created or changed.
        SelectionMolecule selection = new SelectionMolecule();
        selectAtomsById(ids, selection, data, c2);
        
        Sgroup newSgroup = sgroup;
        
        // A new sgroup is created only when the name is one of these six and the existing sgroup's
        // getType() differs from the code checked for that name. For every other name the passed
        // sgroup is kept and used as is.
        if (type.equals("ComponentSgroup")) {
            if ( newSgroup.getType() != 13 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
            }
        } else if (type.equals("MixtureSgroup")) {
            if ( newSgroup.getType() != 8 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
            }
        } else if (type.equals("FormulationSgroup")) {
            if ( newSgroup.getType() != 9 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.FORMULATION);
            }
        } else if (type.equals("GenericSgroup")) {
            if ( newSgroup.getType() != 12 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
            }
        } else if (type.equals("MerSgroup")) {
            if ( newSgroup.getType() != 4 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.MER);
            }
        } else if (type.equals("MonomerSgroup")) {
            if ( newSgroup.getType() != 3 ) {
                newSgroup = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
            }
        }
        MolAtom[] atoms = selection.getAtomArray();
            
        // The old sgroup is dismantled only when it was replaced. If it was kept, the loop below
        // just attaches the atoms to it again.
        if ( newSgroup != sgroup ) {
        	// move atoms to the new sgroup
            for (int i=0; i<atoms.length; i++) {
                mol.setSgroupParent(atoms[i], sgroup, false);
            } 
            mol.ungroupSgroup(sgroup);
            
            newSgroup.setSubscript ( sgroup.getSubscript() );
        }
        
        // The parent link is made before the atoms are attached to the new sgroup.
        if ( parent != null ) {
        	parent.addChildSgroup(newSgroup);
        }
        
        for (int i=0; i<atoms.length; i++) {
            mol.setSgroupParent(atoms[i], newSgroup, true);
        }
        
        // The charge location is copied in both cases. The subscript is copied only when the
        // sgroup was replaced.
        newSgroup.setChargeLocation ( sgroup.getChargeLocation() );
        
        // Stores the resulting sgroup under id, overwriting any earlier entry with that id.
        maps.put(id, newSgroup);
        
        return newSgroup;
    }
    
    static DataSgroup createDataSgroup(Molecule mol, String ids, Map c2, ParsedData data, Sgroup sgroup) throws MolFormatException {
        MolAtom[] atoms;
            
        SelectionMolecule molsel = new SelectionMolecule();
        
        // A non-null id list picks the atoms, even an empty one. Only a null list falls back to
        // the old sgroup's own atoms.
        if ( selectAtomsById(ids, molsel, data, c2) ) { 
            atoms = molsel.getAtomArray();
        } else {
            atoms = sgroup.getAtomArray();
        }
            
        // The data sgroup is built in the first atom's molecule, which can differ from mol. With
        // no atoms it falls back to mol.
        Molecule theMol = atoms.length == 0 ? mol : (Molecule)atoms[0].getParent();
        DataSgroup newSgroup = new DataSgroup (theMol);        
        
        // Adds the new DataSgroup to theMol. It is not stored in any map and has no parent link
        // here.
        theMol.addSgroup(newSgroup,true);
        
        for (int i=0; i<atoms.length; i++) {
        	theMol.setSgroupParent(atoms[i], sgroup, false);
        }
        
        theMol.ungroupSgroup(sgroup);
        
        for (int i=0; i<atoms.length; i++) {
        	theMol.setSgroupParent(atoms[i], newSgroup, true);
        }
        
        return newSgroup;
    }
    
    /**
     * Adds atoms to list without duplicates, checking each one with indexOf. An expanded
     * Expandable adds all its atoms. A contracted SuperatomSgroup adds only its superatom. A
     * contracted MultipleSgroup adds its repeating-unit atoms. Any other contracted Expandable
     * adds none of its own atoms. A non-expandable sgroup adds all its atoms.
     */
    static void collectSgroupAtoms(SelectionMolecule list, Sgroup sgroup) {
        if (sgroup instanceof Expandable) {
            Expandable xp = (Expandable)sgroup;
            if (xp.isExpanded()) {
                for (int i = 0; i < sgroup.getAtomCount(); i++) {
                    if( list.indexOf(sgroup.getAtom(i)) == -1) {
                        list.add(sgroup.getAtom(i));
                    }                    
                }
            } else {
                if ( sgroup instanceof SuperatomSgroup ) {
                    SgroupAtom sup = ((SuperatomSgroup)sgroup).getSuperAtom(); 
                    if(list.indexOf(sup) == -1) list.add(sup);
                } else if ( sgroup instanceof MultipleSgroup ) {
                    MultipleSgroup ms = (MultipleSgroup)sgroup;
                    for (int i = 0; i < ms.getRepeatingUnitAtomCount(); i++) {
                        MolAtom atom = ms.getRepeatingUnitAtom(i);
                        if(list.indexOf(atom) == -1) list.add(atom);
                    }
                }
            }
        } else { // not expandable
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                if(list.indexOf(sgroup.getAtom(i)) == -1) list.add(sgroup.getAtom(i));
            }
        }
        
        // Recurses into the child sgroups unless this is a contracted superatom. For example, a
        // contracted superatom that covers five atoms contributes one SgroupAtom and none of its
        // children's atoms.
        if ( !(sgroup instanceof SuperatomSgroup) || !((SuperatomSgroup)sgroup).isContracted() ) {
	        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
	            collectSgroupAtoms(list, sgroup.getChildSgroup(i));
	        }
        }
    }
    
    /**
     * Fuses frag into the sgroup's graph, adds the atoms gathered from each child, and stores the
     * graph back.
     */
    static void fuseSgroupGraph(Sgroup sgroup, Molecule mol, Molecule frag) {
        SelectionMolecule list;
        list = sgroup.getSgroupGraph();
        list.fuse(frag);
        // collect atoms of the child groups
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            collectSgroupAtoms(list, sgroup.getChildSgroup(i));
        }
        sgroup.setSgroupGraph(list);
        // Each child's graph atoms that are in mol become members of that child. They join the
        // outer sgroup too, unless the child is a superatom that is not expanded.
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {            
            Sgroup cs = sgroup.getChildSgroup(i);
            MolAtom[] graph = cs.getSgroupGraph().getAtomArray();
            for (int j = 0; j < graph.length; j++) {
                if(mol.contains(graph[j])) {
                    mol.setSgroupParent(graph[j], cs, true);
                    if(!(cs instanceof SuperatomSgroup) || ((SuperatomSgroup)cs).isExpanded()) {
                        mol.setSgroupParent(graph[j], sgroup, true);                    
                    }
                }
            }
        }
    }

    /**
     * Releases the atoms from the old sgroup and ungroups it. The atoms then join a new
     * MultipleSgroup, and the ruAtoms among them are marked as its repeating unit.
     */
    static MultipleSgroup createMultipleSgroup(Map c2, Sgroup sgroup, String subscript, Molecule mol, String id, Sgroup parent, SelectionMolecule ruAtoms) {
        MolAtom[] atoms = sgroup.getAtomArray();
        MolAtom[] ruAtomsArray = ruAtoms.getAtomArray();
        
        for (int i=0; i<atoms.length; i++) {
            mol.setSgroupParent(atoms[i], sgroup, false);
        }
        mol.ungroupSgroup(sgroup);
        
        MultipleSgroup newSgroup = new MultipleSgroup(mol,subscript == null);
        if ( subscript != null ) {
            newSgroup.setSubscript(subscript);
        } else {
            // Without a subscript, the multiplier is found by integer division. For example, 12
            // atoms with a 4-atom repeating unit give 3, and 13 atoms also give 3. An empty
            // ruAtoms selection makes this divide by zero and throw ArithmeticException.
            newSgroup.setMultiplier(atoms.length / ruAtomsArray.length);
        }
        
        for (int i=0; i<atoms.length; i++) {
            mol.setSgroupParent(atoms[i], newSgroup, true);
        }
        
        // The repeating-unit atoms are marked only after every atom has been attached to the new
        // sgroup.
        for (int i=0; i<ruAtomsArray.length; i++) {
            newSgroup.setRepeatingUnitAtom(ruAtomsArray[i], true);
        }
        
        // Stores the new sgroup under id in c2 and then links it to the parent, if there is one.
        c2.put(id, newSgroup);
        
        if ( parent != null ) {
        	parent.addChildSgroup(newSgroup);
        }
        
        return newSgroup;
    }
    
    static void replaceWithSuperatomSgroup (Sgroup sgroup, Molecule mol, String id, Sgroup parent, Map c2, SuperatomSgroup newSgroup) throws MolFormatException {
        MolAtom[] atoms = sgroup.getAtomArray();
        SelectionMolecule old = sgroup.getSgroupGraph();
            
        // Only atoms still contained in mol are moved. Any atom whose attachment belongs to the
        // old sgroup keeps its attach value l, but that attachment now belongs to newSgroup.
        if ( newSgroup != sgroup ) {
        	// move atoms to the new superatomsgroup
            for (int i=0; i<atoms.length; i++) {
                if ( mol.indexOf(atoms[i]) > -1 ) {
                    mol.setSgroupParent(atoms[i], sgroup, false);
                    if ( atoms[i].getAttachParentSgroup() == sgroup ) {
                        int l = atoms[i].getAttach();
                        atoms[i].setAttach(l,newSgroup); // move ownership
                    }
                }
            }
            mol.ungroupSgroup(sgroup);
            
            newSgroup.setSubscript ( sgroup.getSubscript() );   
        }
        
        // The atoms join newSgroup even when no replacement took place. Atoms no longer in mol are
        // skipped here as well.
        for (int i=0; i<atoms.length; i++) {
             if ( mol.indexOf(atoms[i]) > -1 ) {
                 mol.setSgroupParent(atoms[i], newSgroup, true);
             }
        }
        
        // This method stores the new sgroup in c2 but does not add it to parent.
        c2.put(id, newSgroup);
    }
    
    static Sgroup resolveSgroupReference(Sgroup parent, Map c2, String type, String id, Molecule mol) throws MolFormatException {
        // A missing id produces a fresh sgroup of the named type, which this method does not store
        // in c2. An existing entry is returned unchanged unless the type names a superatom and the
        // entry is not one.
        Sgroup sgroup = (Sgroup)c2.get(id);
        
        if (sgroup == null) {
            sgroup = createSgroupByTypeName(type,mol);
        } else if (type.equals("SuperatomSgroup") && ! (sgroup instanceof SuperatomSgroup)) {
             // The replacement superatom is built in the old sgroup's own parent molecule, not in
             // mol. The c2 entry for id is then overwritten by replaceWithSuperatomSgroup.
             SuperatomSgroup superatomSgroup = new SuperatomSgroup ( sgroup.getParentMolecule() );            
             replaceWithSuperatomSgroup(sgroup, sgroup.getParentMolecule(), id, parent,c2, superatomSgroup);
             sgroup = superatomSgroup;
        }
        return sgroup;
    }
    
    
    static boolean isSgroupTypeName(String sgtn, String elementName) {
         // Only elementName decides the result; sgtn is checked for null only. Any name that
         // getSgroupTypeCode maps to 0 or more also counts, for example "CrosslinkSgroup".
         return ((sgtn != null && elementName != null) && (
                 elementName.equals("Sgroup") || 
                 elementName.equals("SuperatomSgroup") || elementName.equals("MultipleSgroup") ||
                 elementName.equals("DataSgroup") || elementName.equals("ComponentSgroup") ||
                 elementName.equals("MixtureSgroup") || elementName.equals("FormulationSgroup") ||
                 elementName.equals("SruSgroup") || elementName.equals("MulticenterSgroup") ||
                 elementName.equals("GenericSgroup") || elementName.equals("MerSgroup") ||
                 elementName.equals("MonomerSgroup") || (getSgroupTypeCode(elementName) > -1)));
    }
    
    static Sgroup createSgroupByTypeName(String typeName, Molecule mol) throws MolFormatException{
                
        Sgroup sgroup = null;
        
    	// SuperatomSgroup is constructed directly, and every other known name goes through
    	// SgroupFactory. A null typeName throws NullPointerException.
    	if (typeName.equals("SuperatomSgroup")) {
            sgroup = new beldetia.struc.sgroup.SuperatomSgroup(mol);
        } else if (typeName.equals("MultipleSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.MULTIPLE);
        } else if (typeName.equals("DataSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.DATA);
        } else if (typeName.equals("ComponentSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.COMPONENT);
        } else if (typeName.equals("MixtureSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.MIXTURE);
        } else if (typeName.equals("FormulationSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.FORMULATION);
        } else if (typeName.equals("SruSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.SRU);
        } else if (typeName.equals("MulticenterSgroup")) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.MULTICENTER);
        } else if (typeName.equals("GenericSgroup")) {
            sgroup = SgroupFactory.createSgroup(mol, SgroupType.GENERIC);
        } else if (typeName.equals("MerSgroup")) {
            sgroup = SgroupFactory.createSgroup(mol, SgroupType.MER);
        } else if (typeName.equals("MonomerSgroup")) {
            sgroup = SgroupFactory.createSgroup(mol, SgroupType.MONOMER);
        } else if (getSgroupTypeCode(typeName) > -1) {
        	sgroup = SgroupFactory.createSgroup(mol, SgroupType.values()[getSgroupTypeCode(typeName)]);
        } else {
            // Any name that is not recognised stops the read with MolFormatException.
            throw new MolFormatException ("Invalid Sgroup type");
        }

        return sgroup;
    }
    
    /**
     * A null subscript leaves the sgroup's subscript unchanged. The charge location maps "onAtoms"
     * to 1 and "onBracket" to 2, and any other value leaves it untouched. The subscript is
     * returned unchanged to the caller.
     */
    static String applySubscriptAndChargeLocation(String subscript, String chargeLocation, Sgroup sgroup) {
        if ( subscript != null ) {
            sgroup.setSubscript(subscript);
        }
        
        if ( chargeLocation != null ) {
	        if ( chargeLocation.equals("onAtoms") ) {
	            sgroup.setChargeLocation(1);
	        } else if ( chargeLocation.equals("onBracket") ) {
	            sgroup.setChargeLocation(2);
	        }
        }
        return subscript;
    }
    
    /**
     * Maps a structural element name to a numeric type code. All four copolymer names share code
     * 5, and both spellings of the modification name give 7. Every other name, including
     * "SuperatomSgroup", returns -1.
     */
    static int getSgroupTypeCode(String structuralElementName) {
        if (structuralElementName.equals("AnyPolymerSgroup")) {
            return 11;
        } else if (structuralElementName.equals("AlternatingCopolymerSgroup") ||
                structuralElementName.equals("BlockCopolymerSgroup") ||
                structuralElementName.equals("RandomCopolymerSgroup") ||
                structuralElementName.equals("CopolymerSgroup")) {
            return 5;
        } else if (structuralElementName.equals("CrosslinkSgroup")) {
            return 6;
        } else if (structuralElementName.equals("GraftSgroup")) {
            return 15;
        } else if (structuralElementName.equals("ModificationSgrop") || structuralElementName.equals("ModificationSgroup")) {
            return 7;
        } else if (structuralElementName.equals("SruSgroup")) {
            return 2;
        }
        
        return -1;
    }
    
    static boolean selectAtomsById (String idlist, SelectionMolecule selection, ParsedData data, Map c2) throws MolFormatException{
        // The selection is always cleared first. A null list returns false with an empty
        // selection. A non-null list returns true, even when it is empty or all whitespace.
        selection.removeAll();
        if (idlist != null) {
            StringTokenizer toks = new StringTokenizer(idlist);
            while (toks.hasMoreTokens()){
                String atomId = toks.nextToken();
                // Each token is looked up in data.atomsById first and then in c2. The first
                // unknown token aborts the read with MolFormatException, which names that id.
                // Tokens are added as found, with no duplicate check here.
                MolAtom atom =  (MolAtom)data.atomsById.get((atomId));
                if(atom == null) {
                    atom = (MolAtom)c2.get(atomId);
                    if (atom == null) {
                        throw new MolFormatException("unknown atom ID \"" + atomId + "\"");
                    }
                }
                
                selection.add(atom);
            }
            return true;
        }
        
        return false;
    }
    
    static MolAtom findAtomById(String id, Map c2, Map c) throws MolFormatException {
        // A null id returns null without an error. Otherwise c2 is searched before c, and an id
        // found in neither throws MolFormatException.
        MolAtom ret = null;
        if(id != null) {
            ret = (MolAtom)c2.get(id);
            if(ret == null) {
                ret = (MolAtom)c.get(id);
                if(ret == null) {
                    throw new MolFormatException("unknown atom ID \"" + id + "\"");
                }
            }
        }
        
        return ret;
    }
    
    static void createMulticenterSgroup(String ids, String central, Sgroup sgroup, String id, Sgroup parent, Map c2, ParsedData data, Map c, Molecule mol ) throws MolFormatException {
        // Works in the expanded parent's molecule when the parent is an Expandable that is
        // expanded. Otherwise it works in mol. The old sgroup is ungrouped from that same holder.
        Molecule holder = mol;
        
        if (parent != null) {
            if (parent instanceof Expandable) {
                if(((Expandable)parent).isExpanded()) {
                    holder = parent.getParentMolecule();
                }
            }            
        }

        SelectionMolecule selection = new SelectionMolecule();
        // Atom ids are resolved against data.atomsById and then c, not c2. The boolean result is
        // ignored, so a null ids list yields a multicenter sgroup with no atoms.
        selectAtomsById(ids, selection, data, c);
        
        MulticenterSgroup mcs = new MulticenterSgroup(holder);
        mcs.setChargeLocation(sgroup.getChargeLocation());
        
        MolAtom[] list = selection.getAtomArray();
        
        for (int i=0; i<list.length; i++) {
            holder.setSgroupParent(list[i], sgroup, false);
        }
        holder.ungroupSgroup(sgroup);
        for (int i=0; i<list.length; i++) {
            holder.setSgroupParent(list[i], mcs, true);
        }
        
        // The central atom is searched in data.atomsById first, then in c. A null central passes
        // null on to setCentralAtom.
        mcs.setCentralAtom(findAtomById(central, data.atomsById, c));
        
        // Stores the multicenter sgroup under id, and links it to the parent if one was given.
        c2.put(id, mcs);
        if (parent != null) {
            parent.addChildSgroup(mcs);
        }
    }
    
    /**
     * Reads the atom references of an S-group from the given reference string,
     * one token per referenced atom.
     * @param mol
     * @param sgroup
     * @param howMany: the array containing info whether a particular 
     *     atom reference is valid (could be null, if all are valid)
     * @throws MolFormatException
     */
    public static void readSgroupReferences(Molecule mol, Sgroup sgroup, ParsedData data, boolean[] howMany, String sgroupReferences) throws MolFormatException {
        // Tokens are split on whitespace and numbered from 0. The number is both the reference
        // index passed to AtomReader and the index into howMany.
        StringTokenizer st = new StringTokenizer(sgroupReferences);
        int index = 0;
        try {
            while(st.hasMoreTokens()) {
                String atomReference = st.nextToken();
                // A null howMany passes false for every reference. A howMany array shorter than
                // the token count throws IndexOutOfBoundsException at the first extra token.
                AtomReader.readAtomReference(mol, index, atomReference, sgroup, howMany == null ? false : howMany[index], data);
                index++;
            }
        } catch (IndexOutOfBoundsException e) {
            // Any IndexOutOfBoundsException from this loop, including one thrown inside
            // readAtomReference, is rethrown as MolFormatException.
            throw new MolFormatException("Reference to non-existing atom index in input in attribute sgroupRef", e);
        }
    }
    
    /**
     * Each key must be "sg" followed by a 1-based number. For example, "sg3" gives refNum 2, and
     * that value is written at the slot of its sgroup's current index. Map iteration order
     * therefore does not matter.
     */
    static void applySgroupOrder(Molecule mol, Map sgMap) {
        if(mol instanceof RgMolecule || mol instanceof RxnMolecule) {
            throw new IllegalArgumentException("Molecule has invalid dynamic type, it can not be RxnMolecule or RgMolecule.");
        }
        
        // applysgroup refs
        Set entries = sgMap.entrySet();
        int[] newOrder = new int[sgMap.size()]; 
        
        // The map must hold exactly one entry per sgroup of the molecule. Otherwise
        // IllegalArgumentException is thrown before any entry is read.
        if(newOrder.length != mol.getSgroupCount()) {
            throw new IllegalArgumentException("Reference numbers to S-groups does not match number of S-groups.");
        }
        
        Iterator i = entries.iterator();
        while(i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            String refId = (String)me.getKey();
            Sgroup sg = (Sgroup)me.getValue();
            
            int refNum;
            // A key without the "sg" prefix, with a non-numeric suffix, or with a number outside 1
            // to the map size ends the method. In that case the sgroup order is left unchanged,
            // even if earlier entries were valid.
            if(refId.startsWith("sg")) {
                try {
                    refNum = Integer.parseInt(refId.substring("sg".length())) - 1;
                } catch (NumberFormatException e) {
                    // this reference is not a number
                    return;
                }
                
                if(refNum < newOrder.length && refNum >= 0) {
                    newOrder[mol.indexOf(sg)] = refNum; 
                } else {
                    return;
                }
            } else {
                return;    
            }
        }   
        
        // Rearranges the sgroups only after every entry has passed the checks above.
        mol.rearrangeSgroups(newOrder);
    }
}
