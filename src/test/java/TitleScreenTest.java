/*
 * Checks the title screen the MIDlet starts on. The tests check that start returns, that a pause
 * and resume keep the same screen, what the screen draws, how the arrows choose a game and cave,
 * and that exit ends the MIDlet. The tests run in name order on one shared run, so the exit test
 * comes last.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {

  static TitleScreen title;

  @BeforeClass
  public static void start() throws Exception {
    title = Host.start();
  }

  /** The strings the title screen draws, painted through a real image's Graphics. */
  static List<String> drawn() {
    // Forwards drawing to the Graphics of a 176 by 208 image while recording each string passed to
    // drawString, so that tests read the text without reading pixels.
    final Graphics real = Image.createImage(176, 208).getGraphics();
    final List<String> strings = new ArrayList<String>();
    title.paint(new Graphics() {
      public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { real.drawRegion(i, a, b, c, d, e, f, g, h); }
      public void setFont(Font font) { real.setFont(font); }
      public void setColor(int rgb) { real.setColor(rgb); }
      public void drawString(String s, int x, int y, int anchor) { real.drawString(s, x, y, anchor); strings.add(s); }
    });
    return strings;
  }

  @Test
  public void job1StartAppReturnsAndAResumeKeepsTheScreen() throws Exception {
    // The host thread ends once Headless.main returns or throws, so by then start has come back.
    Host.waitFor(() -> !Host.host.isAlive());
    MIDletAccess access = MIDletBridge.getMIDletAccess(Host.midlet);
    // Pauses and then resumes on another thread; join waits up to 5 s, and a thread still alive
    // after that means startApp did not return.
    Thread resume = new Thread(() -> {
      access.pauseApp();
      try { access.startApp(); } catch (MIDletStateChangeException e) { throw new RuntimeException(e); }
    });
    resume.start();
    resume.join(5000);
    assertFalse(resume.isAlive());
    Thread.sleep(500);
    // The resume must not replace the title screen.
    assertSame(title, Host.screen());
  }

  @Test
  public void job1StartShowsTheTitleWithGameNameAndCave() throws Exception {
    Thread.sleep(500);
    assertSame(title, Host.screen());
    // (?s) lets the dot match newlines, so any Error or Exception printed by the host or the
    // MIDlet fails the test, with the log as its message.
    assertFalse(Host.log.toString(), Host.log.toString().matches("(?s).*(Error|Exception).*"));
    assertEquals(0, Host.midlet.game);
    assertEquals(0, Host.midlet.level);
    assertTrue(drawn().containsAll(Arrays.asList("0", "BD 1", "A")));
  }

  @Test
  public void job2ArrowsChooseGameAndCaveAndWrap() throws Exception {
    // Left from game 0 wraps to the last game, 61, and down from cave 0 wraps to cave 19, drawn as
    // T.
    title.keyPressed(title.getKeyCode(Canvas.LEFT));
    assertEquals(61, Host.midlet.game);
    assertTrue(drawn().contains("No1 Eat 1"));
    title.keyPressed(title.getKeyCode(Canvas.RIGHT));
    assertEquals(0, Host.midlet.game);
    title.keyPressed(title.getKeyCode(Canvas.DOWN));
    assertEquals(19, Host.midlet.level);
    assertTrue(drawn().contains("T"));
    title.keyPressed(title.getKeyCode(Canvas.UP));
    assertEquals(0, Host.midlet.level);
  }

  @Test
  public void job5ExitEndsTheMidlet() throws Exception {
    // Exit ends the MIDlet and drops its game list.
    Host.command("exit");
    Host.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Host.midlet);
    assertNull(Host.midlet.GameList);
  }
}
