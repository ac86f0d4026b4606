/*
 * Checks the 24-byte header that the ArtnetMessage constructor writes and how Add stops at
 * kBufferSize, by reading mBuffer and mSize directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ArtnetMessageTest {

    static final byte[] kVersion = { 3, 2, 1, 26, 12, 11, 14, 30 };

    @Test
    public void HeaderIsIdOpCodeVersionSequenceCueDeviceAndVersionBytes() {
        ArtnetMessage first = new ArtnetMessage(ArtnetMessage.kArtnetOpModuleDload, (short) 0x0102, kVersion);
        ArtnetMessage second = new ArtnetMessage(ArtnetMessage.kArtnetOpModuleInfo, (short) 4, kVersion);
        assertEquals(24, first.mSize);
        // Bytes 8 and 9 hold the opcode, 0x0B then 0x1A for module download, and bytes 10 and 11
        // stay zero.
        assertArrayEquals(new byte[] { 'A', 'r', 't', '-', 'N', 'e', 't', 0, 0x0B, 0x1A, 0, 0 },
                Arrays.copyOf(first.mBuffer, 12));
        // Byte 13 is zero, and the device word 0x0102 is stored high byte first in bytes 14 and
        // 15.
        assertArrayEquals(new byte[] { 0, 0x01, 0x02 }, Arrays.copyOfRange(first.mBuffer, 13, 16));
        assertArrayEquals(kVersion, Arrays.copyOfRange(first.mBuffer, 16, 24));
        assertEquals(0x0A, second.mBuffer[8]);
        assertEquals(0x04, second.mBuffer[15]);
        // Each new message gets the next sequence byte, so the second message reads one more than
        // the first.
        assertEquals((byte) (first.mBuffer[12] + 1), second.mBuffer[12]);    // Sequence number
    }

    @Test
    public void AddKeepsWithinTheBuffer() {
        ArtnetMessage msg = new ArtnetMessage(ArtnetMessage.kArtnetOpModuleDload, (short) 1, kVersion);
        msg.Add(new String(new char[ArtnetMessage.kBufferSize]));    // Too long a string adds nothing
        assertEquals(24, msg.mSize);
        // This brings mSize to 24 + (kBufferSize - 25) = kBufferSize - 1, so each char takes one
        // byte.
        msg.Add(new String(new char[ArtnetMessage.kBufferSize - 25]));
        msg.Add((short) 0x1234);    // One byte left: a word is not split
        assertEquals(ArtnetMessage.kBufferSize - 1, msg.mSize);
        msg.Add((byte) 7);
        msg.Add((byte) 8);    // Dropped past the end
        assertEquals(ArtnetMessage.kBufferSize, msg.mSize);
        assertEquals(7, msg.mBuffer[ArtnetMessage.kBufferSize - 1]);
    }
}
