public class ModuleInfo {

    /**
     * Both members of a linked pair share one combo box index, so a lookup by index finds the
     * first of the pair.
     */
    private short mDevType;		// This value goes in the device field of the Artnet packet the module is expecting
    private short mStartDelay;		// How long to wait for the module to save the code and reset before downloading
    private String mDevName; 		// Pretty name of hardware module
    private String mFileName;		// Filename containing download data

    private ModuleInfo mLinkedModule = null;
    private short mComboBoxIndex;	// This is a bit of a hack.  Since 2 devices can be downloaded for one GUI selection
                                    // it points to which combo box item launches it
    private boolean mDownloadPerformed = false;

    private static final int kNumVersionBytes = 8;
    private int mVerMajor;
    private int mVerMinor;
    private int mVerRev;
    private byte mVerMonth;
    private byte mVerDay;
    private byte mVerYear;
    private byte mVerHour;
    private byte mVerMinutes;
    private byte[] mVerByteArray = new byte[kNumVersionBytes];
    ////////////////////////////////////////////////////////
    // Member functions
    ////////////////////////////////////////////////////////

    public ModuleInfo(short iCBIndex) {
        mComboBoxIndex = iCBIndex;
    }

    /**
     * Several modules can share one index when they come from one '&' config line.
     */
    public boolean IsMyComboBoxIndex(short iValue) {
        if (mComboBoxIndex == iValue)
            return true;
        else
            return false;
    }

    public void SetDevType(short iValue) {	mDevType = iValue; }

    public short GetDevType() { return mDevType; }

    public void SetStartDelay(short iValue) { mStartDelay = iValue; }

    public short GetStartDelay() { return mStartDelay; }

    public void SetDevName(String iValue) { mDevName = iValue; }


    public String GetDevName() { return mDevName; }

    public void SetFileName(String iValue) { mFileName = iValue; }

    public String GetFileName() { return mFileName; }

    public void SetDownloadPerfomed(boolean iAlreadyDownloaded) { mDownloadPerformed = iAlreadyDownloaded;    }

    public boolean WasAlreadyDownloaded ()    { return mDownloadPerformed; }


    /**
     * Keeps the array passed in rather than a copy, so later changes by the caller show up in the
     * packets. Needs at least 8 elements.
     */
    public void SetVersionInfo(byte[] iValues) {
        mVerByteArray = iValues; // Send this to the module for comparison
        mVerMajor = iValues[0];
        mVerMinor = iValues[1];
        mVerRev = iValues[2];
        // Bytes are signed, so 0x80 to 0xFF read as negative; adding 256 restores 128 to 255, e.g.
        // -2 becomes 254.
        if ( mVerMajor < 0 ) mVerMajor += 256;
        if ( mVerMinor < 0 ) mVerMinor += 256;
        if ( mVerRev < 0 ) mVerRev += 256;
        mVerMonth = iValues[4];
        mVerDay = iValues[5];
        // Byte 3 is the year, which comes before month and day in the array.
        mVerYear = iValues[3];
        mVerHour = iValues[6];
        mVerMinutes = iValues[7];
    }

    public byte[] GetVersionArray() { return mVerByteArray; }

    public String GetVersionString(){
        // Minor is zero padded, e.g. major 3, minor 2 gives "3.02".
        return "" + mVerMajor + "." + String.format("%02d", mVerMinor);
    }


    public String GetFullVersionString(){
        // Date fields are not adjusted for sign, so values above 127 show as negative; the year is
        // an offset from 2000, e.g. 14 shows as 2014.
        return "" + mVerMajor + "." + String.format("%02d", mVerMinor)
                + "  " + mVerMonth + "/"
                + mVerDay + "/" + (2000+mVerYear) + "  " +
                mVerHour + ":" + String.format("%02d", mVerMinutes);
    }

    /**
     * Links are set both ways by the config parser, so each member of a pair points at the other.
     */
    public void SetLinkedModule(ModuleInfo iModule) { mLinkedModule = iModule; }

    public ModuleInfo GetLinkedModule() { return mLinkedModule; }
}
