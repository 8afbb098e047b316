/*
 * Marks a successful subscription; carries only the inherited subscribe id.
 */
package app.backup.model;

public class SubscribeSuccessEvent extends SubscribeEvent {

    public SubscribeSuccessEvent(String subscribeId) {
        super(subscribeId);
    }
}
