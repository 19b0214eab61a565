/*
 * Runs the program in a child JVM through Program and checks its exit code and exact output.
 * Boards are given as serial:type pairs; license.server points at a closed local port for runs
 * that must end before any licence request, or at a fresh licence server whose log shows which
 * serial was checked.
 */
package BellaTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The program started as its own process on the device stand-in.
 */
public class CommandLineTest {
    private static final String TWO_BOARDS = "DAE00002:FT245R,DAE00001:FT232R";
    private static final String NOWHERE = "http://localhost:1/";

    @Test
    public void usageWithNoArgumentsAndWithHelp() throws Exception {
        for(String[] args : new String[][] { {}, {"help"} }) {
            Program program = Program.run("", NOWHERE, args);
            assertTrue(program.out, program.out.startsWith("Usage:\n"));
            assertTrue(program.out, program.out.contains("java -jar AcmeRelayCommandLineTool.jar ID=0 4 temp F"));
        }
    }

    @Test
    public void listSortsBySerialNumber() throws Exception {
        // The description follows the chip type: FT232R shows USB UART, FT245R USB FIFO.
        assertEquals("DAE00001 [FT232R USB UART] [id=0]\nDAE00002 [FT245R USB FIFO] [id=1]\n", Program.run(TWO_BOARDS, NOWHERE, "list").out);
        assertEquals("Error: No devices found!\n", Program.run("", NOWHERE, "list").err);
    }

    @Test
    public void errorsBeforeAnyBoardIsOpened() throws Exception {
        // Each row is the expected stderr line, then the arguments: with two boards ID=5 is out of
        // range, DAE00009 is not listed, 5 relays are unsupported, and five or three arguments are
        // too many or too few.
        String[][] cases = {
            {"Error: ID must be less than 2 because only 2 device(s) is(are) available!", "ID=5", "4", "1", "1"},
            {"Error: Invalid ID number!", "ID=x", "4", "1", "1"},
            {"Error: Specified device is not connected!", "DAE00009", "4", "1", "1"},
            {"Error: We're supporting only 4, 8 and 16-Relay based devices!", "DAE00001", "5", "1", "1"},
            {"Error: Too many parameters...", "DAE00001", "4", "1", "1", "1"},
            {"Error: One or more parameters misssing...", "DAE00001", "4", "1"},
        };
        for(String[] c : cases) {
            Program program = Program.run(TWO_BOARDS, NOWHERE, java.util.Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0] + "\n", program.err);
            assertEquals("", program.out);
        }
    }

    /** What the licence server's stand-in printed during the last runAsked. */
    private String asked;

    /**
     * The log is read and the server stopped in finally, so both happen even when the run throws.
     */
    private Program runAsked(String devices, String... args) throws Exception {
        int port = Program.freePort();
        File log = File.createTempFile("license", ".log");
        Process server = Program.licenseServer(port, log);
        try {
            return Program.run(devices, "http://localhost:" + port + "/", args);
        }
        finally {
            asked = Program.read(log);
            server.destroy();
        }
    }

    @Test
    public void licenceServerRefusesTheBoard() throws Exception {
        Program program = runAsked("DAE00001:FT245R", "DAE00001", "4", "1", "1");
        // The server answers 16 for every serial; the program reports that as code 16 and exits
        // with 1.
        assertEquals(1, program.exitCode);
        assertEquals("Error: Code 16, the relay board is not registered in our DB, please contact to support@acme.example\n", program.err);
        assertTrue(asked, asked.startsWith("DAE00001\n"));
        // No server listens on a port just found free, so the request fails and the code is 00.
        Program unreachable = Program.run("DAE00001:FT245R", "http://localhost:" + Program.freePort() + "/", "DAE00001", "4", "1", "1");
        assertEquals(1, unreachable.exitCode);
        assertEquals("Error: Code 00\n", unreachable.err);
    }

    @Test
    public void idSelectsTheBoardThatListNumbers() throws Exception {
        // Both boards are FT245R and listed out of order; ID=0 must pick DAE00001, the first after
        // sorting, as list numbers them.
        Program program = runAsked("DAE00002:FT245R,DAE00001:FT245R", "ID=0", "4", "1", "1");
        assertTrue(program.err, program.err.startsWith("Error: Code 16"));
        assertTrue(asked, asked.startsWith("DAE00001\n"));
        assertFalse(asked, asked.contains("DAE00002"));
    }
}
