package valvitra.multiplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import valvitra.robot.base.DeviceCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMultiplayerClient implements MultiplayerClient {
    private static final String sTag = "Valvitra.LocalMultiplayerClient";
    private Context mContext;
    private List<RemotePlayer> mPlayers = new ArrayList<RemotePlayer>();
    private RemotePlayer mLocalPlayer;
    private boolean mGameRunning = false;
    private OnOnlineListener mOnOnlineListener = null;
    private OnGetGamesListener mOnGetGamesListener = null;
    private OnGameDataReceivedListener mOnGameDataReceivedListener = null;
    private OnConnectionErrorListener mOnConnectionErrorListener = null;
    private OnDeviceCommandReceivedListener mOnDeviceCommandReceivedListener = null;
    private OnGetPlayersListener mOnGetPlayersListener = null;
    private OnPlayersChangedListener mOnPlayersChangedListener = null;
    private OnGameStartListener mOnGameStartListener = null;
    private OnLobbyListener mOnLobbyListener = null;
    private OnGameEndListener mOnGameEndListener = null;
    private OnGamePausedListener mOnGamePausedListener = null;
    private boolean mIsHost = false;
    private List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private boolean mStarted = false;
    private boolean mOnline = false;
    private String mSessionId = "sphero01"; //Default session ID
    private volatile boolean mPollingPlayers = false;
    private int mPollPlayersInterval = 2000;

    private volatile Thread mPollPlayersThread;
    private final Runnable mPollPlayers = new Runnable() {
        @Override
        public void run() {
            mPollingPlayers = true;
            // A thread that a later start has replaced ends at its next turn.
            while (mPollingPlayers && mPollPlayersThread == Thread.currentThread()) {
                requestAvailablePlayers();
                synchronized (this) {
                    try {
                        // Falls back to the default interval when the given one is not positive
                        wait(mPollPlayersInterval > 0 ? mPollPlayersInterval : 2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public LocalMultiplayerClient(Context context) {
        mContext = context;
        mLocalPlayer = new RemotePlayer();
    }

    /**
     * Sets the session ID and sends it to the Multiplayer Manager Service.
     *
     * @param id The ID
     */
    public void setSessionId(String id) {
        mSessionId = id;
        sendSetSessionId();
    }

    @Override
    public void open() {
        Intent i_start_multiplayer_manager = new Intent(mContext,
                MultiplayerManager.class);
        boolean running = mContext.startService(i_start_multiplayer_manager) != null;

        start();
        if (running && mOnOnlineListener != null && mStarted && ! mOnline) {
            mOnline = true;
            mOnOnlineListener.onOnline(mContext);
        }
    }

    /**
     * Start listening to the multiplayer service.
     * <P>
     * You must call this method before using the client. When you are done
     * using the multiplayer client, call {@link #stop()}.
     */
    public void start() {
        registerReceiver(mContext, mMultiplayerOnlineBroadcastReceiver,
                new IntentFilter(
                        "com.valvitra.robotlibrary.multiplayer.MULTIPLAYER_MANAGER_IS_ONLINE"));
        registerReceiver(mContext, mGameDataBroadcastReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.RECEIVED_GAME_DATA_INTENT"));
        registerReceiver(mContext, mNumGamesChangedReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.AVAILABLE_GAMES_CHANGED_INTENT"));
        registerReceiver(mContext, mNumPlayersChangedReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.PLAYERS_CHANGED_INTENT"));
        registerReceiver(mContext, mConnectionErrorReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.CONNECTION_ERROR_INTENT"));
        registerReceiver(mContext, mDeviceCommandReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.DEVICE_COMMAND_RECEIVED_INTENT"));
        registerReceiver(mContext, mGetPlayersReceiver, new IntentFilter(
                "com.valvitra.robotlibrary.multiplayer.CURRENT_PLAYERS_INTENT"));
        registerReceiver(mContext, mGameStateChangedReceiver,
                new IntentFilter("com.valvitra.robotlibrary.multiplayer.GAME_STATE_CHANGED_INTENT"));

        mStarted = true;
    }

    /**
     * Causes requestAvailablePlayers to be called automatically, according to the interval set.
     * @param interval At what interval, to refresh the list of available players.
     *                 Given in milliseconds.
     */
    public void startPollingPlayers(int interval) {
        boolean polling = mPollingPlayers;
        mPollingPlayers = true;
        mPollPlayersInterval = interval;
        // A thread starts only once: polling again takes a new one, and a start while polling
        // only sets the interval.
        if (!polling) {
            mPollPlayersThread = new Thread(mPollPlayers);
            mPollPlayersThread.start();
        }
    }

    public void stopPollingPlayers() {
        mPollingPlayers = false;
        mPollPlayersInterval = 2000;
    }

    /**
     * Unregister receivers and stop polling players.
     */
    public void stop() {
        for (BroadcastReceiver b : mReceivers) {
            unregisterReceiver(mContext, b);
        }
        mReceivers.clear();
        stopPollingPlayers();
        mStarted = false;
        // Once listening again, the client tells its online listener anew.
        mOnline = false;
    }

    /**
     * Request list of available games
     * @see #setOnGetGamesListener(valvitra.multiplayer.LocalMultiplayerClient.OnGetGamesListener)
     */
    public void requestAvailableGames() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.GET_AVAILABLE_GAMES_INTENT");

        mContext.sendBroadcast(i);
    }

    /**
     * Request list of available players
     * @see #setOnGetPlayersListener(valvitra.multiplayer.LocalMultiplayerClient.OnGetPlayersListener)
     */
    public void requestAvailablePlayers() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.GET_CURRENT_PLAYERS_INTENT");

        mContext.sendBroadcast(i);
    }

    /**
     * Host a new game on the local device.
     *
     * @param game_name Name of the game.
     */
    public void hostNewGame(String game_name) {
        hostNewGame(game_name, null);
    }

    /**
     * Host a new game on the local device.
     *
     * @param game_name Name of the game.
     * @param session_id The session ID string that other clients will use to determine if they
     *                   can find the game.
     */
    public void hostNewGame(String game_name, String session_id) {
        mLocalPlayer.setIsHost(true);
        hostNewGame(game_name, session_id, mLocalPlayer);
    }

    /**
     * Host a new game on the local device.
     *
     * @param game_name Name of the game.
     * @param session_id The session ID string that other clients will use to determine if they
     *                   can find the game.
     * @param local_player When not using the default player object provided by the Client,
     *                     this parameter can be used to set the player object.
     */
    public void hostNewGame(String game_name, String session_id,
                            RemotePlayer local_player) {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.HOST_GAME_INTENT");

        if (session_id != null) {
            i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_SESSION_ID", session_id);
        }

        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_NAME", game_name);
        if (local_player != null) {
            i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYER", local_player);
        }

        mContext.sendBroadcast(i);

        mIsHost = true;
    }

    /**
     * Called by the host to advance from the lobby to the game itself by
     * setting the game state to started.
     */
    public void startGame() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SET_GAME_STATE_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE",
                "com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_STARTED");

        mContext.sendBroadcast(i);
    }

    /**
     * Called by the host to end the game by setting the game state to ended.
     */
    public void endGame() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SET_GAME_STATE_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE",
                "com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_ENDED");

        mContext.sendBroadcast(i);
    }

    /**
     * Join an available game.
     *
     * @param game The game object.
     */
    public void joinGame(MultiplayerGame game) {
        mLocalPlayer.setIsHost(false);
        joinGame(game, mLocalPlayer);
    }

    /**
     * Join an available game.
     *
     * @param game The game object.
     * @param local_player When not using the default player object provided by the Client,
     *                     this parameter can be used to set the player object.
     */
    public void joinGame(MultiplayerGame game, RemotePlayer local_player) {
        Intent i = null;

        // Only join when a game is given
        if (game != null) {
            i = new Intent("com.valvitra.robotlibrary.multiplayer.JOIN_GAME_INTENT");
            i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME", game);
            if (local_player != null) {
                i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYER", local_player);
            }

            mContext.sendBroadcast(i);
        }
    }

    /**
     * Set the local player for this client. This method will ONLY SET the data
     * on the client. The player must call the join or host method in order
     * to send that player information to the other devices.
     *
     * @param local_player
     *            The player object you would like to set as the local player.
     */
    public void setLocalPlayer(RemotePlayer local_player) {
        mLocalPlayer = local_player;
    }

    public boolean isLocalPlayer(RemotePlayer player) {
        return player.getUUID().equals(mLocalPlayer.getUUID());
    }

    /**
     * Return to the lobby from an in-progress game. The method sends the game
     * into the lobby state and requests the current players.
     */
    public void returnToLobby() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SET_GAME_STATE_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE",
                "com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_LOBBY");

        mContext.sendBroadcast(i);
        requestAvailablePlayers();
    }

    public void pauseGame() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SET_GAME_STATE_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE",
                "com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_PAUSED");

        mContext.sendBroadcast(i);
    }

    public void resumeGame() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SET_GAME_STATE_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE",
                "com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_RESUME");

        mContext.sendBroadcast(i);
    }

    public void setOnGetGamesListener(OnGetGamesListener listener) {
        mOnGetGamesListener = listener;
    }

    public void setOnOnlineListener(OnOnlineListener listener) {
        mOnOnlineListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        mOnConnectionErrorListener = listener;
    }

    public void setOnDeviceCommandReceivedListener(OnDeviceCommandReceivedListener listener) {
        mOnDeviceCommandReceivedListener = listener;
    }

    public void setOnGetPlayersListener(OnGetPlayersListener listener) {
        mOnGetPlayersListener = listener;
    }

    public void setOnPlayersChangedListener(OnPlayersChangedListener listener) {
        mOnPlayersChangedListener = listener;
    }

    public void setOnGameStartListener(OnGameStartListener listener) {
        mOnGameStartListener = listener;
    }

    public void setOnLobbyListener(OnLobbyListener listener) {
        mOnLobbyListener = listener;
    }

    public void setOnGameEndListener(OnGameEndListener listener) {
        mOnGameEndListener = listener;
    }

    public void setOnGameDataReceivedListener(OnGameDataReceivedListener listener) {
        mOnGameDataReceivedListener = listener;
    }

    public void setOnGamePausedListener(OnGamePausedListener listener) {
        mOnGamePausedListener = listener;
    }

    public boolean getIsHost() {
        return mIsHost;
    }

    public RemotePlayer getLocalPlayer() {
        return mLocalPlayer;
    }

    /**
     * Send data to a single player.
     *
     * @param game_data
     *            Data you want to send to the player.
     * @param player
     *            Player that will receive the data.
     */
    public void sendGameDataTo(JSONObject game_data, RemotePlayer player) {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SEND_DATA_TO_PLAYER_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_DATA", game_data.toString());
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYER", player);

        mContext.sendBroadcast(i);
    }

    /**
     * Send data to all players.
     *
     * @param game_data Data you want to send.
     */
    public void sendGameDataToAll(JSONObject game_data) {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SEND_DATA_TO_ALL_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_DATA", game_data.toString());

        mContext.sendBroadcast(i);
    }

    public void sendGameDataToHost(JSONObject game_data) {
        for (RemotePlayer p : mPlayers) {
            if (p.getIsHost()) {
                sendGameDataTo(game_data, p);
                return;
            }
        }
    }

    /**
     * Send a device command to a player.
     *
     * @param json JSON form of the device command.
     * @param player Player that will receive the command.
     */
    public void sendDeviceCommandJsonTo(JSONObject json, RemotePlayer player) {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.SEND_COMMAND_TO_PLAYER_INTENT");
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_DEVICE_COMMAND_JSON", json.toString());
        i.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYERS", player);

        mContext.sendBroadcast(i);
    }

    /**
     * Called to send a device command to a player.
     *
     * @param command Device command to send to the player.
     * @param player Player that will receive the command.
     */
    public void sendDeviceCommandTo(DeviceCommand command, RemotePlayer player) {
        JSONObject json;
        try {
            json = command.getJSON();
            sendDeviceCommandJsonTo(json, player);
        } catch (JSONException e) {
            Log.e(sTag, "Failed to get JSON to send DeviceCommand to player.", e);
        }
    }

    /**
     * Called to leave the current game, stopping hosting first when this client is the host.
     */
    public void leaveGame() {
        Intent i;
        if (mIsHost) {
            i = new Intent("com.valvitra.robotlibrary.multiplayer.STOP_HOSTING_GAME_INTENT");
            mContext.sendBroadcast(i);
        }

        i = new Intent("com.valvitra.robotlibrary.multiplayer.LEAVE_GAME_INTENT");
        mContext.sendBroadcast(i);
    }

    @Override
    public void close() {
        Intent i = new Intent("com.valvitra.robotlibrary.multiplayer.STOP_MULTIPLAYER_MANAGER_INTENT");
        mContext.sendBroadcast(i);

        stop();
    }

    private BroadcastReceiver mMultiplayerOnlineBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(sTag, "Multiplayer Service Started.");
            sendSetSessionId();

            if (mOnOnlineListener != null && mStarted && ! mOnline) {
                mOnline = true;
                mOnOnlineListener.onOnline(context);
            }
        }
    };

    private BroadcastReceiver mGameDataBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data_string = intent
                    .getStringExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_DATA");
            Log.d(sTag, data_string);
            try {
                JSONObject json = new JSONObject(data_string);

                String uuid = null;
                if (json.has("SENDER")) {
                    uuid = json.getString("SENDER");
                }

                RemotePlayer player = null;
                if (uuid != null) {
                    for (RemotePlayer p : mPlayers) {
                        if (p.getUUID().equals(uuid)) {
                            player = p;
                        }
                    }
                }

                if (mOnGameDataReceivedListener != null && mStarted) {
                    mOnGameDataReceivedListener.onGameDataReceived(context,
                            json, player);
                }
            } catch (JSONException e) {
                Log.e(sTag, "Failed to parse game data.", e);
            }
        }
    };

    private BroadcastReceiver mNumGamesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<MultiplayerGame> games = intent
                    .getParcelableArrayListExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAMES");

            String out = "Games changed. Games: \n";
            for (MultiplayerGame game : games) {
                out = out + game.getName() + "\n";
            }
            Log.d(sTag, out);

            if (mOnGetGamesListener != null && mStarted)
                mOnGetGamesListener.onGetGames(context, games);
        }
    };

    private BroadcastReceiver mGameStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsHost = intent.getBooleanExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_IS_HOST", false);

            String state = intent.getStringExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE");
            if (state != null) {
                if (state.equals("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_STARTED")) {
                    if (mOnGameStartListener != null) {
                        mOnGameStartListener.onGameStart(context);
                    }
                } else if (state.equals("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_LOBBY")) {
                    if (mOnLobbyListener != null) {
                        mOnLobbyListener.onLobby(context);
                    }
                } else if (state.equals("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_ENDED")) {
                    if (mOnGameEndListener != null) {
                        mOnGameEndListener.onGameEnd(context);
                    }
                } else if (state.equals("com.valvitra.robotlibrary.multiplayer.EXTRA_GAME_STATE_PAUSED")) {
                    if (mOnGamePausedListener != null) {
                        mOnGamePausedListener.onGamePaused(context);
                    }
                }
            } else {
                Log.w(sTag, "MultiplayerManager Service sent a GAME_STATE_CHANGED_INTENT, " +
                        "but contained no game state.");
            }
        }
    };

    private BroadcastReceiver mNumPlayersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<RemotePlayer> players = intent
                    .getParcelableArrayListExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYERS");
            if (players != null) {
                mPlayers.clear();
                mPlayers.addAll(players);
            }


            String out = "Players changed. Players: \n";
            for (RemotePlayer p : mPlayers) {
                out = out + p.getName() + "\n";

                if (p.getUUID().equals(mLocalPlayer.getUUID())) {
                    mLocalPlayer.fill(p);
                }
            }
            Log.d(sTag, out);

            if (mOnPlayersChangedListener != null && mStarted)
                mOnPlayersChangedListener.onPlayersChanged(context, mPlayers);
        }
    };

    private BroadcastReceiver mGetPlayersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<RemotePlayer> players = intent
                    .getParcelableArrayListExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_PLAYERS");
            if (players != null) {
                mPlayers.clear();
                mPlayers.addAll(players);
            }

            if (mPlayers != null) {
                String out = "Players received. Players: \n";
                for (RemotePlayer p : mPlayers) {
                    out = out + p.getName() + "\n";

                    if (p.getUUID().equals(mLocalPlayer.getUUID())) {
                        mLocalPlayer.fill(p);
                    }
                }
                Log.d(sTag, out);

                if (mOnGetPlayersListener != null && mStarted)
                    mOnGetPlayersListener.onGetPlayers(context, mPlayers);
            }
        }
    };

    private BroadcastReceiver mConnectionErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Exception e = (Exception) intent
                    .getSerializableExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_EXCEPTION");

            if (mOnConnectionErrorListener != null && mStarted)
                mOnConnectionErrorListener.onConnectionError(context, e);
        }
    };

    private BroadcastReceiver mDeviceCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json_string = intent
                    .getStringExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_DEVICE_COMMAND_JSON");

            try {
                JSONObject json = new JSONObject(json_string);

                if (mOnDeviceCommandReceivedListener != null && mStarted) {
                    mOnDeviceCommandReceivedListener.onDeviceCommandReceived(context, json);
                }
            } catch (JSONException e) {
                Log.e(sTag, "Unable to parse device command JSON.", e);
            }
        }
    };

    /**
     * Registers a receiver with an intent filter once and keeps it in a local
     * collection so that it can be unregistered later.
     *
     * @param context Context to use for handling.
     * @param receiver Broadcast receiver.
     * @param filter Filter to apply with receiving intents.
     */
    private void registerReceiver(Context context, BroadcastReceiver receiver,
                                  IntentFilter filter) {
        if (! mReceivers.contains(receiver)) {
            context.registerReceiver(receiver, filter);
            mReceivers.add(receiver);
        }
    }

    private void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            Log.e(sTag, "Failed to unregister a receiver. This is likely because " +
                    "it was not registered or has already been removed.", e);
        }
    }

    private void sendSetSessionId() {
        Log.d(sTag, "Sending ID to Multiplayer Service.");
        Intent setIdIntent = new Intent("com.valvitra.robotlibrary.multiplayer.SET_ID_INTENT");
        setIdIntent.putExtra("com.valvitra.robotlibrary.multiplayer.EXTRA_SESSION_ID", mSessionId);
        mContext.sendBroadcast(setIdIntent);
    }

    /* Callback Interfaces */
    public interface OnOnlineListener {
        void onOnline(Context context);
    }

    public interface OnGetGamesListener {
        void onGetGames(Context context, List<MultiplayerGame> lp);
    }

    public interface OnGetPlayersListener {
        void onGetPlayers(Context context, List<RemotePlayer> lp);
    }

    public interface OnPlayersChangedListener {
        void onPlayersChanged(Context context, List<RemotePlayer> lp);
    }

    public interface OnGameStartListener {
        void onGameStart(Context context);
    }

    public interface OnLobbyListener {
        void onLobby(Context context);
    }

    public interface OnGameEndListener {
        void onGameEnd(Context context);
    }

    public interface OnGamePausedListener {
        void onGamePaused(Context context);
    }

    public interface OnConnectionErrorListener {
        void onConnectionError(Context context, Exception e);
    }

    public interface OnGameDataReceivedListener {
        void onGameDataReceived(Context context, JSONObject gameData,
                                RemotePlayer player);
    }

    public interface OnDeviceCommandReceivedListener {
        void onDeviceCommandReceived(Context context, JSONObject json);
    }
}
