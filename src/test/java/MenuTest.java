/*
 * Drives the title screen's menu commands and checks the game screen each one starts, by reading
 * GameList, strInfo and the playfield layer. Both tests share one MIDlet run. Each test ends back
 * on the title screen, so either may run first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /** The colour that the playfield shows for a cell holding this tile. */
  static int colourOf(int tile) throws Exception {
    TiledLayer land = (TiledLayer) Host.get("Land");
    Image image = Image.createImage(land.getWidth(), land.getHeight());
    Graphics g = image.getGraphics();
    // Shifts the drawing so that the layer's top-left corner lands on the image's origin, wherever
    // the layer sits on screen.
    g.translate(-land.getX(), -land.getY());
    land.paint(g);
    for (int y = 0; y < 22; y++)
      for (int x = 0; x < 40; x++)
        if (land.getCell(x, y) == tile) {
          int[] rgb = new int[1];
          // Samples one pixel in from the corner of the first cell holding the tile, so the pixel
          // lies inside the tile rather than on its edge.
          image.getRGB(rgb, 0, 1, x * land.getCellWidth() + 1, y * land.getCellHeight() + 1, 1, 1);
          return rgb[0] & 0xffffff;
        }
    throw new AssertionError("no tile " + tile);
  }

  @Test
  public void job3DashAndSurpriseStartTheGame() throws Exception {
    Host.command("Dash!");
    Host.waitFor(() -> Host.screen() instanceof ColorBD);
    Host.waitFor(() -> "Cave 0/A/1".equals(Host.get("strInfo")));
    // Dash plays every cave from game 0.
    for (int game : Host.midlet.GameList) assertEquals(0, game);
    Host.backToTitle();
    Host.command("Surprise!");
    Host.waitFor(() -> Host.screen() instanceof ColorBD);
    int[] games = Host.midlet.GameList;
    assertEquals(20, games.length);
    boolean mixed = false;
    for (int game : games) {
      // Surprise picks 20 games, each from 0 to 61 and not all the same, and the first cave shown
      // belongs to the first of them.
      assertTrue(game >= 0 && game < 62);
      mixed |= game != games[0];
    }
    assertTrue(mixed);
    Host.waitFor(() -> ("Cave " + games[0] + "/A/1").equals(Host.get("strInfo")));
    Host.backToTitle();
  }

  @Test
  public void job4MenuChangesColoursCharsetAndTileSize() throws Exception {
    Host.command("Change Colors");
    Host.dash();
    int[] b = MyGameBase.tblB;  // cave A is caves[0]: entries 0 to 3
    assertEquals(Host.rgb(b[1]), colourOf(1));  // dirt has palette entry 2
    assertEquals(16, ((TiledLayer) Host.get("Land")).getCellWidth());
    Host.backToTitle();
    Host.command("Change Charset");
    Host.command("Toggle BIG");
    Host.dash();
    // After Toggle BIG, the tiles are 8 pixels wide instead of 16.
    assertEquals(8, ((TiledLayer) Host.get("Land")).getCellWidth());
    assertEquals(Host.rgb(b[2]), colourOf(1));  // the space picture draws dirt in entry 5
    Host.backToTitle();
  }
}
