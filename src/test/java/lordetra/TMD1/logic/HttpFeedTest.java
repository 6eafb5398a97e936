/*
 * Reads /jump_data from a running TestProgram, parses it as JSON and checks "jumps" and "total"
 * before any packet, after a times packet and after a synchronous packet. The newest record
 * replaces the values served before it.
 */
package lordetra.TMD1.logic;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import lordetra.TestProgram;
import lordetra.bundle.AppProperties;

public class HttpFeedTest {

    private static JSONObject get() throws Exception {
        // The port comes from the settings that TestProgram loaded.
        URL url = new URL("http://localhost:" + AppProperties.getProperty("http port", "") + "/jump_data");
        try (Reader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return (JSONObject) new JSONParser().parse(in);
        }
    }

    @Test
    public void servesTheNewestJumps() throws Exception {
        TestProgram program = new TestProgram("http.sam", "");
        try {
            assertEquals("[]", get().get("jumps").toString());
            // json-simple parses whole numbers as Long, hence 0L.
            assertEquals(0L, get().get("total"));

            program.packet("\\S12.345A15002000");
            assertEquals("[1500,2000]", get().get("jumps").toString());
            assertEquals(3500L, get().get("total"));

            program.packet("\\D1.2502.5500\u0415");
            // For the synchronous record the feed gives the per-skill async time 500 and the total
            // 1250.
            assertEquals("[500]", get().get("jumps").toString());
            assertEquals(1250L, get().get("total"));
        } finally {
            program.close();
        }
    }
}
