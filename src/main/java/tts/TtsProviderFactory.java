/*
 * Lazily creates one process-wide TTS provider by reflection and declares the init, say and
 * shutdown calls that SpeakerServices drives.
 */
package tts;

import android.content.Context;

import exceptions.ExceptionManager;

public abstract class TtsProviderFactory
{
    private static TtsProviderFactory sInstance;

    public static TtsProviderFactory getInstance()
    {
        try
        {
            if (sInstance == null)
            {
                // Resolves to tts.TtsProviderImpl, which needs a public no-argument constructor.
                // If loading fails, the error is published, null is returned and the next call
                // tries again.
                String defaultProvider = TtsProviderFactory.class.getPackage().getName() + ".TtsProviderImpl";

                try
                {
                    sInstance = Class.forName(defaultProvider).asSubclass(TtsProviderFactory.class)
                            .newInstance();
                }
                catch (Exception e)
                {
                    ExceptionManager.Publish(e, "TtsProviderFactory", "getInstance");
                }
            }
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "TtsProviderFactory", "getInstance");
        }

        return sInstance;
    }

    public abstract void init(Context context);

    public abstract void say(String msg);

    public abstract void shutdown();
}
