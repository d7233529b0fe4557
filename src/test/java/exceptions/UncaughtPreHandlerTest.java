package exceptions;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Build;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UncaughtPreHandlerTest {

    private static Object lookupState(UncaughtPreHandler handler) {
        return ReflectionHelpers.getField(handler, "_preHandler");
    }

    @Test
    public void looksUpThePreHandlerOnlyOnApi26And27() {
        UncaughtPreHandler handler = new UncaughtPreHandler();
        handler.handleException(EmptyCoroutineContext.INSTANCE, new RuntimeException("boom"));
        assertSame(handler, lookupState(handler));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // This JVM's Thread has no getUncaughtExceptionPreHandler, so the lookup finds nothing
        // and the throwable goes nowhere, without an error.
        handler.handleException(EmptyCoroutineContext.INSTANCE, new RuntimeException("boom"));
        assertNotSame(handler, lookupState(handler));
    }
}
