/*
 * Runs a Boulder Dash cave on a MIDP GameCanvas. A byte array Cave holds the game state, a
 * TiledLayer Land mirrors it as tiles, and a row of digit sprites shows gems, time and score. The
 * constructor loads the tile image through LoadBD and builds the layers. run() then loops: it
 * loads a level when taskLoadLevel is set, reveals the cave over 40 frames, calls StepCave once
 * per frame to move objects, and paints the LayerManager. Key and command callbacks only change
 * static flags and counters that the loop reads on its next pass, and run() stores elapsed time,
 * frames and frames per second in the midlet when it ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * ColorBD is a class for J2ME (MIDP2.0). 
 * It implements a Boulder Dash game, utilizing Color Graphics (Canvas).
 */
class ColorBD extends GameCanvas implements CommandListener, Runnable {

    private final static boolean DEBUG = false;

    private final static boolean LANDSCAPE = false;
        
    /**
     * Assigned by the constructor and read everywhere for the run mode, level list, quit and
     * timing results; Dispose sets it back to null.
     */
    public static MyGameBase midlet;       
    
    // Commands
    private Command exitCmd;
    private Command continueCmd;		
    private Command restartlevelCmd;	
    private Command nextlevelCmd;		
    private Command prevlevelCmd;		
    private Command titlescreenCmd;

    // status variables;
    private static boolean readyToPaint = false;

    /**
     * Set when the uncovering countdown reaches zero; the run loop then redraws every visible cell
     * from Cave through UpdatePlayfield and clears it.
     */
    private static boolean taskUpdatePlayfield;
    /**
     * Set by the constructor, the level commands, the star and pound keys, entering the open exit,
     * and fire after Rockford is gone or time is out; the run loop calls LoadLevel on its next
     * pass, before anything else.
     */
    private static boolean taskLoadLevel;

    /**
     * Drawing surface of the GameCanvas off-screen buffer; nothing drawn here is shown until
     * flushGraphics is called.
     */
    private static Graphics buffer;
    /**
     * Paints its layers in index order with index 0 on top, so the appending order in the
     * constructor decides what covers what.
     */
    private static LayerManager GraphicsManager; 
    /**
     * Playfield of 40 by 25 cells; only rows 0 to 21 are ever written, one per cave row from Cave
     * offset 80 on.
     */
    private static TiledLayer Land;

    /**
     * HUD digit sprites are copies of one character strip, so each shows a digit simply by setting
     * its frame to that digit.
     */
    private static Sprite gemsD1;
    private static Sprite gemsD2;
    private static Sprite gemsS;			
    private static Sprite gemsD3;
    private static Sprite gemsD4;
    private static Sprite timeS;
    private static Sprite timeT;
    private static Sprite timeH;
    private static Sprite sprP5;
    private static Sprite sprP4;
    private static Sprite sprP3;
    private static Sprite sprP2;
    private static Sprite sprP1;
    /**
     * Shown while at least one amoeba cell was counted in the last StepCave.
     */
    private static Sprite amoebaI;
    private static Sprite sprPaused;
    private static Sprite sprTime;		
    private static Sprite sprButton;		

    /**
     * Volatile because the key and command callbacks clear it on the UI thread while run reads it
     * on the game thread.
     */
    private static volatile boolean running;
    private static boolean paused;

    /**
     * rfMoving and rfLeft choose the Rockford walking animation in Animate; rfLeft changes only on
     * horizontal moves.
     */
    private static boolean rfMoving;
    private static boolean rfLeft;
    /**
     * Reset to 0 by every StepRockford or StepPreRockford call and raised once per frame in run,
     * so a value above 3 means no Rockford has been stepped for several frames.
     */
    private static int rfLastSeen;
    /**
     * Set when the entrance turns into Rockford; the cave clock in run only runs while it is true.
     */
    private static boolean rfBorn;

    /**
     * LevelNo runs 0 to 19 and LevelDiff 0 to 4; stepping past level 19 wraps to 0 and raises the
     * difficulty.
     */
    private static int LevelNo = 0;
    private static int LevelDiff = 0;

    /**
     * caveTimer counts down with the cave clock and raises the amoeba growth rate once it goes
     * below zero; caveWTimer does the same for the active magic wall.
     */
    public static int caveTimer;
    public static int caveWTimer;
    public static int caveGemVal;
    public static int caveXGemVal;
    public static int caveGems;

    /**
     * caveTime is the remaining time in cave seconds of 1.2 real seconds each; caveT keeps the
     * value from right after LoadLevel so key 3 can restore it.
     */
    public static int caveTime;
    public static int caveT;

    /**
     * True on levels 4, 9, 14 and 19, which use a 20 by 12 cell view and a shorter frame delay.
     */
    public static boolean Bonus;

    /**
     * A byte that wraps from 127 to -128; since -128 & 7 is 0 right after 127 & 7 is 7, the frame
     * sequence continues without a jump.
     */
    private static byte anim;
    /**
     * Negative animated-tile indices returned by TiledLayer.createAnimatedTile; every cell set to
     * one of them shows the same frame, so Animate changes all such cells with one call.
     */
    private static int AnimGem;
    private static int AnimFly;
    private static int AnimGhost;
    private static int AnimAmoeba;
    private static int AnimBrick;
    private static int AnimFlashBox;
    private static int AnimRockford;
    private static int AnimBlinds;

    /**
     * Tile numbers in the tile image, not Cave codes; for example the brick Cave code 0x42 is
     * drawn with tile 4 and the steel Cave code 4 with tile 2.
     */
    private final static int TileSteel = 0x02;
    private final static int TileDirt = 0x01;
    private final static int TileBrick = 0x04;
    private final static int TileStone = 49;
    private final static int TileSpace = 52;
    private final static int TileExp1 = 14;
    private final static int TileExp2 = 15;
    private final static int TileExp3 = 16;
    private final static int TileGExp1 = 10;
    private final static int TileGExp2 = 11;
    private final static int TileGExp3 = 12;
    private final static int TileGExp4 = 13;

    /**
     * Tile column and row where Rockford last moved or was placed, used for scrolling and by key
     * 3.
     */
    public static int posX;    
    public static int posY;

    /**
     * scrollCX and scrollCY are the current layer offset in pixels, scrollDX and scrollDY the
     * offset updateSprites moves them towards.
     */
    private static int scrollCX, scrollCY;
    private static int scrollDX, scrollDY;

    /**
     * JoyPos holds the last pressed direction as a Canvas game action, or -1 once it is released.
     */
    private static int JoyPos = -1;
    /**
     * JoyFire means one snap is pending, JoyFireDown that fire is still held, and JoyFireLock a
     * snap mode toggled by key 1.
     */
    private static boolean JoyFire = false;
    private static boolean JoyFireDown = false;
    private static boolean JoyFireLock = false;

    /**
     * Cave is 25 rows of 40 bytes with the playfield starting at offset 80, so tile (x, y) is
     * Cave[80 + 40*y + x]. Bits 3 to 5 hold the object class, bit 0 marks a stone or gem in
     * motion, bit 6 marks a surface other objects roll off, and bit 7 marks an object already
     * moved this step.
     */
    public static byte[] Cave;

    /**
     * amoebaCanGrow is rebuilt on each StepCave; the other amoeba flags, once set, stay set until
     * LoadLevel.
     */
    private static boolean amoebaCanGrow;
    private static boolean amoebaSuffocated;
    /**
     * 0 means the magic wall is dormant, 1 active and 2 expired.
     */
    private static byte wallState;
    private static int amoebaNum;
    private static boolean amoebaTooBig;
    private static int amoebaRate;
    /**
     * gemNum counts collected gems; gemEnough turns true when it equals caveGems and opens the
     * exit.
     */
    private static int gemNum;
    private static boolean gemEnough;

    private static int score;

    /**
     * Frames left in the reveal of a new cave; it counts from 40 down to -1 and stays there.
     */
    private static short uncovering;

    private static long timeStart;
    /**
     * Number of StepCave calls since LoadLevel; the entrance waits until it exceeds 15.
     */
    private static int step;
    /**
     * Tile coordinates of the cell StepCave is scanning, shared with every Step and Explode method
     * so they can update Land next to Cave.
     */
    private static int tileX;
    private static int tileY;

    /**
     * rndSeed feeds amoeba growth and boulder pushing; rndBuf is a 512-entry table read through
     * rndNext masked to 0 to 511 for the reveal.
     */
    private static int rndSeed = 1;
    private static int[] rndBuf; 
    private static int rndNext;

    private static boolean SPACE;
    private static boolean YIELD;
    private static boolean BIGTILES;

    /**
     * Width in pixels of one HUD character; it is only ever 10 here, so the HUD sprite x positions
     * are 10 times the character column.
     */
    private static int charx  = 10;
    /**
     * Tile edge in pixels, 16 with big tiles and 8 otherwise; all scrolling and view window sizes
     * scale with it.
     */
    private static int tiledim;

    public static LoadBD Level;
    private static String strInfo;

    /**
     * The order of setup matters: GraphicsManager must exist before any sprite is appended, and
     * the tile image must be read into Level before CreatePlayfield builds Land from
     * Level.imgData.
     */
    public ColorBD(MyGameBase midlet) {

        super(false);
        
        this.midlet = midlet;

        SPACE = MyGameBase.SPACE;
        YIELD = midlet.yield;
        BIGTILES = midlet.BIGtiles;
        if (BIGTILES)
            tiledim = 16;
        else
            tiledim = 8;

        setFullScreenMode(true);

        // Create and add the Commands
        continueCmd = new Command("continue", Command.BACK, 0);
        restartlevelCmd = new Command("restart level", Command.SCREEN, 1);
        nextlevelCmd = new Command("next level", Command.SCREEN, 2);
        prevlevelCmd = new Command("previous level", Command.SCREEN, 3);
        titlescreenCmd = new Command("title screen", Command.SCREEN, 4);
        exitCmd = new Command("exit", Command.EXIT, 10);
        addCommand(continueCmd);			
        addCommand(restartlevelCmd);
        addCommand(nextlevelCmd);
        addCommand(prevlevelCmd);
        addCommand(titlescreenCmd);
        addCommand(exitCmd);
        setCommandListener(this);

        buffer = getGraphics();

	GraphicsManager = new LayerManager();
	// 25 rows of 40 cells; every cell starts as dirt until a level is loaded.
	Cave = new byte[1000];
	for(int i = 0; i < 1000; i++)
	    Cave[i] = TileDirt;		// fill the cave with dirt
	posX = 0; 
	posY = 0;
	scrollCX = 0; 
	scrollCY = 0;
	scrollDX = 0; 
	scrollDY = 0;

	LevelNo = midlet.level;

        rndBuf = new int[512];
        // Must follow the allocation of rndBuf, which randomize fills.
        randomize();

        Level = new LoadBD(this);
        if (BIGTILES) {
            if (SPACE)
                Level.ReadImage("BD-space_16x16.png");
            else
                Level.ReadImage("BD-classic_16x16.png");
        } else {
            if (SPACE)
                Level.ReadImage("BD-space.png");
            else
                Level.ReadImage("BD-classic.png");
        }

	// create the playfield
	try {

            // Land is appended to the LayerManager first, so at this point it would paint above
            // every sprite added later.
            Land = CreatePlayfield();
                
            // create Gem's Sprite
            if (charx == 10) {
                gemsD1 = AddAnimatedSprite("charset_10x18yel.png", 10, 18);
            } else {
                gemsD1 = AddAnimatedSprite("charset.png", 5, 7);
            }
            // Each copy shares the character image but keeps its own frame and position.
            gemsD2 = AddCopySprite(gemsD1);
            gemsS = AddCopySprite(gemsD1);
            gemsD3 = AddCopySprite(gemsD1);
            gemsD4 = AddCopySprite(gemsD1);
            timeS = AddCopySprite(gemsD1);
            timeT = AddCopySprite(gemsD1);
            timeH = AddCopySprite(gemsD1);
            sprP1 = AddCopySprite(gemsD1);
            sprP2 = AddCopySprite(gemsD1);
            sprP3 = AddCopySprite(gemsD1);
            sprP4 = AddCopySprite(gemsD1);
            sprP5 = AddCopySprite(gemsD1);

	    amoebaI = AddAnimatedSprite("amoeba.png", 6, 6);

            // fix Gem's position
            gemsD1.setPosition(0, 0);
            gemsD2.setPosition(charx * 1, 0);
            gemsS.setPosition(charx * 2, 0);

            gemsD3.setPosition(charx * 3, 0);
            gemsD4.setPosition(charx * 4, 0);

            // fix Time's position
            timeH.setPosition(charx * 7, 0);
            timeT.setPosition(charx * 8, 0);
            timeS.setPosition(charx * 9, 0);

            // fix amoeba indicator's position
            amoebaI.setPosition(charx * 10, 3);
            amoebaI.setVisible(false);

            // fix Player's position
            sprP5.setPosition(charx * 12, 0);
            sprP4.setPosition(charx * 13, 0);
            sprP3.setPosition(charx * 14, 0);
            sprP2.setPosition(charx * 15, 0);
            sprP1.setPosition(charx * 16, 0);

            // fixed frame of the sprite between the gem counters
            gemsS.setFrame(10);

	    // The paused and out-of-time banners are created centred on the screen and then taken out
	    // of the LayerManager, so run paints them itself on top of the frame only when needed.
	    sprPaused = AddAnimatedSprite("paused2.png", 70, 30);
	    sprPaused.setVisible(false);
	    sprPaused.setPosition(
                    (getWidth() - sprPaused.getWidth()) / 2,
                    (getHeight() - sprPaused.getHeight()) / 2);
            
            GraphicsManager.remove(sprPaused);

            sprTime = AddAnimatedSprite("time.png", 70, 30);
	    sprTime.setVisible(true);
	    sprTime.setPosition(
                    (getWidth() - sprTime.getWidth()) / 2,
                    (getHeight() - sprTime.getHeight()) / 2);
            
            GraphicsManager.remove(sprTime);
	    
            sprButton = AddAnimatedSprite("button.png", 6, 6);
	    sprButton.setVisible(false);
	    sprButton.setPosition(charx * 5, 3);

            // Moving Land to the end of the layer list puts it underneath all HUD sprites.
            GraphicsManager.remove(Land);
            GraphicsManager.append(Land);
            
        } catch (Exception e) {
		System.out.println("ColorBD.Init: " + e);
	}

        anim = 0;

	try {
                // Some platforms reject this priority; the exception is swallowed so construction
                // goes on.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (IllegalArgumentException e) {
        }

	buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

	readyToPaint = true;

	taskUpdatePlayfield = false;
	// The first pass of run loads the starting level.
	taskLoadLevel = true;
} 

    /**
     * All game state is static, so this drops the references so they can be collected; any later
     * use needs the constructor to run again.
     */
    public void Dispose() {
	readyToPaint = false;

	GraphicsManager = null;
	buffer = null;

	Cave = null;
	Land = null;

	gemsD1 = null;
	gemsD2 = null;

	gemsS = null;			
	gemsD3 = null;
	gemsD4 = null;

	timeH = null;
	timeT = null;
	timeS = null;

        amoebaI = null;

	sprP1 = null;
	sprP2 = null;
	sprP3 = null;
	sprP4 = null;
	sprP5 = null;

	sprPaused = null;
	sprTime = null;
	
	continueCmd = null;
	restartlevelCmd = null;
	nextlevelCmd = null;
	prevlevelCmd = null;
	titlescreenCmd = null;
	exitCmd = null;
	
	strInfo = null;

        midlet = null;
        Level = null;

        rndBuf = null;
    }

    // implement commandAction() from CommandListener
    public void commandAction(Command c, Displayable s) {

        if (c == exitCmd) {
            midlet.quit();
            return;
        } 
        else if (c == restartlevelCmd) {
            taskLoadLevel = true;
        } 
        else if (c == nextlevelCmd) {
            LevelNo++;
            if (LevelNo > 19) {
                LevelNo = 0;
                LevelDiff++;
                if (LevelDiff > 4)
                    LevelDiff = 0;
            }
            taskLoadLevel = true;
        } 
        else if (c == prevlevelCmd) {
            LevelNo--;
            if (LevelNo < 0) {
                LevelNo = 19;
                LevelDiff--;
                if (LevelDiff < 0)
                    LevelDiff = 0;
            }
            taskLoadLevel = true;
        } 
        else if (c == titlescreenCmd) {
            running = false;
        } 
    }

    /**
     * Loads an image from /res_bd/, cuts it into frames of the given size and appends the sprite
     * to the LayerManager. On failure it logs and returns null, so the next call on that sprite in
     * the constructor throws and ends the setup in its catch.
     */
    private Sprite AddAnimatedSprite(String ImageFile, int FrameWidth, int FrameHeight) {
	try {
		Image SpriteImage = Image.createImage("/res_bd/" + ImageFile);
		Sprite sprite = new Sprite(SpriteImage, FrameWidth, FrameHeight);
		sprite.setVisible(true);
		GraphicsManager.append(sprite);
		return sprite;
	} catch (Exception e) {
		System.out.println("AddAnimatedSprite(): " + e);
	}
	return null;
    }
    
    private Sprite AddCopySprite(Sprite spr) {
	try {
		Sprite sprite = new Sprite(spr);
		sprite.setVisible(true);
		GraphicsManager.append(sprite);
		return sprite;
	} catch (Exception e) {
		System.out.println("AddCopySprite(): " + e);
	}
	return null;
    }

    /**
     * Builds the tile image from the bytes held in Level, so LoadBD must have read the image, and
     * for a level its palette, before this call.
     */
    private static TiledLayer memAddTL(int x, int y, int MapWidth, int MapHeight, int TileWidth, int TileHeight) {	// use byte buffer for imgData
	try {
		Image TiledLayerImage = Image.createImage(Level.imgData, 0, Level.imgLength);
		TiledLayer NewTiledLayer = new TiledLayer(MapWidth, MapHeight, TiledLayerImage, TileWidth, TileHeight);
		NewTiledLayer.setPosition(x, y);
		GraphicsManager.append(NewTiledLayer);
		return NewTiledLayer;
	} catch (Exception e) {
		System.out.println("memAddTL(): " + e);
	}
	return null;
    }

    /**
     * The old layer is removed first so the manager holds only one playfield; the new one is
     * appended at the end and so stays behind the sprites. TileWidth and TileHeight only appear in
     * the log message; the layer size comes from tiledim.
     */
    private static void memChangeTL(int TileWidth, int TileHeight) { // use byte buffer for imgData
	try {
		GraphicsManager.remove(Land);
		Land = CreatePlayfield();
	} catch (Exception e) {
		System.out.println("memChangeTL(): " + e + TileWidth + TileHeight);
	}
    }

    /**
     * Creates the animated tiles with their first frame numbers, then fills the whole layer with
     * steel until a cave is drawn over it.
     */
    private static TiledLayer CreatePlayfield() {
	TiledLayer TLayer = memAddTL(0, 0, 40, 25, tiledim, tiledim);
	AnimGem = TLayer.createAnimatedTile(17);
	AnimFly = TLayer.createAnimatedTile(25);
	AnimGhost = TLayer.createAnimatedTile(33);
	AnimAmoeba = TLayer.createAnimatedTile(41);
	AnimBrick = TLayer.createAnimatedTile(5);
	AnimFlashBox = TLayer.createAnimatedTile(1);
	AnimRockford = TLayer.createAnimatedTile(50);
	AnimBlinds = TLayer.createAnimatedTile(57);
	TLayer.fillCells(0, 0, 40, 25, TileSteel);	// fill the cave with Steel
	return TLayer;
    }

    /**
     * Rebuilds Land with the new level palette, resets all per-cave state and HUD digits, and
     * starts the reveal; it always returns true.
     */
    private boolean LoadLevel() {

	int l = LevelNo;
	int d = LevelDiff;

	// clear background			
	buffer.setColor(0x000000);
	buffer.fillRect(0, 0, getWidth(), getHeight());		
	flushGraphics();

	// Stops painting while Land is being replaced.
	readyToPaint = false;
	Level.LoadLevel(MyGameBase.GAMEFILES[midlet.GameList[l]], l, d);
	Level.SetImagePalette(l);
	// Must run after SetImagePalette so the new tiles use this level's colours.
	memChangeTL(tiledim, tiledim);
	
	amoebaCanGrow = true;
	amoebaSuffocated = false;
	amoebaTooBig = false;
	amoebaNum = 0;
	amoebaRate = 4;
	gemEnough = false;
	gemNum = 0;
	wallState = 0;
	rfMoving = false;
	rfLeft = false;
	rfLastSeen = 0;
	rfBorn = false;
	caveT = caveTime;

	// The middle part is the single character of CAVENAMES at position l, and the last number is
	// the difficulty counted from 1.
	strInfo = "Cave " + midlet.GameList[l] + "/" + MyGameBase.CAVENAMES.substring(l, l+1) + "/" + (d+1);

	// The HUD shows two digits of required gems, so for example 112 becomes 12, with frames 1 and
	// 2.
	while(caveGems > 99)
		caveGems = caveGems - 100;

	if (l == 4 || l == 9 || l == 14 || l == 19)
		Bonus = true;
	else
		Bonus = false;

	gemsD1.setFrame(0);
	gemsD2.setFrame(0);
	gemsD3.setFrame(caveGems/10);
	gemsD4.setFrame(caveGems%10);

	// For caveTime 150 the hundreds, tens and units frames are 1, 5 and 0.
	timeH.setFrame(caveTime/100%10);	
	timeT.setFrame(caveTime/10%10);
	timeS.setFrame(caveTime%10);

	// Splits the score into five digits from the right; 1234 shows 0, 1, 2, 3, 4 from sprP5 to
	// sprP1.
	int s = score;
	sprP1.setFrame(s%10);
	sprP2.setFrame((s/=10)%10);
	sprP3.setFrame((s/=10)%10);
	sprP4.setFrame((s/=10)%10);
	sprP5.setFrame((s/=10)%10);

	amoebaI.setVisible(false);

	// cover the playfield with blinking tiles until it is uncovered
	Land.fillCells(0, 0, 40, 22, AnimBlinds);

	// 40 frames of reveal, each uncovering two random cells per row.
	uncovering = 40;
	
	step = 0;
	
	paused = false;
	sprPaused.setVisible(false);

	readyToPaint = true;
	taskLoadLevel = false;
	
	JoyFire = false;
	JoyFireDown = false;
	JoyFireLock = false;
	
        // The view window clips painting to the cave size in pixels, which is smaller on bonus
        // levels.
        if (Bonus) 
            GraphicsManager.setViewWindow(0, 0, tiledim*20, tiledim*12);
        else
            GraphicsManager.setViewWindow(0, 0, tiledim*40, tiledim*22);
	
	return true;
    }

    /**
     * Seeds from the clock with trailing zero bits shifted out, so the seed is odd, then fills
     * rndBuf from a multiply-and-shift generator. Each entry is masked to be non-negative so that
     * % 40 in the reveal gives a column from 0 to 39, and the last value carries on as rndSeed.
     */
    private static void randomize() {
	long ctm = System.currentTimeMillis();
        while((ctm & 1) == 0) ctm = ctm >> 1;
        int s = (int)ctm;
	for (int i = 0; i < 512; i++) {
            s = (int)((22695477L * s + 1L) >> 16);
            rndBuf[i] = s & 0x7fffffff;
        }
        rndSeed = s;
	rndNext = 0;
    }

    /**
     * Turns the 3 by 3 block around c into an empty-space explosion, leaving steel (code 4) alone.
     * tileX and tileY must be c's tile. Cells already scanned get 0x21 and their tile at once; the
     * four cells the scan has not reached get 0x20, which StepExplode raises to 0x21 when it gets
     * there, so the whole block is at 0x21 after this step.
     */
    private static void ExplodeSpace(int c) {
        byte[] Cave = ColorBD.Cave;
        if (Cave[c-41] != 4) { Cave[c-41] = 0x21; Land.setCell(tileX-1, tileY-1, TileExp2); }
        if (Cave[c-40] != 4) { Cave[c-40] = 0x21; Land.setCell(tileX, tileY-1, TileExp2); }
        if (Cave[c-39] != 4) { Cave[c-39] = 0x21; Land.setCell(tileX+1, tileY-1, TileExp2); }
        if (Cave[c-1] != 4) { Cave[c-1] = 0x21; Land.setCell(tileX-1, tileY, TileExp2); }
        if (Cave[c] != 4) { Cave[c] = 0x21; Land.setCell(tileX, tileY, TileExp2); }
        // cells not yet scanned in this step are drawn when they advance
        if (Cave[c+1] != 4) Cave[c+1] = 0x20;
        if (Cave[c+39] != 4) Cave[c+39] = 0x20;
        if (Cave[c+40] != 4) Cave[c+40] = 0x20;
        if (Cave[c+41] != 4) Cave[c+41] = 0x20;
    }

    /**
     * Called with c one row below the scanning cell and tileY raised to match; only c-41 and c-40
     * lie in cells already scanned, and c-39 is right of the scanning cell, so it gets 0x20 like
     * the rest.
     */
    private static void ExplodeSpaceF(int c) {
        byte[] Cave = ColorBD.Cave;
        if (Cave[c-41] != 4) { Cave[c-41] = 0x21; Land.setCell(tileX-1, tileY-1, TileExp2); }
        if (Cave[c-40] != 4) { Cave[c-40] = 0x21; Land.setCell(tileX, tileY-1, TileExp2); }
        if (Cave[c-39] != 4) Cave[c-39] = 0x20;
        if (Cave[c-1] != 4) Cave[c-1] = 0x20;
        if (Cave[c] != 4) Cave[c] = 0x20;
        if (Cave[c+1] != 4) Cave[c+1] = 0x20;
        if (Cave[c+39] != 4) Cave[c+39] = 0x20;
        if (Cave[c+40] != 4) Cave[c+40] = 0x20;
        if (Cave[c+41] != 4) Cave[c+41] = 0x20;
    }

    /**
     * Same pattern as ExplodeSpace with the 0x28 and 0x29 codes, so the block ends as gems instead
     * of empty space.
     */
    private static void ExplodeGem(int c) {
        byte[] Cave = ColorBD.Cave;
        if (Cave[c-41] != 4) { Cave[c-41] = 0x29; Land.setCell(tileX-1, tileY-1, TileGExp1); }
        if (Cave[c-40] != 4) { Cave[c-40] = 0x29; Land.setCell(tileX, tileY-1, TileGExp1); }
        if (Cave[c-39] != 4) { Cave[c-39] = 0x29; Land.setCell(tileX+1, tileY-1, TileGExp1); }
        if (Cave[c-1] != 4) { Cave[c-1] = 0x29; Land.setCell(tileX-1, tileY, TileGExp1); }
        if (Cave[c] != 4) { Cave[c] = 0x29; Land.setCell(tileX, tileY, TileGExp1); }
        if (Cave[c+1] != 4) Cave[c+1] = 0x28;
        if (Cave[c+39] != 4) Cave[c+39] = 0x28;
        if (Cave[c+40] != 4) Cave[c+40] = 0x28;
        if (Cave[c+41] != 4) Cave[c+41] = 0x28;
    }

    private static void ExplodeGemF(int c) {
        byte[] Cave = ColorBD.Cave;
        if (Cave[c-41] != 4) { Cave[c-41] = 0x29; Land.setCell(tileX-1, tileY-1, TileGExp1); }
        if (Cave[c-40] != 4) { Cave[c-40] = 0x29; Land.setCell(tileX, tileY-1, TileGExp1); }
        if (Cave[c-39] != 4) Cave[c-39] = 0x28;
        if (Cave[c-1] != 4) Cave[c-1] = 0x28;
        if (Cave[c] != 4) Cave[c] = 0x28;
        if (Cave[c+1] != 4) Cave[c+1] = 0x28;
        if (Cave[c+39] != 4) Cave[c+39] = 0x28;
        if (Cave[c+40] != 4) Cave[c+40] = 0x28;
        if (Cave[c+41] != 4) Cave[c+41] = 0x28;
    }

    /**
     * A resting stone has bit 0 clear and a falling one bit 0 set. For example a resting 0x58 over
     * empty space writes 0x99 one row down; the scan reaches that cell later, clears bit 7 and
     * leaves 0x19, which keeps falling next step.
     */
    private static void StepStone(int c, int obj) {
        byte[] Cave = ColorBD.Cave;
        int u;
        if ((obj & 1) == 0) {
            // slow mode
            if ((u = Cave[c+40]) == 0) {
                Cave[c+40] = (byte)0x99;
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Land.setCell(tileX, tileY+1, TileStone);
            } else if ((u & 64) != 0) {
                if (Cave[c-1] == 0 && Cave[c+40-1] == 0) {
                    Cave[c-1] = 0x19;
                    Cave[c] = 0;
                    Land.setCell(tileX, tileY, TileSpace);
                    Land.setCell(tileX-1, tileY, TileStone);
                } else
                    if (Cave[c+1] == 0 && Cave[c+40+1] == 0) {
                        Cave[c+1] = (byte)0x99;
                        Cave[c] = 0;
                        Land.setCell(tileX, tileY, TileSpace);
                        Land.setCell(tileX+1, tileY, TileStone);
                    }
            }
        } else {
            // fast mode
            if ((u = Cave[c+40]) == 0) {
                Cave[c+40] = (byte)0x99;
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Land.setCell(tileX, tileY+1, TileStone);
            } else {
                // The first object to hit a brick of value 3 starts the magic wall and stops
                // amoeba growth. While the wall is active, the stone comes out two rows down as a
                // gem, but only if that cell is empty; otherwise it is lost. Once its time is up
                // (wallState 2), the wall is plain brick that the stone lands on.
                if (u == 3 && wallState != 2) {
                    if (wallState == 0) {
                        wallState = 1;	// magic wall has activated!
                        amoebaSuffocated = true;
                    }
                    if (wallState == 1) {
                        if (Cave[c+2*40] == 0) {
                            Cave[c+2*40] = (byte)0xb1;
                            Land.setCell(tileX, tileY+2, AnimGem);
                        }
                    }
                    Land.setCell(tileX, tileY, TileSpace);
                    Cave[c] = 0;
                } else
                    if ((u & 64) != 0) {
                        if (Cave[c-1] == 0 && Cave[c+40-1] == 0) {
                            Cave[c-1] = 0x19;
                            Cave[c] = 0;
                            Land.setCell(tileX, tileY, TileSpace);
                            Land.setCell(tileX-1, tileY, TileStone);
                        } else
                            if (Cave[c+1] == 0 && Cave[c+40+1] == 0) {
                                Cave[c+1] = (byte)0x99;
                                Cave[c] = 0;
                                Land.setCell(tileX, tileY, TileSpace);
                                Land.setCell(tileX+1, tileY, TileStone);
                            } else
                                Cave[c] = 0x58;
                    } else
                        if ((u & 56) == 8 || u == 63) {
                            // Explode methods draw around tileX and tileY, so the row is moved to
                            // the target for the call and set back afterwards.
                            tileY++;
                            if ((u & 60) == 12)
                                ExplodeGemF(c+40);
                            else
                                ExplodeSpaceF(c+40);
                            tileY--;
                        } else
                            Cave[c] = 0x58;
            }
        }
    }

    /**
     * Same rules as StepStone with gem codes 0x31, 0xb1 and resting 0x70, except that a falling
     * gem through the active magic wall comes out as a stone.
     */
    private static void StepGem(int c, int obj) {
        byte[] Cave = ColorBD.Cave;
        int u;
        if ((obj & 1) == 0) {
            // slow mode
            if ((u = Cave[c+40]) == 0) {
                Cave[c+40] = (byte)0xb1;
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Land.setCell(tileX, tileY+1, AnimGem);
            }
            else if ((u & 64) != 0) {
                if (Cave[c-1] == 0 && Cave[c+40-1] == 0) {
                    Cave[c-1] = 0x31;
                    Cave[c] = 0;
                    Land.setCell(tileX, tileY, TileSpace);
                    Land.setCell(tileX-1, tileY, AnimGem);
                } else
                    if (Cave[c+1] == 0 && Cave[c+40+1] == 0) {
                        Cave[c+1] = (byte)0xb1;
                        Cave[c] = 0;
                        Land.setCell(tileX, tileY, TileSpace);
                        Land.setCell(tileX+1, tileY, AnimGem);
                    }
            }
        } else {
            // fast mode
            if ((u = Cave[c+40]) == 0) {
                Cave[c+40] = (byte)0xb1;
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Land.setCell(tileX, tileY+1, AnimGem);
            } else
                if (u == 3 && wallState != 2) {
                    if (wallState == 0) {
                        wallState = 1;	// magic wall has activated!
                        amoebaSuffocated = true;
                    }
                    if (wallState == 1) {
                        if (Cave[c+2*40] == 0) {
                            Cave[c+2*40] = (byte)0x99;
                            Land.setCell(tileX, tileY+2, TileStone);
                        }
                    }
                    Land.setCell(tileX, tileY, TileSpace);
                    Cave[c] = 0;
                } else
                    if ((u & 64) != 0) {
                        if (Cave[c-1] == 0 && Cave[c+40-1] == 0) {
                            Cave[c-1] = 0x31;
                            Cave[c] = 0;
                            Land.setCell(tileX, tileY, TileSpace);
                            Land.setCell(tileX-1, tileY, AnimGem);
                        } else
                            if (Cave[c+1] == 0 && Cave[c+40+1] == 0) {
                                Cave[c+1] = (byte)0xb1;
                                Cave[c] = 0;
                                Land.setCell(tileX, tileY, TileSpace);
                                Land.setCell(tileX+1, tileY, AnimGem);
                            } else
                                Cave[c] = 0x70;
                    } else
                        if ((u & 56) == 8 || u == 63) {
                            tileY++;
                            if ((u & 60) == 12)
                                ExplodeGemF(c+40);
                            else
                                ExplodeSpaceF(c+40);
                            tileY--;
                        } else
                            Cave[c] = 0x70;
        }
    }

    /**
     * Offsets for direction codes 0 left, 1 up, 2 right and 3 down; adding 1 to a code turns
     * clockwise and adding 3 turns anticlockwise.
     */
    static int[] dirs = {-1, -40, 1, 40};

    // true if an amoeba or Rockford touches the fly
    private static boolean CheckFly(int c) {
        byte[] Cave = ColorBD.Cave;
        byte obj2 = Cave[c - 40];
        if (obj2 == 16 || obj2 == 63) return true;
        obj2 = Cave[c - 1];
        if (obj2 == 16 || obj2 == 63) return true;
        obj2 = Cave[c + 1];
        if (obj2 == 16 || obj2 == 63) return true;
        obj2 = Cave[c + 40];
        if (obj2 == 16 || obj2 == 63) return true;
        return false;
    }

    /**
     * A firefly (code 8 plus direction) first tries to turn anticlockwise, then to go straight,
     * and otherwise turns clockwise where it stands. For example one heading right (dir 2) tries
     * up (dir 1) first, then right.
     */
    private static void StepFireFly(int c, int obj) {
        if (CheckFly(c)) {
            ExplodeSpace(c);
            return;
        }
        byte[] Cave = ColorBD.Cave;

        int dir1 = obj & 3;
        int dir2 = (dir1+3) & 3;
        int cnp = c + dirs[dir2];
        if (Cave[cnp] == 0) {
            Cave[c] = 0;
            Land.setCell(tileX, tileY, TileSpace);
            // ((dir2 & 2) << 6) is 128 for right and down, setting the moved flag on cells the
            // scan has not reached yet, so the fly moves only once per step.
            Cave[cnp] = (byte)(8 + dir2 + ((dir2 & 2) << 6));
            switch (dir2) {
                case 0: Land.setCell(tileX-1, tileY, AnimGhost); break;	// left
                case 1: Land.setCell(tileX, tileY-1, AnimGhost); break;	// up
                case 2: Land.setCell(tileX+1, tileY, AnimGhost); break;	// right
                case 3: Land.setCell(tileX, tileY+1, AnimGhost); break;	// down
            }
        } else
            if (Cave[cnp = c + dirs[dir1]] == 0) {
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Cave[cnp] = (byte)(8 + dir1 + ((dir1 & 2) << 6));
                switch (dir1) {
                    case 0: Land.setCell(tileX-1, tileY, AnimGhost); break;	// left
                    case 1: Land.setCell(tileX, tileY-1, AnimGhost); break;	// up
                    case 2: Land.setCell(tileX+1, tileY, AnimGhost); break;	// right
                    case 3: Land.setCell(tileX, tileY+1, AnimGhost); break;	// down
                }
            } else {
                int dir3 = (dir1+1) & 3;
                // The turned fly stays in a cell already scanned, so it needs no moved flag.
                Cave[c] = (byte)(8 + dir3);	// turn in place
            }
    }

    /**
     * Mirror of StepFireFly for butterflies (code 12 plus direction): it tries a clockwise turn
     * first and turns anticlockwise in place, and being touched leaves gems.
     */
    private static void StepButterFly(int c, int obj) {
        if (CheckFly(c)) {
            ExplodeGem(c);
            return;
        }
        byte[] Cave = ColorBD.Cave;

        int dir1 = obj & 3;
        int dir2 = (dir1+1) & 3;
        int cnp = c + dirs[dir2];
        if (Cave[cnp] == 0) {
            Cave[c] = 0;
            Land.setCell(tileX, tileY, TileSpace);
            Cave[cnp] = (byte)(12 + dir2 + ((dir2 & 2) << 6));
            switch (dir2) {
                case 0: Land.setCell(tileX-1, tileY, AnimFly); break;	// left
                case 1: Land.setCell(tileX, tileY-1, AnimFly); break;	// up
                case 2: Land.setCell(tileX+1, tileY, AnimFly); break;	// right
                case 3: Land.setCell(tileX, tileY+1, AnimFly); break;	// down
            }
        } else
            if (Cave[cnp = c + dirs[dir1]] == 0) {
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace);
                Cave[cnp] = (byte)(12 + dir1 + ((dir1 & 2) << 6));
                switch (dir1) {
                    case 0: Land.setCell(tileX-1, tileY, AnimFly); break;	// left
                    case 1: Land.setCell(tileX, tileY-1, AnimFly); break;	// up
                    case 2: Land.setCell(tileX+1, tileY, AnimFly); break;	// right
                    case 3: Land.setCell(tileX, tileY+1, AnimFly); break;	// down
                }
            } else {
                int dir3 = (dir1+3) & 3;
                Cave[c] = (byte)(12 + dir3);	// turn in place
            }
    }

    /**
     * Counts itself in amoebaNum for the size check in StepCave. A too large amoeba becomes stones
     * and a suffocated one becomes gems, one cell per call. Otherwise it records whether it still
     * has room and may grow into one random neighbour.
     */
    private static void StepAmoeba(int c) {
        byte[] Cave = ColorBD.Cave;
        int rnd;
        amoebaNum++;
        if (amoebaTooBig) {
            Cave[c] = 0x58;
            Land.setCell(tileX, tileY, TileStone);
        } else if (amoebaSuffocated) {
            Cave[c] = 0x70;
            Land.setCell(tileX, tileY, AnimGem);
        } else {
            // (x & 0xfe) == 0 matches both empty space (0) and dirt (1), the only cells an amoeba
            // can spread into.
            if (!amoebaCanGrow)
                if ((Cave[c-40] & 0xfe) == 0 || (Cave[c+40] & 0xfe) == 0 || 
                        (Cave[c-1] & 0xfe) == 0 || (Cave[c+1] & 0xfe) == 0)
                    amoebaCanGrow = true;
            // With amoebaRate 4, (rnd & 127) < 4 passes about once in 32 calls; after caveTimer
            // runs out the rate is 32, about once in 4.
            rnd = rndSeed = (20021*rndSeed+1) >> 8;
            if ((rnd & 127) < amoebaRate) {
                rnd = rndSeed = (20021*rndSeed+1) >> 8;
                switch (rnd & 3) {
                    case 0: if ((Cave[c-40] & 0xfe) == 0) { Cave[c-40] = 0x10; Land.setCell(tileX, tileY-1, AnimAmoeba); } break;
                    // Growth down or right sets the moved flag (0x90) so the new cell does not
                    // grow again in this step.
                    case 1: if ((Cave[c+40] & 0xfe) == 0) { Cave[c+40] = (byte)0x90; Land.setCell(tileX, tileY+1, AnimAmoeba); } break;
                    case 2: if ((Cave[c-1] & 0xfe) == 0) { Cave[c-1] = 0x10; Land.setCell(tileX-1, tileY, AnimAmoeba); } break;
                    case 3: if ((Cave[c+1] & 0xfe) == 0) { Cave[c+1] = (byte)0x90; Land.setCell(tileX+1, tileY, AnimAmoeba); } break;
                }
            }
        }
    }

    /**
     * Bit 3 tells a gem explosion from a space explosion. Each step raises the code by one and
     * draws the next frame; a space explosion runs 0x21, 0x22, 0x23, 0x24 and then becomes empty,
     * and a gem explosion runs 0x29 to 0x2c and then becomes a resting gem.
     */
    private static void StepExplode(int c, int obj) {
        if ((obj & 8) == 0) {
            if (obj == 0x24) {
                Cave[c] = 0;	// disappear
                Land.setCell(tileX, tileY, TileSpace);
                return;
            }
            Cave[c] = (byte)++obj;
            if (obj == 33) Land.setCell(tileX, tileY, TileExp2); else
                if (obj == 34) Land.setCell(tileX, tileY, TileExp3); else
                    if (obj == 35) Land.setCell(tileX, tileY, TileExp2); else
                        if (obj == 36) Land.setCell(tileX, tileY, TileExp1);
        } else {
            if (obj == 0x2c) {
                Cave[c] = 0x70;
                Land.setCell(tileX, tileY, AnimGem);
                return;
            }
            Cave[c] = (byte)++obj;
            if (obj == 41) Land.setCell(tileX, tileY, TileGExp1); else
                if (obj == 42) Land.setCell(tileX, tileY, TileGExp2); else
                    if (obj == 43) Land.setCell(tileX, tileY, TileGExp3); else
                        if (obj == 44) Land.setCell(tileX, tileY, TileGExp4);
        }
    }

    /**
     * The entrance 0x38 waits until step exceeds 15, then runs through 0x39, 0x3a and 0x3b, one
     * per step, before becoming Rockford 0x3f. Setting rfBorn starts the cave clock.
     */
    private static void StepPreRockford(int c, int obj) {
        rfLastSeen = 0;
        if (obj == 0x38) {
            if (step > 15) {
                Cave[c] = 0x39;
                Land.setCell(tileX, tileY, TileExp1);
            }
        } else
            if (obj == 0x39) {
                Cave[c] = 0x3a;
                Land.setCell(tileX, tileY, TileExp2);
            } else
                if (obj == 0x3a) {
                    Cave[c] = 0x3b;
                    Land.setCell(tileX, tileY, TileExp3);
                } else
                    if (obj == 0x3b) {
                        Cave[c] = 0x3f;
                        Land.setCell(tileX, tileY, AnimRockford);
                        rfBorn = true;
                    }
    }

    /**
     * Turns the closed exit 0x3d into the flashing open exit 5 once enough gems are collected.
     */
    private static void StepPreOutbox(int c) {
        if (gemEnough) {
            Cave[c] = 5;
            Land.setCell(tileX, tileY, AnimFlashBox);
        }
    }

    /**
     * Moves Rockford in the held direction. Right and down pass 0xbf, the Rockford code with the
     * moved flag, because the target cell is scanned later in this step.
     */
    private static void StepRockford(int c) {
        rfLastSeen = 0;
        if (JoyPos == Canvas.LEFT) {
            rfMoving = true;
            rfLeft = true;
            MoveRockford(c, c-1, 0x3f, tileX-1, tileY);
        } else
            if (JoyPos == Canvas.RIGHT) {
                rfMoving = true;
                rfLeft = false;
                MoveRockford(c, c+1, 0xbf, tileX+1, tileY);
            } else
                if (JoyPos == Canvas.UP) {
                    rfMoving = true;
                    MoveRockford(c, c-40, 0x3f, tileX, tileY-1);
                } else
                    if (JoyPos == Canvas.DOWN) {
                        rfMoving = true;
                        MoveRockford(c, c+40, 0xbf, tileX, tileY+1);
                    } else {
                        rfMoving = false;
                    }
    }

    /**
     * If the target can be entered, Rockford walks into it, unless fire is held or locked. In that
     * case he clears the target and stays put.
     */
    private static void MoveRockford(int c, int cnp, int rf, int npx, int npy) {
        if (TryEnter(cnp, npx, npy)) {
            if (!(JoyFire || JoyFireLock)) {
                Cave[c] = 0;
                Land.setCell(tileX, tileY, TileSpace); 
                Cave[cnp] = (byte)rf;
                Land.setCell(npx, npy, AnimRockford);
                posX = npx;
                posY = npy;
            } else {
                // snap: take the target without moving
                Cave[cnp] = 0;
                Land.setCell(npx, npy, TileSpace); 
                // Only the pending snap is used up here; a locked snap continues until key 1 or
                // fire is pressed again.
                JoyFire = false;
            }
        }
    }

    /**
     * Decides whether Rockford may enter cell cnp and does its side effects. Only a resting stone
     * (0x58, or 0xd8 with the flag) can be pushed, only sideways and only into empty space. Only a
     * resting gem is collected; falling stones, gems and anything else block.
     */
    private static boolean TryEnter(int cnp, int npx, int npy) {
        switch (Cave[cnp]) {
            case (byte)0xd8:
            case 0x58:
                if (JoyPos == Canvas.LEFT) {
                    if (Cave[cnp-1] == 0)
                        return PushBoulder(cnp-1, 0x58, npx-1, npy);
                } else if (JoyPos == Canvas.RIGHT && Cave[cnp+1] == 0) {
                    return PushBoulder(cnp+1, 0xd8, npx+1, npy);
                }
                return false;
            case (byte)0xf0:
            case 0x70:
                PickupGem();
                return true;
            case 0:
                return true;
            case 1:
                return true;
            case 5:
                // The guard stops a second level advance if the exit is entered again before the
                // loop has loaded the next level.
                if (!taskLoadLevel) {
                    LevelNo++;
                    if (LevelNo > 19) {
                        LevelNo = 0;
                        LevelDiff++;
                        if (LevelDiff > 4) {
                            LevelDiff = 0;
                        }
                    }

                    // Time left is added to the score, so 42 seconds left gives 42 points.
                    if (caveTime > 0) score += caveTime;
                    taskLoadLevel = true;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The push succeeds in one call out of eight on average, by (rnd & 7) == 0. The boulder is
     * written to its new cell here; the old cell is then taken over by Rockford, or cleared by a
     * snap, in MoveRockford.
     */
    private static boolean PushBoulder(int cnp, int s, int npx, int npy) {
        int rnd = rndSeed = (20021*rndSeed+1) >> 8;
        if ((rnd & 7) == 0) {
            Cave[cnp] = (byte)s;
            Land.setCell(npx, npy, TileStone);
            return true;
        }
        return false;
    }

    private static void PickupGem() {
        // The gem count shows two digits, so 12 gems sets gemsD2 to 2 and gemsD1 to 1.
        int g = ++gemNum;
        gemsD2.setFrame(g%10);
        g = g/10;
        gemsD1.setFrame(g%10);
        int s;
        // Gems after the required number are worth caveXGemVal instead of caveGemVal.
        if (gemEnough) 
            score += caveXGemVal;
        else 
            score += caveGemVal;
        s = score;
        sprP1.setFrame(s%10);
        sprP2.setFrame((s/=10)%10);
        sprP3.setFrame((s/=10)%10);
        sprP4.setFrame((s/=10)%10);
        sprP5.setFrame((s/=10)%10);
        // Equality is checked after each gem, so the exit opens on exactly the required gem.
        if (gemNum == caveGems) gemEnough = true;
    }
    
    /**
     * Synchronized on the class so that the key 3 handler cannot change Cave in the middle of a
     * step.
     */
    private static synchronized void StepCave() {
	amoebaNum = 0;
	amoebaCanGrow = false;

	// Starts at tile row 1 and scans through row 21, so the neighbour offsets up to c±41 stay
	// inside Cave.
	int c = 80 + 40;	// current Cave's position

	for(int y = 1; y < 22; y++) {
            tileY = y;
            for(int x = 0; x < 40; x++) {
                tileX = x;
                // Cave bytes are signed, so flagged objects become negative ints; bit 7 still
                // tests correctly because the sign extension keeps it set.
                int obj = Cave[c];
                int o;
                // Class 0 cells (space, dirt, walls, steel and the open exit) never act.
                if ((o = obj & 56) == 0) {
                    c++;
                    continue;
                }
                // objects already moved in this step only lose their flag
                if ((obj & 128) == 128) {
                    Cave[c++] = (byte)(obj & 0x7f);
                    continue;
                }

                if (o == 24) {
                    StepStone(c, obj);	// loose material
                } else if (o == 48) {
                    StepGem(c, obj);	// loose gem
                } else if (o == 8) {
                    if ((obj & 4) == 0) StepFireFly(c, obj);
                    else StepButterFly(c, obj);
                } else if (o == 16) {
                    StepAmoeba(c);
                } else if (o == 32) {
                    StepExplode(c, obj);
                } else if (o == 40) {
                    StepExplode(c, obj);
                } else if (o == 56) {
                    // special objects
                    if ((obj & 4) == 0) {
                        StepPreRockford(c, obj);
                    } else if (obj == 0x3f) {
                        StepRockford(c);
                    } else if (obj == 0x3d) {
                        StepPreOutbox(c);
                    }
                }
                c++;
            }
	}

	// More than 200 amoeba cells makes the whole amoeba turn into stones from the next step on.
	if (amoebaNum > 0) {
            amoebaI.setVisible(true);
            if (amoebaNum > 200) amoebaTooBig = true;
	} else
            amoebaI.setVisible(false);

	// No amoeba cell found empty space or dirt next to it in this step, so the amoeba turns into
	// gems.
	if (!amoebaCanGrow)
            amoebaSuffocated = true;
    }

    /**
     * Draws all 22 visible rows from Cave, stripping the moved flag before the lookup.
     */
    private static void UpdatePlayfield() { 
	int c = 80; // skip frame
	for(int y = 0; y < 22; y++)
	    for(int x = 0; x < 40; x++) {
		int obj = Cave[c++] & 127;
		Land.setCell(x, y, getObjectTile(obj));
	    }
	taskUpdatePlayfield = false;
    }

    /**
     * anim counts frames. Eight-frame animations use a&7, and four-frame ones use a&3 after a is
     * masked again halfway down, so the order of these calls matters. For example anim 13 gives
     * frame 5 of 8 and frame 1 of 4.
     */
    private static void Animate() { // update animation
	// Takes the frame count before incrementing it.
	int a = anim++;
        a &= 7;
		
	Land.setAnimatedTile(AnimFly, 25 + a);			// fly
        if (BIGTILES)
            Land.setAnimatedTile(AnimBlinds, 57 + a);		// blinking empty space
        if (SPACE) 
            Land.setAnimatedTile(AnimAmoeba, 41 + a);		// space amoeba
        if (BIGTILES) 
            if (rfMoving) Land.setAnimatedTile(AnimRockford, rfLeft ? 73 + a : 65 + a); 	// Rockford is moving
            else Land.setAnimatedTile(AnimRockford, 50); 		// Rockford is idle
        if (BIGTILES)                                    
            Land.setAnimatedTile(AnimGem, 17 + a);		// 8 frame gems
	a &= 3;
        if (!BIGTILES)    
            Land.setAnimatedTile(AnimGem, 17 + a);		// 4 frame gems
        if (wallState == 1) 
            Land.setAnimatedTile(AnimBrick, 5 + a);	// active brick
        else 
            Land.setAnimatedTile(AnimBrick, TileBrick);		// inactive brick
	Land.setAnimatedTile(AnimGhost, 33 + a);			// ghost
        if (!SPACE)
            Land.setAnimatedTile(AnimAmoeba, 41 + a);		// normal amoeba
        if (!BIGTILES)
            Land.setAnimatedTile(AnimBlinds, 57 + a);		// blinking empty space
        if (!BIGTILES)    
            if (rfMoving) Land.setAnimatedTile(AnimRockford, rfLeft ? 73 + a : 65 + a); 	// Rockford is moving
            else Land.setAnimatedTile(AnimRockford, 50); 		// Rockford is idle
        
	// The exit alternates between tiles 2 and 3 every frame.
	Land.setAnimatedTile(AnimFlashBox, 2 + (a&1));		// flashing exit
		
        amoebaI.nextFrame();
    }

    /**
     * Advances tile animations, then moves the playfield layer a few pixels towards the position
     * that keeps Rockford near tile column 6, row 5 of the screen.
     */
    private void updateSprites() {
	Animate();

	// For example with tiledim 16 and posX 20, the target is -(20 - 6)*16 = -224.
	scrollDX = -(posX - 6)*tiledim;
	scrollDY = -(posY - 5)*tiledim;

        int wx, wy;
        // The target is clamped between 0 and minus the part of the cave wider or taller than the
        // screen. With a 240 pixel wide screen and 16 pixel tiles, wx is 640 - 240 = 400, so the
        // range is -400 to 0. If the cave is narrower than the screen the second check leaves it
        // at 0.
        if (Bonus) {
            wx = ((tiledim*20)-getWidth());
            wy = ((tiledim*12)-getHeight());						
            if (scrollDX < -wx) scrollDX = -wx;
            if (scrollDX > 0) scrollDX = 0;
            if (scrollDY < -wy) scrollDY = -wy;
            if (scrollDY > 0) scrollDY = 0;
        } else {
            wx = ((tiledim*40)-getWidth());
            wy = ((tiledim*22)-getHeight());						
            if (scrollDX < -wx) scrollDX = -wx;
            if (scrollDX > 0) scrollDX = 0;
            if (scrollDY < -wy) scrollDY = -wy;
            if (scrollDY > 0) scrollDY = 0;
        }
	
	// The step grows with distance: 3 pixels by default, tiledim*6/7 (13 with 16-pixel tiles)
	// above 42 pixels, tiledim*6/9 (10) above 24, and 1 within 2 pixels so the layer settles on
	// the target.
	if (scrollCX != scrollDX) {
            int x = scrollDX - scrollCX;
            int dx = 3;
            if (x > 42 || x < -42) 
                dx = (tiledim*6)/7; // scroll faster
            else 
                if (x > 24 || x < -24) 
                    dx = (tiledim*6)/9; // scroll faster
                else 
                    if (x < 3 && x > -3) 
                        dx = 1; // scroll slowly
            if (scrollCX < scrollDX) 
                scrollCX += dx;
            if (scrollCX > scrollDX) 
                scrollCX -= dx;
        }
	
	if (scrollCY != scrollDY) {
            int y = scrollDY - scrollCY;
            int dy = 3;
	    if (y > 32 || y < -32) 
                dy = (tiledim*6)/7; // scroll faster
            else 
                if (y > 18 || y < -18) 
                    dy = (tiledim*6)/9; // scroll faster
                else 
                    if (y < 3 && y > -3) 
                        dy = 1; // scroll slowly
            if (scrollCY < scrollDY) 
                scrollCY += dy;
            if (scrollCY > scrollDY) 
                scrollCY -= dy;
        }

	Land.setPosition(scrollCX, scrollCY);
    }

    public int getReturnValue() { return 0; }

    /**
     * Runs on the UI thread and only sets flags read by the game loop. Key 0 pauses in play mode
     * and ends the other modes, key 1 toggles snap lock, key 3 puts Rockford back, and star and
     * pound change the level. Other keys go through game actions.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode ==  Canvas.KEY_NUM0) {
            if (midlet.mode != 0) {
                running = false;
            } else {
                paused = !paused; 
                sprPaused.setVisible(paused);
            }
        } else
        if(keyCode == Canvas.KEY_NUM1) {
            JoyFireLock = !JoyFireLock;
        } else
            if (keyCode == Canvas.KEY_NUM3) {
                synchronized (ColorBD.class) {	// not while StepCave runs
                    if (caveTime < 0)
                        caveTime = caveT;
                    // Places Rockford at his last recorded tile and, if time had run out, restores
                    // the cave time from right after LoadLevel.
                    Cave[80 + 40*posY + posX] = 0x3f;
                    Land.setCell(posX, posY, AnimRockford);
                }
            } else
            if (keyCode == Canvas.KEY_STAR) {
                LevelNo--;
                if (LevelNo < 0) {
                    LevelNo = 19;
                    LevelDiff--;
                    if (LevelDiff < 0) LevelDiff = 0;
                }
                taskLoadLevel = true;
            } else
            if (keyCode == Canvas.KEY_POUND) {
                LevelNo++;
                if (LevelNo > 19) {
                    LevelNo = 0;
                    LevelDiff++;
                    if (LevelDiff > 4) LevelDiff = 0;
                }
                taskLoadLevel = true;
            } else {
                int ga = getGameAction(keyCode);
		if(ga == Canvas.RIGHT || ga == Canvas.LEFT || ga == Canvas.UP || ga == Canvas.DOWN) {
                    JoyPos = ga;
                } else
		    if(ga == Canvas.FIRE) {
                        // Pressing fire arms one snap and cancels the snap lock.
                        JoyFire = JoyFireDown = true;				
                        JoyFireLock = false;
                    }
            }
    }

    /**
     * Releasing fire clears only JoyFireDown; a pending snap in JoyFire stays until Rockford uses
     * it.
     */
    protected void keyReleased(int keyCode) {
        int ga = getGameAction(keyCode);
	if(ga == Canvas.RIGHT || ga == Canvas.LEFT || ga == Canvas.UP || ga == Canvas.DOWN) {
            JoyPos = -1;
        } else
            if(ga == Canvas.FIRE) 
                JoyFireDown = false;
    }

    /**
     * Maps a Cave code, with its moved flag removed, to a tile number or animated tile. Codes
     * matched by no branch fall back to steel, so the closed exit 0x3d looks like steel until it
     * opens.
     */
    protected static int getObjectTile(int obj) {
        int ID = TileSteel;
        int o = obj & 56;
 
        if(obj == 0x00) ID = TileSpace;		// space
        else if(obj == 0x01) ID = TileDirt;	// dirt
        else if(obj == 0x42) ID = TileBrick;	// brick wall (inactive)
        else if(obj == 0x03) ID = AnimBrick; 	// brick wall (active)
	else if(obj == 0x04) ID = TileSteel;	// steel border
	else if(o == 0x18) ID = TileStone;	// stone and nuts
	else if(o == 0x30) ID = AnimGem;	// diamonds
	else if(o == 0x08) {
            if ((obj&4) == 0)	ID = AnimGhost;	// ghosts
            else ID = AnimFly;	// flies
	} else if(obj == 0x05 || obj == 0x38) ID = AnimFlashBox;		// exit and Rockford's entrance, flashing
	else if(o == 0x10) ID = AnimAmoeba;	// amoeba
        else if(obj == 0x39) ID = TileExp1;
        else if(obj == 0x3a) ID = TileExp2;
	else if(obj == 0x3b) ID = TileExp3;

	return ID;
    }

    /**
     * Mode 0 is interactive play, mode 1 plays and paints for a fixed number of frames, and mode 2
     * steps the cave with no painting; each ends when running is cleared.
     */
    public void run() {

        running = true;
        paused = false;
	score = 0;
	long frames = 0;
        JoyPos = -1;

	LevelDiff = 0;

	long startt = System.currentTimeMillis();
	long elapsed = startt;

        if(midlet.mode == 0) {

	    while (running) {

                // When Rockford has not been stepped for more than 3 frames after the reveal,
                // pressing fire restarts the level.
                rfLastSeen++;
                if (rfLastSeen > 3) {
                    if (JoyFireDown && uncovering < 0) {
                        taskLoadLevel = true; 
                        JoyFireDown = false;
                    }
		}

                // continue restarts the pass so the new level is set up before any stepping or
                // painting.
                if (taskLoadLevel) {
                    LoadLevel();
                    continue;
                }

		if (taskUpdatePlayfield) {
                    UpdatePlayfield();
                    readyToPaint = true;
		}

                if (!paused) {

                    if (rfBorn) {		// game timer
                        long t = System.currentTimeMillis();
			// One cave second passes each time more than 1200 ms have elapsed. The clock time,
			// with its trailing zero bits removed, is also added to rndNext so later reveals do
			// not repeat.
			if (t - elapsed > 1200) {
                            long ctm = t;
                            while((ctm & 1) == 0) ctm = ctm >> 1;
                            rndNext = (rndNext + (int)ctm) & 0x1ff;
                            caveTime--;
                            caveTimer--;
                            if (caveTimer < 0)
                                amoebaRate = 32;
                            // After time runs out the HUD shows 000 and pressing fire reloads the
                            // level.
                            if(caveTime < 0) {
                                timeH.setFrame(0);	
                                timeT.setFrame(0);
                                timeS.setFrame(0);
                                if (JoyFireDown) {
                                    taskLoadLevel = true; 
                                    JoyFireDown = false;
                                }
                            } else {
                                timeH.setFrame(caveTime/100%10);
                                timeT.setFrame(caveTime/10%10);
                                timeS.setFrame(caveTime%10);
                            }
                            // The active magic wall expires once caveWTimer goes below zero.
                            if(wallState == 1) {
                                caveWTimer--;
                                if (caveWTimer < 0) wallState = 2;
                            }
                            elapsed = t;
                        }
                    } else {
                        // While Rockford is not yet born the clock reference keeps moving, so no
                        // cave time is lost during the reveal and entrance.
                        elapsed = System.currentTimeMillis();
                    }

	   	    if (YIELD) {
                        Thread.yield();
	   	    }
	   	    try {
			// Bonus caves wait 65 ms per frame instead of 100 ms, so they run faster.
			if(Bonus) 
                            Thread.sleep(65);
                        else 
                            Thread.sleep(100);
                    } catch (InterruptedException e) {System.out.println("Thread.sleep(): " + e);}
			// While uncovering counts down, each frame reveals two random cells in each of the 22
			// rows; when it reaches 0 the whole field is redrawn and painting is held back until
			// UpdatePlayfield has run.
			if (uncovering >= 0) {
                            if (uncovering-- == 0) { taskUpdatePlayfield = true; readyToPaint = false; } else {
                                // uncover two random cells per row
                                for (int y = 0; y < 22; y++) {
                                    // rndBuf entries are non-negative, so % 40 always yields a
                                    // column from 0 to 39.
                                    int x = rndBuf[++rndNext & 0x1ff] % 40;
                                    int obj = Cave[80+y*40+x] & 0x7f;
                                    Land.setCell(x, y, getObjectTile(obj));
                                    x = rndBuf[++rndNext & 0x1ff] % 40;
                                    obj = Cave[80+y*40+x] & 0x7f;
                                    Land.setCell(x, y, getObjectTile(obj));
                                }
			}
                    updateSprites();
                    readyToPaint = true;
	    	} else { 
                    // Once time is out the cave stops moving but the screen still scrolls and
                    // animates.
                    if (caveTime >= 0) {
                        StepCave();
                        step++;
                    }
                    updateSprites();
                    readyToPaint = true;
                }
            } else {
                // While paused only animation and scrolling continue, at one frame every 100 ms.
                updateSprites();
                readyToPaint = true;
	    	try {
	    	    Thread.sleep(100);
	    	} catch (InterruptedException e) {System.out.println("Thread.sleep(): " + e);}
	    }

	    if (readyToPaint) {
	    	try {
	    	// The button indicator shows while a snap is pending or locked.
	    	if (!(JoyFire || JoyFireLock)) sprButton.setVisible(false); 
		else sprButton.setVisible(true);
				
	    	GraphicsManager.paint(buffer, 0, 0);
	    	// The cave caption is drawn in black at four one-pixel offsets and then in white on
	    	// top, which gives it a dark outline.
	    	if(uncovering > 0) {
			buffer.setColor(0,0,0);			
			buffer.drawString(strInfo, 50, 35, Graphics.HCENTER | Graphics.TOP);
			buffer.drawString(strInfo, 49, 36, Graphics.HCENTER | Graphics.TOP);
			buffer.drawString(strInfo, 51, 36, Graphics.HCENTER | Graphics.TOP);			
			buffer.drawString(strInfo, 50, 37, Graphics.HCENTER | Graphics.TOP);						
			buffer.setColor(255,255,255);			
			buffer.drawString(strInfo, 50, 36, Graphics.HCENTER | Graphics.TOP);			
	    	}
	    	// The banners are outside the LayerManager, so they are painted over the frame here;
	    	// paused wins over time out.
	    	if (paused) 
                    sprPaused.paint(buffer);
	    	else if(caveTime < 0) 
                    sprTime.paint(buffer);
	    	flushGraphics();
	    	frames++;
	    	} catch (Exception e) {System.out.println("paint(): " + e);}
	    }

	}

	} else
	// mode 1
	if (midlet.mode == 1) {

	// Mode 1 has no frame delay and no fire or death handling; it steps, animates and paints as
	// fast as it can.
	while (running) {

		if (taskLoadLevel) {
			LoadLevel();
			continue;
		}
		if (taskUpdatePlayfield) {
			UpdatePlayfield();
			readyToPaint = true;
			continue;
		}
 
 	    	if (rfBorn) {		// game timer
	   	long t = System.currentTimeMillis();
			if (t - elapsed > 1200) {
                        caveTime--;
                        caveTimer--;
                        if (caveTimer < 0)
                            amoebaRate = 32;
                        if(caveTime < 0) {
                            timeH.setFrame(0);	
                            timeT.setFrame(0);
                            timeS.setFrame(0);
                        } else {
                            timeH.setFrame(caveTime/100%10);
                            timeT.setFrame(caveTime/10%10);
                            timeS.setFrame(caveTime%10);
                        }
                        if(wallState == 1) {		
                            caveWTimer--;
                            if (caveWTimer < 0)
					wallState = 2;
                        }
   			elapsed = t;
			}
		} else
	    	elapsed = System.currentTimeMillis();
				
	    	if (uncovering >= 0) {
                    if (uncovering-- == 0) { taskUpdatePlayfield = true; } else {
                        // uncover two random cells per row
                        for (int y = 0; y < 22; y++) {
                            int x = rndBuf[++rndNext & 0x1ff] % 40;
                            int obj = Cave[80+y*40+x] & 0x7f;
                            Land.setCell(x, y, getObjectTile(obj));
                            x = rndBuf[++rndNext & 0x1ff] % 40;
                            obj = Cave[80+y*40+x] & 0x7f;
                            Land.setCell(x, y, getObjectTile(obj));
                        }
		    }
		updateSprites();
		readyToPaint = true;
	    	} else { 
                StepCave();
                step++;
		updateSprites();
		readyToPaint = true;
		}
			
		if (readyToPaint) {
                    try {
			GraphicsManager.paint(buffer, 0, 0);
			flushGraphics();
			frames++;
                    } catch (Exception e) {System.out.println("GraphicsManager.paint(): " + e);}
		}
			
		// Stops after the 251st painted frame.
		if(frames > 250) running = false;
	   	if (YIELD) {
                    Thread.yield();
	   	}
	    }
		
	}
	else if(midlet.mode == 2) {

		// Mode 2 only steps the cave, without animation, scrolling or painting, until the counter
		// passes 500.
		while (running) {

			if (taskLoadLevel) {
				LoadLevel();
				continue;
			}
			if (taskUpdatePlayfield) {
				UpdatePlayfield();
				readyToPaint = true;
				continue;
			}
	 
 	    		if (rfBorn) {		// game timer
	   				long t = System.currentTimeMillis();
					if (t - elapsed > 1200) {
                                                long ctm = t;
                                                while((ctm & 1) == 0) ctm = ctm >> 1;
                                                rndNext = (rndNext + (int)ctm) & 0x1ff;
						caveTime--;
						caveTimer--;
						if (caveTimer < 0)
							amoebaRate = 32;
						if(wallState == 1)
						{		
							caveWTimer--;
							if(caveWTimer < 0)
								wallState = 2;
						}
	   					elapsed = t;
					}
				} else
	    			elapsed = System.currentTimeMillis();
					
				StepCave();
				step++;
	    			
				if(++frames > 500) running = false;
		}
		
	}
	
        // The whole run time in ms and the frame count go to the midlet, and fps is frames times
        // 1000 divided by that time.
        long endt = System.currentTimeMillis();
	long totalt = endt-startt;
	midlet.time = totalt;
	midlet.frames = frames;
	midlet.fps = (frames*1000)/totalt;

    }
}
