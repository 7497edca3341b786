/*
 * Encodes bytes written to it as Base64 text on the wrapped stream: input is gathered in
 * three-byte groups, each group becomes four characters from CHARS64, and a final group of one or
 * two bytes is padded with '=' only when close is called. With line breaks on, a newline follows
 * every 76 encoded characters, counted across single-byte and bulk writes through the shared
 * encodedLength. close must be called to emit pending bytes, and it does not close the wrapped
 * stream.
 */
package beldetia.common.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class <code>Base64OutputStream</code> is used to handle Base64 encoded
 * files.
 *
 */
@Deprecated
public class Base64OutputStream extends OutputStream
{
    /**
     * Maps each 6-bit value 0 to 63 to its Base64 character byte.
     */
    private static final byte[] CHARS64;
    static {
        final String CHARS64cs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        CHARS64 = new byte[64];
        for (int ii=0; ii<64; ++ii)
            CHARS64[ii] = (byte)CHARS64cs.charAt(ii);
    }
    
    private OutputStream out = null;
    /**
     * Holds the 0 to 2 bytes left unencoded between writes; bufferLength says how many are valid.
     */
    private byte buffer[] = new byte[3];
    private byte encoded[] = new byte[4];
      private int bufferLength = 0;
      /**
       * Characters emitted so far, newlines excluded; decides where the 76-character line breaks
       * fall.
       */
      private long encodedLength = 0;
    private boolean lineBreaks = true;
    
    
    public Base64OutputStream(OutputStream out) {
        this(out, true);
    }

    public Base64OutputStream(OutputStream out, boolean lineBreaks){
        this.out = out;
        this.lineBreaks = lineBreaks;
    }
    
    
    public byte[] convertBase64(byte buffer[], int bufferLength){
        // Fills and returns the shared encoded field, so the result must be written out before the
        // next encoding reuses it.
        byte[] encoded = this.encoded;
        int int0 = buffer[0]&0xFF;
        encoded[0] = CHARS64[(int0>>2)];
        if (bufferLength==2){
            int int1 = buffer[1]&0xFF;
            encoded[1] = CHARS64[(((int0<<4)&0x30) | ((int1>>4)&0x0F))];
            encoded[2] = CHARS64[(((int1<<2)&0x3C))];
            encoded[3] = '=';
        } else
        if (bufferLength==1){
            // One byte, e.g. 0x4D: 0x4D>>2 = 19 gives 'T' and (0x4D<<4)&0x30 = 16 gives 'Q', so
            // the output is TQ==.
            encoded[1] = CHARS64[(((int0<<4)&0x30))];
            encoded[2] = '=';
            encoded[3] = '=';
        } else {
            int int1 = buffer[1]&0xFF;
            int int2 = buffer[2]&0xFF;
            encoded[1] = CHARS64[(((int0<<4)&0x30) | ((int1>>4)&0x0F))];
            encoded[2] = CHARS64[(((int1<<2)&0x3C) | ((int2>>6)&0x03))];
            encoded[3] = CHARS64[int2&0x3F];
        }
        return encoded;
    }
    
    
    @Override
    public void write(int c) throws IOException {
        byte encoded[] = this.encoded;
        // Bytes accumulate here until a group of three is complete; nothing reaches out before
        // that.
        buffer[bufferLength++] = (byte)c;
           if (bufferLength==3)
           {
                int int0 = buffer[0]&0xFF;
                int int1 = buffer[1]&0xFF;
                int int2 = buffer[2]&0xFF;
                encoded[0] = CHARS64[(int0>>2)];
                encoded[1] = CHARS64[(((int0<<4)&0x30) | ((int1>>4)&0x0F))];
                encoded[2] = CHARS64[(((int1<<2)&0x3C) | ((int2>>6)&0x03))];
                encoded[3] = CHARS64[int2&0x3F];
                out.write(encoded);
                bufferLength = 0;
                encodedLength += 4;
                // Since 76 is a multiple of 4, the count lands exactly on each line boundary after
                // a whole group.
                if (lineBreaks && (encodedLength % 76)==0){
                    out.write('\n');
                }
           }
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        if (len==0) return;
        // Tops up a partly filled buffer first so the bulk path starts on a group boundary: with
        // one byte pending two more are taken, with two pending one completes the group.
        if (bufferLength>0){
            write(b[off++]);
            len--;
            if (bufferLength==2){
                if (len==0) return;
                write(b[off++]);
                len--;
            }
        }
        if (len==0) return;
        // Only whole triples go through the bulk encoder; the 1 or 2 leftover bytes are buffered
        // through write(int) at the end.
        int tripleLen = (len/3)*3;
        int encodedLen = (len/3)*4;
        if (lineBreaks){
            // Adds one byte per 76-character boundary crossed: encodedLength 72 and len 6 give 8
            // characters and 80/76 - 72/76 = 1 newline, so 9 bytes.
            encodedLen += (encodedLength+encodedLen)/76-encodedLength/76;
        }
        // This call advances encodedLength itself, so it is not updated here.
        byte encoded[] = convertBase64(off, b, tripleLen, encodedLen, lineBreaks);
        out.write(encoded);
        if (len==tripleLen+2){
            write(b[off+tripleLen]);
            write(b[off+tripleLen+1]);
        } else
        if (len==tripleLen+1){
            write(b[off+tripleLen]);
        }
    }
    

    
    
    @Override
    public void close() throws IOException {
        // Pending bytes are padded into a final group and the line is always ended; bufferLength
        // is cleared so the padded group is emitted once.
        if (bufferLength==2)
        {
            byte eout[] = convertBase64(buffer, bufferLength);
            bufferLength = 0;
            out.write(eout);
            if (lineBreaks){
                out.write('\n');
            }
        } else
          if (bufferLength==1)
          {
               byte eout[] = convertBase64(buffer, bufferLength);
               bufferLength = 0;
               out.write(eout);
            if (lineBreaks){
                out.write('\n');
            }
          } else {
            // With nothing pending, a newline is added only if the last line was not already ended
            // by one.
            if (lineBreaks && (encodedLength%76)!=0){
                out.write('\n');
            }
        }
    }

    /**
     * Encodes length bytes from offset, which must be a multiple of 3, into an array of outlength
     * that must have room for every newline the loop inserts.
     */
    public byte[] convertBase64(int offset, byte buffer[], int length, int outlength, boolean lineBreaks) {

        byte[] out = new byte[outlength];
        int oindex = 0;
        for (int index=0; index<length; index+=3){
            int int0 = buffer[offset+index]&0xFF;
            int int1 = buffer[offset+index+1]&0xFF;
            int int2 = buffer[offset+index+2]&0xFF;
            out[oindex++] = CHARS64[(int0>>2)];
            out[oindex++] = CHARS64[(((int0<<4)&0x30) | ((int1>>4)&0x0F))];
            out[oindex++] = CHARS64[(((int1<<2)&0x3C) | ((int2>>6)&0x03))];
            out[oindex++] = CHARS64[int2&0x3F];
            encodedLength+=4;
            // The newline goes into the same array right after the group that brings the count to
            // a multiple of 76.
            if (lineBreaks && (encodedLength % 76)==0){
                out[oindex++] = '\n';                          
            }
        }
        return out;
    }

}
