/*
 * Describes one beacon request in one of two forms. In the first, a complete URL string is sent as
 * is. In the second, a payload parameter list with optional overrides is appended to a resolved
 * base URL. hasUrl picks the form: toString and getQueryParams both branch on it. The payload form
 * rebuilds the URL from getBaseUrl, getRelativePath and the merged parameters. The URL form
 * returns or parses the stored string. HttpPublishChannel fetches the result of toString and uses
 * getRetryLimit.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cylaro.interactive.VrInteractiveTracker.BeaconCallback;
import jp.co.cylaro.interactive.commons.Logger;
import jp.co.cylaro.interactive.commons.StringUtils;
import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.model.InteractiveRequest;
import jp.co.cylaro.interactive.domain.model.ParamList;
import jp.co.cylaro.interactive.domain.model.QueryParam;

public class PublishRequest {
    private String url;
    private VrConfig config;
    private String path;
    private ParamList overrides;
    private InteractiveRequest payload;
    private BeaconCallback callback;

    /**
     * Parses the stored URL's query into a map. Each '&'-separated pair is split at the first '='
     * only, so "a=b=c" maps "a" to "b=c". Each pair needs an '=' because index 1 is read, and a
     * repeated key keeps its last value.
     */
    private Map<String, String> parseQuery() {
        Map<String, String> queryParams = new HashMap<String, String>();
        try {
            URL requestUrl = new URL(url);
            for (String qua : requestUrl.getQuery().split("&")) {
                String[] query = qua.split("=", 2);
                queryParams.put(query[0], query[1]);
            }
        } catch (MalformedURLException e) {
            Logger.error("url format is invalid! " + url, e);
            throw new IllegalStateException("url format is invalid! " + url);
        }
        return queryParams;
    }

    private List<QueryParam> collectParams() {
        List<QueryParam> params = new ArrayList<QueryParam>();
        List<QueryParam> requestParams = payload.getParams().getParams();
        for (int i = 0; i < requestParams.size(); i++) {
            QueryParam param = requestParams.get(i);
            if (overrides.containsKey(param.getKey())) {
                QueryParam override = overrides.getParam(param.getKey());
                params.add(override);
                overrides = overrides.without(override);
            } else {
                params.add(new QueryParam(param.getKey(), param.getValue()));
            }
        }
        params.addAll(overrides.getParams());
        return params;
    }

    /**
     * Picks the base by precedence: the explicit url, then an override named "BaseURL", then path,
     * then the config's beacon URL. An empty string counts as absent at each step.
     */
    private String resolveUrl() {
        String baseUrl = url;
        if (StringUtils.isNotEmpty(baseUrl)) {
            return baseUrl;
        }
        if (overrides != null && overrides.containsKey("BaseURL")) {
            return overrides.getParam("BaseURL").getValue();
        }
        if (StringUtils.isNotEmpty(path)) {
            return path;
        }
        return config.getBeaconUrl();
    }

    /**
     * retrieve base url
     * @return url of string
     */
    public String getBaseUrl() {
        // Keeps only protocol, host and port plus a trailing slash. Path and query are dropped.
        try {
            URL requestUrl = new URL(resolveUrl());
            StringBuffer builder = new StringBuffer();
            builder.append(requestUrl.getProtocol()).append("://")
                    .append(requestUrl.getAuthority()).append("/");
            return builder.toString();
        } catch (MalformedURLException e) {
            Logger.error("url format is invalid! " + resolveUrl(), e);
            throw new IllegalStateException("url format is invalid! "
                    + resolveUrl());
        }
    }

    /**
     * Returns the config's beacon timeout; HttpPublishChannel passes it to HttpFetcher as its
     * retry limit.
     */
    public int getRetryLimit() {
        return config.getBeaconTimeout();
    }

    public VrConfig getConfig() {
        return config;
    }

    public String getPath() {
        return path;
    }

    public ParamList getOverrides() {
        return overrides;
    }

    public String getConfigKey() {
        return config.getIdentity();
    }

    public BeaconCallback getCallback() {
        return callback;
    }

    public String getRelativePath() {
        try {
            // Drops the first '/' and everything before it from the URL path, so "/a/b" gives
            // "a/b". An empty path stays empty, because indexOf returns -1 and substring(0) keeps
            // the whole string.
            URL requestUrl = new URL(resolveUrl());
            return requestUrl.getPath().substring(requestUrl.getPath().indexOf("/") + 1, requestUrl.getPath().length());
        } catch (MalformedURLException e) {
            Logger.error("url format is invalid! " + resolveUrl(), e);
            throw new IllegalStateException("url format is invalid! "
                    + resolveUrl());
        }
    }

    public Map<String, String> getQueryParams() {
        // The URL form returns the parsed query. The payload form starts from the payload map and
        // lets each override replace the value for the same key or add a new key.
        if (hasUrl()) {
            return parseQuery();
        } else {
            Map<String, String> queryParams = payload.getParams().toMap();
            if (hasOverrides()) {
                for (QueryParam param : overrides.getParams()) {
                    queryParams.put(param.getKey(), param.getValue());
                }
            }
            return queryParams;
        }
    }

    /**
     * URL form: no payload or path is set, so hasUrl() decides every later branch.
     */
    public PublishRequest(VrConfig config, String url, BeaconCallback callback) {
        this.config = config;
        this.url = url;
        this.callback = callback;
    }

    public PublishRequest(VrConfig config, InteractiveRequest payload, String
            path, BeaconCallback callback) {
        this.config = config;
        // Only the params are carried over, and they pass through clone(). With a null payload,
        // the payload stays null.
        if (payload != null) {
            this.payload = new InteractiveRequest()
                    .setParams(payload.getParams().clone());
        }
        this.path = path;
        this.callback = callback;
    }

    public InteractiveRequest getPayload() {
        return payload;
    }

    public boolean hasOverrides() {
        return overrides != null;
    }

    public boolean hasUrl() {
        return StringUtils.isNotEmpty(url);
    }

    /**
     * A null argument keeps the current overrides, so hasOverrides stays false until a non-null
     * list is set.
     */
    public void setOverrides(ParamList overrides) {
        if (overrides != null) {
            this.overrides = overrides.clone();
        }
    }

    public String toString() {
        if (hasUrl()) {
            return url;
        }
        List<QueryParam> request = payload.getParams().getParams();
        if (overrides != null) {
            // With overrides present, the list built by mergeWith is used instead of the raw
            // payload params.
            request = payload.getParams().mergeWith(overrides);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("?");
        for (int i = 0; i < request.size(); i++) {
            QueryParam param = request.get(i);
            buffer.append(param.getKey() + "=");
            buffer.append(param.getValue());
            if(i < request.size()-1){
                buffer.append("&");
            }
        }
        return getBaseUrl() + getRelativePath() + buffer.toString();
    }
}
