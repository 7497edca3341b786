/*
 * Reads MRV input, an XML format handled on top of the parent CML importer, into MDocument objects
 * using the streaming XML reader that the parent importer holds. finishMolecule drives each
 * record. On the first call it reads the header once: the CML header plus an optional
 * MHead/MarvinGUI list of mprop entries. readRootDocument then either builds a whole document from
 * an MDocument element, walking its child elements in order, or wraps a single plain CML structure
 * in a new document. recordStartingTag holds the local name of the element that opened the current
 * record, so that after a format error the reader can skip to that element's end and stay usable
 * for the next record. readBond overrides the parent's bond parsing and packs the MRV bond
 * attributes into one int.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;

/**
 * MRV document, molecule and reaction import using javax.xml.stream package.
 */
public class MrvImportStax extends CmlImportStax { 
	
	//GUI properties only apear in the MDocument
	private MPropertyContainer guiProperties;
    protected static final String[] MHEAD_TAG = new String[]{ "MHead" };
    protected static final String[] MARVINGUI_TAG = new String[]{ "MarvinGUI" };
    protected static final String[] MPROP_TAG = new String[]{ "mprop" };
    protected static final String[] MRV_START_TAGS = CmlImportStax.CML_START_TAGS;

    /**
     * Each name here is dispatched in readMdocumentElement, and any match not tested there by name
     * falls through to the MEllipse branch, so a new tag added here also needs its own branch
     * there.
     */
    protected static final String[] MDOCUMENT_SUBTAGS = new String[]{"MChemicalStruct", "propertyList", 
    	"MMoleculeMovie", "MPolyline", "MEFlow","MRectangle","MTextBox","MBracket", 
		"MNameTextBox", "MRoundedRectangle", "MEllipse"
    };
    /**
     * Read in order inside MChemicalStruct; an Rgroup must follow a molecule or reaction,
     * otherwise readChemicalStruct throws.
     */
    protected static final String[] MAIN_STRUCT_TAGS = new String[]{"molecule", "reaction", "Rgroup"};
    protected static final String[] RGROUP_PART_TAGS = new String[]{"molecule"};
    protected static final String[] MMOLECULEMOVIE_TAGS = new String[]{"MChemicalStruct"};
	protected static final String[] ARRAY_TAG = new String[]{"array"};
	protected static final String[] SCALAR_TAG = new String[]{"scalar"};
	
	/**
	 * Child elements that readBond handles; any other child of a bond ends the loop there.
	 */
	protected static final String[] BOND_ARRAY_SUBTAGS = {"bondStereo", "scalar"};
	
		
	public MrvImportStax(InputStream input) throws IOException {
		super(new MrvInputStream(input));
	}
	
	public MrvImportStax(InputStream input, String encoding) throws IOException {
		super(new MrvInputStream(input), encoding);
	}
	
	/**
	 * Always returns true.
	 */
	public boolean isDocumentImporter() {
		return true;
	}


	/**
	 * Returns the GUI information content of the &lt;MHead&gt; element. 
	 * Returns null, when &lt;MarvinGUI&gt; element missing.
	 * Reads the header first if it has not been read yet.
	 */
	public MPropertyContainer getGlobalGUIProperties() throws IOException {
		// A true readHeader flag means the header has not been read yet; clearing it keeps
		// finishMolecule from reading the header a second time.
		if (readHeader) {
			try {
				readHeader();
			} catch (XMLStreamException ex) {
				throw new IOException("Xml format error in input header", ex);
			}
			readHeader = false;
		}
		return guiProperties;
	}
	
	/**
	 * Returns the main molecule graph of the next document.
	 */
	@Override
	public Molecule read() throws IOException {
		// A null document means no further record was found, so null is passed on instead of a
		// molecule.
		MDocument result = finishMolecule();
		if (result != null) {
			return (Molecule)result.getMainMoleculeGraph();
		} else {
			return null;
		}
	}
	
	/**
	 * Reuses the stream when it is already a MolInputStream, otherwise
	 * wraps it into a new mrv MolInputStream.
	 *  
	 * @return The received molinputstream when instance, 
	 * or a new otherwise
	 */
	@Override
	protected MolInputStream openInputStream(InputStream input) throws IOException {
		//reuse molinputstream when it is already opened
		if (input instanceof MolInputStream) {
			return (MolInputStream)input;
		} else {
			return new MolInputStream(input,"mrv");
		}
	}

	
	/**
	 * Reads the CML header, then the &lt;MHead&gt; GUI properties.
	 */
	@Override
	protected void readHeader() throws XMLStreamException, IOException {
		super.readHeader();
		isEndOfDocument();
	}
	
	/**
	 * Reads the <MHead><MarvinGUI> elements
	 */
	private void isEndOfDocument() throws XMLStreamException, IOException{
		// Acts only when the reader is positioned on MHead; otherwise guiProperties keeps its
		// current value. MHead is recorded as the record start so an error skips past it. If
		// MHead's first child is not MarvinGUI, guiProperties becomes null. The reader then skips
		// to MHead's end unless it is already there.
		if(isStartingTagOfArrayIgnoreCase(MHEAD_TAG)){
			recordStartingTag = reader.getLocalName();
			nextTag();
			if(isStartingTagOfArrayIgnoreCase(MARVINGUI_TAG)){
				readTextContent();
			}else{
				guiProperties = null;
			}
			if(!isEndingTagOfArrayIgnoreCase(MHEAD_TAG)){
				readUntilEndTagOfIgnoreCase(MHEAD_TAG[0]);
			}
			
		}
	}
	
	private void readTextContent() throws XMLStreamException, IOException{
		// A fresh container is created for each MarvinGUI element read. Each mprop contributes one
		// entry, and the rest of that mprop element is skipped before the next one is looked for.
		guiProperties = new MPropertyContainer();
		int x = nextInArray(MPROP_TAG);
		while(x == 1){
			readArrowCoordinate();
			readUntilEndTagOfIgnoreCase(MPROP_TAG[0]);
			x = nextInArray(MPROP_TAG);
		}
	}
	
	private void readArrowCoordinate() throws XMLStreamException, IOException{
		String name = null;
		String valueType = null;
		String value = null;
		// Attributes are matched by local name and unknown ones are ignored. dataType may stay
		// null and is passed on as it is, while a missing name or value aborts with
		// MolFormatException.
		for(int i = 0 ; i< reader.getAttributeCount() ; i++){
			if(reader.getAttributeLocalName(i).equals("name")){
				name = reader.getAttributeValue(i);
			}else if(reader.getAttributeLocalName(i).equals("dataType")){
				valueType = reader.getAttributeValue(i);
			}else if(reader.getAttributeLocalName(i).equals("value")){
				value = reader.getAttributeValue(i);
			}
		}
		if (name == null) {
			throw new MolFormatException("Missing name attribute in mprop tag in GUI description.");
		}
		if (value == null) {
			throw new MolFormatException("Missing value attribute in mprop tag in GUI description.");
		}
		guiProperties.set(name,MPropHandler.stringToScalar(valueType, value));

	}

	// The place to process exceptions thrown on lower levels, and throw an 
	// IOException or MolFormatException after skipping the current record.

	MDocument finishMolecule() throws MolFormatException, IOException {
		MDocument mdoc;
		try {
			if (readHeader) {
				readHeader();
				readHeader = false;
			}
			// Reset before each record so that a value left over from an earlier record is not
			// passed on below.
			useSgroupAPO = false;
			// read molecule content:
			mdoc = readRootDocument(); //level 1
			if (mdoc==null) {
				return null;
			}
			DocumentReader.a(mdoc, useSgroupAPO); //level 2
		} catch (XMLStreamException ex) {
			throw new IOException("Xml format error in MRV input.", ex);
		} catch (NullPointerException ex) {
			// A NullPointerException or IndexOutOfBoundsException raised while reading is treated
			// as malformed content. The rest of the record is skipped using recordStartingTag, and
			// a MolFormatException carrying the original cause is thrown, so a caller can call
			// again and continue with the next record.
			try {
				readUntilEndTagOf(recordStartingTag);
			} catch (XMLStreamException ex1) {
				throw new IOException("Xml format error in MRV input.", ex1);
			}
			MolFormatException exception = new MolFormatException("Error in MRV import: essential information not found in input.");
			exception.initCause(ex);
			throw exception;
		} catch (IndexOutOfBoundsException ex) {
			try {
				readUntilEndTagOf(recordStartingTag);
			} catch (XMLStreamException ex1) {
				throw new IOException("Xml format error in MRV input.", ex1);
			}
			MolFormatException exception = new MolFormatException("Error in MRV import: non-consistent arrays or indexing.");
			exception.initCause(ex);
			throw exception;
		} catch (MolFormatException ex) {
			// Format errors found by the lower levels also skip the remainder of the record before
			// the error is rethrown unchanged.
			try {
				readUntilEndTagOf(recordStartingTag);
			} catch (XMLStreamException ex1) {
				throw new IOException("Xml format error in MRV input.", ex1);
			}
			throw ex;
		}		
		return mdoc;
	}
	
	/**
	 * Level 1 function of document read
	 */	
	private MDocument readRootDocument() throws XMLStreamException, IOException {
		try {
			// False means no further start tag exists, and a NoSuchElementException below is
			// treated the same way; both return null, which callers take as end of input.
			if (!readUntilTag(MRV_START_TAGS)) {
				return null;
			}
			recordStartingTag = reader.getLocalName();
			if (reader.getLocalName().equals("MDocument")) {
				return readMdocumentElement();
			}
			// A root element other than MDocument is parsed as plain CML and becomes the main
			// graph of a new document.
			Molecule main = readCML();
			main.setInputFormat("mrv");
			MDocument result = new MDocument(main);
			result.setInputFormat("mrv");
			return result;
		} catch (NoSuchElementException ex) {
			return null;
		}
	}

	/**
	 * Level 1 function of document read
	 */
	private MDocument readMdocumentElement() throws XMLStreamException, IOException {
		// The document starts with an empty main molecule, so a document without any
		// MChemicalStruct still has one; the first MChemicalStruct replaces it in addStructure.
		Molecule basicMolecule = new Molecule();
		basicMolecule.setInputFormat("mrv");
		MDocument document = new MDocument(basicMolecule);
		document.setInputFormat("mrv");
		boolean gotMoleculeFromChemicalStruct = false;
		boolean gotMoleculeMovie = false;	
		// Reset for each document, because reading its children can fill these fields; they are
		// handed on together with pointArrayMap once all children are read.
		atomSetPointVector = null;
		eflowBasePointVector = null;
		readDocumentAttributes(document);//level 2
		HashMap pointArrayMap = new HashMap();
		// document subelement reading
		int mthTag = nextInArray(MDOCUMENT_SUBTAGS);
		while (mthTag == 1) {
			if (reader.getLocalName().equals("MChemicalStruct")) {

				MChemicalStruct chemicalStruct = readChemicalStruct();
				gotMoleculeFromChemicalStruct = addStructure(document, 
					chemicalStruct, gotMoleculeFromChemicalStruct);

			} else if (reader.getLocalName().equals("propertyList")) {

				readPropertyList(document);

			} else if (reader.getLocalName().equals("MMoleculeMovie")) {

				MMoleculeMovie moleculeMovie = readMoleculeMovie();
				gotMoleculeMovie = addMoleculeMovie(document, moleculeMovie, 
					gotMoleculeMovie);
			} else if (reader.getLocalName().equals("MPolyline")) {
				addGraphicsObject(document, new MPolyline(), pointArrayMap);
			} else if (reader.getLocalName().equals("MEFlow")) {
				addGraphicsObject(document, new MEFlow(), pointArrayMap);
			} else if (reader.getLocalName().equals("MRectangle")) {
				addGraphicsObject(document, new MRectangle(), pointArrayMap);
			} else if (reader.getLocalName().equals("MTextBox")) {
				addGraphicsObject(document, new MTextBox(), pointArrayMap);
			} else if (reader.getLocalName().equals("MBracket")) {
				addGraphicsObject(document, new MBracket(), pointArrayMap);
			} else if (reader.getLocalName().equals("MNameTextBox")) {
				addGraphicsObject(document, new MNameTextBox(), pointArrayMap);
			} else if (reader.getLocalName().equals("MRoundedRectangle")) {
				addGraphicsObject(document, new MRoundedRectangle(), pointArrayMap);
			} else {
				addGraphicsObject(document, new MEllipse(), pointArrayMap);
			}
			mthTag = nextInArray(MDOCUMENT_SUBTAGS);
		}
		// Runs only after every child element is read, so references collected in pointArrayMap
		// can point to objects that appear later in the input.
		DocumentReader.a(document, pointArrayMap, atomSetPointVector, eflowBasePointVector);
		return document;
	}
	
	/* Add the structure to the document. The first structure will be the main
	 * molecule graph. The rest will be added as chemical struct.  
	 */
	private boolean addStructure(MDocument document, MChemicalStruct chemicalStruct, 
			boolean gotMoleculeFromChemicalStruct) {
		// The flag is carried through the loop in readMdocumentElement. The first structure
		// becomes the main graph and is moved to the front, and later ones are added as ordinary
		// objects. readChemicalStruct never returns null, so the null test does not send anything
		// to the else branch.
		if (!gotMoleculeFromChemicalStruct && chemicalStruct != null) {
			document.setMainMoleculeGraph((Molecule)chemicalStruct.getMoleculeGraph());
			document.moveMainMoleculeGraphToFront();
			gotMoleculeFromChemicalStruct = true;
		} else {
			document.addObject(chemicalStruct);
		}
		return gotMoleculeFromChemicalStruct;
	}
	
	private boolean addMoleculeMovie(MDocument document, MMoleculeMovie moleculeMovie, 
			boolean gotMoleculeMovie) {
		// Same pattern as addStructure: the first movie becomes the document's movie and is moved
		// to the front, and any further ones are added as plain objects.
		if (!gotMoleculeMovie) {
			document.setMoleculeMovie(moleculeMovie);
			document.moveMoleculeMovieToFront();
			gotMoleculeMovie = true;
		} else {
			document.addObject(moleculeMovie);
		}
		return gotMoleculeMovie;
	}
	
	private void addGraphicsObject(MDocument document, MObject object, 
			Map pointArrayMap) throws MolFormatException, XMLStreamException {
		// Initialisation reads the element's content and may record point references in
		// pointArrayMap before the object joins the document.
		initGraphicsObject(object, pointArrayMap);
		document.addObject(object);
	}
	
	/**
	 *Level 2 function of document read - reads the viewEulerAngles and scale
	 *document properties
	 */
	private void readPropertyList(MDocument document) throws XMLStreamException {
		MDoubleArrayProp arrayProp = null;
		int propInd = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
		while (propInd == 1) {
			// Only viewEulerAngles and scale are recognised, matched on the dictRef attribute
			// through modifyPropertyKeyCallback, which returns the key unchanged here. Every other
			// property is skipped to its end tag.
			if (modifyPropertyKeyCallback("viewEulerAngles").equals(reader.getAttributeValue(null, "dictRef"))) {
				if (nextInArray(ARRAY_TAG) == 1) {
					if (reader.getAttributeValue(null, "size")  != null) {
						// The size attribute is required for the angles to be stored.
						// reader.next() moves onto the text node whose content is parsed; without
						// size, the element is skipped and no property is set.
						int size =  Integer.valueOf(reader.getAttributeValue(null, "size"));
						reader.next();
						arrayProp = new MDoubleArrayProp(reader.getText(),size,-1);
						document.properties().set("viewEulerAngles", arrayProp);
					}
					readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
				}
			} else if ((modifyPropertyKeyCallback("scale").equals(reader.getAttributeValue(null, "dictRef")))) {
				if (nextInArray(SCALAR_TAG) == 1) {
					// As with the angles, reader.next() moves onto the scalar's text node before
					// it is parsed as a double property.
					reader.next();
					MDoubleProp scaleProp = new MDoubleProp(reader.getText());
					document.properties().set("scale", scaleProp);
					readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
				}
			} else {
				readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
			}
			propInd = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
		}
		
	}
	
	/**
	 * Each nested MChemicalStruct contributes its molecule graph in input order; a movie with no
	 * children becomes an empty array.
	 */
	private MMoleculeMovie readMoleculeMovie() throws XMLStreamException, IOException {
		List mols = new ArrayList();
		int mthTag = nextInArray(MMOLECULEMOVIE_TAGS);
		while (mthTag == 1) {
			MChemicalStruct chemicalStruct = readChemicalStruct();
			mols.add(chemicalStruct.getMoleculeGraph());
			mthTag = nextInArray(MMOLECULEMOVIE_TAGS);
		}
		Molecule[] moleculeArray = new Molecule[mols.size()];
		mols.toArray(moleculeArray);
		MMoleculeMovie result = new MMoleculeMovie(moleculeArray);
		return result;
	}
	
	/**
	 * Level 2 function of document read
	 */
	private MChemicalStruct readChemicalStruct() throws XMLStreamException, IOException {
		// Children are read in order. A molecule or reaction replaces any earlier structure, and
		// an Rgroup wraps the current one into an RgMolecule. molecule always tracks the latest
		// graph for the post-processing below, and an element with no usable child yields an empty
		// Molecule, so this method never returns null.
		MChemicalStruct chemicalStruct = null;
		Molecule molecule = null;
		int chemTag = nextInArray(MAIN_STRUCT_TAGS);
		while (chemTag == 1) {
			if (reader.getLocalName().equals("molecule")) {
				molecule = readMolecule();
				molecule.setInputFormat("mrv");
				chemicalStruct = new MChemicalStruct(molecule);
			} else if (reader.getLocalName().equals("reaction")) {
				RxnMolecule rxnMol = readReaction();
				rxnMol.setInputFormat("mrv");
				molecule = rxnMol;
				chemicalStruct = new MChemicalStruct(rxnMol);
			} else {
				if (chemicalStruct == null) {
					throw new MolFormatException("<molecule> or <reaction> tag must precede <Rgroup>");
				}
				chemicalStruct = addRgroups(chemicalStruct);
				molecule = (Molecule)chemicalStruct.getMoleculeGraph();
			}
			chemTag = nextInArray(MAIN_STRUCT_TAGS);
		}
		if (molecule != null) {
			// Post-processing runs once, on the final graph only, after all Rgroups have been
			// attached.
			molecule.revalidateCoordDependentProps();
			MolImportUtil.fixBeilsteinRDF(molecule);
		}
		if (chemicalStruct == null) {
			Molecule m = new Molecule();
			m.setInputFormat("mrv");
			chemicalStruct = new MChemicalStruct(m);
		}
		return chemicalStruct;
	}
	
	private MChemicalStruct addRgroups(MChemicalStruct chemicalStruct) throws XMLStreamException, IOException {
		// toRgMolecule returns the same struct when its graph is already an RgMolecule, so several
		// Rgroup elements accumulate on one RgMolecule.
		chemicalStruct = toRgMolecule(chemicalStruct);
		RgMolecule rgMolecule = (RgMolecule)chemicalStruct.getMoleculeGraph();
		// The Rgroup attributes must be read before nextInArray moves the reader off the element.
		// For example, rgroupID="2" gives 2, while a missing or non-numeric ID ends in
		// MolFormatException.
		int rgroupIndex = parseRgroupId(reader.getAttributeValue(null, "rgroupID"));
		String thenR = reader.getAttributeValue(null, "thenR");
		String restH = reader.getAttributeValue(null, "restH");
		String rlogicRange = reader.getAttributeValue(null, "rlogicRange"); 
		int rgTag = nextInArray(RGROUP_PART_TAGS);
		while (rgTag == 1) {
			Molecule rgMol = readMolecule();
			rgMol.setInputFormat("mrv");
			rgMolecule.addRgroup(rgroupIndex, rgMol);
			MoleculeReader.a(rgMolecule, rgroupIndex, thenR, restH, rlogicRange);
			rgTag = nextInArray(RGROUP_PART_TAGS);
		}
		return chemicalStruct;
	}
	
	private int parseRgroupId(String attribute) throws MolFormatException {
		int result = 0;
		try {
			result = Integer.parseInt(attribute);
		} catch (NumberFormatException ex) {
			// Integer.parseInt throws NumberFormatException both for a non-numeric text and for
			// null, so a missing attribute is reported as Rgroup ID "null".
			throw new MolFormatException("Rgroup ID \"" + attribute + "\" is not an integer");
		}
		return result;
	}
	
	private MChemicalStruct toRgMolecule(MChemicalStruct chemicalStruct) {
		Molecule mainGraph = (Molecule)chemicalStruct.getMoleculeGraph();
		MChemicalStruct result = chemicalStruct;
		// The existing graph becomes the root of a new RgMolecule with the same dimension; an
		// RgMolecule is kept as it is.
		if (!(mainGraph instanceof RgMolecule)) {
			RgMolecule rgMolecule = new RgMolecule();
			rgMolecule.setInputFormat("mrv");
			rgMolecule.setDim(mainGraph.getDim());
			rgMolecule.setRoot(mainGraph);
			result = new MChemicalStruct(rgMolecule);
		}
		return result;
	}
	

	private void readDocumentAttributes(MDocument document) throws MolFormatException {
		// These attributes belong to the MDocument start element itself, so this call must come
		// before any child element is read.
		DocumentReader.a(document, DocumentReader.a(reader.getAttributeValue(null, "atomSetRGB"), "atomSetRGB", 1));
		DocumentReader.a(document, PropertyReader.c(reader.getAttributeValue(null, "atomSetFont"), "atomSetFont"));
		DocumentReader.b(document, DocumentReader.a(reader.getAttributeValue(null, "bondSetRGB"), "bondSetRGB", 1));
		DocumentReader.c(document, DocumentReader.a(reader.getAttributeValue(null, "extraLabelSetRGB"), "extraLabelSetRGB", 2));
		DocumentReader.b(document, PropertyReader.a(reader.getAttributeValue(null, "bondSetLineThickness"), "bondSetLineThickness"));
		readPageSettings(document.getPageSettings());
	}
	
	private void readPageSettings(PageSettings pageSettings) throws MolFormatException {
		DocumentReader.a(pageSettings, reader.getAttributeValue(null, "multipageEnabled"));
		DocumentReader.b(pageSettings, reader.getAttributeValue(null, "multipageSelectedPage"));
		DocumentReader.c(pageSettings, reader.getAttributeValue(null, "multipageColumnCount"));
		DocumentReader.d(pageSettings, reader.getAttributeValue(null, "multipageRowCount"));
		
		// Each page dimension or margin is set only when its attribute is present; absent ones
		// keep whatever the page settings already hold.
		if (reader.getAttributeValue(null, "multipageWidth") != null) {
		pageSettings.setWidth(PropertyReader.b(reader.getAttributeValue(null, "multipageWidth"), "multipageWidth"));
		}
		if (reader.getAttributeValue(null, "multipageHeight") != null) {
			pageSettings.setHeight(PropertyReader.b(reader.getAttributeValue(null, "multipageHeight"), "multipageHeight"));
		}
		if (reader.getAttributeValue(null, "multipageLeft") != null) {
			pageSettings.setLeftMargin(PropertyReader.b(reader.getAttributeValue(null, "multipageLeft"), "multipageLeft"));
		}
		if (reader.getAttributeValue(null, "multipageRight") != null) {
			pageSettings.setRightMargin(PropertyReader.b(reader.getAttributeValue(null, "multipageRight"), "multipageRight"));
		}
		if (reader.getAttributeValue(null, "multipageTop") != null) {
			pageSettings.setTopMargin(PropertyReader.b(reader.getAttributeValue(null, "multipageTop"), "multipageTop"));
		}
		if (reader.getAttributeValue(null, "multipageBottom") != null) {
			pageSettings.setBottomMargin(PropertyReader.b(reader.getAttributeValue(null, "multipageBottom"), "multipageBottom"));
		}
	}
	
	/**
	 * To allow the use of a var. of MrvImport, no change made on the property name
	 */
	@Override
	protected String modifyPropertyKeyCallback(String key) {
		return key;
	}
	
	@Override
	protected String getParityValue(String parityAttribute) {
		// When no file format version was read, "1" and "-1" swap: "1" gives "-1" and "-1" gives
		// "1". Any other value, or any value once a version is known, is returned unchanged.
		if (fileFormatVersion == null) {
			if (parityAttribute.equals("1")) {
				return "-1";
			} else if (parityAttribute.equals("-1")) {
				return "1";
			}
		}
		return parityAttribute;
	}
	
	@Override
	protected void readBond(ParsedData p) throws MolFormatException, XMLStreamException {
		String atomRef1 = null;
		String atomRef2 = null;
		// All attributes are read first, because nextInArray below moves the reader on to the
		// child elements.
		String orderAttribute = reader.getAttributeValue(null, "order");
		String convAttr = reader.getAttributeValue(null, "convention");
		String queryTypeAttribute = reader.getAttributeValue(null, "queryType");
		String queryPropsString = reader.getAttributeValue(null, "mrvQueryProps");
		String[] stereo4 = null;
		int bondInfo = 0;
		String refsString = reader.getAttributeValue(null, "atomRefs2");
		String topology = reader.getAttributeValue(null, "topology");
		String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
		String reactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
		String isBold = reader.getAttributeValue(null, "mrvBold");
		String isHashed = reader.getAttributeValue(null, "mrvHashed");
		// Tokens are separated by whitespace: "a1 a2" gives a1 and a2, and tokens after the second
		// are ignored. Fewer than two tokens are reported only after the child elements have been
		// consumed.
		if (refsString != null) {
			StringTokenizer tok = new StringTokenizer(refsString);
			atomRef1 = tok.hasMoreTokens() ? tok.nextToken() : null;
			atomRef2 = tok.hasMoreTokens() ? tok.nextToken() : null;
		}
		if (orderAttribute != null) {
			bondInfo = BondReader.e(orderAttribute, bondInfo);
		}		
		if (convAttr != null) {
			bondInfo = BondReader.d(convAttr, bondInfo);
		}
		if (topology != null) {
			bondInfo = BondReader.b(topology, bondInfo);
		}
		if (queryTypeAttribute != null) {
			bondInfo = BondReader.c(queryTypeAttribute, bondInfo);
		}
		if (mrvSetSeq != null) {
			// The mask clears bits 24 to 29, then the sequence number is shifted into them; for
			// example mrvSetSeq "5" adds 5 << 24 = 0x05000000.
			bondInfo &= 0xc0ffffff;
			bondInfo = bondInfo | (Integer.parseInt(mrvSetSeq) << 24);
		}
		if (reactingCenter != null) {
			bondInfo = BondReader.a(reactingCenter,bondInfo);
		}
		// Boolean.parseBoolean accepts only "true" in any letter case, and anything else leaves
		// bit 30 untouched. The hashed flag below uses bit 31, which makes bondInfo negative.
		if (isBold != null && Boolean.parseBoolean(isBold)) {
			bondInfo &= 0xbfffffff;
			bondInfo = bondInfo | 0x40000000;
		}
		if (isHashed != null && Boolean.parseBoolean(isHashed)) {
			bondInfo &= 0x7fffffff;
			bondInfo = bondInfo | 0x80000000;
		}

		int subTag = nextInArray(BOND_ARRAY_SUBTAGS);
		while (subTag == 1) {
			if (reader.getLocalName().equals("bondStereo")) {
				// With both convention attributes, the stereo value comes from them. Otherwise it
				// comes from the element text: with atomRefs4 it is kept apart as stereo4, and
				// without it, it is folded into bondInfo.
				String conventionName = reader.getAttributeValue(null, "convention");
				String conventionValue = reader.getAttributeValue(null, "conventionValue");
				if (conventionName != null && conventionValue != null) {
					bondInfo = BondReader.a(bondInfo, conventionName, conventionValue);	
				} else {
					String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
					reader.next();
					String stereoString = readElementValue();
					if (stereoString == null) {
						throw new MolFormatException("Missing stereo value in atom stereo description");
					}
					stereoString = stereoString.trim();
					if (atomRefs4 != null) {
						int[] refs = AtomReader.a(atomRefs4);
						stereo4 = BondReader.a(refs, stereoString);
					} else {
						bondInfo = BondReader.a(bondInfo, stereoString);
					}
				}
				// Moves the reader past the end of bondStereo so the next nextInArray starts from
				// a known position.
				readUntilEndTagOf("bondStereo");
			} else if (reader.getLocalName().equals("scalar")) {
				p.n.add(Integer.valueOf(p.i.size()));
				String title = reader.getAttributeValue(null, "title");
				String type = reader.getAttributeValue(null, "dataType");
				// getElementText consumes the scalar up to its end tag, so no separate skip is
				// needed here.
				String value = reader.getElementText();
				PropertyReader.a(title, type, value, p);
			}
			subTag = nextInArray(BOND_ARRAY_SUBTAGS);
		}
		// Checked only after all children are consumed, so the reader already sits past the bond's
		// content when this throws.
		if (atomRef1 == null || atomRef2 == null) {
			throw new MolFormatException("Less than two atomRefs defined");
		}
		p.i.add(atomRef1);
		p.j.add(atomRef2);
		p.k.add(bondInfo);
		// Slot 0 holds the query property string, which may be null; slot 1 exists only when a
		// four-atom stereo description was read.
		Object[] bondProps = new Object[(stereo4 == null) ? 1 : 2];
		bondProps[0] = queryPropsString;
		if (bondProps.length > 1) {
			bondProps[1] = stereo4;
		}
		p.l.add(bondProps);
	}

}
