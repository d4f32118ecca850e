/*
 * Sends publish events one at a time through their SendType channel. The queue and the sending
 * flag are static, so every thread shares them, while the ThreadLocal holds one dispatcher object
 * per thread. enqueue wraps a request into an event and calls sendNext. sendNext removes the queue
 * head only when nothing is in flight. Each channel callback clears the flag and calls sendNext
 * again, which chains the queued sends in order.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.util.ArrayList;
import java.util.List;

public class PublishDispatcher {
    /**
     * True while an event has been handed to a channel and its callback has not yet run; it blocks
     * sendNext from starting a second send.
     */
    private static volatile boolean sending = false;
    private static List<DefaultPublishEvent> queue;
    private static final ThreadLocal<PublishDispatcher> instances = new ThreadLocal<PublishDispatcher>() {
        @Override
        protected PublishDispatcher initialValue() {
            return new PublishDispatcher();
        }
    };

    /**
     * Each call replaces the shared queue with a new empty list and resets sending to false before
     * it returns this thread's instance. Events still queued at that moment are therefore dropped.
     */
    public static synchronized PublishDispatcher current() {
        sending = false;
        queue = new ArrayList<DefaultPublishEvent>();
        return instances.get();
    }

    /**
     * sendState becomes the event name, so it must equal a SendType constant name, as in "RUNNING"
     * or "STAND_BY".
     */
    public void enqueue(PublishRequest publishLog, String sendState) {
        synchronized (PublishDispatcher.class) {
            queue.add(new DefaultPublishEvent(new UuidEventIdentity(), publishLog, sendState));
        }
        sendNext();
    }

    public void clear() {
        synchronized (PublishDispatcher.class) {
            queue.clear();
        }
    }

    public void sendNext() {
        DefaultPublishEvent next = null;
        synchronized (PublishDispatcher.class) {
            if(queue.size() == 0){
                return;
            }
            // The head is taken and the flag set under the same class lock, so two threads cannot
            // both start a send.
            if(!sending){
                sending = true;
                next = queue.get(0);
                queue.remove(next);
            }
        }
        if(next != null){
            final DefaultPublishEvent event = next;
            // The channel call runs outside the lock. valueOf throws IllegalArgumentException for
            // a name that is not a SendType constant.
            SendType sendType = SendType.valueOf(event.getEventName());
            sendType.send(event, new PublishCallback() {
                public void onResponse(PublishResponse response) {
                    if(event.getURI().getCallback() != null){
                        // A status code of exactly 200 counts as success. For example, 204 or 500
                        // both reach onFailure.
                        if(response.getStatus().getCode() != 200){
                            event.getURI().getCallback().onFailure();
                        } else {
                            event.getURI().getCallback().onSuccess();
                        }
                    }
                    PublishDispatcher.sending = false;
                    sendNext();
                }
                public void onError(PublishResponse response) {
                    if(event.getURI().getCallback() != null){
                        event.getURI().getCallback().onFailure();
                    }
                    PublishDispatcher.sending = false;
                    sendNext();
                }
            });
        }
    }

    public interface PublishCallback{
        void onResponse(PublishResponse response);
        void onError(PublishResponse response);
    }
}
