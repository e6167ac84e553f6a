import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MyGameBase in the host's headless mode and acts on the screen it shows, as the host does. */
class Host {

  static MyGameBase midlet;

  /** The thread that runs the host's start, as a phone's system thread starts the MIDlet. */
  static Thread host;

  /** All that the host and the MIDlet print, kept beside the console. */
  static final ByteArrayOutputStream log = new ByteArrayOutputStream();

  /** Starts the MIDlet in a thread of this JVM and waits for the title screen. */
  static TitleScreen start() throws Exception {
    // The original stdout is kept, so the tee writes both to it and to log.
    final PrintStream console = System.out;
    PrintStream tee = new PrintStream(new OutputStream() {
      public void write(int b) {
        // Host and test threads both write, and TitleScreenTest reads log as a whole.
        synchronized (log) { log.write(b); }
        console.write(b);
      }
    }, true);
    System.setOut(tee);
    System.setErr(tee);
    // The system class loader lets the tests see the same ColorBD statics the game uses.
    host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "MyGameBase"}));
    // A daemon thread does not keep the JVM alive after the tests end.
    host.setDaemon(true);
    host.start();
    waitFor(() -> screen() instanceof TitleScreen);
    midlet = (MyGameBase) MIDletBridge.getCurrentMIDlet();
    return (TitleScreen) screen();
  }

  static Displayable screen() {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    // This is null when no MIDlet is current, as after "exit".
    return m == null ? null : Display.getDisplay(m).getCurrent();
  }

  static void waitFor(Callable<Boolean> done) throws Exception {
    // The condition is polled every 10 ms for up to 30 s. A timeout throws AssertionError, so the
    // test fails instead of hanging.
    long end = System.currentTimeMillis() + 30000;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /** Chooses the menu entry with this label on the shown screen, as a phone's menu does. */
  static void command(String label) throws Exception {
    Displayable s = screen();
    // Only fields declared by the screen's own class are searched. commandAction runs on the
    // calling test thread.
    for (Field f : s.getClass().getDeclaredFields()) {
      if (f.getType() != Command.class) continue;
      f.setAccessible(true);
      Command c = (Command) f.get(s);
      if (c != null && c.getLabel().equals(label)) {
        ((CommandListener) s).commandAction(c, s);
        return;
      }
    }
    throw new AssertionError("no command " + label);
  }

  /** Chooses "title screen" on the game screen and waits for the title screen. */
  static void backToTitle() throws Exception {
    command("title screen");
    waitFor(() -> screen() instanceof TitleScreen);
  }

  /** Starts the MIDlet and a game in the test cave (/res_bd/test.gam of the tests) as game 0. */
  static ColorBD startTestCave() throws Exception {
    // This must be set before start so that the first load reads the test file.
    MyGameBase.GAMEFILES[0] = "test.gam";
    start();
    return dash();
  }

  /** Chooses "Dash!" and waits until the player stands in the uncovered cave. */
  static ColorBD dash() throws Exception {
    command("Dash!");
    waitFor(() -> screen() instanceof ColorBD);
    return born();
  }

  /** Waits until a cave is loaded and uncovered and its player is born. */
  static ColorBD born() throws Exception {
    // All four must hold: the loader done, the player born, uncovering ended and the player's cell
    // set.
    waitFor(() -> !(Boolean) get("taskLoadLevel") && (Boolean) get("rfBorn") && (Short) get("uncovering") < 0
        && ColorBD.Cave[player()] == 0x3f);
    return (ColorBD) screen();
  }

  /** The colour of a pixel of what the game screen shows; the game may be midway through a frame, so tests wait for a colour. */
  static int shown(int x, int y) {
    GameCanvas game = (GameCanvas) screen();
    Image image = Image.createImage(game.getWidth(), game.getHeight());
    game.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** Colour number 0..15 of MyGameBase.rgb as 0xRRGGBB. */
  static int rgb(int colour) {
    // For example, components 0xff, 0xdc, 0x00 give 0xffdc00.
    return (MyGameBase.rgb[colour * 3] << 16) | (MyGameBase.rgb[colour * 3 + 1] << 8) | MyGameBase.rgb[colour * 3 + 2];
  }

  static int cell(int x, int y) {
    // The byte is masked, since values over 0x7f are stored negative.
    return ColorBD.Cave[80 + 40 * y + x] & 0xff;
  }

  static int player() {
    return 80 + 40 * ColorBD.posY + ColorBD.posX;
  }

  /**
   * This reads static fields only, private ones included, boxed.
   */
  static Object get(String name) throws Exception {
    Field f = ColorBD.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static void set(String name, Object value) throws Exception {
    Field f = ColorBD.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Runs one step of the cave, as the game loop does each frame. */
  static void step() throws Exception {
    // StepCave is static and takes no arguments.
    Method m = ColorBD.class.getDeclaredMethod("StepCave");
    m.setAccessible(true);
    m.invoke(null);
  }
}
