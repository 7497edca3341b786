/*
 * Streams CML-style XML through a StAX reader and builds one Molecule or RxnMolecule for each call
 * to read(). The first read consumes an optional cml root and its version. After that, readCML
 * skips to the next molecule or reaction element and dispatches to readMolecule or readReaction,
 * and a reaction reads each listed molecule through readMolecule again. Molecule parsing walks
 * atomArray, bondArray, nested molecule elements for S-groups, name and propertyList, collecting
 * id-keyed atoms, bonds, parities and S-groups in a ParsedData that the helper readers resolve
 * once the element ends. All methods share the one reader cursor, so each expects a given event on
 * entry and leaves the reader on a known tag, usually the closing tag of what it read; fields such
 * as dimension, linkNodeOutFlag, useSgroupAPO and sgroupMap carry state between these calls within
 * one record.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One instance reads successive records from one stream; its fields are reset only where
 * readMolecule and finishMolecule do so explicitly.
 */
public class CmlImportStax implements MoleculeImporterIface, StereoConstants {

    /**
     * Dimension detected for the molecule being read: readMolecule sets it to 0, an atom with a
     * nonzero x or y raises it to 2, any nonzero z sets 3, and an empty molecule falls back to 2.
     */
    private int dimension = 2;
    /**
     * Set when any atom or atomArray carries sgroupAttachmentPoint; finishMolecule clears it for
     * each record and runs the R-group attachment conversion only when it stays false.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Running flag threaded through AtomReader's link-node-out calls and handed to
     * setLinkNodeOuters at the end of a molecule; readMolecule resets it.
     */
    private boolean linkNodeOutFlag = false;
    /**
     * Replaced by the lists MObjectReader returns while MAtomSetPoint and MEFlowBasePoint elements
     * are read; they are kept across graphics objects and not cleared in this class.
     */
    protected List atomSetPointVector, eflowBasePointVector;
    /**
     * Scratch map holding the current graphics object's tag attributes plus its Field values;
     * initGraphicsObject clears it each time.
     */
    protected Map attrHash = new HashMap();

    /**
     * The stream given to the constructor, closed by close() after the XML reader.
     */
    protected InputStream inputStream;
    protected XMLStreamReader reader;
    /**
     * Both are set only from the cml root's version attribute in readHeader and stay null when it
     * has none.
     */
    protected String fileFormatVersion = null;
    protected String generationVersion = null;
    /**
     * True until the first read() has consumed the header, so later calls continue from where the
     * previous record ended.
     */
    protected boolean readHeader = true;

    /**
     * Whitelists for nextInArray: a child element whose name is absent from the array passed in is
     * skipped together with its content.
     */
    protected static final String[] MAIN_MOLECULE_TAGS = {"atomArray", "bondArray", "molecule", "name", "propertyList"};
    protected static final String[] ATOM_ARRAY_TAGS = {"atom"};
    protected static final String[] ATOM_ARRAY_SUBTAGS = {"atomParity", "scalar", "atomBicycloStereo"};
    protected static final String[] BOND_ARRAY_TAGS = {"bond"};
    protected static final String[] BOND_ARRAY_SUBTAGS = {"bondStereo"};
    /**
     * Record elements that readUntilTag stops on; MDocument is recognised only so that readCML can
     * reject it.
     */
    protected static final String[] CML_START_TAGS = {"molecule", "reaction", "MDocument"};
    protected static final String[] VALID_ROOT_TAGS = {"molecule", "MDocument", "reaction", "reactionScheme"};
    protected static final String[] CML_TAG = new String[]{"cml"};
    /**
     * Children of a reaction that readReaction handles; a propertyList there is read as arrow
     * properties.
     */
    protected static final String[] MAIN_REACTION_TAGS = {"propertyList", "reactantList", "agentList", "productList", "arrow"};
    protected static final String[] PROPERTYLIST_SUB_SUBTAGS = {"property"};
    protected static final String[] PROPERTY_SUBTAGS = {"scalar", "array"};
    protected static final String[] SCALAR_TAG = {"scalar"};
    protected static final String[] REACTION_PART_TAGS = {"molecule"};
    protected static final String[] SGROUP_MAIN_TAGS = {"molecule"};
    protected static final String[] MBRACKET_TAG = {"MBracket"};
    protected static final String[] GRAPHICS_OBJECT_TAGS = {"MBracket", "MPolyline", "MEFlow", "MRectangle", "MTextBox", "MNameTextBox", "MRoundedRectangle", "MEllipse"};
    protected static final String[] GRAPHICS_OBJECT_SUBTAGS = {"MAtomSetPoint", "MEFlowBasePoint", "MMidPoint", "MRectanglePoint", "MPoint", "Field"};


    /**
     * Local name of the element that opened the current record, used by read() to skip the rest of
     * that record after a parse error.
     */
    protected String recordStartingTag = null;

    /**
     * S-groups by id gathered from every readMoleculeChildren pass of the current molecule,
     * consumed by applySgroupOrder; readMolecule clears it.
     */
    private HashMap sgroupMap = new HashMap();

    /**
     * Wraps the stream as a MolInputStream and, when that reports an encoding, passes the
     * encoding's name to the StAX factory; otherwise the factory detects the encoding itself.
     * Factory failures surface as IOException with the XMLStreamException as cause.
     */
    public CmlImportStax(final InputStream is) throws IOException {
        MolInputStream mis = openInputStream(is);
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // external entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // The caller's stream, not the wrapper, is kept for close().
        inputStream = is;
        try {
            if (mis.getEncoding() != null) {
                reader = factory.createXMLStreamReader(mis, mis.getEncoding().name());
            } else {
                reader = factory.createXMLStreamReader(mis);
            }
        } catch (XMLStreamException xxe) {
            throw new IOException("Error in initializing XML reader.", xxe);
        }

    }

    /**
     * Reuses an existing MolInputStream so the stream is not wrapped twice; subclasses can return
     * another wrapper.
     */
    protected MolInputStream openInputStream(final InputStream is) throws IOException {
        return is instanceof MolInputStream ? (MolInputStream) is : new MolInputStream(is, "cml");
    }

    /**
     * Uses the caller's encoding directly, with no MolInputStream wrapper and so no encoding
     * detection.
     */
    public CmlImportStax(final InputStream is, final String encoding) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // external entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputStream = is;
        try {
            reader = factory.createXMLStreamReader(is, encoding);
        } catch (XMLStreamException xxe) {
            throw new IOException("Error in initializing XML reader.", xxe);
        }
    }

    /**
     * Returns the next record, or null once no further molecule or reaction element exists. On a
     * null value, a bad index or a MolFormatException the reader is moved past the end tag of the
     * record that started, so a later call resumes at the next record, and the error is rethrown
     * as MolFormatException; XML errors become IOException.
     */
    @Override
    public Molecule read() throws IOException {
        try {
            if (readHeader) {
                readHeader();
                readHeader = false;
            }
            return finishMolecule();
        } catch (XMLStreamException xxe) {
            throw new IOException("Xml format error in CML input.", xxe);
        } catch (NullPointerException e) {
            try {
                // Skipping to the closing tag of the current record keeps the stream aligned on
                // record boundaries for the next call.
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex) {
                throw new IOException("Xml format error in CML input.", ex);
            }
            throw new MolFormatException("Error in CML import: essential information not found in input.", e);
        } catch (IndexOutOfBoundsException iob) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex) {
                throw new IOException("Xml format error in CML input.", ex);
            }
            throw new MolFormatException("Error in CML import: non-consistent arrays or indexing.", iob);
        } catch (MolFormatException e) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException ex) {
                throw new IOException("Xml format error in CML input.", ex);
            }
            throw e;
        }
    }

    /**
     * Advances from the start of the document to the root element. When the root is cml, its
     * version attribute is split into file format and generation versions and the reader moves to
     * the first tag inside; any other root stays current so readUntilTag can test it as a record.
     */
    protected void readHeader() throws IOException, XMLStreamException {
          nextTag();
        if (isStartingTagOfArray(CML_TAG)) {
            String cmlVers = reader.getAttributeValue(null, "version");
            if (cmlVers != null) {
                fileFormatVersion = CMLExport.parseFileFormatVersion(cmlVers);
                generationVersion = CMLExport.parseGenerationVersion(cmlVers);
            }
            nextTag();
        }
    }

    /**
     * Clears useSgroupAPO before parsing because atoms set it during readCML and the
     * post-processing below reads it. Post-processing runs on whatever readCML returns, a reaction
     * included, and null passes through when no record is left.
     */
    private Molecule finishMolecule() throws IOException, XMLStreamException {
        useSgroupAPO = false;
        Molecule theMolecule = readCML();
        if (theMolecule != null) {
            if (!useSgroupAPO) {
                MolImportUtil.convertRgroupAttachments(theMolecule);
            }
            MolImportUtil.convertAttachments(theMolecule.getGraphUnion());
            MolImportUtil.fixBeilsteinRDF(theMolecule);
            theMolecule.setGUIContracted(false);
            theMolecule.revalidateCoordDependentProps();
            theMolecule.setInputFormat("cml");
            return theMolecule;
        }
        return null;
    }

    protected Molecule readCML() throws IOException, XMLStreamException {
        try {
            // A false result means the document ended without another record element.
            if (!readUntilTag(CML_START_TAGS)) {
                return null;
            }
            recordStartingTag = reader.getLocalName();
            // MDocument records are refused with an IOException that points to another importer.
            if (reader.getLocalName().equals("MDocument")) {
                throw new IOException("CMLImport cannot parse MRV, use MrvImport");
            }
            if (reader.getLocalName().equals("molecule")) {
                return readMolecule();
            } else {
                return readReaction();
            }
        } catch (NoSuchElementException eve) {
            return null;
        }
    }

    /**
     * Expects the reader on a molecule start tag and leaves it on that element's end tag.
     * Per-molecule state is reset first because reaction components come through here one after
     * another.
     */
    protected Molecule readMolecule() throws XMLStreamException, IOException {
        Molecule m = new Molecule();
        linkNodeOutFlag = false;
        sgroupMap.clear();
        readMoleculeAttributes(m);
        // Starting from 0 lets atoms and coordinate attributes raise the dimension only as far as
        // their coordinates require; a molecule whose atoms all sit at the origin stays 0, while
        // one with no atoms becomes 2.
        dimension = 0;
        m.setDim(0);
        readMoleculeContent(m, null);
        if (m.isEmpty()) {
            dimension = 2;
        }
        m.setDim(dimension);
        MolImportUtil.reparentEmptySgroups(m);
        MolImportUtil.generateBrackets(m);
        // Ordering by sgroupMap is needed only when S-groups were created.
        if (m.getSgroupCount() > 0) {
            SgroupReader.applySgroupOrder(m, sgroupMap);
        }
        return m;
    }

    /**
     * Reads title and absStereo from the molecule start tag; absStereo is true only for the exact
     * text true.
     */
    private Molecule readMoleculeAttributes(Molecule m) {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeLocalName(i).equals("title")) {
                m.setName(reader.getAttributeValue(i));
            }
            if (reader.getAttributeLocalName(i).equals("absStereo")) {
                m.setAbsStereo(reader.getAttributeValue(i).equals("true"));
            }
        }
        return m;
    }

    private void readMoleculeContent(Molecule m, Sgroup sgroup) throws IOException, XMLStreamException {
        readMoleculeChildren(m, sgroup, null, null);
    }

    /**
     * Walks the children of the current molecule up to its end tag, gathering atoms, bonds and
     * S-groups in a fresh ParsedData, then resolves that data against m. Superatom contents come
     * through here too, with the superatom S-group, a stereo map and an outer S-group map, so this
     * runs recursively for nested molecules.
     */
    private void readMoleculeChildren(Molecule m, Sgroup sgroup, Map hashId2Stereo, Map genericSgroupsById) throws IOException, XMLStreamException {
        boolean bondsProcessed = false;
        ParsedData data = new ParsedData();
        // Counts the atoms created by every atomArray of this molecule; the total goes to endReuse
        // after all children are read.
        int nOfAtsBeforThisMol = 0;
        for (int ev = nextInArray(MAIN_MOLECULE_TAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(MAIN_MOLECULE_TAGS)) {
            if (reader.getLocalName().equals("atomArray")) {
                nOfAtsBeforThisMol += readAtomArray(m, sgroup, data);
            } else if (reader.getLocalName().equals("bondArray")) {
                // Once a nested molecule has forced the bond arrays to be processed, a second
                // bondArray is rejected rather than merged.
                if (bondsProcessed) {
                    throw new MolFormatException("bonds already specified");
                }
                readBondArray(data);
            } else if (reader.getLocalName().equals("molecule")) {
                // Bonds gathered so far are built into m before the nested S-group is read, and
                // the returned flag blocks any later bondArray.
                bondsProcessed = BondReader.processBondArrays(m, data);
                readSgroup(m, sgroup, data, hashId2Stereo, genericSgroupsById);
            } else if (reader.getLocalName().equals("name")) {
                readNameElement(m);
            } else {
                readPropertyList(m);
            }
        }
        // Builds bonds from a bondArray that came after all nested molecules, or the only one. The
        // steps that follow apply id-keyed data such as correspondences, parities, bicyclo stereo,
        // link nodes and ligand orders once atoms and bonds exist, and the valence check runs last
        // on atoms that had a hydrogen count.
        BondReader.processBondArrays(m, data);
        BondReader.processBondCorrespondence(m, data);
        m.endReuse(nOfAtsBeforThisMol);
        AtomReader.setAtomParities(m, data);
        MoleculeReader.setBicycloStereoDescriptors(m, data);
        AtomReader.setLinkNodeOuters(m, data, linkNodeOutFlag);
        AtomReader.processLigandOrderHash(m, data);
        sgroupMap.putAll(data.sgroupsById);
        ReaderUtil.valenceCheck(m, data.hcountAtoms);
    }

    /**
     * Reads each property child up to the propertyList end tag; nextInArray skips any other
     * children.
     */
    private void readPropertyList(Molecule m) throws XMLStreamException, IOException {
        for (int ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS); ev == XMLStreamConstants.START_ELEMENT; ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS)) {
            readProperty(m);
        }
    }

    /**
     * Expects the reader on a property start tag and leaves it on its end tag. The key comes from
     * dictRef, else title, and a property with neither is consumed without being stored; only the
     * first scalar or array child is read.
     */
    private void readProperty(Molecule m) throws XMLStreamException, IOException {
        String key = reader.getAttributeValue(null, "dictRef");
        if (key == null) {
            key = reader.getAttributeValue(null, "title");
        }
        int ev = nextInArray(PROPERTY_SUBTAGS);
        if (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("scalar")) {
                String type = reader.getAttributeValue(null, "dataType");
                String value = readTextContent();
                if (key != null) {
                    // Drops the first seven characters, the length of the prefix tested for, so a
                    // key made of that prefix and a name is stored under the name alone.
                    if (key.contains("marvin:")) {
                        key = key.substring(7);
                    }
                    m.properties().set(key, MPropHandler.stringToScalar(type, value));
                }
            } else if (reader.getLocalName().equals("array")) {
                String type = reader.getAttributeValue(null, "dataType");
                String delimitStr = reader.getAttributeValue(null, "delimiter");
                String lengthStr = reader.getAttributeValue(null, "size");
                int length;
                try {
                    // A missing or non-numeric size becomes -1, since parseInt throws
                    // NumberFormatException for null as well.
                    length = Integer.parseInt(lengthStr);
                } catch (NumberFormatException e) {
                    length = -1;
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append(readTextContent());
                if (key != null) {
                    // Only the first character of delimiter is used, and -1 is passed when there
                    // is none.
                    m.properties().set(key, MPropHandler.stringToArray(type, buffer.toString(), length, delimitStr != null ? delimitStr.charAt(0) : -1));
                }
            }
            // readTextContent left the reader on the scalar or array end tag, so this skips any
            // later siblings up to the property end tag.
            readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
        }
    }

    /**
     * Steps from the name start tag to its text, stores that text as the molecule name (null when
     * the element has no text), then steps once more, onto the end tag when text was present.
     */
    private void readNameElement(Molecule m) throws XMLStreamException {
        reader.next();
        m.setName(readElementValue());
        reader.next();
    }

    /**
     * True only when the current event is a start tag whose local name equals one of tags exactly.
     */
    protected boolean isStartingTagOfArray(String[] tags) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        String localTag = reader.getLocalName();
        for (int i = 0; i < tags.length; i++) {
            if (localTag.equals(tags[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * Compares names with String.equals, so case must match exactly, as in isStartingTagOfArray.
     */
    protected boolean isStartingTagOfArrayIgnoreCase(String[] tags) {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        String localTag = reader.getLocalName();
        for (int i = 0; i < tags.length; i++) {
            if (localTag.equals(tags[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same test for end tags, again comparing names with String.equals.
     */
    protected boolean isEndingTagOfArrayIgnoreCase(String[] tags) {
        if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
            return false;
        }
        String localTag = reader.getLocalName();
        for (int i = 0; i < tags.length; i++) {
            if (localTag.equals(tags[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances at least once, then past text, comments and other events until a start or end tag;
     * unlike XMLStreamReader.nextTag it does not reject non-whitespace text.
     */
    protected int nextTag() throws XMLStreamException {
        int ev = reader.next();
        while (ev != XMLStreamConstants.START_ELEMENT && ev != XMLStreamConstants.END_ELEMENT) {
            ev = reader.next();
        }
        return ev;
    }

    /**
     * Does not advance when the reader already sits on a matching start tag. Otherwise it moves to
     * the next start tag and skips whole elements whose names are not in tags, so a cml root
     * holding an unlisted element and then a molecule stops on molecule; it returns false on
     * reaching the end of the document.
     */
    protected boolean readUntilTag(String[] tags) throws XMLStreamException {

        while (!reader.isStartElement() && !isEndOfDocument()) {
            reader.next();
        }
        while (reader.isStartElement()) {
            String localTag = reader.getLocalName();
            for (int i = 0; i < tags.length; i++) {
                if (localTag.equals(tags[i])) {
                    return true;
                }
            }
            readUntilEndTagOf(localTag);
            while (!reader.isStartElement() && !isEndOfDocument()) {
                reader.next();
            }
        }
        return false;
    }

    private boolean isEndOfDocument() {
         return reader.getEventType() == XMLStreamConstants.END_DOCUMENT;
     }


    /**
     * Assumes the reader is inside an open element named tag and stops on its matching end tag,
     * counting nested elements of the same name: inside a molecule with one nested molecule the
     * level goes 1, 2, 1, 0. Tags with other names do not change the count, and the END_ELEMENT
     * event is returned.
     */
    protected int readUntilEndTagOf(String tag) throws XMLStreamException {
        int level = 1;
        int i = -1;
        while (level > 0) {
            i = nextTag();
            if (i == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(tag)) {
                level++;
            } else if (i == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(tag)) {
                level--;
            }
        }
        return i;
    }

    /**
     * Moves to the next tag and skips start tags not in tags together with their content. It
     * returns START_ELEMENT on a listed tag, or END_ELEMENT, normally the parent's end tag, so
     * callers loop while the result is START_ELEMENT; in an atomArray holding an atom, an unlisted
     * element and then the closing tag, it returns on atom, then skips the other element and
     * returns on the end of atomArray.
     */
    protected int nextInArray(String[] tags) throws XMLStreamException {
        int ev = nextTag();
        while (ev == XMLStreamConstants.START_ELEMENT) {
            String localTag = reader.getLocalName();
            for (int i = 0; i < tags.length; i++) {
                if (localTag.equals(tags[i])) {
                    return ev;
                }
            }
            readUntilEndTagOf(localTag);
            ev = nextTag();
        }
        return ev;
    }

    /**
     * Same depth count as readUntilEndTagOf, with names compared by String.equals.
     */
    protected int readUntilEndTagOfIgnoreCase(String tag) throws XMLStreamException {
        int level = 1;
        int i = -1;
        while (level > 0) {
            i = nextTag();
            if (i == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(tag)) {
                level++;
            } else if (i == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(tag)) {
                level--;
            }
        }
        return i;
    }

    /**
     * Builds atoms from array-style attributes on the atomArray tag, then from each atom child,
     * and returns the number of atoms the atomID list produced plus one for each atom element.
     */
    private int readAtomArray(Molecule m, Sgroup s, ParsedData data) throws MolFormatException, XMLStreamException {
        HashMap hashAtom_ResidueId = new HashMap();
        int nOfAtsDone = readAtomAttributes(m, s, data, hashAtom_ResidueId);
        int ev = nextInArray(ATOM_ARRAY_TAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            readAtom(m, s, hashAtom_ResidueId, data);
            nOfAtsDone++;
            ev = nextInArray(ATOM_ARRAY_TAGS);
        }
        return nOfAtsDone;
    }

    private int readAtomAttributes(Molecule m, Sgroup s, ParsedData data, Map hashAtom_ResidueId) throws MolFormatException {
        int nOfAtsDone = 0;
        // Only the atomID list contributes to the count returned; the other array attributes are
        // handed to AtomReader together with the molecule.
        if (reader.getAttributeValue(null, "atomID") != null) {
            nOfAtsDone = AtomReader.readAtomIdentifiers(m, data, reader.getAttributeValue(null, "atomID"));
        }
        if (reader.getAttributeValue(null, "elementType") != null) {
            AtomReader.readElementTypes(m, reader.getAttributeValue(null, "elementType"));
        }
        // Stays null unless rgroupRef is present; the sgroupRef handling receives it, so rgroupRef
        // has to be read first.
        boolean[] onlyRgroupRefs = null;
        if (reader.getAttributeValue(null, "rgroupRef") != null) {
            onlyRgroupRefs = AtomReader.readRgroupReferences(m, reader.getAttributeValue(null, "rgroupRef"));
        }
        if (reader.getAttributeValue(null, "sgroupRef") != null) {
            SgroupReader.readSgroupReferences(m, s, data, onlyRgroupRefs, reader.getAttributeValue(null, "sgroupRef"));
        }
        if (reader.getAttributeValue(null, "attachmentPoint") != null) {
            AtomReader.readAttachmentPoints(m, reader.getAttributeValue(null, "attachmentPoint"));
        }
        if (reader.getAttributeValue(null, "sgroupAttachmentPoint") != null) {
            // Setting the flag here makes finishMolecule skip the R-group attachment conversion
            // for this record.
            useSgroupAPO = true;
            AtomReader.readAttachmentPoints(m, reader.getAttributeValue(null, "sgroupAttachmentPoint"));
        }
        if (reader.getAttributeValue(null, "attachmentOrder") != null) {
            AtomReader.readAttachmentOrders(m, reader.getAttributeValue(null, "attachmentOrder"));
        }
        if (reader.getAttributeValue(null, "isotope") != null) {
            AtomReader.readIsotopes(m, reader.getAttributeValue(null, "isotope"));
        }
        if (reader.getAttributeValue(null, "formalCharge") != null) {
            AtomReader.readFormalCharges(m, reader.getAttributeValue(null, "formalCharge"));
        } else {
            AtomReader.initCharges(m);
        }
        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            // Atoms given hydrogen counts are collected in data.hcountAtoms for the valence check
            // at the end of the molecule.
            AtomReader.readHydrogenCounts(m, data.hcountAtoms, reader.getAttributeValue(null, "hydrogenCount"));
        }
        if (reader.getAttributeValue(null, "mrvValence") != null) {
            AtomReader.readMrvValences(m, reader.getAttributeValue(null, "mrvValence"));
        }
        if (reader.getAttributeValue(null, "residueType") != null) {
            AtomReader.readResidueTypes(m, reader.getAttributeValue(null, "residueType"));
        }
        if (reader.getAttributeValue(null, "residueId") != null) {
            AtomReader.readResidueIdentifiers(m, hashAtom_ResidueId, reader.getAttributeValue(null, "residueId"));
        }
        if (reader.getAttributeValue(null, "residueAtomName") != null) {
            AtomReader.readResidueAtomNames(m, reader.getAttributeValue(null, "residueAtomName"));
        }
        if (reader.getAttributeValue(null, "mrvMap") != null) {
            AtomReader.readMrvMappings(m, reader.getAttributeValue(null, "mrvMap"));
        }
        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            AtomReader.readReactionStereos(m, reader.getAttributeValue(null, "reactionStereo"));
        }
        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            AtomReader.readMrvStereoGroups(m, reader.getAttributeValue(null, "mrvStereoGroup"));
        }
        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            AtomReader.readMrvSpecIsotopes(m, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }
        if (reader.getAttributeValue(null, "radical") != null) {
            AtomReader.readRadicals(m, reader.getAttributeValue(null, "radical"));
        }
        if (reader.getAttributeValue(null, "lonePair") != null) {
            AtomReader.readLonePairs(m, reader.getAttributeValue(null, "lonePair"));
        }
        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            AtomReader.readMrvQueryProps(m, reader.getAttributeValue(null, "mrvQueryProps"));
        }
        // mrvAlias
        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            AtomReader.readMrvAliasValues(m, reader.getAttributeValue(null, "mrvAlias"));
        }
        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            AtomReader.readMrvExtraLabels(m, reader.getAttributeValue(null, "mrvExtraLabel"));
        }
        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            AtomReader.readMrvPseudos(m, reader.getAttributeValue(null, "mrvPseudo"));
        }
        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            AtomReader.readMrvSetSeq(m, reader.getAttributeValue(null, "mrvSetSeq"));
        }
        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            AtomReader.readMrvSetExtraLabelSeq(m, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            AtomReader.readMrvLinkNodeRepetitions(m, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
            // The flag is passed in and the updated value kept for setLinkNodeOuters.
            linkNodeOutFlag = AtomReader.readMrvLinkNodeOutValues(m, reader.getAttributeValue(null, "mrvLinkNodeOut"), linkNodeOutFlag);
        }
        if (reader.getAttributeValue(null, "isSelected") != null) {
            AtomReader.readIsSelected(m, reader.getAttributeValue(null, "isSelected"));
        }
        // Coordinate arrays are read last and may raise dimension.
        readCoordinateAttributes(m);
        return nOfAtsDone;
    }

    /**
     * Creates or reuses an atom for the id on the current atom tag and applies its attributes.
     * Every attribute is captured before readAtomSubElements, because StAX exposes attributes only
     * while the reader is on the start tag and reading sub-elements moves it on to the atom's end
     * tag.
     */
    private void readAtom(Molecule m, Sgroup s, Map hashAtom_ResidueId, ParsedData data) throws MolFormatException, XMLStreamException {
        MolAtom a = AtomReader.createAtom(m, data, reader.getAttributeValue(null, "id"));

        String elementType = reader.getAttributeValue(null, "elementType");
        Integer formalCharge = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "formalCharge"));
        Integer hydrogenCount = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "hydrogenCount"));

        Integer mrvValence = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvValence"));
        Integer isotope = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "isotope"));
        String residueType = reader.getAttributeValue(null, "residueType");
        String residueId = reader.getAttributeValue(null, "residueId");
        String residueAtomName = reader.getAttributeValue(null, "residueAtomName");

        //coordinates
        String xString = reader.getAttributeValue(null, "x2");
        String yString = reader.getAttributeValue(null, "y2");
        String xString3 = reader.getAttributeValue(null, "x3");
        String yString3 = reader.getAttributeValue(null, "y3");
        String zString = reader.getAttributeValue(null, "z3");

        Integer mrvMap = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvMap"));
        String reactionStereo = reader.getAttributeValue(null, "reactionStereo");
        String stereoMetaString = reader.getAttributeValue(null, "mrvStereoGroup");
        String specIsotope = reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred");
        String rad = reader.getAttributeValue(null, "radical");
        String lone = reader.getAttributeValue(null, "lonePair");

        String rgroupAtomRef = reader.getAttributeValue(null, "rgroupRef");
        String sgroupAtomRef = reader.getAttributeValue(null, "sgroupRef");
        String attachmentPoint = reader.getAttributeValue(null, "attachmentPoint");
        String sgroupAttachmentPoint = reader.getAttributeValue(null, "sgroupAttachmentPoint");

        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String alias = reader.getAttributeValue(null, "mrvAlias");
        String extraLabel = reader.getAttributeValue(null, "mrvExtraLabel");
        String pseudo = reader.getAttributeValue(null, "mrvPseudo");
        String setSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String setExtraLabelSeq = reader.getAttributeValue(null, "mrvSetExtraLabelSeq");
        String linkNodeRep = reader.getAttributeValue(null, "mrvLinkNodeRep");
        String linkNodeOut = reader.getAttributeValue(null, "mrvLinkNodeOut");
        String ligandOrderOfAtom = reader.getAttributeValue(null, "ligandOrder");
        String rgroupAttachmentOrder = reader.getAttributeValue(null, "attachmentOrder");
        String selectThisAtom = reader.getAttributeValue(null, "isSelected");

        // Starting from the atom's current coordinates means omitted attributes leave them
        // unchanged.
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();

        try {
            if (xString != null) {
                x = Double.valueOf(xString);
            }
            if (yString != null) {
                y = Double.valueOf(yString);
            }
            // 3D values are read after 2D ones and override them: x2 = 1 with x3 = 2 gives x = 2.
            if (xString3 != null) {
                x = Double.valueOf(xString3);
            }
            if (yString3 != null) {
                y = Double.valueOf(yString3);
            }
            if (zString != null) {
                z = Double.valueOf(zString);
            }
        } catch (NumberFormatException e) {
            // Any unparsable coordinate fails the whole atom with this message.
            throw new MolFormatException("invalid property value");
        }
        readAtomSubElements(a, data);
        if (elementType != null) {
            AtomReader.setElementType(a, elementType);
        }

        //rgroup
        boolean rGroupRefPresent = false;
        if (rgroupAtomRef != null) {
            // Records whether an R-group reference was set so applySgroupReference can take it
            // into account.
            rGroupRefPresent = AtomReader.setRgroupReference(a, rgroupAtomRef);
        }
        if (sgroupAtomRef != null) {
            // The atom may be replaced by the one applySgroupReference returns, so every following
            // setter acts on that atom.
            a = AtomReader.applySgroupReference(m, m.indexOf(a), sgroupAtomRef, s, rGroupRefPresent, data);
        }
        if (attachmentPoint != null) {
            AtomReader.setAttachmentPoint(a, attachmentPoint, m);
        }
        if (sgroupAttachmentPoint != null) {
            AtomReader.setAttachmentPoint(a, sgroupAttachmentPoint, m);
            useSgroupAPO = true;
        }

        if (formalCharge != null) {
            a.setCharge(formalCharge);
        } else {
            a.setFlags(65536, 65536);
        }
        if (hydrogenCount != null) {
            // hydrogenCount is a total, so explicit hydrogens already on the atom are subtracted:
            // a count of 3 with one explicit hydrogen leaves 2 implicit.
            int explHCount = a.getExplicitHcount();
            a.setImplicitHcount(hydrogenCount - explHCount);
            data.hcountAtoms.add(a);
        }
        if (mrvValence != null) {
            a.setValenceProp(mrvValence);
        }
        if (isotope != null) {
            a.setMassno(isotope);
        }
        if (residueType != null) {
            AtomReader.setResidueType(a, residueType);
        }
        if (residueId != null) {
            AtomReader.setResidueId(a, residueId, hashAtom_ResidueId);
        }
        if (residueAtomName != null) {
            AtomReader.setResidueAtomName(a, residueAtomName);
        }
        if (mrvMap != null) {
            a.setAtomMap(mrvMap);
        }
        if (reactionStereo != null) {
            AtomReader.setReactionStereo(a, reactionStereo);
        }
        if (stereoMetaString != null) {
            AtomReader.setStereoGroup(a, stereoMetaString);
        }
        if (specIsotope != null) {
            AtomReader.setSpecIsotopeSymbolPreferred(a, specIsotope);
        }
        if (rad != null) {
            AtomReader.setRadical(a, rad);
        }
        if (lone != null) {
            a.setElectronProp(Integer.valueOf(lone));
        }
        if (mrvQueryProps != null) {
            AtomReader.setQueryProps(a, mrvQueryProps);
        }
        if (alias != null) {
            AtomReader.setAtomAlias(a, alias);
        }
        if (extraLabel != null) {
            AtomReader.setAtomExtraLabel(a, extraLabel);
        }
        if (pseudo != null) {
            AtomReader.setPseudoAtomName(a, pseudo);
        }
        if (setSeq != null) {
            a.setSetSeq(Integer.parseInt(setSeq));
        }
        if (setExtraLabelSeq != null) {
            a.setExtraLabelSetSeq(Integer.parseInt(setExtraLabelSeq));
        }
        if (linkNodeRep != null) {
            AtomReader.setLinkNodeRep(a, linkNodeRep);
        }
        if (linkNodeOut != null) {
            linkNodeOutFlag = AtomReader.setLinkNodeOut(a, linkNodeOut, linkNodeOutFlag);
        }
        if (ligandOrderOfAtom != null) {
            // Ligand orders are kept by atom and applied by processLigandOrderHash once all bonds
            // exist.
            data.ligandOrders.put(a, ligandOrderOfAtom);
        }
        if (rgroupAttachmentOrder != null) {
            a.setRgroupAttachmentPointOrder(Integer.parseInt(rgroupAttachmentOrder));
        }


        // dimension only rises within a molecule: a nonzero x or y lifts 0 to 2, a nonzero z sets
        // 3, and a later flat atom never lowers it.
        if ((x != 0.0 || y != 0.0) && dimension < 2) {
            dimension = 2;
        }
        if (z != 0.0) {
            dimension = 3;
        }
        // setSelected is called even when isSelected is absent, with null.
        AtomReader.setSelected(a, selectThisAtom);
        m.setDim(dimension);
        a.setXYZ(x, y, z);
    }

    /**
     * Checks the six attribute names x2, y2, z2, x3, y3, z3 on the atomArray tag: a name is the
     * letter x advanced by j followed by i, so i = 3 and j = 2 give z3. Each one present is parsed
     * by AtomReader.readCoordinates, which returns the new dimension.
     */
    private void readCoordinateAttributes(Molecule m) throws MolFormatException {
        for (int i = 2; i <= 3; i++) {
            for (int j = 0; j < 3; j++) {
                String coord = String.valueOf((char) ('x' + j)) + i;
                if (reader.getAttributeValue(null, coord) != null) {
                    dimension = AtomReader.readCoordinates(m, dimension, i, j, reader.getAttributeValue(null, coord));
                }
            }
        }
    }

    /**
     * Reads atomParity, scalar and atomBicycloStereo children up to the atom's end tag. Parities
     * are collected in data.parities and bicyclo descriptors per atom in data.bicycloStereos for
     * use after the molecule's bonds exist; an atom without any descriptor gets a null entry.
     */
    private void readAtomSubElements(MolAtom a, ParsedData data) throws MolFormatException, XMLStreamException {
        ArrayList bicstVector = new ArrayList();
        int ev = nextInArray(ATOM_ARRAY_SUBTAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("atomParity")) {
                String atoms4Str = reader.getAttributeValue(null, "atomRefs4");
                String[] atoms4 = AtomReader.splitIds(atoms4Str);
                reader.next();  // set CHARACTERS state
                // getParityValue lets a subclass translate the raw parity text before it is
                // stored.
                AtomReader.addAtomParity(atoms4, getParityValue(readElementValue()), a, data.parities);
                readUntilEndTagOf("atomParity");
            } else if (reader.getLocalName().equals("scalar")) {
                // Without a value attribute the text content is the value; getElementText leaves
                // the reader on the scalar end tag, so that branch needs no skip.
                if (reader.getAttributeValue(null, "value") == null) {
                    PropertyReader.setAtomProperty(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "dataType"),
                            reader.getElementText(), a);
                } else {
                    PropertyReader.setAtomProperty(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "dataType"),
                            reader.getAttributeValue(null, "value"), a);

                    readUntilEndTagOf("scalar");
                }
            } else {
                // perceive AtomBicycloStereo
                String at1 = reader.getAttributeValue(null, "connectionAtom");
                // Only atomBicycloStereo reaches this branch, since nextInArray admits just the
                // three listed names; the element's text is its parity.
                String at2 = reader.getAttributeValue(null, "lowBridge");
                String at3 = reader.getAttributeValue(null, "highBridge");
                reader.next();
                String parity = readElementValue();
                bicstVector.add(MoleculeReader.createBicycloStereo(at1,
                        AtomReader.splitIds(at2), AtomReader.splitIds(at3), parity));

                readUntilEndTagOf("atomBicycloStereo");
            }
            ev = nextInArray(ATOM_ARRAY_SUBTAGS);
        }
        data.bicycloStereos.put(a,
                (bicstVector.size() > 0) ? bicstVector : null);
    }

    /**
     * Identity hook: the parity text passes unchanged unless a subclass overrides it.
     */
    protected String getParityValue(final String parity) {
        return parity;
    }

    /**
     * Reads each bond child until nextInArray reports an end tag, normally the end of bondArray.
     */
    private void readBondArray(ParsedData data) throws MolFormatException, XMLStreamException {
        int ev = nextInArray(BOND_ARRAY_TAGS);
        while (ev != XMLStreamConstants.END_ELEMENT) {
            readBond(data);
            ev = nextInArray(BOND_ARRAY_TAGS);
        }
    }

    /**
     * Records one bond as two atom ids and an integer type in the parallel lists of data, which
     * BondReader.processBondArrays later turns into bonds; all four lists grow together, so index
     * i describes the same bond in each. The type is built in steps, each BondReader call
     * receiving the value so far, and bondStereo children may change it further.
     */
    protected void readBond(ParsedData data) throws MolFormatException, XMLStreamException {
        String atom1 = null;
        String atom2 = null;
        String bondOrder = reader.getAttributeValue(null, "order");
        String bondDescriptor = reader.getAttributeValue(null, "convention");
        String qOrder = reader.getAttributeValue(null, "queryType");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String[] stereoAtoms4 = null;
        int type = 0;
        String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        String top = reader.getAttributeValue(null, "topology");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String rctr = reader.getAttributeValue(null, "mrvReactingCenter");
        String mrvBold = reader.getAttributeValue(null, "mrvBold");
        String mrvHashed = reader.getAttributeValue(null, "mrvHashed");

        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            // atomRefs2 is split on whitespace; only the first two ids are used and further tokens
            // are ignored.
            atom1 = st.hasMoreTokens() ? st.nextToken() : null;
            atom2 = st.hasMoreTokens() ? st.nextToken() : null;
        }
        if (bondOrder != null) {
            type = BondReader.applyOrder(bondOrder, type);
        }
        if (bondDescriptor != null) {
            type = BondReader.applyConvention(bondDescriptor, type);
        }
        if (top != null) {
            type = BondReader.applyTopology(top, type);
        }
        if (qOrder != null) {
            type = BondReader.applyQueryType(qOrder, type);
        }
        if (mrvSetSeq != null) {
            // The mask clears bits 24 to 29 and the set sequence is shifted into them, so
            // mrvSetSeq = 3 adds 0x03000000; only values 0 to 63 fit these six bits.
            type = (type & 0xc0ffffff) | (Integer.parseInt(mrvSetSeq) << 24);
        }
        if (rctr != null) {
            type = BondReader.applyReactingCenter(rctr, type);
        }
        if (mrvBold != null) {
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                // Sets bit 30 when mrvBold is true; false or any other text leaves type unchanged.
                type = (type & 0xbfffffff) | 0x40000000;
            }
        }
        if (mrvHashed != null) {
            boolean hashed = Boolean.parseBoolean(mrvHashed);
            if (hashed) {
                // Sets bit 31, which makes type negative as an int; only the text true enables it.
                type = (type & 0x7fffffff) | 0x80000000;
            }
        }
        int ev = nextInArray(BOND_ARRAY_SUBTAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("bondStereo")) {
                String bondStereoConvention = reader.getAttributeValue(null, "convention");
                String bondStereoConventionVal = reader.getAttributeValue(null, "conventionValue");
                // When both convention attributes are given, the stereo comes from them and any
                // parity text is not read.
                if (bondStereoConvention != null && bondStereoConventionVal != null) {
                    type = BondReader.applyStereoConvention(type, bondStereoConvention, bondStereoConventionVal);
                } else {
                    String atoms4Str = reader.getAttributeValue(null, "atomRefs4");
                    reader.next();  // set CHARACTERS state
                    String parity = readElementValue();

                    // An empty bondStereo element yields no text event, so parity is null and the
                    // bond is rejected.
                    if (parity == null) {
                        throw new MolFormatException("Missing stereo value in atom stereo description");
                    } else {
                        parity = parity.trim();
                    }

                    // With atomRefs4 the parity is kept with the four atoms in bondExtras; without
                    // it the parity is folded into the bond type.
                    if (atoms4Str != null) {
                        stereoAtoms4 = BondReader.combineStereoAtoms(AtomReader.splitIds(atoms4Str), parity);
                    } else {
                        type = BondReader.applyStereoParity(type, parity);
                    }
                }
                readUntilEndTagOf("bondStereo");
            }
            ev = nextInArray(BOND_ARRAY_SUBTAGS);
        }
        if (atom1 != null && atom2 != null) {
            data.bondAtoms1.add(atom1);
            data.bondAtoms2.add(atom2);
            data.bondTypes.add(type);
            // Each bondExtras entry holds the query properties and, only when four stereo atoms
            // were given, those atoms as a second element, so consumers must check the array
            // length.
            Object[] bondInfo = new Object[stereoAtoms4 == null ? 1 : 2];
            bondInfo[0] = mrvQueryProps;
            if (bondInfo.length > 1) {
                bondInfo[1] = stereoAtoms4;
            }
            data.bondExtras.add(bondInfo);
        } else {
            // A bond missing either atom id fails the molecule.
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }

    /**
     * Expects the reader on a nested molecule start tag that describes an S-group. It resolves the
     * S-group from role and id and hands it to a reader chosen by role, then reads further nested
     * molecule elements as children of the S-group registered under this id, recursing until the
     * end tag of the current molecule element.
     */
    private void readSgroup(Molecule m, Sgroup parent, ParsedData data, Map hashMolId2Stereo, Map genericSgroupsById) throws XMLStreamException, IOException {
        // Ids resolve against this molecule's own map; the caller's map is used only while this
        // one is still empty, as happens inside a superatom's contents.
        Map groups = data.sgroupsById.isEmpty() && genericSgroupsById != null ? genericSgroupsById : data.sgroupsById;
        String role = reader.getAttributeValue(null, "role");
        String id = reader.getAttributeValue(null, "id");
        String molid = reader.getAttributeValue(null, "molID");
        // The key derived from id and molID names this S-group in groups for the rest of the
        // method.
        String type_ = MoleculeReader.resolveMoleculeId(id, molid);
        if (!SgroupReader.isSgroupTypeName(type_, role)) {
            throw new MolFormatException("Wrong definition of S-group with id = " + type_ + " and role = " + role);
        }
        Sgroup s = SgroupReader.resolveSgroupReference(parent, groups, role, type_, m);
        String name = reader.getAttributeValue(null, "title");
        String sGroupCharge = reader.getAttributeValue(null, "charge");
        // Title and charge are combined with the S-group's subscript and charge location; the
        // returned name is what a multiple S-group receives.
        name = SgroupReader.applySubscriptAndChargeLocation(name, sGroupCharge, s);
        if (s instanceof SuperatomSgroup) {
            readSuperatomAttributes(s);
        }
        if (role.equals("MultipleSgroup")) {
            readMultipleSgroup(data, hashMolId2Stereo, groups, s, name, m, type_, parent);
        } else if (role.equals("SuperatomSgroup")) {
            readSuperatomSgroup(parent, s, groups, type_, data, m);
        } else if (role.equals("DataSgroup")) {
            readDataSgroup(m, hashMolId2Stereo, data, s, groups, type_, parent);
            // Data S-groups are read from attributes only; one step moves off the start tag, onto
            // its end tag when the element is empty.
            reader.next();
        } else if (role.equals("ComponentSgroup")
                || role.equals("MixtureSgroup")
                || role.equals("FormulationSgroup")
                || role.equals("GenericSgroup")
                || role.equals("MerSgroup")
                || role.equals("MonomerSgroup")) {
            readGenericSgroup(hashMolId2Stereo, data, role, s, m, type_, parent, groups);
        } else if (SgroupReader.getSgroupTypeCode(role) > -1) {
            readRepeatingUnitSgroup(hashMolId2Stereo, data, m, role, s, type_, groups, parent);
        } else {
            // Remaining roles become multicenter S-groups built from atomRefs and center.
            String atomsList = reader.getAttributeValue(null, "atomRefs");
            String center = reader.getAttributeValue(null, "center");
            SgroupReader.createMulticenterSgroup(atomsList, center, s, type_, parent, groups, data, hashMolId2Stereo, m);
            reader.next();
        }
        // An S-group element that has already ended stops here; otherwise each nested molecule
        // element is read as a child of the S-group registered under type_.
        if (reader.isEndElement() && reader.getLocalName().equals("molecule")) {
            return;
        }
        while (goToNext("molecule") == XMLStreamConstants.START_ELEMENT) {
            readSgroup(m, (Sgroup) groups.get(type_), data, hashMolId2Stereo, genericSgroupsById);
            // Steps past the child's end tag; without it goToNext would stop on that same tag at
            // once and end the loop before later siblings.
            reader.next();
        }
    }

    /**
     * Scans from the current event, without advancing first, to the next start or end tag whose
     * local name is tagName, and returns that event type.
     */
    protected int goToNext(String tagName) throws XMLStreamException {
        int ev = reader.getEventType();
        while ((ev != XMLStreamConstants.START_ELEMENT && ev != XMLStreamConstants.END_ELEMENT) || !reader.getLocalName().equals(tagName)) {
            ev = reader.next();
        }
        return ev;
    }

    /**
     * Copies the left and right names to the superatom, null included when absent; labelCenter
     * AUTO becomes -1 and any other value is parsed as an integer.
     */
    private void readSuperatomAttributes(Sgroup s) {
        SgroupAtom sa = ((SuperatomSgroup) s).getSuperAtom();
        sa.setLeftName(reader.getAttributeValue(null, "leftName"));
        sa.setRightName(reader.getAttributeValue(null, "rightName"));
        String labelCenter = reader.getAttributeValue(null, "labelCenter");
        if (labelCenter != null) {
            if (labelCenter.equals("AUTO")) {
                sa.setLabelCenter(-1);
            } else {
                sa.setLabelCenter(Integer.parseInt(labelCenter));
            }
        }
    }

    /**
     * Selects the atoms listed in atomRefs by id, creates the multiple S-group from them, then
     * reads its brackets.
     */
    private void readMultipleSgroup(ParsedData data, Map hashMolId2Stereo, Map groups, Sgroup s, String name, Molecule m, String type, Sgroup parent) throws MolFormatException, XMLStreamException {
        SelectionMolecule sel = new SelectionMolecule();
        String atoms = reader.getAttributeValue(null, "atomRefs");
        SgroupReader.selectAtomsById(atoms, sel, data, hashMolId2Stereo);
        Sgroup ms = SgroupReader.createMultipleSgroup(groups, s, name, m, type, parent, sel);
        readBrackets(ms);

    }

    /**
     * Reads an MBracket element and its points into a new bracket added to s.
     */
    private void readBracket(Sgroup s) throws MolFormatException, XMLStreamException {
        MBracket bracket = new MBracket();
        initGraphicsObject(bracket, null);
        s.addBracket(bracket);
    }

    /**
     * Reads MBracket children of the S-group element. A nested molecule start tag ends the loop
     * and stays current for readSgroup, other elements are skipped, and an end tag, normally the
     * S-group's own, also ends it.
     */
    private void readBrackets(Sgroup s) throws MolFormatException, XMLStreamException {
        nextTag();
        while (reader.isStartElement()) {
            if (isStartingTagOfArray(MBRACKET_TAG)) {
                readBracket(s);
            } else if (isStartingTagOfArray(SGROUP_MAIN_TAGS)) {
                break;
            } else {
                readUntilEndTagOf(reader.getLocalName());
            }
            nextTag();
        }
    }

    /**
     * The tag's attributes are captured before readGraphicsPoints moves the reader past the start
     * tag; Field children then add to the same map, overwriting any attribute with the same name.
     */
    protected void initGraphicsObject(MObject graph, Map hashMolId2Stereo) throws MolFormatException, XMLStreamException {
        attrHash.clear();
        addTagProperties();
        // Always true here, so every point reader receives true.
        boolean lineIsSet = true;
        MPoint[] intArray = readGraphicsPoints(lineIsSet);
        MObjectReader.applyAttributes(attrHash, graph, hashMolId2Stereo, intArray);
    }

    protected void addTagProperties() {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attrHash.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
    }

    /**
     * Reads point and Field children up to the object's end tag; each point kind is appended to
     * pointVector in document order, and the list becomes an array at the end.
     */
    private MPoint[] readGraphicsPoints(boolean lineIsSet) throws MolFormatException, XMLStreamException {
        ArrayList pointVector = new ArrayList();
        int ev = nextInArray(GRAPHICS_OBJECT_SUBTAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("MAtomSetPoint")) {
                atomSetPointVector = MObjectReader.addAtomSetPoint(atomSetPointVector, lineIsSet, pointVector, reader.getAttributeValue(null, "atomRefs"), PropertyReader.parseWeights(reader.getAttributeValue(null, "weights")));
                readUntilEndTagOf("MAtomSetPoint");
            } else if (reader.getLocalName().equals("MEFlowBasePoint")) {
                eflowBasePointVector = MObjectReader.addFlowBasePoint(eflowBasePointVector, lineIsSet, pointVector, reader.getAttributeValue(null, "atomRef"));
                readUntilEndTagOf("MEFlowBasePoint");
            } else if (reader.getLocalName().equals("MMidPoint")) {
                MObjectReader.addMidPoint(lineIsSet, pointVector, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "lineRef"));
                readUntilEndTagOf("MMidPoint");
            } else if (reader.getLocalName().equals("MRectanglePoint")) {
                MObjectReader.addRectanglePoint(lineIsSet, pointVector, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "rectRef"));
                readUntilEndTagOf("MRectanglePoint");
            } else if (reader.getLocalName().equals("MPoint")) {
                MObjectReader.addPoint(lineIsSet, pointVector, reader.getAttributeValue(null, "x"), reader.getAttributeValue(null, "y"), reader.getAttributeValue(null, "z"));
                readUntilEndTagOf("MPoint");
            } else {
                // The only admitted name left here is Field, whose name attribute keys its
                // unescaped text in attrHash.
                String name = reader.getAttributeValue(null, "name");
                reader.next();
                if (reader.isCharacters()) {
                    attrHash.put(name, EncodingUtil.unescape(readElementValue()));
                    readUntilEndTagOf("Field");
                } else if (!reader.isEndElement()) {
                    readUntilEndTagOf("Field");
                }
            }
            ev = nextInArray(GRAPHICS_OBJECT_SUBTAGS);
        }
        return MObjectReader.toPointArray(pointVector);
    }

    /**
     * Reads the superatom's nested molecule into a separate Molecule, with s as its S-group and
     * groups as the fallback id map, then fuses it into m. readMoleculeChildren stops on this
     * element's end tag, which readSgroup then sees and returns on.
     */
    private void readSuperatomSgroup(Sgroup parent, Sgroup s, Map groups, String type, ParsedData data, Molecule m) throws XMLStreamException, IOException {
        if (parent != null) {
            parent.addChildSgroup(s);
        }
        Molecule subMol = new Molecule();
        readMoleculeChildren(subMol, s, data.molIdToStereo, groups);
        SgroupReader.fuseSgroupGraph(s, m, subMol);
        groups.put(type, s);
    }

    /**
     * Fills a data S-group from attributes of the current tag only; no child elements are read, so
     * the reader stays on the start tag for readSgroup to step past.
     */
    private void readDataSgroup(Molecule m, Map hashMolId2Stereo, ParsedData data, Sgroup s, Map groups, String type, Sgroup parent) throws IOException {
        DataSgroup ds = SgroupReader.createDataSgroup(m, reader.getAttributeValue(null, "atomRefs"), hashMolId2Stereo, data, s);
        ds.setFieldName(reader.getAttributeValue(null, "fieldName"));
        ds.setFieldType(reader.getAttributeValue(null, "fieldType"));
        ds.setUnits(reader.getAttributeValue(null, "units"));
        ds.setX(ReaderUtil.parseDouble(reader.getAttributeValue(null, "x"), "Invalid data S-group coordinate(x): "));
        ds.setY(ReaderUtil.parseDouble(reader.getAttributeValue(null, "y"), "Invalid data S-group coordinate(y): "));
        // Detached data and absolute placement are the defaults: only dataDetached=false and
        // placement=Relative turn them off, while units are shown only when unitsDisplayed is
        // exactly Unit displayed.
        ds.setDataDetached(!"false".equals(reader.getAttributeValue(null, "dataDetached")));
        ds.setAbsolutePlacement(!"Relative".equals(reader.getAttributeValue(null, "placement")));
        ds.setUnitDisplayed("Unit displayed".equals(reader.getAttributeValue(null, "unitsDisplayed")));
        Integer numInt = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedChars"));
        if (numInt != null) {
            ds.setDisplayedChars(numInt);
        }
        numInt = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedLines"));
        if (numInt != null) {
            ds.setDisplayedLines(numInt);
        }
        String str = reader.getAttributeValue(null, "tag");
        if (str != null) {
            // Only the first character of tag is kept.
            ds.setTag(str.charAt(0));
        }
        numInt = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "pos"));
        if (numInt != null) {
            ds.setPos(numInt);
        }
        str = reader.getAttributeValue(null, "context");
        if (str != null) {
            ds.setContext(str);
        }
        ds.setQueryCode(reader.getAttributeValue(null, "queryType"));
        ds.setQueryOp(reader.getAttributeValue(null, "queryOp"));
        ds.setChargeLocation(s.getChargeLocation());
        int i = 0;
        // Data lines come from fieldData, fieldData1, fieldData2 and so on, stopping at the first
        // gap: fieldData and fieldData1 without fieldData2 give two lines, and fieldData2 alone
        // gives none.
        str = reader.getAttributeValue(null, "fieldData" + "");
        while (str != null) {
            ds.addDataLine(str);
            i++;
            str = reader.getAttributeValue(null, "fieldData" + Integer.toString(i));
        }
        // When no fieldType attribute was given and the data reads as a URL, field type 4 is set.
        if (reader.getAttributeValue(null, "fieldType") == null && TextUtils.isURL(ds.getData())) {
            ds.setFieldType(4);
        }
        groups.put(type, ds);
        if (parent != null) {
            parent.addChildSgroup(ds);
        }
    }

    /**
     * Creates the typed S-group for the role from atomRefs, then reads its brackets, leaving the
     * reader where readBrackets stopped.
     */
    private Sgroup readGenericSgroup(Map hashMolId2Stereo, ParsedData data, String role, Sgroup s, Molecule m, String type, Sgroup parent, Map groups) throws MolFormatException, XMLStreamException {
        String atoms = reader.getAttributeValue(null, "atomRefs");
        Sgroup gs = SgroupReader.createTypedSgroup(hashMolId2Stereo, data, atoms, role, s, m, type, parent, groups);
        readBrackets(gs);
        return gs;
    }

    /**
     * Builds a repeating-unit S-group from the atoms in atomRefs, then stores its correspondence
     * and bond lists in data under its id for processBondCorrespondence at the end of the
     * molecule.
     */
    private Sgroup readRepeatingUnitSgroup(Map hashMolId2Stereo, ParsedData data, Molecule m, String role, Sgroup s, String type, Map groups, Sgroup parent) throws MolFormatException, XMLStreamException {
        SelectionMolecule sel = new SelectionMolecule();
        String atoms = reader.getAttributeValue(null, "atomRefs");
        SgroupReader.selectAtomsById(atoms, sel, data, hashMolId2Stereo);
        RepeatingUnitSgroup ru = SgroupReader.createRepeatingUnitSgroup(m, role, s, sel);

        String attachOrder = reader.getAttributeValue(null, "correspondence");
        data.correspondences.put(type, BondReader.parseIdList(attachOrder));
        String bondlist = reader.getAttributeValue(null, "bondList");
        data.bondLists.put(type, BondReader.parseIdList(bondlist));
        String subscript_connect = reader.getAttributeValue(null, "connect");
        SgroupReader.parseRepeatingUnitConnectivity(subscript_connect, ru);
        readBrackets(ru);
        groups.put(type, ru);
        if (parent != null) {
            parent.addChildSgroup(ru);
        }
        return ru;
    }


    /**
     * On a start tag, reads the element's text through to its end tag, leaving the reader there,
     * and unescapes it; any other event yields an empty string without moving the reader.
     */
    private String readTextContent() throws XMLStreamException {
        String out;
        if (reader.isStartElement()) {
            out = EncodingUtil.unescape(reader.getElementText());
        } else {
            out = "";
        }
        return out;
    }

    /**
     * Expects the reader on a reaction start tag and reads its arrow, reactant, agent and product
     * lists and propertyList up to its end tag. Components are built by readMolecule, so dimension
     * holds the value left by the last component read when finishReaction runs.
     */
    protected RxnMolecule readReaction() throws XMLStreamException, IOException {
        RxnMolecule rxnMol = new RxnMolecule();
        String title = reader.getAttributeValue(null, "title");
        if (title != null) {
            rxnMol.setName(title);
        }
        if (reader.getAttributeValue(null, "absStereo") != null) {
            rxnMol.setAbsStereo(reader.getAttributeValue(null, "absStereo").equals("true"));
        }
        int ev = nextInArray(MAIN_REACTION_TAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("arrow")) {
                readArrow(rxnMol);
            } else if (reader.getLocalName().equals("reactantList")) {
                // Component kinds are passed as numbers: reactantList 0, productList 1, agentList
                // 2.
                readReactionPart(0, rxnMol);
            } else if (reader.getLocalName().equals("agentList")) {
                readReactionPart(2, rxnMol);
            } else if (reader.getLocalName().equals("productList")) {
                readReactionPart(1, rxnMol);
            } else {
                readArrowProperties(rxnMol);
            }
            ev = nextInArray(MAIN_REACTION_TAGS);
        }
        MoleculeReader.finishReaction(rxnMol, dimension);
        return rxnMol;
    }

    /**
     * Adds each molecule child of the list as a component of the given kind, each read by
     * readMolecule from its own start tag.
     */
    private void readReactionPart(int type, RxnMolecule rxnMol) throws XMLStreamException, IOException {
        int ev = nextInArray(REACTION_PART_TAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            Molecule reactionPart = readMolecule();
            reactionPart.setInputFormat("cml");
            rxnMol.addComponent(reactionPart, type);
            ev = nextInArray(REACTION_PART_TAGS);
        }
    }

    /**
     * Reads arrow endpoints from the arrow tag's attributes, then skips its content. The arrow is
     * set only when x1, x2, y1 and y2 are all present; z values are optional and default to 0.
     */
    private void readArrow(RxnMolecule rxnMol) throws XMLStreamException, IOException {
        double x1 = 0;
        double x2 = 0;
        double y1 = 0;
        double y2 = 0;
        boolean isX1Set = false;
        boolean isX2Set = false;
        boolean isY1Set = false;
        boolean isY2Set = false;
        DPoint3[] arrow = new DPoint3[]{new DPoint3(), new DPoint3()};
        double z1 = 0, z2 = 0;
        String arrowType = reader.getAttributeValue(null, "type");
        if (arrowType != null) {
            rxnMol.setReactionArrowType(reader.getAttributeValue(null, "type"));
        }
        if (reader.getAttributeValue(null, "x1") != null) {
            x1 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "x1"), "Invalid reaction arrow coordinate(x1): ");
            arrow[0].x = x1;
            isX1Set = true;
        }
        if (reader.getAttributeValue(null, "x2") != null) {
            x2 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "x2"), "Invalid reaction arrow coordinate(x2): ");
            arrow[1].x = x2;
            isX2Set = true;
        }
        if (reader.getAttributeValue(null, "y1") != null) {
            y1 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "y1"), "Invalid reaction arrow coordinate(y1): ");
            arrow[0].y = y1;
            isY1Set = true;
        }
        if (reader.getAttributeValue(null, "y2") != null) {
            y2 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "y2"), "Invalid reaction arrow coordinate(y2): ");
            arrow[1].y = y2;
            isY2Set = true;
        }
        if (reader.getAttributeValue(null, "z1") != null) {
            z1 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "z1"), "Invalid reaction arrow coordinate(z1): ");
            arrow[0].z = z1;
        }
        if (reader.getAttributeValue(null, "z2") != null) {
            z2 = ReaderUtil.parseDouble(reader.getAttributeValue(null, "z2"), "Invalid reaction arrow coordinate(z2): ");
            arrow[1].z = z2;
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            rxnMol.setReactionArrow(arrow);
        }
        readUntilEndTagOf("arrow");
    }

    /**
     * Reads a reaction propertyList, treating the dictRef names for the arrow type and its six
     * coordinates specially and storing every other property on the reaction. As in readArrow, the
     * arrow is set only when all four x and y values appear; when both an arrow element and these
     * properties are present, whichever is read later wins.
     */
    private void readArrowProperties(RxnMolecule rxnMol) throws XMLStreamException, IOException {
        boolean isX1Set = false;
        boolean isX2Set = false;
        boolean isY1Set = false;
        boolean isY2Set = false;
        DPoint3[] xy = new DPoint3[]{new DPoint3(), new DPoint3()};
        int ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        while (ev == XMLStreamConstants.START_ELEMENT) {
            // A property without dictRef is skipped here, even when it has a title.
            if (reader.getAttributeValue(null, "dictRef") == null) {
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:arrowType")) {
                readArrowType(rxnMol);
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x1")) {
                xy[0].x = readArrowCoordinate();
                isX1Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x2")) {
                xy[1].x = readArrowCoordinate();
                isX2Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y1")) {
                xy[0].y = readArrowCoordinate();
                isY1Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y2")) {
                xy[1].y = readArrowCoordinate();
                isY2Set = true;
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z1")) {
                xy[0].z = readArrowCoordinate();
                readUntilEndTagOf("property");
            } else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z2")) {
                xy[1].z = readArrowCoordinate();
                readUntilEndTagOf("property");
            } else {
                readProperty(rxnMol);
            }
            ev = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            rxnMol.setReactionArrow(xy);
        }
    }

    /**
     * Moves from the property start tag to its scalar child and parses the text as a double,
     * leaving the reader on the scalar end tag for the caller to skip on to the property end. A
     * property without a scalar fails.
     */
    private double readArrowCoordinate() throws XMLStreamException, IOException {
        if (nextInArray(SCALAR_TAG) == XMLStreamConstants.START_ELEMENT) {
            reader.next();
            double value = ReaderUtil.parseDouble(readElementValue(), "Invalid reaction arrow coordinate: ");
            readUntilEndTagOf("scalar");
            return value;
        } else {
            throw new IOException("Invalid reaction arrow coordinate.");
        }
    }

    /**
     * Parses the scalar's text as an integer arrow type and accepts only values that
     * isValidArrowType allows, leaving the reader on the scalar end tag.
     */
    private void readArrowType(RxnMolecule rxnMol) throws XMLStreamException, IOException {
        nextInArray(SCALAR_TAG);
        if (reader.isStartElement()) {
            int type;
            reader.next();
            try {
                type = Integer.parseInt(readElementValue());
            } catch (NumberFormatException nfe) {
                // The reader is still on the text event, so the message repeats the rejected text.
                throw new IOException("Invalid reaction arrow type: " + readElementValue());
            }
            if (!isValidArrowType(type)) {
                throw new IOException("Invalid reaction arrow type: " + type);
            }
            rxnMol.setReactionArrowType(type);
            readUntilEndTagOf("scalar");
        } else {
            throw new IOException("Invalid reaction arrow type");
        }
    }

    /**
     * Accepts exactly 0, 1, 2 and 3.
     */
    private boolean isValidArrowType(int type) {
        return type == 0 ||
                type == 2 ||
                type == 1 ||
                type == 3 ||
                type == 1 ||
                type == 3 ||
                type == 2;
    }

    /**
     * Returns the text of the current event without advancing, or null when it carries none, such
     * as an end tag reached from an empty element.
     */
    protected String readElementValue() {
        if (reader.hasText()) {
            return reader.getText();
        }
        return null;
    }

    protected String modifyPropertyKeyCallback(String propertyKey) {
        return "marvin:" + propertyKey;
    }

    /**
     * XMLStreamReader.close does not close the underlying source, so the caller's stream is closed
     * in finally even when closing the reader fails.
     */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        } finally {
            inputStream.close();
        }
    }


}
