/*
 * Command-line tool that drives FTDI-based relay boards. It either lists attached devices or,
 * given exactly four arguments, picks one device by serial number or by index and builds a
 * RelayBoard around it. With that board it can switch one relay or all relays, set a whole
 * pattern, run a timed sequence of patterns, or read a temperature sensor. Parsing first maps the
 * third and fourth arguments to a relay number and a command, where -1 marks the named modes and
 * state queries. The RelayBoard constructor opens the device, and paths that fall through to the
 * end close it and exit with status 0.
 */
package BellaTro;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import java.util.Collections;
import java.util.List;
import java.util.logging.LogManager;

public class BellaTro {
            /**
             * Filled only by the list command; the four-argument path works on its own local list.
             */
            private static List devices;

        static {
            StringBuilder programDataFolder = new StringBuilder();
            programDataFolder.append(System.getenv("APPDATA"));
            programDataFolder.append("\\FIFO");
        }

        public static void main(String[] args) throws FTD2XXException {
            // Resetting the global LogManager drops every configured handler, so library logging
            // does not mix with the tool's console output.
            LogManager.getLogManager().reset();

            if(args.length == 0) {
                printUsage();
                return;
            }
            else if(args[0].equals("list") || args[0].equals("-l")) {
                devices = FTDevice.getDevices(true);
                // Sorting by serial number gives the same order that the ID= lookup below builds,
                // so a printed id can be passed back as ID=n.
                Collections.sort(devices, new SerialNumberComparator());
                if(devices.size() <= 0) {
                    System.err.println("Error: No devices found!");
                    return;
                }
                // One line per device in the form serial [description] [id=n], where n is the
                // position after sorting.
                for(int i = 0; i < devices.size(); i++)
                    System.out.println(((FTDevice)devices.get(i)).getDevSerialNumber() + " [" + ((FTDevice)devices.get(i)).getDevDescription() + "] [id=" + i + "]");

                return;
            } else
            if(args[0].equals("help") || args[0].equals("--help") || args[0].equals("-h") || args[0].equals("/?")) {
                printUsage();
                return;
            }
            // Only exactly four arguments run a device command; any other count falls to the error
            // messages at the end.
            if(args.length == 4) {
                String deviceSerialNumber = args[0];
                Integer numberOfRelays = null;
                try {
                    // Integer.decode also accepts hex and octal forms, so 0x10 passes as 16 and
                    // 010 is read as octal 8 and rejected.
                    numberOfRelays = Integer.decode(args[1]);
                    if(numberOfRelays != 4 && numberOfRelays != 8 && numberOfRelays != 16) {
                        System.err.println("Error: We're supporting only 4, 8 and 16-Relay based devices!");
                        System.exit(1);
                    }
                }
                catch(NumberFormatException ex) {
                    System.err.println("Error: Invalid number of relays!");
                    System.exit(1);
                }
                Integer relayNumber = null;
                Integer command = null;
                try {
                    // The four named modes get relay number -1 so they skip Integer.decode; only
                    // timer is matched ignoring case.
                    if(args[2].equals("all") || args[2].equals("turn") || args[2].equals("temp") || args[2].equalsIgnoreCase("timer"))
                        relayNumber = -1;
                    else
                        relayNumber = Integer.decode(args[2]);
                }
                catch(NumberFormatException ex) {
                    System.err.println("Error: Invalid command type!");
                    System.exit(1);
                }
                try {
                    // Check order matters: turn and temp are caught first, so their args[3] is
                    // never decoded and their 0 just passes the range check. With any other mode,
                    // an args[3] of status or F becomes -1, a state query.
                    if(args[2].equals("turn") || args[2].equals("temp"))
                        command = 0;
                    else
                    if(args[3].equals("status") || args[3].equals("F") || args[2].equalsIgnoreCase("timer"))
                        command = -1;
                    else
                        command = Integer.decode(args[3]);
                }
                catch(NumberFormatException ex) {
                    System.err.println("Error: Invalid command type!");
                    System.exit(1);
                }
                int id = 0;
                List deviceList = null;
                FTDevice device = null;
                // A selector starting with "ID=" in any case is an index into the connected
                // devices sorted by serial number, the id that list prints. Anything else is
                // matched as a serial number.
                if(deviceSerialNumber.length() >= 3 && deviceSerialNumber.substring(0, 3).equalsIgnoreCase("ID=")) {
                    try {
                        deviceList = FTDevice.getDevices(false);
                        Collections.sort(deviceList, new SerialNumberComparator());
                        // Strips the prefix in each of its four case spellings before parsing, so
                        // iD=2 gives 2; parseInt takes decimal only, unlike decode above.
                        id = Integer.parseInt(deviceSerialNumber.replaceAll("ID=", "").replaceAll("id=", "").replaceAll("Id=", "").replaceAll("iD=", ""));
                        // Both bounds are checked against the sorted list, so id indexes it
                        // directly; with 2 devices, ID=2 is rejected.
                        if(id >= deviceList.size()) {
                            System.err.println("Error: ID must be less than " + deviceList.size() + " because only " + deviceList.size() + " device(s) is(are) available!");
                            System.exit(1);
                        }
                        if(id < 0) {
                            System.err.println("Error: ID can not be less than 0!");
                            System.exit(1);
                        }
                    }
                    catch(NumberFormatException ex) {
                        System.err.println("Error: Invalid ID number!");
                        System.exit(1);
                    }
                } else {
                    // A serial-number lookup always takes index 0, the first match.
                    deviceList = FTDevice.getDevicesBySerialNumber(deviceSerialNumber);
                    id = 0;
                }
                // Reached with an empty list only on the serial-number path, because an ID=
                // selector with no devices already failed the bound check; it returns without
                // System.exit.
                if(deviceList.size() <= 0) {
                    System.err.println("Error: Specified device is not connected!");
                    return;
                }
                device = (FTDevice)deviceList.get(id);
                int relaysCountConst = 0;
                // The earlier 4/8/16 check guarantees that one of these three branches sets the
                // RelayMode constant.
                if(numberOfRelays == 4)
                    relaysCountConst = RelayMode.FOUR_RELAY;
                else
                    if(numberOfRelays == 8)
                        relaysCountConst = RelayMode.EIGHT_RELAY;
                else
                    if(numberOfRelays == 16)
                        relaysCountConst = RelayMode.SIXTEEN_RELAY;

                // The constructor opens the device, checks the license code, configures the chip
                // and reads the current states, and it may exit the process itself.
                RelayBoard relayBoard = new RelayBoard(deviceSerialNumber, relaysCountConst, device);
 
                // Rejects relay numbers above the count and commands outside -1..1; relay 0 passes
                // and reaches the single-relay branch.
                if(relayNumber > numberOfRelays || relayNumber < -1 || command > 1 || command < -1) {
                    System.err.println("Error: Relays out of range!");
                    device.close();
                    System.exit(1);
                } else
                if(relayNumber == -1 && args[2].equals("all")) {
                    if(command == 1) {
                        if(relayBoard.relayType == RelayMode.FOUR_RELAY) {
                            // 170 is binary 10101010, the same byte setRelayStates builds for the
                            // pattern 1111, where each relay bit is followed by a 0.
                            device.write(170);
                            System.out.println("1111");
                        } else
                        if(relayBoard.relayType == RelayMode.EIGHT_RELAY) {
                            // 255 sets all eight pins, the same byte setRelayStates writes for
                            // 11111111.
                            device.write(255);
                            System.out.println("11111111");
                        } else
                        if(relayBoard.relayType == RelayMode.SIXTEEN_RELAY) {
                            // Sixteen-relay boards are driven by a byte command over the serial
                            // line instead of a pin mask.
                            byte cmd[] = {
                                111, 110, 47, 47
                            };
                            device.write(cmd);
                            System.out.println("1111111111111111");
                        }
                    } else
                    if(command == 0) {
                        if(relayBoard.relayType == RelayMode.FOUR_RELAY) {
                            // Writing 0 clears every output pin.
                            device.write(0);
                            System.out.println("0000");
                        } else
                        if(relayBoard.relayType == RelayMode.EIGHT_RELAY) {
                            device.write(0);
                            System.out.println("00000000");
                        } else
                        if(relayBoard.relayType == RelayMode.SIXTEEN_RELAY) {
                            byte cmd[] = {
                                111, 102, 102, 47, 47
                            };
                            device.write(cmd);
                            System.out.println("0000000000000000");
                        }
                    } else
                    if(command == -1) {
                        // Starts at 1 because index 0 of channels is the placeholder switch.
                        for(int i = 1; i <= numberOfRelays; i++) {
                            RelaySwitch relaySwitch = (RelaySwitch)relayBoard.channels.get(i);
                            relaySwitch.printState();
                        }

                    }
                    if(args[3].equals("status"))
                        System.out.println();
                } else
                if(relayNumber == -1 && args[2].equals("turn")) {
                    // args[3] is the pattern, such as 1010; setRelayStates itself checks that its
                    // length equals the relay count.
                    relayBoard.setRelayStates(args[3]);
                } else
                if(relayNumber == -1 && args[2].equals("temp")) {
                    // Compares the raw argument text, so 0x4 passes the earlier decode check but
                    // is refused here.
                    if(args[1].equals("4")) {
                        if(args[3].equals("F")) {
                            String temperature = RelayBoard.readTemperature(relayBoard.device);
                            // readTemperature reports failure by returning one of these two
                            // message strings, so they are ruled out before parsing.
                            if(!temperature.equalsIgnoreCase("Error: Sensor not found!") && !temperature.equalsIgnoreCase("Error: Sensor reading not possible, please try later!"))
                                try {
                                    // Celsius to Fahrenheit: 21.5 gives 9 * 21.5 / 5 + 32 = 70.7.
                                    float fahrTemp = ((9F * Float.parseFloat(temperature)) / 5F) + 32F;
                                    System.out.println(fahrTemp);
                                }
                                catch(NumberFormatException ex) {
                                    System.err.println("Error: Sensor reading not possible, please try later!");
                                } else
                                System.err.println(temperature);
                            System.exit(0);
                        } else
                        if(args[3].equals("C")) {
                            // Printed as returned, so either error message also goes to standard
                            // output here.
                            String celTemperature = RelayBoard.readTemperature(relayBoard.device);
                            System.out.println(celTemperature);
                            System.exit(0);
                        } else {
                            System.err.println("Error: Syntax error!");
                            System.exit(1);
                        }
                    } else {
                        // Execution continues to the common close and exit with status 0.
                        System.err.println("Error: Only USB 4 Relay board is supported with sensor!");
                    }
                } else
                if(args[2].equalsIgnoreCase("timer")) {
                    int cycles = 0;
                    // Expected form is cycles followed by pattern,delay pairs, so a valid list has
                    // an odd length of at least 3; 10,1111,100,0000,100 has 5 items.
                    String timerValuesList[] = args[3].split(",");
                    // (length & 1) == 0 is the even-count test.
                    if(timerValuesList.length < 3 || (timerValuesList.length & 1) == 0) {
                        System.err.println("Error: Invalid timer parameter -> must be CyclesCount,ON/OFF_1,Delay_1,ON/OFF_2,Delay2...");
                        device.close();
                        System.exit(1);
                    }
                    try {
                        cycles = Integer.parseInt(timerValuesList[0]);
                    }
                    catch(Exception ex) {
                        System.err.println("Error: Invalid number of iterations(cycles)!");
                        device.close();
                        System.exit(1);
                    }
                    // A cycle count of 0 or below runs nothing.
                    for(int i = 0; i < cycles; i++)
                    {
                        System.out.println("Cycle " + (i + 1) + "/" + cycles);
                        for(int j = 1; j < timerValuesList.length; j += 2)
                            try {
                                relayBoard.setRelayStates(timerValuesList[j]);
                                // Each pattern is held for its delay in milliseconds. A bad
                                // pattern is reported inside setRelayStates and the loop goes on,
                                // while a non-numeric delay reaches this catch and exits.
                                Thread.sleep(Integer.parseInt(timerValuesList[j + 1]));
                            }
                            catch(Exception ex) {
                                System.err.println("Error: Invalid parameter!");
                                device.close();
                                System.exit(1);
                            }
                    }
                } else
                if(relayNumber <= numberOfRelays) {
                    try {
                        if(command == 1) {
                            // channels stores relay n at index n, so relayNumber selects the
                            // switch directly.
                            RelaySwitch relaySwitch = (RelaySwitch)relayBoard.channels.get(relayNumber);
                            relaySwitch.turnOn();
                        } else
                        if(command == 0) {
                            RelaySwitch relaySwitch = (RelaySwitch)relayBoard.channels.get(relayNumber);
                            relaySwitch.turnOff();
                        } else
                        if(command == -1) {
                            RelaySwitch relaySwitch = (RelaySwitch)relayBoard.channels.get(relayNumber);
                            relaySwitch.printState();
                        }
                        // After switching, reset reopens the device and prints every relay's
                        // state; a status query has already printed its one state.
                        if(!args[3].equals("status"))
                            relayBoard.reset();
                        System.out.println();
                    }
                    catch(NullPointerException e) {
                        System.err.println("Error: Relays out of range!");
                    }
                    catch(ArrayIndexOutOfBoundsException ex) {
                        System.err.println("Invalid number of relays!");
                    }
                }
               // Common end for the four-argument paths that did not exit earlier.
               device.close();
                System.exit(0);
            } else
 
            if(args.length > 4) {
                System.err.println("Error: Too many parameters...");
                return;
            }
            if(args.length < 4)
                System.err.println("Error: One or more parameters misssing...");
       
        }
        /**
         * Shared by the empty-argument and help paths.
         */
        private static void printUsage() {
            System.out.println("Usage:");
            System.out.println("\tlist: List current devices");
            System.out.println("\thelp | --help | -h | /? : Print this help");
            System.out.println("\t[Device Serial Number or ID] [Relay Count {4|8|16}] [Relay X|all] [On/Off {0|1}]: Turn on or off relay X on device with specified Serial Number or ID");
            System.out.println("\t[Device Serial Number or ID] [Relay Count {4|8|16}] [Relay X|all] [status]: Return 1 for working relay and 0 for stopped relay.");
            System.out.println("\t[Device Serial Number or ID] [Relay Count {4|8|16}] Turn [(0|1)^N]: Set status for all N relays where N is the count of relays.");
            System.out.println("\t[Device Serial Number or ID] [Relay Count {4|8|16}] temp [C|F]: Get temperature in C or F.");
            System.out.println("\t[Device Serial Number or ID] [Relay Count {4|8|16}] timer [M,(0|1)^N,T1,(0|1)^N,T2...]: Executes timer/pulses where M is the number of iterations (cycles), N is the count of relays, T1 is the time in miliseconds for the first state, T2 for second state....");
            System.out.println("Info:");
            System.out.println("\t>>> Acme Relay Command Line Tool <<<");
            System.out.println("\tVersion: 2.3 / 02 Dec 2015");
            System.out.println("\tContact: support@acme.example");
            System.out.println("\tWeb site: www.acme.example");
            System.out.println("Examples:");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar DAE00000 4 1 1");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar DAE00000 8 3 0");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar DAE00000 4 turn 1010");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar DAE00000 16 all 1");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar DAE00000 16 all 0");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 1 1");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 8 3 0");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 turn 1010");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 16 all 1");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 16 all 0");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 10,1111,100,0000,100");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 10,1010,100,0101,200,0000,500,1111,900");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 1,0000,500,1111,500");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 temp C");
            System.out.println("\tjava -jar AcmeRelayCommandLineTool.jar ID=0 4 temp F");
        }
}
