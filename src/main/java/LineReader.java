import java.io.DataInputStream;

/**
 * Utility class for reading lines from DataInputStream.
 */
public final class LineReader {
    /**
     * Reads a line of text from the DataInputStream.
     * A line is terminated by \n or end of the stream; \r characters are skipped.
     * 
     * @param reader the DataInputStream to read from
     * @param buffer StringBuffer to store the read characters
     * @param unused unused parameter
     * @return true if at least one character was read, false otherwise
     */
    public static boolean readLine(final DataInputStream reader, final StringBuffer buffer, final boolean unused) {
        // Counts only non-terminator characters, so a line made of just "\r\n" reports false like
        // end of stream.
        int count = 0;
        
        // Clear the buffer
        buffer.setLength(0);
        
        try {
            int temp = 0;
            char c;
            
            // Read characters until end of line
            while ((temp = reader.read()) >= 0) {
                // The cast reads the stream one byte per character, so multi-byte encodings are
                // not decoded.
                c = (char) temp;
                
                // Skip line terminators
                if (c == '\n' || c == '\r') {
                    // Only \n ends the line
                    if (c == '\n') {
                        break;
                    }
                } else {
                    count++;
                    buffer.append(c);
                }
            }
        } catch (final Exception e) {
            // Any read failure discards the partial line and reports no line.
            return false;
        }

        // An empty line in the middle of the stream also returns false, so callers cannot tell it
        // from end of stream.
        return count > 0;
    }
}
