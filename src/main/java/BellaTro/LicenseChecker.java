/*
 * Asks a licence server over HTTP for the code of a device's serial number: checkStatus sends the
 * URL-encoded serial as the sn query parameter and returns the whole reply body trimmed, or 00 on
 * any I/O failure.
 */
package BellaTro;

import com.ftdi.FTDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * RelayBoard's licence check: asks the vendor's licence server, the system property
 * license.server, for the code of the board's serial number.
 */
final class LicenseChecker {
        private final FTDevice device;

        LicenseChecker(FTDevice device) {
            this.device = device;
        }

        /**
         * Returns the server's reply, trimmed, or "00" when the server cannot be reached or
         * answers with an HTTP error.
         */
        public String checkStatus() {
            try {
                URL url = new URL(System.getProperty("license.server", "http://www.acme.example/license") + "?sn=" + URLEncoder.encode(device.getDevSerialNumber(), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                try(InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // \A matches only at the start of input, so the one token is the whole body;
                    // an empty body gives an empty string.
                    scanner.useDelimiter("\\A");
                    return scanner.hasNext() ? scanner.next().trim() : "";
                }
            }
            catch(IOException ex) {
                return "00";
            }
        }
}
