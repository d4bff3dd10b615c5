/*
 * Checks that DeviceMessengerUnity turns Unity's text codes into robot packets and passes the
 * robot's answers back to Unity. Each test starts from a freshly launched activity and a started
 * StandInRobot placed under DeviceMessengerUnity's control. Assertions then read the raw packets
 * the robot recorded and the messages gathered in UnityPlayer.MESSAGES, using idleUntil to wait
 * for asynchronous replies.
 */
package sellaro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sellaro.host.UnityHost.idleUntil;
import static sellaro.host.UnityHost.unityGot;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;


import sellaro.host.UnityHost;
import valvitra.robot.base.RobotProvider;
import valvitra.robot.base.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class DeviceMessengerUnityTest
{
    private ENDCamActivity activity;
    private StandInRobot robot;

    @Before
    public void connect()
    {
        activity = UnityHost.launch();
        robot = new StandInRobot(UnityHost.ROBOT_ADDRESS);
        robot.start();
        DeviceMessengerUnity.control(robot.robot);
    }

    /** Device id x 256 + command id, then the DATA bytes of the n-th packet the robot got. */
    private int[] sent(int n)
    {
        byte[] packet = robot.received.get(n);
        // A packet has six header bytes, then the data, then one trailing byte. Slot 0 holds the
        // id and each data byte gets one slot, so an 8-byte packet gives two values.
        int[] values = new int[packet.length - 6];
        // Bytes 2 and 3 are the device and command ids, so device 2 with command 0x03 gives 0x203.
        values[0] = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        for (int i = 6; i < packet.length - 1; i++)
            values[i - 5] = packet[i] & 0xFF;
        return values;
    }

    private boolean unityGotResponse(String message)
    {
        return unityGot("Sphero", "SpheroResponse", message);
    }

    @Test
    public void controlConnectsUntilTheRobotsStreamEnds() throws Exception
    {
        // Unity is told CONNECTING first and CONNECT_SUCCESS later, and the connected flag then
        // reads 1.
        assertTrue(idleUntil(() -> unityGotResponse("65535^0|CONNECT_SUCCESS")));
        assertEquals("65535^0|CONNECTING", UnityPlayer.MESSAGES.get(0)[2]);
        assertEquals(1, DeviceMessengerUnity.isRobotConnected());

        robot.switchOff();
        assertTrue(idleUntil(() -> unityGotResponse("65535^0|DISCONNECTED")));
        assertEquals(0, DeviceMessengerUnity.isRobotConnected());
        DeviceMessengerUnity.postMessage("PI", "", 0);
        DeviceMessengerUnity.postMacro("M", new byte[] {1});
        // The pause gives any wrongly sent packet time to reach the robot before the count is
        // checked.
        Thread.sleep(100);
        assertEquals(0, robot.received.size());
    }

    @Test
    public void everyUnityCodeSendsItsCommandAndTheAnswerReachesUnity()
    {
        String[][] codes = {
            {"A", ""}, {"BL", ""}, {"BO", ""}, {"C", "300"}, {"L", "1"}, {"M", ""}, {"PI", ""},
            {"PO", ""}, {"RA", "1|128|2|64"}, {"RG", "255|0|128"}, {"RO", "270|0.5|true"},
            {"RR", "0.5"}, {"SA", "3|ab"}, {"SL", "60|3"}, {"ST", "true"}, {"V", ""}};
        // Parallel to codes. For example, RO 270|0.5|true gives heading 270 = 0x010E as 1, 14,
        // then velocity 127 and stop 1; C 300 gives 300 = 0x12C as 1, 44.
        int[][] packets = {
            {0x255}, {0x011}, {0x030}, {0x201, 1, 44}, {0x221, 255}, {0x104}, {0x001},
            {0x020}, {0x233, 1, 128, 2, 64}, {0x220, 255, 0, 128}, {0x230, 1, 14, 127, 1},
            {0x203, 127}, {0x251, 3, 97, 98}, {0x022, 0, 60, 3}, {0x202, 1}, {0x002}};
        for (int i = 0; i < codes.length; i++)
        {
            DeviceMessengerUnity.postMessage(codes[i][0], codes[i][1], 0);
            // Unity's answer starts with the id in decimal, so 0x230 appears as 560^0|. Only the
            // versioning code carries data after the bar.
            String answer = packets[i][0] + "^0|" + (codes[i][0].equals("V") ? "1|2|3|1|20|4|5|6" : "");
            assertTrue(codes[i][0], idleUntil(() -> unityGotResponse(answer)));
            // sent(i) assumes each code produced exactly one packet, in posting order.
            assertArrayEquals(codes[i][0], packets[i], sent(i));
        }

        for (String[] tooFew : new String[][] {{"RA", "1|2|3"}, {"RG", "1|2"}, {"RO", "1|2"}, {"SA", "1"}, {"SL", "1"}})
            DeviceMessengerUnity.postMessage(tooFew[0], tooFew[1], 0);
        DeviceMessengerUnity.postMessage("ST", "no", 0);
        // Only the ST packet arrives, carrying 0 because no is not true. This shows every short
        // argument list was dropped without sending.
        assertTrue(idleUntil(() -> robot.received.size() == codes.length + 1));
        assertArrayEquals(new int[] {0x202, 0}, sent(codes.length));
    }

    @Test
    public void postMacroSavesTheTemporaryMacroThenRunsIt()
    {
        DeviceMessengerUnity.postMacro("M", new byte[] {5, 6, 7});
        // Only the run's answer, 0x250, is awaited. The save, with flags 0, must still reach the
        // robot first.
        assertTrue(idleUntil(() -> unityGotResponse(0x250 + "^0|")));
        assertEquals(2, robot.received.size());
        assertArrayEquals(new int[] {0x251, 0, 5, 6, 7}, sent(0));
        assertArrayEquals(new int[] {0x250, 0xFF}, sent(1));
    }

    @Test
    public void diagnosticsReachUnityAndAreOfferedByEmail()
    {
        DeviceMessengerUnity.postMessage("D", "", 0);
        assertTrue(idleUntil(() -> unityGot("Sphero", "SpheroResponseAsync", "2^0|" + StandInRobot.DIAGNOSTICS_REPORT)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The subject ends with this device's Bluetooth adapter address and the body carries the
        // report, both URI-encoded.
        String address = RobotProvider.getDefaultProvider().getBluetoothAdapter().getAddress();
        assertEquals("mailto:diagnostics@vendor.example?subject=" + Uri.encode("Sphero Diagnostic:" + address)
                + "&body=" + Uri.encode(StandInRobot.DIAGNOSTICS_REPORT), email.getData().toString());

        // With activity checking on, starting an intent that nothing handles fails, so the second
        // diagnostics request shows the no-email toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        DeviceMessengerUnity.postMessage("D", "", 0);
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("There are no email clients installed to send diagnostics.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manModelIsManufacturerAndModel()
    {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Rollbot 2");
        // Manufacturer and model are joined by a single bar.
        assertEquals("Acme|Rollbot 2", DeviceMessengerUnity.getManModel());
    }
}
