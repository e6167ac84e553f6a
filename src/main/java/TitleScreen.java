import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class TitleScreen
    extends GameCanvas
    implements
        CommandListener, Runnable {

  /**
   * Not read in this class.
   */
  private static final boolean DEBUG = false;

  private MyGameBase midlet;
  private Graphics buffer;

  /** Commands. */
  private Command exitCommand;
  private Command startGameCommand;
  private Command startRndGameCommand;
  private Command swapColorsCommand;
  private Command swapCharsetCommand;
  private Command toggleYieldCommand;
  private Command toggleFPSCommand;
  private Command toggleBIGCommand;
  private Command benchmark1Command;
  private Command benchmark2Command;
  private Command benchmark3Command;

  /** my layer list. */
  private Image titleImage;
  private Image titleImageT;
  private Sprite titleSprite;
  private Sprite titleSpriteT;
  private boolean readytopaint;
  private volatile boolean running;
  private long idletime;
  private boolean idlehide;

  /** Class constructor. */
  public TitleScreen(MyGameBase midlet) {

    // false keeps key events delivered to keyPressed instead of being suppressed for getKeyStates
    // polling.
    super(false);

    this.midlet = midlet;
    readytopaint = false;
    running = true;

    /** Commands. */
    exitCommand = new Command("exit", Command.EXIT, 20);
    startGameCommand = new Command("Dash!", Command.SCREEN, 0);
    startRndGameCommand = new Command("Surprise!", Command.SCREEN, 1);
    swapColorsCommand = new Command("Change Colors", Command.SCREEN, 2);
    swapCharsetCommand = new Command("Change Charset", Command.SCREEN, 3);
    toggleYieldCommand = new Command("Toggle Yield", Command.SCREEN, 4);
    toggleFPSCommand = new Command("Toggle FPS", Command.SCREEN, 5);
    toggleBIGCommand = new Command("Toggle BIG", Command.SCREEN, 6);
    benchmark1Command = new Command("Benchmark 1", Command.SCREEN, 10);
    benchmark2Command = new Command("Benchmark 2", Command.SCREEN, 11);
    benchmark3Command = new Command("Benchmark 3", Command.SCREEN, 12);

    addCommand(exitCommand);
    addCommand(startGameCommand);
    addCommand(startRndGameCommand);
    addCommand(swapColorsCommand);
    addCommand(swapCharsetCommand);
    // Only these commands reach the menu; Toggle Yield, Toggle FPS and the benchmarks are built
    // but never added, so their branches below cannot fire.
    addCommand(toggleBIGCommand);
    setCommandListener(this);

    /** Now let's create the titleSprite Layer. */
    buffer = getGraphics();
    try {
      titleImage = Image.createImage("/res_bd/Title_176x176.png");
      titleImageT = Image.createImage("/res_bd/Title-t.png");
      } //try
    catch (Exception e) {
      System.out.println("titleSprite: " + e);
      }
    // If either image failed to load, titleImage is null and this line throws, since the catch
    // above only prints.
    titleSprite = new Sprite(titleImage);
    titleSprite.setPosition(0, 0);
    readytopaint = true;
    idletime = System.currentTimeMillis();
    idlehide = false;
    } //TitleScreen()

  /** Dispose ya. */
  public void Dispose() {
    readytopaint = false;
    titleSprite = null;
    titleSpriteT = null;
    titleImage = null;
    titleImageT = null;
    buffer = null;
    midlet = null;
    exitCommand = null;
    startGameCommand = null;
    startRndGameCommand = null;
    swapColorsCommand = null;
    toggleYieldCommand = null;
    toggleFPSCommand = null;
    toggleBIGCommand = null;
    benchmark1Command = null;
    benchmark2Command = null;
    benchmark3Command = null;
    } //Dispose

  /** helpers */
  public void MakeGameList(int game) {
    for (int i = 0; i < 20; i++) {
      // Fills all 20 slots with the same game, one per level.
      midlet.GameList[i] = game;
      }
    } //MakeGameList
   // seed
   private static int rndSeed;

  private void randomize() {
    long ctm = System.currentTimeMillis();
    // shift out trailing zero bits so the seed is odd
    while ((ctm & 1) == 0) ctm = ctm >> 1;
    rndSeed = (int) ctm;
  } //randomize()

/** max limited time stamp based random*/
  private int rand() {
    // linear congruential step, no dependency
    rndSeed = (20021 * rndSeed + 1) >> 8;
    return rndSeed & 0x7FFFFFFF;
  } //rand()

  public void MakeRndGameList(int game) {
    // Seeds rndSeed only for the printout below; the picks come from java.util.Random.
    randomize();
    Random rnd = new Random();
    for (int i = 0; i < 20; i++) {
      midlet.GameList[i] = rnd.nextInt(game);
      System.out.println("rnd seq " + midlet.GameList[i] + "  " + rndSeed);
      } //for
    } //MakeRndGameList

  /** Command Handler. */
  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) {
      //close values, connections, and threads and spread the word.
      midlet.quit();
      }
    else if (c == startGameCommand) {
      //activate classic game sequence
      midlet.mode = 0;
      MakeGameList(midlet.game);
      // Clearing running lets run() fall out of its loop; the screen itself does not switch here.
      running = false; //stop looping
      }
    else if (c == startRndGameCommand) {
      //activate random mixed game sequence
      midlet.mode = 0;
      // Each of the 20 slots gets an independent pick in 0..61, so repeats are possible.
      MakeRndGameList(midlet.GAMES);
      running = false; //stop looping
      }
    else if (c == swapColorsCommand) {
      // Alternates between 0 and 1, so only two color schemes are reachable; 0 -> 1 -> 0.
      midlet.colors = (midlet.colors + 1) % 2;
      }
    else if (c == swapCharsetCommand) {
      midlet.SPACE = !midlet.SPACE;
      }
    else if (c == toggleYieldCommand) {
      midlet.yield = !midlet.yield;
      }
    else if (c == toggleFPSCommand) {
      midlet.showFPS = !midlet.showFPS;
      }
    else if (c == toggleBIGCommand) {
      midlet.BIGtiles = !midlet.BIGtiles;
      }
    else if (c == benchmark1Command) {
      //activate benchmark sequence
      midlet.mode = 1;
      // Benchmarks force the FPS box on so the timing numbers appear back on this screen.
      midlet.showFPS = true;
      MakeGameList(midlet.game);
      running = false; //stop looping
      }
    else if (c == benchmark2Command) {
      //activate benchmark sequence
      midlet.mode = 2;
      midlet.showFPS = true;
      MakeGameList(midlet.game);
      running = false; //stop looping
      }
    else if (c == benchmark3Command) {
      //activate benchmark sequence
      midlet.mode = 3;
      midlet.showFPS = true;
      MakeGameList(midlet.game);
      running = false; //stop looping
      }
    } //commandAction()

  /** Screen Paint routine. */
  public synchronized void paint(Graphics g) {

    // Guards against painting before the constructor has built titleSprite and after Dispose
    // cleared it.
    if (readytopaint == true) {

      /** Let's paint the setup period composition. */
      try {
        titleSprite.paint(g);
        // main menu game selector
        g.setFont(Font.getDefaultFont());
        // The FPS box only shows once frames is nonzero, so nothing appears before the first
        // measured run.
        if ((midlet.frames != 0) && (midlet.showFPS)) {
          g.setColor(128, 192, 255);
          g.fillRect(8, 8, 70, 46);
          g.setColor(0, 0, 0);
          g.drawRect(8, 8, 70, 46);
          g.setColor(0, 0, 0);
          g.drawString(String.valueOf(midlet.frames) + " frms", 11, 11, Graphics.TOP | Graphics.LEFT);
          g.drawString(String.valueOf(midlet.time) + " ms", 11, 26, Graphics.TOP | Graphics.LEFT);
          g.drawString(String.valueOf(midlet.fps) + " fps", 11, 41, Graphics.TOP | Graphics.LEFT);
          }
        g.setColor(255, 255, 255);
        g.drawString(String.valueOf(midlet.game), 15, 148, Graphics.TOP | Graphics.HCENTER);
        // Reads the single character at index level, so CAVENAMES needs at least level + 1
        // characters or the catch below swallows the exception and the rest of the line is
        // skipped.
        g.drawString(midlet.CAVENAMES.substring(midlet.level, midlet.level + 1), 122, 148, Graphics.TOP | Graphics.HCENTER);
        g.drawString(midlet.GAMENAMES[midlet.game], 72, 148, Graphics.TOP | Graphics.HCENTER);
        } //try
      catch (Exception e) {
        System.out.println("titleLayer.paint(): " + e);
        } //catch
      } //if
    } //paint(Graphics)

  /** Accessor. */
  public int getReturnValue() {
    return 0;
    } //getReturnValue()

  protected void keyPressed(int keyCode)
  {
    idletime = System.currentTimeMillis();
    idlehide = false;

    //keyCode -> game level
    int ga = getGameAction(keyCode);
    if (ga == DOWN) {
      midlet.level--;
      // Levels run 0..19 and wrap both ways, matching the 20 entries MakeGameList writes and the
      // one-character slice of CAVENAMES read in paint.
      if (midlet.level < 0) midlet.level = 19; //wrap
      } //if
    else if (ga == UP) {
      midlet.level++;
      if (midlet.level >= 20) midlet.level = 0; //wrap
      } //else
    else if (ga == LEFT) {
      midlet.game--;
      // Games run 0..GAMES-1, the same bound handed to MakeRndGameList.
      if (midlet.game < 0) midlet.game = midlet.GAMES - 1; //wrap
      } //else
    else if (ga == RIGHT) {
      midlet.game++;
      if (midlet.game > midlet.GAMES - 1) midlet.game = 0; //wrap
      } //else

    // Key events do not wait for the loop; painting into the off-screen buffer here shows the new
    // selection at once.
    paint(buffer); //explicit repaint after switching level
    flushGraphics();
    } //keyPressed()

  /** CanvasThread kernel. */
  public void run() {

    /** Loop while running (main loop). ONLY ONE WHILE. VERY IMPORTANT. */
    while (running) {
      /** Give a bit of room since there's a lot of work to do. */
      Thread.yield();

      /** Do the graphics stuff here -> call the paint method. */
      paint(buffer);
      flushGraphics();
      } //while
    } //run()

  } // TitleScreen
