/*
 * PublishChannel that drops every event and never invokes the callback. isRemote returns false.
 */
package jp.co.cylaro.interactive.infra;

import jp.co.cylaro.interactive.domain.publish.PublishChannel;
import jp.co.cylaro.interactive.domain.publish.PublishDispatcher;
import jp.co.cylaro.interactive.domain.publish.PublishEvent;

public class NoopPublishChannel implements PublishChannel {
    @Override
    public void send(PublishEvent event, PublishDispatcher.PublishCallback callback) {
    }
    @Override
    public boolean isRemote() {
        return false;
    }
}
