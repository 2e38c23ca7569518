/*
 * A map module contract in which every call except ClearMap takes a JSON object: initialize, show,
 * markers, routes, navigation, restart, generic commands and close.
 */
package general;

import org.json.JSONObject;

public interface ICoreMapEngine extends ICoreModule {
    boolean InitializeMaps(JSONObject MapObj);

    boolean Show(JSONObject MapObj);

    void CloseMaps(JSONObject MapObj);

    boolean ClearMap();

    boolean ShowMarker(JSONObject MapObj);

    boolean ShowRouteTo(JSONObject MapObj);

    boolean NavigateTo(JSONObject MapObj);

    boolean Restart(JSONObject MapObj);

    boolean Command(JSONObject MapObj);
}
