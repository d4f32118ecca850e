/*
 * Read-only view of a queued send: its identity, creation time, channel name and request.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.util.Date;

public interface PublishEvent {
    EventIdentity getIdentity();
    Date getOccurredOn();
    String getEventName();
    PublishRequest getURI();
}
