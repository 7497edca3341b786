package beldetia.marvin.io.formats.cml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MrvPrettyPrinter {
	
	/**
	 * One transformer is shared by all calls, so each public method sets the output encoding
	 * before every transform.
	 */
	private static TransformerFactory transformerFactory = null;
	private static Transformer transformer = null;
	private static boolean initialized = false;

	
	private static void initTransformer() throws TransformerConfigurationException {
		if (!initialized) {
			transformerFactory = TransformerFactory.newInstance();
			// An indent of two spaces is requested both through the factory attribute and through
			// the transformer's indent-amount property.
			transformerFactory.setAttribute("indent-number", 2);
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			initialized = true;
		}
	}	
	
	/**
	 * Prints to a ByteArrayOutputStream the pretty printed xml from the specified
	 * ByteArrayOutputStream with transform(). The specified OutputStream is used
	 * for a ByteArrayInputStream building inside the function.
	 */
	public static ByteArrayOutputStream prettyPrint(
		ByteArrayOutputStream baos, String encoding) throws TransformerException 
	{		
		initTransformer();
		transformer.setOutputProperty("encoding", encoding);
		return transformToStream(baos.toByteArray());
	}

	/**
	 * Prints to a ByteArrayOutputStream the pretty printed xml from the specified
	 * mol block with transform()
	 */
	private static ByteArrayOutputStream transformToStream(byte[] bytes) throws TransformerException {	
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		final String separatorSave = System.getProperty("line.separator");
		boolean separatorSaved = false;
		try {
			try {
				// The line separator is set to "\n" during the transform so output lines end in
				// LF.
				System.setProperty("line.separator", "\n");
				separatorSaved = true;
			} catch (SecurityException ex) {
				//ignore and go ahead, even if this can affect the line separator
			}
			StreamResult streamResult = new StreamResult(result);
			StreamSource streamSource = new StreamSource(new ByteArrayInputStream(bytes));
			transformer.transform(streamSource, streamResult);
		} finally {
			// Only a separator that was actually changed is restored.
			if (separatorSaved) {
				System.setProperty("line.separator", separatorSave);

			}
		}
		return result;
	}
	

	public static byte[] prettyPrint(byte[] data, String encoding) throws TransformerException {
		initTransformer();
		transformer.setOutputProperty("encoding", encoding);
		return transformToStream(data).toByteArray();
	}
		
	/**
	 * Pretty prints the specified bytes and drops everything before the first
	 * occurrence of the first five characters of the input.
	 * @param mol the xml to print
	 * @param encoding the output encoding
	 * @return the pretty printed bytes starting at the original first tag
	 */
	public static byte[] prettyPrintWithoutXmlTag(byte[] mol, String encoding) throws TransformerException {
		int found = 0;
		// The first five characters are decoded with the platform charset and encoded with the
		// target one. Input shorter than five characters throws here.
		byte[] firstChars = new String(mol).substring(0, 5).getBytes(Charset.forName(encoding));
		byte[] toPrint = prettyPrint(mol, encoding);
		for (int index = 0 ; index < toPrint.length - firstChars.length ; index++) {
			int matching = 0;
			for (int i = 0 ; i < firstChars.length ; i++) {
				if (toPrint[index + i] == firstChars[i]) {
					matching++;
				}
			}
			// For input "<cml>..." printed as "<?xml ...?>\n<cml>...", the result starts at
			// "<cml>". If no match is found, found stays 0 and the whole output is returned.
			if (matching == firstChars.length) {
				found = index;
				break;
			}
		}
		return Arrays.copyOfRange(toPrint, found, toPrint.length);
	}
	
}
