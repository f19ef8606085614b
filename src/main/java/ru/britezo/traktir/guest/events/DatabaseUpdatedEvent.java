/*
 * Reports an update as a long dateUpdate value plus a list of entity name strings, which
 * containEntity searches.
 */
package ru.britezo.traktir.guest.events;

import java.util.List;

public class DatabaseUpdatedEvent {
    private final long dateUpdate;
    private final List<String> entities;

    public DatabaseUpdatedEvent(long dateUpdate, List<String> entities) {
        this.dateUpdate = dateUpdate;
        this.entities = entities;
    }

    public long getDateUpdate() {
        return dateUpdate;
    }

    public List<String> getEntities() {
        return entities;
    }

    /**
     * Delegates to List.contains, so names are compared with equals, and a null list throws.
     */
    public boolean containEntity(String entityName) {
        return entities.contains(entityName);
    }
}
