/*
 * Calls TMD1DataManager.update directly, without the GUI, and checks the token each call returns:
 * a new numbered token when a record starts, or NO_NEW_TOKEN_STRING when the packet extends the
 * current record.
 */
package lordetra.TMD1.logic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import lordetra.TMD1.protocol.TMDCommandParser.SkillAsyncInfo;
import lordetra.TestProgram;

public class TMD1DataManagerTest {

    private static final String SAME = TMD1DataManager.NO_NEW_TOKEN_STRING;

    private TMD1DataManager newManager() throws Exception {
        // The file does not exist, so the manager starts with an empty history.
        return new TMD1DataManager(new File(TestProgram.base(), "absent.sam").getPath());
    }

    @Test
    public void timesRecordContinuesUntilItShrinksOrTheDeviceResets() throws Exception {
        TMD1DataManager dm = newManager();
        assertEquals("1. T 1.500 (1)", dm.update(0, 'A', Arrays.asList(1500)));
        // A longer list with the same start extends record 1, and the stored token is rewritten to
        // the new sum and count.
        assertEquals(SAME, dm.update(0, 'A', Arrays.asList(1500, 2000)));
        assertEquals("[1. T 3.500 (2)]", dm.getTokens().toString());
        // A shorter list, one jump after two, starts record 2.
        assertEquals("2. T 1.000 (1)", dm.update(0, 'A', Arrays.asList(1000)));
        dm.pauseMode();
        // After pauseMode, even a list that grows starts record 3.
        assertEquals("3. T 2.000 (2)", dm.update(0, 'A', Arrays.asList(1000, 1000)));
        assertEquals("4. S 0.8 (2)", dm.update(1250, 12, Arrays.asList(new SkillAsyncInfo(500, 5), new SkillAsyncInfo(750, 12))));
        // An empty jump list gives the token "5. T" with no sum or count, and the next one-jump
        // packet extends that record.
        assertEquals("5. T", dm.update(12345, 'A', new ArrayList<Integer>()));
        assertEquals(SAME, dm.update(0, 'A', Arrays.asList(1500)));
    }

    @Test
    public void synchronousRecordContinuesUntilItShrinks() throws Exception {
        TMD1DataManager dm = newManager();
        assertEquals("1. S 0.5 (1)", dm.update(500, 5, Arrays.asList(new SkillAsyncInfo(500, 5))));
        assertEquals(SAME, dm.update(1250, 5, Arrays.asList(new SkillAsyncInfo(500, 5), new SkillAsyncInfo(750, 12))));
        assertEquals("[1. S 0.5 (1)]", dm.getTokens().toString());
        // A shorter skill list starts record 2.
        assertEquals("2. S 0.9 (1)", dm.update(400, 1, Arrays.asList(new SkillAsyncInfo(400, 1))));
        // A times packet after a synchronous record always starts a new record.
        assertEquals("3. T 1.500 (1)", dm.update(0, 'A', Arrays.asList(1500)));
    }
}
