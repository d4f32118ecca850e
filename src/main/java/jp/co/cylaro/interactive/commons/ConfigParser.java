/*
 * Builds a VrConfigImpl from an XML document. The document comes from a named asset when the
 * parser is built with a Context, or from a stream given to the package-private constructor, in
 * which case the file name passed to parse is not used. parse walks pull-parser events and
 * remembers the name of the last opened element, then sends each non-blank text event to the
 * setter for that name. beacon_url is instead taken from the first attribute of its start tag. Any
 * failure is logged and rethrown as a RuntimeException, so a caller gets either a filled config or
 * an exception.
 */
package jp.co.cylaro.interactive.commons;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.cylaro.interactive.domain.config.VrConfig;
import jp.co.cylaro.interactive.domain.config.VrConfigImpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigParser {

    private final String TAG_ID1 = "vr_tagid1";
    private final String TAG_ID2 = "vr_tagid2";
    private final String CONFIG_URL_KEY = "config_url";
    private final String DISABLED_KEY = "disabled";
    private final String CONFIG_TIMEOUT_KEY = "config_timeout";
    private final String BEACON_TIMEOUT_KEY = "beacon_timeout";
    private final String BEACON_URL_KEY = "beacon_url";

    private Context context;
    private InputStream inputStream;
    /**
     * Selects the input source in parse: true opens the asset by name, false reads the stored
     * stream.
     */
    private boolean fromAssets;

    public ConfigParser(Context context){
        this.context = context;
        this.fromAssets = true;
    }
    ConfigParser(InputStream inputStream){
        this.inputStream = inputStream;
        this.fromAssets = false;
    }

    public VrConfig parse(String assetsXmlFile){
        VrConfig config = new VrConfigImpl();
        InputStream inputStream = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so a prefixed element still
            // matches the keys above.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            inputStream = this.fromAssets ? context.getAssets().open(assetsXmlFile) : this.inputStream;
            InputStreamReader reader = new InputStreamReader(inputStream);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            String tagkey = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // tagkey is not reset on end tags, so non-blank text after a closing tag is
                    // credited to the last opened element.
                    tagkey = parser.getName();
                    if (tagkey.equals(BEACON_URL_KEY)) {
                        // Reads attribute index 0 whatever its name; a beacon_url element with no
                        // attributes makes the parser throw, which ends in the RuntimeException
                        // below.
                        config.setBeaconUrl(parser.getAttributeValue(0));
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Whitespace-only text between elements is skipped here, while stored values
                    // keep their original spacing because getText is not trimmed.
                    if (parser.getText().trim().length() != 0) {
                        if (tagkey.equals(TAG_ID1)) {
                            config.setVrTagId1(parser.getText());
                        }else if (tagkey.equals(TAG_ID2)) {
                            config.setVrTagId2(parser.getText());
                        }else if (tagkey.equals(CONFIG_URL_KEY)) {
                            config.setConfigUrl(parser.getText());
                        }else if (tagkey.equals(DISABLED_KEY)) {
                            // Boolean.valueOf yields true only for "true" in any letter case;
                            // anything else, such as "yes", gives false.
                            config.setDisabled(Boolean.valueOf(parser.getText()));
                        }else if (tagkey.equals(CONFIG_TIMEOUT_KEY)) {
                            // Integer.valueOf rejects surrounding spaces, so " 30 " throws
                            // NumberFormatException and parse fails.
                            config.setConfigTimeout(Integer.valueOf(parser.getText()));
                        }else if (tagkey.equals(BEACON_TIMEOUT_KEY)) {
                            config.setBeaconTimeout(Integer.valueOf(parser.getText()));
                        }
                    }
                }
                eventType = parser.next();
            }
            reader.close();
            return config;
        } catch (Exception e) {
            Logger.error("parceXml is Error",e);
            throw new RuntimeException(e);
        } finally {
            // This block closes only a stream it opened from assets, and also covers the failure
            // path where reader.close was never reached.
            if (this.fromAssets && inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
