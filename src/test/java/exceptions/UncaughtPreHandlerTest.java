/*
 * Tests that UncaughtPreHandler, used as a coroutine exception handler, hands a throwable to the
 * pre-handler only when Build.VERSION.SDK_INT is 26 or 27. The handler's cachedPreHandler field is
 * set by reflection to this class's getUncaughtExceptionPreHandler method. The handler that method
 * returns records the thread and throwable in static fields, which the assertions then read.
 */
package exceptions;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Build;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UncaughtPreHandlerTest {
    private static Throwable received;
    private static Thread receivedOn;

    /**
     * Stands where API 26 and 27 have Thread.getUncaughtExceptionPreHandler(), which this JVM's
     * Thread lacks: the test installs it as the handler's lookup result.
     */
    public static Thread.UncaughtExceptionHandler getUncaughtExceptionPreHandler() {
        return (thread, throwable) -> {
            receivedOn = thread;
            received = throwable;
        };
    }

    private static UncaughtPreHandler withPreHandlerInstalled() throws NoSuchMethodException {
        UncaughtPreHandler handler = new UncaughtPreHandler();
        ReflectionHelpers.setField(handler, "cachedPreHandler",
                UncaughtPreHandlerTest.class.getMethod("getUncaughtExceptionPreHandler"));
        return handler;
    }

    @Test
    public void handsTheThrowableToThePreHandlerOnlyOnApi26And27() throws NoSuchMethodException {
        RuntimeException boom = new RuntimeException("boom");
        withPreHandlerInstalled().handleException(EmptyCoroutineContext.INSTANCE, boom);
        // At Robolectric's default SDK level, nothing reaches the pre-handler.
        assertNull(received);

        // SDK_INT is set to 27 for the rest of the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        withPreHandlerInstalled().handleException(EmptyCoroutineContext.INSTANCE, boom);
        assertSame(boom, received);
        // The pre-handler runs on the calling thread.
        assertSame(Thread.currentThread(), receivedOn);

        // Without an installed one, the lookup on this JVM finds none and nothing is handed on.
        UncaughtPreHandler plain = new UncaughtPreHandler();
        plain.handleException(EmptyCoroutineContext.INSTANCE, new RuntimeException("lost"));
        // After the call, the field holds something other than the handler object itself.
        assertNotSame(plain, ReflectionHelpers.getField(plain, "cachedPreHandler"));
        // received still holds the earlier "boom", so the "lost" exception reached no pre-handler.
        assertSame(boom, received);
    }
}
