/*
 * Bundles a processor's preferred RX service, RX/TX characteristic UUIDs and properties, plus
 * notification/indication UUID maps to integers and services.
 */
package ecm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PreferedUUIDs
{
    public UUID RX_Service;
    public UUID RX_Characteristic;
    public int Properties;

    public UUID TX_Characteristic;

    public Map<String, Integer> Notifications_Indications_UUID = new HashMap<>();
    public Map<String, String> Notifications_Indications_UUID_Service = new HashMap<>();
}
