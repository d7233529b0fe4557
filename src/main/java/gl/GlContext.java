package gl;

/**
 * The GL context shared by the renderers and the graph. There is no GPU or EGL on these machines,
 * so it is a plain holder: a handle naming this context, and the handle of the context at the root
 * of its share group, which the graph's GPU work would share textures with.
 */
public class GlContext {
    /**
     * Handles start at 1 and are unique within the process. The class lock makes the increment
     * atomic.
     */
    private static long lastHandle;

    private final GlContext parent;
    private final long handle;

    public GlContext(GlContext parent) {
        this.parent = parent;
        synchronized (GlContext.class) {
            handle = ++lastHandle;
        }
    }

    public long getContextHandle() {
        // Follows parents to the root. A context with no parent returns its own handle.
        return parent != null ? parent.getContextHandle() : handle;
    }

    public long getHandle() {
        return handle;
    }
}
