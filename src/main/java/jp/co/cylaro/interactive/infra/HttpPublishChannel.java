/*
 * PublishChannel that sends an event's full request URL through HttpFetcher. It reports failures
 * and successes to the dispatcher callback, which frees the dispatcher to send the next event.
 */
package jp.co.cylaro.interactive.infra;

import jp.co.cylaro.interactive.commons.HttpFetcher;
import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.domain.publish.PublishChannel;
import jp.co.cylaro.interactive.domain.publish.PublishDispatcher;
import jp.co.cylaro.interactive.domain.publish.PublishEvent;
import jp.co.cylaro.interactive.domain.publish.PublishResponse;

public class HttpPublishChannel implements PublishChannel {

    @Override
    public void send(PublishEvent event, final PublishDispatcher.PublishCallback callback) {
        Logger.debug("pusblish to "+event);
        try {
            // The URL is the request's toString, which is either the stored URL or base, path and
            // query rebuilt from the payload.
            new HttpFetcher(false).fetch(event.getURI().toString(),
                    event.getURI().getRetryLimit(), new HttpFetcher.FetchListener() {
                @Override
                public void onFailure(PublishResponse message) {
                    callback.onError(message);
                }

                @Override
                public void onSuccess(Object response) {
                    // The success value must be a PublishResponse, or the cast throws
                    // ClassCastException.
                    callback.onResponse((PublishResponse)response);
                }
            });
        } catch (Exception e) {
            // A synchronous exception becomes a status-less response whose text is the exception
            // message, so the dispatcher still moves on through onError.
            callback.onError(new PublishResponse(new PublishResponse.ResponseMessage(e.getMessage())));
        }
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}
