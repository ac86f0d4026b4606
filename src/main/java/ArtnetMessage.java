public class ArtnetMessage {

    // Static constants for Sapphire/S400 Artnet commands

    public static final int kArtnetPort = 0x1936;					// 6454
    /**
     * The info packet carries the module's version bytes so the device can compare them before it
     * resets to take the download.
     */
    public static final short kArtnetOpModuleInfo = 0x0A1A; 	    // Module Info
    public static final short kArtnetOpModuleDload = 0x0B1A; 	    // Module Download (to device)
    public static final int kDataSize = 0x400;				// Max size for S400 data block
    /**
     * Shared by every message and incremented once per packet built; as a byte it wraps from 127
     * to -128 without error.
     */
    protected static byte sSeqNum = 0; 						// Incrementing sequence number (used by the device)

    protected static final int kBufferSize = 1500;		    // 0x5DC, Max Ethernet packet size
    public byte[] mBuffer = new byte[kBufferSize];
    public int mSize = 0; 									// Size in bytes

    // Constructors and helper functions

    public ArtnetMessage(short iOpCode, short iDevice, byte[] iVersion) {

        // Header

        Add("Art-Net"); 				// Artnet header
        // The string and this zero byte form the 8-byte packet ID; the opcode then starts at
        // offset 8.
        Add((byte)0);   				// Filler Zero
        // Written high byte first, like every other short added here.
        Add( iOpCode );					// OpCode
        Add( (short)0); 				// Version = 0
        Add( sSeqNum++ ); 				// SeqNum incremented on each packet
        Add( (byte) 0); 				// Cue count = 0 because these messages aren't used for show data
        Add( iDevice ); 				// Receiving device type

        // Version array
        for ( int i = 0; i < 8; i++ )
            Add( iVersion[i] );
    }

    //------------------------------------------------------------
    //	AddByte

    public void Add(byte iByte) {
        // Bytes past the buffer end are silently dropped, so mSize never exceeds kBufferSize.
        if ( mSize < kBufferSize )
            mBuffer[mSize++] = iByte;
    }

    //------------------------------------------------------------
    //	AddWord

    public void Add(short iWord) {
        // Both bytes are written or neither, so a word is never split at the buffer end.
        if ( mSize+1 < kBufferSize ) {
            mBuffer[mSize++] = (byte) ((iWord & 0xFF00) >> 8); 	// High byte first (network byte order)
            mBuffer[mSize++] = (byte) (iWord & 0xFF);			// Low byte
        }
    }

    //------------------------------------------------------------
    //	AddString

    public void Add(String iString) {
        // Checks only the string length, not mSize plus the length, so appending to a partly full
        // buffer can still run past the end. Each char keeps only its low 8 bits.
        if ( iString.length() < kBufferSize ) {
            for ( int i = 0; i < iString.length(); i++ )
                mBuffer[mSize++] = (byte) iString.charAt(i);
        }
    }
}
