/*
 * Abstract base for a main-thread coroutine dispatcher that also supports delays; subclasses must
 * call the public constructor taking the marker, because the no-argument constructor is private.
 */
package exceptions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class ExceptionHandlerElement
        extends MainCoroutineDispatcher
        implements Delay
{
    private ExceptionHandlerElement() { }

    public ExceptionHandlerElement(DefaultConstructorMarker marker) {
        this();
    }
}
