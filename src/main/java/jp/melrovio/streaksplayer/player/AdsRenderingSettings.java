/*
 * Holds ad rendering options as plain fields with defaults. Each builder-style setter assigns one
 * field and returns the same instance, so calls can be chained, and each getter returns its field
 * unchanged. No setter validates its value, so checking ranges is left to whoever reads the
 * settings. The nested UiElement interface supplies two named element constants for the set passed
 * to adUiElements.
 */
package jp.melrovio.streaksplayer.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AdsRenderingSettings {
    /**
     * Starting value of loadVideoTimeoutMillis, in milliseconds.
     */
    public static final int DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS = 8000;
    /**
     * Given in seconds; prefetchMillis multiplies it by 1000, giving a 5000 ms default.
     */
    public static final float THRESHOLD_PREFETCH_SECONDS = 5.0f;

    boolean focusSkipButtonWhenAvailable = true;
    /**
     * -1 stays until bitrateKbps(int) is called; this class gives the value no further meaning.
     */
    int bitrateKbps=-1;
    int loadVideoTimeoutMillis=DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS;

    /**
     * Null until adUiElements is called, and getAdUiElements returns it as is, so readers must
     * handle null; the field is a raw Set, but the setter only accepts Set<UiElement>.
     */
    Set adUiElements = null;

    boolean enableCustomTabs = false;

    boolean enablePreloading = true;  // default = true
    /**
     * 5.0f * 1000.0 is computed as a double and truncated to 5000 ms by the cast.
     */
    long prefetchMillis = (long)(THRESHOLD_PREFETCH_SECONDS * 1000.0);

    /**
     * Starts as an empty list rather than null, so both the default getMimeTypes result and the
     * toArray call in toString work before mimeTypes is set.
     */
    List mimeTypes = Collections.emptyList();

    public AdsRenderingSettings adUiElements(@Nullable Set<UiElement> adUiElements) {
        this.adUiElements = adUiElements;
        return this;
    }

    public AdsRenderingSettings bitrateKbps(int bitrateKbps) {
        this.bitrateKbps = bitrateKbps;
        return this;
    }

    public AdsRenderingSettings enableCustomTabs(boolean enableCustomTabs) {
        this.enableCustomTabs = enableCustomTabs;
        return this;
    }

    public AdsRenderingSettings enablePreloading(boolean enablePreloading) {
        this.enablePreloading = enablePreloading;
        return this;
    }

    public AdsRenderingSettings focusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
        this.focusSkipButtonWhenAvailable = focusSkipButtonWhenAvailable;
        return this;
    }
    @Nullable
    public Set<UiElement> getAdUiElements() {
        return adUiElements;
    }
    public int getBitrateKbps() {
        return bitrateKbps;
    }
    /**
     * Reads the same field as getLoadVideoTimeoutMillis, so the two getters always agree.
     */
    public int getLoadTimeoutMillis() {
        return this.loadVideoTimeoutMillis;
    }
    public int getLoadVideoTimeoutMillis() {
        return loadVideoTimeoutMillis;
    }
    @NonNull
    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public long getPrefetchMillis() {
        return prefetchMillis;
    }
    public boolean isEnableCustomTabs() {
        return enableCustomTabs;
    }

    public boolean isEnablePreloading() {
        return enablePreloading;
    }
    public boolean isFocusSkipButtonWhenAvailable() {
        return focusSkipButtonWhenAvailable;
    }
    public AdsRenderingSettings loadVideoTimeoutMillis(int loadVideoTimeoutMillis) {
        this.loadVideoTimeoutMillis = loadVideoTimeoutMillis;
        return this;
    }

    /**
     * Keeps the caller's list reference without copying it, so later edits to that list show
     * through getMimeTypes.
     */
    public AdsRenderingSettings mimeTypes(@NonNull List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }
    public AdsRenderingSettings prefetchMillis(long millis) {
        this.prefetchMillis = millis;
        return this;
    }

    @Override
    public String toString() {
        // Collections are printed through arrays; a null adUiElements prints as null, and element
        // order follows the set's iteration order.
        return "AdsRenderingSettings{" +
                "focusSkipButtonWhenAvailable=" + focusSkipButtonWhenAvailable +
                ", bitrateKbps=" + bitrateKbps +
                ", loadVideoTimeoutMillis=" + loadVideoTimeoutMillis +
                ", adUiElements=" + (adUiElements == null ? null : Arrays.toString(adUiElements.toArray(new UiElement[0]))) +
                ", enableCustomTabs=" + enableCustomTabs +
                ", enablePreloading=" + enablePreloading +
                ", prefetchMillis=" + prefetchMillis +
                ", mimeTypes=" + Arrays.toString(mimeTypes.toArray(new String[0])) +
                '}';
    }

    /**
     * UiElementImpl overrides neither equals nor hashCode, so set membership of COUNTDOWN and
     * AD_ATTRIBUTION is decided by identity; a new UiElementImpl with the same name counts as a
     * different element.
     */
    public interface UiElement{
        UiElement COUNTDOWN = new UiElementImpl("countdown");
        UiElement AD_ATTRIBUTION = new UiElementImpl("adAttribution");
        String getName();
        class UiElementImpl implements UiElement {
            private final String name;
            public UiElementImpl(String name) {
                this.name = name;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return "UiElementImpl{" +
                        "name='" + name + '\'' +
                        '}';
            }
        }
    }
}
