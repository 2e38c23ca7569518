package nfc;

// A tag read by the phone's NFC reader or by a serial RFID reader
public class NfcTag {

    public enum enumReader {
        PhoneReader,
        SerialReader
    }

    public String UniqueID;
    public Message Msg;
    public enumReader Reader;
}
