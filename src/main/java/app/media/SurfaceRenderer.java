/*
 * Draws Bitmaps onto an Android Surface through EGL and GLES20. The constructor builds the
 * display, config, context and window surface, makes them current, compiles a one-texture shader
 * program and allocates a texture the size of the surface. drawBitmap copies a bitmap into that
 * texture's corner, scales the texture coordinates to that corner and draws a full-screen quad.
 */
package app.media;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class SurfaceRenderer {
    // Triangle strip, four floats per vertex: x, y, u, v
    public static final float[] QUAD_VERTICES;
    public final EGLSurface eglSurface;
    public final EGLDisplay eglDisplay;
    public final EGLContext eglContext;
    public final Surface surface;
    public final int textureId;
    public final int positionHandle;
    public final int texCoordHandle;
    public final int scaleHandle;
    /**
     * The texture size equals the surface size queried in the constructor, and drawBitmap divides
     * the bitmap size by these values.
     */
    public final int textureWidth;
    public final int textureHeight;
    public final FloatBuffer vertexBuffer;

    public SurfaceRenderer(Surface surface) {
        this.surface = surface;

        eglDisplay = EGL14.eglGetDisplay(0);
        int[] majorMinor = new int[2];
        // Writes the EGL major and minor version into the two slots of majorMinor.
        if (!EGL14.eglInitialize(eglDisplay, majorMinor, 0, majorMinor, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }

        // Key-value attribute pairs closed by a terminator value. The variant below keeps the same
        // pairs and adds one more before the terminator.
        int[] configAttribs = new int[]{12324,8,12323,8,12322,8,12321,8,12352,4,12339,4,12344};

        final String EXT_RECORDABLE = "EGL_ANDROID_recordable";
        String eglExtensions = EGL14.eglQueryString(eglDisplay, 12373);
        if (eglExtensions != null && eglExtensions.contains(EXT_RECORDABLE)) {
            configAttribs = new int[]{12324,8,12323,8,12322,8,12321,8,12352,4,12339,4,12610,1,12344};
        }

        EGLConfig[] configs = new EGLConfig[32];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("No matching EGLConfig");
        }

        EGLConfig eglConfig = configs[0];

        int[] value = new int[1];
        for (int i = 0; i < numConfigs[0]; i++) {
            // Prefers the first config whose queried attribute is 1 or 2. If none qualifies, or
            // the query fails, configs[0] is kept.
            if (EGL14.eglGetConfigAttrib(eglDisplay, configs[i], 12334, value, 0) && (value[0] == 1 || value[0] == 2)) {
                eglConfig = configs[i];
                break;
            }
        }

        int[] contextAttribs = new int[]{12440,2,12344};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }

        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, this.surface, new int[]{12344}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }

        // The context is now current on the calling thread, so every later GL call here and in
        // drawBitmap must run on that thread.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }

        int[] surfaceDimensions = new int[1];
        // The same one-slot array is reused: the first query yields the width and the second
        // yields the height.
        EGL14.eglQuerySurface(eglDisplay, eglSurface, 12375, surfaceDimensions, 0);
        int width = surfaceDimensions[0];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, 12374, surfaceDimensions, 0);
        int height = surfaceDimensions[0];
        GLES20.glViewport(0, 0, width, height);

        int vertexShader = GLES20.glCreateShader(35633);
        GLES20.glShaderSource(vertexShader, "attribute vec4 aPos;  attribute vec2 aTex;varying  vec2 vTex;void main(){ gl_Position=aPos; vTex=aTex; }");
        GLES20.glCompileShader(vertexShader);
        int fragmentShader = GLES20.glCreateShader(35632);
        GLES20.glShaderSource(fragmentShader, "precision mediump float;varying vec2 vTex;uniform sampler2D uTex;uniform vec2 uScale;void main(){ gl_FragColor = texture2D(uTex, vTex * uScale); }");
        GLES20.glCompileShader(fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program stays in use, and drawBitmap relies on this because it never selects the
        // program again.
        GLES20.glUseProgram(program);

        this.positionHandle = GLES20.glGetAttribLocation(program, "aPos");
        this.texCoordHandle = GLES20.glGetAttribLocation(program, "aTex");
        int textureHandle = GLES20.glGetUniformLocation(program, "uTex");
        this.scaleHandle = GLES20.glGetUniformLocation(program, "uScale");
        // The sampler reads texture unit 0.
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniform2f(this.scaleHandle, 1.0f, 1.0f);

        this.vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.vertexBuffer.put(QUAD_VERTICES)).position(0);

        int[] generated = new int[1];
        GLES20.glGenTextures(1, generated, 0);
        this.textureId = generated[0];
        this.textureWidth = width;
        this.textureHeight = height;

        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.textureId);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        // Allocates texture storage of the surface's size with no pixel data, and drawBitmap fills
        // only a corner of it.
        GLES20.glTexImage2D(3553, 0, 6408, this.textureWidth, this.textureHeight, 0, 6408, 5121, null);
    }

    public final void drawBitmap(Bitmap bitmap) {
        GLES20.glBindTexture(3553, this.textureId);
        // Copies the bitmap to offset (0,0), so the bitmap must fit within textureWidth by
        // textureHeight.
        GLUtils.texSubImage2D(3553, 0, 0, 0, bitmap);
        // Scales the texture coordinates to the filled corner. A 540x960 bitmap in a 1080x1920
        // texture gives 0.5, 0.5, so v=1 lands on row 960, the bitmap's last row.
        float scaledWidth = (float) bitmap.getWidth() / (float) this.textureWidth;
        float scaledHeight = (float) bitmap.getHeight() / (float) this.textureHeight;
        GLES20.glUniform2f(this.scaleHandle, scaledWidth, scaledHeight);

        ((Buffer) this.vertexBuffer).position(0);
        // A stride of 16 bytes is one vertex of four floats. Position reads x and y from float 0,
        // and the texture coordinates read u and v from float 2.
        GLES20.glVertexAttribPointer(this.positionHandle, 2, 5126, false, 16, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        ((Buffer) this.vertexBuffer).position(2);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, 5126, false, 16, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);

        GLES20.glDrawArrays(5, 0, 4);
    }

    static {
        // Vertex (-1,-1) maps to v=1 and (-1,1) maps to v=0, so the bitmap's first row, uploaded
        // at v=0, appears at the top of the surface.
        QUAD_VERTICES = new float[]{-1.0f,-1.0f,0.0f,1.0f,1.0f,-1.0f,1.0f,1.0f,-1.0f,1.0f,0.0f,0.0f,1.0f,1.0f,1.0f,0.0f};
    }
}
