/*
 * News record with a date, text, image and link fields; one constructor stores its argument as
 * _id, the other fills it from a PushMessage.
 */
package ru.britezo.traktir.guest.database.entity;

public class News extends DBEntity {
    public long date;
    public String title = "";
    public String description = "";
    public String imageUrlMini = "";
    public String imageUrl = "";
    public String url = "";

    public News(long traktirId) {
        super(traktirId);
    }

    public News(PushMessage pushMessage) {
        date = pushMessage.getDate();
        // The push title goes into description; title stays "" and _id stays 0.
        description = pushMessage.getTitle();
    }
}
