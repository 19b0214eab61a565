/*
 * Wraps one FTDI device as a relay board. The constructor opens the device, checks a license code,
 * configures the chip for the board size, and reads the current relay states into a list of
 * RelaySwitch objects. Four- and eight-relay boards are driven in asynchronous bit-bang mode,
 * where a written byte sets the output pins; sixteen-relay boards take byte commands at 9600 baud.
 * Callers then use setRelayStates or reset, or the static readTemperature, which reconfigures the
 * pins to exchange bits with a sensor.
 */
package BellaTro;

import com.ftdi.BitModes;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class RelayBoard implements Serializable {
        /**
         * Holds one of the RelayMode constants; setRelayStates picks its write format from it.
         */
        public int relayType;
        /**
         * Index 0 holds a placeholder switch built with zero states, so relay n sits at index n.
         */
        public List channels;
        /**
         * Opened by the constructor and shared by every RelaySwitch built here.
         */
        public FTDevice device;

        RelayBoard(String deviceSn, int relaysCount, FTDevice ftdevice) throws FTD2XXException {
            channels = new ArrayList();
            relayType = relaysCount;
            device = ftdevice;
            device.open();
            // checkStatus is called on two separate LicenseChecker instances; only the second
            // result is examined.
            LicenseChecker lc = new LicenseChecker(device);
            lc.checkStatus();
            lc = new LicenseChecker(device);
            String licenseCode = lc.checkStatus();
            // Codes 01 and 02 continue. Code 16 and every other code close the device and exit
            // with status 1.
            if(licenseCode.equalsIgnoreCase("01") || licenseCode.equalsIgnoreCase("02"))
            {
                // Codes 01 and 02 let the board be used.
            } else if(licenseCode.equalsIgnoreCase("16")) {
                System.err.println("Error: Code 16, the relay board is not registered in our DB, please contact to support@acme.example");
                device.close();
                System.exit(1);
            } else {
                System.err.println((new StringBuilder()).append("Error: Code ").append(licenseCode).toString());
                device.close();
                System.exit(1);
            }
            // One-second read and write timeouts bound each later device read.
            device.setTimeouts(1000L, 1000L);
            // 0xe1000 is 921600 in decimal, used for the four- and eight-relay boards.
            device.setBaudRate(relaysCount == RelayMode.SIXTEEN_RELAY ? 9600L : 0xe1000L);
            if(relaysCount == RelayMode.FOUR_RELAY || relaysCount == RelayMode.EIGHT_RELAY) {
                if(device.getDevDescription().equals("FT245R USB FIFO")) {
                    // Mask -1, that is 0xFF, makes all eight pins outputs in asynchronous bit-bang
                    // mode.
                    device.setBitMode((byte)-1, BitModes.BITMODE_ASYNC_BITBANG);
                } else {
                    System.err.println("Error: 4 and 8-Relay based devices may have only a chip-type FT245R! Do you have entered incorrect number of relays?");
                    System.exit(1);
                }
            }
            if(relaysCount == RelayMode.SIXTEEN_RELAY) {
                if(device.getDevDescription().equals("FT232R USB UART")) {
                    // Sixteen-relay boards talk 8 data bits, 1 stop bit, no parity.
                    device.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
                } else {
                    System.err.println("Error: 16-Relay based devices may have only a chip-type FT232R! Do you have entered incorrect number of relays?");
                    System.exit(1);
                }
            }
            int relaysReading = 0;
            int bitBase = 0;
            // bitBase is 4 for four relays, 2 for eight and 0 for sixteen. It is passed
            // unchanged to each RelaySwitch.
            if(relaysCount == RelayMode.FOUR_RELAY)
            {
                relaysReading = 4;
                bitBase = 4;
            } else
                if(relaysCount == RelayMode.EIGHT_RELAY)
                {
                    relaysReading = 8;
                    bitBase = 2;
                } else
                    if(relaysCount == RelayMode.SIXTEEN_RELAY) {
                        relaysReading = 16;
                    }
            // Placeholder at index 0, so relay numbering in channels starts at 1.
            channels.add(new RelaySwitch(0, bitBase, device, relaysCount, 0, 0));
            int relaysStates = 0;
            int relaysStates16 = 0;
            if(relaysCount == RelayMode.SIXTEEN_RELAY) {
                // Sixteen-relay boards are sent a query command and their answer is read as two
                // bytes; smaller boards return the pin byte from a single read.
                byte readCommand16[] = {
                    97, 115, 107, 47, 47
                };
                device.write(readCommand16);
                relaysStates = device.read();
                relaysStates16 = device.read();
            } else {
                relaysStates = device.read();
            }
            for(int i = 1; i <= relaysReading; i++) {
                // Each switch receives its own index together with the same raw state bytes and
                // bitBase.
                RelaySwitch relaySwitch = new RelaySwitch(i, bitBase, device, relaysCount, relaysStates, relaysStates16);
                channels.add(relaySwitch);
            }
 
        }

        /**
         * Interruptions are swallowed, so a sleep can end early without notice.
         */
        private static void sleep(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            }
            catch(InterruptedException ex) { }
        }

        // Reads the temperature sensor by bit-banging its serial protocol over the FTDI pins.
        public static String readTemperature(FTDevice device) {
            byte bt[] = new byte[1];
            int temp = 0;
            int sign = 1;
            int sensorFound = 0;
            int dataLevels[] = {
                1, 0, 0, 1, 1, 1, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
                0, 1, 1, 1, 1, 1, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 1
            };
            int dataDriven[] = {
                1, 1, 1, 1, 1, 1, 1, 1, 0, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 1, 1,
                1, 1, 1, 1, 1, 1, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
                0, 0, 0, 0, 1
            };
            int directionChanges[] = {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
                0, 0, 0, 0, 0, 0, 0, 1, 1, 0,
                0, 0, 0, 0, 0, 0, 1, 1, 0, 0,
                0, 0, 0, 0, 0, 1, 1, 0, 0, 0,
                0, 0, 0, 0, 1
            };
            // Holds one 0/1 sample per protocol step; only indexes 0 to 44 are used.
            int dataSamples[] = new int[255];
            try
            {
                int tempBuf = 0;
                // Reads the current pin byte in async mode, then switches to sync mode and writes
                // the same byte back, so sync-mode output begins from the levels just read.
                device.setBaudRate(0xe1000L);
                device.setBitMode((byte)-86, BitModes.BITMODE_ASYNC_BITBANG);
                int ucRegVal = device.read();
                device.setBitMode((byte)-86, BitModes.BITMODE_SYNC_BITBANG);
                device.write(ucRegVal);
                device.close();
                // Reopened and configured again for sync bit-bang, where each write is paired with
                // a read of the pins, hence the read after every write below.
                device.open();
                device.setBaudRate(0xe1000L);
                device.setBitMode((byte)-86, BitModes.BITMODE_SYNC_BITBANG);
                device.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_ODD);
                device.setTimeouts(1000L, 1000L);
                // Built from the pin byte read earlier, so later steps change only bits 0x40 and
                // 0x10; ANDing with 0xffffffef clears 0x10 and with 0xffffffbf clears 0x40.
                bt[0] = (byte)ucRegVal;
                bt[0] |= 0x40;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] &= 0xffffffef;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x10;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] &= 0xffffffef;
                device.write(bt[0]);
                device.read();
                sleep(1);
                // Each step drives bit 0x40 low, samples bit 0x10 into dataSamples as 0 or 1, then
                // raises 0x40 again. directionChanges marks steps that change the direction mask,
                // dataDriven marks steps that drive bit 0x10, and dataLevels gives the level
                // driven.
                for(int i = 0; i < 19; i++) {
                    bt[0] &= 0xffffffbf;
                    device.write(bt[0]);
                    dataSamples[i] = device.read();
                    tempBuf = dataSamples[i] & 0x10;
                    if(tempBuf == 0)
                        dataSamples[i] = 0;
                    else
                        dataSamples[i] = 1;
                    sleep(1);
                    if(directionChanges[i] == 1)
                    {
                        int bitMode;
                        // -6 and -22 are the masks 0xFA and 0xEA, which differ only in bit 0x10:
                        // 0xFA makes it an output for driving, 0xEA an input for sampling.
                        if(dataDriven[i] == 1)
                            bitMode = -6;
                        else
                            bitMode = -22;
                        device.setBitMode((byte)bitMode, BitModes.BITMODE_SYNC_BITBANG);
                    }
                    if(dataDriven[i] == 1)
                    {
                        if(dataLevels[i] == 0)
                            bt[0] &= 0xffffffef;
                        else
                            bt[0] |= 0x10;
                        device.write(bt[0]);
                        device.read();
                        sleep(1);
                    }
                    bt[0] |= 0x40;
                    device.write(bt[0]);
                    device.read();
                    sleep(5);
                }

                sleep(250);
                bt[0] &= 0xffffffbf;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x40;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] &= 0xffffffbf;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x10;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x40;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] &= 0xffffffef;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] &= 0xffffffbf;
                device.write(bt[0]);
                device.read();
                sleep(1);
                // Second phase runs steps 18 to 44 and waits 60 ms after each direction change,
                // reusing the same three step tables.
                for(int i = 18; i < 45; i++)
                {
                    bt[0] &= 0xffffffbf;
                    device.write(bt[0]);
                    dataSamples[i] = device.read();
                    tempBuf = dataSamples[i] & 0x10;
                    if(tempBuf == 0)
                        dataSamples[i] = 0;
                    else
                        dataSamples[i] = 1;
                    sleep(1);
                    if(directionChanges[i] == 1)
                    {
                        int bitMode;
                        if(dataDriven[i] == 1)
                            bitMode = -6;
                        else
                            bitMode = -22;
                        device.setBitMode((byte)bitMode, BitModes.BITMODE_SYNC_BITBANG);
                        sleep(60);
                    }
                    if(dataDriven[i] == 1)
                    {
                        if(dataLevels[i] == 0)
                            bt[0] &= 0xffffffef;
                        else
                            bt[0] |= 0x10;
                        device.write(bt[0]);
                        device.read();
                        sleep(1);
                    }
                    bt[0] |= 0x40;
                    device.write(bt[0]);
                    device.read();
                    sleep(5);
                }

                bt[0] &= 0xffffffef;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x40;
                device.write(bt[0]);
                device.read();
                sleep(1);
                bt[0] |= 0x10;
                device.write(bt[0]);
                device.read();
                sleep(1);
                // Samples 29 to 35 carry weights 2^7 down to 2^1 and sample 37 adds 1. Samples
                // 0,0,1,0,1,0,1 and a 1 give 32 + 8 + 2 + 1 = 43, which is 21.5 degrees after the
                // division by 2.
                for(int i = 29; i <= 35; i++)
                    temp += dataSamples[i] * Math.pow(2D, 36 - i);

                temp += dataSamples[37];
                // Sample 28 is the sign bit: when set, 256 is subtracted, so a raw 250 becomes -6,
                // that is -3.0 degrees.
                if(dataSamples[28] == 0)
                    sign = 1;
                else
                    sign = -1;
                if(sign == -1)
                    temp -= 256;
                float temperature = temp / 2.0F;
                // A 1 in the last sample is read as no sensor answering.
                if(dataSamples[44] == 1)
                    sensorFound = 0;
                else
                    sensorFound = 1;
                if(sensorFound == 0) {
                    return "Error: Sensor not found!";
                } else {
                    device.close();
                    return String.valueOf(temperature);
                }
            }
            catch(FTD2XXException ex) {
                return "Error: Sensor reading not possible, please try later!";
            }
        }

        /**
         * Closes and reopens the device, then calls printState on every switch except the
         * placeholder at index 0.
         */
        public final void reset() throws FTD2XXException {
            device.close();
            device.open();
            for(int index = 1; index <= channels.size() - 1; index++) {
                RelaySwitch relaySwitch = (RelaySwitch)channels.get(index);
                relaySwitch.printState();
            }

        }

        /**
         * Converts a 0/1 pattern string into the board's write format, then prints the pattern
         * even when it was rejected. Bad characters make Integer.parseInt with radix 2 throw, and
         * that error is reported instead of thrown.
         */
        public final void setRelayStates(String code) throws FTD2XXException {
            if(relayType == RelayMode.FOUR_RELAY)
                if(code.length() == 4) {
                    // Reverses the four characters and puts a 0 after each, so the first character
                    // drives bit 0x02; 1000 gives 00000010 = 2 and 0110 gives 00101000 = 40.
                    String strBinary = Character.toString(code.charAt(3)) + "0" + Character.toString(code.charAt(2)) + "0" + Character.toString(code.charAt(1)) + "0" + Character.toString(code.charAt(0)) + "0";
                    try {
                        device.write(Integer.parseInt(strBinary, 2));
                    }
                    catch(NumberFormatException e) {
                        System.err.println("Turn code must contain only 0 or 1!");
                    }
                } else {
                    System.err.println("Turn code must be equal to count of relays!");
                }
            else
                if(relayType == RelayMode.EIGHT_RELAY)
                    if(code.length() == 8) {
                        String strBinary = "";
                        // Reversal makes the first character bit 0, so 10000000 writes 1.
                        for(int i = code.length() - 1; i >= 0; i--)
                            strBinary = strBinary + Character.toString(code.charAt(i));

                        try {
                            device.write(Integer.parseInt(strBinary, 2));
                        }
                        catch(NumberFormatException e) {
                            System.err.println("Turn code must contain only 0 or 1!");
                        }
                    } else {
                        System.err.println("Turn code must be equal to count of relays!");
                    }
                else
                    if(relayType == RelayMode.SIXTEEN_RELAY) {
                        // Sends 120, then the two pattern halves as bytes, then two bytes of 47.
                        // The first character is the top bit of the first half, so
                        // 1000000000000001 sends 128 cast to -128, then 1.
                        byte bt1 = 120;
                        try {
                            if(code.length() == 16) {
                                byte bt2 = (byte)Integer.parseInt(code.substring(0, 8), 2);
                                byte bt3 = (byte)Integer.parseInt(code.substring(8, 16), 2);
                                byte bt4 = 47;
                                byte bt5 = 47;
                                byte cmd[] = {
                                    bt1, bt2, bt3, bt4, bt5
                                };
                                device.write(cmd);
                            } else {
                                System.err.println("Turn code must be equal to count of relays!");
                            }
                        }
                        catch(NumberFormatException e) {
                            System.err.println("Turn code must contain only 0 or 1!");
                        }
                    }
            System.out.println(code);
        }

}
