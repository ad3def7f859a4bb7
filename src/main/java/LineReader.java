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
     * @return true if a \n or at least one character was read, false otherwise
     */
    public static boolean readLine(final DataInputStream reader, final StringBuffer buffer, final boolean unused) {
        // Counts only non-terminator characters, so an unterminated last line reports false only
        // when it is empty.
        int count = 0;
        
        // Clear the buffer
        buffer.setLength(0);
        
        try {
            int b = 0;
            char c;
            
            // Read characters until end of line
            while ((b = reader.read()) >= 0) {
                // The cast reads the stream one byte per character, so multi-byte encodings are
                // not decoded.
                c = (char) b;
                
                // Skip line terminators
                if (c == '\n' || c == '\r') {
                    // Only \n ends the line, which counts even when it is empty
                    if (c == '\n') {
                        return true;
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

        return count > 0;
    }
}
