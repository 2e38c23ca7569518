/*
 * Checks that Delegator.buildRunnable calls a named private method, declared on the target's
 * superclass, at once, and that it ignores an unknown name.
 */
package utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DelegatorTest {

    static class Screen {
        int closed;

        private void closeWindow() {
            closed++;
        }
    }

    static class DetailScreen extends Screen {
    }

    @Test
    public void runsTheNamedMethodOfTheTarget() {
        DetailScreen target = new DetailScreen();
        // The returned value is never run, so closed reaching 1 shows the call happens inside
        // buildRunnable itself.
        Delegator.buildRunnable(target, "closeWindow");
        assertEquals(1, target.closed);
    }

    @Test
    public void unknownMethodRunsNothingAndThrowsNothing() {
        Screen target = new Screen();
        Delegator.buildRunnable(target, "missing");
        assertEquals(0, target.closed);
    }
}
