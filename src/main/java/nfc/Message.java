package nfc;

// The message that came with a tag; its NDEF records travel beside it as NdefMessage[]
public class Message {
}
