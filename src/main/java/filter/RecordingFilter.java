/*
 * Draws each frame a second time into an EGL window surface that wraps a MediaRecorder's input
 * Surface, so what is on screen is also encoded. The volatile inputSurface is the only link
 * between the two threads involved. startRecording and stopRecording set and clear it from the
 * caller's thread, and onDraw, running on the GL thread, reads it on every frame. The EGL surface
 * and display are touched only on the GL thread: created lazily in onDraw, and destroyed through
 * runOnDraw or onDestroy.
 */
package filter;

import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The last filter of the camera's group: draws each frame to the screen and, while recording,
 * once more into a MediaRecorder's input surface, which encodes it into an .mp4 (H.264 + AAC).
 */
public class RecordingFilter extends GPUImageFilter {

    /**
     * Non-null only from a successful startRecording until stopRecording; a failed prepare leaves
     * it null.
     */
    private MediaRecorder recorder;
    /**
     * Null means "not recording". onDraw checks this field and nothing else to decide whether to
     * make the encoder pass.
     */
    private volatile Surface inputSurface;
    /**
     * The viewport for the encoder pass, since the recorder's surface has the video's size rather
     * than the screen's.
     */
    private int videoWidth, videoHeight;

    /**
     * Captured from the GL thread's current display when the encoder surface is first made;
     * recordableConfig and releaseEncoderSurface read it from here.
     */
    private EGLDisplay display;
    /**
     * Null until the first frame drawn after recording starts, and again after release, so each
     * recording gets a surface for its own recorder's Surface.
     */
    private EGLSurface encoderSurface;

    /**
     * Follows MediaRecorder's required order: sources, then output format, then file, size and
     * encoders, then prepare; getSurface is only valid after prepare.
     */
    public boolean startRecording(String path, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(path);
        // About 4 bits per pixel per second: for example, 1080 × 1920 × 4 = 8,294,400 bit/s.
        recorder.setVideoEncodingBitRate(width * height * 4);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            recorder.prepare();
        } catch (IOException e) {
            // On failure the recorder is released and nulled, and false is returned, so the caller
            // knows nothing is recording.
            Log.e("RecordingFilter", "prepare failed", e);
            recorder.release();
            recorder = null;
            return false;
        }
        // Published before start(), so onDraw may already begin drawing; MediaRecorder drops
        // frames that arrive before start.
        inputSurface = recorder.getSurface();
        recorder.start();
        return true;
    }

    public void stopRecording() {
        // Cleared first so the GL thread stops drawing into the Surface before the recorder behind
        // it is stopped and released.
        inputSurface = null;
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was received,
                // such as a stop right after start; it is caught so release still runs.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("RecordingFilter", "stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
        // The EGL surface belongs to the GL thread, so its destruction is queued to run at the
        // start of the next onDraw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                releaseEncoderSurface();
            }
        });
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The first pass draws to whatever surface is current, which is the screen's.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // The volatile field is read once, so a concurrent stopRecording cannot null it between
        // the check and the use.
        Surface surface = inputSurface;
        if (surface == null) {
            return;
        }
        // The current context and surfaces are saved so the screen's surface can be made current
        // again after the encoder pass.
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (encoderSurface == null) {
            // This assignment must come before recordableConfig is called, because that method
            // reads display.
            display = EGL14.eglGetCurrentDisplay();
            encoderSurface = EGL14.eglCreateWindowSurface(display, recordableConfig(), surface,
                    new int[]{EGL14.EGL_NONE}, 0);
        }
        // The same context is kept, so textureId and the filter's program stay valid on the
        // encoder surface.
        EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Stamps the frame with a monotonic time in nanoseconds, which the encoder uses for frame
        // timing.
        EGLExt.eglPresentationTimeANDROID(display, encoderSurface, System.nanoTime());
        EGL14.eglSwapBuffers(display, encoderSurface);

        // back to the screen's surface
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        // Puts the viewport back to the filter's output size for the next draw on screen.
        GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
    }

    // an RGBA 8888, GLES 2 config that a MediaRecorder surface accepts
    private EGLConfig recordableConfig() {
        // RGBA 8-8-8-8, renderable with ES 2, and marked recordable so it can back an encoder's
        // Surface; the list ends with EGL_NONE.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config and takes the first match.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        return configs[0];
    }

    /**
     * Does nothing when no surface exists, so calling it twice, or without having recorded, does
     * no harm.
     */
    private void releaseEncoderSurface() {
        if (encoderSurface != null) {
            EGL14.eglDestroySurface(display, encoderSurface);
            encoderSurface = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the encoder surface if the filter is destroyed while one still exists.
        releaseEncoderSurface();
        super.onDestroy();
    }
}
