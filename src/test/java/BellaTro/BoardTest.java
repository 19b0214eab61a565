/*
 * Drives RelaySwitch and RelayBoard on the test boards R4, R8 and R16 and the sensors T25, TM3 and
 * T0. board fills in a RelayBoard by hand, held reads back what the device holds, and printed
 * returns captured output. Checks of the relay state open a fresh board for the same serial, so
 * values carry over only through the device, not through switch objects.
 */
package BellaTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ftdi.BitModes;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objenesis.ObjenesisStd;

/**
 * The relay and temperature jobs from behind the licence check, on the boards of the device
 * stand-in that the build gives the tests (R4, R8, R16 and the sensors T25, TM3, T0).
 */
public class BoardTest {
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** A RelayBoard set up as its constructor's code after the licence check sets it up. */
    private static RelayBoard board(String serial, int relaysCount) throws Exception {
        // Objenesis makes the object without calling any constructor, so the licence check never
        // runs; the fields are set by hand below.
        RelayBoard board = new ObjenesisStd().newInstance(RelayBoard.class);
        FTDevice device = FTDevice.getDevicesBySerialNumber(serial).get(0);
        device.open();
        board.device = device;
        board.relayType = relaysCount;
        board.channels = new ArrayList();
        device.setTimeouts(1000L, 1000L);
        device.setBaudRate(relaysCount == RelayMode.SIXTEEN_RELAY ? 9600L : 0xe1000L);
        // RelaySwitch raises this base to the relay number: 4 for four relays, 2 for eight;
        // sixteen relays take another branch there, so the 0 is never used.
        int bitBase = relaysCount == RelayMode.FOUR_RELAY ? 4 : relaysCount == RelayMode.EIGHT_RELAY ? 2 : 0;
        int relaysStates = 0;
        int relaysStates16 = 0;
        if(relaysCount == RelayMode.SIXTEEN_RELAY) {
            device.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
            // The ask// command makes a sixteen-relay board answer with its two state bytes,
            // relays 1..8 first.
            device.write("ask//".getBytes());
            relaysStates = device.read();
            relaysStates16 = device.read();
        } else {
            device.setBitMode((byte)-1, BitModes.BITMODE_ASYNC_BITBANG);
            relaysStates = device.read();
        }
        // Index 0 gets zero states so that list indices match relay numbers 1..n; on four and
        // eight relays its bit is 0.
        board.channels.add(new RelaySwitch(0, bitBase, device, relaysCount, 0, 0));
        for(int i = 1; i <= relaysCount; i++)
            board.channels.add(new RelaySwitch(i, bitBase, device, relaysCount, relaysStates, relaysStates16));
        return board;
    }

    /** What the board holds: the pin byte of an FT245R, the two state bytes of an FT232R. */
    private static int[] held(RelayBoard board) throws Exception {
        if(board.relayType != RelayMode.SIXTEEN_RELAY)
            return new int[] { board.device.read() };
        board.device.write("ask//".getBytes());
        return new int[] { board.device.read(), board.device.read() };
    }

    private String printed() {
        String text = out.toString();
        // Clearing the buffer makes each check see only what was printed since the last call.
        out.reset();
        return text;
    }

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    public void switchOneRelay() throws Exception {
        RelayBoard four = board("R4", RelayMode.FOUR_RELAY);
        four.setRelayStates("0000");
        four = board("R4", RelayMode.FOUR_RELAY);
        // Drops what setRelayStates printed, so the next check sees only reset's output.
        printed();
        ((RelaySwitch)four.channels.get(2)).turnOn();
        four.reset();
        assertEquals("0100", printed());
        // Relay 2 of four is bit 4^2/2 = 8, hence 0x08 with relays 1, 3 and 4 off.
        assertArrayEquals(new int[] { 0x08 }, held(four));
        ((RelaySwitch)four.channels.get(2)).turnOff();
        four.reset();
        assertEquals("0000", printed());
        assertArrayEquals(new int[] { 0 }, held(four));

        RelayBoard sixteen = board("R16", RelayMode.SIXTEEN_RELAY);
        sixteen.setRelayStates("0000000000000000");
        sixteen = board("R16", RelayMode.SIXTEEN_RELAY);
        ((RelaySwitch)sixteen.channels.get(9)).turnOn();
        // Relay 9 is the top bit of the second state byte, so the first byte stays 0.
        assertArrayEquals(new int[] { 0x00, 0x80 }, held(sixteen));
    }

    @Test
    public void readAllStates() throws Exception {
        // Written through one board and printed through a new one, so printState shows what the
        // device reported at construction.
        board("R8", RelayMode.EIGHT_RELAY).setRelayStates("10100001");
        RelayBoard eight = board("R8", RelayMode.EIGHT_RELAY);
        printed();
        for(int i = 1; i <= 8; i++)
            ((RelaySwitch)eight.channels.get(i)).printState();
        assertEquals("10100001", printed());
    }

    @Test
    public void setPattern() throws Exception {
        RelayBoard four = board("R4", RelayMode.FOUR_RELAY);
        four.setRelayStates("1010");
        // Relays 1 and 3 of four are bits 2 and 32: 2 + 32 = 34.
        assertArrayEquals(new int[] { 34 }, held(four));
        RelayBoard eight = board("R8", RelayMode.EIGHT_RELAY);
        eight.setRelayStates("10000000");
        assertArrayEquals(new int[] { 1 }, held(eight));
        RelayBoard sixteen = board("R16", RelayMode.SIXTEEN_RELAY);
        sixteen.setRelayStates("1000000000000011");
        // Relay 1 is the top bit of the first byte; relays 15 and 16 are the two low bits of the
        // second, 0x03.
        assertArrayEquals(new int[] { 0x80, 0x03 }, held(sixteen));
        assertEquals("1010\n10000000\n1000000000000011\n", printed());
    }

    @Test
    public void patternErrorsLeaveTheBoard() throws Exception {
        RelayBoard four = board("R4", RelayMode.FOUR_RELAY);
        four.setRelayStates("1111");
        four.setRelayStates("101");
        four.setRelayStates("1021");
        // Only 1111 took effect, 2 + 8 + 32 + 128 = 170; the short code and the one with a 2
        // change nothing and each print one error line.
        assertArrayEquals(new int[] { 170 }, held(four));
        RelayBoard sixteen = board("R16", RelayMode.SIXTEEN_RELAY);
        sixteen.setRelayStates("0000000000000001");
        sixteen.setRelayStates("000000000000001");
        sixteen.setRelayStates("0000000000000021");
        assertArrayEquals(new int[] { 0, 1 }, held(sixteen));
        assertEquals("Turn code must be equal to count of relays!\nTurn code must contain only 0 or 1!\n"
                + "Turn code must be equal to count of relays!\nTurn code must contain only 0 or 1!\n", err.toString());
    }

    @Test
    public void readTemperature() throws Exception {
        String[][] cases = { {"T25", "25.5"}, {"TM3", "-3.0"}, {"T0", "Error: Sensor not found!"} };
        for(String[] c : cases) {
            // Each sensor serial is opened like a four-relay board, and readTemperature gets just
            // its device; T0 expects the error text instead of a number.
            FTDevice device = board(c[0], RelayMode.FOUR_RELAY).device;
            assertEquals(c[1], RelayBoard.readTemperature(device));
        }
    }
}
