/*
 * Checks TMDCommandParser by feeding it text chunks and recording each callback as a short string.
 * The tests cover one packet of each kind, packets split across chunks with noise before them, and
 * broken packets mixed with good ones.
 */
package lordetra.TMD1.protocol;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lordetra.TMD1.protocol.TMDCommandParser.SkillAsyncInfo;

public class TMDCommandParserTest {

    /**
     * Callbacks in the order the parser made them.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Formats D events as total, deduction and time/deduction for each skill, and S events as
     * total, indicator and jump list.
     */
    private final TMDCommandParser parser = new TMDCommandParser(new TMDCommandParser.CommandListner() {
        public void reciveT() {
            events.add("T");
        }

        public void recive(int totalAsyncTime, int totalAsyncDeduct, List<SkillAsyncInfo> perSkillInfo) {
            StringBuilder skills = new StringBuilder();
            for (SkillAsyncInfo s : perSkillInfo) {
                skills.append(" ").append(s.asyncTime).append("/").append(s.asyncDeduction);
            }
            events.add("D " + totalAsyncTime + " " + totalAsyncDeduct + skills);
        }

        public void recive(int totalTime, char trampolineIndicator, List<Integer> perSkillTime) {
            events.add("S " + totalTime + " " + trampolineIndicator + " " + perSkillTime);
        }

        public void reciveReset(char mode) {
            events.add("reset " + mode);
        }
    });

    /** Hands a chunk to the parser as a port does; returns false when the parser rejected some of it. */
    private boolean chunk(String text) throws Exception {
        // A chunk is capped at 1024 encoded bytes; the buffer is passed without flip, with its
        // position after the text.
        ByteBuffer data = ByteBuffer.allocate(1024);
        // The parser's own encoding constant is used, so each character becomes the bytes the
        // parser decodes.
        data.put(text.getBytes(TMDCommandParser.COMAND_ENCODING));
        try {
            parser.recive(data);
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    @Test
    public void eachPacketKind() throws Exception {
        chunk("\\S12.345A15002000\n");
        chunk("\\D1.2502.5500\u0415\n");
        chunk("\\T\n");
        // An all-zero S packet is reported as a reset of mode S, not as a times record; the
        // all-zero D packet below gives a reset of mode D.
        chunk("\\S000000000\n");
        chunk("\\D0000000000\n");
        assertEquals("[S 12345 A [1500, 2000], D 1250 25 500/5, T, reset S, reset D]", events.toString());
    }

    @Test
    public void packetsSplitAcrossChunksAndNoiseBeforeThem() throws Exception {
        // Text before the backslash is skipped, and a partial packet is kept until a later chunk
        // completes it.
        chunk("noise\\S12.3");
        chunk("45B150");
        // One chunk can finish one packet, hold a whole second packet and begin a third.
        chunk("0\n\\S01.000A1000\n\\D1.2");
        chunk("502.5500\u0415\n");
        assertEquals("[S 12345 B [1500], S 1000 A [1000], D 1250 25 500/5]", events.toString());
    }

    @Test
    public void brokenPacketsAreRejectedAndGoodOnesAroundThemCount() throws Exception {
        // The chunk is rejected, yet the good packets before and after the broken one still reach
        // the listener, as the events below show.
        assertEquals(false, chunk("\\S12.345A1500\n\\S12x345A1500\n\\S12.345A2000\n"));
        assertEquals(false, chunk("\\S12.345A15\n"));
        // Indicators A and B are accepted elsewhere in this class, while C is rejected.
        assertEquals(false, chunk("\\S12.345C1500\n"));
        assertEquals(false, chunk("\\X12\n"));
        assertEquals(false, chunk("\\S12.345A0001000200030004000500060007000800090010000011\n"));
        assertEquals(false, chunk("\\D1.2502.5500A\n"));
        // After all these rejections a three-jump packet is still parsed, so the parser keeps
        // working after broken input.
        assertEquals(true, chunk("\\S12.345A150020002500\n"));
        assertEquals("[S 12345 A [1500], S 12345 A [2000], S 12345 A [1500, 2000, 2500]]", events.toString());
    }
}
