/*
 * Shows a live camera preview or a single image through a MediaPipe hair-segmentation GPU graph
 * and recolors the hair with an RGB value. The value comes either from a preset color resource or
 * from three sliders. onCreate reads the "path" extra into the static cameraMode and builds the
 * views, GL context and graph; onResume creates the renderer and input for that mode, and onPause
 * tears them down. Once the preview surface has a size, the graph is wired to it, and
 * ColorPacketSender feeds the current colors in at each timestamp. Tapping save sets a flag that
 * the next CPU output frame clears by writing a bitmap and opening FileActivity.
 */
package com.melnerex.reshapeme.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketGetter;
import com.google.mediapipe.framework.Packet;
import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.ReshapeMe;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import camera.CameraConfig;
import camera.CameraInput;
import camera.ExternalTextureRenderer;
import camera.MediapipeGraph;

import gl.GlContext;

import imaging.BitmapSaver;
import imaging.ImageRenderer;
import imaging.ImageSource;

public class HairActivity extends AppCompatActivity {
  /**
   * Static, so it is shared by every instance of the activity. onCreate sets it from the "path"
   * extra, and the surface callback, setupMaskButtons and the lifecycle methods read it to choose
   * camera or image handling.
   */
  static boolean cameraMode;

  public GlContext glContext;
  public SurfaceTexture previewTexture;
  private SurfaceView previewSurface;
  private View slidersPanel;
  private ImageView saveView;
  public MediapipeGraph mediapipeGraph;
  /**
   * These are reassigned on every graph timestamp by ColorPacketSender and released right after
   * sending, so they are only usable inside onTimestamp.
   */
  public Packet redPacket;
  public Packet greenPacket;
  public Packet bluePacket;
  public CameraInput cameraInput;
  public ExternalTextureRenderer cameraRenderer;
  private ImageSource imageSource;
  private ImageRenderer imageRenderer;
  String inputPath;
  String savedImagePath;
  /**
   * Registered as the graph's timestamp listener in surfaceChanged, not in onCreate.
   */
  public ColorPacketSender colorSender;
  /**
   * The color channels sent to the graph. selectMask and the sliders overwrite them, so this start
   * value only lasts until setupMaskButtons calls selectMask.
   */
  protected int blueValue = 0xFE;
  public SeekBar blueSeekBar;
  public SeekBar greenSeekBar;
  protected int greenValue = 0xFE;
  /**
   * Set by the save button and cleared by the next output frame in onFrameReady, so one tap saves
   * at most one frame.
   */
  public boolean saveRequested = false;
  public SeekBar redSeekBar;

  protected int redValue = 0xFE;

  static {
    // Loaded in the static initializer, so the native libraries are present before onCreate makes
    // any asset, graph or packet call.
    System.loadLibrary("opencv_java3");
    System.loadLibrary("mediapipe_jni");
  }

  /**
   * The list index, not the R.id number, is the mask index: index 0 is btnMask1, index 1 is
   * btnMask36, and so on down to index 35, which is btnMask2.
   */
  private List<View> maskButtons;

  /**
   * Returns the saved mask index. If none is saved, it returns a random one from 1 to 6, since
   * nextInt(6) gives 0..5 plus 1; selectMask then stores whichever index is chosen.
   */
  private int loadMaskIndex() {
    return getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("maskIndex", new Random().nextInt(6) + 1);
  }

  private void setupMaskButtons() {
    maskButtons = new ArrayList<>();
    maskButtons.add(findViewById(R.id.btnMask1));
    maskButtons.add(findViewById(R.id.btnMask36));
    maskButtons.add(findViewById(R.id.btnMask35));
    maskButtons.add(findViewById(R.id.btnMask34));
    maskButtons.add(findViewById(R.id.btnMask33));
    maskButtons.add(findViewById(R.id.btnMask32));
    maskButtons.add(findViewById(R.id.btnMask31));
    maskButtons.add(findViewById(R.id.btnMask30));
    maskButtons.add(findViewById(R.id.btnMask29));
    maskButtons.add(findViewById(R.id.btnMask28));
    maskButtons.add(findViewById(R.id.btnMask27));
    maskButtons.add(findViewById(R.id.btnMask26));
    maskButtons.add(findViewById(R.id.btnMask25));
    maskButtons.add(findViewById(R.id.btnMask24));
    maskButtons.add(findViewById(R.id.btnMask23));
    maskButtons.add(findViewById(R.id.btnMask22));
    maskButtons.add(findViewById(R.id.btnMask21));
    maskButtons.add(findViewById(R.id.btnMask20));
    maskButtons.add(findViewById(R.id.btnMask19));
    maskButtons.add(findViewById(R.id.btnMask18));
    maskButtons.add(findViewById(R.id.btnMask17));
    maskButtons.add(findViewById(R.id.btnMask16));
    maskButtons.add(findViewById(R.id.btnMask15));
    maskButtons.add(findViewById(R.id.btnMask14));
    maskButtons.add(findViewById(R.id.btnMask13));
    maskButtons.add(findViewById(R.id.btnMask12));
    maskButtons.add(findViewById(R.id.btnMask11));
    maskButtons.add(findViewById(R.id.btnMask10));
    maskButtons.add(findViewById(R.id.btnMask9));
    maskButtons.add(findViewById(R.id.btnMask8));
    maskButtons.add(findViewById(R.id.btnMask7));
    maskButtons.add(findViewById(R.id.btnMask6));
    maskButtons.add(findViewById(R.id.btnMask5));
    maskButtons.add(findViewById(R.id.btnMask4));
    maskButtons.add(findViewById(R.id.btnMask3));
    maskButtons.add(findViewById(R.id.btnMask2));
    for (int i = maskButtons.size() - 1; i >= 0; i--) {
      int position = i;
      // Drawable names use the list index padded to two digits, so index 7 looks up
      // "new_color_07_off" and index 23 looks up "new_color_23_off". A missing drawable gives 0,
      // and that button keeps its layout image.
      String index = position + "";
      if (position < 10) index = "0" + position;
      int resId = getResources().getIdentifier("new_color_" + index + "_off", "drawable", this.getPackageName());
      if (resId != 0) {
        ((ImageView) maskButtons.get(i)).setImageResource(resId);
      }
      // position is a fresh local in each iteration, so each lambda captures its own button's
      // index.
      maskButtons.get(i).setOnClickListener(view -> onMaskSelected(position, view));
    }

    saveView.setOnClickListener(view -> onSaveClicked(view));
    ImageView switchView = findViewById(R.id.btnSwitchCamera);
    switchView.setOnClickListener(view -> onSwitchCameraClicked(view));
    // The switch button restarts in camera mode with the other facing, so it is hidden when
    // showing an image.
    if (!cameraMode) {
      switchView.setVisibility(View.GONE);
    }
    // Runs last, once every button exists, because selectMask changes the button images by list
    // index.
    selectMask(loadMaskIndex());
  }

  private void onMaskSelected(int which, View v) {
    this.selectMask(which);
  }

  private void onSaveClicked(View v) {
    // Saving is deferred to onFrameReady, because the bitmap is taken from the next graph output
    // packet.
    saveRequested = true;
  }

  private void onSwitchCameraClicked(View v) {
    // Stores the flipped facing and then restarts this activity in camera mode. The new instance
    // reads the facing through isFrontCamera when it starts its camera input.
    Intent intent = new Intent(this, HairActivity.class);
    this.setFrontCamera(!isFrontCamera());
    intent.putExtra("path", "camera");
    startActivity(intent);
    finish();
  }

  private void onBackClicked(View v) {
    onBackPressed();
  }

  /**
   * Called by CameraInput once its texture exists. Only now is the preview made visible, so its
   * surface is created and surfaceChanged runs with previewTexture already set for
   * cameraRenderer.setup.
   */
  private void onTextureAvailable(SurfaceTexture texture) {
    previewTexture = texture;
    previewSurface.setVisibility(View.VISIBLE);
  }

  private void saveMaskIndex(int mask) {
    SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt("maskIndex", mask);
    editor.apply();
  }

  private void setupPreviewSurface() {
    // Starts GONE, so no surface is created before an input is ready; onTextureAvailable or
    // startImageInput shows it.
    previewSurface.setVisibility(View.GONE);
    ((ViewGroup) findViewById(R.id.preview_display_layout)).addView(previewSurface);
    previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Size size;
        // Image mode uses a fixed 1280x720 size, which is wider than tall, so it always takes the
        // landscape streams below.
        if (cameraMode) size = cameraInput.getDisplaySize(new Size(width, height));
        else size = new Size(1280, 720);
        // Picks the GPU output stream by orientation: wider than tall uses
        // "output_video_transformed", taller uses "output_video_transformed_horizontal", and
        // square keeps "output_video". The packet callback below repeats the same test, to listen
        // on the matching "_cpu" stream.
        String pipeline = "output_video";
        if (size.getWidth() > size.getHeight()) pipeline = "output_video_transformed";
        else if (size.getWidth() < size.getHeight())
          pipeline = "output_video_transformed_horizontal";
        mediapipeGraph.setGpuInput(glContext.getContextHandle(), "input_video", pipeline);
        // From here on, each graph timestamp runs ColorPacketSender, so color packets go in with
        // every frame.
        mediapipeGraph.addTimestampListener(colorSender);
        mediapipeGraph.getSurfaceOutput().setFlipY(true);
        mediapipeGraph.getSurfaceOutput().setSurface(holder.getSurface());
        if (cameraMode) {
          cameraRenderer.setup(previewTexture, size.getWidth(), size.getHeight());
        } else {
          imageSource.setRenderer(imageRenderer);
        }
        // All three callbacks end in onFrameReady; they differ only in the stream they are
        // attached to.
        if (size.getWidth() > size.getHeight())
          mediapipeGraph.addPacketCallback("output_video_transformed_cpu", (Packet p) -> frameLandscape(p));
        else if (size.getWidth() < size.getHeight())
          mediapipeGraph.addPacketCallback("output_video_transformed_horizontal_cpu", (Packet p) -> frameHorizontal(p));
        else
          mediapipeGraph.addPacketCallback("output_video_cpu", (Packet p) -> frameSquare(p));
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the output so the graph stops drawing into a surface that is being destroyed.
        mediapipeGraph.getSurfaceOutput().setSurface(null);
      }

      void frameLandscape(Packet p) {
        onFrameReady(p);
      }

      void frameHorizontal(Packet p) {
        onFrameReady(p);
      }

      void frameSquare(Packet p) {
        onFrameReady(p);
      }
    });
  }

  private void startCameraInput() {
    // onResume creates a new CameraInput each time, right after making a new renderer.
    cameraInput = new CameraInput();
    cameraInput.setListener(texture -> onTextureAvailable(texture));
    cameraInput.start(
      this,
      isFrontCamera() ? CameraConfig.CameraFacing.FRONT : CameraConfig.CameraFacing.BACK,
      null
    );
  }

  private void startImageInput() {
    imageSource = new ImageSource(inputPath);
    previewSurface.setVisibility(View.VISIBLE);
  }

  public boolean isFrontCamera() {
    // Defaults to the front camera when nothing is stored.
    return getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("camera_front", true);
  }

  public void onFrameReady(Packet packet) {
    // Most frames return here. The flag is cleared before saving, so a failed save is not retried
    // on later frames and the user must tap save again.
    if (!saveRequested) return;
    saveRequested = false;
    // Only a save that produced a path moves on to FileActivity with that path and closes this
    // screen.
    if (saveFrame(packet)) {
      Intent intent = new Intent(this, FileActivity.class);
      intent.putExtra("path", savedImagePath);
      startActivity(intent);
      finish();
    }
  }

  public boolean saveFrame(Packet packet) {
    Bitmap bitmap = AndroidPacketGetter.getBitmapFromRgba(packet);
    // A null path from BitmapSaver.save is treated as a failed save.
    savedImagePath = BitmapSaver.save(getApplicationContext(), bitmap);
    return savedImagePath != null;
  }

  public void setFrontCamera(boolean front) {
    SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("camera_front", front);
    editor.apply();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hair);
    Intent intent = getIntent();
    inputPath = intent.getStringExtra("path");
    // Any value other than "camera", including null, means image mode, and startImageInput uses
    // inputPath as the image source.
    cameraMode = (inputPath != null && inputPath.equals("camera"));
    findViewById(R.id.backTop).setOnClickListener(view -> onBackClicked(view));
    saveView = findViewById(R.id.saveTop);
    slidersPanel = findViewById(R.id.slidersPanel);
    redSeekBar = findViewById(R.id.sbRValue);
    greenSeekBar = findViewById(R.id.sbGValue);
    blueSeekBar = findViewById(R.id.sbBValue);
    // One listener serves all three bars. Any change re-reads every bar, so the callback arguments
    // go unused.
    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        redValue = redSeekBar.getProgress();
        greenValue = greenSeekBar.getProgress();
        blueValue = blueSeekBar.getProgress();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekbar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekbar) {

      }

    };
    redSeekBar.setOnSeekBarChangeListener(listener);
    greenSeekBar.setOnSeekBarChangeListener(listener);
    blueSeekBar.setOnSeekBarChangeListener(listener);
    // previewSurface must exist before setupPreviewSurface adds it to the layout. The GL context,
    // graph and colorSender are created afterwards; this works because they are only used once
    // surfaceChanged fires.
    previewSurface = new SurfaceView(this);
    setupPreviewSurface();
    AndroidAssetUtil.initializeNativeAssetManager(this);
    glContext = new GlContext(null);
    mediapipeGraph = new MediapipeGraph(this, "hairsegmentationgpu.binarypb");
    colorSender = new ColorPacketSender();
    // Needs saveView and slidersPanel from above: it wires the save button and calls selectMask,
    // which shows or hides the sliders panel.
    setupMaskButtons();
    ((ReshapeMe) getApplicationContext()).attachActivity(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Mirrors onResume: the renderer and input built there for the current mode are released here
    // and rebuilt on the next resume.
    if (cameraMode) {
      cameraRenderer.close();
    } else {
      imageSource.stop();
      imageRenderer.release();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (cameraMode) {
      // A new renderer is made on each resume from the shared GL context and attached to the graph
      // before input starts.
      cameraRenderer = new ExternalTextureRenderer(glContext.getHandle());
      cameraRenderer.setFlipped(true);
      cameraRenderer.attachGraph(mediapipeGraph);
      startCameraInput();
    } else {
      imageRenderer = new ImageRenderer(glContext.getHandle());
      imageRenderer.attachGraph(mediapipeGraph);
      startImageInput();
    }
  }

  /**
   * Saves the index, resets every button to its "_off" drawable, then sets the chosen one to
   * "_on". For example, which = 3 loads "new_color_03_on" and looks up the color "hair3"; color
   * names are not padded.
   */
  public void selectMask(int which) {
    saveMaskIndex(which);
    for (int i = 0; i < maskButtons.size(); i++) {
      String index = i + "";
      if (i < 10) index = "0" + i;
      int resId = getResources().getIdentifier("new_color_" + index + "_off", "drawable", this.getPackageName());
      if (resId != 0) {
        ((ImageView) maskButtons.get(i)).setImageResource(resId);
      }
    }
    String index = which + "";
    if (which < 10) index = "0" + which;
    int resId = getResources().getIdentifier("new_color_" + index + "_on", "drawable", this.getPackageName());
    if (resId != 0) {
      ((ImageView) maskButtons.get(which)).setImageResource(resId);
    }
    // A "hair<n>" color resource fixes the RGB values and hides the sliders. Without one, the
    // colors come from the sliders, which are then shown.
    int colorId = getResources().getIdentifier("hair" + which, "color", this.getPackageName());
    if (colorId != 0) {
      int color = getResources().getColor(colorId);
      redValue = Color.red(color);
      greenValue = Color.green(color);
      blueValue = Color.blue(color);
      slidersPanel.setVisibility(View.INVISIBLE);
    } else {
      slidersPanel.setVisibility(View.VISIBLE);
      redValue = redSeekBar.getProgress();
      greenValue = greenSeekBar.getProgress();
      blueValue = blueSeekBar.getProgress();
    }
  }

  /**
   * For each graph timestamp, creates int packets from redValue, greenValue and blueValue as they
   * are at that moment. It sends them on the "red", "green" and "blue" streams with the same
   * timestamp, then releases them. Slider or mask changes therefore reach the graph with the next
   * frame.
   */
  private class ColorPacketSender implements MediapipeGraph.TimestampListener {
    @Override
    public void onTimestamp(long timestamp) {
      redPacket = mediapipeGraph.getPacketCreator().createInt(redValue);
      greenPacket = mediapipeGraph.getPacketCreator().createInt(greenValue);
      bluePacket = mediapipeGraph.getPacketCreator().createInt(blueValue);
      mediapipeGraph.getInputSender().send("red", redPacket, timestamp);
      mediapipeGraph.getInputSender().send("green", greenPacket, timestamp);
      mediapipeGraph.getInputSender().send("blue", bluePacket, timestamp);
      redPacket.release();
      greenPacket.release();
      bluePacket.release();
    }
  }
}
