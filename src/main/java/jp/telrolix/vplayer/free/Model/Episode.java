/*
 * Carries one episode or programme entry for several list and detail screens, holding the union of
 * their fields. Instances are either built empty and filled through setters, or built from a
 * database Cursor row whose column layout is chosen by the Screen value passed in. Several
 * accessor pairs read or write the same field (rank, id, kind, watched, cursor), so either name
 * reaches the same value. The Cursor constructor keeps neither the cursor nor the screen; those,
 * like the selected flag, are only set through setters.
 */
package jp.telrolix.vplayer.free.Model;

import android.database.Cursor;

public class Episode {
    // 1 : PARAVI_BOD_DETAIL
    // 2 : EPISODE_DETAIL
    private int kind;

    // PARAVI_BOD_DETAIL
    private String id;
    private String url;
    private String broadcastDate;
    private String startTime;
    private String endTime;
    private String channel;
    private String network;
    private String genreTag;
    private String tags;
    private String imageUrl;
    private String caption;

    private String title;
    private String series;
    private String subtitle;
    private String description;
    private String coverUrl;
    private String code;
    /**
     * Filled with Cursor.getLong in the cursor constructor; their units are whatever the source
     * columns hold.
     */
    private long createdAt;
    private long updatedAt;
    private long publishedAt;
    private long duration;
    private String path;
    private String label;
    /**
     * Shared by getRank/setRank and getRankIndex/setRankIndex.
     */
    private int rank;

    /**
     * Separate from series: filled from column 13 for VIEWING or 14 for FAVORITE, or through
     * setSeriesName, while series has its own setter and getSeries.
     */
    private String seriesName;
    private String summaryText;
    /**
     * ratingText is read only from VIEWING rows and rating only from FAVORITE rows; each stays
     * null for the other screen.
     */
    private String ratingText;
    private String rating;
    private int episodeNumber;
    /**
     * Read by both getWatched and isWatched, written by both setWatched and setWatchedFlag.
     */
    private boolean watched;
    private String note;

    /**
     * Set only through setScreen; the Cursor constructor uses its Screen argument to pick columns
     * without storing it, so getScreen returns null for cursor-built entries until set.
     */
    private Screen screen;
    private boolean selected;
    private String name;
    /**
     * Written by setCursor and setCursorAlt and read by getCursor and getCursorAlt alike; never
     * assigned by the Cursor constructor.
     */
    private Cursor cursor;
    /**
     * The no-argument constructor sets category and summary to empty strings, but the Cursor
     * constructor leaves them null, so code reading them from cursor-built entries must allow
     * null.
     */
    private String category;
    private String summary;
    private boolean isNew;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBroadcastDate() {
        return broadcastDate;
    }

    public void setBroadcastDate(String broadcastDate) {
        this.broadcastDate = broadcastDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getGenreTag() {
        return genreTag;
    }

    public void setGenreTag(String genreTag) {
        this.genreTag = genreTag;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSeries(String series) {
            this.series = series;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }


    public String getSeriesName() {
        return seriesName;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public boolean getWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Selects the column layout in the Cursor constructor; UPCOMING_PROGRAM has no case there, so
     * such an entry keeps every default.
     */
    public enum Screen {
        FAVORITE,
        VIEWING,
        EPISODE_DETAIL,
        PARAVI_BOD_DETAIL,
        UPCOMING_PROGRAM;
    }

    public Episode() {
        this.selected = false;
        this.summary = "";
        this.isNew = false;
        this.category = "";
    }

    /**
     * Expects the cursor to be on a row already; each case reads fixed column indexes, so the
     * query's column order must match exactly. A null screen makes the switch throw
     * NullPointerException.
     */
    public Episode(Cursor cursor, Screen screen) {
        switch (screen) {
            // VIEWING and FAVORITE share columns 0 to 11; from 12 on, VIEWING reads summaryText,
            // seriesName, ratingText, note and description, and FAVORITE reads note, rating,
            // seriesName and description.
            case VIEWING:
                episodeNumber = cursor.getInt(0);
                title = cursor.getString(1);
                code = cursor.getString(2);
                series = cursor.getString(3);
                subtitle = cursor.getString(4);
                coverUrl = cursor.getString(5);
                createdAt = cursor.getLong(6);
                updatedAt = cursor.getLong(7);
                publishedAt = cursor.getLong(8);
                path = cursor.getString(9);
                label = cursor.getString(10);
                duration = cursor.getLong(11);
                summaryText = cursor.getString(12);
                seriesName = cursor.getString(13);
                ratingText = cursor.getString(14);
                note = cursor.getString(15);
                description = cursor.getString(16);
                break;
            case FAVORITE:
                episodeNumber = cursor.getInt(0);
                title = cursor.getString(1);
                code = cursor.getString(2);
                series = cursor.getString(3);
                subtitle = cursor.getString(4);
                coverUrl = cursor.getString(5);
                createdAt = cursor.getLong(6);
                updatedAt = cursor.getLong(7);
                publishedAt = cursor.getLong(8);
                path = cursor.getString(9);
                label = cursor.getString(10);
                duration = cursor.getLong(11);
                note = cursor.getString(12);
                rating = cursor.getString(13);
                seriesName = cursor.getString(14);
                description = cursor.getString(15);
                break;
            // Column 11 is not read in this layout; description comes from column 12, so the row
            // needs at least 13 columns.
            case EPISODE_DETAIL:
                kind = 2;
                title = cursor.getString(0);
                subtitle = cursor.getString(1);
                coverUrl = cursor.getString(2);
                code = cursor.getString(3);
                createdAt = cursor.getLong(4);
                updatedAt = cursor.getLong(5);
                publishedAt = cursor.getLong(6);
                duration = cursor.getLong(7);
                path = cursor.getString(8);
                label = cursor.getString(9);
                series = cursor.getString(10);
                description = cursor.getString(12);
                break;
            // Reads columns 0 to 10 into the broadcast fields and sets no title, code or
            // timestamps.
            case PARAVI_BOD_DETAIL:
                kind = 1;
                id = cursor.getString(0);
                url = cursor.getString(1);
                broadcastDate = cursor.getString(2);
                startTime = cursor.getString(3);
                endTime = cursor.getString(4);
                channel = cursor.getString(5);
                network = cursor.getString(6);
                genreTag = cursor.getString(7);
                tags = cursor.getString(8);
                imageUrl = cursor.getString(9);
                caption = cursor.getString(10);
                break;
            // Nothing is filled here, so kind stays 0 and all other fields keep their defaults.
            default:
                break;
        }
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public String getRatingText() {
        return ratingText;
    }

    public void setRatingText(String ratingText) {
        this.ratingText = ratingText;
    }

    /**
     * Same field as getRank.
     */
    public int getRankIndex() {
        return rank;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * Same field as getCursor.
     */
    public Cursor getCursorAlt() {
        return cursor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    /**
     * Same field as getId; setIdAlt and setId both write it.
     */
    public String getIdAlt() {
        return id;
    }

    public void setIdAlt(String id) {
        this.id = id;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setRankIndex(int rankIndex) {
        rank = rankIndex;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setCursorAlt(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Same field as getKind: 2 after an EPISODE_DETAIL row, 1 after a PARAVI_BOD_DETAIL row, 0
     * otherwise unless set.
     */
    public int getKindCode() {
        return kind;
    }

    public void setKindCode(int kindCode) {
        kind = kindCode;
    }

    public Screen getScreen() {
        return screen;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatchedFlag(boolean b) {
        watched = b;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSeriesName(String rawSeriesName) {
        this.seriesName = rawSeriesName;
    }

    public String getSeries(){
        return series;
    }

    public int getKind() {
        return kind;
    }
}
