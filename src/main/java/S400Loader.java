/*
 * Builds a Swing window that reads config.txt into module entries, checks each module's S-record
 * file, and downloads it to devices over Art-Net UDP broadcasts. GetConfiguration fills mModules
 * and the combo-box names, and ValidateFile checks the chosen entry's file header and sets
 * mFileValid. Pressing Start calls StartDownload, which broadcasts a module-info packet, opens the
 * file and arms mStartTimer for the module's start delay. Each timer tick calls SendNextBlock,
 * which packs whole records into one download packet and re-arms mBlockTimer until an S7 record
 * ends the file. A linked pair is downloaded back to back, the second started from SendNextBlock.
 */
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class S400Loader extends JFrame
        	implements ActionListener {

	private static final long serialVersionUID = 5284487522067522240L;
    /**
     * Size of mModules, so config.txt may define at most 20 modules in total, with each '&' line
     * counting as two.
     */
    static final int kMaxFiles = 20;

    /**
     * Number of filled slots in mModules, counting both modules of a linked pair.
     */
    int mFileCount;
    /**
     * Modules in config-file order; the two halves of a pair sit in adjacent slots and carry the
     * same combo-box index.
     */
    ModuleInfo[] mModules = new ModuleInfo[kMaxFiles];
    /**
     * One display name per combo-box item, built from mModules once parsing is done.
     */
    String[] mFileChoices;
    JComboBox mFileChoice;			// File selector
    JButton mStartButton;
    JLabel mDeviceTypeLabel;
    JLabel mVersionLabel;
    JTextArea mLog;
    File mDownloadFile;
    /**
     * Open reader on the file being downloaded; StartDownload opens it, each SendNextBlock
     * continues from where the last block stopped, and the final block closes it.
     */
    BufferedReader mReader;
    boolean mFileValid;
    FileInputStream mInput;
    /**
     * Static so the static Send can reach it; the constructor assigns the socket actually used for
     * sending.
     */
    public static DatagramSocket mSocket;
    Timer mStartTimer;
    Timer mBlockTimer;
    /**
     * Also the first delay of mStartTimer until StartDownload replaces it with the module's start
     * delay.
     */
    static final int kBlockDelay = 50; // milliseconds
    /**
     * Blocks sent for the current file, counted before each block is built, so the final S7 block
     * is included in the logged total.
     */
    int mDloadCount;
    private final static String newline = "\n";
    /**
     * Destination of every Send; CreateSocket replaces it with an address derived from the chosen
     * interface.
     */
    public static String mBroadcastAddress = "255.255.255.255";

    /**
     * Set by StartDownload and cleared only when the last file finishes or cannot be opened, so
     * Start presses in between are ignored.
     */
    private boolean mDownloadInProgress = false;
    /**
     * Module whose file SendNextBlock is reading; its type and version go into every download
     * packet header.
     */
    ModuleInfo mDownloadingModule = null;




    /**
     * The labels are created before GetConfiguration because ValidateFile, run at its end, writes
     * to both of them.
     */
    public S400Loader() {
        super("S400 Loader");

        mFileValid = false;	// No valid file by default

        // Device type label
        mDeviceTypeLabel = new JLabel(" Device:");
        // Version label
        mVersionLabel = new JLabel(" Version:");
        // Log
        mLog  = new JTextArea(10, 40);
        mLog.setMargin(new Insets(5,5,5,5));
        mLog.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(mLog);

        // Get configuration file.  This tells what devices can be programmed
        GetConfiguration(); 	// This sets up the contents of mFileChoices strings array

        // File selector
        mFileChoice = new JComboBox(mFileChoices);
        // Selecting item i calls ValidateFile(i); item positions match the combo-box indices in
        // ModuleInfo because both follow config-file order.
        mFileChoice.addActionListener(this);

        // Start button
        mStartButton = new JButton("Start Download");
        mStartButton.addActionListener(this);

        // Selector and start button
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mFileChoice);
        buttonPanel.add(mStartButton);

        // Labels
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridLayout( 0, 1 )); 	// Specify 1 column
        infoPanel.add(mDeviceTypeLabel);
        infoPanel.add(mVersionLabel);

        // Loader version Label
        JLabel loaderVersionLabel =  new JLabel("v3.02 ");
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout( new BoxLayout(versionPanel, BoxLayout.X_AXIS));
        versionPanel.add(Box.createHorizontalGlue());
        versionPanel.add(loaderVersionLabel);

        // "Top Box"
        JPanel middlePanel = new JPanel();
        middlePanel.setLayout( new GridLayout( 1, 0 ) ); 	// Specify 1 row -- this should force the panel to resize horizontally
        middlePanel.add(infoPanel);
        middlePanel.add(versionPanel);

        // "Main box"
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout( mainPanel, BoxLayout.Y_AXIS) );
        mainPanel.add(buttonPanel);
        mainPanel.add(middlePanel);
        mainPanel.add(logScrollPane);

        getContentPane().add(mainPanel);

        pack();
        // The window is shown before CreateSocket so its network chooser dialog opens over a
        // visible frame.
        setVisible(true);

        // Create datagram socket for Artnet broadcasts

        CreateSocket();
        try {
            // Replaces the unbound socket made in CreateSocket with one bound to a free local
            // port; Send uses this one.
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            System.out.println( "Constructor: socket exception");
        }

        // Create timers but don't enable them
        mStartTimer = new Timer(kBlockDelay, this);
        // Both timers report to actionPerformed, which tells them apart by event source.
        mBlockTimer = new Timer(kBlockDelay, this);
        // Swing timers repeat by default, so actionPerformed stops each one as soon as it fires,
        // making every restart a single tick.
        mStartTimer.stop();
        mBlockTimer.stop();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

//=============================================
// Broadcast address mechanism to allow
// multiple interfaces to play nice
//=============================================

    private void CreateSocket() {
        // Lists every IPv4 address on every interface, lets the user pick one if there is more
        // than one, and derives the broadcast address from it.
        try {
            String[] netList = new  String[10];
            InetAddress[] netAddr = new  InetAddress[10];
            int count = 0;

            for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();) {
                NetworkInterface netIf = nets.nextElement();

                for ( Enumeration<InetAddress> nadr = netIf.getInetAddresses(); nadr.hasMoreElements();) {
                    InetAddress addr = nadr.nextElement();
                    String sAddr = addr.toString();
                    // Only addresses whose text has a dot are kept, which limits the list to IPv4;
                    // the arrays hold at most 10 of them.
                    if (sAddr.contains(".")) {
                        // substring(1) drops the leading '/' from InetAddress.toString.
                        netList[count] = netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")";
                        netAddr[count] = addr;
                        count++;
                    }
                }
            }
            if (count > 1) {
                // Returns the chosen entry's text, or null if the dialog is cancelled.
                String s = (String)JOptionPane.showInputDialog(
                        this,
                        "Please select a network interface:",
                        "Choose Network",
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        netList,
                        netList[0]);

                // Used when the dialog is cancelled; setting its last two octets to 255 leaves it
                // as 255.255.255.255.
                InetAddress  a = InetAddress.getByName("255.255.255.255");

                if ((s != null)) {
                    for ( int i=0; i<count; i++ ) {
                        if ( s.equals(netList[i]) ) {
                            a = netAddr[i];
                            break;
                        }
                    }
                }
                // Turn the chosen IPv4 address into a broadcast address by setting the last two octets to 255
                byte[] aRaw = a.getAddress();
                aRaw[2] = (byte) 255;
                aRaw[3] = (byte) 255;
                a = InetAddress.getByAddress(aRaw);
                mBroadcastAddress = a.toString().substring(1);
            } else if ( count == 1 ) {
                // Turn the only IPv4 address into a broadcast address by setting the last two octets to 255
                byte[] aRaw = netAddr[0].getAddress();
                aRaw[2] = (byte) 255;
                aRaw[3] = (byte) 255;
                netAddr[0] = InetAddress.getByAddress(aRaw);
                mBroadcastAddress = netAddr[0].toString().substring(1);
            } else {
                // No IPv4 address was found, so the limited broadcast address is used.
                mBroadcastAddress = "255.255.255.255";
            }
            System.out.println( "Selected: " +mBroadcastAddress);

            mSocket = new DatagramSocket(null);

        } catch (SocketException e) {
            System.out.println( "CreateSocket: socket exception");
        } catch (UnknownHostException e) {
            System.out.println( "CreateSocket: unknown host exception");
        }
    }

//=============================================
//	Parse data file
//=============================================

    void GetConfiguration() {

        // Read relative to the current working directory.
        File connectFile = new File("config.txt");
        BufferedReader in;
        short numComboBoxOptions;

        // Open configuration file

        try {
            in = new BufferedReader(new FileReader (connectFile));
            numComboBoxOptions=0;
        }
        catch (FileNotFoundException e)	{
            System.out.println( "**GetConfiguration - can't open config file!");
            mFileChoices = new String[0];	// Empty selector, nothing to download
            return;
        }

        // Parse
        try {
            String configLine;
            while((configLine = in.readLine()) != null) {
                // Empty lines and lines starting with '#' are skipped.
                if ( (configLine.length() > 0) && (configLine.charAt(0) != '#'))   { // Special character treated as a comment tag...
                    // Pair line: '&', shared name, first type, first file, second type, second
                    // file, shared start delay in seconds.
                    if ( configLine.charAt( 0 ) == '&' ) { // Special character to denote two concurrent downloads...
                        StringTokenizer st = new StringTokenizer( configLine );
                        st.nextToken();
                        // Both modules get the same combo-box index, so one menu item starts both
                        // downloads.
                        mModules[mFileCount] = new ModuleInfo( numComboBoxOptions );
                        mModules[mFileCount+1] = new ModuleInfo( numComboBoxOptions );

                        String devName = st.nextToken();
                        mModules[mFileCount].SetDevName( devName );
                        mModules[mFileCount+1].SetDevName( devName );

                        mModules[mFileCount].SetDevType( (short) Integer.valueOf( st.nextToken()).intValue() );

                        mModules[mFileCount].SetFileName( st.nextToken() );

                        mModules[mFileCount+1].SetDevType( (short) Integer.valueOf( st.nextToken()).intValue() );

                        mModules[mFileCount+1].SetFileName( st.nextToken() );

                        short startDelay = (short) Integer.valueOf( st.nextToken()).intValue();

                        mModules[mFileCount].SetStartDelay( startDelay );
                        mModules[mFileCount+1].SetStartDelay( startDelay );

                        // Each module points to the other; SendNextBlock and StartDownload use
                        // this link to chain the second download.
                        mModules[mFileCount].SetLinkedModule( mModules[mFileCount+1] );
                        mModules[mFileCount+1].SetLinkedModule( mModules[mFileCount] );

                        mFileCount+=2;
                        numComboBoxOptions++;
                    } else { // Single download

                        // Single line: device type, name, file, start delay in seconds; a missing
                        // token or non-numeric type throws out of the loop.
                        StringTokenizer st = new StringTokenizer( configLine );

                        mModules[mFileCount] = new ModuleInfo( numComboBoxOptions );
                        mModules[mFileCount].SetDevType( (short) Integer.valueOf( st.nextToken()).intValue() );

                        mModules[mFileCount].SetDevName( st.nextToken() );

                        mModules[mFileCount].SetFileName( st.nextToken() );

                        mModules[mFileCount].SetStartDelay( (short) Integer.valueOf( st.nextToken()).intValue() );

                        mFileCount++;
                        numComboBoxOptions++;
                    }
                }
            }
            in.close();
        }
        catch (IOException e) {
            System.out.println( "**GetConfiguration - i/o exception");
        }

        // A name is added only when it differs from the previous module's, so a pair's shared name
        // appears once; modules A, B, B give choices A, B.
        mFileChoices = new String[numComboBoxOptions];
        int choiceIdx = 0;
        for (int i = 0; i < mFileCount; i++ ) {
            if (choiceIdx == 0 || (choiceIdx > 0 && !mFileChoices[choiceIdx-1].equals( mModules[i].GetDevName() )))
                mFileChoices[choiceIdx++] = mModules[i].GetDevName();
        }

        // Validates the first menu item so the labels and mFileValid match the initial selection.
        if ( mFileCount > 0 )
            ValidateFile( 0 );
    }


//=============================================
//	Event dispatch
//=============================================

    @Override
    public void actionPerformed(ActionEvent e) {
        // Three sources reach here: the selector, the Start button, and the two timers that pace
        // the download.
        if (e.getSource() == mFileChoice)
            ValidateFile( mFileChoice.getSelectedIndex() );
        else if (e.getSource() == mStartButton) {
            // The linked module's flag is cleared so StartDownload treats the selected module as
            // the first of its pair.
            if (mFileValid && !mDownloadInProgress) {
                // Clear 'download performed' flag (though logically it should only
                // be set for devices that require a piggyback download ( or two),
                // this can't hurt.

                // Find the first module belonging to the selected combo box item, as ValidateFile does
                short modIdx;
                // Finds the first module with the selected combo index, which for a pair is the
                // one listed first on its '&' line.
                for ( modIdx = 0; !mModules[modIdx].IsMyComboBoxIndex( (short) mFileChoice.getSelectedIndex() ); modIdx++ ) {
                }

                // Only the partner is cleared; StartDownload sets the selected module's own flag
                // itself.
                if ( mModules[modIdx].GetLinkedModule() != null )
                    mModules[modIdx].GetLinkedModule().SetDownloadPerfomed(false);

                StartDownload ( mModules[modIdx] );
            }
        }
        else if (e.getSource() == mStartTimer) {
            // The start delay has passed, so the first block is sent.
            mStartTimer.stop();
            SendNextBlock();		// Fire off the first block
        }
        else if (e.getSource() == mBlockTimer) {
            mBlockTimer.stop();
            SendNextBlock();
        }
    }
//=============================================
//	Validate File
//=============================================
//	Called when a selection is made in the file selector.
//	Checks for a valid file, updates 'valid file' flag,
// 	updates version label.



    void ValidateFile ( int iIndex ) {
        // Stays false unless the file, and its partner if any, pass every check below.
        mFileValid = false;

        short modIdx;

        // Find the first module belonging to the selected combo box item
        for ( modIdx = 0; !mModules[modIdx].IsMyComboBoxIndex( (short) iIndex ) && modIdx < kMaxFiles; modIdx++ ) {
        }

        ModuleInfo linkedModule = mModules[modIdx].GetLinkedModule();

		// Parse file
        try {
            // Opens the module file as text; a missing file lands in the IOException handler with
            // mFileValid still false.
            BufferedReader in = new BufferedReader( new FileReader ( mModules[modIdx].GetFileName() ) );

            // S0 header record, only echoed to the console
            String record = in.readLine();
            // The first record is skipped; only the second is checked.
            System.out.println(record);

            record = in.readLine();

            // In an S3 record, "S3", two hex count digits and eight hex address digits take
            // characters 0 to 11, so data begins at 12.
            if ( record.startsWith("S3")) {
                byte[] verArray = new byte[8];

                // Each pair of hex digits becomes one byte; "FF" casts to -1, which SetVersionInfo
                // turns back into 255 for major, minor and revision.
                verArray[0] = (byte)  Integer.valueOf( record.substring( 12, 14 ), 16 ).intValue();

                verArray[1] = (byte)  Integer.valueOf( record.substring( 14, 16 ), 16 ).intValue();

                verArray[2] = (byte)  Integer.valueOf( record.substring( 16, 18 ), 16 ).intValue();

                // Index 3 holds the year, and 4 to 7 hold month, day, hour and minutes, matching
                // SetVersionInfo.
                verArray[3] = (byte)  Integer.valueOf( record.substring( 18, 20 ), 16 ).intValue();
                verArray[4] = (byte)  Integer.valueOf( record.substring( 20, 22 ), 16 ).intValue();

                verArray[5] = (byte)  Integer.valueOf( record.substring( 22, 24 ), 16 ).intValue();

                verArray[6] = (byte)  Integer.valueOf( record.substring( 24, 26 ), 16 ).intValue();

                verArray[7] = (byte)  Integer.valueOf( record.substring( 26, 28 ), 16 ).intValue();

                mModules[modIdx].SetVersionInfo( verArray );

                // The two data bytes after the eight version bytes must read "ABCD" for the file
                // to count as valid.
                String valid = record.substring( 28, 32 );

                if (valid.equals("ABCD")) {		// Make sure file is intact


                    // A single module shows version with build date and time; a pair shows only
                    // major.minor.
                    if ( linkedModule == null )
                        mVersionLabel.setText(" Version: " + mModules[modIdx].GetFullVersionString()  );
                    else
                        mVersionLabel.setText(" Version: " + mModules[modIdx].GetVersionString()  );

                    mDeviceTypeLabel.setText(" Device:  " + mFileChoices[iIndex] );

                    mFileValid = true;
                }
                else	// Invalid module data
                    System.out.println("**" +mModules[modIdx].GetFileName()  +" not a valid module**" +newline);
            }

            // The partner file is checked only if the first passed; its result then decides
            // mFileValid.
            in.close();

            // Now if it's a valid file, check the linked module if one exists
            if ( mFileValid == true && linkedModule != null) {
                in = new BufferedReader( new FileReader ( linkedModule.GetFileName() ) );

                // S0 header record, only echoed to the console
                String thisRecord = in.readLine();
                System.out.println(thisRecord);

                thisRecord = in.readLine();

                if ( thisRecord.startsWith("S3")) {
                    byte[] verArray2 = new byte[8];

                    verArray2[0] = (byte)  Integer.valueOf( thisRecord.substring( 12, 14 ), 16 ).intValue();

                    verArray2[1] = (byte)  Integer.valueOf( thisRecord.substring( 14, 16 ), 16 ).intValue();

                    verArray2[2] = (byte)  Integer.valueOf( thisRecord.substring( 16, 18 ), 16 ).intValue();

                    verArray2[3] = (byte)  Integer.valueOf( thisRecord.substring( 18, 20 ), 16 ).intValue();

                    verArray2[4] = (byte)  Integer.valueOf( thisRecord.substring( 20, 22 ), 16 ).intValue();

                    verArray2[5] = (byte)  Integer.valueOf( thisRecord.substring( 22, 24 ), 16 ).intValue();

                    verArray2[6] = (byte)  Integer.valueOf( thisRecord.substring( 24, 26 ), 16 ).intValue();

                    verArray2[7] = (byte)  Integer.valueOf( thisRecord.substring( 26, 28 ), 16 ).intValue();

                    linkedModule.SetVersionInfo( verArray2 );

                    String valid = thisRecord.substring( 28, 32 );

                    // The partner's version array is stored too, since its download packets carry
                    // it.
                    if (valid.equals("ABCD")) {		// Make sure file is intact
                        mFileValid = true;
                    }
                    else	{// Invalid linked module data
                        mFileValid = false;
                        System.out.println("**Linked " +linkedModule.GetFileName() +" not a valid module**" +newline);
                    }
                }
                in.close();
            }
        }
        catch (IOException e) {
            // An error after mFileValid was set to true for the first file leaves it true.
            System.err.println("IO exception");
        }
    }



//=============================================
//	Start Download
//=============================================

//	Called from actionPerformed if a file has been
//	validated and a start button has been pressed

    void StartDownload(ModuleInfo iModule) {

        // Set before any packet goes out so Start presses during the start delay are ignored.
        mDownloadInProgress = true;
        // Marks this module done before its blocks are sent; SendNextBlock reads the partner's
        // flag to pick between chaining and finishing.
        iModule.SetDownloadPerfomed(true);
        Date today = new Date();
        DateFormat formatter = DateFormat.getTimeInstance( DateFormat.SHORT, new Locale("en","US"));

        if (iModule.GetLinkedModule() == null) {
            mLog.append( formatter.format(today) +": Initiate Download - " +iModule.GetDevName() +newline );
            mLog.append( "Device resetting, load will commence in " +iModule.GetStartDelay() +" seconds..." +newline );
        } else {
            // The partner's flag tells the first half of a pair from the second.
            if ( !iModule.GetLinkedModule().WasAlreadyDownloaded() ) {
                mLog.append( "This " +iModule.GetDevName() +" module requires two downloads, please do not disconnect until" +newline );
                mLog.append( "both are completed." +newline );
                mLog.append( formatter.format(today) +": Initiate first download - " +iModule.GetDevName() +newline );
            } else {
                mLog.append( formatter.format(today) +": Initiate second download - " +iModule.GetDevName() +newline );
            }
            mLog.append( "File " +iModule.GetFileName() +": v" +iModule.GetFullVersionString() +newline );
            mLog.append( "Device resetting, load will commence in " +iModule.GetStartDelay() +" seconds..." +newline );
        }

		// The module-info packet carries the device type and the file's version bytes, telling the
		// device to reset before blocks arrive.
		ArtnetMessage msg = new ArtnetMessage( ArtnetMessage.kArtnetOpModuleInfo, iModule.GetDevType(), iModule.GetVersionArray() );

        Send(msg.mBuffer, msg.mSize);

        try {
            // The file is reopened from the start, so the skipped header record is sent as well.
            mReader = new BufferedReader( new FileReader ( iModule.GetFileName() ) );

            mDloadCount = 0;

        } catch (IOException e) {
            System.err.println( "StartDownload: IO exception");
            mDownloadInProgress = false;	// No blocks follow
            return;
        }

        mDownloadingModule = iModule;
        // For example, a start delay of 5 seconds gives a first tick after 5000 ms.
        mStartTimer.setInitialDelay( 1000*iModule.GetStartDelay() );	// Change timer interval to module-dependent value
        // restart applies the new initial delay; later ticks come from mBlockTimer.
        mStartTimer.restart();		// Then start timer
    }


//=============================================
//	Send Next Block
//=============================================

    void SendNextBlock() {

        boolean done = false;

        // Every block is a fresh download packet with its own sequence number and the same 24-byte
        // header as the info packet.
        ArtnetMessage msg = new ArtnetMessage( ArtnetMessage.kArtnetOpModuleDload, mDownloadingModule.GetDevType(), mDownloadingModule.GetVersionArray() );

        try {
            int length = 0;

            mDloadCount++;
            boolean full = false;

            // Whole records are added until the next one would not fit or the file's end record is
            // reached.
            while ( !done && !full ) {
                // reset can return here only if the record read next is no longer than the
                // 256-character read-ahead limit.
                mReader.mark( 256 ); 	// Max line length, no null char at end
                String record = mReader.readLine();
                if ( record == null ) {	// File ended before an S7 record
                    mLog.append( "**" +mDownloadingModule.GetFileName() +" has no S7 record**" +newline );
                    done = true;
                    break;
                }
                int recLength = record.length();
                // Records go in without line endings while the total stays under 1024; with
                // 44-character records, 23 fit (1012) and the 24th would reach 1056.
                if ( length + recLength < ArtnetMessage.kDataSize) {
                    length += recLength;
                    msg.Add( record );
                    // An S7 record marks the end of the file, so no further block is scheduled.
                    if ( record.startsWith("S7")) { // Final address record
                        done = true;
                    }
                } else {
                    full = true;
                    // Rewinds to the mark so this record opens the next block instead of being
                    // lost.
                    mReader.reset();	// Record goes into the next block
                }
            }
            // The packet is sent even when the file ended without an S7 record and nothing was
            // added.
            Send(msg.mBuffer, msg.mSize);
        } catch (IOException e) {
            System.err.println( "SendNextBlock:  IO exception");
        }
        if ( !done ) { 	// Process another block
            // Schedules the next block 50 ms later through actionPerformed.
            mBlockTimer.restart();
        }
        else { 	// Finished, close file
            Date today = new Date();
            DateFormat formatter = DateFormat.getTimeInstance( DateFormat.SHORT, new Locale("en","US"));

            try {
                mReader.close();
            } catch (IOException e) {
                System.err.println( "SendNextBlock: error closing file");
            }

            // If the partner is still pending it is started at once; StartDownload then logs it as
            // the second download.
            ModuleInfo linkedModule = mDownloadingModule.GetLinkedModule();
            if (linkedModule != null) {
                if (!linkedModule.WasAlreadyDownloaded()) {
                    mLog.append( formatter.format(today) +": First download completed - " +mDloadCount +" blocks" +newline );
                    StartDownload( linkedModule );
                }
                else {
                    mLog.append( formatter.format(today) +": Final download completed - " +mDloadCount +" blocks" +newline );
                    mLog.append( "Truss box module download finished, you may disconnect." +newline);
                    // Only the end of a pair's second file, or of a single file, clears the
                    // in-progress flag.
                    mDownloadInProgress = false;
                }
            }
            else {
                mLog.append( formatter.format(today) +": Download completed - " +mDloadCount +" blocks" +newline );
                mDownloadInProgress = false;
            }
        }
    }


//=============================================
//	Send
//=============================================

    public static void Send(byte[] iMsg, int iSize) {

        try {
            // Broadcasts to mBroadcastAddress on port 6454; a dotted address is parsed without a
            // name lookup.
            DatagramPacket packet = new DatagramPacket( iMsg, iSize, InetAddress.getByName(mBroadcastAddress),  ArtnetMessage.kArtnetPort);
            mSocket.send( packet );
        } catch (UnknownHostException e) {
            System.out.println("Send: unknown host" );
        } catch (IOException e) {
            System.out.println("Send: i/o exception");
        }

    }


//=============================================
//	Main
//=============================================

    public static void main(String[] args) {
        // The constructor builds the window, reads the config and opens the socket; Swing events
        // drive everything after that.
        new S400Loader();
    }

}
