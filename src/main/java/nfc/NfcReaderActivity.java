/*
 * While the activity is resumed, the NFC adapter is asked to deliver tags to it. Each read arrives
 * as a new intent. The tag's ID becomes the hex UniqueID of an NfcTag, and any NDEF messages are
 * copied into an NdefMessage array. Both go to the application's command processor module if the
 * registry has one, otherwise to readTag, which does nothing here. Dispatch is turned off again in
 * onPause.
 */
package nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import exceptions.ExceptionManager;

import general.ICoreCommandProcessor;
import general.ICoreModule;
import general.Registry;

import utilities.Utilities;

// Reads NFC tags while the screen is in the foreground and hands each one on as an NfcTag
public class NfcReaderActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            // Devices without NFC have no adapter, and the screen then runs without tag reading.
            if (adapter != null) {
                // SINGLE_TOP makes a read reach this running activity through onNewIntent instead
                // of starting a new copy of it.
                Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Null filters and tech lists ask for every tag type.
                adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null)
                adapter.disableForegroundDispatch(this);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPause");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Intents that carry no tag are ignored.
            if (nfcTag == null)
                return;

            NdefMessage[] msgs = null;
            Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (raw != null) {
                // The extra comes as a Parcelable array, so each element is cast; msgs stays null
                // when the tag carries no NDEF message.
                msgs = new NdefMessage[raw.length];
                for (int i = 0; i < raw.length; i++)
                    msgs[i] = (NdefMessage) raw[i];
            }

            NfcTag tag = new NfcTag();
            tag.UniqueID = Utilities.byteArrayToHexString(nfcTag.getId());
            tag.Msg = new Message();
            tag.Reader = NfcTag.enumReader.PhoneReader;

            Registry regis = Registry.GetInstance();
            ICoreModule module = regis.GetModule(regis.coreAppInfo.GetApplicationCommandClass());
            if (module != null)
                ((ICoreCommandProcessor) module).ProcessNFCReading(tag, msgs);
            else
                readTag(tag, msgs);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onNewIntent");
        }
    }

    // A tag was read and no command processor took it
    public void readTag(NfcTag tag, NdefMessage[] msgs) {
    }
}
