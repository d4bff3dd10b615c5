/*
 * Stand-in for the robot, a device that is not rebuilt here. Under Robolectric it sits at the far
 * end of the robot's Bluetooth socket once RobotProvider.control has opened it, reads each command
 * packet, keeps it, and answers as the robot would: code 0 with the data its response reads (its
 * versions for Versioning, nothing for most), the checksum error code for a packet whose checksum
 * is wrong, and for Level1Diagnostics also the diagnostics async packet with a report text. It sits
 * in the robot link's package to reach the socket without new public members.
 */
package valvitra.robot.base;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInRobot extends Thread
{
    public static final int CODE_OK = 0;
    public static final int CODE_GENERAL_ERROR = 1;
    public static final int CODE_CHECKSUM_ERROR = 2;
    public static final String DIAGNOSTICS_REPORT = "Level 1 diagnostics: motors ok, battery 7.9V";

    public final Robot robot;
    /** Every packet it was sent, whole, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Record, model, hardware, main app version, main app revision, bootloader, orbBasic, overlay. */
    public volatile byte[] versions = {1, 2, 3, 1, 20, 4, 5, 6};
    /** Commands with this device id x 256 + command id are answered with a general error. */
    public volatile int failing = -1;
    /** A silent robot reads and keeps packets but answers none. */
    public volatile boolean silent = false;
    private volatile OutputStream out;

    public StandInRobot(String address)
    {
        super("Stand-in robot " + address);
        setDaemon(true);
        robot = new Robot(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Override
    public void run()
    {
        try
        {
            while (robot.socket == null)
                Thread.sleep(2);
            ShadowBluetoothSocket socket = Shadows.shadowOf(robot.socket);
            DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
            out = socket.getInputStreamFeeder();
            while (true)
                answer(in, out);
        }
        catch (IOException | InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Ends the robot's stream, as a robot that is switched off does. */
    public void switchOff() throws IOException
    {
        silent = true;
        out.close();
    }

    /** Reads "FF FF DID CID SEQ DLEN [len-high len-low] DATA CHK" and answers it. */
    private void answer(DataInputStream in, OutputStream out) throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int first = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        if (first != 0xFF || second != 0xFF)
            return;
        byte[] header = new byte[4];
        in.readFully(header);
        int length = header[3] & 0xFF;
        byte[] longLength = new byte[0];
        if (length == 0xFF)
        {
            longLength = new byte[2];
            in.readFully(longLength);
            length = ((longLength[0] & 0xFF) << 8) | (longLength[1] & 0xFF);
        }
        byte[] rest = new byte[length];
        in.readFully(rest);
        packet.write(0xFF);
        packet.write(0xFF);
        packet.write(header);
        packet.write(longLength);
        packet.write(rest);
        byte[] whole = packet.toByteArray();
        received.add(whole);
        if (silent)
            return;

        int command = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
        byte sequence = header[2];
        if (DeviceCommand.checksum(whole, 2, whole.length - 1) != whole[whole.length - 1])
            send(out, new byte[] {(byte)0xFF, (byte)0xFF, CODE_CHECKSUM_ERROR, sequence}, new byte[0]);
        else if (command == failing)
            send(out, new byte[] {(byte)0xFF, (byte)0xFF, CODE_GENERAL_ERROR, sequence}, new byte[0]);
        else if (command == 0x0002)
            send(out, new byte[] {(byte)0xFF, (byte)0xFF, CODE_OK, sequence}, versions);
        else
        {
            send(out, new byte[] {(byte)0xFF, (byte)0xFF, CODE_OK, sequence}, new byte[0]);
            if (command == 0x0040)
            {
                byte[] report = DIAGNOSTICS_REPORT.getBytes(StandardCharsets.US_ASCII);
                int asyncLength = report.length + 1;
                send(out, new byte[] {(byte)0xFF, (byte)0xFE, 2, (byte)(asyncLength >> 8)}, report);
            }
        }
    }

    /**
     * Sends the start, then the length byte (data length + 1), the data and the checksum over
     * everything after the two start bytes.
     */
    private void send(OutputStream out, byte[] start, byte[] data) throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(start);
        packet.write(data.length + 1);
        packet.write(data);
        packet.write(0);
        byte[] whole = packet.toByteArray();
        whole[whole.length - 1] = DeviceCommand.checksum(whole, 2, whole.length - 1);
        out.write(whole);
        out.flush();
    }
}
