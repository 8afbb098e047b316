package app.backup.model;

/**
 * Base of all subscribe events; receivers match on subscribeId.
 */
public class SubscribeEvent {

    /**
     * the subscribe id describe which channel the event comes from.
     */
    public String subscribeId;

    public SubscribeEvent(String subscribeId) {
        this.subscribeId = subscribeId;
    }

}
