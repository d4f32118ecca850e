package jp.co.cylaro.interactive.commons;

import java.net.URL;

/**
 * A URL is valid when it parses and is http or https with a host.
 */
public class UrlValidator {
    public boolean isValid(String url) {
        if (StringUtils.isEmpty(url)) return false;
        try {
            URL parsed = new URL(url);
            String protocol = parsed.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol)) && StringUtils.isNotEmpty(parsed.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
