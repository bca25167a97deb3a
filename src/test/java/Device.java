import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's headless 240x320 device, set up once per test JVM (surefire forks one JVM per test class). */
final class Device {
  private static boolean started;
  private static org.microemu.EmulatorContext context;

  /** Sets up the device; starts the named MIDlet on it (null: only the device). */
  static synchronized void start(String midlet) throws Exception {
    if (started) return;
    started = true;
    Headless headless = new Headless();
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    Common common = (Common) f.get(headless);
    Field c = Headless.class.getDeclaredField("context");
    c.setAccessible(true);
    context = (org.microemu.EmulatorContext) c.get(headless);
    List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320"));
    common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    common.initMIDlet(true); // the launcher
    if (midlet != null) {
      // start the MIDlet as the launcher does, its resources read from the classpath (the jar's contents as built)
      org.microemu.app.util.MIDletResourceLoader.classLoader = ClassLoader.getSystemClassLoader();
      java.lang.reflect.Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class,
          org.microemu.MIDletAccess.class);
      startMidlet.setAccessible(true);
      startMidlet.invoke(common, Class.forName(midlet), MIDletBridge.getMIDletAccess());
    }
  }

  /** Starts GameMidlet and follows it, sound off, to the title menu (state 6). */
  static void startToTitle() throws Exception {
    start("GameMidlet");
    waitFor("the sound prompt (51)", 20, () -> GameCanvas.getState() == 51);
    key(-6);
    waitFor("the title menu (6)", 60, () -> GameCanvas.getState() == 6);
  }

  /** Presses and releases a key on the device, as the phone's keypad does. */
  static void key(int keyCode) throws InterruptedException {
    hold(keyCode, 0);
    Thread.sleep(200);
  }

  /** Holds a key down for the given milliseconds (0: press and release at once). */
  static void hold(int keyCode, long millis) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    if (millis > 0) Thread.sleep(millis);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
  }

  /** Waits (the game's own thread runs meanwhile) until the condition holds; fails after the given seconds. */
  static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(40);
    }
  }

  /** What the device's screen shows now. */
  static java.awt.image.BufferedImage screen() {
    return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent()
        .getDisplayImage()).getImage();
  }

  /** Writes a resource the game reads with getResourceAsStream(path) onto the test classpath. */
  static void resource(String path, byte[] data) throws IOException {
    File file = new File(System.getProperty("test.classes"), path);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
  }
}
