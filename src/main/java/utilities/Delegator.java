/*
 * Calls a no-argument method by name through reflection. buildRunnable wraps the call in a
 * Runnable, runs it once right away and returns it for later runs.
 */
package utilities;

import java.lang.reflect.Method;

import exceptions.ExceptionManager;

public class Delegator {

    // Runs the named no-argument method of the target, and returns it as a Runnable to run again
    public static Runnable buildRunnable(final Object target, final String methodName) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The search climbs from the target's class through its superclasses, so
                    // private and inherited methods are found; the first declaration met, the most
                    // derived one, is called.
                    for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
                        try {
                            Method method = cls.getDeclaredMethod(methodName);
                            method.setAccessible(true);
                            method.invoke(target);
                            return;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    // Reached only when no class in the chain declares the method; this exception
                    // and any exception from the invoked method are published, never thrown.
                    throw new NoSuchMethodException(methodName);
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, "Delegator", "buildRunnable");
                }
            }
        };
        runnable.run();
        return runnable;
    }
}
