/*
 * Checks that long2ip.evaluate turns a number in signed 32-bit range into a dotted IPv4 string and
 * returns any other number as plain decimal text.
 */
package func;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class long2ipTest {
    private final long2ip f = new long2ip();

    @Test
    public void turnsSignedNumberToDottedForm() {
        assertEquals("127.232.90.109", f.evaluate(2145933933L));
        // -1062731519 + 2^32 = 3232235777 = 192*2^24 + 168*2^16 + 1*2^8 + 1.
        assertEquals("192.168.1.1", f.evaluate(-1062731519L));
    }

    @Test
    public void leavesNumbersOutsideSigned32BitsAsTheyAre() {
        assertEquals("127.255.255.255", f.evaluate(2147483647L));
        assertEquals("2147483648", f.evaluate(2147483648L));
        assertEquals("128.0.0.0", f.evaluate(-2147483648L));
        assertEquals("-2147483649", f.evaluate(-2147483649L));
    }
}
