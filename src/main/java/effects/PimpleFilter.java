/*
 * Defines a GPUImage filter from two shaders. The vertex shader passes position and texture
 * coordinate through, and the fragment shader samples eight texels around each pixel and blends
 * toward their average. The Java side keeps each uniform value in a field and looks up the uniform
 * locations once the program is built. It resends the stored values when initialization completes,
 * and output size changes refresh the texel size.
 */
package effects;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Smooths a skin patch: each pixel is mixed, by strength, toward the mean of its eight neighbours
 * offset texels away. The sign of offset does not matter, since the neighbours are symmetric.
 */
public class PimpleFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * mix gives color + (mean - color) * strength; for example, a red of 1.0 with a neighbour mean
     * of 0.6 at strength 0.5 becomes 0.8, and alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float strength;\n" +
            "uniform highp float offset;\n" +
            "uniform highp float texelWidth;\n" +
            "uniform highp float texelHeight;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 dx = vec2(texelWidth * offset, 0.0);\n" +
            "    highp vec2 dy = vec2(0.0, texelHeight * offset);\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 sum = texture2D(inputImageTexture, textureCoordinate - dx).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate + dx).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate - dy).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate + dy).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate - dx - dy).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate + dx - dy).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate - dx + dy).rgb\n" +
            "            + texture2D(inputImageTexture, textureCoordinate + dx + dy).rgb;\n" +
            "    gl_FragColor = vec4(mix(color.rgb, sum / 8.0, strength), color.a);\n" +
            "}\n";

    /**
     * The last values set, kept so they can be resent after the program is built.
     */
    private float strength;
    private float offset;
    private float texelWidth;
    private float texelHeight;

    /**
     * Uniform locations, valid only after onInit.
     */
    private int strengthLocation;
    private int offsetLocation;
    private int texelWidthLocation;
    private int texelHeightLocation;

    public PimpleFilter() {
        // GPUImageFilter compiles these two sources into the program when the filter is
        // initialized.
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These names must match the uniform names in the fragment shader.
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        offsetLocation = GLES20.glGetUniformLocation(getProgram(), "offset");
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values set before the program existed are sent now.
        setStrength(strength);
        setOffset(offset);
        // Texel sizes from an earlier onOutputSizeChanged are resent too.
        setFloat(texelWidthLocation, texelWidth);
        setFloat(texelHeightLocation, texelHeight);
    }

    /** The library calls this with the size of the image being rendered. */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Example: a 1000-pixel-wide image gives 0.001, so an offset of 2 samples neighbours 0.002
        // apart in texture coordinates, two pixels away.
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
        setFloat(texelWidthLocation, texelWidth);
        setFloat(texelHeightLocation, texelHeight);
    }

    /** 0 keeps the pixel, 1 replaces it with the neighbours' mean. */
    public void setStrength(float strength) {
        this.strength = strength;
        setFloat(strengthLocation, strength);
    }

    /** Distance of the neighbours, in texels. */
    public void setOffset(float offset) {
        // Fractional offsets sample between texels.
        this.offset = offset;
        setFloat(offsetLocation, offset);
    }
}
