/*
 * Requests arrive as broadcasts to a receiver registered in onCreate and are dispatched on the
 * action text after the common prefix. Every reply goes out as another broadcast, and errors go
 * out as a connection-error broadcast carrying an IllegalStateException. All handlers share the
 * current game and local player, so hosting or joining must come before setting the game state,
 * sending data or sending a command; otherwise these requests answer "Not in a game." The
 * mRegistered flag lets both the stop request and onDestroy unregister the receiver without
 * unregistering it twice. Game lists carry only games whose session ID equals the one last set.
 */
package valvitra.multiplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the networked multiplayer manager service, keeping everything of this one device
 * in memory: the session ID, the games, their players and the game state. It answers the request
 * broadcasts of {@link LocalMultiplayerClient}; as all players are on this device, sending to a
 * player is a local broadcast.
 */
@SuppressWarnings("deprecation")
public class MultiplayerManager extends Service {
    private static final String sTag = "Valvitra.MultiplayerManager";
    private static final String PREFIX = "com.valvitra.robotlibrary.multiplayer.";
    private static final String[] REQUESTS = {"SET_ID_INTENT", "GET_AVAILABLE_GAMES_INTENT",
            "GET_CURRENT_PLAYERS_INTENT", "HOST_GAME_INTENT", "JOIN_GAME_INTENT",
            "SET_GAME_STATE_INTENT", "SEND_DATA_TO_PLAYER_INTENT", "SEND_DATA_TO_ALL_INTENT",
            "SEND_COMMAND_TO_PLAYER_INTENT", "STOP_HOSTING_GAME_INTENT", "LEAVE_GAME_INTENT",
            "STOP_MULTIPLAYER_MANAGER_INTENT"};

    private String mSessionId;
    private final List<MultiplayerGame> mGames = new ArrayList<MultiplayerGame>();
    // Players of each game, by game id
    private final Map<String, List<RemotePlayer>> mPlayers = new HashMap<String, List<RemotePlayer>>();
    private MultiplayerGame mCurrentGame = null; // The game this device takes part in
    private RemotePlayer mLocalPlayer = null; // The player of this device in that game
    // Game state of each game, by game id
    private final Map<String, String> mGameStates = new HashMap<String, String>();
    private boolean mRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        for (String action : REQUESTS) {
            filter.addAction(PREFIX + action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mRequestReceiver, filter);
        }
        mRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        sendBroadcast(new Intent(PREFIX + "MULTIPLAYER_MANAGER_IS_ONLINE"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregister();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void unregister() {
        if (mRegistered) {
            unregisterReceiver(mRequestReceiver);
            mRegistered = false;
        }
    }

    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(PREFIX.length());
            if (action.equals("SET_ID_INTENT")) {
                mSessionId = intent.getStringExtra(PREFIX + "EXTRA_SESSION_ID");
            } else if (action.equals("GET_AVAILABLE_GAMES_INTENT")) {
                sendGames();
            } else if (action.equals("GET_CURRENT_PLAYERS_INTENT")) {
                sendPlayers(PREFIX + "CURRENT_PLAYERS_INTENT");
            } else if (action.equals("HOST_GAME_INTENT")) {
                hostGame(intent);
            } else if (action.equals("JOIN_GAME_INTENT")) {
                joinGame(intent);
            } else if (action.equals("SET_GAME_STATE_INTENT")) {
                setGameState(intent.getStringExtra(PREFIX + "EXTRA_GAME_STATE"));
            } else if (action.equals("SEND_DATA_TO_PLAYER_INTENT") || action.equals("SEND_DATA_TO_ALL_INTENT")) {
                sendGameData(intent);
            } else if (action.equals("SEND_COMMAND_TO_PLAYER_INTENT")) {
                Intent answer = new Intent(PREFIX + "DEVICE_COMMAND_RECEIVED_INTENT");
                answer.putExtra(PREFIX + "EXTRA_DEVICE_COMMAND_JSON",
                        intent.getStringExtra(PREFIX + "EXTRA_DEVICE_COMMAND_JSON"));
                deliver(answer, (RemotePlayer) intent.getParcelableExtra(PREFIX + "EXTRA_PLAYERS"));
            } else if (action.equals("STOP_HOSTING_GAME_INTENT")) {
                if (mCurrentGame != null && mLocalPlayer != null && mLocalPlayer.getIsHost()) {
                    mGames.remove(mCurrentGame);
                    mPlayers.remove(mCurrentGame.getId());
                    mGameStates.remove(mCurrentGame.getId());
                    sendGames();
                }
            } else if (action.equals("LEAVE_GAME_INTENT")) {
                leaveGame();
            } else if (action.equals("STOP_MULTIPLAYER_MANAGER_INTENT")) {
                unregister();
                stopSelf();
            }
        }
    };

    private void hostGame(Intent intent) {
        String session_id = intent.getStringExtra(PREFIX + "EXTRA_SESSION_ID");
        MultiplayerGame game = new MultiplayerGame(intent.getStringExtra(PREFIX + "EXTRA_GAME_NAME"),
                session_id != null ? session_id : mSessionId);
        RemotePlayer host = copyOf((RemotePlayer) intent.getParcelableExtra(PREFIX + "EXTRA_PLAYER"));
        host.setIsHost(true);

        List<RemotePlayer> players = new ArrayList<RemotePlayer>();
        players.add(host);
        mGames.add(game);
        mPlayers.put(game.getId(), players);
        mCurrentGame = game;
        mLocalPlayer = host;
        mGameStates.put(game.getId(), PREFIX + "EXTRA_GAME_STATE_LOBBY");
        sendPlayers(PREFIX + "PLAYERS_CHANGED_INTENT");
    }

    private void joinGame(Intent intent) {
        MultiplayerGame game = intent.getParcelableExtra(PREFIX + "EXTRA_GAME");
        MultiplayerGame held = null;
        for (MultiplayerGame g : mGames) {
            if (g.getId().equals(game.getId())) {
                held = g;
            }
        }
        if (held == null) {
            sendError("No game \"" + game.getName() + "\" to join.");
            return;
        }

        RemotePlayer player = copyOf((RemotePlayer) intent.getParcelableExtra(PREFIX + "EXTRA_PLAYER"));
        player.setIsHost(false);
        List<RemotePlayer> players = mPlayers.get(held.getId());
        players.remove(find(players, player));
        players.add(player);
        mCurrentGame = held;
        mLocalPlayer = player;
        sendPlayers(PREFIX + "PLAYERS_CHANGED_INTENT");
    }

    private void leaveGame() {
        if (mCurrentGame == null) {
            return;
        }
        List<RemotePlayer> players = mPlayers.get(mCurrentGame.getId());
        if (players != null) {
            players.remove(find(players, mLocalPlayer));
        }
        sendPlayers(PREFIX + "PLAYERS_CHANGED_INTENT");
        mCurrentGame = null;
        mLocalPlayer = null;
    }

    private void setGameState(String state) {
        if (mCurrentGame == null) {
            sendError("Not in a game.");
            return;
        }
        String current = mGameStates.get(mCurrentGame.getId());
        if ((PREFIX + "EXTRA_GAME_STATE_RESUME").equals(state)) {
            // Resuming a paused game runs it again; otherwise the state stays as it is
            state = (PREFIX + "EXTRA_GAME_STATE_PAUSED").equals(current) ? PREFIX + "EXTRA_GAME_STATE_STARTED" : current;
        }
        mGameStates.put(mCurrentGame.getId(), state);

        Intent answer = new Intent(PREFIX + "GAME_STATE_CHANGED_INTENT");
        answer.putExtra(PREFIX + "EXTRA_GAME_STATE", state);
        answer.putExtra(PREFIX + "EXTRA_IS_HOST", mLocalPlayer != null && mLocalPlayer.getIsHost());
        sendBroadcast(answer);
    }

    private void sendGameData(Intent intent) {
        Intent answer = new Intent(PREFIX + "RECEIVED_GAME_DATA_INTENT");
        try {
            JSONObject json = new JSONObject(intent.getStringExtra(PREFIX + "EXTRA_GAME_DATA"));
            if (mLocalPlayer != null) {
                json.put("SENDER", mLocalPlayer.getUUID());
            }
            answer.putExtra(PREFIX + "EXTRA_GAME_DATA", json.toString());
        } catch (JSONException e) {
            Log.e(sTag, "Failed to parse game data.", e);
            return;
        }
        deliver(answer, (RemotePlayer) intent.getParcelableExtra(PREFIX + "EXTRA_PLAYER"));
    }

    /**
     * Broadcasts a message for a player of the current game (for all of them when the player is
     * null), or a connection error when there is no such game or player.
     */
    private void deliver(Intent answer, RemotePlayer to) {
        if (mCurrentGame == null) {
            sendError("Not in a game.");
        } else if (to != null && find(mPlayers.get(mCurrentGame.getId()), to) == null) {
            sendError("Player " + to.getName() + " is not in the game.");
        } else {
            sendBroadcast(answer);
        }
    }

    private void sendGames() {
        ArrayList<MultiplayerGame> games = new ArrayList<MultiplayerGame>();
        for (MultiplayerGame g : mGames) {
            if (g.getSessionId() != null && g.getSessionId().equals(mSessionId)) {
                games.add(g);
            }
        }
        Intent i = new Intent(PREFIX + "AVAILABLE_GAMES_CHANGED_INTENT");
        i.putParcelableArrayListExtra(PREFIX + "EXTRA_GAMES", games);
        sendBroadcast(i);
    }

    private void sendPlayers(String action) {
        ArrayList<RemotePlayer> players = new ArrayList<RemotePlayer>();
        if (mCurrentGame != null && mPlayers.get(mCurrentGame.getId()) != null) {
            for (RemotePlayer p : mPlayers.get(mCurrentGame.getId())) {
                players.add(copyOf(p));
            }
        }
        Intent i = new Intent(action);
        i.putParcelableArrayListExtra(PREFIX + "EXTRA_PLAYERS", players);
        sendBroadcast(i);
    }

    private void sendError(String message) {
        Intent i = new Intent(PREFIX + "CONNECTION_ERROR_INTENT");
        i.putExtra(PREFIX + "EXTRA_EXCEPTION", new IllegalStateException(message));
        sendBroadcast(i);
    }

    private static RemotePlayer find(List<RemotePlayer> players, RemotePlayer player) {
        if (players != null && player != null) {
            for (RemotePlayer p : players) {
                if (p.getUUID().equals(player.getUUID())) {
                    return p;
                }
            }
        }
        return null;
    }

    // Intents are not parcelled between clients and this service on one device, so it keeps copies.
    private static RemotePlayer copyOf(RemotePlayer player) {
        RemotePlayer copy = new RemotePlayer();
        if (player != null) {
            copy.fill(player);
        }
        return copy;
    }
}
