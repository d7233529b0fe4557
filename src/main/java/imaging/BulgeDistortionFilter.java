/*
 * GPU image filter that bulges the picture around a centre point. Radius, scale, centre and aspect
 * ratio are kept in fields and pushed to shader uniforms. onInit looks up the uniform locations,
 * and onInitialized re-sends the stored values, so values set before the program exists are kept.
 */
package imaging;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class BulgeDistortionFilter extends GPUImageFilter {
    private PointF center;
    private float radius;
    private float aspectRatio;
    private float scale;

    private int scaleLocation;
    private int radiusLocation;
    private int centerLocation;
    private int aspectRatioXLocation;
    private int aspectRatioYLocation;

    /**
     * Coordinates are multiplied by the aspect factors so distance is measured in equal units on
     * both axes. Inside the radius, the sample point is pulled toward the centre by percent
     * squared, where percent = 1 - ((radius - dist) / radius) * scale. Example: with scale 0.5, at
     * dist 0 percent is 0.5, giving a factor of 0.25, which magnifies the centre. At dist = radius
     * the factor is 1, so the edge joins the untouched area. The coordinates are then divided back
     * before sampling.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "\n" +
                        "uniform highp float aspectRatioX;\n" +
                        "uniform highp float aspectRatioY;\n" +
            "uniform highp vec2 center;\n" +
            "uniform highp float radius;\n" +
            "uniform highp float scale;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
    "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x *  aspectRatioX, textureCoordinate.y *  aspectRatioY);\n" +
    "highp vec2 centerToUse = vec2(center.x * aspectRatioX, center.y *  aspectRatioY  );\n" +
            "highp float dist = distance(centerToUse, textureCoordinateToUse);\n" +
            "\n" +
            "if (dist < radius)\n" +
            "{\n" +
            "textureCoordinateToUse -= centerToUse;\n" +
            "highp float percent = 1.0 - ((radius - dist) / radius) * scale;\n" +
            "percent = percent * percent;\n" +
            "\n" +
            "textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
            "textureCoordinateToUse += centerToUse;\n" +
            "}\n" +
    "\n" +
    "textureCoordinateToUse = vec2(textureCoordinateToUse.x / aspectRatioX  , textureCoordinateToUse.y / aspectRatioY);\n" +
            "\n" +
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
            "}\n";

    public BulgeDistortionFilter(float radius, float scale, PointF center) {
        // The vertex shader passes the position and texture coordinate through unchanged.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", FRAGMENT_SHADER);
        this.radius = radius;
        this.scale = scale;
        this.center = center;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations depend on the program built by super.onInit, so these lookups must
        // come after it.
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        aspectRatioXLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatioX");
        aspectRatioYLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatioY");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRadius(radius);
        setScale(scale);
        setCenter(center);
        setAspectRatio(aspectRatio);
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        // Only one axis is scaled down. Example: ratio 0.5 gives X=0.5 and Y=1, and ratio 2 gives
        // X=1 and Y=0.5.
        if (ratio < 1){
            setFloat(aspectRatioXLocation, ratio);
            setFloat(aspectRatioYLocation, 1);
        }else{
            setFloat(aspectRatioXLocation, 1);
            setFloat(aspectRatioYLocation, 1 / ratio);
        }
    }

    public void setCenter(PointF center) {
        this.center = center;
        setPoint(centerLocation, center);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

    public void setScale(float scale) {
        this.scale = scale;
        setFloat(scaleLocation, scale);
    }
}
