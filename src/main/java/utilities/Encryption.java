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
    private String md52(String paramString) throws Exception
    {
        MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");

        byte[] arrayOfByte = localMessageDigest.digest(paramString.getBytes("UTF-16LE"));

        int i = arrayOfByte.length;
        StringBuffer localStringBuffer = new StringBuffer(i);

        for (int j = 0; j < i; j++)
        {
            int k = 0xFF & arrayOfByte[j];

            if (k < 16)
                localStringBuffer.append("0" + Integer.toHexString(k));
            else
                localStringBuffer.append(Integer.toHexString(k));
        }

        return localStringBuffer.toString();
    }
    private String formatpwd(String PWD)
    {
        String str = "";

        for (int i = 0; i < PWD.length(); i++)
        {
            if ((i < -2 + PWD.length()) && ((i % 2) == 1))
                str = str + PWD.charAt(i) + '-';
            else
                str = str + PWD.charAt(i);
        }

        return str;
    }
    public static String Decrypt(String StringToDecrypt) throws Exception
    {
        return Decrypt("KEY_PLACEHOLDER_", "IV_PLACEHOLDER__", StringToDecrypt);
    }
    public static String Decrypt(String KEY, String initialVector, String StringToDecrypt)  throws Exception
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "CBC");

            IvParameterSpec iv = new IvParameterSpec(initialVector.getBytes());

            byte [] encrypted1 = Base64.decode(StringToDecrypt, 0);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte [] original = cipher.doFinal(encrypted1);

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
                JSONObject jObject = new JSONObject(beSetting.Value);

                googleInitialVector = jObject.getString("InitialVector");
                jObject.getString("ClientID");

                googleCryptoKey = beSetting.Value1;
                googlePassphrase = beSetting.Value2;
            }
            else
            {
                Registry.GetInstance().getString(R.string.google_client);
                googleCryptoKey = Registry.GetInstance().getString(R.string.google_crypto_key);
                googlePassphrase = Registry.GetInstance().getString(R.string.google_passphrase);
                googleInitialVector = Registry.GetInstance().getString(R.string.google_initial_vector);
            }

            cryptoKey = Decrypt(googlePassphrase, googleInitialVector, googleCryptoKey);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "GetGoogleCryptoKey");
        }

        return cryptoKey;
    }
    private static String hmacSha1(String paramString1, String paramString2) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
    {
        try
        {
            SecretKeySpec localSecretKeySpec = new SecretKeySpec(paramString2.getBytes(), "HmacSHA1");

            Mac localMac = Mac.getInstance("HmacSHA1");

            localMac.init(localSecretKeySpec);

            return bytesToHex(localMac.doFinal(paramString1.getBytes()));
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "hmacSha1");
        }

        return "";
    }
    private static String bytesToHex(byte[] paramArrayOfByte)
    {
        try
        {
            char[] arrayOfChar = new char[2 * paramArrayOfByte.length];

            for (int i = 0; i < paramArrayOfByte.length; i++)
            {
                int j = 0xFF & paramArrayOfByte[i];
                arrayOfChar[(i * 2)] = hexArray[(j >>> 4)];

                arrayOfChar[(1 + i * 2)] = hexArray[(j & 0xF)];
            }

            return new String(arrayOfChar);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "Encryption", "bytesToHex");
        }

        return "";
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
}
