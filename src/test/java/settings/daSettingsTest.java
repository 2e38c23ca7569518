/*
 * Checks daSettings storage of device settings: a setting absent at first is saved, read back with
 * its value and a positive update time, then replaced under the same id while keeping its GUID. A
 * setting saved with a null value reads back as an empty string.
 */
package settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class daSettingsTest {

    @Test
    public void settingIsSavedReadBackAndReplacedUnderItsId() {
        daSettings settings = new daSettings();
        assertNull(settings.GetDeviceSetting("REPORTURL"));

        assertTrue(settings.SaveDeviceSetting(new beSetting("REPORTURL", "http://127.0.0.1:8080/")));
        beSetting saved = settings.GetDeviceSetting("REPORTURL");
        assertEquals("http://127.0.0.1:8080/", saved.Value);
        assertTrue(saved.UpdatedOn > 0);

        assertTrue(settings.SaveDeviceSetting(new beSetting("REPORTURL", "http://127.0.0.1:9090/")));
        beSetting replaced = settings.GetDeviceSetting("REPORTURL");
        assertEquals("http://127.0.0.1:9090/", replaced.Value);
        // Saving under an existing id updates that setting instead of adding a new one, so the
        // GUID stays the same.
        assertEquals(saved.GUID, replaced.GUID);
    }

    @Test
    public void settingWithoutValueReadsAsEmpty() {
        daSettings settings = new daSettings();
        assertTrue(settings.SaveDeviceSetting(new beSetting("OBD_DEVICES", null)));
        assertEquals("", settings.GetDeviceSetting("OBD_DEVICES").Value);
    }
}
