/*
 * Names the storage repositories and supplies each one's endpoint URL, bucket name and lock-step
 * flag. Both constants resolve to the same default endpoint and bucket. endPoint() lets the
 * pref_s3EndPoint preference replace the default for either constant.
 */
package general;

import android.preference.PreferenceManager;

public enum enumAWSRepositories {
    AWS(1),
    SERVER_1(2);

    private int value = 1;

    enumAWSRepositories(int value) {

        try {
            this.value = value;
        } catch (Exception e) {
            this.value = 1;
        }

    }

    public int getValue() {
        return value;
    }

    /**
     * Only 1 is matched; every other value, 2 included, also maps to AWS.
     */
    public static enumAWSRepositories fromInteger(int intValue) {

        switch (intValue) {
            case 1:
                return AWS;

        }
        return AWS;
    }

    public String endPoint() {
        String result = "https://s3.amazonaws.com";

        // Both cases yield the same URL, which is returned only when the preference is unset.
        switch (value) {
            case 1:
                result = "https://s3.amazonaws.com";
                break;
            case 2:
                result = "https://s3.amazonaws.com";
                break;
        }
        // A run points the uploads at another S3 endpoint through this preference
        return PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getString("pref_s3EndPoint", result);
    }

    public String bucketName() {

        String result = "app-bucket";

        // Both codes give the same bucket name; the initial value is returned only for a code
        // outside 1 and 2.
        switch (value) {
            case 1:
                result = "storage.example";
                break;
            case 2:
                result = "storage.example";
                break;

        }
        return result;
    }

    public boolean useLockStep()
    {
        // Returns true for every repository.
        return true;
    }
}
