// Stand-in for an S400 hardware module, for machines without the device network. It listens on
// UDP 6454 (any address), reads the packets S400 Loader sends and reports what arrived; it
// neither resets nor flashes anything. Run from the project root: java stubs/DeviceStandIn.java

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class DeviceStandIn {

    static final int kHeaderSize = 24;    // ID 8, opcode 2, version 2, sequence 1, cue 1, device 2, version bytes 8

    public static void main(String[] args) throws IOException {
        DatagramSocket socket = new DatagramSocket(6454);
        byte[] buffer = new byte[1500];
        List<String> records = new ArrayList<>();
        int blocks = 0;
        boolean checksumsGood = true;
        System.out.println("Device stand-in listening on UDP 6454");

        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            byte[] data = packet.getData();
            int size = packet.getLength();
            if (size < kHeaderSize || !new String(data, 0, 8, "ISO-8859-1").equals("Art-Net\0"))
                continue;
            int opCode = Word(data, 8);
            int devType = Word(data, 14);
            String version = (data[16] & 0xFF) + "." + String.format("%02d", data[17] & 0xFF) + "." + (data[18] & 0xFF)
                    + " " + (data[20] & 0xFF) + "/" + (data[21] & 0xFF) + "/" + (2000 + (data[19] & 0xFF))
                    + " " + (data[22] & 0xFF) + ":" + String.format("%02d", data[23] & 0xFF);

            if (opCode == 0x0A1A) {    // Module Info: the device would reset now
                System.out.println("Module Info: device type " + devType + ", version " + version);
                records.clear();
                blocks = 0;
                checksumsGood = true;
            } else if (opCode == 0x0B1A) {    // Module Download
                blocks++;
                String payload = new String(data, kHeaderSize, size - kHeaderSize, "ISO-8859-1");
                boolean done = false;
                int pos = 0;
                while (pos + 4 <= payload.length()) {
                    int count = Integer.parseInt(payload.substring(pos + 2, pos + 4), 16);
                    String record = payload.substring(pos, Math.min(payload.length(), pos + 4 + 2 * count));
                    pos += record.length();
                    records.add(record);
                    checksumsGood &= ChecksumHolds(record);
                    done |= record.startsWith("S7");
                }
                if (done) {
                    String name = "received-" + devType + ".srec";
                    try (PrintWriter out = new PrintWriter(name)) {
                        for (String r : records)
                            out.println(r);
                    }
                    System.out.println("Download finished: device type " + devType + ", " + blocks + " blocks, "
                            + records.size() + " records, checksums " + (checksumsGood ? "all good" : "BAD")
                            + ", written to " + name);
                }
            }
        }
    }

    static int Word(byte[] iData, int iOffset) {
        return ((iData[iOffset] & 0xFF) << 8) | (iData[iOffset + 1] & 0xFF);
    }

    // The bytes from the count field to the checksum add up to 0xFF in their low byte.
    static boolean ChecksumHolds(String iRecord) {
        if (iRecord.length() % 2 != 0 || iRecord.length() < 6)
            return false;
        int sum = 0;
        for (int i = 2; i < iRecord.length(); i += 2)
            sum += Integer.parseInt(iRecord.substring(i, i + 2), 16);
        return (sum & 0xFF) == 0xFF;
    }
}
