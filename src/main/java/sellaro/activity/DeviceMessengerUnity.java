/*
 * Bridges a Unity scene and the robot messaging layer in both directions, all through static
 * methods around a lazily created singleton. startListening stores the calling activity, installs
 * a main-thread handler, and registers one broadcast receiver for provider connection actions.
 * Robot responses and async data reach registered Java listeners first, then reach the Unity
 * object "Sphero" as strings. Commands from Unity arrive in postMessage and postMacro as a short
 * type code plus text or bytes, and are posted to whichever robot the default provider currently
 * controls. startListening must run before the diagnostics path in messageReceivedAsync, which
 * opens a mail chooser from the stored activity.
 */
package sellaro.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import valvitra.robot.base.AbortMacroCommand;
import valvitra.robot.base.CalibrateCommand;
import valvitra.robot.base.DeviceAsyncData;
import valvitra.robot.base.DeviceMessage;
import valvitra.robot.base.DeviceMessenger;
import valvitra.robot.base.DeviceResponse;
import valvitra.robot.base.FrontLEDOutputCommand;
import valvitra.robot.base.GetBluetoothInfoCommand;
import valvitra.robot.base.GetPowerStateCommand;
import valvitra.robot.base.JumpToBootloaderCommand;
import valvitra.robot.base.JumpToMainCommand;
import valvitra.robot.base.Level1DiagnosticsAsyncData;
import valvitra.robot.base.Level1DiagnosticsCommand;
import valvitra.robot.base.PingCommand;
import valvitra.robot.base.RGBLEDOutputCommand;
import valvitra.robot.base.RawMotorCommand;
import valvitra.robot.base.Robot;
import valvitra.robot.base.RobotControl;
import valvitra.robot.base.RobotProvider;
import valvitra.robot.base.RollCommand;
import valvitra.robot.base.RotationRateCommand;
import valvitra.robot.base.RunMacroCommand;
import valvitra.robot.base.SaveTemporaryMacroCommand;
import valvitra.robot.base.SleepCommand;
import valvitra.robot.base.StabilizationCommand;
import valvitra.robot.base.VersioningCommand;

public final class DeviceMessengerUnity extends DeviceMessenger 
{
	private DeviceMessengerUnity()
	{
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call;
	 * startListening and postMessage both go through it.
	 */
	public static DeviceMessenger getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceMessengerUnity();
		}
		
		return instance;
	}
	
	/**
	 * Left empty, because startListening installs the message handler itself through
	 * setMessageHandler.
	 */
	@Override
	protected void initHandler() {
	}
	
	private static final String LOG_TAG="DMUnity";
	/**
	 * Activity from the latest startListening call. The next call unregisters the receiver from
	 * it, and the diagnostics chooser and toast use it.
	 */
	private static Activity _parentActivity;
	/**
	 * A single receiver object serves all provider actions; it is replaced on each startListening
	 * call.
	 */
	private static BroadcastReceiver _providerBroadcastReceiver;

	public static void startListening(Activity current)
	{
		Log.d(LOG_TAG, "Starting recieve message handler within this activity - " + current);
		
		Log.d(LOG_TAG, "Starting bluetooth adapter on main thread");
		// The receiver of an earlier call goes first, so each action reaches Unity once.
		if (_providerBroadcastReceiver != null)
		{
			try
			{
				_parentActivity.unregisterReceiver(_providerBroadcastReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// already gone with its destroyed activity
			}
		}
		// Stored before the receiver below is registered, so that the next call unregisters the
		// receiver from this same activity.
		_parentActivity = current;
		// Only the call's effect matters here, and the returned adapter is not kept; it runs on
		// the UI thread as the log line above states.
		current.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RobotProvider.getDefaultProvider().getBluetoothAdapter();
			}
		});

		
		// This device description is built only for the debug log and is sent nowhere else.
		String debugInfos = "OS Info = ";
		debugInfos += "\n OS Version: " + System.getProperty("os.version") + "("+ Build.VERSION.INCREMENTAL+")";
        debugInfos += "\n OS API Level: " + Build.VERSION.SDK;
        debugInfos += "\n Device: " + Build.DEVICE;
        debugInfos += "\n Hardware: " + Build.HARDWARE;
        debugInfos += "\n Model (and Product): " + Build.MODEL+" (" + Build.PRODUCT + ")" ;
        debugInfos += "\n Manufacturer: " + Build.MANUFACTURER;
		Log.d(LOG_TAG,debugInfos);
		
		DeviceMessenger msg = getInstance();
		// messages from the robot are dispatched on the main thread
		msg.setMessageHandler(new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message message) 
			{
				// The robot and the message arrive in the Bundle under the keys "robot" and
				// "message". Any message.what other than the two cases below is ignored.
				Bundle bundle_data = message.getData();
				Robot robot = (Robot)bundle_data.get("robot");
				DeviceMessage device_message = (DeviceMessage)bundle_data.get("message");
				
		        switch (message.what)
		        {
			        case MESSAGE_RESPONSE:
			        // device response
			        {
			        	// The listeners are copied so they can change registrations during
			        	// dispatch. A robot with no list has no Java listeners, and Unity still
			        	// gets the response below.
			        	List<DeviceResponseListener> registered = responseListeners.get(robot);
			        	ArrayList<DeviceResponseListener> listeners = (registered == null) ? null : new ArrayList<DeviceResponseListener>(registered);
			            
			            if (listeners != null)
			            {
				            for (DeviceResponseListener listener : listeners)
				            {
				            	listener.onResponse((DeviceResponse) device_message);
				            }
			            }
			            // Unity hears about the response after all Java listeners have run,
			            // whether or not there were any.
			            messageReceived((DeviceResponse) device_message);
			        	break;
			        }
			        
			        case MESSAGE_ASYNC_DATA:
			        // device async data
			        {
			        	// The listeners are copied so they may add or remove registrations while
			        	// being called; a robot with no list has none.
			        	List<AsyncDataListener> registered = asyncDataListeners.get(robot);
			        	ArrayList<AsyncDataListener> listeners = (registered == null) ? null : new ArrayList<AsyncDataListener>(registered);
			        	

			            if (listeners != null)
			            {
				            for (final AsyncDataListener listener : listeners)
				            {
				            	listener.onDataReceived((DeviceAsyncData)device_message);
				            }
			            }
			            // As with responses, Unity is told after the Java listeners;
			            // messageReceivedAsync may also open the diagnostics mail chooser.
			            messageReceivedAsync((DeviceAsyncData)device_message);
			            
			        	break;
			        }
		        }
			};
		});
		
        _providerBroadcastReceiver =  new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();
				// Every action this receiver gets is forwarded to Unity first, before the action
				// tests below.
				_actionMessage(action);
				
				if( action.equals("valvitra.robot.provider.intent.action.CONNECTING") ||
					action.equals("valvitra.robot.provider.intent.action.CONNECT_SUCCESS") ||
					action.equals("valvitra.robot.provider.intent.action.CONNECT_FAILED") ||
					action.equals("valvitra.robot.provider.intent.action.DISCONNECTED") ||
					action.equals("valvitra.robot.provider.intent.action.FOUND") ||
					action.equals("valvitra.robot.provider.intent.action.MAIN_APP_CORRUPT") ||
					action.equals("valvitra.robot.provider.intent.action.MULTIPLE_FOUND") ||
					action.equals("valvitra.robot.provider.intent.action.NONE_FOUND"))
				{
					
				}
				else if(action.equals("valvitra.robot.provider.intent.action.NONE_PAIRED"))
				{
				}
				
			}
		};
		// The same receiver is registered under eight filters, one per action. The single
		// unregisterReceiver call at the start of the next startListening removes all eight.
		current.registerReceiver(_providerBroadcastReceiver, new IntentFilter("valvitra.robot.provider.intent.action.CONNECTING"));
		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.CONNECT_SUCCESS"));
		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.CONNECT_FAILED"));
		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.DISCONNECTED"));

		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.NONE_FOUND"));

		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.FOUND"));
		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.MULTIPLE_FOUND"));
		current.registerReceiver(_providerBroadcastReceiver,new IntentFilter("valvitra.robot.provider.intent.action.NONE_PAIRED"));
		
		RobotProvider.getDefaultProvider().setBroadcastContext(current);
	}
	
	/**
	 * Joins manufacturer and model with a pipe; manufacturer X and model Y give "X|Y".
	 */
	public static String getManModel()
	{
		return Build.MANUFACTURER + "|" + Build.MODEL;
	}
	
	public static void control(Robot robot)
	{
		RobotProvider.getDefaultProvider().control(robot);
		Log.d(LOG_TAG,"enabling achievementCollisionEnabled");
		
		
	}
	
	/**
	 * Builds "65535^0|" followed by the action name. CONNECT_SUCCESS becomes
	 * "65535^0|CONNECT_SUCCESS" and goes to the same Unity method as responses. The action must
	 * start with the provider prefix, because substring cuts by the prefix's length.
	 */
	private static void _actionMessage(String action)
	{
		Log.d(LOG_TAG, "onReceive hit - " + action);
		String message = Integer.toString(65535) + '^';
		message += Byte.toString((byte)0) + '|';
		// strip the provider action prefix, leaving only the action name
		message += action.substring("valvitra.robot.provider.intent.action.".length());
		UnityPlayer.UnitySendMessage("Sphero", "SpheroResponse", message);					
	}
	
	/**
	 * Unity gets the response's toString text; no other format is applied here.
	 */
	public static void messageReceived(DeviceResponse msg) {
		UnityPlayer.UnitySendMessage("Sphero", "SpheroResponse", msg.toString());
	}
	
	public static void messageReceivedAsync(DeviceAsyncData msg) {

		UnityPlayer.UnitySendMessage("Sphero", "SpheroResponseAsync", msg.toString() );

		// level 1 diagnostics: offer to mail the report
		if(msg.getAsyncDataType() == Level1DiagnosticsAsyncData.ASYNC_TYPE)
		{
			Level1DiagnosticsAsyncData diag = (Level1DiagnosticsAsyncData) msg;
			
			// The subject carries the Bluetooth adapter address and the body carries the
			// diagnostics text. Uri.encode escapes both, so spaces or '&' cannot break the query.
			Uri email = Uri.parse("mailto:diagnostics@vendor.example"
									  + "?subject="+Uri.encode("Sphero Diagnostic:"+ RobotProvider.getDefaultProvider().getBluetoothAdapter().getAddress())
									  + "&body="+Uri.encode(diag.getDiagnotics()));
			
			Intent response = new Intent(Intent.ACTION_SENDTO, email);
			
			try
			{
				// If no app handles ACTION_SENDTO, the exception is caught and a short toast is
				// shown instead.
				_parentActivity.startActivity(Intent.createChooser(response, "Choose an Email client :"));
			}
			catch (ActivityNotFoundException ex)
			{
				Log.e(LOG_TAG, "starting failed, exceptioned out", ex);
				Toast.makeText(_parentActivity, "There are no email clients installed to send diagnostics.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// * message and such from the bridge for the Sphero robot
	public static void postMessage(final String type, final String data, final int delay)
	{
		// Without a controlled robot, the command is dropped silently and nothing is parsed.
		RobotControl robotControled = RobotProvider.getDefaultProvider().getRobotControl();
		Robot robot = ( robotControled == null ? null : robotControled.getRobot() );
		if(robot == null)
		{
			return;
		}
	
		DeviceMessenger msg = getInstance();
		
		// The first letter picks the command, and for B, P, R and S a second letter picks within
		// it. Unknown letters post nothing. An empty type, or a single letter where a second is
		// read, throws StringIndexOutOfBoundsException. Number parse errors are not caught here
		// and reach the caller.
		switch(type.charAt(0))
		{
			case 'A':
			// case ABORT MACRO
				msg.postCommand(robot, new AbortMacroCommand(), delay);
				break;
			case 'B':
				switch(type.charAt(1))
				{
					case 'L':
					// * case BL GET_BLUETOOTH_INFO
						msg.postCommand(robot, new GetBluetoothInfoCommand(), delay);
						break;
					case 'O':
					// * case BO JUMP_TO_BOOTLOADER
						msg.postCommand(robot, new JumpToBootloaderCommand(), delay);
						break;
				}
				break;	
			case 'C':
			// * case C CALIBRATE
				// data is heading
			{
				// "90" gives a heading of 90.0f.
				float heading = Float.parseFloat(data);
				msg.postCommand(robot, new CalibrateCommand(heading), delay);
				break;
			}
			case 'D':
			// * case D DIAGNOTICS (L1 Diagnostics)
				msg.postCommand(robot, new Level1DiagnosticsCommand(), delay);
				break;
			case 'L':
			// * case L FRONTLED_OUTPUT
				// data is brightness
			{
				float brightness = Float.parseFloat(data);
				msg.postCommand(robot, new FrontLEDOutputCommand(brightness), delay);
				break;
			}
			case 'M':
			// * case M JUMP_TO_MAIN
				msg.postCommand(robot, new JumpToMainCommand(), delay);
				break;
			case 'P':
			// * case P PING / POWER STATE
				switch(type.charAt(1))
				{
					case 'I':
					// * case PI
						msg.postCommand(robot, new PingCommand(), delay);
						break;
					case 'O':
					// * case PO
						msg.postCommand(robot, new GetPowerStateCommand(), delay);
						break;
				}
				break;
			case 'R':
				switch(type.charAt(1))
				{
					case 'A':
					// * case RA
						// data is a pipe delimited set of 4 INTS
					{
						// "1|255|2|128" gives lMode 1, lRate 255, rMode 2 and rRate 128. With
						// fewer than four fields nothing is sent, and extra fields are ignored.
						String[] params = data.split("\\|");
						if(params.length >= 4)
						{
							int lMode = Integer.parseInt(params[0]);
							int lRate = Integer.parseInt(params[1]);
							int rMode = Integer.parseInt(params[2]);
							int rRate = Integer.parseInt(params[3]);
							msg.postCommand(robot, new RawMotorCommand(lMode, lRate, rMode, rRate), delay);
						}
						break;
					}
					case 'G':
					// * case RG RGBLED_OUTPUT
						// data is a pipe delimited set of 3 ints
					{
						// "255|0|0" gives r=255, g=0 and b=0.
						String[] RGB = data.split("\\|");
						if(RGB.length >= 3)
						{
							int r = Integer.parseInt(RGB[0]);
							int g = Integer.parseInt(RGB[1]);
							int b = Integer.parseInt(RGB[2]);
							msg.postCommand(robot, new RGBLEDOutputCommand(r, g, b), delay);
						}
						break;
					}
					case 'O':
					// * case RO ROLL
						// data is a pipe delimited set of 2 floats and a bool
					{
						// "90|0.5|false" gives heading 90.0, velocity 0.5 and stop false.
						String[] roll = data.split("\\|");
						if(roll.length >= 3)
						{
							float head = Float.parseFloat(roll[0]);
							float vel = Float.parseFloat(roll[1]);
							// parseBoolean gives true only for "true" in any letter case; any
							// other text gives false.
							boolean stop = Boolean.parseBoolean(roll[2]);
							
							msg.postCommand(robot, new RollCommand(head, vel, stop), delay);
						}
						break;
					}
					// "RR" takes the whole data string as one float, for example "1.5".
					case 'R':
					// * case RR ROTATION_RATE
						// data is a float
						msg.postCommand(robot, new RotationRateCommand(Float.parseFloat(data)), delay);
						break;
				}
				break;
			case 'S':
				switch(type.charAt(1))
				{
					case 'A':
					// * case SA
					{
						String[] params = data.split("\\|");
						if(params.length >= 2)
						{
							// The flags must fit a byte, -128..127, or parseByte throws. The macro
							// is the text of the second field in the platform default charset, and
							// anything after a further pipe is dropped.
							byte flags = Byte.parseByte(params[0]); 
							byte[] dataBytes = params[1].getBytes();
							
							msg.postCommand(robot, new SaveTemporaryMacroCommand(flags, dataBytes), delay);
						}
						break;
					}
					case 'L':
					// * case SL SLEEP  
						// data is a pipe delimited pair (wake-up time, macro to run on wakeup)
					{
						// "10|0" gives time 10 and id 0.
						String[] params = data.split("\\|");
						if(params.length >= 2)
						{
							int time = Integer.parseInt(params[0]);
							int id = Integer.parseInt(params[1]);
							msg.postCommand(robot, new SleepCommand(time, id), delay);
						}
						break;
					}
					case 'T':
					// * case ST STABILIZATION
						// data is in bool
					{
						// "true" in any case enables it; any other text disables it.
						msg.postCommand(robot, new StabilizationCommand(Boolean.parseBoolean(data)), delay);
						break;
					}
				}
				break;
			case 'V':
			// * case V VERSIONING
				msg.postCommand(robot, new VersioningCommand(), delay);
				break;
		}
		
	}
	
	public static void postMacro(final String type, final byte[] data)
	{
		
		// data.length is read before the robot check, so null data throws here even with no robot.
		Log.d(LOG_TAG, "postMacro passed macro of type  " + type + ", length=" + data.length);
		RobotControl robotControled = RobotProvider.getDefaultProvider().getRobotControl();
		Robot robot = ( robotControled == null ? null : robotControled.getRobot() );
		if(robot == null)
		{
			return;
		}
		
		
		// The save must come before the run. An exception from either call is logged and not
		// rethrown; if saving throws, the run is skipped.
		try
		{

			Log.d(LOG_TAG, "Sending SaveTemporaryMacroCommand to " + robot.getName() + ", MacroFlagNone, datalen=" + data.length);	
			SaveTemporaryMacroCommand.sendCommand( robot , (byte)0x00 , data); // MACRO_FLAG_NONE

			Log.d(LOG_TAG, "Sending RunMacroCommand to " + robot.getName() + ", ID=" + Byte.toString((byte)0xffff));	

			// (byte)0xffff keeps only the low 8 bits, 0xff, so the id passed is -1; the log line
			// above prints "-1" as well.
			RunMacroCommand.sendCommand( robot, (byte)0xffff ); 
		}
		catch( Exception ex )
		{
			Log.e(LOG_TAG, "postMacro threw an exception", ex);
		}
	}
	
	/**
	 * Only logs the size: 640, 480 and 1000 bytes log "640x480 - bytes=1000".
	 */
	public static void savePhoto(int dx, int dy, byte[] data) {
		Log.d(LOG_TAG, "savePhoto passed photo data of " + dx + 'x' + dy + " - bytes=" + data.length);	
	}
	
	/**
	 * Returns 1 or 0 rather than a boolean. It gives 0 when there is no robot control, no robot,
	 * or the robot is not connected, and logs an error only for the first two.
	 */
	public static int isRobotConnected()
	{
		RobotControl robotControled = RobotProvider.getDefaultProvider().getRobotControl();
		Robot robot = ( robotControled == null ? null : robotControled.getRobot() );
		if(robot == null)
		{
			Log.e(LOG_TAG, "robotControlled = " + robotControled + ", Robot =" + robot);
			return 0;
		}
		return ( robot.isConnected() ? 1 : 0 ) ;
		
	}
}
