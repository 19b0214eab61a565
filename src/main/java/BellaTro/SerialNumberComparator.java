/*
 * Orders FTDevice objects by serial number with String.compareTo, the order both device listing
 * and ID= selection rely on.
 */
package BellaTro;

import com.ftdi.FTDevice;

import java.util.Comparator;

final class SerialNumberComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        FTDevice device1 = (FTDevice)o1;
        FTDevice device2 = (FTDevice)o2;
        String s1 = device1.getDevSerialNumber();
        String s2 = device2.getDevSerialNumber();
        return s1.compareTo(s2);
    }
}
