/*
 * Finds and fetches robot firmware from an HTTP update server. A check asks the connected robot
 * for its versions, blocking on a one-shot latch that the response listener releases. It then
 * sends those versions as query parameters and keeps the first JSON entry of the answer as the
 * current update, available when its version exceeds the robot's. That update, held in shared
 * fields, can then be downloaded into memory and passed to the registered listener. AsyncTask
 * variants report from onPostExecute; the string check and the Direct methods run everything on
 * the caller's thread.
 */
package valvitra.firmware.update;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valvitra.robot.base.DeviceMessenger;
import valvitra.robot.base.DeviceResponse;
import valvitra.robot.base.Robot;
import valvitra.robot.base.VersioningCommand;
import valvitra.robot.base.VersioningResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager
{
   private static final String LOG_TAG = "DownloadManager";
   public static final boolean DEBUG = false;
   
   /** The setting that points the update server elsewhere, read at each request. */
   public static final String SERVER_URL_PROPERTY = "firmware.server";
   /**
    * Used only when the system property is unset; the paths below are appended to it directly, so
    * it keeps its trailing slash.
    */
   private static final String DEFAULT_SERVER_URL = "http://update.firmware.example/robot/";
   private static final String CURRENT_VERSION_PATH = "current/";
   /** Milliseconds that a check waits for the robot's Versioning answer. */
   private static final int TIMEOUT_RESPONSE_TIME = 3000;
   /**
    * The version list and the per-robot current update use the same file name; only the current/
    * segment in the per-robot URL tells them apart.
    */
   private static final String VERSION_FILE_PATH = "versions.php";
   private static final String MASTER_FILE_PATH = "versions.php";
   
   private static final String MAC_ADDRESS_PARAMETER_PREFIX = "mac=";
   private static final String MAIN_APP_PARAMETER_PREFIX = "mainApp=";
   private static final String OVERLAY_VERSION_PARAMETER_PREFIX = "overlayManager=";
   private static final String BOOTLOADER_PARAMETER_PREFIX = "bootloader=";
   private static final String HARDWARE_PARAMETER_PREFIX = "hardware=";
   private static final String RECORD_PARAMETER_PREFIX = "record=";
   private static final String ORB_BASIC_PARAMETER_PREFIX = "orbBasic=";
   private static final String MODEL_PARAMETER_PREFIX = "model=";

   private static final String PLATFORM_PARAMETER = "platform=android";
   private static final String APP_VERSION_PARAMETER_PREFIX = "app_version=";
   
   /**
    * Callbacks from the AsyncTask variants arrive on the main thread in onPostExecute; the string
    * check and the Direct download call them on whatever thread called those methods.
    */
   public interface DownloadManagerListener
   {
      public void finishedVersionListDownload(ArrayList<FirmwareUpdate> updates);
      public void finishedCheckingCurrentVersion(boolean updateAvailable, double currentVersion, double updateVersion);
      public void finishedFirmwareDownload(FirmwareUpdate update);      
   }
   
   private class CheckForUpdateTask extends AsyncTask<Robot, Void, Void>
   {
      protected Void doInBackground(Robot... params)
      {
         // Order matters: checkForUpdate reads the versions and the noBallVersionAvailable flag
         // that getBallInfo has just set.
         getBallInfo(params[0]);       
         checkForUpdate();
         
         return null;
      }
      
      protected void onPostExecute(Void nothing)
      {
         if (mDownloadListener != null)
            mDownloadListener.finishedCheckingCurrentVersion(updateAvailable, mBallFirmwareVersion, mUpdateVersion);
      }
   }
   
   private class DownloadFirmwareTask extends AsyncTask<FirmwareUpdate, Void, FirmwareUpdate>
   {
      @Override
      protected FirmwareUpdate doInBackground(FirmwareUpdate... params)
      {
         FirmwareUpdate update = params[0];
         
         // The task's class name becomes the HTTP user agent.
         return doDownload(update, this.getClass().getSimpleName());
      }
      
      protected void onPostExecute(FirmwareUpdate src)
      {
         if (mDownloadListener != null)
            mDownloadListener.finishedFirmwareDownload(src);
      }
   }
   
   
   private class DownloadUpdatesTask extends AsyncTask<Void, Void, ArrayList<FirmwareUpdate>>
   {

      @Override
      protected ArrayList<FirmwareUpdate> doInBackground(Void... params)
      {
         return getVersionList();
      }
      
      protected void onPostExecute(ArrayList<FirmwareUpdate> updates)
      {
         if (mDownloadListener != null)
            mDownloadListener.finishedVersionListDownload(updates);
      }
   }
   
   private class ForceUpdateTask extends AsyncTask<Robot, Void, Void>
   {

      @Override
      protected Void doInBackground(Robot... params)
      {
         // The robot is asked its versions first, as a check does; a failed answer is not left for the next check.
         getBallInfo(params[0]);
         noBallVersionAvailable = false;
         getCurrentUpdate();
         
         return null;
      }
      
      /**
       * The download uses whatever mUpdate holds. A failed fetch in getCurrentUpdate leaves that
       * field unchanged, so an earlier update, or none, is what gets downloaded in that case.
       */
      protected void onPostExecute(Void param)
      {
         downloadCurrentUpdate();
         
      }
   }
   
   
   
   private static DownloadManager ourInstance = new DownloadManager();

   
   /**
    * Compared against the server's version. It is the main application version parsed as a double,
    * reset to -1 before each robot query.
    */
   private double mBallFirmwareVersion;
   private String mBallMacAddress;
   private String mBallMainAppVersion;
   private String mBallOverlayVersion;
   private String mBallBootloaderVersion;
   private String mBallHardwareVersion;
   private String mBallRecordVersion;
   private String mBallOrbBasicVersion;
   private int mBallModelVersion;
   private double mUpdateVersion;

   /**
    * One-shot gate between the response listener and getBallInfo. checkForFirmwareUpdate(Robot,
    * String) and forceUpdate make a fresh one before starting their task, since a CountDownLatch
    * cannot be reset.
    */
   private CountDownLatch latch;
   
   private boolean updateAvailable = false;
   
   private FirmwareUpdate mUpdate;
   
   private boolean spheroConnected = false;
   
   private boolean downloadCurrent = false;
   
   private boolean downloadFailed = false;
   
   /**
    * Set when the robot answers with a nonzero code or not within the timeout; checkForUpdate and
    * ForceUpdateTask clear it again.
    */
   private boolean noBallVersionAvailable = false;
   
   public static DownloadManager getInstance()
   {
      return ourInstance;
   }

   private DownloadManagerListener mDownloadListener;
   
   private String appVersion;

   private DeviceMessenger.DeviceResponseListener mListener = new DeviceMessenger.DeviceResponseListener()
   {
      @Override
      public synchronized void onResponse(DeviceResponse response)
      {
         // Only Versioning answers count down the latch, on success and failure alike, so the
         // waiting task wakes either way; other responses are ignored.
         if (response instanceof VersioningResponse)
         {
            if (response.getCode() == 0)
            {
               VersioningResponse versioningResponse = (VersioningResponse) response;
               // Throws NumberFormatException if the main application version is not a plain
               // number.
               mBallFirmwareVersion = Double.parseDouble(versioningResponse.getMainApplicationVersion());
               
               mBallMainAppVersion = versioningResponse.getMainApplicationVersion();
               mBallOverlayVersion = versioningResponse.getOverlayManagerVersion();
               mBallBootloaderVersion = versioningResponse.getBootloaderVersion();
               mBallHardwareVersion = versioningResponse.getHardwareVersion();
               mBallRecordVersion = versioningResponse.getRecordVersion();
               mBallOrbBasicVersion = versioningResponse.getOrbBasicVersion();
               mBallModelVersion = versioningResponse.getModelNumber();
            }
            else
            {
               noBallVersionAvailable = true;
            }
            latch.countDown();
         }

      }
   };
   
   private DownloadManager()
   {

   }

   public void setDownloadManagerListener(DownloadManagerListener listener)
   {
      mDownloadListener = listener;
   }
   
   public void checkForFirmwareUpdate(Robot ball, String appVersion)
   {
      this.appVersion = appVersion;
      // The latch must exist before the task runs, because both the response listener and
      // getBallInfo use this field.
      latch = new CountDownLatch(1);
      new CheckForUpdateTask().execute(ball);
   }

   /**
    * Synchronous variant that takes versions from the caller instead of the robot. It expects a
    * string split on '|' with at least eight fields: the first is parsed as the comparable
    * version, fields two to seven are sent as they are, and the eighth is parsed as an integer
    * model number. Fewer fields throw ArrayIndexOutOfBoundsException. A flag left set by an
    * earlier failed robot query makes this check report no update and clears the flag.
    */
   public void checkForFirmwareUpdate(String mac, String versions)
   {
      mBallMacAddress = mac;
      
      String[] verInfo = versions.split("\\|");
      mBallFirmwareVersion = Double.parseDouble(verInfo[0]);
      
      mBallMainAppVersion = verInfo[1];
      mBallOverlayVersion = verInfo[2];
      mBallBootloaderVersion = verInfo[3];
      mBallHardwareVersion = verInfo[4];
      mBallRecordVersion = verInfo[5];
      mBallOrbBasicVersion = verInfo[6];
      mBallModelVersion = Integer.parseInt(verInfo[7]);
      checkForUpdate();
      if (mDownloadListener != null)
         mDownloadListener.finishedCheckingCurrentVersion(updateAvailable, mBallFirmwareVersion, mUpdateVersion);
   }
   
   /**
    * Returns early for a missing or disconnected robot without touching the stored versions, so
    * the following check uses whatever an earlier query or caller left there.
    */
   private synchronized void getBallInfo(Robot ball)
   {
      updateAvailable = false;
      
      if (ball == null || !ball.isConnected())
      {
         spheroConnected = false;
         return;
      }

      mBallFirmwareVersion = -1;

      // Send Versioning cmd
      mBallMacAddress = ball.getDevice().getAddress();
      spheroConnected = true;

      // The listener is attached before the command is sent, so a quick answer is not missed. It
      // is removed afterwards whether or not an answer came.
      DeviceMessenger.getInstance().addResponseListener(ball, mListener);
      VersioningCommand.sendCommand(ball);


      try
      {
         // A robot that doesn't answer in time counts as one whose versions are unknown.
         if (!latch.await(TIMEOUT_RESPONSE_TIME, TimeUnit.MILLISECONDS))
            noBallVersionAvailable = true;

      } catch (InterruptedException e)
      {
         // An interrupt ends the wait without setting noBallVersionAvailable.
         e.printStackTrace();
      }
      DeviceMessenger.getInstance().removeResponseListener(ball, mListener);
   }

   /**
    * Worked case: robot at 3.1 and server at 3.2 gives updateAvailable true, and equal versions
    * give false. A server entry without a usable version (0 or -1) leaves mUpdateVersion at -1.
    */
   private void checkForUpdate()
   {

      if (noBallVersionAvailable)
      {
         // Clearing the flag here lets the next check query again.
         noBallVersionAvailable = false;
         updateAvailable = false;
         downloadFailed = true;
         return;
      }
      
      mUpdateVersion = -1;
      updateAvailable = false;

      getCurrentUpdate();
      
      // downloadFailed is tested first, so mUpdate, which may still be null, is read only after a
      // successful fetch.
      if (!downloadFailed && mUpdate.getVersionNumber() > 0.0)
      {
         mUpdateVersion = mUpdate.getVersionNumber();
         if (mUpdateVersion > mBallFirmwareVersion)
            updateAvailable = true;
      }
  
   }

   private static String serverUrl()
   {
      // Read at every call, so changing the property redirects later requests without a restart.
      return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
   }

   /**
    * Only the app version is URL-encoded; the robot values go in as they are, and a null field
    * appears as the text "null".
    */
   private String buildUrlFromBallInfo()
   {
      StringBuilder builder = new StringBuilder(serverUrl() + CURRENT_VERSION_PATH);
      builder.append(VERSION_FILE_PATH);
      builder.append("?");
      builder.append(MAC_ADDRESS_PARAMETER_PREFIX).append(mBallMacAddress);
      builder.append("&");
      builder.append(MAIN_APP_PARAMETER_PREFIX).append(mBallMainAppVersion);
      builder.append("&");
      builder.append(OVERLAY_VERSION_PARAMETER_PREFIX).append(mBallOverlayVersion);
      builder.append("&");
      builder.append(BOOTLOADER_PARAMETER_PREFIX).append(mBallBootloaderVersion);
      builder.append("&");
      builder.append(HARDWARE_PARAMETER_PREFIX).append(mBallHardwareVersion);
      builder.append("&");
      builder.append(RECORD_PARAMETER_PREFIX).append(mBallRecordVersion);
      builder.append("&");
      builder.append(ORB_BASIC_PARAMETER_PREFIX).append(mBallOrbBasicVersion);
      builder.append("&");
      builder.append(MODEL_PARAMETER_PREFIX).append(mBallModelVersion);
      builder.append("&");
      builder.append(PLATFORM_PARAMETER);
      
     if (appVersion != null)
     {
        builder.append("&");
        builder.append(APP_VERSION_PARAMETER_PREFIX).append(URLEncoder.encode(appVersion));
     }
      
      return builder.toString();

   }

   private void getCurrentUpdate()
   {
      // Starts as failed and is cleared only once the first JSON entry has been parsed, so any
      // early exit reports failure.
      downloadFailed = true;
      String url = buildUrlFromBallInfo();
      
      // Get an HttpClient
      AndroidHttpClient mClient = AndroidHttpClient.newInstance(this.getClass().getSimpleName());
      HttpResponse response = null;
      HttpEntity entity = null;
      HttpGet request = new HttpGet(url);
      try
      {
         response = mClient.execute(request);
         if (response != null)
         {
            // Follows a single 302 using the last Location header. A second redirect is not
            // followed, and its body is parsed as the answer.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
            {
               Header headers[] = response.getHeaders("Location");
               String newUrl = headers[headers.length - 1].getValue();
               
               request = new HttpGet(newUrl);
               response = mClient.execute(request);
            }
            
            entity = response.getEntity();
            if (entity != null)
            {
               JSONArray versionArray = null;
               try
               {
                  InputStream stream = entity.getContent();
                  DataInputStream din = new DataInputStream(stream);
                  StringBuilder builder = new StringBuilder();
                  String line = null;

                  // Lines are joined without separators; JSON tolerates this because line breaks
                  // between tokens are only whitespace.
                  while ((line = din.readLine()) != null)
                  {
                     builder.append(line);
                  }

                  stream.close();
                  din.close();

                  String JSON = builder.toString();

                  versionArray = new JSONArray(JSON);

                  // Only the first entry counts as the current update. An empty array throws here
                  // and leaves downloadFailed set.
                  JSONObject object = versionArray.getJSONObject(0);
                  mUpdate = new FirmwareUpdate(object);
                  downloadFailed = false;
                  

               } catch (JSONException e)
               {
                  e.printStackTrace();
               }
            }
         }

      } catch (IOException e1)
      {
         e1.printStackTrace();
      }

      mClient.close();
      
   }

   private synchronized void continueCheck()
   {
      notify();
   }

   public void downloadVersionList()
   {
      new DownloadUpdatesTask().execute();
   }

   /**
    * Returns null when the request or the JSON parsing fails. Entries that can't be read as
    * objects are skipped, so the list may be shorter than the array. No redirect is followed here.
    */
   private ArrayList<FirmwareUpdate> getVersionList()
   {
      downloadCurrent = false;
      ArrayList<FirmwareUpdate> versions = null;
      // Get an HttpClient
      AndroidHttpClient mClient = AndroidHttpClient.newInstance(this.getClass().getSimpleName());
      HttpResponse response = null;
      HttpEntity entity = null;
      HttpGet request = new HttpGet(serverUrl() + MASTER_FILE_PATH);
      try
      {
         response = mClient.execute(request);
         if (response != null)
         {
            entity = response.getEntity();
            if (entity != null)
            {
               JSONArray versionsArray = null;
               try
               {
                  InputStream stream = entity.getContent();
                  DataInputStream din = new DataInputStream(stream);
                  StringBuilder builder = new StringBuilder();
                  String line = null;

                  while ((line = din.readLine()) != null)
                  {
                     builder.append(line);
                  }

                  stream.close();
                  din.close();

                  String JSON = builder.toString();

                  versionsArray = new JSONArray(JSON);
               } catch (JSONException e)
               {
                  e.printStackTrace();
               }

               if (versionsArray != null)
               {
                  int numVersions = versionsArray.length();
                  versions = new ArrayList<FirmwareUpdate>(numVersions);
                  for (int i = 0; i < numVersions; ++i)
                  {
                     try
                     {
                        JSONObject object = versionsArray.getJSONObject(i);
                        FirmwareUpdate update = new FirmwareUpdate(object);
                        versions.add(update);
                     } catch (JSONException e)
                     {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
      } catch (IOException e1)
      {
         e1.printStackTrace();
      }

      mClient.close();
      return versions;
   }

   public void downloadCurrentUpdate()
   {
      // Without a fetched update, the listener hears null at once on the calling thread; otherwise
      // it hears from the task on the main thread.
      if (mUpdate != null)
      {
         downloadCurrent = true;
         try
         {

            new DownloadFirmwareTask().execute(mUpdate);
         } catch (Exception e)
         {
            Log.e(LOG_TAG, "Hit exception starting DownloadFirmwareTask", e);
         }

      } else
      {
         if (mDownloadListener != null)
            mDownloadListener.finishedFirmwareDownload(null);
      }
   }

   /**
    * Blocks the caller for the whole download. The listener gets null when no update was fetched
    * or the download failed.
    */
   public void downloadCurrentUpdateDirect()
   {
      FirmwareUpdate update = null;
      if (mUpdate != null)
      {
         update = doDownload(mUpdate, this.getClass().getSimpleName());
      }
      
      if (mDownloadListener != null)
         mDownloadListener.finishedFirmwareDownload(update);
   }
   
   public void downloadVersion(FirmwareUpdate specificUpdate)
   {
      downloadCurrent = false;
      new DownloadFirmwareTask().execute(specificUpdate);
   }

   /**
    * Unlike forceUpdateDirect, this queries the robot first so the URL carries fresh versions. It
    * then downloads asynchronously without comparing versions.
    */
   public void forceUpdate(Robot ball)
   {
      latch = new CountDownLatch(1);
      new ForceUpdateTask().execute(ball);
   }

   /**
    * Uses the versions already stored by an earlier check, skipping the robot query and the
    * version comparison; both network calls run on the caller's thread.
    */
   public void forceUpdateDirect(Robot ball)
   {
      getCurrentUpdate();
      downloadCurrentUpdateDirect();
   }
   
   public void reset()
   {

   }

   public boolean isUpdateAvailable()
   {
      return updateAvailable;
   }
   
   public boolean hasUpdate()
   {
      return false;
   }

   public boolean isSpheroConnected()
   {
      return spheroConnected;
   }

   public double getCurrentVersion()
   {
      return mBallFirmwareVersion;
   }
   
   public double getUpdateVersion()
   {
      return mUpdateVersion;
   }

    /**
     * Reads the whole image byte by byte into memory, stores it in src and returns that same
     * object. Returns null on a non-200 status, a missing entity or an IOException. It touches no
     * instance fields.
     */
    public static FirmwareUpdate doDownload(FirmwareUpdate src, String agent)
    {
        AndroidHttpClient mClient = AndroidHttpClient.newInstance(agent);
        HttpResponse response = null;
        HttpEntity entity = null;
        HttpGet request = new HttpGet(src.getPath());
        try
        {
            response = mClient.execute(request);
            // Only a 200 answer carries the image; an error page is no firmware.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                entity = response.getEntity();
                if (entity != null)
                {
                    InputStream byteStream = entity.getContent();

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int thisByte = -1;
                    while ((thisByte = byteStream.read()) != -1)
                    {
                        outputStream.write(thisByte);
                    }

                    byte[] byteArray = outputStream.toByteArray();

                    outputStream.close();
                    byteStream.close();
                    src.addData(byteArray);

                    // The client is closed on both exits, here and after the failure paths.
                    mClient.close();
                    return src;
                }
            }

        } catch (IOException e1)
        {
            e1.printStackTrace();
        }

        mClient.close();
        return null;
    }
   
}
