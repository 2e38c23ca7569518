/*
 * Holds one ECM reader's type, device ID, name, passphrase and processor module. It is built
 * either as an UNDEFINED default or from a JSON record whose DeviceTypeID picks the type, and that
 * type's processor class is then looked up in the Registry.
 */
package ecm;

import exceptions.ExceptionManager;

import general.ICoreModule;
import general.Registry;

import org.json.JSONObject;

public class ECMReaderInfo
{
    public enumReaderType ReaderType;
    public ICoreECMProcessor ECMProcessor = null;

    public String DeviceID;
    public String Name;
    public String Passphrase;

    public ECMReaderInfo()
    {
        ReaderType = enumReaderType.UNDEFINED;
    }

    public ECMReaderInfo(JSONObject vehicle)
    {
        try
        {
            this.ReaderType = enumReaderType.fromInteger(vehicle.getInt("DeviceTypeID"));
            this.DeviceID = vehicle.getString("DeviceID");
            this.Name = vehicle.getString("Name");
            this.Passphrase = vehicle.has("password") ? vehicle.getString("password") : "";

            ICoreModule module = Registry.GetInstance().GetModule(ReaderType.ProcessorClass());
            if (module != null)
            {
                this.ECMProcessor = (ICoreECMProcessor) module;
            }
        }
        catch (Exception e)
        {
            // A missing required key or a failed cast lands here, so the fields not yet assigned
            // stay null, including ReaderType and ECMProcessor.
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ECMReaderInfo");
        }
    }
}
