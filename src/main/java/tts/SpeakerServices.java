/*
 * Android service that owns one text-to-speech provider and offers a static entry point for
 * speaking from anywhere in the app. onStart loads the provider through TtsProviderFactory and
 * initialises it, and onDestroy shuts it down. The static TextToSpeech method reads the same
 * static provider field, so nothing is spoken until the service has been started. Whether speech
 * happens depends on a user preference unless the caller forces it.
 */
package tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.HashMap;

public class SpeakerServices extends Service
{
    static HashMap<String,String> mHashMap;
    /**
     * Speaks when the boolean preference pref_notification_sounds (false if unset) is on and a
     * provider exists, or when Force is true, which bypasses both checks. A null sentence is
     * ignored, and any exception is published rather than thrown.
     */
    public static void TextToSpeech(String Sentence, boolean Force)
    {
        try
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());

            boolean ttsSetting = false;
            String key = "pref_notification_sounds";

            ttsSetting = sharedPreferences.getBoolean(key, ttsSetting);

            if((ttsProviderImpl != null && ttsSetting) || Force)
            {
                if(Sentence != null)
                    ttsProviderImpl.say(Sentence);
            }
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "SpeakerServices", "TextToSpeech");
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    private static TtsProviderFactory ttsProviderImpl;
    Context context;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    @Override
    public void onCreate()
    {
        System.out.println("start services===========");
        context = this;
    }
    @Override
    public void onStart(Intent intent,int startId)
    {
        try
        {
            Context context = getApplicationContext();

            ttsProviderImpl = TtsProviderFactory.getInstance();

            if (ttsProviderImpl != null)
                ttsProviderImpl.init(context);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onStart");
        }
    }
    @Override
    public void onDestroy()
    {
        try
        {
            if (ttsProviderImpl != null)
                ttsProviderImpl.shutdown();

            super.onDestroy();
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onDestroy");
        }
    }
}
