/*
 * Runs firmware checks, downloads and uploads against a local FirmwareServer holding two images,
 * with a started StandInRobot as the target. DownloadManager and UploadManager are singletons
 * shared by every test. For that reason the server URL is set through a system property before
 * each run, and @After puts ENDFirmwareListener back as the download listener. Results are read
 * from the FirmwareWatcher messages in UnityPlayer.MESSAGES, from the recorder listener, or from
 * the packets the robot received.
 */
package sellaro.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sellaro.host.UnityHost.idleUntil;
import static sellaro.host.UnityHost.unityGot;

import android.os.Looper;
import android.os.Parcel;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sellaro.activity.DeviceMessengerUnity;
import sellaro.host.FirmwareServer;
import sellaro.host.UnityHost;
import valvitra.firmware.update.DownloadManager;
import valvitra.firmware.update.FirmwareUpdate;
import valvitra.firmware.update.UploadManager;
import valvitra.robot.base.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class ENDFirmwareListenerTest
{
    /**
     * Version string for the string-based check; against the server's images it reports an update,
     * 1.
     */
    private static final String ROBOT_VERSIONS = "1.2|1.2|6|4|3|1|5|2";
    /**
     * 3000 bytes, uploaded as three page commands. The i % 251 fill gives neighbouring pages
     * different bytes, so a misordered page fails the comparison.
     */
    private final byte[] image = new byte[3000];
    private FirmwareServer server;
    private StandInRobot robot;
    private final List<Object> heard = new ArrayList<Object>();

    /** Records what DownloadManager reports, in place of ENDFirmwareListener. */
    private final DownloadManager.DownloadManagerListener recorder = new DownloadManager.DownloadManagerListener()
    {
        public void finishedVersionListDownload(ArrayList<FirmwareUpdate> updates)
        {
            heard.add(updates);
        }

        public void finishedCheckingCurrentVersion(boolean updateAvailable, double current, double update)
        {
            // Only the flag is kept; both version numbers are dropped.
            heard.add(updateAvailable);
        }

        public void finishedFirmwareDownload(FirmwareUpdate update)
        {
            heard.add(update);
        }
    };

    @Before
    public void start() throws Exception
    {
        for (int i = 0; i < image.length; i++)
            image[i] = (byte)(i % 251);
        UnityHost.launch();
        // Ids 7 and 8 hold versions 1.47 and 2.01. Image 8's date string cannot be parsed, which
        // the parcel check later relies on.
        server = new FirmwareServer(
                new FirmwareServer.Image(7, 1.47, 2, "Main 1.47", "10-02-2026 09:30", "Steadier", image),
                new FirmwareServer.Image(8, 2.01, 3, "Main 2.01", "late November", "Model 3", new byte[] {1, 2}));
        // This must be set before any check or download, since it is how DownloadManager is
        // pointed at the local server.
        System.setProperty(DownloadManager.SERVER_URL_PROPERTY, server.url());
        robot = new StandInRobot(UnityHost.ROBOT_ADDRESS);
        robot.start();
        DeviceMessengerUnity.control(robot.robot);
    }

    @After
    public void stop()
    {
        // The manager singleton outlives the test, so a swapped listener would leak into the next
        // one.
        DownloadManager.getInstance().setDownloadManagerListener(ENDFirmwareListener.getInstance());
        server.stop();
    }

    private static String[] lastToUnity()
    {
        // Each entry is object, method and message, as passed to Unity.
        return UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
    }

    private static boolean watcherGot(String method, String message)
    {
        return unityGot("FirmwareWatcher", method, message);
    }

    private List<Integer> sentCommands()
    {
        List<Integer> commands = new ArrayList<Integer>();
        // Iterates a copy, since the robot's thread may still be appending packets.
        for (byte[] packet : new ArrayList<byte[]>(robot.received))
            commands.add(((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
        return commands;
    }

    @Test
    public void checkFromUnitysVersionsTellsWhetherTheServerHasANewerOne()
    {
        DownloadManager manager = DownloadManager.getInstance();
        manager.checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, ROBOT_VERSIONS);
        // The string-based check answers synchronously, so the last message is read without
        // idling.
        assertArrayEquals(new String[] {"FirmwareWatcher", "CheckComplete", "1"}, lastToUnity());
        // Raising the first two fields to 1.5, or the last field to 9, both remove the update.
        manager.checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, "1.5|1.5|6|4|3|1|5|2");
        assertArrayEquals(new String[] {"FirmwareWatcher", "CheckComplete", "0"}, lastToUnity());
        manager.checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, "1.2|1.2|6|4|3|1|5|9");
        assertArrayEquals(new String[] {"FirmwareWatcher", "CheckComplete", "0"}, lastToUnity());
    }

    @Test
    public void checkFromTheRobotAsksItsVersionsFirst()
    {
        DownloadManager.getInstance().checkForFirmwareUpdate(robot.robot, "3.1");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", "1")));
        // The robot path sends only the versioning command, 0x0002, before reporting.
        assertEquals(Arrays.asList(0x0002), sentCommands());
    }

    @Test
    public void aFailedOrMissingVersioningAnswerGivesNoUpdateAndTheNextCheckJudgesByItsOwn()
    {
        DownloadManager manager = DownloadManager.getInstance();
        // Making the robot fail command 0x0002 gives no update rather than an error.
        robot.failing = 0x0002;
        manager.checkForFirmwareUpdate(robot.robot, "1.0");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", "0")));

        robot.failing = -1;
        // Clearing first makes the awaited CheckComplete this check's own. Its value must now be
        // 1, so the earlier failure left nothing stale.
        UnityPlayer.MESSAGES.clear();
        manager.checkForFirmwareUpdate(robot.robot, "1.0");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", null)));
        assertArrayEquals(new String[] {"FirmwareWatcher", "CheckComplete", "1"}, lastToUnity());

        robot.failing = 0x0002;
        UnityPlayer.MESSAGES.clear();
        manager.checkForFirmwareUpdate(robot.robot, "1.0");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", "0")));
        // Right after another failure, the string path still judges only by its own argument.
        manager.checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, ROBOT_VERSIONS);
        assertArrayEquals(new String[] {"FirmwareWatcher", "CheckComplete", "1"}, lastToUnity());

        // A robot that never answers ends the check with no update once the wait runs out.
        robot.silent = true;
        UnityPlayer.MESSAGES.clear();
        manager.checkForFirmwareUpdate(robot.robot, "1.0");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", "0")));
    }

    @Test
    public void versionListAndTheAsyncDownloadsReachTheListener()
    {
        DownloadManager manager = DownloadManager.getInstance();
        // Replaces ENDFirmwareListener, so callbacks land in heard instead of reaching Unity.
        manager.setDownloadManagerListener(recorder);
        manager.downloadVersionList();
        assertTrue(idleUntil(() -> heard.size() == 1));
        @SuppressWarnings("unchecked")
        List<FirmwareUpdate> updates = (List<FirmwareUpdate>) heard.get(0);
        // The list keeps the server's order: image 7, then image 8.
        assertEquals(2, updates.size());
        assertEquals("Main 2.01", updates.get(1).getName());
        assertEquals(2.01, updates.get(1).getVersionNumber(), 0);

        // Downloads run asynchronously and deliver their bytes through finishedFirmwareDownload.
        manager.downloadVersion(updates.get(1));
        assertTrue(idleUntil(() -> heard.size() == 2));
        assertArrayEquals(new byte[] {1, 2}, ((FirmwareUpdate) heard.get(1)).getData());

        // The image without a readable date still parcels; a path the server doesn't have downloads nothing.
        Parcel parcel = Parcel.obtain();
        updates.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new byte[] {1, 2}, FirmwareUpdate.CREATOR.createFromParcel(parcel).getData());
        updates.get(1).setPath(server.url() + "firmware/9.bin");
        manager.downloadVersion(updates.get(1));
        assertTrue(idleUntil(() -> heard.size() == 3));
        // A file the server lacks is reported as a null update.
        assertEquals(null, heard.get(2));

        // The check adds its flag at index 3 and the download adds the image at index 4, hence the
        // wait for five entries.
        manager.checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, ROBOT_VERSIONS);
        manager.downloadCurrentUpdate();
        assertTrue(idleUntil(() -> heard.size() == 5));
        assertArrayEquals(image, ((FirmwareUpdate) heard.get(4)).getData());
    }

    @Test
    public void downloadThenUploadSendsEveryPageInOrder() throws Exception
    {
        DownloadManager.getInstance().checkForFirmwareUpdate(UnityHost.ROBOT_ADDRESS, ROBOT_VERSIONS);
        UnityPlayer.MESSAGES.clear();
        // Through ENDFirmwareListener, a finished download goes straight on to the upload.
        ENDFirmwareListener.getInstance().downloadCurrentUpdate();
        assertTrue(idleUntil(() -> watcherGot("UpdateFinished", null)));

        List<String> watched = new ArrayList<String>();
        for (String[] sent : UnityPlayer.MESSAGES)
            if (sent[0].equals("FirmwareWatcher"))
                watched.add(sent[1] + (sent[1].startsWith("Upload") && !sent[1].equals("UploadComplete") ? " " + sent[2] : ""));
        // Progress rises by one third per page, written as Java float strings.
        assertEquals(Arrays.asList("DownloadComplete", "UploadStart 0.0", "UploadProgress 0.33333334",
                "UploadProgress 0.6666667", "UploadProgress 1.0", "UploadComplete", "UpdateFinished"), watched);
        assertTrue(watcherGot("DownloadComplete", "1.47"));

        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        // Packets with bytes 1 and 3 at indexes 2 and 3 are page commands. Their page number at
        // index 8 starts at 10 and rises by one, and the page bytes run from index 9 up to, but
        // not including, the final byte.
        int page = 10;
        for (byte[] packet : robot.received)
            if (packet[2] == 1 && packet[3] == 3)
            {
                assertEquals(page++, packet[8]);
                pages.write(packet, 9, packet.length - 10);
            }
        assertArrayEquals(image, pages.toByteArray());
        assertEquals(Arrays.asList(0x0030, 0x0102, 0x0103, 0x0103, 0x0103, 0x0104), sentCommands());
    }

    @Test
    public void forceUpdatesARobotThatHasTheNewestVersion()
    {
        // Bytes 3 and 4 make the main application version 2.0, newer than the 1.47 image, so the
        // check reports 0. forceUpdate still downloads and uploads 1.47.
        robot.versions = new byte[] {1, 2, 3, 2, 0, 4, 5, 6};
        DownloadManager.getInstance().checkForFirmwareUpdate(robot.robot, "3.1");
        assertTrue(idleUntil(() -> watcherGot("CheckComplete", "0")));
        ENDFirmwareListener.getInstance().forceUpdate();
        assertTrue(idleUntil(() -> watcherGot("UpdateFinished", null)));
        assertTrue(watcherGot("DownloadComplete", "1.47"));
    }

    @Test
    public void failuresEndTheUpdateWithTheirCode()
    {
        // Each failure reaches Unity as UpdateFailed with its code: 101 for no robot, 103 for an
        // update without data.
        UploadManager uploads = UploadManager.getInstance();
        FirmwareUpdate update = new FirmwareUpdate();
        update.addData(image);
        uploads.startUpload(null, update);
        assertArrayEquals(new String[] {"FirmwareWatcher", "UpdateFailed", "101"}, lastToUnity());
        uploads.startUpload(robot.robot, new FirmwareUpdate());
        assertArrayEquals(new String[] {"FirmwareWatcher", "UpdateFailed", "103"}, lastToUnity());

        // With page commands failing, the upload gives up with 104 after three attempts at the
        // page.
        robot.failing = 0x0103;
        uploads.startUpload(robot.robot, update);
        assertTrue(idleUntil(() -> watcherGot("UpdateFailed", "104")));
        assertEquals(3, sentCommands().stream().filter(command -> command == 0x0103).count());

        robot.received.clear();
        // A silent robot takes the first packet but never answers. Advancing the looper 3000 ms
        // then lets the timeout end the update with 105.
        robot.silent = true;
        uploads.startUpload(robot.robot, update);
        assertTrue(idleUntil(() -> robot.received.size() == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(watcherGot("UpdateFailed", "105"));

        robot.received.clear();
        robot.silent = false;
        UnityPlayer.MESSAGES.clear();
        uploads.startUpload(robot.robot, update);
        // Waits until the 0x0030 answer has reached Unity, so the abort comes after the upload has
        // begun.
        assertTrue(idleUntil(() -> unityGot("Sphero", "SpheroResponse", 0x0030 + "^0|")));
        uploads.abortUpdate();
        assertTrue(watcherGot("UpdateFailed", "106"));
        // Idling past twice the reflash delay shows the abort left no pending timeout and sent
        // nothing after 0x0030.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UploadManager.BEGIN_REFLASH_DELAY * 2));
        assertFalse(watcherGot("UpdateFailed", "105"));
        assertEquals(Arrays.asList(0x0030), sentCommands());
    }
}
