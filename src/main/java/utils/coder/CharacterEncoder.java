/*
 * Encodes bytes as text by reading input in line-sized blocks and passing each block to subclass
 * hooks in atom-sized pieces. encodeStream drives the order: initStream first, then for each block
 * writeLinePrefix, the encodeAtom calls and writeNewline, and writeTrailer once at the end.
 * Subclasses supply both sizes and the atom encoding.
 */
package utils.coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class CharacterEncoder {

    /**
     * Set by initStream on the output stream, and writeNewline relies on it.
     */
    protected PrintStream printStream;

    protected abstract int getBytesPerAtom();
    protected abstract int getBytesPerLine();

    protected void initStream(OutputStream stream) throws IOException {
        printStream=new PrintStream(stream);
    }

    protected abstract void encodeAtom(OutputStream stream,
                                       byte[] buffer,
                                       int offset,
                                       int length)
            throws IOException;

    protected void writeTrailer(OutputStream stream)
    throws IOException {
    }

    protected void writeLinePrefix(OutputStream stream, int total)
    throws IOException {
    }

    protected void writeNewline(OutputStream stream)
            throws IOException {
        printStream.println();
    }

    /**
     * Returns the number of bytes read. A count below buffer.length means the input ended.
     */
    protected int readBlock(InputStream inStream, byte[] buffer)
    throws IOException {
        int i;

        for (i=0; i<buffer.length; i++) {
            int j=inStream.read();
            if (j==-1) {
                return i;
            }
            buffer[i]=(byte) j;
        }

        return buffer.length;
    }



    public void encodeStream(InputStream inStream, OutputStream outStream)
            throws IOException {
        int j;
        int numBytes;
        byte[] tmpbuffer=new byte[getBytesPerLine()];

        initStream(outStream);

        for (;;) {
            numBytes=readBlock(inStream, tmpbuffer);

            if (numBytes == 0) {
                break;
            }

            writeLinePrefix(outStream, numBytes);

            // The last atom of a short block may be partial: with 3 bytes per atom and 7 bytes
            // read, atoms start at 0, 3 and 6, and the last has length 1.
            for (j=0; j < numBytes; j+=getBytesPerAtom()) {
                if (getBytesPerAtom()+j <= numBytes) {
                    encodeAtom(outStream, tmpbuffer, j, getBytesPerAtom());
                } else {
                    encodeAtom(outStream, tmpbuffer, j, (numBytes)-j);
                }
            }

            // A short block ends the input without a newline. A full last block still gets one,
            // and the next read of 0 bytes then stops the loop.
            if (numBytes < getBytesPerLine()) {
                break;
            } else {
                writeNewline(outStream);
            }
        }
        writeTrailer(outStream);
    }

    /**
     * Encode bytes into a <code>String</code>.
     *
     * @exception Error an internal error occured.
     */
    public String encode(byte[] buffer) {
        ByteArrayOutputStream outStream=new ByteArrayOutputStream();
        ByteArrayInputStream inStream=new ByteArrayInputStream(buffer);
        try {
            encodeStream(inStream, outStream);
            // Latin-1 turns each output byte into one char, and any failure becomes an Error.
            return outStream.toString("8859_1");
        } catch (Exception e) {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }
}
