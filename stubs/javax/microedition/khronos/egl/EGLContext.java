// Stand-in for the platform's javax.microedition.khronos.egl.EGLContext: there is no GPU here, so
// getEGL() says so with an exception, and the image cropper's texture-size probe falls back to its
// default instead of its loader thread dying of an UnsatisfiedLinkError.
package javax.microedition.khronos.egl;

public abstract class EGLContext {
    public static EGL getEGL() {
        throw new UnsupportedOperationException("No GPU: EGL is not available on this machine");
    }
}
