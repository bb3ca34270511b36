/*
 * Scripts the Garmin, Honor (RNRONGYAOWatch) and vivo modules through Session, with host.Garmin,
 * host.Honor and host.Vivo playing the watch side and recording what reached it. The tests cover
 * happy paths and refusals: missing SDK initialization, a missing companion app, no connected
 * device, and a cancelled permission prompt. Results arrive as resolve, reject, event, callback or
 * host lines. GarminModule.parseWorkoutPlan is tested directly, without a session.
 */
package com.ralveza.rn;

import static com.google.common.truth.Truth.assertThat;

import com.ralveza.rn.start.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Garmin, Honor and vivo watch modules against their SDK stand-ins and host watches. */
@RunWith(RobolectricTestRunner.class)
public class WatchesTest {
  @Test
  public void garminTalksToTheWatchApp() {
    Session s = Session.boot();
    // Any call before initializeSDK rejects SDK_NOT_INITIALIZED.
    assertThat(s.run("GarminModule.sendMessage(\"{}\")")).containsExactly(
        "reject GarminModule.sendMessage SDK_NOT_INITIALIZED The Connect IQ SDK is not initialized.");
    // A full round trip: while registered, a watch message becomes a GarminOnMessageReceived
    // event, and host.Garmin.received() shows the plan the watch got. The "[1]" sent after
    // unregistering produces no line, since the exact list has nine entries.
    List<String> out = s.run("GarminModule.initializeSDK()", "GarminModule.getPairedDevices()",
        "GarminModule.getApplicationInfo()", "GarminModule.OpenApp()", "GarminModule.registerForAppEvents()",
        "GarminModule.sendMessage(\"{\\\"type\\\":\\\"plan\\\",\\\"id\\\":7}\")", "host.Garmin.message(\"[\\\"done\\\",7]\")",
        "host.Garmin.received()", "GarminModule.unregisterForAppEvents()", "host.Garmin.message(\"[1]\")");
    assertThat(out).containsExactly("resolve GarminModule.initializeSDK true",
        "resolve GarminModule.getPairedDevices [{\"deviceId\":\"3340129905\",\"friendlyName\":\"Forerunner 265\"}]",
        "resolve GarminModule.getApplicationInfo \"INSTALLED\"",
        "resolve GarminModule.OpenApp \"PROMPT_SHOWN_ON_DEVICE\"",
        "resolve GarminModule.registerForAppEvents true",
        "resolve GarminModule.sendMessage \"SUCCESS\"",
        "event GarminOnMessageReceived \"[\\\"done\\\",7]\"",
        "host Garmin.received [{\"type\":\"plan\",\"id\":7}]",
        "resolve GarminModule.unregisterForAppEvents true").inOrder();
  }

  @Test
  public void garminDiscoversTheWatchesInReach() {
    Session s = Session.boot();
    // Discovery rejects before init, finds the one watch after init, and returns an empty list
    // once the watch is disconnected.
    assertThat(s.run("GarminModule.discoverDevices()", "GarminModule.initializeSDK()", "GarminModule.discoverDevices()",
        "host.Garmin.connect(false)", "GarminModule.discoverDevices()")).containsExactly(
        "reject GarminModule.discoverDevices SDK_NOT_INITIALIZED The Connect IQ SDK is not initialized.",
        "resolve GarminModule.initializeSDK true",
        "resolve GarminModule.discoverDevices [{\"deviceId\":\"3340129905\",\"friendlyName\":\"Forerunner 265\"}]",
        "resolve GarminModule.discoverDevices []").inOrder();
  }

  @Test
  public void garminWithoutCompanionOrWatch() {
    Session s = Session.boot();
    // Without the companion app, initialization rejects with GCM_NOT_INSTALLED as its message.
    assertThat(s.run("host.Garmin.companion(false)", "GarminModule.initializeSDK()")).containsExactly(
        "reject GarminModule.initializeSDK SDK_INITIALIZATION_ERROR GCM_NOT_INSTALLED");
    // With the companion back but no watch, init still resolves and OpenApp rejects NO_DEVICE.
    // Unregister resolves the string "DEVICE_NULL" instead of rejecting.
    assertThat(s.run("host.Garmin.companion(true)", "host.Garmin.connect(false)", "GarminModule.initializeSDK()",
        "GarminModule.OpenApp()", "GarminModule.unregisterForAppEvents()")).containsExactly(
        "resolve GarminModule.initializeSDK true", "reject GarminModule.OpenApp openApp_ERROR NO_DEVICE",
        "resolve GarminModule.unregisterForAppEvents \"DEVICE_NULL\"").inOrder();
  }

  @Test
  public void garminRejectsWithoutSdkOrService() {
    Session s = Session.boot();
    String notInit = " SDK_NOT_INITIALIZED The Connect IQ SDK is not initialized.";
    // All four calls reject SDK_NOT_INITIALIZED in call order.
    assertThat(s.run(2, "GarminModule.OpenApp()", "GarminModule.registerForAppEvents()",
        "GarminModule.unregisterForAppEvents()", "GarminModule.getApplicationInfo()")).containsExactly(
        "reject GarminModule.OpenApp" + notInit, "reject GarminModule.registerForAppEvents" + notInit,
        "reject GarminModule.unregisterForAppEvents" + notInit, "reject GarminModule.getApplicationInfo" + notInit).inOrder();
    // Removing the companion after a successful init makes sendMessage reject SEND_MESSAGE_ERROR.
    assertThat(s.run(2, "GarminModule.initializeSDK()", "host.Garmin.companion(false)",
        "GarminModule.sendMessage(\"{}\")")).containsExactly("resolve GarminModule.initializeSDK true",
        "reject GarminModule.sendMessage SEND_MESSAGE_ERROR Garmin Connect Mobile is not available").inOrder();
  }

  @Test
  public void workoutPlanReadsMovements() {
    // "datestr" maps to dateStr, and a set prints reps, weight and unit as "Set: 10 reps, 20kg".
    // The cardio time is read as the number 60.
    WorkoutPlan plan = GarminModule.parseWorkoutPlan("{\"id\":\"p1\",\"datestr\":\"2024-05-01\",\"movement\":[{\"name\":"
        + "\"Squat\",\"sets\":[{\"reps\":\"10\",\"weight\":\"20\",\"unit\":\"kg\"}],\"cardio_accessories\":[{\"name\":\"rope\",\"time\":60}]}]}");
    assertThat(plan.dateStr).isEqualTo("2024-05-01");
    assertThat(plan.movement.get(0).sets.get(0).toString()).isEqualTo("Set: 10 reps, 20kg");
    assertThat(plan.movement.get(0).cardioAccessories.get(0).time).isEqualTo(60);
    // Malformed JSON returns null instead of throwing.
    assertThat(GarminModule.parseWorkoutPlan("{bad")).isNull();
  }

  @Test
  public void honorTalksToThePeerApp() {
    Session s = Session.boot();
    // A 9000-character run of 'L', built by replacing the NULs of a fresh char array, serves as
    // the long message.
    String longText = new String(new char[9000]).replace('\0', 'L');
    List<String> out = s.run("RNRONGYAOWatch.RegisterServiceConnectionListener()", "RNRONGYAOWatch.RequestPermissions()",
        "RNRONGYAOWatch.CheckDeviceManagerPermission()", "RNRONGYAOWatch.GetBondedDevices()",
        "RNRONGYAOWatch.CheckAppInstalled()", "RNRONGYAOWatch.RONGYAOAwaitAPPUp()",
        "RNRONGYAOWatch.RONGYAOSendMessageShort(\"hi\")", "RNRONGYAOWatch.RONGYAOSendMessageLong(\"" + longText + "\")",
        "RNRONGYAOWatch.RONGYAORegisterReceiver()", "host.Honor.text(\"hello\")", "host.Honor.file(\"plan.json\",\"{}\")",
        "RNRONGYAOWatch.RONGYAOUnregisterReceiver()", "RNRONGYAOWatch.UnregisterServiceConnectionListener()");
    String file = s.app().getFilesDir() + "/wearkit/plan.json";
    // The connect event comes before the listener's resolve. One progress event at "100" precedes
    // the short send's callback, and both sends report [207]. A received file arrives as its path
    // under filesDir/wearkit.
    assertThat(out).containsExactly("event onRONGYAOServiceConnect \"Service connected successfully\"",
        "resolve RNRONGYAOWatch.RegisterServiceConnectionListener \"Listener registered successfully\"",
        "resolve RNRONGYAOWatch.RequestPermissions true", "resolve RNRONGYAOWatch.CheckDeviceManagerPermission true",
        "resolve RNRONGYAOWatch.GetBondedDevices null", "resolve RNRONGYAOWatch.CheckAppInstalled true",
        "callback RNRONGYAOWatch.RONGYAOAwaitAPPUp [202]", "event RONGYAO_SENDING_PROGRESS \"100\"",
        "callback RNRONGYAOWatch.RONGYAOSendMessageShort [207]", "callback RNRONGYAOWatch.RONGYAOSendMessageLong [207]",
        "callback RNRONGYAOWatch.RONGYAORegisterReceiver []", "event RONGYAO_MessageReceived \"hello\"",
        "event RONGYAO_FileReceived " + Session.json(file),
        "callback RNRONGYAOWatch.RONGYAOUnregisterReceiver [\"success unregister\"]",
        "resolve RNRONGYAOWatch.UnregisterServiceConnectionListener \"Listener unregistered successfully\"").inOrder();
    // The watch got the short and the long text whole and in order.
    assertThat(host.Honor.received()).containsExactly("hi", longText).inOrder();
    // No files are left in the cache directory after the exchange.
    assertThat(s.app().getCacheDir().list()).asList().isEmpty();
  }

  @Test
  public void honorRefusals() {
    Session s = Session.boot();
    // Unregistering without a receiver calls back "failed unregister". With answer(false), the
    // permission request rejects as cancelled and the device-manager check resolves false instead
    // of rejecting.
    assertThat(s.run("RNRONGYAOWatch.RONGYAOUnregisterReceiver()", "RNRONGYAOWatch.CheckAppInstalled()",
        "host.Honor.answer(false)", "RNRONGYAOWatch.RequestPermissions()", "RNRONGYAOWatch.CheckDeviceManagerPermission()"))
        .containsExactly("callback RNRONGYAOWatch.RONGYAOUnregisterReceiver [\"failed unregister\"]",
            "reject RNRONGYAOWatch.CheckAppInstalled NO_CONNECTED_DEVICE No connected device found or the device is not connected.",
            "reject RNRONGYAOWatch.RequestPermissions PERMISSION_CANCELLED User cancelled permission request.",
            "resolve RNRONGYAOWatch.CheckDeviceManagerPermission false").inOrder();
    // Code and message as the two callback arguments used for every send and register refusal.
    String away = " [\"NO_CONNECTED_DEVICE\",\"No connected device found or the device is not connected.\"]";
    // With the watch disconnected, GetBondedDevices still resolves null. The sends and the
    // receiver registration report NO_CONNECTED_DEVICE through their callbacks, not through
    // rejects.
    assertThat(s.run(2, "RNRONGYAOWatch.GetBondedDevices()", "host.Honor.connect(false)",
        "RNRONGYAOWatch.RONGYAOSendMessageShort(\"hi\")", "RNRONGYAOWatch.RONGYAOSendMessageLong(\"a long text\")",
        "RNRONGYAOWatch.RONGYAORegisterReceiver()")).containsExactly("resolve RNRONGYAOWatch.GetBondedDevices null",
        "callback RNRONGYAOWatch.RONGYAOSendMessageShort" + away, "callback RNRONGYAOWatch.RONGYAOSendMessageLong" + away,
        "callback RNRONGYAOWatch.RONGYAORegisterReceiver" + away).inOrder();
    assertThat(s.app().getCacheDir().list()).asList().isEmpty();
  }

  @Test
  public void vivoTalksToTheWatch() {
    Session s = Session.boot();
    // sendMsg before Initvivo rejects because the RPC manager is not set up.
    assertThat(s.run("RNvivoWatchModule.sendMsg(\"early\")")).containsExactly(
        "reject RNvivoWatchModule.sendMsg SEND_MSG_ERROR DeviceRpcManager is not initialized");
    // Lines from three separate runs are collected in one list, and seven are expected in total.
    List<String> out = s.run("RNvivoWatchModule.Initvivo()", "RNvivoWatchModule.sendMsg(\"x\")",
        "RNvivoWatchModule.AwaitWatchUp()");
    out.addAll(s.run("RNvivoWatchModule.DeviceInfo(\"x\")"));
    out.addAll(s.run("RNvivoWatchModule.RegisterReceiver()",
        "host.Vivo.request(\"ACTION_DEVICE_BUSINESS_DATA\",\"from watch\")"));
    assertThat(out).hasSize(7);
    // Initvivo resolves with the app's package name, and sendMsg and AwaitWatchUp answer with code
    // 0.
    assertThat(out.get(0)).isEqualTo("resolve RNvivoWatchModule.Initvivo \"Initialization successful:com.ralveza.rn\"");
    assertThat(out.get(1)).matches("resolve RNvivoWatchModule.sendMsg .*code[^,]*:0.*");
    assertThat(out.get(2)).matches("resolve RNvivoWatchModule.AwaitWatchUp .*code[^,]*:0.*pages.*detail.*");
    assertThat(out.get(3)).matches("resolve RNvivoWatchModule.DeviceInfo .*foreground.*com.ralveza.vivo.watch.*");
    // Registering calls back "done", and a request from the watch then arrives as an
    // onVivoReceiveRequestEvent with its data.
    assertThat(out.subList(4, 6)).containsExactly("callback RNvivoWatchModule.RegisterReceiver [\"done\"]",
        "event onVivoReceiveRequestEvent {\"data\":\"from watch\"}").inOrder();
    // The reply to the watch echoes a numeric requestId with code 0 and fixed response data.
    assertThat(out.get(6)).matches("host Vivo.request \\{\"requestId\":\\d+,\"code\":0,\"data\":\"填写的response\"}");
    // Only the sendMsg payload reaches the watch as a received message; DeviceInfo's argument does
    // not appear.
    assertThat(host.Vivo.received()).containsExactly("x");
  }
}
