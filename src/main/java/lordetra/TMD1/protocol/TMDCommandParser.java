package lordetra.TMD1.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and decodes commands received from the serial port.
 * All commands start from '\' and end with '\n'.
 * There are two modes: indication ('S') and synchronous ('D'). The second one
 * carries info about asynchronous skill activities. 
 * A test command ('T') is also recognized.
 * 
 */
public class TMDCommandParser {
    
    
    public static interface CommandListner {
        /**
         * Received when a test command arrives
         */
        public void reciveT();
        /**
         * Received when serial port is in synchronous mode 
         * (for full description see protocol).
         * 
         * @param totalAsyncTime total asynchronous time
         * 
         * @param totalAsyncDeduct total asynchronous deduction
         * 
         * @param perSkillInfo Each element represents per skill async info. 
         */
        public void recive(int totalAsyncTime, int totalAsyncDeduct, List<SkillAsyncInfo> perSkillInfo);
        /**
         * Received when serial port is in indication mode
         * (for full description see protocol).
         * 
         * @param totalTime Total time, fixed-point value scaled by its
         * fractional digits
         * 
         * @param trampolineIndicator trampoline character, 'A' or 'B'
         * 
         * @param perSkillTime Each element represents per skill time.
         */
        public void recive(int totalTime, char trampolineIndicator, List<Integer> perSkillTime);
        
        /**
         * Received in any mode when the command body consists only of zeros.
         * @param mode 'S' for indication and 'D' for synchronous
         */
        public void reciveReset(char mode);

    }
    protected CommandListner lisner;
    
    protected static final Logger logger = Logger.getLogger(TMDCommandParser.class.getName());
    
    // Holds a partially received command; fixed size to avoid allocating
    // unlimited amount of memory
    protected CharBuffer commandBuffer;
    
    
    protected final CharsetDecoder decoder;
    
    public static final char START_PACK_CHAR = '\\';
    public static final char STOP_PACK_CHAR = '\n';
    public static final char IND_MODE_CHAR = 'S';
    public static final char TEST_MODE_CHAR = 'T';
    public static final char SYN_MODE_CHAR = 'D';
    public static final int ERROR_PARSE_INT = -1;
    public static final int CHAR_NOT_FOUND_INDEX = -1;
    public static final int COMMAND_BUFFER_LENGTH = 2048;
    public static final char FIRST_TRAMPOLINE_CHAR = 'A';
    public static final char SECOND_TRAMPOLINE_CHAR = 'B';
    /**
     * Character encoding of a comand, see protocol
     */
    public static final String COMAND_ENCODING = "CP1251";
    public static final char SYN_DEDUCTIONS_OFFSET_CHAR = '\u0410';
    private final CharsetEncoder encoder;
    private int syndeductionsoffset;

    /**
     * 
     * Transforms byte (signed by itself) to unsigned integer
     * 
     * @return integer 
     */
    protected int encodeUnsignedByte(byte b) {
        // Masking with 0xFF maps byte values -128..-1 onto 128..255.
        return b & 0xFF;
    }

    
    protected void proccessTestCommand(CharBuffer cb) {
       if ( lisner != null ) lisner.reciveT();       
    }
    
    /**
     * Stores async skill info, see 
     * protocol for more details about async commands
     */
    public static class SkillAsyncInfo implements Serializable {
        
        /**
         * See protocol
         */
        public int asyncTime;
        /**
         * In percents
         */
        public int asyncDeduction;
        public SkillAsyncInfo(int asyncTime, int asyncDeduction) {
            this.asyncTime = asyncTime;
            this.asyncDeduction = asyncDeduction;
        }
        
        public SkillAsyncInfo(){};
    }
    
    /**
     * 
     * @param listner initial listener, can be changed later via setLisner
     */
    public TMDCommandParser(CommandListner listner) {
        this.lisner = listner;
        this.commandBuffer = CharBuffer.allocate(COMMAND_BUFFER_LENGTH);
        decoder = Charset.forName(COMAND_ENCODING).newDecoder();
        encoder = Charset.forName(COMAND_ENCODING).newEncoder();
        char[] array = {SYN_DEDUCTIONS_OFFSET_CHAR};
        try {
            syndeductionsoffset = encodeUnsignedByte(encoder.encode(CharBuffer.wrap(array)).get(0));
        } catch (CharacterCodingException ex) {
            Logger.getLogger(TMDCommandParser.class.getName()).log(Level.SEVERE, null, ex);
            // Fallback offset used when encoding the offset char fails.
            syndeductionsoffset = -64;
        } 
    }
    
    
    protected String getErrorMessage(CharBuffer buffer, String message) {
        return 
            "Error occured while proccessing command.\n"
          + "Command buffer: <" + commandBuffer.toString() + "> length " +
                commandBuffer.length() + "\n"
          + "Received buffer: <" + buffer.toString() + "> length " +
                buffer.length() + "\n"
          + "Error message: \n" + message;
    }
    /**
     * In case of error delegates message to logger and throws exception
     * 
     * @param l  log level
     * 
     * @param message  message
     * 
     * @throws IllegalStateException
     */
    protected void error(Level l, String message, CharBuffer buffer) 
            throws IllegalStateException {
        logger.log(l, message + "\n " + buffer.toString());
        throw new IllegalStateException(getErrorMessage(buffer, message));
    }
    
    /**
     * 
     * @return Symbol index or CHAR_NOT_FOUND_INDEX
     */
    protected int findSymbol(CharBuffer cb, char symbol) {
        int end = cb.limit();
        for (int i = cb.position(); i < end; ++i) {
            if (symbol == cb.get(i)) {
                return i;
            }
        }
        return CHAR_NOT_FOUND_INDEX;
    }
    
    /**
     * 
     * Main entry point. Recives info from serial port, reads it to internal
     * buffer and notifies listener about fully received packages. 
     * 
     */
    public synchronized void recive(ByteBuffer buffer) throws CharacterCodingException {
        // Expects the caller's buffer in write mode; flipping here turns the bytes just written
        // into the readable range before decoding.
        buffer.flip();            
        CharBuffer cb = decoder.decode(buffer);
        logger.log(Level.FINE, "<{0}", cb);
        // An empty command buffer means no partial command is pending, so everything before the
        // next '\' is dropped; if no '\' arrives, the whole chunk is ignored.
        if (commandBuffer.position() == 0) { // Start picking data only from new command
            int startPackIndex = findSymbol(cb, START_PACK_CHAR);
            if (CHAR_NOT_FOUND_INDEX == startPackIndex) return;
            cb.position(startPackIndex);
        }
        int endPackIndex = findSymbol(cb, STOP_PACK_CHAR);
        String errorMessage = "";
        while (CHAR_NOT_FOUND_INDEX != endPackIndex) {            
            int oldLimit = cb.limit();
            // Temporarily caps the decoded chunk at the '\n' so that only one finished command is
            // copied in; the old limit is restored afterwards.
            cb.limit(endPackIndex+1);
            // Throws BufferOverflowException if a partial command plus this piece exceeds
            // COMMAND_BUFFER_LENGTH chars.
            commandBuffer.put(cb);
            commandBuffer.flip();
            
            // A broken command is skipped up to the next '\' inside the same assembled text, so
            // one bad packet does not discard a later good one joined to it.
            while (commandBuffer.length()>0) {
                try {
                    parseCharBuffer(commandBuffer, cb);
                    commandBuffer.position(commandBuffer.limit());
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    // Errors are collected and thrown only after every complete command in this
                    // chunk has been handed to the listener. A command too short for its fields
                    // reads past its end and counts as broken too.
                    errorMessage += ex.getMessage();
                    commandBuffer.get(); // Skip the start symbol of the broken command
                    int newStart = findSymbol(commandBuffer, START_PACK_CHAR);
                    if (CHAR_NOT_FOUND_INDEX != newStart) { 
                        commandBuffer.position(newStart);
                    } else {
                        commandBuffer.position(commandBuffer.limit());
                    }
                }
            }
            commandBuffer.clear();
            cb.limit(oldLimit);
            int startPackIndex = findSymbol(cb, START_PACK_CHAR);
            if (CHAR_NOT_FOUND_INDEX == startPackIndex) {
                if (!"".equals(errorMessage)) {
                    throw new IllegalStateException(errorMessage);
                } else {
                    return;
                }
            }                 
            cb.position(startPackIndex);
            endPackIndex = findSymbol(cb, STOP_PACK_CHAR);
        }
        // Whatever follows the last '\n' stays buffered as the start of the next command and is
        // finished by a later call.
        commandBuffer.put(cb);
        if (!"".equals(errorMessage)) {
            throw new IllegalStateException(errorMessage);
        }
    }
    
    /**
     * 
     * @param cb buffer to parse
     * 
     * @param buffer for logging only
     * 
     * @throws IllegalStateException
     */
    protected void parseCharBuffer(CharBuffer cb, CharBuffer buffer) {
        // charAt is relative to the buffer position, so after a skip this still reads the '\' the
        // position was moved to.
        if (cb.charAt(0) != START_PACK_CHAR) {
            error(Level.WARNING, "Packet starts with wrong symbol", buffer);
            return;
        }
        if (cb.charAt(1) == TEST_MODE_CHAR) {
            proccessTestCommand(cb);
            logger.log(Level.FINEST, getErrorMessage(buffer, "Test command received"));
            return;
        }
        // error always throws, so the return after it is never reached.
        if (cb.charAt(1) != IND_MODE_CHAR && cb.charAt(1) != SYN_MODE_CHAR) {
            error(Level.WARNING, "Wrong mode symbol " + cb.charAt(1), buffer);
            return;
        }
        if (cb.charAt(1) == IND_MODE_CHAR) {
            proccesIndCommand(cb);
            return;
        }
        if (cb.charAt(1) == SYN_MODE_CHAR) {
            proccesSynCommand(cb);
            return;
        }
    }
    
    /**
     * Checks whether everything after the mode char is '0' or '\n'
     * 
     * @param buffer is in normal command format:
     * \{mode char}[0,0,0,...,0]
     * 
     * @return
     */
    protected boolean checkZero(CharBuffer buffer) {
        // Index 2 skips the '\' and the mode char; a body with no digits at all also counts as
        // zero and is reported as a reset.
        CharSequence s = buffer.subSequence(2, buffer.length());
        for (int i = 0; i < s.length(); ++i) {
            if ((s.charAt(i)!='0') && (s.charAt(i)!='\n')) return false;
        }
        return true;
    }
    
    /**
     *
     * @param buffer indication command: total time with a dot at
     * chars 2..7, trampoline char at 8, then 4-digit skill times
     * until '\n'
     */
    protected void proccesIndCommand(CharBuffer buffer) {
        int curCharIndex;
        if (checkZero(buffer)) {
            if (lisner != null) lisner.reciveReset(IND_MODE_CHAR);
            return;
        }
        // Chars 2..7 form "dd.ddd", dot at relative index 2; "12.345" gives 12*1000+345 = 12345.
        int totalTime = parseIntWithDot(buffer, 2, 7, 2);
        if (totalTime == ERROR_PARSE_INT) return;
        
        char trampoline = buffer.charAt(8);
        if (trampoline != FIRST_TRAMPOLINE_CHAR && trampoline != SECOND_TRAMPOLINE_CHAR) {
            error(Level.WARNING, "Incorrect trampoline character " + trampoline, buffer);
            return;
        }
        
        List<Integer> perSkillTime = new ArrayList<>();
        
        // The '\n' test runs before the length test, so a command without a final '\n' ends with
        // IndexOutOfBoundsException, not the end-symbol error.
        for (curCharIndex = 9; buffer.charAt(curCharIndex) != STOP_PACK_CHAR && curCharIndex < buffer.length(); curCharIndex += 4) {
            // Each skill time is four digits, e.g. "0123" gives 123.
            int skillTime = parseInt(buffer, curCharIndex, curCharIndex + 3);
            if (skillTime == ERROR_PARSE_INT) return;
            perSkillTime.add(skillTime);           
        }
        
        if (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) {
            error(Level.WARNING, "Packet ends with wrong symbol", buffer);
            return;
        }
        if (perSkillTime.size() > 10) {
            error(Level.WARNING, "More than 10 skills parsed, possibly garbage", buffer);
            return;
        }
        if ( lisner != null ) lisner.recive(totalTime, trampoline, perSkillTime);
    }
    
    /**
     *
     * @param buffer synchronous command: total async time with a dot at
     * chars 2..6, total async deduction with a dot at chars 7..9, then
     * per skill groups of a 3-digit time and one deduction char until '\n'
     * 
     */
    
    protected void proccesSynCommand(CharBuffer buffer) {
        int curCharIndex;
        if (checkZero(buffer)) {
            if (lisner != null) lisner.reciveReset(SYN_MODE_CHAR);
            return;
        }
        // Chars 2..6 form "d.ddd"; "1.250" gives 1250. Chars 7..9 form "d.d"; "2.5" gives 25.
        int totalAsyncTime = parseIntWithDot(buffer, 2, 6, 1);
        if (totalAsyncTime == ERROR_PARSE_INT) return;

        
        int totalAsyncDeduct = parseIntWithDot(buffer, 7, 9, 1);
        if (totalAsyncDeduct == ERROR_PARSE_INT) return;
        
        
        
        List<SkillAsyncInfo> perSkillInfo = new ArrayList<>();
        
        // Each group is four chars: three digits of time, then one deduction char.
        for (curCharIndex = 10; buffer.charAt(curCharIndex) != STOP_PACK_CHAR && curCharIndex < buffer.length(); curCharIndex += 4) {
            SkillAsyncInfo skill = readSkillInfo(buffer, curCharIndex);
            if (skill == null) {
                error(Level.WARNING, "Error when reading skill info at " + curCharIndex, buffer);
                return;
            }
            perSkillInfo.add(skill);           
        }
        if (buffer.charAt(curCharIndex) != STOP_PACK_CHAR) {
            error(Level.WARNING, "Packet ends with wrong symbol", buffer);
            return;
        }
        if (perSkillInfo.size() > 10) {
            error(Level.WARNING, "More than 10 skills parsed, possibly garbage", buffer);
            return;
        }
        if (lisner != null) lisner.recive(totalAsyncTime, totalAsyncDeduct, perSkillInfo);
    }

    /**
     * Returns null when a field fails to parse, although the parse helpers normally throw first
     * through error.
     */
    SkillAsyncInfo readSkillInfo(CharBuffer cb, int index) {
        SkillAsyncInfo sai = new SkillAsyncInfo();
        sai.asyncTime = parseInt(cb, index, index + 2);
        if (sai.asyncTime == ERROR_PARSE_INT) {
            return null;
        }
        sai.asyncDeduction = parseDeductionFromChar(cb,index + 3);
        if (sai.asyncDeduction == ERROR_PARSE_INT) {
            return null;
        }
        return sai;
    }
    
    /**
     * Parses an asynchronous mode deduction encoded as a single char,
     * offset by SYN_DEDUCTIONS_OFFSET_CHAR
     */
    protected int parseDeductionFromChar(CharBuffer cb, int index) {
        try {
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(cb.subSequence(index, index + 1)));
            int res = encodeUnsignedByte(bb.get(0)) - syndeductionsoffset;
            // Only 0..100 percent is accepted; anything else throws through error.
            if (res < 0 || res > 100) error(Level.WARNING, "Deduction out of bound: " + res, cb);
            return res;
        } catch (CharacterCodingException ex) {
            Logger.getLogger(TMDCommandParser.class.getName()).log(Level.SEVERE, null, ex);
            error(Level.WARNING, "Failed to parse number from char. Original exception " + ex.getMessage(), cb);
            // Reached only if error returns without throwing, which the current error method never
            // does.
            throw new IllegalStateException("This place should never be reached");
        }                
    }
    
    /**
     * 
     * @param cb buffer to parse from
     * 
     * @param from index of first char
     * 
     * @param to last char include
     * 
     * @return parsed integer or ERROR_PARSE_INT in case of error
     */
    protected int parseInt(CharBuffer cb, int from, int to) {
        CharSequence seq = cb.subSequence(from, to + 1);
        try {
            // Integer.parseInt accepts a leading sign, so a field like "-12" parses as a negative
            // value.
            return Integer.parseInt(seq.toString());
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Failed to parse number", ex);
            error(Level.WARNING, "Failed to parse number from "+seq.toString(), cb);
            return ERROR_PARSE_INT;
        }
    }
    
    
    protected int parseIntWithDot(CharBuffer cb, int from, int to, int dotIndex) {
        CharSequence seq = cb.subSequence(from, to + 1);
        if (seq.charAt(dotIndex) != '.') {
            error(Level.WARNING, "No dot ('.') at " + dotIndex + " in " + seq.toString()
                + " (starts from " + from + ")", cb);
            return ERROR_PARSE_INT;
        }
        CharSequence intPartSeq = seq.subSequence(0, dotIndex);
        CharSequence fracPartSeq = seq.subSequence(dotIndex + 1, seq.length());
        try {
            // The integer part is scaled by 10 to the number of fraction digits, so the result is
            // a fixed-point value with that many implied decimals.
            int intPart = Integer.parseInt(intPartSeq.toString()) * 
                            (int)Math.pow(10, fracPartSeq.length());
            int fracPart = Integer.parseInt(fracPartSeq.toString());
            
            return intPart + fracPart;
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Failed to parse number", ex);
            error(Level.WARNING, "Failed to parse number from i " + intPartSeq.toString()
                        + " f"+fracPartSeq.toString(), cb);
            return ERROR_PARSE_INT;
        }        
    }

    /**
     * NOT Thread-safe
     */
    public void setLisner(CommandListner lisner) {
        this.lisner = lisner;
    }
}
