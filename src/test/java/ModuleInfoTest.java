/*
 * Checks how ModuleInfo formats its eight version bytes as short and full strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModuleInfoTest {

    @Test
    public void VersionStrings() {
        ModuleInfo module = new ModuleInfo((short) 0);
        module.SetVersionInfo(new byte[] { 3, 2, 1, 26, 12, 11, 14, 5 });
        assertEquals("3.02", module.GetVersionString());
        // Here the year is 2000 + 26, and the minute byte 5 is padded to two digits.
        assertEquals("3.02  12/11/2026  14:05", module.GetFullVersionString());
        module.SetVersionInfo(new byte[] { (byte) 0xFE, (byte) 0x80, 0, 14, 1, 2, 3, 4 });    // Above 127
        assertEquals("254.128", module.GetVersionString());
    }
}
