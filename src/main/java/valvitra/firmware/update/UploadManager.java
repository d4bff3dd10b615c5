/*
 * Drives a firmware reflash of a connected robot as a chain of commands and responses, with timers
 * posted to the main looper. startUpload checks its inputs, registers the response listener and
 * sends JumpToBootloader. Each response then triggers the next step: a delayed BeginReflash, then
 * pages sent one at a time starting at page number 10, then JumpToMain. Every command restarts a
 * 3000 ms timeout that the next response cancels; if the timeout fires, the update is marked as
 * stopping and later responses are ignored. Progress and failures go to one UploadManagerListener,
 * and the single shared instance holds the state of one update.
 */
package valvitra.firmware.update;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayInputStream;

import valvitra.firmware.update.commands.BeginReflashCommand;
import valvitra.firmware.update.commands.HereIsPageCommand;
import valvitra.firmware.update.commands.IsPageBlankCommand;
import valvitra.firmware.update.responses.BeginReflashResponse;
import valvitra.firmware.update.responses.HereIsPageResponse;
import valvitra.firmware.update.responses.IsPageBlankResponse;
import valvitra.robot.base.DeviceMessenger;
import valvitra.robot.base.DeviceResponse;
import valvitra.robot.base.DeviceResponseFactory;
import valvitra.robot.base.JumpToBootloaderCommand;
import valvitra.robot.base.JumpToBootloaderResponse;
import valvitra.robot.base.JumpToMainCommand;
import valvitra.robot.base.JumpToMainResponse;
import valvitra.robot.base.Robot;

public class UploadManager
{
    public static final int ERROR_DISCONNECTED_OR_NULL_ROBOT = 101;
    public static final int ERROR_INVALID_UPDATE = 102;
    public static final int ERROR_UPDATE_DATA_MISSING = 103;
    public static final int ERROR_TOO_MANY_RETRIES = 104;
    public static final int ERROR_LOST_COMMUNICATION = 105;
    public static final int ERROR_UPDATE_ABORTED = 106;

    /**
     * Milliseconds to wait after the bootloader answers before BeginReflash is sent.
     */
    public static final int BEGIN_REFLASH_DELAY = 1000;
    /**
     * Bytes per page; the last page may be shorter.
     */
    public static final int DEFAULT_PAGE_SIZE = 1024;

    /** The page number of the first page to be sent */
    private static final int PAGE_NUMBER_OFFSET = 10;
    /**
     * Milliseconds a command may go unanswered before timeoutOccurred reports
     * ERROR_LOST_COMMUNICATION.
     */
    private static final int TIMEOUT_RESPONSE_TIME = 3000;
    /**
     * Reset to "" by startUpload, then set by checkGenericError, a timeout or the retry limit; an
     * unknown response code leaves it unchanged.
     */
    private String mCurrentErrorMessage;

    /**
     * Counts consecutive failed answers for the current page and is reset to 0 only when a page
     * succeeds and the next one is sent.
     */
    private int pageRetries;
    /** Total number of pages to be uploaded */
    private int mNumberOfPages;

    /** Time in which the update process started */
    private long mOverallStartTime;
    /** Time in which the data upload started */
    private long mUploadStartTime;

    private Robot mRobot;
    /**
     * The whole image; sendPage rewinds and skips into it for each page, so any page can be
     * re-read and resent.
     */
    private ByteArrayInputStream mData;

    /**
     * Counts JumpToMain sends after the last page: 1 for the first send, raised on each resend.
     */
    private int jumpToMainAppTries = 0;

    /**
     * Once true, onResponse drops every response; set by a timeout or by running out of page
     * retries.
     */
    private boolean stoppingUpdate;

    /**
     * JumpToMain responses are acted on only after this is set when the last page succeeds.
     */
    private boolean sentJumpToMainCommand = false;

    private FirmwareUpdate mUpdate;

    private UploadManagerListener mListener;

    /** Internal handler for delays between commands */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static UploadManager ourInstance;

    /** Fires when the robot has not answered for TIMEOUT_RESPONSE_TIME ms. */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run()
        {
            timeoutOccurred();
        }
    };

    public static UploadManager getInstance()
    {
        return ourInstance;
    }

    /**
     * Runs once when the class loads. It registers the three bootloader response classes under
     * device id 1, each with its command id, and then creates the shared instance.
     */
    static
    {
        /* device id of the bootloader */
        byte bootloaderId = 1;
        DeviceResponseFactory.register(
                bootloaderId, BeginReflashCommand.COMMAND_ID, BeginReflashResponse.class);
        DeviceResponseFactory.register(
                bootloaderId, HereIsPageCommand.COMMAND_ID, HereIsPageResponse.class);
        DeviceResponseFactory.register(
                bootloaderId, IsPageBlankCommand.COMMAND_ID, IsPageBlankResponse.class);
        ourInstance = new UploadManager();
    }

    private UploadManager(){}

    /**
     * Stops communicating with the robot and aborts the current update.
     *
     * @param shouldReportFailure Whether the listener is told that the update failed.
     */
    public void abortUpdate(boolean shouldReportFailure)
    {
        // Stops the listener so that later robot answers no longer drive the update.
        DeviceMessenger.getInstance()
                .removeResponseListener(mRobot, mDeviceResponseListener);

        // A null token clears every pending callback, including the timeout and a delayed
        // beginReflash.
        mHandler.removeCallbacksAndMessages(null);

        if (mListener != null && shouldReportFailure)
            mListener.updateFailed(ERROR_UPDATE_ABORTED);
    }

    /**
     * Stops communicating with the robot and aborts the current update.
     */
    public void abortUpdate()
    {
        abortUpdate(true);
    }

    public void setUploadManagerListener(UploadManagerListener listener)
    {
        mListener = listener;
    }

    public void startUpload(Robot _robot, FirmwareUpdate update)
    {
        // Per-update state is reset here, so a call after a failure starts clean.
        // mOverallStartTime feeds the duration passed to updateFinished.
        mOverallStartTime = System.currentTimeMillis();
        stoppingUpdate = false;
        pageRetries = 0;
        mCurrentErrorMessage = "";

        mRobot = _robot;

        // Input failures report a code and return before the listener is registered or any command
        // is sent.
        if(mRobot == null || !mRobot.isConnected())
        {
            if (mListener != null)
                mListener.updateFailed(ERROR_DISCONNECTED_OR_NULL_ROBOT);

            return;
        }

        mUpdate = update;

        if(mUpdate == null)
        {
            if (mListener != null)
                mListener.updateFailed(ERROR_INVALID_UPDATE);

            return;
        }

        mData = mUpdate.getDataStream();
        if (mData == null)
        {
            if (mListener != null)
                mListener.updateFailed(ERROR_UPDATE_DATA_MISSING);

            return;
        }

        // Rounds up so a partial final page counts. For example, 2500 bytes gives ceil(2500 /
        // 1024.0) = 3 pages, which are numbered 10, 11 and 12.
        mNumberOfPages = (int)Math.ceil(mData.available() / (double)DEFAULT_PAGE_SIZE);

        if (mListener != null)
            mListener.stagedFirmwareUpload(mNumberOfPages);

        // The listener is registered before the first command goes out, so the robot's answer can
        // reach it.
        DeviceMessenger.getInstance()
                .addResponseListener(mRobot, mDeviceResponseListener);

        JumpToBootloaderCommand.sendCommand(mRobot);
        awaitResponse();
    }

    /** Restarts the wait for the robot's answer to the command just sent. */
    private void awaitResponse()
    {
        // Removing the timeout first keeps only one pending, so the 3000 ms always counts from the
        // latest command.
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, TIMEOUT_RESPONSE_TIME);
    }

    private void sendPage(int pageIndex)
    {
        Log.d("Valvitra", String.format("Sending page: %d", pageIndex));
        // Page numbers start at PAGE_NUMBER_OFFSET. For page 12, (12 - 10) * 1024 = 2048.
        int offset = (pageIndex - PAGE_NUMBER_OFFSET) * DEFAULT_PAGE_SIZE;
        // reset returns the stream to its mark, which is the start of the buffer unless mark was
        // called. The read position therefore depends only on pageIndex.
        mData.reset();
        mData.skip(offset);

        // Caps the read at what is left. With 2500 bytes, page 12 reads the 452 bytes that remain
        // after skipping 2048.
        int bytesToRead = (mData.available() < DEFAULT_PAGE_SIZE) ?
                                mData.available() : DEFAULT_PAGE_SIZE;

        byte[] pageData = new byte[bytesToRead];
        mData.read(pageData, 0, bytesToRead);

        // The number goes into a single byte, the same number that HereIsPageResponse hands back
        // as getPageNumber.
        HereIsPageCommand.SendCommand(mRobot, (byte) pageIndex, pageData);
        awaitResponse();

        if (mListener != null)
            mListener.sentPage(pageIndex);
    }

    private void beginReflash()
    {
        if (mListener != null)
            mListener.beganUploadingFirmware();

        BeginReflashCommand.sendCommand(mRobot);
        awaitResponse();
    }

    private void jumpToMainApp()
    {
        JumpToMainCommand.sendCommand(mRobot);
        awaitResponse();
    }

    /**
     * Runs on the main looper when no response arrived in time. It stops the update by setting
     * stoppingUpdate and reports ERROR_LOST_COMMUNICATION.
     */
    private void timeoutOccurred()
    {
        stoppingUpdate = true;
        mCurrentErrorMessage = "Can't communicate with the robot.";

        if (mListener != null)
            mListener.updateFailed(ERROR_LOST_COMMUNICATION);
    }

    /**
     * Maps a response code to a message and returns true for any code other than 0. Code 0 clears
     * the message. Codes 1 to 8 and -1 set a fixed text.
     */
    private boolean checkGenericError(int responseCode)
    {
        boolean hasError = false;

        switch (responseCode) {
        case 0:
            mCurrentErrorMessage = "";
            break;
        case 1:
            hasError = true;
            mCurrentErrorMessage = "General error";
            break;
        case 2:
            hasError = true;
            mCurrentErrorMessage = "Checksum error";
            break;
        case 3:
            hasError = true;
            mCurrentErrorMessage = "Fragment error";
            break;
        case 4:
            hasError = true;
            mCurrentErrorMessage = "Bad command sent";
            break;
        case 5:
            hasError = true;
            mCurrentErrorMessage = "Unsupported error";
            break;
        case 6:
            hasError = true;
            mCurrentErrorMessage = "Bad message";
            break;
        case 7:
            hasError = true;
            mCurrentErrorMessage = "Parameter error";
            break;
        case 8:
            hasError = true;
            mCurrentErrorMessage = "Execute error";
            break;
        case -1:
            hasError = true;
            mCurrentErrorMessage = "Timeout error";
            break;
        // Unknown codes count as errors but are only logged, so mCurrentErrorMessage keeps its
        // earlier value.
        default:
            hasError = true;
            Log.d("Valvitra", "Unknown response code: " + responseCode);
        }

        return hasError;
    }

    private DeviceMessenger.DeviceResponseListener mDeviceResponseListener =
            new DeviceMessenger.DeviceResponseListener() {
        public void onResponse(DeviceResponse response) {
            // Any response cancels the pending timeout, even one that is then ignored.
            mHandler.removeCallbacks(mTimeout);
            if (stoppingUpdate)
                return;

            // The code is checked once here, before the type switch, and hasError is reused by
            // each branch below.
            boolean hasError = checkGenericError(response.getCode());

            if (response instanceof HereIsPageResponse) {
                int pageNumber = ((HereIsPageResponse) response).getPageNumber();

                Log.d("Valvitra", String.format("here is page: %d", pageNumber));

                if (hasError) {
                    Log.d("Valvitra", String.format("ERROR on page: %d with error code: %d", pageNumber, response.getCode()));

                    // A page is sent once and resent at most twice. Errors 1 and 2 trigger
                    // resends, and the third consecutive error fails with ERROR_TOO_MANY_RETRIES.
                    if (++pageRetries >= 3) {
                        stoppingUpdate = true;
                        mCurrentErrorMessage = "Data send failed too many times.";

                        if (mListener != null)
                            mListener.updateFailed(ERROR_TOO_MANY_RETRIES);

                    } else
                        sendPage(pageNumber);

                    return;
                }

                // The listener counts pages from 1, so the last page received is the whole upload.
                if (mListener != null)
                    mListener.pageReceived(pageNumber - PAGE_NUMBER_OFFSET + 1);

                // Compares against the highest page number. With 3 pages, 12 >= 3 + 10 - 1, so
                // page 12 ends the data upload.
                boolean isLastPage = (pageNumber >= mNumberOfPages + PAGE_NUMBER_OFFSET - 1);

                if (isLastPage)
                {
                    jumpToMainApp();

                    // Measured from the BeginReflash answer, so bootloader entry and the reflash
                    // delay are excluded.
                    long uploadDuration = System.currentTimeMillis() - mUploadStartTime;

                    if (mListener != null)
                        mListener.finishedFirmwareUpload(uploadDuration);

                    // Setting the tries to 1 counts the JumpToMain that was just sent.
                    sentJumpToMainCommand = true;
                    jumpToMainAppTries = 1;
                }
                else
                {
                    pageRetries = 0;
                    sendPage(pageNumber + 1);
                }
            }

            else if (response instanceof JumpToBootloaderResponse) {
                if (mListener != null)
                    mListener.robotTransitionedToBootloader();

                // After this delay, beginReflash runs on the main looper; no timeout is pending
                // during the wait because it was removed on entry.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        beginReflash();
                    }
                }, BEGIN_REFLASH_DELAY);
            } else if (response instanceof BeginReflashResponse) {
                // mUploadStartTime marks the start of the data upload, and the first page is
                // always page number PAGE_NUMBER_OFFSET.
                mUploadStartTime = System.currentTimeMillis();
                sendPage(PAGE_NUMBER_OFFSET);
            }

            else if (response instanceof JumpToMainResponse) {
                if (!sentJumpToMainCommand)
                    return;

                // Tries go 1→2→3→4 with a resend each time. With tries at 4, the next response
                // falls through to updateFinished whatever its code.
                if (hasError && (jumpToMainAppTries < 4)) {
                    jumpToMainApp();
                    jumpToMainAppTries++;
                    return;
                }

                long overallUploadDuration = System.currentTimeMillis() - mOverallStartTime;

                if (mListener != null)
                    mListener.updateFinished(overallUploadDuration);

                // Unregistering here ends the update; the timeout was already removed on entry to
                // onResponse.
                DeviceMessenger.getInstance()
                        .removeResponseListener(mRobot, mDeviceResponseListener);
            }
        }
    };

    /**
     * Holds the text for the latest failure, or "" when the last checked code was 0.
     */
    public String getCurrentErrorMessage()
    {
        return mCurrentErrorMessage;
    }

    /**
     * Callbacks for one update's progress, all called on the thread that runs the response
     * listener or the main-looper timers.
     */
    public interface UploadManagerListener
    {
        void stagedFirmwareUpload(int numberOfPages);

        void robotTransitionedToBootloader();

        void sentPage(int pageNumber);

        void pageReceived(int pageNumber);

        /**
         * Called when the OS update upload completes.
         *
         * @param overallTime The time the upload took in milliseconds from the start of the actual data upload.
         */
        void finishedFirmwareUpload(long overallTime);

        void beganUploadingFirmware();

        void updateFinished(long overallTime);

        void updateFailed(int errorCode);
    }
}
