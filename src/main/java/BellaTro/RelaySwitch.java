/*
 * Switches one relay: the constructor merges the board's state bytes and picks this relay's bit,
 * and turnOn or turnOff sets or clears that bit and sends the whole value, a pin byte or a
 * five-byte command by board size. Each switch keeps its own copy of the states, updated only by
 * its own writes.
 */
package BellaTro;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

/**
 * One relay of a board. It keeps the board's relay states as they were read, or as it last wrote
 * them, and switches its own bit in them.
 */
final class RelaySwitch {
        private final FTDevice device;
        private final int relaysCount;
        private final int bit;
        private int states;

        RelaySwitch(int relayNumber, int bitBase, FTDevice device, int relaysCount, int relaysStates, int relaysStates16) {
            this.device = device;
            this.relaysCount = relaysCount;
            if(relaysCount == RelayMode.SIXTEEN_RELAY) {
                // Relays 1..8 are bits 7..0 of the first state byte, relays 9..16 those of the
                // second.
                states = (relaysStates << 8) | relaysStates16;
                // Relay 1 gives 0x8000, the top bit of the first byte; relay 9 gives 0x80, the top
                // bit of the second.
                bit = 0x10000 >> relayNumber;
            } else {
                // On four relays relay n is bit 4^n/2 (2, 8, 32, 128), on eight 2^n/2 (1 .. 128).
                states = relaysStates;
                bit = (int)Math.pow(bitBase, relayNumber) / 2;
            }
        }

        public void turnOn() throws FTD2XXException {
            write(states | bit);
        }

        public void turnOff() throws FTD2XXException {
            write(states & ~bit);
        }

        /**
         * Prints 1 or 0 with no line break.
         */
        public void printState() {
            System.out.print((states & bit) != 0 ? 1 : 0);
        }

        private void write(int newStates) throws FTD2XXException {
            if(relaysCount == RelayMode.SIXTEEN_RELAY) {
                // The same command that setRelayStates sends for a 16-digit code.
                byte cmd[] = {
                    120, (byte)(newStates >> 8), (byte)newStates, 47, 47
                };
                device.write(cmd);
            } else {
                device.write(newStates);
            }
            // Stored only after write returns, so a write that throws leaves the remembered states
            // unchanged.
            states = newStates;
        }
}
