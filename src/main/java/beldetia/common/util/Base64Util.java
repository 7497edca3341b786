package beldetia.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A base64 encoder and decoder.
 *
 */
@Deprecated
public class Base64Util {
    
    /**
     * Encodes given binary data into a base64 text representation. 
     * Line breaks are automatically inserted.
     * @param binaryData binary input
     */
    @Deprecated
    public static String encode(byte[] binaryData) throws IOException{
        return encode(binaryData, true);
    }
    
    /**
     * Encodes given binary data into a base64 text representation.
     * @param binaryData binary input
     * @param insertLineBreaks if true line breaks will be inserted
     * automatically.
     */
    @Deprecated
    public static String encode(byte[] binaryData, boolean insertLineBreaks) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream se = new Base64OutputStream(baos, insertLineBreaks);
        try {
            // Output is complete only after close(), which writes the padded final group.
            se.write(binaryData);
        } finally {
            se.close();
        }
        // toString() uses the platform default charset, which is fine for Base64 output since it
        // is ASCII only.
        return baos.toString();
    }
    
    /**
     * Reads binary data from a base64 text representation.
     * @param inputstring base64 encoded string
     */
    @Deprecated
    public static byte[] decode(String inputstring) throws IOException{
        
        ByteArrayInputStream bis = new ByteArrayInputStream(inputstring.getBytes());
        Base64InputStream fis = new Base64InputStream(bis);
        ByteVector dtemp = new ByteVector();
        try {
            byte buf[] = new byte[1024];
            int length;
            // Reading ends at the first -1 from the stream, and that includes the -1 left in a
            // padded slot.
            while ( ( length = fis.read(buf) ) > 0) { 
                dtemp.addElements(buf, 0, length);
            }
        } finally {
            fis.close();
        }
        return dtemp.toArray();
    }    
    
}
