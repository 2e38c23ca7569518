/*
 * Signs text with HMAC-SHA1 and returns the digest as URL-safe Base64, or an empty string when
 * signing fails.
 */
package utilities;

import android.util.Base64;

import exceptions.ExceptionManager;

import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signature
{
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static String toHexString(byte[] bytes)
    {
        final Formatter formatter = new Formatter();

        // Prints each byte as two lowercase hex digits, for example -1 as ff, because %02x formats
        // the byte's unsigned value.
        for (final byte b : bytes)
            formatter.format("%02x", b);

        return formatter.toString();
    }

    public String calculateRFC2104HMAC(String data, String key)
    {
        try
        {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);

            mac.init(signingKey);

           final byte[] rawHmac = mac.doFinal(data.getBytes());

           // URL_SAFE swaps '+' and '/' for '-' and '_' and keeps the '=' padding.
           return Base64.encodeToString(rawHmac, Base64.URL_SAFE);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "HmacSha1Signature", "calculateRFC2104HMAC");
        }

        return "";
    }
}
