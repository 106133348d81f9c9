/*
 * Hosts a full-screen WebView that serves bundled assets from a local https origin and feeds the
 * page a smoothed tilt value. onCreate picks the best available tilt sensor, exposes the bridge,
 * sets up the asset loader and loads the page. onResume registers the sensor and requests
 * recalibration, and onPause unregisters it. Each sensor event becomes a roll angle measured from
 * a neutral angle captured at calibration, is mapped into -1..1, and is pushed to
 * window.__nativeTilt at most every 20 ms. Calibration is requested by the page, by resume, or by
 * a change in display rotation.
 */
package com.nortero.app;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends Activity implements SensorEventListener {
  /**
   * Only this exact URL may load in the WebView; every other navigation is cancelled.
   */
  private static final String HOME = "https://appassets.androidplatform.net/assets/www/index.html";
  private WebView wv;
  private SensorManager sm;
  private Sensor tiltSensor;
  /**
   * Latest gravity vector; for the accelerometer it is a running low-pass average across events.
   */
  private float gravity[] = new float[3];
  /**
   * Roll angle in radians captured at calibration; tilt is measured from it.
   */
  private float neutral = 0f;
  private float filtered = 0f;
  private boolean calibrate = true;
  /**
   * Makes the first accelerometer sample seed the filter instead of being blended with older
   * values.
   */
  private boolean firstGravity = true;
  private long lastSend = 0;
  /**
   * -1 matches no Surface rotation, so the first event records the current rotation and
   * calibrates.
   */
  private int lastRotation = -1;

  /**
   * Exposed to the page as ForestTilt; JavascriptInterface methods run off the UI thread, so
   * calibrate() posts its reset to the UI thread.
   */
  public class TiltBridge {
    @JavascriptInterface
    public void calibrate() {
      runOnUiThread(new Runnable() {
        public void run() {
          calibrate = true;
          filtered = 0f;
        }
      });
    }
    @JavascriptInterface
    public boolean available() {
      return tiltSensor != null;
    }
  }

  private void registerTilt() {
    // All three sensor lookups may return null, in which case tilt is never delivered.
    if (sm != null && tiltSensor != null) {
      sm.registerListener(this, tiltSensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    // Prefer the game rotation vector, then gravity, then the raw accelerometer
    tiltSensor = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    if (tiltSensor == null) tiltSensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
    if (tiltSensor == null) tiltSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    wv = new WebView(this);
    wv.addJavascriptInterface(new TiltBridge(), "ForestTilt");
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);
    wv.getSettings().setMediaPlaybackRequiresUserGesture(true);
    wv.getSettings().setAllowFileAccess(false);
    wv.getSettings().setAllowContentAccess(false);
    wv.getSettings().setAllowFileAccessFromFileURLs(false);
    wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
    final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
    wv.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Serves /assets/ paths on the appassets host from the APK's assets folder; a null result
        // lets other requests proceed normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load, so only HOME itself is allowed.
        return !HOME.equals(request.getUrl().toString());
      }
    });
    setContentView(wv);
    wv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                             View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                             View.SYSTEM_UI_FLAG_FULLSCREEN |
                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    wv.loadUrl(HOME);
  }

  @Override protected void onPause() {
    if (sm != null) sm.unregisterListener(this);
    if (wv != null) {
      // Notifies the page before WebView.onPause runs.
      wv.evaluateJavascript("window.__nativePause&&window.__nativePause()", null);
      wv.onPause();
    }
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    // The first reading after resume becomes the new neutral and reseeds the accelerometer filter.
    calibrate = true;
    firstGravity = true;
    registerTilt();
    if (wv != null) {
      wv.onResume();
      wv.evaluateJavascript("window.__nativeResume&&window.__nativeResume()", null);
    }
  }

  @Override protected void onDestroy() {
    if (wv != null) wv.destroy();
    super.onDestroy();
  }

  @Override public void onSensorChanged(SensorEvent e) {
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    // Remapped axes change meaning with rotation, so the old neutral no longer applies.
    if (rotation != lastRotation) {
      calibrate = true;
      lastRotation = rotation;
    }
    final float raw;
    if (e.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
      float r[] = new float[9];
      SensorManager.getRotationMatrixFromVector(r, e.values);
      // The matrix's bottom row is the world vertical axis in device coordinates; the swaps below
      // make gx follow the screen's current horizontal axis.
      float x = r[6], y = r[7], z = r[8], gx = x, gy = y;
      if (rotation == Surface.ROTATION_90) {
        gx = y; gy = -x;
      } else if (rotation == Surface.ROTATION_270) {
        gx = -y; gy = x;
      } else if (rotation == Surface.ROTATION_180) {
        gx = -x; gy = -y;
      }
      // Example: gx = -4.9, gy = 0, z = 8.49 gives atan2(4.9, 8.49) ≈ 0.52 rad, about 30° of roll.
      raw = (float) Math.atan2(-gx, Math.sqrt(gy * gy + z * z));
    } else {
      // Low-pass the accelerometer; gravity readings are taken as they are
      for (int i = 0; i < 3; i++) {
        // Exponential filter: each accelerometer sample contributes 12% and the history 88%.
        gravity[i] = (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !firstGravity)
            ? gravity[i] * 0.88f + e.values[i] * 0.12f : e.values[i];
      }
      firstGravity = false;
      float x = gravity[0], y = gravity[1], z = gravity[2];
      float gx = x, gy = y;
      if (rotation == Surface.ROTATION_90) {
        gx = y; gy = -x;
      } else if (rotation == Surface.ROTATION_270) {
        gx = -y; gy = x;
      } else if (rotation == Surface.ROTATION_180) {
        gx = -x; gy = -y;
      }
      raw = (float) Math.atan2(-gx, Math.sqrt(gy * gy + z * z));
    }
    if (calibrate) {
      neutral = raw;
      filtered = 0f;
      calibrate = false;
    }
    // Wrapping to -π..π avoids a jump of nearly 2π when the angle crosses ±π.
    float rel = raw - neutral;
    while (rel > Math.PI) rel = (float) (rel - Math.PI * 2);
    while (rel < -Math.PI) rel = (float) (rel + Math.PI * 2);
    float deg = (float) Math.toDegrees(rel);
    // 1 degree dead zone, full deflection at 14 degrees
    float target;
    if (Math.abs(deg) < 1f) target = 0f;
    else target = Math.signum(deg) * Math.min(1f, (Math.abs(deg) - 1f) / 13f);
    // Moves 55% toward the target on every event, including events whose send is throttled below.
    filtered = filtered * 0.45f + target * 0.55f;
    long now = SystemClock.uptimeMillis();
    // Caps updates to the page at about 50 per second.
    if (now - lastSend < 20) return;
    lastSend = now;
    if (wv != null) {
      wv.evaluateJavascript("window.__nativeTilt&&window.__nativeTilt(" + Float.toString(filtered) + ")", null);
    }
  }
  /**
   * Accuracy changes are ignored.
   */
  @Override public void onAccuracyChanged(Sensor s, int a) {}
}
