/*
 * Encodes the 'S' character once, with the same charset the parser decodes with, and writes the
 * resulting bytes to the output stream on each sendAskRepeat call.
 */
package lordetra.TMD1.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class TMDCommandStreamer {
    
    protected final OutputStream ostream;
    protected static final char REPEAT_COMMAND_CHAR = 'S';

    private final CharsetEncoder encoder;
    private final ByteBuffer repeat;
            
    public TMDCommandStreamer(OutputStream stream) throws CharacterCodingException {
        ostream = stream;
        encoder = Charset.forName(TMDCommandParser.COMAND_ENCODING).newEncoder();
        char[] code = {TMDCommandStreamer.REPEAT_COMMAND_CHAR};
        repeat = encoder.encode(CharBuffer.wrap(code));
    }
    
    
    public void sendAskRepeat() throws IOException {
        // Writes from the backing array up to the limit; the buffer's position is never moved, so
        // every call sends the same bytes.
        ostream.write(repeat.array(),repeat.arrayOffset(),repeat.limit());
    }
}
