package beldetia.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class <code>Base64InputStream</code> is used to read Base64 encoded
 * files.
 *
 */
@Deprecated
public class Base64InputStream extends InputStream
{
    private InputStream in;
    
    /*
     * The bytes decoded from the current group of four characters; unused
     * positions (because of '=' padding) hold -1.
     * The state:
     * 0 -> a new group of characters has to be read
     * 1 -> values[1] is the next byte to return
     * 2 -> values[2] is the next byte to return
     */
    private int[] values = new int[3];
    private int state = 0;
    
    public Base64InputStream(InputStream in)
    {
        this.in = in;        
    }
    
    
       /*--- TABLES ----*/
    private static final int[] VALS64;
    static {
        final String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        VALS64 = new int[256];
        for (int ii=0; ii<256; ++ii)
            VALS64[ii] = -1;
        for (int ii=0; ii<64; ++ii)
            VALS64[CHARS64.charAt(ii)] = ii;
    }

       /**
     * Method <code>read</code> reads a byte from the file.
     *
     * @exception IOException if the input is truncated or contains an
     * invalid character.
     */
    @Override
    public int read() throws IOException
    {
        if (state==0)
        {
            int c1,c2,c3,c4;
            // Whitespace is skipped only before the first character of a group. Whitespace inside
            // a group maps to -1 in VALS64 and is rejected as an invalid character.
            do {
                c1 = in.read();
                // End of input at a group boundary ends the stream normally.
                if (c1<0)
                    return -1;
            } while (c1==' ' || c1=='\t' || c1=='\r' || c1=='\n');
            c2 = in.read();
            c3 = in.read();
            c4 = in.read();
            // End of input after the first character of a group means the input is truncated.
            if (c2<0 || c3<0 || c4<0)
                throw new IOException("Unexpected end of file");
            // in.read() returns 0..255 here, so the 256-entry table covers every index.
            c1 = VALS64[c1];
            c2 = VALS64[c2];
            if (c1<0 || c2<0)
                throw new IOException("Invalid character");
            // With '=' in the third position only one byte is produced, and the fourth character
            // is not examined.
            if (c3=='=')
            {
                // Example: "TQ==" gives T=19 and Q=16, so (19<<2)|(16>>4) = 76|1 = 77.
                values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
                // The next read() returns this -1, which InputStream callers treat as end of
                // stream.
                values[1] = -1;
                values[2] = -1;
                state = 1;
                return values[0];
            }
            if (c4=='=')
            {
                c3 = VALS64[c3];
                if (c3<0)
                    throw new IOException("Invalid character");
                values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
                values[1] = ((c2<<4)|((c3>>2)&0xF))&0xFF;
                values[2] = -1;
                state = 1;
                return values[0];
            }
            c3 = VALS64[c3];
            c4 = VALS64[c4];
            if (c3<0 || c4<0)
                throw new IOException("Invalid character");
            values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
            values[1] = ((c2<<4)|((c3>>2)&0xF))&0xFF;
            // The mask drops the bits of c3 that were shifted above the low byte.
            values[2] = ((c3<<6)|c4)&0xFF;
            state = 1;
            return values[0];
        } else
        if (state==2) //Only "values[2]" is to send
        {
            // Back to state 0, so the next call decodes a new group.
            state = 0;
            return values[2];
        } else
            return values[state++];
    }
    
    /**
     * Method <code>close</code> does nothing; the underlying stream is
     * left open.
     *
     * @exception IOException never thrown by this implementation.
     */
       @Override
       public void close() throws IOException
       {
       }
       
       /**
         * Decodes a group of four Base64 characters into up to three bytes;
         * positions not filled because of '=' padding hold -1.
         */
       public int[] decode(int c1,int c2,int c3,int c4)throws IOException
       {
            // Unlike read(), there is no whitespace skipping, and all four characters must be
            // present.
            if (c1<0 || c2<0 || c3<0 || c4<0)
                throw new IOException("Unexpected end of file");
            c1 = VALS64[c1];
            c2 = VALS64[c2];
            if (c1<0 || c2<0)
                throw new IOException("Invalid character");
            if (c3=='=')
            {
                values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
                values[1] = -1;
                values[2] = -1;
            } else
            if (c4=='=')
            {
                c3 = VALS64[c3];
                if (c3<0)
                    throw new IOException("Invalid character");
                values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
                values[1] = ((c2<<4)|((c3>>2)&0xF))&0xFF;
                values[2] = -1;
            } else
            {
                c3 = VALS64[c3];
                c4 = VALS64[c4];
                if (c3<0 || c4<0)
                    throw new IOException("Invalid character");
                values[0] = ((c1<<2)|((c2>>4)&0x3))&0xFF;
                values[1] = ((c2<<4)|((c3>>2)&0xF))&0xFF;
                values[2] = ((c3<<6)|c4)&0xFF;
            }
            // values is shared with read(), so this call overwrites bytes still pending for
            // read(). The clone keeps the result from being changed by later calls.
            return values.clone();
       }
    
}
