/*
 * Named request record with its own and parent traktir ids and a restId; the no-argument
 * constructor leaves name null and ids 0.
 */
package ru.britezo.traktir.guest.database.entity;

import java.io.Serializable;

public class WaiterRequest extends DBEntity implements Serializable {
    public String name;
    public int traktirId;
    public int parentTraktirId;
    public long restId;

    public WaiterRequest() {
    }

    public WaiterRequest(String name, int traktirId, int parentTraktirId, long restId) {
        this.name = name;
        this.parentTraktirId = parentTraktirId;
        this.traktirId = traktirId;
        this.restId = restId;
    }
}
