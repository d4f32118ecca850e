/*
 * Transport contract: send one event and report its outcome through the dispatcher's callback.
 */
package jp.co.cylaro.interactive.domain.publish;

public interface PublishChannel {
    void send(PublishEvent event, PublishDispatcher.PublishCallback callback);

    boolean isRemote();
}
