/*
 * Wraps the Android TextToSpeech engine. init creates the engine once, onInit sets the device's
 * default language when the engine supports it, say speaks text, and shutdown releases the engine.
 */
package tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import exceptions.ExceptionManager;

import java.util.Locale;

public class TtsProviderImpl extends TtsProviderFactory implements TextToSpeech.OnInitListener
{
    private TextToSpeech tts;

    @Override
    public void init(Context context)
    {
        try
        {
            if(tts == null)
                tts = new TextToSpeech(context, this);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "init");
        }
    }
    @Override
    public void say(String msg)
    {
        try
        {
            // QUEUE_FLUSH drops anything still being spoken, so only the latest message is heard.
            // A call made before init finds tts null, and the failure is published.
            tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "say");
        }
    }
    @Override
    public void onInit(int status)
    {
        try
        {
            // Check current locale and set language accordingly.
            Locale locale = Locale.getDefault();
            int response = tts.isLanguageAvailable(locale);

            // Values at or above LANG_AVAILABLE also cover country and variant matches. Negative
            // codes leave the engine's language unchanged.
            if (response >= TextToSpeech.LANG_AVAILABLE)
                tts.setLanguage(locale);
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "onInit");
        }
    }
    @Override
    public void shutdown()
    {
        tts.shutdown();
        tts = null; // the next init makes a new engine
    }
}
