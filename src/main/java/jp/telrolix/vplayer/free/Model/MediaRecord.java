/*
 * Flat record for a media entry that either copies one database row into its fields or starts
 * empty apart from its kind code. The Cursor constructor reads 22 columns by fixed index and
 * stores the caller's kind alongside them. After that every field has a plain getter and setter,
 * and nothing ties the fields together or checks their values.
 */
package jp.telrolix.vplayer.free.Model;

import android.database.Cursor;

public class MediaRecord {
    public String getBroadcastDate() {
        return broadcastDate;
    }

    public void setBroadcastDate(String broadcastDate) {
        this.broadcastDate = broadcastDate;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getRatingText() {
        return ratingText;
    }

    public void setRatingText(String ratingText) {
        this.ratingText = ratingText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * name is never filled from the cursor, only through setName.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Supplied by the caller in both constructors and never read from the row.
     */
    private int kind;
    /**
     * Integer key from column 0, read with getInt, unlike the String id held by Episode.
     */
    private int id;
    private String broadcastDate;
    private String startTime;
    private String endTime;
    private String channel;
    private String network;
    private String url;
    private String rating;
    private String imageUrl;
    /**
     * Timestamps and duration are read with getLong from columns 6, 7, 8 and 11; their units come
     * from the stored data.
     */
    private long createdAt;
    private long updatedAt;
    private long publishedAt;
    private String label;
    private String genre;
    private long duration;
    private String description;
    private String summaryText;
    private String ratingText;
    private String subtitle;
    /**
     * Not part of the row layout, so it stays null unless setName is called.
     */
    private String name;
    private String series;
    private String code;
    private String coverUrl;

    /**
     * Expects the cursor to be on a row with at least 22 columns in exactly this order. Column
     * order differs from the field order above: for example column 4 is coverUrl and column 5 is
     * imageUrl, and among the broadcast fields in columns 15 to 20, endTime (16) comes before
     * startTime (17). The query producing the row must keep this order.
     */
    public MediaRecord(Cursor cursor, int kind) {
        // Taken from the argument, so rows with the same layout can be tagged differently by each
        // caller.
        this.kind = kind;
        this.id = cursor.getInt(0);
        this.code = cursor.getString(1);
        this.description = cursor.getString(2);
        this.subtitle = cursor.getString(3);
        this.coverUrl = cursor.getString(4);
        this.imageUrl = cursor.getString(5);
        this.createdAt = cursor.getLong(6);
        this.updatedAt = cursor.getLong(7);
        this.publishedAt = cursor.getLong(8);
        this.label = cursor.getString(9);
        this.genre = cursor.getString(10);
        this.duration = cursor.getLong(11);
        this.summaryText = cursor.getString(12);
        this.ratingText = cursor.getString(13);
        this.rating = cursor.getString(14);
        this.broadcastDate = cursor.getString(15);
        this.endTime = cursor.getString(16);
        this.startTime = cursor.getString(17);
        this.channel = cursor.getString(18);
        this.network = cursor.getString(19);
        this.url = cursor.getString(20);
        this.series = cursor.getString(21);
    }

    /**
     * Builds an empty record with only kind set: strings stay null and numbers 0 until setters
     * fill them.
     */
    public MediaRecord(int kind){
        this.kind = kind;
    }
}
