/*
 * Writes the occurrence count. ;COUNT=n appears only when n is positive, while the compact hash
 * form always appends, so 0 gives " #0".
 */
package net.jalnero.junos.pulse.android.backup;

final class CountFormatter
{
    
    public static String formatCount(int count) {
        String str = "";
        if (count > 0) { 
            str = String.valueOf(count);
            str = ";COUNT=" + str;
        }

        return str;
    }
    public static String formatCountHash(int count) {
        return " #" + count;
    }
    
}
