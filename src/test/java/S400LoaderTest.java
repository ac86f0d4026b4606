import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs S400Loader as main builds it, from the project root so that it reads the shipped
// config.txt (Controller, the TrussBox pair, Dimmer), and receives its packets on UDP 6454.
public class S400LoaderTest {

    static S400Loader sLoader;
    static DatagramSocket sDevice;

    @BeforeClass
    public static void StartLoader() throws Exception {
        // Bound before the loader starts so that no packet sent to the loopback broadcast is
        // missed; this fails if anything else holds the port.
        sDevice = new DatagramSocket(ArtnetMessage.kArtnetPort);
        sLoader = Open();
    }

    // Runs main and returns the window it opens.
    static S400Loader Open() throws Exception {
        // main runs on its own thread because it waits on the interface dialog; join(100)
        // re-checks for that dialog every 100 ms.
        Thread main = new Thread(() -> S400Loader.main(new String[0]));
        main.start();
        while (main.isAlive()) {    // Answer the interface dialog, if it shows, with the loopback entry
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    SwingUtilities.invokeAndWait(() -> ChooseLoopback((JDialog) w));
            main.join(100);
        }
        S400Loader opened = null;
        // Skips the shared window, so a second Open returns the loader it just started.
        for (Frame f : Frame.getFrames())
            if (f instanceof S400Loader && f != sLoader)
                opened = (S400Loader) f;
        return opened;
    }

    static void ChooseLoopback(JDialog iDialog) {
        JComboBox<?> box = Find(iDialog, JComboBox.class, null);
        for (int i = 0; i < box.getItemCount(); i++)
            if (box.getItemAt(i).toString().contains("(127.0.0.1)")) {
                box.setSelectedIndex(i);
                Find(iDialog, JButton.class, "OK").doClick();
                return;
            }
        throw new AssertionError("no loopback entry in " + iDialog);
    }

    static <T extends Component> T Find(Container iParent, Class<T> iType, String iText) {
        for (Component c : iParent.getComponents()) {
            // A non-null iText casts to JButton, so text matching works only with iType JButton.
            if (iType.isInstance(c) && (iText == null || iText.equals(((JButton) c).getText())))
                return iType.cast(c);
            if (c instanceof Container) {
                T found = Find((Container) c, iType, iText);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void Select(int iEntry) throws Exception {
        SwingUtilities.invokeAndWait(() -> sLoader.mFileChoice.setSelectedIndex(iEntry));
    }

    static void PressStart() throws Exception {
        // Guards against sending to a real network; the message shows the address actually used.
        assertTrue(S400Loader.mBroadcastAddress, S400Loader.mBroadcastAddress.startsWith("127."));
        SwingUtilities.invokeAndWait(() -> sLoader.mStartButton.doClick());
    }

    // Packets received until iFiles S7 records have come, or nothing comes for iWait ms.
    static List<byte[]> Receive(int iFiles, int iWait) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        // The timeout applies to each receive, so every packet restarts the wait.
        sDevice.setSoTimeout(iWait);
        try {
            while (iFiles > 0) {
                DatagramPacket p = new DatagramPacket(new byte[ArtnetMessage.kBufferSize], ArtnetMessage.kBufferSize);
                sDevice.receive(p);
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                packets.add(data);
                // Each file ends with one S7 record, so counting them counts finished files.
                if (Payload(data).contains("S7"))
                    iFiles--;
            }
        } catch (SocketTimeoutException e) {
        }
        SwingUtilities.invokeAndWait(() -> { });    // Let the last block's handler finish
        return packets;
    }

    static int OpCode(byte[] iPacket) { return ((iPacket[8] & 0xFF) << 8) | (iPacket[9] & 0xFF); }

    static int DevType(byte[] iPacket) { return ((iPacket[14] & 0xFF) << 8) | (iPacket[15] & 0xFF); }

    static String Payload(byte[] iPacket) { return new String(iPacket, 24, iPacket.length - 24); }

    // Checks one module's packets from iFrom: a Module Info packet, then Module Download packets
    // carrying the file's records in order, up to the S7 record. Returns the index after them.
    static int CheckModule(List<byte[]> iPackets, int iFrom, int iDevType, String iFile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(iFile));
        byte[] version = new byte[8];
        for (int i = 0; i < 8; i++)
            version[i] = (byte) Integer.parseInt(lines.get(1).substring(12 + 2 * i, 14 + 2 * i), 16);
        assertEquals(ArtnetMessage.kArtnetOpModuleInfo, OpCode(iPackets.get(iFrom)));
        StringBuilder records = new StringBuilder();
        int i = iFrom;
        do {
            byte[] p = iPackets.get(i++);
            assertEquals(iDevType, DevType(p));
            assertArrayEquals(version, Arrays.copyOfRange(p, 16, 24));
            // The first packet is Module Info and carries no records.
            if (i > iFrom + 1) {
                assertEquals(ArtnetMessage.kArtnetOpModuleDload, OpCode(p));
                records.append(Payload(p));
            }
        } while (!records.toString().contains("S7"));
        // Records must arrive verbatim and in file order, with no separators between them.
        assertEquals(String.join("", lines), records.toString());
        return i;
    }

    @Test
    public void StartListsEveryConfigEntry() {
        assertTrue(sLoader.isShowing());
        assertEquals(3, sLoader.mFileChoice.getItemCount());
        assertEquals("Controller", sLoader.mFileChoice.getItemAt(0));
        assertEquals("TrussBox", sLoader.mFileChoice.getItemAt(1));
        assertEquals("Dimmer", sLoader.mFileChoice.getItemAt(2));
    }

    @Test
    public void StartsWithAnEmptyListWhenConfigIsMissing() throws Exception {
        // target/ must exist; the finally block puts the file back even if Open fails.
        File config = new File("config.txt"), aside = new File("target/config.txt");
        assertTrue(config.renameTo(aside));
        S400Loader loader = null;
        try {
            loader = Open();
        } finally {
            assertTrue(aside.renameTo(config));
        }
        assertTrue(loader.isShowing());
        assertEquals(0, loader.mFileChoice.getItemCount());
        loader.dispose();
    }

    @Test
    public void InterfaceChoiceGivesBroadcastAddress() {
        assertEquals("127.0.255.255", S400Loader.mBroadcastAddress);
    }

    @Test
    public void SelectingShowsDeviceAndVersion() throws Exception {
        Select(2);
        assertEquals(" Device:  Dimmer", sLoader.mDeviceTypeLabel.getText());
        assertEquals(" Version: 1.15  10/2/2026  8:00", sLoader.mVersionLabel.getText());
        Select(1);
        assertEquals(" Device:  TrussBox", sLoader.mDeviceTypeLabel.getText());
        assertEquals(" Version: 2.07", sLoader.mVersionLabel.getText());
    }

    @Test
    public void StartIsInertWhenAMarkerIsNotABCD() throws Exception {
        File bad = File.createTempFile("bad", ".srec");
        bad.deleteOnExit();
        List<String> lines = Files.readAllLines(Paths.get("stubs/controller.srec"));
        // A bad marker must stop the whole start: not even Module Info may be sent.
        lines.set(1, lines.get(1).replace("ABCD", "ABCE"));
        Files.write(bad.toPath(), lines);
        // entry[0] is the list index to select, entry[1] the mModules index whose file is swapped.
        for (int[] entry : new int[][] { { 0, 0 }, { 1, 2 } }) {    // A single module's file, a pair's partner file
            ModuleInfo module = sLoader.mModules[entry[1]];
            String file = module.GetFileName();
            module.SetFileName(bad.getPath());
            try {
                Select(entry[0]);
                PressStart();
                assertTrue(Receive(1, 500).isEmpty());
            } finally {
                // Tests share sLoader, so the real file name must come back for the tests that
                // follow.
                module.SetFileName(file);
            }
        }
    }

    @Test
    public void SingleModuleDownloadsItsRecords() throws Exception {
        Select(0);
        long start = System.currentTimeMillis();
        PressStart();
        PressStart();    // Ignored while the download runs
        List<byte[]> packets = Receive(1, 5000);
        assertTrue(System.currentTimeMillis() - start >= 1000);    // Start delay of 1 s
        // One Module Info packet plus two download blocks, as the log line reports.
        assertEquals(3, packets.size());
        assertEquals(3, CheckModule(packets, 0, 1, "stubs/controller.srec"));
        assertTrue(sLoader.mLog.getText().endsWith("Download completed - 2 blocks\n"));
    }

    @Test
    public void PairDownloadsBothFilesOnEveryStart() throws Exception {
        Select(1);
        // A second round shows that both files are sent again, not only on the first start.
        for (int round = 0; round < 2; round++) {
            PressStart();
            List<byte[]> packets = Receive(2, 5000);
            int next = CheckModule(packets, 0, 2, "stubs/trussbox-a.srec");
            // The partner's packets must run to the end of the list, so nothing else was sent.
            assertEquals(packets.size(), CheckModule(packets, next, 3, "stubs/trussbox-b.srec"));
            assertTrue(sLoader.mLog.getText().endsWith("Truss box module download finished, you may disconnect.\n"));
        }
    }

    @Test
    public void StartAfterAPairEntrySendsTheSelectedModule() throws Exception {
        // After the pair, only the Dimmer's device type 4 may be sent.
        Select(2);
        PressStart();
        List<byte[]> packets = Receive(1, 5000);
        assertEquals(packets.size(), CheckModule(packets, 0, 4, "stubs/dimmer.srec"));
    }
}
