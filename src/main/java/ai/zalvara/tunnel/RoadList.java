/*
 * Loads the list screen's service requests from the control plane on the calling thread and hands
 * them to the main thread for drawing. refreshRoadList sends a GET and turns each entry of the
 * answer's "requests" array into a ServiceRequest. On any failure it passes null instead of a
 * partial list.
 */
package ai.zalvara.tunnel;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONArray;
import org.json.JSONObject;

/** The list screen's service requests: loaded from the control plane, drawn by RoadSyncCoroutine. */
public final class RoadList {
    private RoadList() {
    }

    /**
     * Runs off the main thread. The loaded list, or null when the load failed, goes to
     * RoadSyncCoroutine kind 1 on the main thread.
     */
    public static void refreshRoadList(MainActivity activity, LinearLayout container, TextView statusView, float density) {
        List<ServiceRequest> list;
        try {
            String answer = ControlPlaneClient.request(ControlPlaneClient.fromBuildConfig(), "GET", "/v1/service-requests",
                    AccountStore.loadInstallToken(activity), null, null, null, 112);
            JSONArray items = new JSONObject(answer).getJSONArray("requests");
            list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray domains = item.optJSONArray("domains");
                List<String> names = new ArrayList<>();
                // A missing or null "domains" array leaves names empty instead of throwing.
                for (int j = 0; domains != null && j < domains.length(); j++) {
                    names.add(domains.getString(j));
                }
                // isNull is true for both a JSON null and an absent key, so either gives a null
                // name rather than the text "null".
                String name = item.isNull("name") ? null : item.getString("name");
                list.add(new ServiceRequest(item.getString("id"), item.getString("text"), item.getString("status"), name, names));
            }
        } catch (Throwable e) {
            Log.w("vseti", "service-request list not loaded (" + e.getClass().getSimpleName() + ")");
            // Any error, whether in the request or in one malformed entry, discards the whole
            // list.
            list = null;
        }
        // Drawing runs on the main dispatcher because the views may only be touched there.
        BuildersKt.launch(activity.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new RoadSyncCoroutine(activity, list, container, statusView, density, null, 1));
    }
}
