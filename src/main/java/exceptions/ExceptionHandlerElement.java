package exceptions;

import y6.i0_2;
import y6.l1_2;

public abstract class ExceptionHandlerElement
        extends l1_2
        implements i0_2
{
    private ExceptionHandlerElement() { }

    /**
     * Subclasses must call this constructor because the no-argument one is private.
     */
    public ExceptionHandlerElement(q6.e_2 marker) {
        this();
    }
}
