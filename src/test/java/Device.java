import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's headless 240x320 device, set up once per test JVM (surefire forks one JVM per test class). */
final class Device {
  private static boolean started;

  /** Sets up the device; starts the named MIDlet on it (null: only the device). */
  static synchronized void start(String midlet) throws Exception {
    if (started) return;
    started = true;
    Headless headless = new Headless();
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    Common common = (Common) f.get(headless);
    List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320"));
    if (midlet != null) args.add(midlet);
    common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    common.initMIDlet(true);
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
