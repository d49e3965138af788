package ai.zalvara.tunnel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The doors a transfer code brings (TransferCodeClickListener): the opened payload is kept in the
 * "bootstrap" prefs with its issuedAt as doorsAt, so that only a newer code replaces it.
 */
public final class Bootstrap {
    public static final AtomicLong SEQUENCE = new AtomicLong();

    private Bootstrap() {
    }

    /** Stores the opened transfer payload ({"kind","issuedAt","doors":[{name, addresses}]}). */
    public static void applyTransfer(Context context, String json) {
        long issuedAt;
        try {
            issuedAt = new JSONObject(json).optLong("issuedAt", 0L);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        context.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).edit().putString("transfer", json).putLong("doorsAt", issuedAt).apply();
    }

    /** The doors of the stored transfer, those with at least one address; none without one. */
    public static List<DoorInfo> loadDoors(Context context) {
        List<DoorInfo> doors = new ArrayList<>();
        String json = context.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).getString("transfer", null);
        JSONArray array;
        try {
            array = json == null ? null : new JSONObject(json).optJSONArray("doors");
        } catch (JSONException e) {
            return doors;
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject door = array.optJSONObject(i);
            JSONArray addresses = door == null ? null : door.optJSONArray("addresses");
            if (addresses == null || addresses.length() == 0) continue;
            List<String> list = new ArrayList<>();
            for (int j = 0; j < addresses.length(); j++) list.add(addresses.optString(j));
            doors.add(new DoorInfo(door.optString("name"), list));
        }
        return doors;
    }
}
