/*
 * Compiles OpenGL ES 2.0 shaders and links them into a program, returning 0 on any failure. Before
 * returning 0, it logs the info log under "ESShader" and deletes the GL objects it created. As
 * with any GL call, it needs a current GL context on the calling thread.
 */
package net.selnenex.holokilo.shader;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtil {

    /**
     * Returns the shader handle, or 0 if glCreateShader fails or the compile status reads false.
     * The one-element array receives that status.
     */
    public static int compileShader(final int shaderType, final String shaderSource) {
        int shader = 0;
        int[] compiled = new int[1];

        shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            return 0;
        }

        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            Log.e("ESShader", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * Compiles the vertex shader and then the fragment shader, deleting the vertex shader if the
     * fragment shader fails to compile.
     */
    public static int createProgram(final String vertexShaderSource, final String fragmentShaderSource) {
        int vs;
        int fs;
        int program = 0;
        int[] linked = new int[1];

        vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        if (vs == 0) {
            return 0;
        }

        fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        if (fs == 0) {
            GLES20.glDeleteShader(vs);
            return 0;
        }

        program = GLES20.glCreateProgram();
        if (program == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return 0;
        }

        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);

        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);

        if (linked[0] == 0) {
            Log.e("ESShader", "Error linking program:");
            Log.e("ESShader", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return 0;
        }

        // Free up no longer needed shader resources
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        return program;
    }
}
