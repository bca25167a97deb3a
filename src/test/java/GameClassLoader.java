import java.io.InputStream;
import java.net.URL;

import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The test JVM's system class loader (-Djava.system.class.loader). It defines the default-package classes itself:
 * the game's classes instrumented the way MicroEmulator's MIDlet class loader instruments a MIDlet (so that the game's
 * getResourceAsStream calls read the classpath), and the tests beside them, so that both see the same game classes.
 */
public class GameClassLoader extends ClassLoader {
  /**
   * The main.classes system property must be set; its URI is used as a prefix to tell the game's
   * class files from the tests'.
   */
  private final String mainClasses = new java.io.File(System.getProperty("main.classes")).toURI().toString();

  public GameClassLoader(ClassLoader parent) {
    super(parent);
    // MicroEmulator's resource loader is pointed at this loader, so the instrumented
    // getResourceAsStream calls read through it.
    MIDletResourceLoader.classLoader = this;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // The per-name lock stops two threads from defining the same class twice, which defineClass
    // would reject.
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      // Only default-package names are defined here. This class is excluded because it is already
      // loaded by the parent; a second definition would be a different class.
      if (c == null && name.indexOf('.') < 0 && !name.equals("GameClassLoader")) {
        URL url = getParent().getResource(name + ".class");
        if (url != null) {
          try (InputStream in = url.openStream()) {
            // Only classes under main.classes are instrumented; the tests are defined byte for
            // byte.
            byte[] bytes = url.toString().startsWith(mainClasses)
                ? ClassPreprocessor.instrument(in, new InstrumentationConfig()) : in.readAllBytes();
            c = defineClass(name, bytes, 0, bytes.length);
          } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
      }
      // Packaged classes, and names whose class file the parent cannot find, go to the normal
      // parent-first lookup.
      if (c == null) return super.loadClass(name, resolve);
      if (resolve) resolveClass(c);
      return c;
    }
  }
}
