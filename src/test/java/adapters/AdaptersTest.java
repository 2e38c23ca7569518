/*
 * Robolectric tests for two adapters, each made as an anonymous subclass over the row_list layout.
 * One checks that JSONAdapter appends single objects and arrays after its first rows and builds a
 * drop-down view; the other checks that GenericAdapter removes the right row both before and while
 * a filter is applied.
 */
package adapters;

import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import tracking.solutions.framework.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @Test
    public void jsonRowsAddedKeepTheFirstOnesAndShowInADropDown() throws Exception {
        JSONAdapter adapter = new JSONAdapter(RuntimeEnvironment.getApplication(), R.layout.row_list,
                new JSONArray("[{\"Name\":\"a\"},{\"Name\":\"b\"}]")) { };
        adapter.AddData(new JSONObject("{\"Name\":\"c\"}"));
        adapter.AddData(new JSONArray("[{\"Name\":\"d\"}]"));

        // Two first rows plus one object plus one array of one gives 4, with the order kept.
        assertEquals(4, adapter.getCount());
        assertEquals("a", adapter.getItem(0).getString("Name"));
        assertEquals("d", adapter.getItem(3).getString("Name"));
        assertNotNull(adapter.getDropDownView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void removingARowRemovesThatRowOnly() throws Exception {
        GenericAdapter adapter = new GenericAdapter(RuntimeEnvironment.getApplication(), R.layout.row_list,
                new ArrayList<Object>(Arrays.asList("north", "south", "east", "west")), 0) { };
        adapter.RemoveData(0);
        assertEquals(Arrays.asList("south", "east", "west"), adapter.getAllItems());
        assertEquals(3, adapter.getCount());

        // While a search shows "west" alone, removing its row removes west
        adapter.getFilter().filter("west");
        // Filtering publishes its result through the main Looper, so the loop idles it every 20
        // ms, up to 100 times, until one row shows.
        for (int i = 0; i < 100 && adapter.getCount() != 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Position 0 counts within the filtered rows, so west goes, not south, which is first
        // among all items.
        adapter.RemoveData(0);
        assertEquals(Arrays.asList("south", "east"), adapter.getAllItems());
    }
}
