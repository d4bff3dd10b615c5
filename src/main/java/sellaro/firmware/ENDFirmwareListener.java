/*
 * Bridges the firmware download and upload managers to a Unity scene. One eagerly built instance
 * registers itself as listener of both manager singletons and forwards each event to the
 * FirmwareWatcher object through UnitySendMessage. A finished download immediately starts an
 * upload to the robot the default provider currently controls, so check, download and upload chain
 * without further calls from Unity. Upload progress is derived from the page total staged before
 * the upload and the last page the robot acknowledged.
 */
package sellaro.firmware;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import valvitra.firmware.update.DownloadManager;
import valvitra.firmware.update.FirmwareUpdate;
import valvitra.firmware.update.UploadManager;
import valvitra.robot.base.RobotControl;
import valvitra.robot.base.RobotProvider;

public class ENDFirmwareListener implements DownloadManager.DownloadManagerListener, UploadManager.UploadManagerListener {
	
	private static ENDFirmwareListener _instance = new ENDFirmwareListener();
	public static ENDFirmwareListener getInstance() {
		return _instance;
	}
	
	private int _lastPageSent = 0;
	private int _numPagesTotal = 0;
	
	/**
	 * Registering here means constructing any further instance hands the DownloadManager's single
	 * listener field to that instance.
	 */
	public ENDFirmwareListener() {
		UploadManager.getInstance().setUploadManagerListener(this);
		DownloadManager.getInstance().setDownloadManagerListener(this);
	}
	
	public void downloadCurrentUpdate() {
		DownloadManager.getInstance().downloadCurrentUpdateDirect();
	}
	
	/**
	 * Fetches the current update and downloads it on the calling thread; nothing happens when the
	 * default provider has no connected robot.
	 */
	public void forceUpdate() {
		RobotControl robotControlled = RobotProvider.getDefaultProvider().getRobotControl();
		if (robotControlled != null && robotControlled.getRobot() != null)
			DownloadManager.getInstance().forceUpdateDirect(robotControlled.getRobot());
	}
	
	//////////////////////////
	// DownloadManager
	//////////////////////////
	
	@Override
	public void finishedVersionListDownload(ArrayList<FirmwareUpdate> updates) {
		
	}

	@Override
	public void finishedCheckingCurrentVersion(boolean hasUpdate, double robotsVersion, double updateVersion) {
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "CheckComplete", hasUpdate ? "1" : "0");
	}

	@Override
	public void finishedFirmwareDownload(FirmwareUpdate loadedUpdate) {
		// A failed download sends nothing to Unity and starts no upload.
		if (loadedUpdate == null)
			return;
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "DownloadComplete", Double.toString(loadedUpdate.getVersionNumber()));

		RobotControl robotControlled = RobotProvider.getDefaultProvider().getRobotControl();
		if (robotControlled != null && robotControlled.getRobot() != null)
			UploadManager.getInstance().startUpload(robotControlled.getRobot(), loadedUpdate);

	}
	
	//////////////////////////
	// UploadManager
	//////////////////////////

	@Override
	public void stagedFirmwareUpload(int numberOfPages) {
		_numPagesTotal = numberOfPages;
		_lastPageSent = 0;
	}

	@Override
	public void robotTransitionedToBootloader() {
		
	}

	@Override
	public void sentPage(int pageNumber) {
		
	}

	@Override
	public void pageReceived(int pageNumber) {
		_lastPageSent = pageNumber;
		// This is a fraction, not a percentage: page 12 of 48 sends "0.25". With a zero total, the
		// float division yields NaN or Infinity rather than throwing.
		float percent = (float)_lastPageSent / _numPagesTotal;
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "UploadProgress", String.valueOf(percent));
	}

	@Override
	public void finishedFirmwareUpload(long uploadTime) {
		_lastPageSent = _numPagesTotal;
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "UploadComplete", String.valueOf(uploadTime));
	}
	
	@Override
	public void beganUploadingFirmware() {
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "UploadStart", "0.0");
	}
	
	@Override
	public void updateFinished(long totalTime) {
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "UpdateFinished", String.valueOf(totalTime));
	}
	
	@Override
	public void updateFailed(int errorCode) {
		UnityPlayer.UnitySendMessage("FirmwareWatcher", "UpdateFailed", String.valueOf(errorCode));
	}
}
