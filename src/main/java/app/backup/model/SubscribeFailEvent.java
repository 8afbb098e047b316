/*
 * Marks a failed subscription; carries only the inherited subscribe id.
 */
package app.backup.model;

public class SubscribeFailEvent extends SubscribeEvent {

    public SubscribeFailEvent(String subscribeId) {
        super(subscribeId);
    }

}
