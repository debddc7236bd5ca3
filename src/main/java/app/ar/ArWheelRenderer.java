/*
 * Each frame, onDrawFrame first moves any decoded wheel and relief bitmaps into GL textures. Then,
 * under sessionHost.lock, it binds the camera texture, applies the display geometry, updates the
 * ARCore session and draws the camera image. Only while the camera and roomAnchor are both
 * tracking does it draw the wheel as a floor square turned by northAzimuth, with up to twelve
 * small relief squares around it. Touches go through currentFrame: hitTestPlane stores hitPose,
 * which placeRoomCenter needs to create roomAnchor, and hitTestWheel turns a screen point into the
 * wheel azimuth and radius that updateGesture follows. Results reach Flutter as channel calls
 * posted to the main thread.
 */
package app.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import app.util.Exceptions;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera image and the wheel anchored on the floor, and turns touches into hit tests,
 * placement and gesture events. GL work and frames run on the GL thread; image decoding runs on
 * decodeExecutor and hands bitmaps over under stateLock.
 */
public final class ArWheelRenderer implements GLSurfaceView.Renderer {
  /**
   * Passes positions through untransformed, so SCREEN_QUAD covers the whole viewport whatever the
   * camera pose is.
   */
  private static final String CAMERA_VERTEX_SHADER =
      "attribute vec4 a_Position;\nattribute vec2 a_TexCoord;\nvarying vec2 v_TexCoord;\n"
          + "void main() {\n  gl_Position = a_Position;\n  v_TexCoord = a_TexCoord;\n}\n";
  /**
   * Samples the external texture that the session fills with the camera image once
   * setCameraTextureName has bound cameraTexture to it.
   */
  private static final String CAMERA_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
          + "varying vec2 v_TexCoord;\nuniform samplerExternalOES u_Texture;\n"
          + "void main() {\n  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n}\n";
  /**
   * The only transform is the model-view-projection that drawFloorQuad builds for each square.
   */
  private static final String QUAD_VERTEX_SHADER =
      "uniform mat4 u_ModelViewProjection;\nattribute vec4 a_Position;\nattribute vec2 a_TexCoord;\n"
          + "varying vec2 v_TexCoord;\n"
          + "void main() {\n  gl_Position = u_ModelViewProjection * a_Position;\n  v_TexCoord = a_TexCoord;\n}\n";
  /** Brightens the selected 30-degree sector; a negative u_SelectedAzimuth selects none. */
  private static final String QUAD_FRAGMENT_SHADER =
      "precision mediump float;\nuniform sampler2D u_Texture;\nuniform float u_SelectedAzimuth;\n"
          + "varying vec2 v_TexCoord;\n"
          + "void main() {\n  vec4 color = texture2D(u_Texture, v_TexCoord);\n"
          + "  vec2 offset = v_TexCoord - vec2(0.5);\n"
          + "  float azimuth = mod(degrees(atan(offset.x, -offset.y)) + 360.0, 360.0);\n"
          + "  float gap = abs(mod(azimuth - u_SelectedAzimuth + 540.0, 360.0) - 180.0);\n"
          + "  if (u_SelectedAzimuth >= 0.0 && gap < 15.0) color.rgb = mix(color.rgb, vec3(1.0), 0.35);\n"
          + "  gl_FragColor = color;\n}\n";
  /** Full-screen quad as a triangle strip: x, y in device coordinates. */
  private static final float[] SCREEN_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
  /**
   * One u, v pair per SCREEN_QUAD vertex, with v flipped so that the bottom-left vertex (-1, -1)
   * gets (0, 1). These are never drawn directly; they are the input that transformDisplayUvCoords
   * maps into cameraUvs.
   */
  private static final float[] SCREEN_UVS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
  /** Unit quad on the local x-z plane, facing up: x, y, z then u, v. */
  private static final float[] FLOOR_QUAD = {
    -0.5f, 0f, -0.5f, 0f, 0f,
    -0.5f, 0f, 0.5f, 0f, 1f,
    0.5f, 0f, -0.5f, 1f, 0f,
    0.5f, 0f, 0.5f, 1f, 1f
  };
  /** Relief centres sit at this fraction of the wheel's radius, one per 30-degree sector. */
  private static final double RELIEF_RADIUS_FRACTION = 0.62;
  /** Degrees of ring rotation before a drag counts as a gesture. */
  private static final double GESTURE_START_DEGREES = 2.0;

  /**
   * Used only to reach the window service for the display rotation passed to setDisplayGeometry.
   */
  public final Context context;
  /**
   * Supplies the current Session and the lock that guards texture binding, display geometry,
   * update and anchor creation.
   */
  public final SpatialArPlugin sessionHost;
  /**
   * Every event leaves through postEvent on this channel.
   */
  public final MethodChannel channel;
  /**
   * Bound to the main looper so that channel calls never run on the GL or decode thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards the decode hand-over fields below and the reliefBitmaps slots.
   */
  public final Object stateLock = new Object();
  /**
   * A single thread, so decode tasks run one at a time in the order they were queued.
   */
  public final ExecutorService decodeExecutor =
      Executors.newSingleThreadExecutor(new DecodeThreadFactory());

  // Decode hand-over, guarded by stateLock.
  public byte[] pendingWheelBytes;
  public Double requestedWheelDiameter;
  /**
   * Owned by the decode side until uploadWheel takes it and sets this to null. From then on the GL
   * thread uploads it and recycles it, so each bitmap is uploaded at most once.
   */
  public Bitmap pendingWheelBitmap;
  /**
   * Applied together with the pending bitmap; null leaves wheelDiameter unchanged.
   */
  public Double pendingWheelDiameter;
  /**
   * Waits for the next upload; uploadWheel moves it into uploadCallback when that upload starts.
   */
  public ProjectionCallback nextUploadCallback;
  /**
   * The callback of the upload now running. uploadWheel answers only if this still holds the same
   * callback at the end, so replacing or clearing it in the meantime drops the answer.
   */
  public ProjectionCallback uploadCallback;
  public int decodeGeneration;
  /**
   * Incremented once per applyReliefBytes call, and every task of that batch carries the new
   * value.
   */
  public int reliefGeneration;
  /**
   * While true, uploadWheel leaves the pending bitmap in place and scheduleWheelDecode starts no
   * second loop.
   */
  public boolean decodeInFlight;
  /**
   * True from the moment uploadWheel takes a bitmap until its GL upload has finished.
   */
  public boolean wheelUploadBusy;
  /**
   * Once true, scheduleWheelDecode and uploadWheel return at once and applyReliefBytes throws.
   */
  public boolean released;
  /**
   * One slot per 30-degree sector (12 × 30 = 360). uploadReliefs empties each filled slot.
   */
  public final Bitmap[] reliefBitmaps = new Bitmap[12];
  public final int wheelMaxSize = 2048;
  public final int reliefMaxSize = 512;

  // GL objects, GL thread only.
  public int cameraTexture;
  /**
   * Zero means no texture yet: uploadTexture creates the name on first use and reuses it
   * afterwards, and onDrawFrame skips the wheel while it is zero.
   */
  public int wheelTexture;
  /**
   * Same zero-means-none rule per relief slot; a zero slot is not drawn.
   */
  public final int[] reliefTextures = new int[12];
  /**
   * Both programs are created in onSurfaceCreated and therefore belong to the current EGL context.
   */
  public int cameraProgram;
  public int quadProgram;
  /**
   * Forces transformDisplayUvCoords on the next frame even when the frame reports no geometry
   * change, so cameraUvs are never drawn while still all zeros.
   */
  public boolean uvsValid;
  /**
   * Viewport size in pixels. It feeds setDisplayGeometry and scales the normalised touch
   * coordinates in hitTestPlane.
   */
  public int viewportWidth;
  public int viewportHeight;
  /**
   * Makes the next frame call setDisplayGeometry under the session lock; a new session also sets
   * it.
   */
  public boolean displayChanged;
  /**
   * Direct buffers that the GL calls read straight from memory each draw.
   */
  public final FloatBuffer screenQuad = floatBuffer(SCREEN_QUAD);
  public final FloatBuffer screenUvs = floatBuffer(SCREEN_UVS);
  /**
   * Starts as zeros and is filled by transformDisplayUvCoords from screenUvs.
   */
  public final FloatBuffer cameraUvs = floatBuffer(new float[SCREEN_UVS.length]);
  /**
   * Interleaved five floats per vertex (x, y, z, u, v), so the stride is 20 bytes.
   */
  public final FloatBuffer floorQuad = floatBuffer(FLOOR_QUAD);

  // AR state, GL thread.
  public Session boundSession;
  /**
   * The last frame from session.update. It is null while there is no session, the session is
   * paused or the camera is unavailable, and the hit tests then return null.
   */
  public Frame currentFrame;
  /**
   * The wheel's floor anchor. Each placement creates a new one and detaches the old one.
   */
  public Anchor roomAnchor;
  /**
   * Set by hitTestPlane and required by placeRoomCenter; any hit test that misses clears it.
   */
  public Pose hitPose;
  /**
   * Degrees in 0..360 after normalizeDegrees. The wheel is drawn turned clockwise by this much,
   * and hitTestWheel subtracts it.
   */
  public volatile double northAzimuth;
  /**
   * Metres, reported as diameterMeters.
   */
  public volatile double wheelDiameter = 1.8;
  /** The selected sector's azimuth from north, or negative for none. */
  public volatile double pendingTouchAzimuth = -1.0;

  // Gesture state, GL thread.
  public boolean gestureEnded;
  public double gestureBaseline;
  /**
   * Included in every gesture event; cancelGesture posts only while it is non-null.
   */
  public String ringId;
  public boolean gestureStarted;
  /**
   * Azimuth where the finger went down; updateGesture measures the start threshold from it.
   */
  public double gestureAzimuth;
  /**
   * The previous move's azimuth; each update's delta is measured from it.
   */
  public double gestureLastAzimuth;
  public long gestureLastTimestamp;
  /**
   * Sum of the signed deltas, so a drag over several turns can exceed 360 in either direction.
   */
  public double gestureCumulative;
  public double gestureRadiusFraction;
  /**
   * Kept so that a cancel can report where the finger last was.
   */
  public double gestureLastX;
  public double gestureLastY;

  public ArWheelRenderer(Context context, SpatialArPlugin sessionHost, MethodChannel channel) {
    this.context = context;
    this.sessionHost = sessionHost;
    this.channel = channel;
  }

  /**
   * Runs on the GL thread for each new EGL context. The camera texture uses the external target
   * the session writes to, with linear filtering and no mipmaps.
   */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    cameraTexture = textures[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    cameraProgram = createProgram(CAMERA_VERTEX_SHADER, CAMERA_FRAGMENT_SHADER);
    quadProgram = createProgram(QUAD_VERTEX_SHADER, QUAD_FRAGMENT_SHADER);
    // A new context has no wheel or relief textures; the session must learn the new camera name.
    wheelTexture = 0;
    java.util.Arrays.fill(reliefTextures, 0);
    boundSession = null;
    // Makes the first frame on the new surface recompute cameraUvs.
    uvsValid = false;
  }

  /**
   * Keeps the size for hit tests and display geometry and marks the geometry for the next frame's
   * session update.
   */
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    viewportWidth = width;
    viewportHeight = height;
    displayChanged = true;
  }

  /**
   * Clears to the black set in onSurfaceCreated, so a frame that returns early shows black.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // Uploads run before the session check, so decoded images are drained into textures even while
    // no session exists.
    uploadWheel();
    uploadReliefs();
    Session session = sessionHost.getSession();
    // Dropping boundSession means a later session is given the camera texture name again.
    if (session == null) {
      currentFrame = null;
      boundSession = null;
      return;
    }
    Frame frame;
    try {
      // Texture binding, display geometry and update all happen under the same lock that
      // placeRoomCenter holds while creating an anchor.
      synchronized (sessionHost.lock) {
        // A new session, or a new surface that reset boundSession, needs the current texture name
        // and fresh display geometry.
        if (session != boundSession) {
          session.setCameraTextureName(cameraTexture);
          boundSession = session;
          displayChanged = true;
        }
        if (displayChanged) {
          session.setDisplayGeometry(
              ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(),
              viewportWidth, viewportHeight);
          displayChanged = false;
        }
        frame = session.update();
      }
    } catch (SessionPausedException paused) {
      currentFrame = null;
      return;
    } catch (CameraNotAvailableException failure) {
      currentFrame = null;
      HashMap<String, Object> error = new HashMap<>();
      error.put("code", "cameraUnavailable");
      error.put("message", failure.getMessage());
      postEvent("sessionError", error);
      return;
    }
    currentFrame = frame;
    // Maps the fixed screen UVs to camera texture coordinates for the current rotation and aspect
    // ratio.
    if (frame.hasDisplayGeometryChanged() || !uvsValid) {
      frame.transformDisplayUvCoords(screenUvs, cameraUvs);
      uvsValid = true;
    }
    // The background is drawn before the tracking check, so the camera image shows even when
    // nothing is tracked.
    drawCameraBackground();
    if (frame.getCamera().getTrackingState() != TrackingState.TRACKING
        || roomAnchor == null
        || roomAnchor.getTrackingState() != TrackingState.TRACKING) {
      return;
    }
    float[] projection = new float[16];
    float[] view = new float[16];
    // Near 0.05 and far 100; hitTestWheel builds the same projection for its ray.
    frame.getCamera().getProjectionMatrix(projection, 0, 0.05f, 100f);
    frame.getCamera().getViewMatrix(view, 0);
    float[] viewProjection = new float[16];
    // viewProjection = projection × view, shared by every floor square this frame.
    Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
    // Lets the wheel and relief textures' alpha show the camera image through.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    // Composes a rotation of -northAzimuth, which turns the wheel clockwise seen from above. With
    // north 90, the wheel's sector 0 (its local -z) points to anchor azimuth 90.
    Pose wheelPose = roomAnchor.getPose().compose(rotationAboutUp(-northAzimuth));
    if (wheelTexture != 0) {
      // pendingTouchAzimuth highlights the selected sector in the shader; a negative value
      // highlights none.
      drawFloorQuad(viewProjection, wheelPose, (float) wheelDiameter, wheelTexture, pendingTouchAzimuth);
    }
    for (int slot = 0; slot < reliefTextures.length; slot++) {
      if (reliefTextures[slot] == 0) continue;
      // Sector centre: slot 0 gives 15 degrees, slot 11 gives 345.
      double sector = Math.toRadians(slot * 30.0 + 15.0);
      // With the default 1.8 m: 0.9 × 0.62 = 0.558 m from the centre.
      double along = wheelDiameter / 2 * RELIEF_RADIUS_FRACTION;
      // Sector azimuths run clockwise from north (local -z) seen from above; lifted 5 mm.
      Pose reliefPose = wheelPose.compose(Pose.makeTranslation(
          (float) (Math.sin(sector) * along), 0.005f, (float) (-Math.cos(sector) * along)));
      // Side is 9% of the diameter (0.162 m at 1.8 m); -1 keeps reliefs unhighlighted.
      drawFloorQuad(viewProjection, reliefPose, (float) (wheelDiameter * 0.09), reliefTextures[slot], -1.0);
    }
    // Leaves blending off, as it was when the frame started.
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  /**
   * Depth test and depth writes are off so the full-screen quad neither hides nor is hidden by the
   * floor squares; both are restored afterwards.
   */
  public void drawCameraBackground() {
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);
    GLES20.glUseProgram(cameraProgram);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
    // The sampler reads texture unit 0, where the camera texture was just bound.
    GLES20.glUniform1i(GLES20.glGetUniformLocation(cameraProgram, "u_Texture"), 0);
    int position = GLES20.glGetAttribLocation(cameraProgram, "a_Position");
    int texCoord = GLES20.glGetAttribLocation(cameraProgram, "a_TexCoord");
    // glVertexAttribPointer reads from each buffer's current position, so both are rewound first.
    screenQuad.position(0);
    cameraUvs.position(0);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, screenQuad);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, cameraUvs);
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glEnableVertexAttribArray(texCoord);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(position);
    GLES20.glDisableVertexAttribArray(texCoord);
    GLES20.glDepthMask(true);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
  }

  /** Draws a textured square of the given side lying on the pose's x-z plane. */
  public void drawFloorQuad(float[] viewProjection, Pose pose, float side, int texture, double selectedAzimuth) {
    // Scales x and z by side and leaves y alone, so the unit quad becomes a side × side square on
    // the pose's floor plane.
    float[] model = new float[16];
    pose.toMatrix(model, 0);
    Matrix.scaleM(model, 0, side, 1f, side);
    float[] modelViewProjection = new float[16];
    // Model-view-projection = viewProjection × model.
    Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, model, 0);
    GLES20.glUseProgram(quadProgram);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(quadProgram, "u_Texture"), 0);
    GLES20.glUniform1f(GLES20.glGetUniformLocation(quadProgram, "u_SelectedAzimuth"), (float) selectedAzimuth);
    GLES20.glUniformMatrix4fv(
        GLES20.glGetUniformLocation(quadProgram, "u_ModelViewProjection"), 1, false, modelViewProjection, 0);
    int position = GLES20.glGetAttribLocation(quadProgram, "a_Position");
    int texCoord = GLES20.glGetAttribLocation(quadProgram, "a_TexCoord");
    // Both attributes read the same buffer with a 20-byte stride: positions start at float 0 and
    // UVs at float 3. That is why the position is moved between the two calls.
    floorQuad.position(0);
    GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, floorQuad);
    floorQuad.position(3);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, floorQuad);
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glEnableVertexAttribArray(texCoord);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(position);
    GLES20.glDisableVertexAttribArray(texCoord);
  }

  /**
   * Uploads the newest decoded wheel image and answers the call that asked for it. While the decode
   * loop runs, newer bytes may replace the pending image, so the upload waits for the loop to end.
   */
  public void uploadWheel() {
    Bitmap bitmap;
    Double diameter;
    ProjectionCallback callback;
    // Takes the bitmap, diameter and callback together under the lock, so they all come from one
    // hand-over.
    synchronized (stateLock) {
      bitmap = pendingWheelBitmap;
      if (bitmap == null || decodeInFlight || wheelUploadBusy || released) {
        return;
      }
      pendingWheelBitmap = null;
      diameter = pendingWheelDiameter;
      pendingWheelDiameter = null;
      callback = nextUploadCallback;
      nextUploadCallback = null;
      // Remembered so that the end of the upload can tell whether the callback was replaced
      // meanwhile.
      uploadCallback = callback;
      wheelUploadBusy = true;
    }
    // GL work happens outside the lock, so the decode thread is never blocked by the upload.
    wheelTexture = uploadTexture(wheelTexture, bitmap);
    // Safe to recycle here because texImage2D has already copied the pixels into the texture.
    recycleBitmap(bitmap);
    if (diameter != null) {
      wheelDiameter = diameter;
    }
    synchronized (stateLock) {
      wheelUploadBusy = false;
      // Answers with null, and only if nothing replaced or cleared uploadCallback during the
      // upload.
      if (callback != null && uploadCallback == callback) {
        uploadCallback = null;
        callback.accept(null);
      }
    }
    // placementChanged is posted only when a diameter came with the image and the wheel is placed.
    if (diameter != null && roomAnchor != null) {
      postEvent("placementChanged", getAnchorState());
    }
  }

  /**
   * Each slot is taken and cleared under the lock, then uploaded outside it; a slot filled after
   * its check waits for the next frame.
   */
  public void uploadReliefs() {
    for (int slot = 0; slot < reliefBitmaps.length; slot++) {
      Bitmap bitmap;
      synchronized (stateLock) {
        bitmap = reliefBitmaps[slot];
        reliefBitmaps[slot] = null;
      }
      if (bitmap != null) {
        reliefTextures[slot] = uploadTexture(reliefTextures[slot], bitmap);
        recycleBitmap(bitmap);
      }
    }
  }

  /**
   * Pass 0 to create a texture name, or an existing name to replace its image; the caller stores
   * the returned name. The minification filter is set to linear because level 0 is the only level,
   * and GL ES treats a texture with the default mipmap filter and no mipmaps as incomplete.
   */
  public static int uploadTexture(int texture, Bitmap bitmap) {
    if (texture == 0) {
      int[] names = new int[1];
      GLES20.glGenTextures(1, names, 0);
      texture = names[0];
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    // texImage2D reallocates level 0 each time, so a new bitmap of a different size is accepted.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    return texture;
  }

  /**
   * Compiles both shaders, links them and returns the program id. A link failure is written to the
   * log and the id is still returned.
   */
  public static int createProgram(String vertexSource, String fragmentSource) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
    GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
    GLES20.glLinkProgram(program);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] == 0) {
      Log.e("ObtevioAR", "Program link failed: " + GLES20.glGetProgramInfoLog(program));
    }
    return program;
  }

  /**
   * A compile failure is written to the log with the shader's info log, and the id is still
   * returned.
   */
  public static int compileShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      Log.e("ObtevioAR", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  /** Starts the decode loop unless it is running; newer bytes are picked up by the running loop. */
  public void scheduleWheelDecode() {
    // Checking and setting decodeInFlight under one lock means two callers cannot both start a
    // loop.
    synchronized (stateLock) {
      if (released || decodeInFlight) {
        return;
      }
      decodeInFlight = true;
      decodeExecutor.execute(new ViewCommand(this, 3));
    }
  }

  /** Queues a decode per slot; keys must be the sector indices 0..11 and values PNG bytes. */
  public Object applyReliefBytes(Map<?, ?> reliefs) {
    // Every entry is validated before anything is queued, so one bad entry throws with no task
    // started.
    HashMap<Integer, byte[]> slots = new HashMap<>();
    for (Map.Entry<?, ?> entry : reliefs.entrySet()) {
      Object key = entry.getKey();
      // Keys must be integral numbers: 3.0 passes as slot 3, while 3.5, -1 and 12 are rejected.
      // Keys 3 and 3.0 land in the same slot, and the one iterated later wins.
      if (!(key instanceof Number)
          || ((Number) key).doubleValue() != ((Number) key).intValue()
          || ((Number) key).intValue() < 0
          || ((Number) key).intValue() > 11) {
        Exceptions.throwIllegalArgument("Relief keys must be the indices 0 through 11: " + key);
      }
      if (!(entry.getValue() instanceof byte[])) {
        Exceptions.throwIllegalArgument("Relief " + key + " must be PNG bytes.");
      }
      // Cloning the bytes means later changes to the caller's array cannot reach the queued
      // decode.
      slots.put(((Number) key).intValue(), ((byte[]) entry.getValue()).clone());
    }
    synchronized (stateLock) {
      if (released) {
        Exceptions.throwIllegalState("The AR view is disposed.");
      }
      // One new generation per call, shared by every task in the batch. An empty map still
      // increments it but queues nothing.
      int generation = ++reliefGeneration;
      for (Map.Entry<Integer, byte[]> slot : slots.entrySet()) {
        decodeExecutor.execute(new ReliefDecodeTask(this, slot.getValue(), generation, slot.getKey()));
      }
    }
    // Returns the number of distinct slots queued; an empty map gives 0.
    return slots.size();
  }

  /**
   * Keeps the first upward-facing plane hit at normalised (x, y) in hitPose and answers its
   * position; null, with hitPose cleared, when nothing is hit.
   */
  public HashMap<String, Object> hitTestPlane(double x, double y) {
    Frame frame = currentFrame;
    // Cleared first, so a miss leaves no stale pose for placeRoomCenter.
    hitPose = null;
    if (frame == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
      return null;
    }
    // Scales the normalised point to pixels: (0.5, 0.5) on a 1080 × 2340 viewport is (540, 1170).
    for (HitResult hit : frame.hitTest((float) (x * viewportWidth), (float) (y * viewportHeight))) {
      // Accepts only upward-facing planes, and only where the hit lies inside the plane's polygon.
      if (hit.getTrackable() instanceof Plane
          && ((Plane) hit.getTrackable()).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING
          && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
        hitPose = hit.getHitPose();
        HashMap<String, Object> result = new HashMap<>();
        result.put("x", (double) hitPose.tx());
        result.put("y", (double) hitPose.ty());
        result.put("z", (double) hitPose.tz());
        result.put("distance", (double) hit.getDistance());
        return result;
      }
    }
    return null;
  }

  /** Anchors the wheel at hitPose and posts "placementChanged". */
  public HashMap<String, Object> placeRoomCenter(double north, double diameter) {
    if (hitPose == null) {
      Exceptions.throwIllegalState("A horizontal hit-test is required before placement.");
    }
    // Rejects NaN and infinity for both values, and zero or negative diameters.
    if (!Double.isFinite(north) || !Double.isFinite(diameter) || diameter <= 0) {
      Exceptions.throwIllegalArgument("North must be finite and the diameter finite and positive.");
    }
    // Holding the session lock keeps anchor creation from overlapping session.update on the GL
    // thread.
    synchronized (sessionHost.lock) {
      Session session = sessionHost.getSession();
      if (session == null) {
        Exceptions.throwIllegalState("The ARCore session is unavailable.");
      }
      if (currentFrame == null || currentFrame.getCamera().getTrackingState() != TrackingState.TRACKING) {
        Exceptions.throwIllegalState("Camera tracking is not ready for placement.");
      }
      // Only the hit's translation is kept, so the anchor's axes carry none of the hit pose's
      // rotation.
      Anchor anchor = session.createAnchor(Pose.makeTranslation(hitPose.tx(), hitPose.ty(), hitPose.tz()));
      // The old anchor is detached only after the new one exists, so a failed createAnchor keeps
      // the previous placement.
      if (roomAnchor != null) {
        roomAnchor.detach();
      }
      roomAnchor = anchor;
    }
    // -30 becomes 330 and 370 becomes 10.
    northAzimuth = normalizeDegrees(north);
    wheelDiameter = diameter;
    HashMap<String, Object> state = getAnchorState();
    postEvent("placementChanged", state);
    return state;
  }

  /**
   * Position and tracking are added only when an anchor exists; placed, north and diameter are
   * always present.
   */
  public HashMap<String, Object> getAnchorState() {
    HashMap<String, Object> state = new HashMap<>();
    // A local copy, so both the null check and the reads see the same anchor.
    Anchor anchor = roomAnchor;
    state.put("placed", anchor != null);
    state.put("northAzimuthDegrees", northAzimuth);
    state.put("diameterMeters", wheelDiameter);
    if (anchor != null) {
      Pose pose = anchor.getPose();
      state.put("x", (double) pose.tx());
      state.put("y", (double) pose.ty());
      state.put("z", (double) pose.tz());
      state.put("tracking", anchor.getTrackingState() == TrackingState.TRACKING);
    }
    return state;
  }

  /**
   * Intersects the ray through normalised (x, y) with the wheel's plane. Answers the azimuth from
   * north (clockwise seen from above, 0..360) and the radius as a fraction of the wheel's radius,
   * or null when the wheel is not placed, not tracked, or missed.
   */
  public HashMap<String, Object> hitTestWheel(double x, double y) {
    Frame frame = currentFrame;
    Anchor anchor = roomAnchor;
    if (frame == null || anchor == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING
        || anchor.getTrackingState() != TrackingState.TRACKING) {
      return null;
    }
    // Builds a view ray: projection[0] and [5] are the x and y scales, and y is flipped because
    // screen y grows downward. Tapping (0.5, 0.5) gives (0, 0, -1), straight ahead; rotateVector
    // then turns it into world space.
    float[] projection = new float[16];
    frame.getCamera().getProjectionMatrix(projection, 0, 0.05f, 100f);
    Pose camera = frame.getCamera().getPose();
    float[] direction = camera.rotateVector(new float[] {
        (float) ((2 * x - 1) / projection[0]), (float) ((1 - 2 * y) / projection[5]), -1f});
    Pose center = anchor.getPose();
    // The plane's normal is the anchor's local y axis expressed in world space.
    float[] normal = center.getTransformedAxis(1, 1f);
    double facing = direction[0] * normal[0] + direction[1] * normal[1] + direction[2] * normal[2];
    // A ray parallel to the plane never meets it.
    if (Math.abs(facing) < 1e-6) {
      return null;
    }
    // Ray parameter t = ((centre − camera) · normal) / (direction · normal).
    double along = ((center.tx() - camera.tx()) * normal[0] + (center.ty() - camera.ty()) * normal[1]
        + (center.tz() - camera.tz()) * normal[2]) / facing;
    // A zero or negative t means the plane lies behind the camera.
    if (along <= 0) {
      return null;
    }
    // The hit point in anchor-local coordinates, where x and z lie on the floor.
    float[] local = center.inverse().transformPoint(new float[] {
        (float) (camera.tx() + direction[0] * along),
        (float) (camera.ty() + direction[1] * along),
        (float) (camera.tz() + direction[2] * along)});
    // Distance from the centre over the radius: 0.45 m on a 1.8 m wheel gives 0.5.
    double radius = Math.hypot(local[0], local[2]) / (wheelDiameter / 2);
    // Written as a negation so that a NaN radius is rejected as well.
    if (!(radius <= 1.0)) {
      return null;
    }
    HashMap<String, Object> hit = new HashMap<>();
    // atan2(x, -z) runs clockwise from local -z. Subtracting north makes it a wheel azimuth: local
    // (0.3, 0, 0) is 90, and with north 90 the result is 0.
    hit.put("azimuth", normalizeDegrees(Math.toDegrees(Math.atan2(local[0], -local[2])) - northAzimuth));
    hit.put("radius", radius);
    return hit;
  }

  /**
   * The hit must be a map from hitTestWheel, whose values are Doubles.
   */
  public double getWheelAzimuth(HashMap<String, Object> hit) {
    return (Double) hit.get("azimuth");
  }

  public double getWheelRadiusFraction(HashMap<String, Object> hit) {
    return (Double) hit.get("radius");
  }

  /**
   * Follows a ring drag. The gesture begins once the ring turned GESTURE_START_DEGREES from where
   * the finger went down; each later move posts an update with its signed delta.
   */
  public void updateGesture(HashMap<String, Object> hit, double x, double y, long timestamp, boolean lifting) {
    double azimuth = getWheelAzimuth(hit);
    double radius = getWheelRadiusFraction(hit);
    gestureLastX = x;
    gestureLastY = y;
    // The threshold is measured across north: from 359 to 1 gives signedDegrees(-358) = 2, which
    // starts the gesture.
    if (!gestureStarted) {
      if (Math.abs(signedDegrees(azimuth - gestureAzimuth)) < GESTURE_START_DEGREES) {
        return;
      }
      gestureStarted = true;
      // begin carries the down azimuth, radius and timestamp with zero delta and velocity, and is
      // followed at once by this move's update.
      postTemporalGesture("begin", 0.0, 0.0, gestureAzimuth, gestureRadiusFraction, x, y, gestureLastTimestamp, 0.0);
    }
    // Wrapping keeps a move across north small: 350 to 10 gives signedDegrees(-340) = +20.
    double delta = signedDegrees(azimuth - gestureLastAzimuth);
    gestureCumulative += delta;
    // A floor of 1 avoids dividing by zero when two moves share a timestamp. 20 degrees over 50
    // gives a velocity of 400.
    long elapsed = Math.max(1L, timestamp - gestureLastTimestamp);
    postTemporalGesture("update", delta, gestureCumulative, azimuth, radius, x, y, timestamp, delta * 1000.0 / elapsed);
    gestureLastAzimuth = azimuth;
    gestureLastTimestamp = timestamp;
    gestureRadiusFraction = radius;
  }

  /**
   * Builds one temporalGesture event holding every field of the current phase.
   */
  public void postTemporalGesture(
      String phase, double delta, double cumulative, double azimuth, double radius,
      double x, double y, long timestamp, double velocity) {
    HashMap<String, Object> event = new HashMap<>();
    event.put("phase", phase);
    event.put("ring", ringId);
    event.put("delta", delta);
    event.put("cumulative", cumulative);
    event.put("azimuth", azimuth);
    event.put("radius", radius);
    event.put("x", x);
    event.put("y", y);
    event.put("timestamp", timestamp);
    event.put("velocity", velocity);
    postEvent("temporalGesture", event);
  }

  /** Ends a started ring gesture with "cancel"; a centre swipe or unstarted drag ends silently. */
  public void cancelGesture() {
    if (ringId != null && gestureStarted) {
      postTemporalGesture("cancel", 0.0, gestureCumulative, gestureLastAzimuth, gestureRadiusFraction,
          gestureLastX, gestureLastY, gestureLastTimestamp, 0.0);
    }
    // Resets even when nothing was posted. gestureLastX and gestureLastY are left as they were.
    resetGesture();
  }

  public void resetGesture() {
    gestureEnded = false;
    gestureBaseline = 0.0;
    ringId = null;
    gestureStarted = false;
    gestureAzimuth = 0.0;
    gestureLastAzimuth = 0.0;
    gestureLastTimestamp = 0L;
    gestureCumulative = 0.0;
    gestureRadiusFraction = 0.0;
  }

  /** A tap: posts "touch" with the floor hit and, once placed, the wheel hit. */
  public void handleTouch(double x, double y) {
    HashMap<String, Object> event = new HashMap<>();
    event.put("x", x);
    event.put("y", y);
    // hitTestPlane also replaces hitPose, so a tap on the floor prepares placement. A miss puts
    // null under its key.
    event.put("hit", hitTestPlane(x, y));
    event.put("wheel", hitTestWheel(x, y));
    postEvent("touch", event);
  }

  /** Invokes the method on the view's channel from the main thread. */
  public void postEvent(String method, Object payload) {
    // invokeMethod is called without a result callback, so any reply from Flutter is ignored.
    mainHandler.post(() -> channel.invokeMethod(method, payload));
  }

  /**
   * Java's % keeps the sign of the dividend, so negative remainders are shifted up: -30 gives 330
   * and 720 gives 0.
   */
  public static double normalizeDegrees(double degrees) {
    double remainder = degrees % 360.0;
    return remainder < 0 ? remainder + 360.0 : remainder;
  }

  /** The same angle in -180..180. */
  public static double signedDegrees(double degrees) {
    // Maps into -180..180: 190 gives normalizeDegrees(370) − 180 = -170.
    return normalizeDegrees(degrees + 180.0) - 180.0;
  }

  /** Rotation about the world's up axis, counter-clockwise seen from above for positive degrees. */
  public static Pose rotationAboutUp(double degrees) {
    // A rotation about y as a quaternion (x, y, z, w) built from the half angle: 90 degrees gives
    // (0, 0.707, 0, 0.707).
    double half = Math.toRadians(degrees) / 2;
    return new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, (float) Math.sin(half), 0f, (float) Math.cos(half)});
  }

  /** Decodes with a power-of-two sample so neither side exceeds maxSize; null when undecodable. */
  public static Bitmap decodeSampledBitmap(byte[] bytes, int maxSize) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // The first pass reads only the dimensions and allocates no pixels.
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return null;
      }
      int sample = 1;
      // Doubles the sample until the longest side fits. 5000 × 3000 with a limit of 2048 goes 5000
      // → 2500 → 1250, giving 4.
      while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSize) {
        sample *= 2;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sample;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    } catch (RuntimeException | OutOfMemoryError failure) {
      return null;
    }
  }

  /**
   * Null and already-recycled bitmaps are ignored, so calling this twice is harmless.
   */
  public static void recycleBitmap(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  /**
   * startNanos must come from elapsedRealtimeNanos. Integer division truncates, so 1,999,999 ns
   * gives 1 ms.
   */
  public static long elapsedMillisSince(long startNanos) {
    return (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L;
  }

  /**
   * Direct and in native byte order, because GL reads client-side vertex arrays straight from
   * native memory; each float takes 4 bytes. The buffer is rewound so it is ready to read.
   */
  public static FloatBuffer floatBuffer(float[] values) {
    FloatBuffer buffer =
        ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values);
    buffer.position(0);
    return buffer;
  }
}
