/*
 * Shows a photo in 3D on a GLSurfaceView by moving where each fragment samples the photo,
 * according to the depth map. setImages may be called from any thread; the view's monitor guards
 * image, depth and texturesDirty. On the next frame, the renderer on the GL thread uploads the
 * bitmaps as textures. Every frame, computeOffset turns the rotation sensor into a 2D offset, or
 * uses a timed sine when the sensor has no data. The fragment shader scales that offset by each
 * texel's depth minus the focus. Resuming, pausing and detaching start and stop the sensor.
 */
package net.selnenex.holokilo.shader;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.selnenex.holokilo.math.Matrix3;
import net.selnenex.holokilo.math.Vector3;
import net.selnenex.holokilo.math.sensor.RotationSensorSource;

/**
 * Draws a photo displaced by its depth map with GL ES 2. The displacement follows the device's
 * rotation since the last recenter(); where no sensor data comes, the view wiggles on its own.
 */
public class StereoView extends GLSurfaceView {
    /**
     * Largest displacement, as a share of the picture, of a point one full depth from the focus.
     */
    private static final float MAX_OFFSET = 0.04f;
    /**
     * sin of the tilt that gives the largest displacement (30 degrees).
     */
    private static final float MAX_TILT = 0.5f;
    /**
     * The depth that stays still.
     */
    private static final float FOCUS = 0.5f;
    /**
     * When no sensor data comes, one full left-right wiggle takes this many ms.
     */
    private static final float WIGGLE_PERIOD_MS = 1500f;

    /**
     * Maps the quad's -1..1 corners to texture coordinates 0..1 with y flipped, so the bitmap's
     * first row shows at the top. uScale then shrinks or stretches the quad to fit the aspect
     * ratio.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform vec2 uScale;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vTexCoord = vec2(aPosition.x, -aPosition.y) * 0.5 + 0.5;\n" +
            "  gl_Position = vec4(aPosition * uScale, 0.0, 1.0);\n" +
            "}\n";
    // Bitmaps are uploaded premultiplied, so the depth's gray is divided by its alpha.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uImage;\n" +
            "uniform sampler2D uDepth;\n" +
            "uniform vec2 uOffset;\n" +
            "uniform float uFocus;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vec4 d = texture2D(uDepth, vTexCoord);\n" +
            "  float depth = d.a > 0.0 ? d.b / d.a : 0.0;\n" +
            "  vec2 coord = vTexCoord + uOffset * (depth - uFocus);\n" +
            "  gl_FragColor = texture2D(uImage, clamp(coord, 0.0, 1.0));\n" +
            "}\n";
    /**
     * One triangle strip that covers the whole clip-space square, with two floats (x, y) per
     * corner.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final boolean wallpaper;
    private final RotationSensorSource sensor;
    /**
     * Scratch objects that computeOffset overwrites on each call instead of allocating new ones
     * every frame.
     */
    private final Matrix3 rotation = new Matrix3();
    private final Vector3 axis = new Vector3();
    /**
     * Time zero of the wiggle's sine wave.
     */
    private final long startTime = SystemClock.uptimeMillis();

    private Bitmap image;
    private Bitmap depth;
    /**
     * Set while new bitmaps wait for upload; it is read and cleared only under the view's monitor.
     */
    private boolean texturesDirty;

    /**
     * @param wallpaper true in the live wallpaper, which fills its screen with the photo; a view in
     *                  an activity fits the whole photo in.
     */
    public StereoView(Context context, boolean wallpaper) {
        super(context);
        this.wallpaper = wallpaper;
        sensor = new RotationSensorSource(context);
        // GL ES 2 must be chosen before setRenderer, since GLSurfaceView requires the version to
        // be set before the renderer is.
        setEGLContextClientVersion(2);
        setRenderer(new StereoRenderer());
    }

    /**
     * Shows this photo and depth map; may be called from any thread, the textures are loaded on
     * the GL thread.
     */
    public synchronized void setImages(Bitmap image, Bitmap depth) {
        this.image = image;
        this.depth = depth;
        // The bitmaps are only referenced here; the upload waits for onDrawFrame on the GL thread.
        texturesDirty = true;
    }

    public synchronized Bitmap getImage() {
        return image;
    }

    public synchronized Bitmap getDepth() {
        return depth;
    }

    /**
     * The device's pose now becomes the one that shows no displacement.
     */
    public void recenter() {
        sensor.resetCalibration();
    }

    /**
     * Writes the displacement at time now (uptime ms), as a share of the picture in x and y, to
     * out: from the device's rotation since the last recenter() where the sensor has data, else a
     * wiggle left and right.
     */
    public void computeOffset(long now, float[] out) {
        if (sensor.hasData()) {
            sensor.computeMatrix(rotation);
            // The z unit vector is turned by the rotation, and its x and y grow as the device
            // tilts. Dividing by MAX_TILT and clamping to -1..1 caps the offset: axis.x = 0.25
            // gives 0.04 * 0.5 = 0.02, and any axis.x beyond 0.5 gives the full 0.04.
            axis.set(0f, 0f, 1f);
            Matrix3.transformVector(rotation, axis, axis);
            out[0] = MAX_OFFSET * Math.max(-1f, Math.min(1f, axis.x / MAX_TILT));
            out[1] = MAX_OFFSET * Math.max(-1f, Math.min(1f, axis.y / MAX_TILT));
        } else {
            // A sine with a 1500 ms period: at 375 ms after startTime it peaks at +0.04, and at
            // 1125 ms it reaches -0.04. There is no vertical movement.
            out[0] = MAX_OFFSET * (float) Math.sin(2 * Math.PI * (now - startTime) / WIGGLE_PERIOD_MS);
            out[1] = 0f;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor runs only while the view is resumed.
        sensor.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        sensor.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here as well covers a view that leaves its window without onPause.
        sensor.stop();
        super.onDetachedFromWindow();
    }

    private class StereoRenderer implements GLSurfaceView.Renderer {
        /**
         * A direct buffer in native order, as client-side vertex data for glVertexAttribPointer
         * needs.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
        private final int[] textures = new int[2];
        private final float[] offset = new float[2];
        private int program;
        private int positionHandle;
        private int scaleHandle;
        private int offsetHandle;
        private int focusHandle;
        private int imageHandle;
        private int depthHandle;
        /**
         * Starts at 1 so the aspect ratio never divides by zero before onSurfaceChanged runs.
         */
        private int viewWidth = 1;
        private int viewHeight = 1;
        private float imageAspect = 1f;

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new GL context holds no program or textures, so all of them are created again
            // whenever the surface is created.
            program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            scaleHandle = GLES20.glGetUniformLocation(program, "uScale");
            offsetHandle = GLES20.glGetUniformLocation(program, "uOffset");
            focusHandle = GLES20.glGetUniformLocation(program, "uFocus");
            imageHandle = GLES20.glGetUniformLocation(program, "uImage");
            depthHandle = GLES20.glGetUniformLocation(program, "uDepth");
            GLES20.glGenTextures(2, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // Linear filtering without mipmaps and clamp-to-edge wrapping make
                // non-power-of-two textures usable in GL ES 2.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            // a new context holds no textures yet
            synchronized (StereoView.this) {
                texturesDirty = true;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            viewWidth = Math.max(width, 1);
            // Kept at least 1 so that a zero-sized surface cannot make viewAspect divide by zero.
            viewHeight = Math.max(height, 1);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // Clearing first keeps the screen black while no images are set.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            synchronized (StereoView.this) {
                // 0 is no program object in GL, so nothing is drawn until onSurfaceCreated has
                // made one.
                if (image == null || depth == null || program == 0) {
                    return;
                }
                // Uploading under the monitor keeps image, depth and imageAspect from one and the
                // same setImages call.
                if (texturesDirty) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, depth, 0);
                    imageAspect = image.getWidth() / (float) image.getHeight();
                    texturesDirty = false;
                }
            }
            // Computed outside the monitor, since it reads only the sensor and the clock.
            computeOffset(SystemClock.uptimeMillis(), offset);

            // scale the quad so that the photo keeps its aspect: fitted in, or filling a wallpaper
            float viewAspect = viewWidth / (float) viewHeight;
            // Take a 4:3 photo (1.33) in a 1080x1920 view (0.5625), so wider is true. In an
            // activity, scaleY = 0.5625 / 1.33 = 0.42: a band across the middle with black above
            // and below. In a wallpaper, scaleX = 1.33 / 0.5625 = 2.37, so the sides fall off
            // screen.
            boolean wider = imageAspect > viewAspect;
            float scaleX = wider == wallpaper ? imageAspect / viewAspect : 1f;
            float scaleY = wider == wallpaper ? 1f : viewAspect / imageAspect;

            GLES20.glUseProgram(program);
            // glVertexAttribPointer reads from the buffer's current position, which put() left at
            // the end.
            quad.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glUniform2f(scaleHandle, scaleX, scaleY);
            // With focus 0.5, the shader moves the sample of a depth-1 texel by 0.5 times this
            // offset: 0.02 of the texture for an offset of 0.04. Its content therefore appears
            // moved 0.02 the other way, and far texels move opposite to near ones. Where a sample
            // leaves the texture, clamp repeats the edge pixels.
            GLES20.glUniform2f(offsetHandle, offset[0], offset[1]);
            GLES20.glUniform1f(focusHandle, FOCUS);
            // The photo goes on texture unit 0 and the depth map on unit 1. Each sampler uniform
            // takes the unit's index, not the texture name.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glUniform1i(imageHandle, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            GLES20.glUniform1i(depthHandle, 1);
            // Four vertices as a triangle strip draw the quad's two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
    }
}
