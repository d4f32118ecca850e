/*
 * Maps each send mode to one shared channel instance. RUNNING sends over HTTP and STAND_BY
 * discards. PublishDispatcher reaches a constant through valueOf on the event name.
 */
package jp.co.cylaro.interactive.domain.publish;

import jp.co.cylaro.interactive.infra.HttpPublishChannel;
import jp.co.cylaro.interactive.infra.NoopPublishChannel;

enum SendType {
    STAND_BY("STAND_BY", new NoopPublishChannel()),
    RUNNING("RUNNING", new HttpPublishChannel());
    private String label;
    private PublishChannel channel;
    SendType(String label, PublishChannel channel) {
        this.label = label;
        this.channel = channel;
    }

    public void send(PublishEvent event, PublishDispatcher.PublishCallback
            callback) {
        // STAND_BY's channel never invokes the callback, so the dispatcher's sending flag stays
        // set until current() resets it.
        channel.send(event,callback);
    }
}
