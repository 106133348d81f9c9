/*
 * Robolectric tests that drive MainActivity the way the host does, with fake sensors registered
 * before setup, and read its tilt output from the last JavaScript call it evaluated in its
 * WebView. Helpers move the shadow clock forward, feed synthetic gravity or rotation vector
 * readings and parse the number sent to the page. The tests cover the start page and the assets it
 * loads, blocked navigation, sensor choice, how tilt is shaped, remapping after display rotation,
 * calibration and pause and resume.
 */
package com.nortero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://appassets.androidplatform.net/assets/www/index.html";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowSensorManager sensors;
  private ShadowWebView web;
  private Sensor sensor;

  // Starts MainActivity as the host does, with the given sensor types on the device; the last
  // one added is the one that readings come from.
  private void start(int... types) {
    controller = Robolectric.buildActivity(MainActivity.class);
    activity = controller.get();
    // Sensors must be added before setup, because setup runs creation and resume, where the
    // activity picks and registers its sensor.
    sensors = shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE));
    for (int type : types) sensors.addSensor(sensor = ShadowSensor.newInstance(type));
    controller.setup();
    // The WebView is expected as the first child of the content view; any other layout makes this
    // cast fail.
    web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
  }

  private MainActivity.TiltBridge bridge() {
    return (MainActivity.TiltBridge) web.getJavascriptInterface("ForestTilt");
  }

  // Sends one reading after the given milliseconds and returns the last tilt the page was sent.
  private float send(long ms, float... values) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    String js = web.getLastEvaluatedJavascript();
    // Takes the text between the last '(' and the final character, so a call ending in "(0.55)"
    // gives 0.55; when nothing new was sent, the previous value comes back.
    return Float.parseFloat(js.substring(js.lastIndexOf('(') + 1, js.length() - 1));
  }

  // A gravity reading rolled right by the given degrees.
  private float roll(double deg) {
    double r = Math.toRadians(deg);
    // A gravity vector of length 9.81 tipped about the y axis: at 30° this is x = -4.905 and z =
    // 8.496. Each reading comes 20 ms after the previous one.
    return send(20, (float) (-9.81 * Math.sin(r)), 0f, (float) (9.81 * Math.cos(r)));
  }

  // Holds a roll long enough for the low-pass and the smoothing to settle.
  private float steady(double deg) {
    float v = 0;
    // Forty readings cover 800 ms of shadow clock time.
    for (int i = 0; i < 40; i++) v = roll(deg);
    return v;
  }

  private static WebResourceRequest request(String url) {
    // Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
  }

  @Test public void launchLoadsStartPageAndRegistersBridge() {
    start();
    assertEquals(HOME, web.getLastLoadedUrl());
    assertTrue(bridge() instanceof MainActivity.TiltBridge);
  }

  @Test public void bundledPagesAreServedFromAssets() throws Exception {
    start();
    WebViewClient client = web.getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(null, request(HOME));
    assertEquals("text/html", page.getMimeType());
    // The "\\A" delimiter makes the Scanner read the whole stream as one token.
    assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("ForestTilt.calibrate()"));
    // A null result lets the WebView load the URL itself, so only pages under assets/www are
    // served from assets.
    assertNull(client.shouldInterceptRequest(null, request("https://appassets.androidplatform.net/other.html")));
  }

  @Test public void onlyTheStartPageMayLoad() {
    start();
    WebViewClient client = web.getWebViewClient();
    // Returning false lets the WebView go on loading, and returning true cancels the load.
    assertFalse(client.shouldOverrideUrlLoading(null, request(HOME)));
    assertTrue(client.shouldOverrideUrlLoading(null, request("https://example.com/")));
  }

  @Test public void sensorChoicePrefersRotationVectorThenAccelerometer() {
    start();
    assertFalse(bridge().available());
    start(Sensor.TYPE_ACCELEROMETER);
    assertTrue(bridge().available());
    assertTrue(sensors.hasListener(activity, sensor));
    // Since the rotation vector is added last, the sensor field refers to it, so this listener
    // check shows it was chosen over the accelerometer.
    start(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GAME_ROTATION_VECTOR);
    assertTrue(sensors.hasListener(activity, sensor));
  }

  @Test public void tiltSteersWithDeadZoneSmoothingAndRateLimit() {
    start(Sensor.TYPE_ACCELEROMETER);
    // The first reading, at 5°, becomes the zero. Later expectations are measured from it: 5.9° is
    // 0.9° away and stays at zero, while 13° and -3° are each 8° away on opposite sides, so they
    // give equal and opposite values.
    assertEquals(0f, roll(5), 0f);
    assertEquals(0f, steady(5.9), 0f);
    assertEquals(7f / 13, steady(13), 0.01f);
    assertEquals(-7f / 13, steady(-3), 0.01f);
    steady(5);
    // The low-pass and the smoothing slow a jump, which then settles at full deflection
    float first = roll(30);
    float second = roll(30);
    assertTrue(0 < first && first < second && second < 0.5f);
    // At 30° the reading is 25° from the zero, far enough that the output reaches full deflection.
    assertEquals(1f, steady(30), 0.001f);

    start(Sensor.TYPE_GAME_ROTATION_VECTOR);
    float half = (float) Math.toRadians(10);
    assertEquals(0f, send(20, 0, 0, 0, 1), 0f);
    // A unit quaternion with y = sin 10° and w = cos 10° is a 20° rotation about the y axis, one
    // step away from the identity zero.
    assertEquals(0.55f, send(20, 0, (float) Math.sin(half), 0, (float) Math.cos(half)), 0.001f);
    // Within 20 ms nothing new is sent
    assertEquals(0.55f, send(5, 0, 0, 0, 1), 0.001f);
  }

  @Test public void rotationRemapsAxesAndRezeroes() {
    start(Sensor.TYPE_GRAVITY);
    assertEquals(0f, roll(20), 0f);
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // After the display rotates, the first reading sets a new zero.
    assertEquals(0f, roll(20), 0f);
    double r = Math.toRadians(20);
    // In the rotated display, the same 20° tilt carried on the y axis gives the same 0.55 as a 20°
    // step did in the rotation vector case.
    assertEquals(0.55f, send(20, 0, (float) (-9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r))), 0.001f);
  }

  @Test public void calibrateMakesTheNextReadingNeutral() {
    start(Sensor.TYPE_ACCELEROMETER);
    roll(0);
    assertEquals(1f, steady(20), 0.001f);
    // This calls the bridge method that the bundled page invokes as ForestTilt.calibrate().
    bridge().calibrate();
    assertEquals(0f, roll(20), 0f);
  }

  @Test public void pauseStopsAndResumeRezeroes() {
    start(Sensor.TYPE_ACCELEROMETER);
    roll(0);
    steady(20);
    controller.pause();
    assertFalse(sensors.hasListener(activity));
    assertTrue(web.getLastEvaluatedJavascript().contains("__nativePause()"));
    controller.resume();
    assertTrue(sensors.hasListener(activity));
    assertTrue(web.getLastEvaluatedJavascript().contains("__nativeResume()"));
    // Reseeded and re-zeroed: the filter starts from the new reading, which is neutral
    assertEquals(0f, roll(10), 0f);
    // A second reading at the same angle must also be neutral, so nothing held over from the 20°
    // before the pause is still moving the output.
    assertEquals(0f, roll(10), 0f);
  }
}
