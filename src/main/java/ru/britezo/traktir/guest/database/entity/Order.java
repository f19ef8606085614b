/*
 * Order record with its items, delivery fields and status. traktirId and syncId are tied together,
 * because syncId starts with the traktirId followed by '#'. Either value can be filled in from the
 * other when it is missing.
 */
package ru.britezo.traktir.guest.database.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Order extends DBEntity {
    public static final int DELIVERY = 1;
    public static final int NOT_DELIVERY = 0;
    public long date;
    public long deliveryTime;
    public String location = "";
    public String info = "";
    public String waiter = "";
    public long serverId;
    public int status;

    public long traktirId;
    public long restId;
    public String deliveryPhone = "";
    public String deliveryAddress = "";
    public int deliveryStatus;

    private String syncId;

    public List<OrderItem> items = new ArrayList<OrderItem>();


    public void setSyncTraktirId(String syncId) {
        if (!TextUtils.isEmpty(syncId)) {
            this.syncId = syncId;
            // Parses the part before the first '#': "512#17" sets traktirId 512; a non-numeric
            // prefix throws NumberFormatException.
            traktirId = Long.parseLong(syncId.split("#")[0]);
        }
    }


    public long getTraktirId() {
        if (traktirId == 0 && syncId != null) {
            traktirId = Long.parseLong(syncId.split("#")[0]);
        }

        return traktirId;
    }

    public void setTraktirId(long id) {
        traktirId = id;
    }

    public String getSyncId() {
        if (!TextUtils.isEmpty(syncId)) {
            return syncId;
        } else if (traktirId > 0) {
            // Built on first request: traktirId 512 and date 7205 give "512#5", since 7205 % 3600
            // is 5.
            syncId = traktirId + "#" + (date % 3600);
        } else {
            return null;
        }

        return syncId;

    }

    public boolean isConnected() {
        // Reads the field directly, so an id that exists only inside syncId counts only after
        // getTraktirId or setSyncTraktirId has stored it.
        return traktirId > 0;
    }
}
