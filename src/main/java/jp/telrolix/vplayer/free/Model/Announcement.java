/*
 * Holds one announcement read from JSON with Gson, where each @SerializedName gives the JSON key,
 * so "datatime" fills dateTime and "keyWord" fills keyWords. Any field stays null when its key is
 * absent. Values are read through getters; dateTime and count are the only fields with setters,
 * and announcementSurvey is read directly as a public field.
 */
package jp.telrolix.vplayer.free.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmField;

public final class Announcement {

    @SerializedName("id")
    @Expose
    @Nullable
    private String id;
    @SerializedName("title")
    @Expose
    @Nullable
    private String title;
    @SerializedName("slug")
    @Expose
    @Nullable
    private String slug;
    @SerializedName("datatime")
    @Expose
    @Nullable
    private String dateTime;

    public final void setDateTime(@Nullable String dateTime) {
        this.dateTime = dateTime;
    }

    public final void setCount(@Nullable Integer count) {
        this.count = count;
    }

    @SerializedName("coverImage")
    @Expose
    @Nullable
    private Map<String, String> coverImage;
    @SerializedName("body")
    @Expose
    @Nullable
    private String body;
    @SerializedName("keyWord")
    @Expose
    @Nullable
    private List<String> keyWords;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives, such as a String, a
     * Double for a number or a map for an object; callers must check the runtime type.
     */
    @SerializedName("type")
    @Expose
    @Nullable
    private Object type;
    @SerializedName("createdAt")
    @Expose
    @Nullable
    private String createdAt;
    @SerializedName("endDateTime")
    @Expose
    @Nullable
    private String endDateTime;
    @Nullable
    private Integer count;
    @JvmField
    @SerializedName("isAnnouncementSurvey")
    @Expose
    @Nullable
    public Boolean announcementSurvey;

    @Nullable
    public final String getBody() {
        return body;
    }

    @Nullable
    public final Map<String, String> getCoverImage() {
        return coverImage;
    }

    @Nullable
    public final String getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public final String getDateTime() {
        return dateTime;
    }

    @Nullable
    public final String getEndDateTime() {
        return endDateTime;
    }

    @Nullable
    public final String getId() {
        return id;
    }

    @Nullable
    public final List<String> getKeyWords() {
        return keyWords;
    }

    @Nullable
    public final String getSlug() {
        return slug;
    }

    @Nullable
    public final String getTitle() {
        return title;
    }

    @Nullable
    public final Object getType() {
        return type;
    }

    @Nullable
    public final Integer getCount() {
        return count;
    }

}
