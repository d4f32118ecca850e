/*
 * Holds one queued send: a PublishRequest, a random UuidEventIdentity, the time it was built, and
 * an event name. PublishDispatcher stores a SendType constant name as the event name and later
 * turns it back into a channel. Equality compares identity only.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.util.Date;

public class DefaultPublishEvent implements PublishEvent {
    private EventIdentity identity;

    public EventIdentity getIdentity() {
        return identity;
    }

    public Date getOccurredOn() {
        return occurredOn;
    }

    public String getEventName() {
        return eventName;
    }

    private Date occurredOn;
    private String eventName;

    public DefaultPublishEvent(EventIdentity identity, PublishRequest uri, String eventName){
        this.identity = identity;
        this.uri = uri;
        // The timestamp is taken when the event is built, which is enqueue time, not send time.
        this.occurredOn = new Date();
        this.eventName = eventName;
    }

    public boolean equals(Object obj){
        if(obj instanceof DefaultPublishEvent){
            return (((DefaultPublishEvent) obj).identity).equals(this.identity);
        } else {
            return false;
        }
    }

    public PublishRequest getURI() {
        return uri;
    }

    private PublishRequest uri;

    public int hashCode(){
        return occurredOn.hashCode();
    }

    public String toString(){
        return "[identity]"+identity+",[uri]"+uri+",[occurredOn]"+occurredOn+",[eventName]"+eventName;
    }
}
