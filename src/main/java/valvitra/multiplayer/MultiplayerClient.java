package valvitra.multiplayer;

public interface MultiplayerClient {
    /**
     * Called to open the multiplayer service.
     */
    void open();

    /**
     * Called to close the multiplayer service.
     */
    void close();
}
