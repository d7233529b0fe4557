/*
 * Coroutine exception handler that passes each exception to the platform's uncaught-exception
 * pre-handler, but only on API levels 26 and 27. On first use it finds Thread's
 * getUncaughtExceptionPreHandler by reflection and caches the result. It then calls that method
 * statically and forwards the exception on the current thread. On other API levels, or when no
 * usable handler is found, the exception is dropped. Reflection failures during the call are
 * rethrown as IllegalStateException.
 */
package exceptions;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Forwards exceptions to the platform's uncaught exception pre-handler on API levels 26 and 27.
 */
public final class UncaughtPreHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public UncaughtPreHandler() {
        // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context find
        // this element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    // Holds this instance until the lookup has run, then the found method or null.
    private volatile Object cachedPreHandler = this;
    private Method findPreHandler() {
        Object cached = cachedPreHandler;
        // The sentinel value `this` means the lookup has not run yet; a cached null means it ran
        // and found nothing usable, so it is not retried.
        if (cached != this) {
            return (Method) cached;
        }

        Method preHandler = null;

        try {
            final Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            final boolean isPublic = Modifier.isPublic(method.getModifiers());
            final boolean isStatic = Modifier.isStatic(method.getModifiers());
            // Only a public static method is kept, because the call below is invoke(null), which
            // requires a static target.
            if (isPublic && isStatic) {
                preHandler = method; // Ok for use.
            }
        }
        catch (Throwable ignored) {
            // ignored.
        }

        return (Method) (cachedPreHandler = preHandler);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable thr) {
        try {
            forward(thr);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    private void forward(Throwable thr) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            final Method method = findPreHandler();
            final Object preHandler = method != null ? method.invoke(null) : null;
            // A null result, or an object that is not an UncaughtExceptionHandler, is skipped
            // silently.
            final Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), thr);
            }
        }
    }
}
