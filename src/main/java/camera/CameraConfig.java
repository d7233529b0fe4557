/*
 * Names the two camera sides a caller can choose: front or back.
 */
package camera;

/** Camera choices. */
public class CameraConfig {
    public enum CameraFacing { FRONT, BACK }
}
