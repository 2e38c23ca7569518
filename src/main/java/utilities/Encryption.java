/*
 * Groups hashing, decryption and signing helpers. Encrypt turns a password into a dash-grouped MD5
 * hex string, and Decrypt reverses Base64 AES/CBC text with a key and IV. GetGoogleCryptoKey pulls
 * the stored encrypted Google key, passphrase and IV from device settings or app resources and
 * decrypts the key, and GetGoogleURLKey appends the result to a URL. Failures inside each method
 * yield an empty string rather than an exception.
 */
package utilities;

import android.util.Base64;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import settings.beSetting;
import settings.daSettings;

import tracking.solutions.framework.R;

public class Encryption
{
    /**
     * Errors are swallowed without being published, so an empty result is the only sign of
     * failure.
     */
    public String Encrypt(String PWD)
    {
        String str = "";

        try
        {
            str = formatpwd(md52(PWD));
        }
        catch (Exception e) {}

        return str;
    }
    private String md52(String value) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");

        // Hashes the UTF-16LE bytes of the text, two bytes per character. Each hash byte is
        // written as two lowercase hex digits, and values below 16 get a leading zero.
        byte[] hash = digest.digest(value.getBytes("UTF-16LE"));

        int length = hash.length;
        StringBuffer hex = new StringBuffer(length);

        for (int i = 0; i < length; i++)
        {
            int b = 0xFF & hash[i];

            if (b < 16)
                hex.append("0" + Integer.toHexString(b));
            else
                hex.append(Integer.toHexString(b));
        }

        return hex.toString();
    }
    private String formatpwd(String PWD)
    {
        String str = "";

        for (int i = 0; i < PWD.length(); i++)
        {
            // Adds a dash after every odd index except within the last pair. For example,
            // "0a1b2c3d" becomes "0a-1b-2c-3d", and a 32-digit MD5 string becomes 16 pairs joined
            // by 15 dashes.
            if ((i < -2 + PWD.length()) && ((i % 2) == 1))
                str = str + PWD.charAt(i) + '-';
            else
                str = str + PWD.charAt(i);
        }

        return str;
    }
    public static String Decrypt(String StringToDecrypt) throws Exception
    {
        // Uses the built-in key and IV strings.
        return Decrypt("KEY_PLACEHOLDER_", "IV_PLACEHOLDER__", StringToDecrypt);
    }
    public static String Decrypt(String KEY, String initialVector, String StringToDecrypt)  throws Exception
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // Key and IV bytes come from the platform default charset. AES needs a 16-byte IV and
            // a key of 16, 24 or 32 bytes.
            SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "CBC");

            IvParameterSpec iv = new IvParameterSpec(initialVector.getBytes());

            byte [] encrypted = Base64.decode(StringToDecrypt, Base64.DEFAULT);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte [] original = cipher.doFinal(encrypted);

            // The plaintext bytes are decoded with the platform default charset.
            return new String(original);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "Decrypt");
        }

        return "";
    }
    public static String GetGoogleURLKey(String url)
    {
        String urlKey = "";

        try
        {
            // Joins with '&', so the URL is expected to carry a query string already.
            urlKey = url + "&key=" + GetGoogleCryptoKey();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "GetGoogleURLKey");
        }

        return urlKey;
    }
    public static String GetGoogleCryptoKey()
    {
        String cryptoKey = "";

        try
        {
            daSettings daSettings = new daSettings();

            beSetting beSetting = daSettings.GetDeviceSetting("GOOGLE_KEYS");

            String googleCryptoKey = "";
            String googlePassphrase="";
            String googleInitialVector="";

            if(beSetting != null)
            {
                // Stored settings put the IV in the JSON Value, the encrypted key in Value1 and
                // the passphrase in Value2. A missing InitialVector or ClientID entry throws,
                // which leaves the key empty.
                JSONObject jObject = new JSONObject(beSetting.Value);

                googleInitialVector = jObject.getString("InitialVector");
                jObject.getString("ClientID");

                googleCryptoKey = beSetting.Value1;
                googlePassphrase = beSetting.Value2;
            }
            else
            {
                // Without a stored setting, the same three values come from string resources.
                Registry.GetInstance().getString(R.string.google_client);
                googleCryptoKey = Registry.GetInstance().getString(R.string.google_crypto_key);
                googlePassphrase = Registry.GetInstance().getString(R.string.google_passphrase);
                googleInitialVector = Registry.GetInstance().getString(R.string.google_initial_vector);
            }

            // The passphrase serves as the AES key that decrypts the stored Google key.
            cryptoKey = Decrypt(googlePassphrase, googleInitialVector, googleCryptoKey);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "GetGoogleCryptoKey");
        }

        return cryptoKey;
    }
    private static String hmacSha1(String data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
    {
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");

            mac.init(keySpec);

            return bytesToHex(mac.doFinal(data.getBytes()));
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "hmacSha1");
        }

        return "";
    }
    private static String bytesToHex(byte[] bytes)
    {
        try
        {
            char[] hexChars = new char[2 * bytes.length];

            for (int i = 0; i < bytes.length; i++)
            {
                int b = 0xFF & bytes[i];
                // Writes the high nibble, then the low nibble; for example, byte 0xAF becomes 'a'
                // then 'f'.
                hexChars[(i * 2)] = hexArray[(b >>> 4)];

                hexChars[(1 + i * 2)] = hexArray[(b & 0xF)];
            }

            return new String(hexChars);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "bytesToHex");
        }

        return "";
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
}
