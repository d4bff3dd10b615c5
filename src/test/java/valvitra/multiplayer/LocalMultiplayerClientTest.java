/*
 * Tests LocalMultiplayerClient against the in-memory MultiplayerManager, which Robolectric runs on
 * this device. Every listener appends a short string to one event list, and each test compares
 * that whole list in order. Requests and answers travel as broadcasts, which reach the receivers
 * only when the main looper is idled, so each test idles before it asserts. setUp opens the client
 * before it starts the manager, so the client is already listening when the manager announces that
 * it is online.
 */
package valvitra.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sellaro.activity.ENDCamActivity;
import valvitra.robot.base.RollCommand;

@RunWith(RobolectricTestRunner.class)
public class LocalMultiplayerClientTest {
    private Context mContext;
    private LocalMultiplayerClient mClient;
    private MultiplayerManager mManager;
    /**
     * Events in arrival order: "online", games joined by spaces, or players as built by names().
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Replaced by each games answer, so a test can join the first game listed.
     */
    private List<MultiplayerGame> mGames = new ArrayList<MultiplayerGame>();

    @Before
    public void setUp() {
        mContext = Robolectric.buildActivity(ENDCamActivity.class).setup().get();
        mClient = new LocalMultiplayerClient(mContext);
        mClient.setOnOnlineListener(c -> mEvents.add("online"));
        mClient.setOnGetGamesListener((c, games) -> {
            mGames = games;
            mEvents.add(games.stream().map(MultiplayerGame::getName).collect(Collectors.joining(" ")));
        });
        mClient.setOnPlayersChangedListener((c, players) -> mEvents.add(names(players)));
        mClient.open();
        // The manager's onStartCommand broadcasts that it is online; the idle below delivers this
        // as the first "online" event.
        mManager = Robolectric.buildService(MultiplayerManager.class,
                new Intent(mContext, MultiplayerManager.class)).create().startCommand(0, 1).get();
        idle();
    }

    @After
    public void tearDown() {
        mClient.close();
        idle();
    }

    @Test
    public void openGoesOnlineOnceUntilCloseStopsTheManager() {
        mClient.setOnGetPlayersListener((c, players) -> mEvents.add("players"));
        // Setup produces exactly one online event, and no players event arrives unless it is asked
        // for.
        assertEquals(List.of("online"), mEvents);

        mClient.close();
        idle();
        assertTrue(shadowOf(mManager).isStoppedBySelf());
        mClient.requestAvailablePlayers();
        mContext.sendBroadcast(new Intent("com.valvitra.robotlibrary.multiplayer.CURRENT_PLAYERS_INTENT"));
        idle();
        // The test expects a closed client to report nothing, either for its own request or for a
        // players broadcast sent straight to it.
        assertEquals(List.of("online"), mEvents);

        mClient.open();
        idle();
        assertEquals(List.of("online", "online"), mEvents);
    }

    @Test
    public void listsTheGamesOfItsSessionJoinsAndFillsTheLocalPlayer() {
        mClient.setSessionId("alpha");
        mClient.hostNewGame("Elsewhere", "beta");
        mClient.hostNewGame("Here");
        mClient.requestAvailableGames();
        idle();
        mClient.joinGame(mGames.get(0), new RemotePlayer("Guest"));
        idle();
        // "Elsewhere" is hosted under session beta, so the manager lists only "Here" for session
        // alpha. Joining it as Guest gives host Player plus Guest, which names() turns into
        // "*Player Guest".
        assertEquals(List.of("online", "*Player", "*Player", "Here", "*Player Guest"), mEvents);

        List<RemotePlayer> got = new ArrayList<RemotePlayer>();
        mClient.setOnGetPlayersListener((c, players) -> got.addAll(players));
        // The host flag is cleared here so the assertion below shows that the players answer sets
        // it again.
        mClient.getLocalPlayer().setIsHost(false);
        mClient.requestAvailablePlayers();
        idle();
        assertEquals("*Player Guest", names(got));
        assertTrue(mClient.getLocalPlayer().getIsHost());
    }

    @Test
    public void gameStatesReachTheirListeners() {
        mClient.setOnGameStartListener(c -> mEvents.add("started"));
        mClient.setOnGamePausedListener(c -> mEvents.add("paused"));
        mClient.setOnLobbyListener(c -> mEvents.add("lobby"));
        mClient.setOnGameEndListener(c -> mEvents.add("ended"));
        mClient.hostNewGame("Race");
        mClient.startGame();
        mClient.pauseGame();
        mClient.resumeGame();
        mClient.returnToLobby();
        mClient.endGame();
        idle();
        // Resume turns the paused state into started, so "started" appears twice.
        assertEquals(List.of("online", "*Player", "started", "paused", "started", "lobby", "ended"), mEvents);
        assertTrue(mClient.getIsHost());
    }

    @Test
    public void gameDataArrivesWithItsSender() throws JSONException {
        mClient.setOnGameDataReceivedListener((c, data, player) ->
                mEvents.add(data.optInt("n") + " " + player.getUUID()));
        mClient.hostNewGame("Race");
        idle();
        RemotePlayer me = mClient.getLocalPlayer();
        mClient.sendGameDataTo(new JSONObject().put("n", 1), me);
        mClient.sendGameDataToAll(new JSONObject().put("n", 2));
        mClient.sendGameDataToHost(new JSONObject().put("n", 3));
        idle();
        String id = me.getUUID();
        // Each message comes back carrying the UUID of the sender, which is the manager's local
        // player.
        assertEquals(List.of("online", "*Player", "1 " + id, "2 " + id, "3 " + id), mEvents);
    }

    @Test
    public void deviceCommandArrivesAsItsJson() throws JSONException {
        mClient.setOnDeviceCommandReceivedListener((c, json) -> mEvents.add(json.toString()));
        mClient.hostNewGame("Race");
        idle();
        RollCommand command = new RollCommand(90f, 0.5f, false);
        mClient.sendDeviceCommandTo(command, mClient.getLocalPlayer());
        idle();
        assertEquals(List.of("online", "*Player", command.getJSON().toString()), mEvents);
    }

    @Test
    public void leavingAsGuestKeepsTheGameAndAsHostEndsIt() {
        mClient.setLocalPlayer(new RemotePlayer("Me"));
        // A second client hosts the game; the players-changed broadcast from that also reaches
        // mClient as "*Player".
        new LocalMultiplayerClient(mContext).hostNewGame("Race");
        mClient.requestAvailableGames();
        idle();
        mClient.joinGame(mGames.get(0));
        mClient.leaveGame();
        mClient.hostNewGame("Own");
        mClient.leaveGame();
        idle();
        // When the guest leaves, only the host "*Player" remains and "Race" stays listed. When the
        // host of "Own" leaves, its game and players are dropped before the players list is sent,
        // so the games list shows only "Race" and the players list is empty ("").
        assertEquals(List.of("online", "*Player", "Race", "*Player Me", "*Player", "*Me", "Race", ""), mEvents);
    }

    @Test
    public void joiningAMissingGameIsAConnectionError() {
        mClient.setOnConnectionErrorListener((c, e) -> mEvents.add(e.getMessage()));
        mClient.joinGame(new MultiplayerGame("Ghost", "alpha"));
        idle();
        // The manager finds no held game with this id and broadcasts a connection error with this
        // message.
        assertEquals(List.of("online", "No game \"Ghost\" to join."), mEvents);
    }

    @Test
    public void pollingPlayersRepeatsUntilStopped() throws InterruptedException {
        // An array so that the lambda can increment the count.
        int[] polls = {0};
        mClient.setOnGetPlayersListener((c, players) -> polls[0]++);
        mClient.startPollingPlayers(20);
        // Waits at most about 200 rounds of 10 ms for two polls, idling in each round so the
        // answers are delivered.
        for (int i = 0; i < 200 && polls[0] < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(polls[0] >= 2);

        mClient.stopPollingPlayers();
        // The pause lets any poll that is already under way finish before the baseline is taken.
        // The count must then stay the same over a further 100 ms.
        Thread.sleep(100);
        idle();
        int stopped = polls[0];
        Thread.sleep(100);
        idle();
        assertEquals(stopped, polls[0]);

        mClient.startPollingPlayers(20);
        // Starting twice in a row must still leave polling running.
        mClient.startPollingPlayers(20);
        for (int i = 0; i < 200 && polls[0] < stopped + 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(polls[0] >= stopped + 2);
    }

    /**
     * Host names carry a leading "*" and are joined with spaces, for example host Player and guest
     * Guest give "*Player Guest".
     */
    private static String names(List<RemotePlayer> players) {
        return players.stream().map(p -> (p.getIsHost() ? "*" : "") + p.getName())
                .collect(Collectors.joining(" "));
    }

    /**
     * Delivers the broadcasts and posted work that are queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
