/*
 * Runs one GL program per frame that samples the camera's external texture and mixes in smoothing,
 * blur, a colour lookup and a screen blend. The setters may be called off the GL thread: they only
 * write volatile fields and flag new images. onDrawFrame reads those fields, uploads the images
 * again when flagged and draws a full-screen quad. onSurfaceCreated must run first, because it
 * creates the textures, the program and the SurfaceTexture and hands that texture to CameraEngine.
 * Each new camera frame then asks for a draw through onFrameAvailable.
 */
package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera texture through the filter: beauty smoothing, blur, the 512 x 512 lookup
 * image (8 x 8 tiles of 64 x 64) and a screen-blended image, each mixed by its intensity. State
 * changes only store values; GL work happens in onDrawFrame on the GL thread.
 */
public class LutRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "LutRenderer";

    /**
     * vCoord is the camera coordinate, taken from aCoord and passed through the SurfaceTexture
     * matrix. vPlain is the clip position mapped to 0..1 with y flipped, so the blend image lies
     * upright on screen; for example, corner (-1, 1) gives vPlain (0, 0).
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vCoord;\n"
            + "varying vec2 vPlain;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vCoord = (uTexMatrix * vec4(aCoord, 0.0, 1.0)).xy;\n"
            + "    vPlain = vec2(aPosition.x + 1.0, 1.0 - aPosition.y) * 0.5;\n"
            + "}\n";

    /**
     * The order of steps matters. Smoothing and blur both use the mean of a 5 x 5 grid of camera
     * samples spaced uStep apart, the lookup then colours the smoothed result, and the screen
     * blend comes last, weighted by the blend image's alpha. lookup reads the two tiles on either
     * side of blue * 63 and mixes them by its fraction. For example, blue 0.5 gives 31.5: tile 31
     * is column 7, row 3, and tile 32 is column 0, row 4. Each tile is 0.125 of the image, and red
     * and green pick a point inset by half a texel so samples stay inside the tile.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoord;\n"
            + "varying vec2 vPlain;\n"
            + "uniform samplerExternalOES uCamera;\n"
            + "uniform sampler2D uLut;\n"
            + "uniform sampler2D uBlend;\n"
            + "uniform vec2 uStep;\n"
            + "uniform float uLutIntensity;\n"
            + "uniform float uBlendIntensity;\n"
            + "uniform float uBeauty;\n"
            + "uniform float uBlur;\n"
            + "vec3 lookup(vec3 c) {\n"
            + "    float blue = c.b * 63.0;\n"
            + "    vec2 q1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n"
            + "    vec2 q2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n"
            + "    vec2 t = 0.5 / 512.0 + (63.0 / 512.0) * c.rg;\n"
            + "    vec3 a = texture2D(uLut, q1 * 0.125 + t).rgb;\n"
            + "    vec3 b = texture2D(uLut, q2 * 0.125 + t).rgb;\n"
            + "    return mix(a, b, fract(blue));\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uCamera, vCoord);\n"
            + "    vec3 sum = vec3(0.0);\n"
            + "    for (int x = -2; x <= 2; x++) {\n"
            + "        for (int y = -2; y <= 2; y++) {\n"
            + "            sum += texture2D(uCamera, vCoord + vec2(float(x), float(y)) * uStep).rgb;\n"
            + "        }\n"
            + "    }\n"
            + "    vec3 avg = sum / 25.0;\n"
            + "    float amount = uBeauty * (1.0 - smoothstep(0.04, 0.2, distance(avg, color.rgb)));\n"
            + "    color.rgb = mix(color.rgb, avg, amount);\n"
            + "    color.rgb = mix(color.rgb, avg, uBlur);\n"
            + "    color.rgb = mix(color.rgb, lookup(clamp(color.rgb, 0.0, 1.0)), uLutIntensity);\n"
            + "    vec4 blend = texture2D(uBlend, vPlain);\n"
            + "    vec3 screen = 1.0 - (1.0 - color.rgb) * (1.0 - blend.rgb);\n"
            + "    color.rgb = mix(color.rgb, screen, uBlendIntensity * blend.a);\n"
            + "    gl_FragColor = vec4(color.rgb, 1.0);\n"
            + "}\n";

    /**
     * The full-screen quad in clip space, in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right. setRotation builds its texture coordinates from these same corners.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Sets the two intensities; queued with GLSurfaceView.queueEvent. */
    public static final class IntensityEvent implements Runnable {
        private final LutRenderer renderer;
        private final float lutIntensity;
        private final float blendIntensity;

        public IntensityEvent(LutRenderer renderer, float lutIntensity, float blendIntensity) {
            this.renderer = renderer;
            this.lutIntensity = lutIntensity;
            this.blendIntensity = blendIntensity;
        }

        @Override
        public void run() {
            // Runs on the GL thread through queueEvent. onDrawFrame still sends 0 for either
            // intensity whose image is missing.
            renderer.lutIntensity = lutIntensity;
            renderer.blendIntensity = blendIntensity;
        }
    }

    /**
     * Receives the SurfaceTexture; its previewEnabled decides whether camera frames are latched,
     * and it is asked to render and told of each drawn frame.
     */
    private final CameraEngine engine;
    private SurfaceTexture surfaceTexture;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer positionBuffer = floatBuffer(POSITIONS);
    /**
     * Starts matching POSITIONS corner for corner (no rotation). setRotation swaps in a whole new
     * buffer instead of editing this one, so a draw sees either the old buffer or the new one.
     */
    private volatile FloatBuffer coordBuffer = floatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    private int program;
    private int cameraTexture;
    private int lutTexture;
    private int blendTexture;
    private int width;
    private int height;

    /**
     * These are used as shader mix weights, so 0 leaves the colour unchanged and 1 replaces it
     * fully.
     */
    volatile float lutIntensity;
    volatile float blendIntensity;
    volatile float beautyIntensity;
    volatile float blurIntensity;
    private volatile Bitmap lutImage;
    private volatile Bitmap blendImage;
    /**
     * Set by setFilter and by onSurfaceCreated, so a new GL context gets its textures filled;
     * onDrawFrame clears it before uploading.
     */
    private volatile boolean imagesChanged;

    public LutRenderer(CameraEngine engine) {
        this.engine = engine;
    }

    /**
     * Takes the filter images and intensities; a null filter turns the lookup and blend off.
     */
    public void setFilter(FilterData filter, AdjustmentData adjustment) {
        lutImage = filter != null ? filter.getLutImage() : null;
        blendImage = filter != null ? filter.getBlendImage() : null;
        // The intensity follows the image: a filter without a lookup image gets 0, whatever
        // intensity it stores.
        lutIntensity = lutImage != null ? filter.getLutIntensity() : 0f;
        blendIntensity = blendImage != null ? filter.getBlendIntensity() : 0f;
        imagesChanged = true;
        setAdjustment(adjustment);
    }

    /** Beauty and blur come as 0..100. */
    public void setAdjustment(AdjustmentData adjustment) {
        // For example, beauty 50 becomes 0.5; a null adjustment zeroes both values.
        beautyIntensity = adjustment != null ? adjustment.getBeatifyIntensity() / 100f : 0f;
        blurIntensity = adjustment != null ? adjustment.getBlurIntensity() / 100f : 0f;
    }

    /**
     * Turns the sensor image upright for a portrait screen and mirrors the front lens.
     */
    public void setRotation(int degrees, boolean mirror) {
        float[] coords = new float[8];
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        for (int i = 0; i < 4; i++) {
            // Mirroring negates x before the rotation.
            float x = POSITIONS[i * 2] * (mirror ? -1f : 1f);
            float y = POSITIONS[i * 2 + 1];
            // Rotates each corner about the centre, then maps -1..1 to 0..1. At 90 degrees without
            // mirroring, corner (-1, -1) gives (1, 0) and corner (1, -1) gives (1, 1).
            coords[i * 2] = (x * cos - y * sin + 1f) / 2f;
            coords[i * 2 + 1] = (x * sin + y * cos + 1f) / 2f;
        }
        coordBuffer = floatBuffer(coords);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Creates three textures: the camera (external OES), the lookup image and the blend image.
        // Only the camera's parameters are set here; the other two get theirs on each upload.
        int[] textures = new int[3];
        GLES20.glGenTextures(3, textures, 0);
        cameraTexture = textures[0];
        lutTexture = textures[1];
        blendTexture = textures[2];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        setTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        program = createProgram();
        surfaceTexture = new SurfaceTexture(cameraTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        // A new context starts with empty textures, so the next draw must upload the images again
        // even if the filter is unchanged.
        imagesChanged = true;
        // Set before the callback, so the engine already sees the renderer as ready while it
        // handles the new SurfaceTexture.
        engine.rendererReady = true;
        engine.onSurfaceTextureCreated(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until onSurfaceCreated has made the SurfaceTexture.
        if (surfaceTexture == null) {
            return;
        }
        // With preview off, the last latched image and matrix stay, so the frame redraws the same
        // picture with the current filter settings.
        if (engine.previewEnabled) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        if (imagesChanged) {
            // Cleared before uploading, so a setFilter that arrives during the upload sets the
            // flag again and is picked up on the next frame.
            imagesChanged = false;
            upload(lutTexture, lutImage);
            upload(blendTexture, blendImage);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        // Locations are looked up by name on every frame; both attributes are two tightly packed
        // floats per vertex.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coordBuffer);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // uStep is two screen pixels. On 1080 x 1920 it is (2/1080, 2/1920), so offsets -2..2
        // cover 4 pixels each way. Math.max keeps the step finite while the size is still 0.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"), 2f / Math.max(width, 1), 2f / Math.max(height, 1));
        // A missing image gets 0, so the transparent 1 x 1 placeholder does not affect the colour.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLutIntensity"), lutImage != null ? lutIntensity : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlendIntensity"), blendImage != null ? blendIntensity : 0f);
        // The beauty amount is the full uBeauty where the pixel is within 0.04 of the mean and
        // falls smoothly to 0 at 0.2, so edges stay sharp. uBlur then mixes toward the mean
        // everywhere.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBeauty"), beautyIntensity);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlur"), blurIntensity);

        // Texture units 0, 1 and 2 match uCamera, uLut and uBlend. The camera needs the external
        // target; the other two use GL_TEXTURE_2D.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCamera"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLut"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uBlend"), 2);

        // Four vertices drawn as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        // Called after every draw, with the size set by onSurfaceChanged.
        engine.onFrameDrawn(width, height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // This may be called on any thread; the draw itself happens later on the GL thread.
        engine.requestRender();
    }

    /**
     * Reads the drawn frame back (call on the GL thread, after drawing), upright.
     */
    public static Bitmap readFrame(int width, int height) {
        // RGBA uses 4 bytes per pixel, so 1080 x 1920 needs 8,294,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // GL rows start at the bottom, so the bitmap filled from this buffer is upside down; the
        // -1 vertical scale below turns it upright.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap flipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        flipped.copyPixelsFromBuffer(buffer);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.preScale(1f, -1f);
        Bitmap bitmap = Bitmap.createBitmap(flipped, 0, 0, width, height, matrix, false);
        // Only the upright copy is returned; the upside-down bitmap is recycled at once to free
        // its pixels.
        flipped.recycle();
        return bitmap;
    }

    private static void upload(int texture, Bitmap image) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        Bitmap source = image;
        if (source == null || source.isRecycled()) {
            // An empty 1 x 1 image keeps the sampler valid; its intensity is 0.
            source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        // Uploads the whole bitmap as level 0 with no mipmaps, which works with the GL_LINEAR
        // minification set above.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);
    }

    private static void setTextureParams(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping makes blur samples past the frame edge repeat the edge pixel instead of
        // wrapping to the opposite side.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure is only logged under TAG, and the program id is returned as it is.
        if (status[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile failure is logged the same way, and the shader is still attached.
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexAttribPointer reads from a direct, native-order buffer; the position is reset to
        // 0 so GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
