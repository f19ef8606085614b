/*
 * Push message record that is either loaded from a SmartCursor row or filled through setters. The
 * TAG_ constants are tag strings and the STATUS_ constants are status codes. Status starts at
 * STATUS_NEW, and News can be built from one of these messages.
 */
package ru.britezo.traktir.guest.database.entity;

import ru.britezo.database.SmartCursor;

public class PushMessage extends DBEntity {
    public static final String TAG_PERSONAL = "pers";
    public static final String TAG_NEWS = "news";
    public static final String TAG_FOOD = "food";

    public static final int STATUS_NEW = 0;
    public static final int STATUS_UNREAD = 1;
    public static final int STATUS_READ = 2;
    public static final int STATUS_HIDE = 3;
    /**
     * Title and tag have no default, so they stay null until set, unlike the "" defaults in other
     * entities.
     */
    private String title;
    private long restaurantId;
    private String tag;
    /**
     * Held as int, while restaurantId and date are long.
     */
    private int traktirId;
    private long date;
    private int type;
    private int status = STATUS_NEW;

    public PushMessage() {
    }

    public PushMessage(SmartCursor cursor) {
        // Columns are read only when prepare() returns true; otherwise _id stays 0, status stays
        // STATUS_NEW and title and tag stay null.
        if (cursor.prepare()) {
            _id = cursor.getLong("_id");

            // The traktir id comes from the push_messages_code column.
            setTraktirId(cursor.getInt("push_messages_code"));
            setTag(cursor.getString("push_messages_tag"));
            setTitle(cursor.getString("push_messages_title"));
            setType(cursor.getInt("push_messages_type"));
            setRestaurantId(cursor.getLong("push_messages_rest_id"));
            setDate(cursor.getLong("push_messages_date"));
            setStatus(cursor.getInt("push_messages_status"));
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getTag() {

        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTraktirId() {
        return traktirId;
    }

    public void setTraktirId(int traktirId) {
        this.traktirId = traktirId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns this, so a status change can be chained onto construction or a lookup.
     */
    public PushMessage setStatus(int status) {
        this.status = status;
        return this;
    }
}
