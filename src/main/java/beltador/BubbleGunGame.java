/*
 * Runs a 3D bubble-shooting game on the M3G scene graph, with 2D text and images drawn over each
 * frame through Serv.LGra. The constructor builds the World, camera, lights and reflector sprites.
 * menuLoop then plays the intro, splash and language choice and stays in goToMenuLoop until Play
 * is chosen. mainLoop runs a game session: checkKeyEvents aims the projector, moves the camera or
 * fires a bubble, gotoPauseMenu handles pauses, and gotoMenu leaves. Every animation step ends in
 * updateScreen, which renders the 3D scene, paints the 2D layer chosen by gameMode, pushes the
 * frame and paces it with Sync. Much of the state is static and shared with the static draw
 * routines, and the render flags _shouldRenderPuzzle and shouldRenderWholeScene are raised just
 * around the updateScreen calls that must redraw the puzzle or the whole scene and lowered right
 * after.
 */
package beltador;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class BubbleGunGame {
	public static final boolean DEBUG = false;
	
	/**
	 * Static, like _service below, so the static draw routines (drawInterfaceItems, drawSoftKeys,
	 * drawTimedMessage, drawScrollingText) can reach the canvas and Serv. The constructor assigns
	 * both, so those routines need an instance to have been built first.
	 */
	private static BubbleGunCanvas _canvas;
	public static BubbleGunMidlet midlet;

	public static Serv _service = null;
	public Puzzle _iPuzzle;	
	public World iWorld;	
	private Camera _iCamera;	
	public static Background _iBackground;	
	private Background _iNullBackground;
	/**
	 * Orientation part of the camera. setCameraTransform rebuilds it from identity out of the yaw
	 * and pitch fields. setCameraLocForMenus leaves a 15 degree downward tilt in it, which
	 * setCameraLocForGame later cancels with an opposite rotation.
	 */
	private Transform _iCameraTransform = new Transform();
	
	/**
	 * Holds the four small reflector bubbles made in initReflector, with user IDs 1 to 4 so that
	 * find(i + 1) and breath can reach them one by one. moveProjector parks the group where the
	 * aim ray meets the roof or a side wall, and _isReflectionRemoved tracks whether it is
	 * currently a child of iWorld.
	 */
	private Group _reflectionGroup = new Group();
	private Group _puzzleGroup = new Group();
	
	Light iLight1 = new Light();
	Light iLight2 = new Light();
	
	/**
	 * Player's bubble together with its projector group of aim bubbles; resetGeoBubble recolors or
	 * rebuilds it from _nextGeoBubble after every shot.
	 */
	public GeoBubble3D _iGeoBubble;
	/**
	 * Preview bubble drawn beside the puzzle under the "Next" sprite; its color and bonus geometry
	 * pass to _iGeoBubble in resetGeoBubble.
	 */
	private GeoBubble3D _nextGeoBubble = null;
	private Sprite3D _nextPlane = null;
	private Appearance _nextPlaneApp = null;
	private Appearance _refReflectorApp = null;
	private Image _nextPlaneImage = null;
	private Image2D _nextPlaneImage2d = null;

	// camera Controls parameters
	private float _iCameraX = 0;
	private float _iCameraY = 0;
	private float _iCameraZ = 0;
	/**
	 * Horizontal distance of the camera from the origin. updateCameraParams places the camera at
	 * zoom·sin(yaw) on x and zoom·cos(yaw) on z, and 0.4·zoom also enters the pitch calculation.
	 */
	private float _iCameraZoom = 0;
	private float _iCameraAngleWithZxDegrees = 0;
	/**
	 * Pitch in radians. Keys never set it directly; updateCameraParams derives it from
	 * _iCameraHeight and _iCameraZoom, and stabilizeCamera loops until it is exactly 0 again.
	 */
	private float _iCameraAngleOnZyRadians = 0;
	private float _iCameraHeight = 0;

	public static boolean isCameraControlsOn = false;
	/**
	 * Starts at 1. checkLevelIncrease raises it once the score passes currentLevel·320, and
	 * currentLevel % 4 picks both the backImage slot and the /bk_N.png file for the level's
	 * background.
	 */
	private static int currentLevel = 1;
	private static boolean _isLevelCompleted = false;
	/**
	 * One of the *_MODE constants. draw2D, drawInterfaceItems and drawSoftKeys paint according to
	 * it, and drawTimedMessage switches it back to PLAY_MODE once its message has been shown for
	 * 200 calls.
	 */
	public static int gameMode = -1;
	public static int _score = 0;

	/**
	 * 0, 1 or 2. checkMenukeys writes it from the difficulty menu's chosen index, and
	 * setGameParameters reads it when a session starts.
	 */
	public static int difficulty = 0;
	private static boolean _isTimerOn = true;
	/**
	 * Minimum active-neighbour count, set per difficulty, that the bubble fire routine needs
	 * before a normal bubble's cluster explodes; bonus bubbles ignore it.
	 */
	private static int _explosionIndex = 0;

	public static boolean _isGameOver = false;
	private static boolean _isPause = false;
	private boolean _isVerticalBonus = false;

	private boolean _isFirstTimeLaunch = true;

	/**
	 * Strings of the current language, filled by Serv.InitStrings and indexed by the StringIndices
	 * constants, so the entries in each language file must follow the order of those constants.
	 */
	private static String[] _strings = new String[512];

	private long _timeKeyRead = 0;
	/**
	 * Projector yaw about y and pitch about x, in degrees. moveProjector steps them by
	 * PROJECTOR_ROTATION_STEP, and both are zeroed whenever a new player bubble is set up.
	 */
	private float dirVectorAngleZx = 0;
	private float dirVectorAngleYz = 0;
	private Transform _reflectorTransform = new Transform();
	/**
	 * Number of shots after which resetGeoBubble pushes a new layer into the puzzle. fireCounter
	 * is compared to it with ==, so fireCounter must go back to 0 whenever a layer is added, as
	 * resetGeoBubble does.
	 */
	private int _addLayerLimit = 0;
	/**
	 * Set once in startLevel to (0, bottomLeftY + 0.5, PLAYER_BUBBLE_DEFUALT_Z), the spot where
	 * the player bubble is placed. moveProjector and the bubble fire routine start their rays and
	 * paths here, so it must agree with the setLocation calls in resetGeoBubble and
	 * initGeoBubbles.
	 */
	public static float[] playerBubbleInitialLoc = null;
	/**
	 * Passed to the canvas's render on every updateScreen. Callers set it only around the frames
	 * that must redraw the puzzle and clear it right after.
	 */
	boolean _shouldRenderPuzzle = false;
	/**
	 * Bonus bubbles handed out in the current level; resetGeoBubble stops granting them after
	 * MAX_BONUS_PER_LEVEL, and checkLevelIncrease resets the count.
	 */
	private int _nBonus = 0;

	private static final float PI_GREEK = 3.1415926535897932384626433832795f;
	private static final float TO_DEGREES = 180.0f / PI_GREEK;
	private static final float TO_RADIANTS = PI_GREEK / 180.0f;
	private static final int ONE_MINUTE_MILLI = 1 * 60 * 1000;
	private static final int MAX_BONUS_PER_LEVEL = 13;

	private static final int RED = 0xC10000;
	private static final int BLUE = 0x0000FF;
	private static final int GREEN = 0x00FF00;
	private static final int YELLOW = 0xECDC00;
	private static final int CYAN = 0x01D6CC;
    private static final int WHITE = 0xE1DDDD;

    private static final int BOB_MENU_BKG = 0;
    
	private static final String PROJ_CYLINDER_FILE_NAME = "/Cylinder.m3g";
	private static final float CAM_HEIGHT_STEP = 3f;
	private static final float CAM_ROTATION_STEP_DEGREES = 15f;
	private static final float CAM_ZOOM_STEP = 1.5f;
	private static final float PROJECTOR_ROTATION_STEP = 1.6f;

	/**
	 * Player bubble depth. Rays and flights start here and travel toward smaller z, where the
	 * puzzle ends at Puzzle.bottomLeftZ.
	 */
	private static final float PLAYER_BUBBLE_DEFUALT_Z = 15f;

	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_RIGHT = 3;
	public static final int DIRECTION_FORWARD = 4;
	public static final int DIRECTION_BACKWARD = 5;
	/**
	 * ZOOM_IN and ZOOM_OUT share values with DIRECTION_FORWARD and DIRECTION_BACKWARD.
	 * updateCameraParams therefore zooms in for FORWARD and out for BACKWARD, and
	 * adjustCameraForMenus and splash3D rely on this.
	 */
	public static final int ZOOM_IN = 4;
	public static final int ZOOM_OUT = 5;
	public static final int ANIMATIVE_ZOOM_OUT = 6;

	public static final int PLAY_MODE = 0;
	public static final int LEVEL_COMPLETE = 1;
	public static final int GAME_OVER = 2;
	public static final int SCROLLING_MODE = 3;
	public static final int MENU_MODE = 4;
	public static final int LOADING_MODE = 5;
	public static final int SPLASH_MODE = 8;
	public static final int USE_SOUNE_MODE = 6;
	public static final int INTRO_MODE = 7;
	public static final int SELECT_LANGUAGE_MODE = 9;
	/**
	 * Raised by the bubble fire routine when a shot ends the game. draw2D shows the game-over text
	 * while it is set, and mainLoop clears it and leaves the session 3000 ms after _gameOverTime.
	 */
	public boolean _isOver;
	private long _gameOverTime;
	private boolean _wasGameOver = false;

	/**
	 * Order matters: Serv is built around the canvas, MSound around Serv, and init3D needs both
	 * the canvas and the static fields set just before it.
	 */
	public BubbleGunGame(BubbleGunCanvas canvas, BubbleGunMidlet midlet) throws Exception {
		BubbleGunGame.midlet = midlet;
		this._canvas = canvas;
		_service = new Serv(_canvas);
		mSound = new MSound(_service);
		init3D();
	}

	private void init3D() throws Exception {
		iWorld = new World();
		_canvas.setWorld(iWorld);

		_iCamera = new Camera();
		// 30 degree field of view with the canvas aspect ratio and a clip range of 1 to 1000;
		// showSplash and goToMenuLoop later widen it to 65 and 60 degrees.
		_iCamera.setPerspective(30.0f, (float) _canvas.getWidth() / (float) _canvas.getHeight(), 1.0f, 1000.0f);
		iWorld.addChild(_iCamera);
		iWorld.setActiveCamera(_iCamera);
		iWorld.setRenderingEnable(true);
		buildSceneLights();
		
		// Preloads the level-1 background (currentLevel % 4 is 1) so mainLoop can attach it. The
		// _iBackground made just below is replaced by a fresh Background in mainLoop.
		backImage[currentLevel % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + currentLevel % 4 + ".png"));
		
		_iBackground = new Background();
		_iBackground.setColorClearEnable(true);

		// Points Serv's 2D drawing at the canvas offscreen Graphics, on which draw2D and the menu
		// text paint over the rendered 3D frame.
		Serv.setGraphics(_canvas._offGraphics);
		initReflector();
	}

	/**
	 * Builds four reflector bubbles in random colors at scale 0.2, spaced 0.5 apart toward smaller
	 * z (0, -0.5, -1.0, -1.5). The first sprite's Appearance is kept in _refReflectorApp, because
	 * breath hides the sprites by nulling their appearance and later restores this one. Any
	 * exception is swallowed, leaving the group with whatever was built.
	 */
	private void initReflector() {
		_refReflectorApp = null;
		try {
			for (int k = 0; k < 4; k++) {
				AbstractBubble bubble = new BillboardBubble(AbstractBubble.getRandomColor(), "111");

				if (_refReflectorApp == null) {
					_refReflectorApp = bubble.bubbleSprite.getAppearance();
				}
				bubble.setUserId(k + 1);
				bubble.scale(0.2f, 0.2f, 0.2f);
				bubble.translate(0f, 0, 0 - k * 0.5f);
				bubble.addToGroup(_reflectionGroup);
			}
			// The group is not yet in iWorld, so moveProjector must add it before anything can
			// remove it.
			_isReflectionRemoved = true;
		} catch (Exception e) {

		}
	}

	/**
	 * Paints the 2D layer for the current gameMode after the 3D render; updateScreen calls it once
	 * per frame.
	 */
	private void draw2D() {
		switch (gameMode) {
		case PLAY_MODE:
			// A miss message stays for 2500 ms from _missedTime, after which the flag and the time
			// are cleared.
			if (_shouldDrawMissed && System.currentTimeMillis() - _missedTime >= 2500) {
				_missedTime = 0;
				_shouldDrawMissed = false;
			}
			drawInterfaceItems();
			break;
		case LEVEL_COMPLETE:
			drawInterfaceItems();
			drawTimedMessage("WohoOo! Level complete.");
			break;
		// drawTimedMessage counts calls, so this message lasts 200 frames before gameMode returns
		// to PLAY_MODE.
		case GAME_OVER:
			drawTimedMessage("Uh-oh... Game Over!");
			break;
		case SCROLLING_MODE:
			BubbleGunGame.drawScrollingText(Serv.LGra);
			drawInterfaceItems();
			break;
		case MENU_MODE:
			drawInterfaceItems();
			break;
		case LOADING_MODE:
			_service.PutBob(BOB_MENU_BKG, _canvas.screenWidthHalf + 2, 0, Graphics.HCENTER | Graphics.TOP);
			break;
		case USE_SOUNE_MODE:
			drawInterfaceItems();
			break;
		case INTRO_MODE:
			Serv.LGra.setColor(0); // black
			Serv.LGra.fillRect(0, 0, _canvas.screenWidth, _canvas.screenHeight);
			_service.PutBob(BOB_MENU_BKG, _canvas.screenWidthHalf, _canvas.screenHeightHalf, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case SPLASH_MODE:
			drawInterfaceItems();
			break;
		default:
			break;
		}
		if (_isOver) {
			drawTimedMessage("Uh-oh... Game Over!");
		}
	}

	/**
	 * Draws 3D first, then the 2D layer on top, then pushes the frame with updateIMC and paces it
	 * with Sync(100). The overload below takes the Sync value, and the loops pass 40, 80, 100, 120
	 * or 130.
	 */
	private void updateScreen() {
		_canvas.render(_shouldRenderPuzzle);
		draw2D();
		_canvas.updateIMC();
		_service.Sync(100);
	}

	private boolean _shouldDrawMissed = false;
	
	private void updateScreen(int sync) {
		_canvas.render(_shouldRenderPuzzle);
		draw2D();
		_canvas.updateIMC();
		_service.Sync(sync);
	}

	int NumOfLang = 0;
	int CurrLang = 0;
	int FlashTimer = 0;
	int Col_BK;
	int Col_FR;

	int LANG() {
		gameMode = SELECT_LANGUAGE_MODE;
	    return 0;
	}

	/**
	 * Shows a rotating globe with one flag per language file on a ring and lets the player turn
	 * the ring until fire is pressed, then loads the chosen language's strings into _strings.
	 * Returns the 1-based chosen index, or 0 when no language file opens. Right or up moves to the
	 * previous language and left or down to the next, both wrapping around.
	 */
	int SelectLanguage() {
	    System.out.println("select language...");
	    _service.InitSinCos(128);
	    shouldRenderWholeScene = true;

	    int[] nFlag;
	    int OffSetX, OffSetY;
	    boolean ExitFlag = false;
	    boolean Found = true;

	    NumOfLang = 1;
	    
	    // Probes /lang/lang_<letter>.txt for each entry of _langLetters in order, stopping at the
	    // first file that fails to open or after the last letter. NumOfLang runs one ahead, so it
	    // is decremented after the loop: with three files found it ends at 4 and becomes 3, and
	    // with all six found it reaches 7 and becomes 6.
	    while (Found) {
	        Found = _service.OpenFile("/lang/lang_" + _langLetters[NumOfLang - 1] + ".txt");
		       
	        System.out.println("Found: " + Found);
	        if (Found) {
	            _service.CloseFile();
	            NumOfLang++;
	        }
	        if ((NumOfLang - 1) == _langLetters.length) {
	        	Found = false;
	        }
	    }
	    System.out.println("NumOfLang: " + NumOfLang);
	    System.out.println("NumOfLang: " + NumOfLang);
	    NumOfLang--;
	    if (NumOfLang < 1) {
	        return NumOfLang;
	    }
 
	    // Both arrays are 1-based to match CurrLang; slot 0 stays empty.
	    nFlag = new int[NumOfLang + 1];
	    String[] Langs = new String[NumOfLang + 1];

	    _service.InitSync();

	    _service.drawing = true;

	    int iLanguage = 0;
	    CurrLang = 1;
	    // Each file gives two entries through InitStrings. The entry read with index 1 becomes the
	    // language's displayed name, and the one read with index 2, converted with ToInt, becomes
	    // the flag number passed to PutFlag.
	    for (iLanguage = 1; iLanguage <= NumOfLang; iLanguage++) {
	        System.out.println("iLanguage: " + iLanguage);
	        Langs[iLanguage] = _service.InitStrings("/lang/lang_" + _langLetters[iLanguage - 1] + ".txt",
	                0, 1, _strings, 0, 176);
	        nFlag[iLanguage] = _service.ToInt(_service.InitStrings("/lang/lang_" + _langLetters[iLanguage - 1]
	                + ".txt", 0, 2, _strings, 0, 176));
	    }

	    int iAngle1 = 0;
	    int iAngle2 = 0;
	    int cAngle = 0;
	    int OffsetText = _canvas.screenWidth - (_canvas.screenHeight >> 2) + 1;
	    
	    OffSetX = 0;
	    OffSetY = 0;

	    int OffSetA = 0;

	    // Load bobs
	    _service.LoadBob(1, "/planisfero.png");
	    _service.LoadBob(2, "/planimask.png");

	    int rotx = 0;

	    int cxx = _canvas.screenWidth;
	    System.out.println("Current Language Index: " + CurrLang);

	    while (!ExitFlag) {
	        cxx = _canvas.screenWidth;
	        int YWinSizeFix = 0;
	        OffsetText = _canvas.screenHeight - (_canvas.screenHeight >> 2) + 1;
	       
	        // cxx is the smaller screen side, so the flag ring's radius (cxx/300 times the
	        // Serv.Cos and Serv.Sin values) fits both orientations.
	        if (_canvas.screenHeight < _canvas.screenWidth) {
	            cxx = _canvas.screenHeight;
	        }

	        FlashTimer++;
	        if (FlashTimer > 10) {
	            FlashTimer = 0;
	        }

	        Col_BK = _service.RGB(0xff, 0xff, 0xff);
	        Col_FR = _service.RGB(0xbe, 0xbe, 0xbe);
	        // Draws a full-screen rounded frame in light colors, then the globe, then a darker box
	        // along the bottom quarter for the language name.
	        Window(Serv.LGra, 0, 0, _canvas.screenWidth - 1, _canvas.screenHeight - 1 + YWinSizeFix, 8, 8);
	        
	        rotx -= 2;
	        PutWorld(_canvas.screenWidthHalf, _canvas.screenHeightHalf, rotx, 0, false);
	        Col_BK = _service.RGB(0x78, 0x78, 0x78);
	        Col_FR = _service.RGB(0x96, 0x96, 0x96);
	        Window(Serv.LGra, 5, OffsetText - 3, _canvas.screenWidth - 11, _canvas.screenHeight
	                - (OffsetText - 3) - 6, 8, 8);

	        // Target ring angle that puts the current language at -90 degrees. With 3 languages
	        // and CurrLang 2: 360·1/3 - 90 = 30.
	        iAngle1 = _service.Mod(((360 * (CurrLang - 1) / NumOfLang) - 90), 360);

	        // iAngle2 only ever decreases: by 10 while more than 20 away, by 5 while more than 10
	        // away, and by 1 after that, wrapping from below 0 back into the 0 to 360 range. The
	        // ring therefore always turns one way. From 0 toward 30 it goes 0, 350, 340, … 50, 45,
	        // 40, 39, … 30.
	        if (_service.Abs(iAngle2 - iAngle1) > 20) {
	            iAngle2 -= 10;
	        } else if (_service.Abs(iAngle2 - iAngle1) > 10) {
	            iAngle2 -= 5;
	        } else if (_service.Abs(iAngle2 - iAngle1) > 0) {
	            iAngle2--;
	        }
	        if (iAngle2 < 0) {
	            iAngle2 += 360;
	        }

	        OffSetA += 30;
	        OffSetA = _service.Mod(OffSetA, 360);

	        // OffSetA advances 30 degrees a frame. The shifted cosine and sine give the small
	        // circular wobble applied only to the selected flag, whose shadow offset 3 + OffSetX/2
	        // also follows it.
	        OffSetX = _service.Cos(OffSetA) >> 6;
	        OffSetY = _service.Sin(OffSetA) >> 6;

	        // Flag i sits 360·(i-1)/NumOfLang degrees along the ring minus iAngle2, so the whole
	        // ring turns as iAngle2 moves. The -7 and -3 center the 15 by 10 flag on its ring
	        // point.
	        for (iLanguage = 1; iLanguage <= NumOfLang; iLanguage++) {
	            cAngle = _service.Mod((-iAngle2 + ((360 * (iLanguage - 1)) / NumOfLang)), 360);

	            Serv.LGra.setColor(140, 140, 140);
	            if (iLanguage == CurrLang) {
	                PutFlag(
	                        nFlag[iLanguage],
	                        _canvas.screenWidthHalf + ((_service.Cos(cAngle)) * cxx) / 300 - 7 + OffSetX,
	                        _canvas.screenHeightHalf + (_service.Sin(cAngle) * cxx) / 300 + (OffSetY) - 3,
	                        3 + (OffSetX >> 1));
	            } else {
	                PutFlag(nFlag[iLanguage], _canvas.screenWidthHalf
	                        + ((_service.Cos(cAngle) * cxx) / 300) - 7, _canvas.screenHeightHalf
	                        + (_service.Sin(cAngle) * cxx) / 300 - 3, 3);
	            }
	        }

	        Serv.LGra.setColor(0, 0, 0);
	        _service.TextGX(Langs[CurrLang], _canvas.screenWidthHalf, OffsetText - 1, Graphics.HCENTER | Graphics.TOP);

	        if (_canvas.isRightKeyPressed() || _canvas.isUpKeyPressed()) {
		        _canvas.resetRightKey();
				_canvas.resetUpKey();
	            CurrLang--;
	            if (CurrLang < 1) {
	                CurrLang = NumOfLang;
	            }
	            System.out.println("Current Language Index: " + CurrLang);
	        }

	        if (_canvas.isLeftKeyPressed() || _canvas.isDownKeyPressed()) {
	        	_service.drawing = true;
	        	_canvas.resetDownKey();
		        _canvas.resetUpKey();
					
				_canvas.resetLeftKey();
	            CurrLang++;
	            if (CurrLang > NumOfLang) {
	                CurrLang = 1;
	            }
	            System.out.println("Current Language Index: " + CurrLang);
	        }

	        if (_canvas.isFireKeyPressed()) {
	        	_service.drawing = true;
	        	_canvas.resetFireKey();
	            ExitFlag = true;
	        }

	        _canvas.updateIMC();

	        _service.Sync(100);

	    }

	    // Frees the globe and mask images loaded for this screen before the strings are reloaded.
	    _service.Bob[1] = null;
	    _service.Bob[2] = null;
	    System.gc();
	    
	    // chosenLang also selects the help and credits files in playScrollingText.
	    chosenLang = CurrLang;
	    try {
			_service.InitStrings("/lang/lang_" + _langLetters[chosenLang - 1] + ".txt", _strings, 0, 100 * _canvas.screenWidth);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    shouldRenderWholeScene = false;
	    return CurrLang;
	}

	/**
	 * Draws a 15 by 10 pixel flag with its top-left corner at x, y, using PutGraph fills (type 2,
	 * with width and height) and lines (type 0, with end points). nflag values 1 to 30 each select
	 * a fixed pattern; any other value draws only the shadow. Nothing is drawn while Serv's
	 * drawing flag is off.
	 */
	void PutFlag(int nflag, int x, int y, int shadow) {

	    if (!_service.drawing)
	        return; // No drawing cause out of bitmap return

	    int iy = 0;
	    int ExColor = Serv.LGra.getColor();

	    // The shadow is a full-size rectangle in the caller's current color, offset down and right
	    // by shadow pixels. It is drawn before the flag so the flag covers most of it.
	    if (shadow != 0) {
	        PutGraph(2, x + shadow, y + shadow, 15, 10);
	    }

	    if (nflag == 1) {
	        Serv.LGra.setColor(225, 0, 0);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        for (iy = 0; iy < 10; iy += 2) {
	            PutGraph(0, x, y + iy, x + 15, y + iy);
	        }
	        Serv.LGra.setColor(0, 0, 225);
	        PutGraph(2, x, y, 5, 5);
	    } else if (nflag == 2) {
	        // Flag Ita
	        Serv.LGra.setColor(0, 190, 0);
	        PutGraph(2, x, y, 5, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(255, 0, 0);
	        PutGraph(2, x + 10, y, 5, 10);
	    } else if (nflag == 3) {
	        Serv.LGra.setColor(250, 250, 250);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(0, 0, 225);
	        PutGraph(2, x, y + 1, 15, 2);
	        PutGraph(2, x, y + 7, 15, 2);
	        PutGraph(0, x + 5, y + 4, x + 9, y + 4);
	        PutGraph(0, x + 7, y + 2, x + 7, y + 6);
	        PutGraph(0, x + 5, y + 5, x + 9, y + 5);
	    } else if (nflag == 4) {
	        Serv.LGra.setColor(0, 225, 0);
	        PutGraph(2, x, y, 5, 10);
	        Serv.LGra.setColor(250, 250, 250);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x + 10, y, 5, 10);
	        Serv.LGra.setColor(190, 190, 0);
	        PutGraph(2, x + 6, y + 3, 3, 4);
	    } else if (nflag == 5) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x + 5, y, 2, 10);
	        PutGraph(2, x, y + 4, 15, 2);
	    } else if (nflag == 6) {
	        Serv.LGra.setColor(0, 0, 0);
	        PutGraph(2, x, y, 5, 10);
	        Serv.LGra.setColor(190, 190, 0);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x + 10, y, 5, 10);
	    } else if (nflag == 7) {
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(190, 0, 0);
	        Serv.LGra.fillArc(x + 5, y + 3, 5, 5, 0, 360);
	    } else if (nflag == 8) {
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x + 5, y, 2, 10);
	        PutGraph(2, x, y + 4, 15, 2);
	    } else if (nflag == 9) {
	        Serv.LGra.setColor(0, 190, 0);
	        PutGraph(2, x, y, 5, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(190, 100, 0);
	        PutGraph(2, x + 10, y, 5, 10);
	    } else if (nflag == 10) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(0, 0, 230);
	        PutGraph(2, x + 5, y, 2, 10);
	        PutGraph(2, x, y + 4, 15, 2);
	    } else if (nflag == 11) {
	        // Flag GER
	        Serv.LGra.setColor(0, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(190, 190, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 12) {
	        Serv.LGra.setColor(50, 50, 190);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(190, 190, 0);
	        PutGraph(2, x + 5, y, 2, 10);
	        PutGraph(2, x, y + 4, 15, 2);
	    } else if (nflag == 13) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(230, 230, 0);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 14) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 15) {
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 16) {
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(0, x + 1, y, x + 15, y + 9);
	        PutGraph(0, x + 14, y, x, y + 9);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x + 7, y, 2, 10);
	        PutGraph(2, x, y + 4, 15, 2);
	    } else if (nflag == 17) {
	        Serv.LGra.setColor(100, 100, 190);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        for (iy = 0; iy < 10; iy += 2) {
	            PutGraph(0, x, y + iy, x + 15, y + iy);
	        }
	        Serv.LGra.setColor(100, 100, 190);
	        PutGraph(2, x, y, 5, 5);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(0, x + 2, y + 1, x + 2, y + 5);
	        PutGraph(0, x, y + 3, x + 4, y + 3);
	    } else if (nflag == 18) {
	        // Flag Sui
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x + 7, y + 2, 2, 6);
	        PutGraph(2, x + 5, y + 4, 6, 2);
	    } else if (nflag == 19) {
	        // Flag Can
	        Serv.LGra.setColor(250, 250, 250);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 5, 10);
	        PutGraph(2, x + 10, y, 5, 10);
	        PutGraph(2, x + 6, y + 3, 3, 3);
	        PutGraph(0, x + 7, y + 2, x + 7, y + 7);
	    } else if (nflag == 20) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	        Serv.LGra.setColor(0, 0, 0);
	        PutGraph(0, x + 6, y + 5, x + 8, y + 5);
	        PutGraph(0, x + 7, y + 2, x + 7, y + 6);
	        PutGraph(0, x + 5, y + 4, x + 9, y + 4);
	    } else if (nflag == 21) {
	        Serv.LGra.setColor(50, 50, 190);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(0, x + 10, y + 2, x + 10, y + 2);
	        PutGraph(0, x + 3, y + 7, x + 3, y + 7);
	        PutGraph(0, x + 13, y + 4, x + 13, y + 4);
	        Serv.LGra.setColor(50, 50, 190);
	        PutGraph(2, x, y, 7, 5);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(0, x, y, x + 7, y + 5);
	        PutGraph(0, x + 7, y, x, y + 5);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(0, x + 4, y, x + 4, y + 5);
	        PutGraph(0, x, y + 3, x + 7, y + 3);
	    } else if (nflag == 22) {
	        Serv.LGra.setColor(0, 0, 230);
	        PutGraph(2, x, y, 5, 10);
	        Serv.LGra.setColor(230, 230, 230);
	        PutGraph(2, x + 5, y, 5, 10);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x + 10, y, 5, 10);
	    } else if (nflag == 23) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 5);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y + 5, 15, 5);
	        Serv.LGra.setColor(0, 0, 0);
	        PutGraph(2, x, y + 1, 2, 8);
	        PutGraph(2, x + 2, y + 3, 2, 4);
	        Serv.LGra.setColor(0, 190, 0);
	        PutGraph(0, x, y, x + 5, y + 5);
	        PutGraph(0, x, y + 9, x + 4, y + 5);
	        PutGraph(2, x + 5, y + 4, 10, 2);
	    } else if (nflag == 24) {
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(250, 250, 250);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 25) {
	        Serv.LGra.setColor(255, 255, 255);
	        PutGraph(2, x, y, 15, 5);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 5, 15, 5);
	        Serv.LGra.setColor(0, 0, 190);
	        PutGraph(2, x, y + 2, 3, 6);
	        PutGraph(0, x, y, x + 5, y + 5);
	        PutGraph(0, x, y + 9, x + 4, y + 5);
	        PutGraph(0, x, y + 1, x + 4, y + 5);
	        PutGraph(0, x, y + 8, x + 3, y + 5);
	    } else if (nflag == 26) {
	        Serv.LGra.setColor(240, 240, 0);
	        PutGraph(2, x, y, 15, 4);
	        Serv.LGra.setColor(0, 190, 190);
	        PutGraph(2, x, y + 5, 15, 4);
	        Serv.LGra.setColor(120, 215, 85);
	        PutGraph(2, x, y + 4, 15, 1);
	    } else if (nflag == 27) {
	        Serv.LGra.setColor(0, 0, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(250, 0, 0);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(0, 190, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 28) {
	        Serv.LGra.setColor(0, 190, 0);
	        PutGraph(2, x, y, 15, 3);
	        Serv.LGra.setColor(190, 190, 0);
	        PutGraph(2, x, y + 3, 15, 4);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 7, 15, 3);
	    } else if (nflag == 29) {
	        Serv.LGra.setColor(50, 50, 250);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(225, 225, 225);
	        PutGraph(2, x, y + 2, 15, 2);
	        PutGraph(2, x, y + 6, 15, 2);
	        Serv.LGra.setColor(190, 0, 0);
	        PutGraph(2, x, y + 2, 3, 6);
	        PutGraph(0, x, y, x + 5, y + 5);
	        PutGraph(0, x, y + 9, x + 4, y + 5);
	        PutGraph(0, x, y + 1, x + 4, y + 5);
	        PutGraph(0, x, y + 8, x + 3, y + 5);
	    } else if (nflag == 30) {
	        Serv.LGra.setColor(0xFF0000);
	        PutGraph(2, x, y, 15, 10);
	        Serv.LGra.setColor(0xFF00);
	        PutGraph(2, x, y, 7, 10);
	        Serv.LGra.setColor(0xFFFF00);
	        PutGraph(2, x + 7 - 3, y + 5 - 1, 6, 3);
	    }

	    // Restores the color saved on entry so callers keep their drawing color.
	    Serv.LGra.setColor(ExColor);
	}

	/**
	 * Leaves the clip set to the filled rectangle; callers that draw elsewhere afterward must
	 * reset it.
	 */
	public static final void fill(int x, int y, int width, int height, int c) {
		Serv.LGra.setColor(c);
		Serv.LGra.setClip(x, y, width, height);
		Serv.LGra.fillRect(x, y, width, height);
	}

	int RotXWorld = 0;
	int RotYWorld = 0;

	/**
	 * Draws the scrolling globe used by SelectLanguage: image bob 1 repeated side by side and
	 * shifted by RotXWorld, then mask bob 2 centered on MainX, MainY. Nothing happens until the
	 * mask is loaded, and the easing below still advances while drawing is off.
	 */
	void PutWorld(int MainX, int MainY, int RotX, int RotY, boolean Pointer) {
		if (_service.Bob[2] == null)
			return;

		// Eases toward the target by a quarter of the gap plus one step in the gap's sign, so
		// small gaps still close. From 0 toward 10: 10>>2 = 2, plus 1, gives 3. Toward -2: -2>>2 =
		// -1, plus -1, lands on -2 at once.
		RotXWorld += (((RotX - RotXWorld) >> 2) + _service.Sgn(RotX - RotXWorld));
		RotYWorld += (((RotY - RotYWorld) >> 2) + _service.Sgn(RotY - RotYWorld));
		// Wraps the scroll into 0 to width-1 for the leftward (negative) rotations SelectLanguage
		// feeds in, so the three copies drawn below cover the visible window.
		int AuxRotX = (-RotXWorld + _service.BobW(1)) % _service.BobW(1);

		if (_service.drawing == false)
			return;

		int exx = Serv.LGra.getClipX();
		int exy = Serv.LGra.getClipY();
		int exw = Serv.LGra.getClipWidth();
		int exh = Serv.LGra.getClipHeight();

		int nwx, nwy, nww, nwh;

		// Narrows the clip to a box of the mask's width and twice its height centered on the
		// globe, bounded by the clip already set, so the tiled copies stay inside it. The old clip
		// is restored at the end.
		nwx = MainX - (_service.BobW(2) >> 1);
		nwy = MainY - (_service.BobH(2) >> 1);
		nww = _service.BobW(2);
		nwh = _service.BobH(2) * 2;

		if (exx > nwx) {
			nww -= exx - nwx;
			nwx = exx;
		}
		if (exy > nwy) {
			nwh -= exy - nwy;
			nwy = exy;
		}
		if (exw < nww)
			nww = exw;
		if (exh < nwh)
			nwh = exh;

		Serv.LGra.setClip(nwx, nwy, nww, nwh);

		_service.PutBob(1, MainX + AuxRotX + (_service.BobW(1) >> 1), MainY, Graphics.VCENTER | Graphics.HCENTER);
		_service.PutBob(1, MainX + AuxRotX - (_service.BobW(1) >> 1), MainY, Graphics.VCENTER | Graphics.HCENTER);
		_service.PutBob(1, MainX + AuxRotX - (_service.BobW(1) >> 1)
			- _service.BobW(1), MainY, Graphics.VCENTER | Graphics.HCENTER);

		if (_service.Bob[2] != null)
			_service.PutBob(2, MainX, MainY, Graphics.VCENTER | Graphics.HCENTER);

		if (_service.drawing & Pointer) {
			Serv.LGra.setColor(255, 0, 0);
			PutGraph(4, MainX - 2, MainY + RotYWorld - 2 - (_service.BobH(2) >> 1), 4, 4, 4, 4);
		}

		Serv.LGra.setClip(exx, exy, exw, exh);

	}

	int SpeedPhone = 1;

	/**
	 * Draws a filled rectangle in Col_BK with an outline in Col_FR. x2 and y2 go straight to
	 * fillRoundRect and drawRoundRect, so they act as width and height. SpeedPhone 0 forces square
	 * corners.
	 */
	void Window(Graphics g, int x1, int y1, int x2, int y2, int rx, int ry) {
		if (!_service.drawing)
			return; // No drawing cause out of bitmap return
		if (SpeedPhone == 0) {
			rx = 0;
			ry = 0;
		}

		if ((rx != 0 | ry != 0)) {
			g.setColor(Col_BK);
			// The fill uses corner arcs 5 larger than the outline's.
			PutGraph(g, 4, x1, y1, x2, y2, rx + 5, ry + 5);
			g.setColor(Col_FR);
			PutGraph(g, 3, x1, y1, x2, y2, rx, ry);
		} else {
			g.setColor(Col_BK);
			PutGraph(g, 2, x1, y1, x2, y2);
			g.setColor(Col_FR);
			PutGraph(g, 3, x1, y1, x2, y2, 0, 0);
		}

	}

	void PutGraph(int type, int x1, int y1, int x2, int y2, int dx, int dy) {
		PutGraph(Serv.LGra, type, x1, y1, x2, y2, dx, dy);
	}

	/**
	 * Types 3 and 4 draw and fill round rectangles with arc sizes dx and dy; any other type draws
	 * nothing here.
	 */
	void PutGraph(Graphics g, int type, int x1, int y1, int x2, int y2, int dx, int dy) {

		if (!_service.drawing)
			return; // No drawing cause out of bitmap return
		if (type == 3)
			g.drawRoundRect(x1, y1, x2, y2, dx, dy);
		if (type == 4)
			g.fillRoundRect(x1, y1, x2, y2, dx, dy);

	}

	void PutGraph(int type, int x1, int y1, int x2, int y2) {
		PutGraph(Serv.LGra, type, x1, y1, x2, y2);
	}

	/**
	 * Types 0, 1 and 2 draw a line between two points, outline a rectangle, and fill a rectangle.
	 * For types 1 and 2 the last two arguments are width and height. Unlike the round-rect
	 * overload, this one does not check Serv's drawing flag.
	 */
	void PutGraph(Graphics g, int type, int x1, int y1, int x2, int y2) {
		if (type == 0)
			g.drawLine(x1, y1, x2, y2);
		if (type == 1)
			g.drawRect(x1, y1, x2, y2);
		if (type == 2)
			g.fillRect(x1, y1, x2, y2);
	}

	/**
	 * Adds one ambient light and one directional light to iWorld, each at intensity 0.45.
	 */
	private void buildSceneLights() {
		Light iLightRight = new Light();

		iLight2.setMode(Light.AMBIENT);
		iLight2.setIntensity(0.45f);

		iLight1.setMode(Light.DIRECTIONAL);
		iLight1.setIntensity(0.45f);

		iLightRight.translate(0, -50f, 0);
		iLightRight.setMode(Light.DIRECTIONAL);
		iLightRight.setIntensity(0.25f);
		iLightRight.postRotate(-90, 0, 0, 1f);

		iWorld.addChild(iLight2);
		iWorld.addChild(iLight1);

	}

	/**
	 * Builds the session's first player bubble and preview bubble, creates the "Next" label sprite
	 * once, and sets the aim direction, then paints the reflector sprites in the player's color.
	 * Every failure inside is swallowed.
	 */
	public void initGeoBubbles() {
		try {
			_iGeoBubble = null;
			_iGeoBubble = new GeoBubble3D(GeoBubble3D.GEOM_NONE, iWorld, AbstractBubble.getRandomColor(), false, false);
			// geometry 1 is the bonus bubble
			int geometry = (Serv.Rand(20) > 19) ? GeoBubble3D.GEOM_BONUS : GeoBubble3D.GEOM_NONE;

			if (_nextPlaneApp == null) {
				_nextPlaneApp = Serv.makeAppearance(null, -1, -1, true, CompositingMode.ALPHA_ADD);
			}

			if (_nextPlane == null) {
				_nextPlaneImage = _service.textImage("Next", 1);
				// Image2D needs RGBA bytes, so the ARGB pixels of the text image are converted
				// first.
				_nextPlaneImage2d = new Image2D(Image2D.RGBA, _nextPlaneImage.getWidth(),  _nextPlaneImage.getHeight(),  Serv.ArgbToRgba(Serv.getArgbData( _nextPlaneImage), _nextPlaneImage.getWidth(),_nextPlaneImage.getHeight())); 
				_nextPlane = new Sprite3D(false, _nextPlaneImage2d, _nextPlaneApp);
				_nextPlane.translate(-Puzzle.bottomLeftX + 3, 1.5f, 0f);
				iWorld.addChild(_nextPlane);
			}
			_nextGeoBubble = new GeoBubble3D(geometry, iWorld, AbstractBubble.getRandomColor(), true, false);
			_nextGeoBubble.translate(-Puzzle.bottomLeftX + 2f, 0f, 3f);
			// The player bubble sits at playerBubbleInitialLoc's position. The preview sits at x =
			// -bottomLeftX + 2, next to the "Next" label at x + 3.
			_iGeoBubble.translate(0f, Puzzle.bottomLeftY + 0.5f, PLAYER_BUBBLE_DEFUALT_Z);
			// The initial aim points straight toward smaller z with length 0.1; resetGeoBubble
			// later sets a unit-length aim.
			_iGeoBubble.directionVec = MicroVect.vector(0f, 0f, -0.1f);
			_iGeoBubble.velocityVec = MicroVect.vector(1f, 1f, 2f);
			_iGeoBubble.accelVec = MicroVect.vector(1f, 1f, -1f);
			dirVectorAngleZx = 0f;
			dirVectorAngleYz = 0f;

			// Reflector sprites are reached by their user IDs 1 to 4 and given the texture of the
			// player's color.
			int bCount = _reflectionGroup.getChildCount();
			for (int i = 0; i < bCount; i++) {
				try {
					((Sprite3D) _reflectionGroup.find(i + 1)).setImage(BillboardBubble.bubbleTextures[AbstractBubble.getIndexFromColor(_iGeoBubble.bubble3D.iColor)]);
				} catch (Exception e) {
				}
			}
			_isReflectionRemoved = true;
			System.gc();
		} catch (Exception e) {
		}
	}

	int resetCounter = 0;
	
	/**
	 * Turns the preview bubble into the new player bubble and draws a fresh preview. It then
	 * re-aims straight ahead, redraws the puzzle once, and adds a puzzle layer when one is due.
	 * Called after every shot and when the bubble timer expires.
	 */
	private void resetGeoBubble() {
		try {
			// A change of geometry needs a rebuilt GeoBubble3D. A bonus preview makes a bonus
			// player bubble, and a bonus player followed by a normal preview makes a normal one.
			// Otherwise only the color of the billboard and of every projector sprite changes, and
			// the projector and bubble are re-added to iWorld.
			if (_nextGeoBubble.myGeometry == GeoBubble3D.GEOM_BONUS) {
				_iGeoBubble.destroy();
				_iGeoBubble = null;
				_iGeoBubble = new GeoBubble3D(GeoBubble3D.GEOM_BONUS, iWorld, _nextGeoBubble.bubble3D.iColor, false, true);
			} else if (_iGeoBubble.myGeometry == GeoBubble3D.GEOM_BONUS) {
				_iGeoBubble.destroy();
				_iGeoBubble = null;
				_iGeoBubble = new GeoBubble3D(GeoBubble3D.GEOM_NONE, iWorld, _nextGeoBubble.bubble3D.iColor, false, false);
			} else {
				((BillboardBubble) _iGeoBubble.bubble3D).changeColor(_nextGeoBubble.bubble3D.iColor);
				int count = _iGeoBubble.projectorGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					((Sprite3D) _iGeoBubble.projectorGroup.getChild(i)).setImage(BillboardBubble.bubbleTextures[AbstractBubble.getIndexFromColor(_iGeoBubble.bubble3D.iColor)]);
				}
				_iGeoBubble.addProjector();
				_iGeoBubble.addToGroup(iWorld);
			}
			_iGeoBubble.setLocation(0f, Puzzle.bottomLeftY + 0.5f, PLAYER_BUBBLE_DEFUALT_Z);
			
			// Bonus chance grows with the level up to level 7. A bonus comes when Serv.Rand(20)
			// exceeds 19 - p, so it must be more than 18 at level 1 and more than 12 from level 7
			// on.
			int p = (currentLevel > 7) ? 7 : currentLevel;
			boolean isBonus = Serv.Rand(20) > (18 - p + 1);
			// Post-increment: the first MAX_BONUS_PER_LEVEL (13) bonus draws of a level succeed
			// and later ones are refused, though the counter keeps climbing.
			if (isBonus && _nBonus++ >= MAX_BONUS_PER_LEVEL) {
				isBonus = false;
			}			
			this.resetCounter++;
			if (isBonus) {
				try {
					_nextGeoBubble.destroy();
					_nextGeoBubble = null;
					_nextGeoBubble = new GeoBubble3D(GeoBubble3D.GEOM_BONUS,
							iWorld, AbstractBubble.getRandomColor(), true, true);

					_nextGeoBubble.translate(-Puzzle.bottomLeftX + 2f, 0f, 3f);
				} catch (Exception e) {
					
				}
			} else if (_nextGeoBubble.myGeometry == GeoBubble3D.GEOM_BONUS) {
				_nextGeoBubble.destroy();
				_nextGeoBubble = null;
				_nextGeoBubble = new GeoBubble3D(GeoBubble3D.GEOM_NONE, iWorld, 
						AbstractBubble.getRandomColor(), true,false);
				_nextGeoBubble.translate(-Puzzle.bottomLeftX + 2f, 0f, 3f);
			} else {
				((BillboardBubble) _nextGeoBubble.bubble3D).changeColor(AbstractBubble.getRandomColor());
				try {
					_nextGeoBubble.addToGroup(iWorld);
				}catch(Exception e) {
					System.out.println("exeption reset... ");
					e.printStackTrace();
				}
			}
			int count = _reflectionGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				((Sprite3D) _reflectionGroup.getChild(i)).setImage(BillboardBubble.bubbleTextures[AbstractBubble.getIndexFromColor(_iGeoBubble.bubble3D.iColor)]);
			}
		} catch (Exception e) {
		}
		// The new bubble aims along -z again. The projector transform is set to identity, so zVec
		// transformed by it stays (0, 0, -1), and both aim angles return to 0.
		_iGeoBubble.projectorTr.setIdentity();
		_iGeoBubble.projectorGroup.setTransform(_iGeoBubble.projectorTr);
		float[] zVec = { 0, 0, -1, 0f };
		_iGeoBubble.projectorTr.transform(zVec);
		_iGeoBubble.directionVec = zVec;
		dirVectorAngleZx = 0f;
		dirVectorAngleYz = 0f;

		// One frame with the puzzle enabled so its image shows the shot, then puzzle rendering is
		// switched off for the cheaper frames that follow.
		shouldRenderWholeScene = true;
		_shouldRenderPuzzle = true;
		_iPuzzle.setRenderingEnabled(true);
		updateScreen();
		_shouldRenderPuzzle = false;
		_iPuzzle.setRenderingEnabled(false);
		shouldRenderWholeScene = false;
		
		// A layer is added every _addLayerLimit shots, or whenever fewer than 10 bubbles remain.
		// addLayer's result tells the bubble fire routine that the next normal landing ends the
		// game.
		if (fireCounter == _addLayerLimit || Puzzle.nBubbles < 10) {
			fireCounter = 0;
			isLastLayerReached = _iPuzzle.addLayer();	
		}						        	
	}

	boolean isLastLayerReached = false;
	int ccc = 0;
	private Appearance bubbleApp = null;

	/**
	 * Camera.translate is relative, so the move is the difference from the current translation;
	 * the stored fields then hold the absolute position.
	 */
	public void setCameraLocation(float x, float y, float z) {
		float[] currentLocation = getCameraLocation();
		_iCamera.translate(x - currentLocation[0], y - currentLocation[1], z - currentLocation[2]);
		this._iCameraX = x;
		this._iCameraY = y;
		this._iCameraZ = z;
	}

	private float[] getCameraLocation() {
		float[] currentLocation = new float[3];
		_iCamera.getTranslation(currentLocation);
		return currentLocation;
	}

	/**
	 * Rotautes the camera during camera controls off and projector controls 
	 * Here camera rotation happens with regard to its initial transformation
	 * after the menus and not with its current transformation
	 * 
	 * @param cameraMoveDirection
	 */
	private void setCameraTransform(int cameraMoveDirection) {
		try {
			// Rebuilds the orientation from identity: yaw about y in degrees, then pitch about x
			// converted from radians. Every handled direction builds the same rotation.
			_iCameraTransform.setIdentity();
			switch (cameraMoveDirection) {
			case DIRECTION_DOWN:
			case DIRECTION_UP:
				_iCameraTransform.postRotate(_iCameraAngleWithZxDegrees, 0, 1f, 0);
				_iCameraTransform.postRotate(-_iCameraAngleOnZyRadians * TO_DEGREES, 1f, 0, 0);
				break;
			case DIRECTION_RIGHT:// change cameraAngleWithZx
			case DIRECTION_LEFT:// change cameraAngleWithZx
			case DIRECTION_BACKWARD:
			case DIRECTION_FORWARD:
				_iCameraTransform.postRotate(_iCameraAngleWithZxDegrees, 0, 1f, 0);
				_iCameraTransform.postRotate(-_iCameraAngleOnZyRadians * TO_DEGREES, 1f, 0, 0);
				break;
			default:
				break;
			}
			// setTransform replaces only the node's general transform component. The translation
			// set by setTranslation in updateCameraParams is kept separately, so position and
			// orientation do not overwrite each other.
			_iCamera.setTransform(_iCameraTransform);
		} catch (Exception e) {
		}
	}

	/**
	 * Applies one step of camera movement and recomputes the camera's position and orientation
	 * from the stored height, zoom and yaw. Height moves in steps of 3 within -12 to 12. Yaw moves
	 * in steps of 15 degrees: from 0 it reaches 75 (because 60 is still below 65) and -75. Each
	 * height or yaw step also changes zoom by 1.5, and isStabilizing flips that sign so
	 * stabilizeCamera undoes what the keys did.
	 */
	public void updateCameraParams(int cameraMoveDirection, boolean isStabilizing) {
		switch (cameraMoveDirection) {
		// These two cases keep zoom within 0.5 to 501.5: it shrinks only from 2 or more and grows
		// only from 500 or less.
		case ZOOM_IN:
			if (_iCameraZoom >= 2.0) {
				_iCameraZoom -= CAM_ZOOM_STEP;
			}
			break;
		case ZOOM_OUT:
			if (_iCameraZoom <= 500) {
				_iCameraZoom += CAM_ZOOM_STEP;
			}
			break;
		case DIRECTION_DOWN: {
			if (_iCameraHeight > -12f) {
				_iCameraHeight -= CAM_HEIGHT_STEP;
				if (!isStabilizing) {
					_iCameraZoom -= CAM_ZOOM_STEP;
				} else {
					_iCameraZoom += CAM_ZOOM_STEP;
				}
			}
		}
		break;
		case DIRECTION_UP:
			if (_iCameraHeight < 12f) {
				_iCameraHeight += CAM_HEIGHT_STEP;
				if (!isStabilizing) {
					_iCameraZoom -= CAM_ZOOM_STEP;
				} else {
					_iCameraZoom += CAM_ZOOM_STEP;
				}
			}
			break;
		case DIRECTION_LEFT:
			if (_iCameraAngleWithZxDegrees > -65) {
				_iCameraAngleWithZxDegrees -= CAM_ROTATION_STEP_DEGREES;
				if (_iCameraAngleWithZxDegrees < -180) {
					_iCameraAngleWithZxDegrees += 360;
				}
				if (!isStabilizing) {
					_iCameraZoom += CAM_ZOOM_STEP;
				} else {
					_iCameraZoom -= CAM_ZOOM_STEP;
				}
			}
			break;
		case DIRECTION_RIGHT:
			if (_iCameraAngleWithZxDegrees < 65) {
				_iCameraAngleWithZxDegrees += CAM_ROTATION_STEP_DEGREES;
				if (_iCameraAngleWithZxDegrees > 180) {
					_iCameraAngleWithZxDegrees = -(360 - _iCameraAngleWithZxDegrees);
				}

				if (!isStabilizing) {
					_iCameraZoom += CAM_ZOOM_STEP;
				} else {
					_iCameraZoom -= CAM_ZOOM_STEP;
				}

			}
			break;
		default:
			break;
		}
		// Pitch is the camera's angle above the plane, measured at 0.4 times the zoom distance.
		// With height 6 and zoom 20: 0.4·20 = 8, the distance is sqrt(36 + 64) = 10, and the pitch
		// is asin(0.6) ≈ 0.64 rad, about 37 degrees.
		float distToOrigin = (float) Math.sqrt(_iCameraHeight * _iCameraHeight + 
				(_iCameraZoom * 0.4f) * (_iCameraZoom * 0.4f));
		_iCameraAngleOnZyRadians = Serv.inverseSine(_iCameraHeight / distToOrigin);
		// Position on a circle of radius zoom around the y axis; yaw 0 puts the camera at (0,
		// height, zoom).
		_iCameraZ = _iCameraZoom * (float) Math.cos(_iCameraAngleWithZxDegrees * TO_RADIANTS);
		_iCameraX = _iCameraZoom * (float) Math.sin(_iCameraAngleWithZxDegrees * TO_RADIANTS);
		_iCamera.setTranslation(_iCameraX, _iCameraHeight, _iCameraZ);
		setCameraTransform(cameraMoveDirection);
	}

	/**
	 * Steps the camera back one notch per frame on each axis until pitch and yaw are both exactly
	 * 0, drawing each step with Sync(40). The loop ends because keys move height by 3 and yaw by
	 * 15 from zeroed values, so stepping back lands on exactly 0. The reversed zoom change of each
	 * step also restores the zoom.
	 */
	private void stabilizeCamera() {
		shouldRenderWholeScene = true;
		while (!(_iCameraAngleOnZyRadians == 0 && _iCameraAngleWithZxDegrees == 0)) {
			if (_iCameraAngleOnZyRadians > 0) {
				updateCameraParams(DIRECTION_DOWN, true);
			} else if (_iCameraAngleOnZyRadians != 0) {
				updateCameraParams(DIRECTION_UP, true);
			}

			if (_iCameraAngleWithZxDegrees > 0) {
				updateCameraParams(DIRECTION_LEFT, true);
			} else if (_iCameraAngleWithZxDegrees != 0) {
				updateCameraParams(DIRECTION_RIGHT, true);
			}
			updateScreen(40);
		}
		updateScreen();
		shouldRenderWholeScene = false;
		wasCameraReleased = false;
	}

	private static float[] negYVector = { 0f, -1f, 0f };
	
	/**
	 * Turns the aim by one step and rotates the projector group to match. It then finds where the
	 * aim ray first meets the roof or a side wall, places and turns the reflector group there, and
	 * sets the number of aim bubbles to the distance rounded up. When the hit lies behind the
	 * puzzle's back plane, the reflector is taken out of the world instead.
	 */
	private void moveProjector(int direction) {
		_iGeoBubble.projectorTr.setIdentity();
		
		// Clamps by testing before stepping. With 1.6-degree steps, pitch tops out at 46.4
		// (because 44.8 is still below 45) and yaw reaches ±35.2. Down stops once pitch drops
		// below 1.
		switch (direction) {		
		case DIRECTION_UP:
			if (dirVectorAngleYz < 45f) {
				dirVectorAngleYz += PROJECTOR_ROTATION_STEP;
			}
			break;
		case DIRECTION_DOWN:
			if (dirVectorAngleYz >= 1) {
				dirVectorAngleYz -= PROJECTOR_ROTATION_STEP;
			}
			break;
		case DIRECTION_LEFT:
			if (dirVectorAngleZx < 35) {
				dirVectorAngleZx += PROJECTOR_ROTATION_STEP;
			}
			break;
		case DIRECTION_RIGHT:
			if (dirVectorAngleZx > -35) {
				dirVectorAngleZx -= PROJECTOR_ROTATION_STEP;
			}
			break;
		case DIRECTION_FORWARD:
		case DIRECTION_BACKWARD:
		default:
			break;
		}
		
		// Yaw first, then pitch, on a transform reset to identity at the top, so the aim depends
		// only on the two stored angles.
		_iGeoBubble.projectorTr.postRotate(dirVectorAngleZx, 0, 1, 0);
		_iGeoBubble.projectorTr.postRotate(dirVectorAngleYz, 1, 0, 0);
		_iGeoBubble.projectorGroup.setTransform(_iGeoBubble.projectorTr);
		// w = 0 makes transform() rotate the vector as a direction and ignore any translation.
		float[] zVec = { 0, 0, -1, 0f };
		_iGeoBubble.projectorTr.transform(zVec);
		_iGeoBubble.directionVec = zVec;
		zVec = null;
						
		boolean isRoofIntersect = true;
		// First tries the roof plane y = wallY - 0.1 with normal -y. The hit is rejected if it
		// falls behind the back plane or outside bottomLeftX to -bottomLeftX on x.
		float[] pI = getRayPlaneIntersect(negYVector, new float[] { 0f, _iPuzzle.wallY - 0.1f, 0f }, _iGeoBubble.directionVec, playerBubbleInitialLoc);
		if (pI == null || pI[2] < Puzzle.bottomLeftZ || pI[0] < Puzzle.bottomLeftX || pI[0] > -Puzzle.bottomLeftX) {
			isRoofIntersect = false;
			// Then uses the side wall the ray heads toward. For a non-negative x direction that is
			// the plane x = wallX - 0.1 with normal -x; otherwise it is x = -(wallX - 0.1) with
			// normal +x.
			pI = getRayPlaneIntersect(new float[] { (_iGeoBubble.directionVec[0] >= 0) ? -1f : 1f, 0f, 0f },
				new float[] { (_iGeoBubble.directionVec[0] >= 0) ? _iPuzzle.wallX - 0.1f : -_iPuzzle.wallX + 0.1f, 0f, 0f }, 
				_iGeoBubble.directionVec, playerBubbleInitialLoc);																													
		} 
		try {
			if (pI != null && pI[2] >= Puzzle.bottomLeftZ) {							
				if (_isReflectionRemoved) {
					iWorld.addChild(_reflectionGroup);
				}
				_reflectorTransform.setIdentity();
				// A roof hit rotates the reflector row by the negated pitch about x. A wall hit
				// rotates it by the negated yaw about y and then by the pitch about x.
				if (isRoofIntersect) {
					_reflectorTransform.postRotate(-dirVectorAngleYz, 1f, 0f, 0f);	
				} else {
					_reflectorTransform.postRotate(-dirVectorAngleZx, 0f, 1f, 0f);
					_reflectorTransform.postRotate(dirVectorAngleYz, 1f, 0f, 0f);
				}
				
				_reflectionGroup.setTransform(_reflectorTransform);
				Serv.setObjectLocation(_reflectionGroup, pI[0], pI[1], pI[2]);
							
				// One aim bubble per unit of distance, rounded up: a hit 7.3 units from the player
				// asks for 8, and the projector gains or loses bubbles to match.
				float x = pI[0] - playerBubbleInitialLoc[0]; 
				float y = pI[1] - playerBubbleInitialLoc[1];
				float z = pI[2] - playerBubbleInitialLoc[2];
				float r = Serv.sqrt(z * z + x * x);
				float r2 = Serv.sqrt(y * y + r * r);
				int reqBubbles = (int)Math.ceil(r2);
				if (_iGeoBubble.nProjectorBubbles < reqBubbles) {
					_iGeoBubble.addProjectorBubbles(reqBubbles - _iGeoBubble.nProjectorBubbles, _iGeoBubble.bubble3D.iColor);
				} else if (reqBubbles < _iGeoBubble.nProjectorBubbles) {
					_iGeoBubble.removeProjectorBubbles(_iGeoBubble.nProjectorBubbles - reqBubbles);
				}
				_isReflectionRemoved = false;
			} else {
				if (!_isReflectionRemoved) {
					iWorld.removeChild(_reflectionGroup);
				}
				_isReflectionRemoved = true;
			}
		} catch (Exception e) {
		}
		pI = null;
		Thread.yield();
	}

	private boolean _isReflectionRemoved = true;
	private boolean _shouldReturnToMenus = false;
	
	/**
	 * Clears the score and shot counter, strips the aim bubbles, turns off camera mode, and resets
	 * the bubble timer. When a puzzle exists it also raises _shouldReturnToMenus, which makes
	 * gotoPauseMenu report that the session should end.
	 */
	private void resetGame() {		
		fireCounter = 0;
		_score = 0;
		if (_iPuzzle != null) {
			_shouldReturnToMenus = true;
		}
		if (_iGeoBubble != null) {
			_iGeoBubble.removeProjetors();
		}
		if (_nextPlane != null) {
		}
		if (_nextGeoBubble != null) {
		}
		if (isCameraControlsOn) {
			isCameraControlsOn = false;
		}		
		System.gc();		
		resetFireTimer();
		updateScreen();
	}

	/**
	 * Startup sequence before the first game: black background, camera low in front of the scene,
	 * intro logo, sounds, language-1 strings with fonts and the splash image in bob 0, the 3D
	 * splash, language choice, then the menu until Play is picked.
	 */
	public void menuLoop() {
		_iBackground.setColor(0);
		setCameraLocation(0.01f, Puzzle.bottomLeftY, 5f);
		_iCameraZoom = 5f;
		_iCameraHeight = Puzzle.bottomLeftY;
		showIntro();
		loadSounds();
		mSound.SoundVol = DEFAULT_VOL;
		// Loads language 1 first so the splash and language screens have strings; SelectLanguage
		// then replaces them with the chosen language. The bob 0 loaded here also serves as
		// BOB_MENU_BKG behind the menus.
		initResources();
		System.out.println("show splash....");
		showSplash();
		System.out.println("select language 1....");
		SelectLanguage();

		try {
			System.out.println("gotomenuloop....");
			goToMenuLoop();
			stopSound(ID_MENU_SOUND);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	Bubble3D loader = null;
	public static boolean isEventsDisabled = false;

	/**
	 * Sets up a level with events disabled. Only level 1 is built here: a new Puzzle on first
	 * launch, or the existing one reset, attached to iWorld and rendered once with puzzle
	 * rendering on. The first launch then creates the bubbles with initGeoBubbles. Later sessions
	 * re-add the "Next" sprite that gotoMenu removed and reuse the bubbles through resetGeoBubble.
	 */
	private void startLevel(int level) throws Exception {
		_shouldReturnToMenus = false;
		fireCounter = 0;
		isEventsDisabled = true;
		currentLevel = level;
		if (!_isFirstTimeLaunch) {
		}
		switch (level) {
		case 1:
			gameMode = LOADING_MODE;
			createLoaderMesh();
			if (_iPuzzle == null) {
				_iPuzzle = new Puzzle(6, 6, 2, this);
			} else {
				_iPuzzle.resetPuzzleForNewLevel();
			}			
			loaderMeshFadeAway();
			_iPuzzle.addToGroup(iWorld);
			gameMode = PLAY_MODE;
			_iPuzzle.setRenderingEnabled(true);
			_shouldRenderPuzzle = true;
			updateScreen();
			_iPuzzle.setRenderingEnabled(false);
			_shouldRenderPuzzle = false;
			// Player start position used by moveProjector and the bubble fire routine for every
			// ray and flight.
			playerBubbleInitialLoc = new float[] { 0f, Puzzle.bottomLeftY + 0.5f,
				PLAYER_BUBBLE_DEFUALT_Z };
			destroyLoaderMesh();
			System.gc();
			break;
		default:
			break;
		}
		_missedCounter = 0;
		_missedTime = 0;
		if (_isFirstTimeLaunch) {
			initGeoBubbles();
		} else {
			iWorld.addChild(_nextPlane);
			resetGeoBubble();
		}
		isEventsDisabled = false;
		_isFirstTimeLaunch = false;
	}

	public void createLoaderMesh() {
	}
	short counter = 3;
	int loaderAng = 0;

	public void updateLoaderMesh() {
	}

	public void destroyLoaderMesh() {
	}

	public void loaderMeshFadeAway() {
	}

	public void setDebugMessage(String s) {
	}

	/**
	 * Set by mainLoop once no arrow key is held after a camera move. The next pass runs
	 * stabilizeCamera, which clears it.
	 */
	static boolean wasCameraReleased = false;
	/**
	 * One background per currentLevel % 4. checkLevelIncrease and mainLoop free the old slot and
	 * load the new one, so normally only the current level's image is held.
	 */
	static Image2D[] backImage = new Image2D[4];
	
	/**
	 * Runs one game session. It attaches the level background, switches to the game camera and
	 * difficulty settings, and starts level 1. It then loops reading keys and redrawing until the
	 * game-over delay passes, the pause menu asks to leave, or a game-over message finishes. On
	 * exit, gotoMenu detaches the game nodes and the counters are reset.
	 */
	public void mainLoop() {						
		try {
			_iBackground = new Background();
			_iBackground.setImage(backImage[currentLevel % 4]);			
			iWorld.setBackground(_iBackground);
		} catch (Exception e) {
		}
		try {
			mSound.StopSound(ID_MENU_SOUND); 
		} catch (Exception e) {}

		// Cancels the menu camera's tilt and places the camera 20 units out on z; see
		// setCameraLocForGame.
		setCameraLocForGame();

		_service.InitSync();

		setGameParameters();
		
		try {
			startLevel(1);
		} catch (Exception ex) {
		}

		boolean done = false;

		// Seeds breath's counter with the current number of aim bubbles.
		_cBreath = _iGeoBubble.nProjectorBubbles;
		updateScreen();
		while (!done) {
			// _wasGameOver tells goToMenuLoop to open the main menu rather than the sound question.
			if (_isOver && System.currentTimeMillis() - _gameOverTime > 3000) {
				_isOver = false;
				_wasGameOver = true;
				// The next session starts at level 1, so its background is loaded now into slot 1
				// and shown.
				currentLevel = 1;
				
				try {
					backImage[currentLevel % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + currentLevel % 4 + ".png"));
					_iBackground.setImage(backImage[currentLevel % 4]);	
				} catch(Exception e) {}
				break;
			}
			
			if (!_isGameOver) {
				// checkKeyEvents returns false on every path, so done only becomes true through
				// the pause and game-over branches below.
				done = checkKeyEvents();
				// After any camera key press, releasing all four arrows starts stabilizeCamera on
				// this same pass, which brings the camera back to its game view.
				if (_didCameraChange) {
					if (!(_canvas.isLeftKeyPressed() || _canvas.isRightKeyPressed() 
							|| _canvas.isUpKeyPressed() || _canvas.isDownKeyPressed())) {
						wasCameraReleased = true;
						_didCameraChange = false;
					}
				}
				if (wasCameraReleased) {
					stabilizeCamera();
				}
			}
			
			// Frames are drawn only after an event, so an idle game does not re-render; with
			// camera controls on, the whole scene is drawn.
			if (_didEventOccur) {
				if (isCameraControlsOn) {
					shouldRenderWholeScene = true;
				}
				_didEventOccur = false;
				updateScreen();
				shouldRenderWholeScene = false;
			}

			// gotoPauseMenu returns true when the player left the game from the pause menu.
			// Otherwise the game view is rebuilt: one frame with only the puzzle enabled refreshes
			// its image, then the player bubble and reflector come back, the reflector only if it
			// was showing before the pause.
			if (_isPause) {
				_canvas.clearPuzzleOffscreen();
				if (gotoPauseMenu()) {
					done = true;
					break;
				} else {
					try {
						_iBackground.setImage(backImage[currentLevel % 4]);
					} catch(Exception e) {
						_iBackground.setColor(0);
					}
					setCameraLocForGame();					
					_iGeoBubble.setRenderingEnabled(false);
					_iPuzzle.setRenderingEnabled(true);
					_shouldRenderPuzzle = true;
					iWorld.removeChild(_reflectionGroup);
					updateScreen();
					_iGeoBubble.setRenderingEnabled(true);
					_iPuzzle.setRenderingEnabled(false);
					_shouldRenderPuzzle = false;
					if (!_isReflectionRemoved) {
						iWorld.addChild(_reflectionGroup);
					}
					if(isCameraControlsOn) {
						_iPuzzle.setRenderingEnabled(true);
						_shouldRenderPuzzle = true;
					}
					updateScreen();
				}
			}

			if (_isGameOver) {
				updateScreen();
			}

			// drawTimedMessage sets _isDrawMessageDone after its 200th call.
			if (_isGameOver && _isDrawMessageDone) {
				done = true;
			}
			Thread.yield();
		}

		_canvas.clearPuzzleOffscreen();
		gotoMenu();
		
		resetGame();
	}

	private boolean _didEventOccur = false;
	
	/**
	 * Pause screen: detaches every game node from iWorld, shows the pause submenu over a black
	 * background, and loops on menu keys. Returns true when the menus asked to leave the game
	 * (resetGame set _shouldReturnToMenus), with the nodes left detached. Otherwise it re-attaches
	 * the nodes, returns to PLAY_MODE and stops the menu music.
	 */
	private boolean gotoPauseMenu() {
		_canvas.resetAllKeys();
		_iPuzzle.removeFromGroup();
		_iGeoBubble.removeFromGroup();
		iWorld.removeChild(_reflectionGroup);
		try {
			_nextGeoBubble.removeFromGroup();
		} catch (Exception e) {
			e.printStackTrace();
		}
		iWorld.removeChild(_nextPlane);
		gameMode = MENU_MODE;
		
		if (_isUsingSound) {
			playSound(ID_MENU_SOUND, -1);
		}
		
		_iBackground.setImage(null);
		_iBackground.setColor(0);
		currentSubMenu = SUB_MENU_PAUSE;
		_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
		_menu.addToGroup(iWorld);
		setCameraLocForMenus();
		boolean done = false;

		expandMenu();

		int ang = 0;
		Sprite3D selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
		float[] selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);
		shouldRenderWholeScene = true;

		int frameCounter = 0;
		while (!done) {
			int menuChoice = checkMenukeys();
			// Math.sin takes radians, so ang counts radians, and the selected label drifts through
			// small cumulative moves. Every 300 frames, or on any key event, the label is put back
			// at its saved location and the selected label is fetched again.
			selectedMenuMesh.translate(0f, (float) (-0.3f * Math.sin(ang++ % 360)), 0f);
			if (++frameCounter == 300) {
				frameCounter = 0;
				_didEventOccur = true;
			}
			if (_didEventOccur) {
				_didEventOccur = false;
				Serv.setObjectLocation(selectedMenuMesh, selectedMenuMeshLoc[0], selectedMenuMeshLoc[1], selectedMenuMeshLoc[2]);
				selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
				selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);
				ang = 0;
			}
			if (menuChoice != -1) {
				done = performMenuFireAction(menuChoice);
				if (done) {
					break;
				}
			}
			if (!done) {
				_menu.selectionGroup.postRotate(15f, 0f, 1f, 0f);
			}
			if (!done) {
				updateScreen(130);
			}
		}
		selectedMenuMesh = null;
		if (_menu != null) {
			_menu.destroy();
			_menu = null;
		}
		if (_shouldReturnToMenus) {
			shouldRenderWholeScene = false;
			return true;
		}
		iWorld.addChild(_reflectionGroup);
		_iPuzzle.addToGroup(iWorld);
		_iGeoBubble.addToGroup(iWorld);
		_nextGeoBubble.addToGroup(iWorld);
		iWorld.addChild(_nextPlane);
		gameMode = PLAY_MODE;
		_isPause = false;
		
		shouldRenderWholeScene = false;
		mSound.StopSound(ID_MENU_SOUND);
		shouldRenderWholeScene = false;
		System.gc();
		return false;
	}

	private int _cBreath = 0;
	private int _rBreath = 1;
	float _breathTimer = 1.103f;

	/**
	 * Animates the aim. For as many calls as there are aim bubbles plus one, each call moves the
	 * projector group further along the aim direction by a growing _breathTimer (0.8 more per
	 * call). After that, each call reveals one reflector sprite, by user ID 1 to 4, with
	 * _refReflectorApp. On the fifth, the sprites are hidden again with a null appearance and the
	 * cycle restarts from 0. Without a visible reflector the cycle restarts at once.
	 */
	private void breath() {
		float[] disp = new float[3];
		_breathTimer += 0.80f;
		if (_cBreath != -1) {
			disp = MicroVect.scalarMul(_breathTimer, _iGeoBubble.directionVec);
			Serv.setObjectLocation(_iGeoBubble.projectorGroup, disp[0], disp[1], disp[2]);
		}
		if (_cBreath != -1) {
			_cBreath--;
		}
		if (_cBreath == -1) {
			if (!_isReflectionRemoved) {
				if (_rBreath == 5) {
					int c = _reflectionGroup.getChildCount();
					for(int i = 0; i < c; i++) {
						((Sprite3D) _reflectionGroup.find(i + 1)).setAppearance(null);
					}					
					_cBreath = _iGeoBubble.nProjectorBubbles;
					_breathTimer = 0f;
					_rBreath = 1;
				} else {
					((Sprite3D) _reflectionGroup.find(_rBreath)).setAppearance(_refReflectorApp);
					_rBreath++;
				}
			} else {
				_cBreath = _iGeoBubble.nProjectorBubbles;
				_rBreath = 1;
				_breathTimer = 0f;
			}
		}
	}

	/**
	 * Per-difficulty tuning: shots between added layers, neighbours needed to explode,
	 * bubble-timer ticks and the add-layer timeout. Medium, for example, adds a layer every 30
	 * shots and explodes clusters from 4 neighbours. A difficulty outside 0 to 2 keeps the
	 * previous values.
	 */
	private void setGameParameters() {
		_isGameOver = false;
		switch (difficulty) {
		case 0:
			_addLayerLimit = 40;
			_explosionIndex = 3;
			_addLayerTimeOut = 240000f;
			_geoBubbleTimeout = 35;
			break;
		case 1:
			_addLayerLimit = 30;
			_explosionIndex = 4;
			_geoBubbleTimeout = 28;
			_addLayerTimeOut = 192000f;
			break;
		case 2:
			_addLayerLimit = 20;
			_explosionIndex = 5;
			_geoBubbleTimeout = 20;
			_addLayerTimeOut = 150000f;
			break;
		}
	}

	private static int _geoBubbleTimer = 0;
	private static int _geoBubbleTimeout = 0;
	private boolean _isGeoBubbleTimeOut = false;

	private static float
	_addLayerTimeOut = 0f;

	private int _scaleDownCounter = 0;

	/**
	 * Adds one _geoBubbleTimer tick every 11 calls, since the counter runs 0 to 10. A timeout is
	 * flagged only when the tick count equals _geoBubbleTimeout exactly while the timer option is
	 * on; easy's 35 ticks take 385 calls.
	 */
	private void checkPlayerBubbleTimer() {
		if (_scaleDownCounter == 10) {
			_geoBubbleTimer++;
			_scaleDownCounter = 0;
			if (_isTimerOn && _geoBubbleTimer == _geoBubbleTimeout) {
				_isGeoBubbleTimeOut = true;
			}
			return;
		}
		_scaleDownCounter++;
	}

	private void resetFireTimer() {
		_geoBubbleTimer = 0;
	}

	/**
	 * Renders one frame with only the puzzle enabled, so the puzzle's image reflects any camera
	 * change, then restores the player bubble and reflector and draws normally.
	 */
	private void onCameraControlsOff() {
		_reflectionGroup.setRenderingEnable(false);
		_iGeoBubble.setRenderingEnabled(false);
		_iPuzzle.setRenderingEnabled(true);
		_shouldRenderPuzzle = true;
		_canvas.render(true);
		_iPuzzle.setRenderingEnabled(false);
		_shouldRenderPuzzle = false;
		_iGeoBubble.setRenderingEnabled(true);
		_reflectionGroup.setRenderingEnable(true);
		updateScreen();
	}

	long memBeforeFire = 0;
	long memAfterFire = 0;
	long memDiff = 0;
	
	
	int totBubblesExploded = 0;	
	int fireCounter = 0;
	
	/**
	 * Bubble fire logic
	 */
	private void fireGeoBubble_Fabrizio() {
		// Flies the player bubble along its aim, bouncing off walls and roof, until it reaches its
		// target cell or passes the back of the puzzle. The bubble is then added to the puzzle,
		// matching clusters explode for 5 points per bubble, and bubbles left unattached drop.
		// Events stay disabled for the whole flight.
		isEventsDisabled = true;
		fireCounter++;
		_service.InitSync();
		_didEventOccur = true;
		// compute where the bubble ends.
		if (!_isReflectionRemoved) {
			iWorld.removeChild(_reflectionGroup);
		}
		_isReflectionRemoved = true;
		// Same point as playerBubbleInitialLoc. intersectRay predicts the cell the straight path
		// ends in, and distToTravel is the distance to that cell's center.
		float[] rayOrigin = new float[] { 0f, Puzzle.bottomLeftY + 0.5f, PLAYER_BUBBLE_DEFUALT_Z };
		float distToTravel = 0;
		int[] finalVox = intersectRay(_iGeoBubble.directionVec, rayOrigin);	
		float[] finalVoxLoc = null;
		if (finalVox != null) {
			finalVoxLoc = Puzzle.voxelToCoordinates(finalVox);
			distToTravel = MicroVect.euclidDistance(finalVoxLoc, rayOrigin);
		}
		float t = 0;
		float[] disp = new float[3];
		boolean done = false;
		float[] bubbleLoc = MicroVect.vector(playerBubbleInitialLoc[0],
			playerBubbleInitialLoc[1], playerBubbleInitialLoc[2]);
		_iGeoBubble.removeProjetors();
		
		// code for collisions with the walls.

		boolean isCollided = false;
		int blob = 0;
		boolean shouldBlobH = false;
		boolean shouldBlobV = false;

		while (!done) {
			// Squash after a bounce: two frames at 0.85 and two at 1.1764705 (about 1/0.85) on the
			// hit axis, so after four frames the scale is back where it started.
			if (shouldBlobH || shouldBlobV) {
				if (blob < 2) {
					_iGeoBubble.bubble3D.scale((shouldBlobH) ? 0.85f : 1f, (shouldBlobV) ? 0.85f : 1f, 1f);
				} else {
					_iGeoBubble.bubble3D.scale((shouldBlobH) ? 1.1764705f : 1f, (shouldBlobV) ? 1.1764705f
					: 1f, 1f);
				}
				blob++;
			}
			if (blob == 4) {
				shouldBlobH = false;
				shouldBlobV = false;
			}

			//EOF blob
			t += 0.133f;
			// t grows by 0.133 each frame and the step is t times the aim, so the bubble
			// accelerates. With a unit aim it covers 0.133·n(n+1)/2 after n frames, which is 7.3
			// units after 10. A bounce resets t to 0.
			disp = MicroVect.scalarMul(t, _iGeoBubble.directionVec);
			bubbleLoc[0] += disp[0];
			bubbleLoc[1] += disp[1];
			bubbleLoc[2] += disp[2];

			// Bounces flip the x or y component of the shared aim vector, which also changes which
			// wall or roof the collision tests check next.
			if (isCollisionWithWall(bubbleLoc[0])) {
				shouldBlobH = true;
				blob = 0;
				_iGeoBubble.directionVec[0] = -_iGeoBubble.directionVec[0];
				isCollided = true;
				t = 0;
			}
			if (isCollisionWithRoof(bubbleLoc[1])) {
				shouldBlobV = true;
				blob = 0;
				_iGeoBubble.directionVec[1] = -_iGeoBubble.directionVec[1];
				isCollided = true;
				t = 0;
			}
			if (isCollided) {
				isCollided = false;
				// After a bounce the prediction is redone from the bounce point. A roof bounce
				// starts at the current point and a wall bounce one step back. An out-of-grid
				// prediction is pulled back by one cell per axis.
				if (shouldBlobV) {
					rayOrigin[0] = bubbleLoc[0];
					rayOrigin[1] = bubbleLoc[1];
					rayOrigin[2] = bubbleLoc[2];
				} else {
					rayOrigin[0] = bubbleLoc[0] - disp[0];
					rayOrigin[1] = bubbleLoc[1] - disp[1];
					rayOrigin[2] = bubbleLoc[2] - disp[2];
				}
				disp[0] = 0;
				disp[1] = 0;
				disp[2] = 0;

				finalVox = intersectRay(_iGeoBubble.directionVec, rayOrigin);
				if (finalVox != null) {
					if (!isVoxelInRange(finalVox)) {
						System.out.println("voxel not in range correcting");
						if (finalVox[0] >= Puzzle.nRows)
							finalVox[0]--;
						if (finalVox[0] < 0)
							finalVox[0]++;
						if (finalVox[1] >= Puzzle.nColumns)
							finalVox[1]--;
						if (finalVox[1] < 0)
							finalVox[1]++;
						if (finalVox[2] >= Puzzle.MAX_LAYERS)
							finalVox[2]--;
						if (finalVox[2] < 0)
							finalVox[2]++;
					}
					finalVoxLoc = Puzzle.voxelToCoordinates(finalVox);
					distToTravel = MicroVect.euclidDistance(finalVoxLoc, rayOrigin);
				}
			}

			//EOF wall collisions
			if (bubbleLoc[2] <= Puzzle.bottomLeftZ) {
				// Past the back plane, the cell of the previous position is taken if it lies in
				// the grid and is empty, ending the flight there.
				int[] vox = coordinateToVoxel(
					MicroVect.sub(bubbleLoc, disp),
					true);
				if (isVoxelInRange(vox)) {
					if (Puzzle.iBubbles[vox[0]][vox[1]][vox[2]] == null) {
						finalVox = new int[] { vox[0], vox[1], vox[2] };
						break;
					}
				}
			}

			// check for collision with other bubbles.			
			if (finalVox != null) {
				// The flight ends when the distance travelled reaches the predicted one, or
				// earlier when the bubble is within 0.7 of the target center on all three axes;
				// trimf is above 0 only strictly inside that window.
				if (MicroVect.euclidDistance(bubbleLoc, rayOrigin) >= distToTravel) {
					if (_isUsingSound) {
						playSound(ID_PLACEMENT, 1);
					}
					break;
				} else {
					float ac = 0.7f;
					if (trimf(bubbleLoc[0], finalVoxLoc[0] - ac, finalVoxLoc[0],
							finalVoxLoc[0] + ac) > 0
							&& trimf(bubbleLoc[1], finalVoxLoc[1] - ac,
								finalVoxLoc[1], finalVoxLoc[1] + ac) > 0
							&& trimf(bubbleLoc[2], finalVoxLoc[2] - ac,
								finalVoxLoc[2], finalVoxLoc[2] + ac) > 0) {	
						if (_isUsingSound) {
							playSound(ID_PLACEMENT, 1);
						}
						break;
					}
				}
			}
			// The bubble moves only on frames that did not end the flight, so it stops at its last
			// drawn spot before being removed.
			_iGeoBubble.translateGeoBubble(GeoBubble3D.BASE_ID, disp[0], disp[1], disp[2]);
			//EOF check rigid body collisions
			updateScreen(40);
		}
		// A normal bubble that lands in layer 7, the last one isVoxelInRange allows, or lands
		// after addLayer set isLastLayerReached, ends the game. mainLoop leaves the game 3000 ms
		// after _gameOverTime.
		if (finalVox != null) {		
			// add the bubble to the puzzle object
			
			if (( ((finalVox[2] == 7) || isLastLayerReached) && !_iGeoBubble.isBonus)) {
				if (_isUsingSound) {
					playSound(ID_GAME_OVER, 1);
				}
				isLastLayerReached = false;
				_isOver = true;
				_gameOverTime = System.currentTimeMillis();
			}
			_iPuzzle.addBubble(finalVox[0], finalVox[1], finalVox[2],
				_iGeoBubble.bubble3D.iColor, Puzzle.voxelToCoordinates(finalVox));				
			// A bonus bubble recolors every bubble in the landing row and column, through all
			// eight layers from 7 down to 0, to its own color before explosions are checked.
			if (_iGeoBubble.isBonus) {
				for (int layer = 7; layer >= 0 ; layer--) {
					if (Puzzle.iBubbles[finalVox[0]][finalVox[1]][layer] != null) {
						Puzzle.iBubbles[finalVox[0]][finalVox[1]][layer].iColor = _iGeoBubble.bubble3D.iColor;
					}
				}
			} 
			_iGeoBubble.removeFromGroup();
			_iPuzzle.setRenderingEnabled(true);
			_shouldRenderPuzzle = true;
			updateScreen(); 
			_iPuzzle.setRenderingEnabled(false);
			_shouldRenderPuzzle = false;
			updateScreen();
			// finding which exploded
			Vector exBubbles = new Vector();
			if (Puzzle.iBubbles[finalVox[0]][finalVox[1]][finalVox[2]] != null) {
				AbstractBubble bubble = 
					Puzzle.iBubbles[finalVox[0]][finalVox[1]][finalVox[2]];
				// activate fills the static AbstractBubble.explodedBubbles list and
				// nActiveNeighbours. Both are read here and cleared below, so the next shot starts
				// empty.
				bubble.activate(Puzzle.iBubbles[finalVox[0]][finalVox[1]][finalVox[2]].iColor,
					true);				
				_iPuzzle.setRenderingEnabled(true);
				_shouldRenderPuzzle = true;
				Enumeration en = AbstractBubble.explodedBubbles.elements();
				while (en.hasMoreElements()) {
					String id = (String) en.nextElement();
					AbstractBubble explodingBubble = _iPuzzle.getBubble(id);
					// Below _explosionIndex, a normal shot deactivates the candidates instead. At
					// or above it, or for any bonus shot, each candidate explodes, its cell is
					// emptied, the bubble count drops and 5 points are added, so four exploding
					// bubbles give 20 points.
					if (AbstractBubble.nActiveNeighbours < _explosionIndex && !_iGeoBubble.isBonus) {
						explodingBubble.deactivate();
					} else {
						exBubbles.addElement(id);	
						explodeBubble(Puzzle.iBubbles[_iPuzzle.getRow(id)][_iPuzzle.getColumn(id)][_iPuzzle.getLayer(id)]);
						System.out.println("iBubbles[_iPuzzle.getRow(id)][_iPuzzle.getColumn(id)][_iPuzzle.getLayer(id)] = null");
						Puzzle.iBubbles[_iPuzzle.getRow(id)][_iPuzzle.getColumn(id)][_iPuzzle.getLayer(id)] = null;
						
						Puzzle.nBubbles--;
						totBubblesExploded++;
						
						_score += 5;
						
						checkLevelIncrease();
					}
				}
				updateScreen();
				_iPuzzle.setRenderingEnabled(false);
				_shouldRenderPuzzle = false;
				AbstractBubble.explodedBubbles.removeAllElements();
				AbstractBubble.nActiveNeighbours = 0;		
				AbstractBubble.setPuzzle(_iPuzzle);
				
				// Only columns that lost bubbles are checked for unattached bubbles.
				if (!exBubbles.isEmpty()) {
					try {
					releaseNonConnectedBubbles(exBubbles);
					} catch (Exception e ) {
						e.printStackTrace();
					}
					AbstractBubble.setPuzzle(_iPuzzle);
				}				
			}

			updateScreen();
		} else {
			// Runs when finalVox is null here: the flying bubble is exploded in place and its
			// texture and scale are restored.
			explodeBubble(_iGeoBubble.bubble3D);
			try {
				_iGeoBubble.bubble3D.bubbleSprite.setImage(BillboardBubble.bubbleTextures[AbstractBubble.getIndexFromColor(_iGeoBubble.bubble3D.iColor)]);
			} catch (Exception e) {				
			}
			_iGeoBubble.bubble3D.setScale(1f,1f,1f);
			_iGeoBubble.removeFromGroup();
		}
		_iGeoBubble.bubble3D.setScale(1f,1f,1f);
		rayOrigin = null;
		finalVox = null;
		finalVoxLoc = null;
		disp = null;
		bubbleLoc = null;
		
		AbstractBubble.setPuzzle(_iPuzzle);
		updateScreen();
		isEventsDisabled = false;
	}

	/**
	 * Drops a bubble along directionVector with steps growing by 0.303 per frame, like the fire
	 * flight, for up to 34 frames when duration is 10. It explodes the bubble if it falls 2 units
	 * below the puzzle floor. The puzzle is rendered throughout and once more at the end.
	 */
	private void displaceBubble(AbstractBubble bubble, float[] directionVector, 
		float duration) {
		System.out.println("fall");
		shouldRenderWholeScene = true;
		_iPuzzle.setRenderingEnabled(true);
		_shouldRenderPuzzle = true;
		float t = 0;
		float[] disp = new float[3];
		float[] bubbleLoc = bubble.getLocation();
		while(t < duration) {
			t += 0.303f;
			disp = MicroVect.scalarMul(t, directionVector);
			bubble.translate(disp[0], disp[1], disp[2]);
			bubbleLoc = MicroVect.add(disp, bubbleLoc);
			if (bubbleLoc[1] < Puzzle.bottomLeftY - 2f) {
				explodeBubble(bubble);
				break;
			}
			updateScreen(130);
		}
		_canvas.render(true); 
		shouldRenderWholeScene = false;	
		_iPuzzle.setRenderingEnabled(false);
		_shouldRenderPuzzle = false;	
		updateScreen();
	}

	/**
	 * Triangle membership: 0 at or outside a and c, rising linearly to 1 at b. With a = 1.3, b =
	 * 2, c = 2.7 and x = 2.35, it gives (2.7 - 2.35)/0.7 = 0.5.
	 */
	private float trimf(float x, float a, float b, float c) {
		if (x <= a) {
			return 0;
		} else if (x <= b && x >= a) {
			return (x - a) / (b - a);
		} else if (x <= c && x >= b) {
			return (c - x) / (c - b);
		} else if (x >= c) {
			return 0;
		}
		return 0;
	}

	/**
	 * Walks the ray in steps of 0.2 until it leaves the box, the roof or the wall in its path. An
	 * empty layer-0 voxel is returned at once. On the first occupied voxel the previous empty one
	 * is returned, unless the previous one is outside the grid (past the roof, or in front of the
	 * last layer), in which case the occupied voxel itself is returned. If nothing is hit, null.
	 */
	private int[] intersectRay(float[] rayDirection, float[] rayOrigin) {
		int[] voxel = new int[3];
		float t = 0;
		float[] v = MicroVect.add(MicroVect.scalarMul(t, rayDirection), rayOrigin);
		voxel = coordinateToVoxel(v, true);
		// prevVoxel starts at the origin's cell, normally outside the grid, which is why a first
		// occupied hit returns the occupied cell itself.
		int[] prevVoxel = new int[] { voxel[0], voxel[1], voxel[2] };
		// The walk stops at the box's lower bounds and at the wall and roof that the player's aim
		// heads toward.
		while (v[0] >= Puzzle.bottomLeftX && v[1] >= Puzzle.bottomLeftY
				&& v[2] >= Puzzle.bottomLeftZ && !isCollisionWithRoof(v[1])
				&& !isCollisionWithWall(v[0])) {
			t += 0.2f;
			v = MicroVect.add(MicroVect.scalarMul(t, rayDirection), rayOrigin);
			voxel = coordinateToVoxel(v, true);
			if (isVoxelInRange(voxel)) {
				if (voxel[2] == 0
						& Puzzle.iBubbles[voxel[0]][voxel[1]][voxel[2]] == null) {
					return voxel;
				} else if (prevVoxel[0] == voxel[0] && prevVoxel[1] == voxel[1]
				                                                             && prevVoxel[2] == voxel[2]) {
					// Several steps can fall in the same cell, so only changes of cell are
					// examined.
					continue;
				} else if (Puzzle.iBubbles[voxel[0]][voxel[1]][voxel[2]] != null) {
					if (!isVoxelInRange(prevVoxel)) {
						return voxel;
					} else {
						return prevVoxel;
					}
				} else {
					prevVoxel[0] = voxel[0];
					prevVoxel[1] = voxel[1];
					prevVoxel[2] = voxel[2];
				}
			}
		}
		return null;
	}	

	private boolean isVoxelInRange(int[] voxel) {
		return (voxel[0] >= 0 && voxel[0] < Puzzle.nRows && voxel[1] >= 0
				&& voxel[1] < Puzzle.nColumns && voxel[2] >= 0 && voxel[2] < Puzzle.MAX_LAYERS);
	}

	/**
	 * Checks only the wall on the side the player's aim points to, taken from
	 * _iGeoBubble.directionVec rather than from a ray argument: x at or past wallX when heading
	 * right, below -wallX otherwise.
	 */
	private boolean isCollisionWithWall(float bubbleX) {
		if (_iGeoBubble.directionVec[0] > 0) {
			return bubbleX >= _iPuzzle.wallX;
		} else {
			return bubbleX < -_iPuzzle.wallX;
		}
	}

	/**
	 * Same test on y: the roof at wallY when rising, -wallY when falling.
	 */
	private boolean isCollisionWithRoof(float bubbleY) {
		if (_iGeoBubble.directionVec[1] > 0) {
			return bubbleY >= _iPuzzle.wallY;
		} else {
			return bubbleY < -_iPuzzle.wallY;
		}
	}

	/**
	 * Level completion here means a fixed score above 500.
	 */
	private void doBubbleFireOperations() {
		if (!_isGameOver) {
			_isLevelCompleted = _score > 500;
		}
		_isGeoBubbleTimeOut = false;
	}

	private boolean _didCameraChange = false;

	/**
	 * Handles at most one key per call, in the order fire, left, right, up, down, left soft, right
	 * soft. Arrows are not reset, so a held arrow repeats every pass, while fire and the soft keys
	 * are reset when used. A bubble-timer timeout is handled first and replaces the current bubble
	 * without firing.
	 */
	public boolean checkKeyEvents() {
		if (_isGeoBubbleTimeOut) {
			_canvas.resetAllKeys();
			doBubbleFireOperations();
			if (_isLevelCompleted) {
				gameMode = LEVEL_COMPLETE;
			} else if (_isGameOver) {
				gameMode = GAME_OVER;
				_isGeoBubbleTimeOut = false;
				_geoBubbleTimer = 0;
			} else {
				resetGeoBubble();
				_didEventOccur = true;
			}
			return false;
		}
		if (_canvas.isFireKeyPressed()) {
			// Firing is ignored while camera controls are on.
			if(!isCameraControlsOn) {
				_didEventOccur = true;
				_canvas.resetFireKey();
				try {
					if (_isUsingSound) {
						playSound(ID_BALL, 1);
					}
					fireGeoBubble_Fabrizio();
				} catch (Exception e) {	
				}
				if (_isGameOver) {
					gameMode = GAME_OVER;
					_isGeoBubbleTimeOut = false;
					_geoBubbleTimer = 0;
				} else {
					resetGeoBubble();
					_didEventOccur = true;
				}
			}
		} else if (_canvas.isLeftKeyPressed()) {
			_didEventOccur = true;
			if (isCameraControlsOn) {
				updateCameraParams(DIRECTION_LEFT, false);
				_didCameraChange = true;
			} else {
				moveProjector(DIRECTION_LEFT);
			}
		} else if (_canvas.isRightKeyPressed()) {
			_didEventOccur = true;
			if (isCameraControlsOn) {
				updateCameraParams(DIRECTION_RIGHT, false);
				_didCameraChange = true;
			} else {
				moveProjector(DIRECTION_RIGHT);
			}
		} else if (_canvas.isUpKeyPressed()) {
			_didEventOccur = true;
			if (isCameraControlsOn) {
				updateCameraParams(DIRECTION_UP, false);
				_didCameraChange = true;
			} else {
				moveProjector(DIRECTION_UP);
			}
		} else if (_canvas.isDownKeyPressed()) {
			_didEventOccur = true;
			if (isCameraControlsOn) {
				updateCameraParams(DIRECTION_DOWN, false);
				_didCameraChange = true;
			} else {
				moveProjector(DIRECTION_DOWN);
			}
		} else if (_canvas.isLeftSoftKeyPressed()) {
			_didEventOccur = true;
			_canvas.resetLeftSoftKey();
			// Left soft toggles camera mode. Turning it off redraws the puzzle image once through
			// onCameraControlsOff; turning it on keeps the puzzle rendered every frame.
			isCameraControlsOn = !isCameraControlsOn;
			if (!isCameraControlsOn) {
				onCameraControlsOff();
			} else {
				_iPuzzle.setRenderingEnabled(true);
				_shouldRenderPuzzle = true;
			}
		} else if (_canvas.isRightSoftKeyPressed()) {
			_canvas.resetRightSoftKey();
			_didEventOccur = true;
			_isPause = true;
		}	
		return false;
	}

	/**
	 * Intersects the ray with the plane n·p + D = 0, where D is the length of planeLoc projected
	 * on the normal. That matches the planes used here because each normal points from its plane
	 * back toward the origin: normal (0, -1, 0) with planeLoc y = 4 gives D = 4 and the plane y =
	 * 4. Returns the hit point for t > 0, otherwise null.
	 */
	private float[] getRayPlaneIntersect(float[] planeNormal, float[] planeLoc, 
			float[] ray, float[] rayOrigin) {
		float Vd = MicroVect.dotProduct(planeNormal, ray);
		float[] w = MicroVect.vector(planeLoc[0], planeLoc[1], planeLoc[2]);
		float D = MicroVect.length(MicroVect.project(w, planeNormal));
		float V0 = -1.0f * (MicroVect.dotProduct(planeNormal, rayOrigin) + D);
		float t = (V0 / Vd); 
		if (t > 0) {		
			return new float[] {
				rayOrigin[0] + ray[0] * t,
				rayOrigin[1] + ray[1] * t,
				rayOrigin[2] + ray[2] * t,
			};
		}
		return null;
	}

	/**
	 * Discriminant test of a ray against a sphere of radius 0.7 around the cell's bubble. Returns
	 * true when the line through the ray meets the sphere, including points behind the origin. The
	 * cell must hold a bubble.
	 */
	private boolean raySphereIntersect(int[] voxel, float[] ray, float[] rayOrigin) {
		float[] voxelCenter = Puzzle.iBubbles[voxel[0]][voxel[1]][voxel[2]].getLocation();
		float[] r = MicroVect.vector(ray[0], ray[1], ray[2]);
		float[] pP0 = MicroVect.sub(rayOrigin, voxelCenter);
		float a = MicroVect.dotProduct(r, r);
		float b = MicroVect.dotProduct(MicroVect.scalarMul(2.0f, r), pP0);
		float radius = 0.7f;
		float c = MicroVect.dotProduct(pP0, pP0) - radius * radius;
		return b * b - 4.0f * a * c >= 0.0f;
	}

	/**
	 * Maps a point to (row, col, layer) cell indices, measured from the puzzle's bottom-left
	 * corner in cells of 2·radius + 0.2, using abs so points on either side of the corner map to
	 * the same index. With radius 0.5 the span is 1.2, and a point 2.5 above bottomLeftY lands in
	 * row 2. With shouldReturn false, it returns the cell only when occupied and layer -1 for an
	 * empty layer-0 cell. Otherwise, or when indices leave the array, it returns null.
	 */
	private int[] coordinateToVoxel(float[] bubbleLoc, boolean shouldReturn) {
		float bubbleRadius = AbstractBubble.getRadius();
		float bubbleSpan = bubbleRadius * 2f + 0.2f;
		try {
			int row = (int) Math.floor(Serv.abs(Puzzle.bottomLeftY - bubbleLoc[1])
					/ bubbleSpan);
			int col = (int) Math.floor(Serv.abs(Puzzle.bottomLeftX - bubbleLoc[0])
					/ bubbleSpan);
			int layer = (int) Math.floor(Serv.abs(Puzzle.bottomLeftZ - bubbleLoc[2])
					/ bubbleSpan);
			if (shouldReturn) {
				return new int[] { row, col, layer };
			} else {
				try {
					if (Puzzle.iBubbles[row][col][layer] == null && layer == 0) {
						return new int[] { row, col, -1 };
					} else if (Puzzle.iBubbles[row][col][layer] != null) {
						return new int[] { row, col, layer };
					}
					return null;
				} catch (Exception e) {
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For each column that lost bubbles, tests every bubble above layer 0 in that column with
	 * activateConnected; those it reports as released fall and are removed. The isActivated flags
	 * are cleared across the whole grid after each test.
	 */
	private void releaseNonConnectedBubbles(Vector explodedBubbled) {
		Enumeration en = explodedBubbled.elements();
		while (en.hasMoreElements()) {
			String id = (String) en.nextElement();
			
			// The column is the digit at position 1 of the bubble id, one-based, so ids must carry
			// single-digit column numbers.
			int c = Integer.parseInt(String.valueOf(id.charAt(1))) - 1;
			for (int row = 0; row < Puzzle.nRows; row++) {
				for (int layer = 0; layer < Puzzle.MAX_LAYERS; layer++) {
					if (Puzzle.iBubbles[row][c][layer] != null && layer != 0) {
						AbstractBubble.setPuzzle(_iPuzzle);
						
						// When activateConnected reports the bubble as released, it falls, is
						// destroyed and its cell is emptied.
						if (Puzzle.iBubbles[row][c][layer].activateConnected(true)) {
							displaceBubble(Puzzle.iBubbles[row][c][layer], MicroVect.vector(0f, -1f, 0f), 10f);
							
							Puzzle.iBubbles[row][c][layer].destroy();
							Puzzle.iBubbles[row][c][layer] = null;
						  } else {
							System.out.println("activate 2 false");
						  }
						// isActivated is cleared on every bubble so the next activateConnected test
						// starts from a clean grid.
						for(int rr = 0; rr < Puzzle.nRows; rr++) {
							for(int cc = 0; cc < Puzzle.nColumns; cc++) {
								for(int ll = 0; ll < Puzzle.MAX_LAYERS; ll++) {
									if (Puzzle.iBubbles[rr][cc][ll] != null) {
										Puzzle.iBubbles[rr][cc][ll].isActivated = false;
									}
								}
							}
						}
					}
				}
			}
		}
		
	}

	private static final float MENU_SHRINK_SCALE = 0.8f;

	/**
	 * Levels advance once the score exceeds currentLevel·320; level 1 ends at 325, since scores
	 * move in fives. The old background is released before the next one loads, and the add-layer
	 * timeout shrinks by 3000 ms while the new level is below 5.
	 */
	private void checkLevelIncrease() {
		if (currentLevel * 320 - _score < 0) {
			_nBonus = 0;
			_iBackground.setImage(null);
			backImage[currentLevel % 4] = null;
			currentLevel++;
			try {
				backImage[currentLevel % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + currentLevel % 4 + ".png"));
				_iBackground.setImage(backImage[currentLevel % 4]);	
			} catch(Exception e) {
			}

			_missedCounter = 0;
			if (currentLevel < 5) {
				_addLayerTimeOut -= 3000f;
			}
		}
	}

	boolean shouldRenderWholeScene = false;

	/**
	 * Swaps in the exploded texture and shrinks the bubble twice by 0.95 without drawing. It then
	 * grows it four times by 1.22 with a frame each, ending near twice the starting size (0.9025 ·
	 * 2.215 ≈ 2.0), and destroys the bubble.
	 */
	private void explodeBubble(AbstractBubble bubble) {
		shouldRenderWholeScene = true;
		_service.InitSync();
		final float scaleOut = 1.22f;
		final float shrink = 0.95f;
		float[] curScale = Serv.getObjectScale(bubble.bubbleSprite);
		try {
			bubble.bubbleSprite.setImage(BillboardBubble.explodedBubbleTextures[
			                                                    AbstractBubble.getIndexFromColor(bubble.iColor)]);
		} catch (Exception e) {
			
		}
		for (int i = 0; i < 2; i++) {
			bubble.setScale(curScale[0] *= shrink, curScale[1] *= shrink, curScale[2] *= shrink);
			
		}
		for (int i = 0; i < 4; i++) {
			bubble.setScale(curScale[0] *= scaleOut, curScale[1] *= scaleOut, curScale[2] *= scaleOut);
			updateScreen();
		}		
		bubble.destroy();
		bubble = null;
		_canvas.updateIMC();
		
		shouldRenderWholeScene = false;
		_canvas.render(true);		
	}

	int chosenLang = 1;
	private static final int FONT_SMALL = 0;
	private static final int FONT_MEDIUM = 1;
	private static final int FONT_LARGE = 2;

	/**
	 * File suffixes for the language, help and credits files; position i matches language index i
	 * + 1 in SelectLanguage and chosenLang.
	 */
	private static String[] _langLetters = {  "e",   "i",  "f",  "p",  "s",  "d"};

	/**
	 * Loads the language-1 strings and the font list, and picks the small font below 176 pixels of
	 * width. It then loads the splash image for the width band: 201–239 uses the 208 file, 176–199
	 * the 176 file, and 96–175 the 128 file. Every other width, including exactly 200 and 240 or
	 * more, gets the default.
	 */
	private void initResources() {        
	    chosenLang = 1;

		try {
			_service.InitStrings("/lang/lang_" + _langLetters[chosenLang - 1] + ".txt", 
			_strings, 0, 100 * _canvas.screenWidth);
		} catch(Exception e) {
			e.printStackTrace();
		}
							
		_service.LoadFontList();
		
		if (_canvas.screenWidth < 176) {
			_service.setFont(FONT_SMALL);
		} else {
			_service.setFont(FONT_MEDIUM);
		}
		
		if (_canvas.screenWidth > 200 && _canvas.screenWidth < 240) {
			_service.LoadBob(0, "/splash_208.png");			
		} else if (_canvas.screenWidth < 200 && _canvas.screenWidth >= 176) {
			_service.LoadBob(0, "/splash_176.png");
		} else if (_canvas.screenWidth < 176 && _canvas.screenWidth >= 96) {
			_service.LoadBob(0, "/splash_128.png");
		} else {
			_service.LoadBob(0, "/splash.png");
		}
	}

	private static long _missedTime = 0;
	private static long _missedCounter = 0;
	private static final int MAX_MISS = 20;

	/**
	 * Static, so it reads only static state. SUB_MENU_ASK shows _questionTitle in the medium font,
	 * and the font is then reset by screen width.
	 */
	public static void drawInterfaceItems() {
		if (gameMode == SPLASH_MODE) {
			_service.PutBob(BOB_MENU_BKG, _canvas.screenWidthHalf + 2, 0, Graphics.HCENTER
					| Graphics.TOP);
		} else if (gameMode == SCROLLING_MODE) {
			String helpAbout = "";
			if (_inHelp) {
				helpAbout = _strings[StringIndices.HELP];
			} else {
				helpAbout = _strings[StringIndices.ABOUT];
			}
			
			// Centered using the width of the help string, even when the about string is shown.
			_service.Text(helpAbout, _canvas.screenWidthHalf
					- _service.TextWidth(_strings[StringIndices.HELP]) / 2, _canvas.screenHeight
					- _service.FontHeight[_service.CurrFont], Graphics.TOP | Graphics.LEFT);
		} else if (gameMode == MENU_MODE || gameMode == SCROLLING_MODE || gameMode == USE_SOUNE_MODE) {
			_service.PutBob(BOB_MENU_BKG, _canvas.screenWidthHalf + 2, 0, Graphics.HCENTER
					| Graphics.TOP);
			// Menu Title
			String menuTitle = "";
			switch (currentSubMenu) {
			case SUB_MENU_MAIN:
				menuTitle = _strings[StringIndices.MAIN_MENU];
				break;
			case SUB_MENU_OPTIONS:
				menuTitle = _strings[StringIndices.OPTIONS];
				break;
			case SUB_MENU_SOUNDVOL:
				menuTitle = _strings[StringIndices.SOUND_VOL];
				break;
			case SUB_MENU_DIFFICULTY:
				menuTitle = _strings[StringIndices.DIFFICULTY];
				break;
			case SUB_MENU_PAUSE:
				menuTitle = _strings[StringIndices.PAUSE];
				break;
			case SUB_MENU_USE_SOUND:
				menuTitle = _strings[StringIndices.USE_SOUND];
				break;
			case SUB_MENU_ASK:
				// The question title uses the medium font; the width-based font is restored right
				// after the title is drawn.
				_service.setFont(FONT_MEDIUM);
				menuTitle = _questionTitle;
				break;
			}
			_service.TextGX(menuTitle, _canvas.screenWidthHalf + 2, _service.BobH(BOB_MENU_BKG) + 2, Graphics.HCENTER
					| Graphics.VCENTER);
			if (_canvas.screenWidth < 176) {
				_service.setFont(FONT_SMALL);
			} else {
				_service.setFont(FONT_MEDIUM);
			}
		}
		
		drawSoftKeys();
		
		// The level is right-aligned by subtracting its measured width from the screen width.
		if (gameMode == PLAY_MODE) {            
			_service.TextGX(_strings[StringIndices.SCORE] + ": " + _score, 0, 0, Graphics.TOP | Graphics.LEFT);
			_service.TextGX(_strings[StringIndices.LEVEL] + ": " + currentLevel, 
				_canvas.screenWidth - _service.TextWidth(
					_strings[StringIndices.LEVEL] + ": " + currentLevel), 0, 
						Graphics.TOP | Graphics.LEFT);  

			if (_isTimerOn) {                
			}
		}
	}
	
	/**
	 * Draws the soft-key labels for the current mode along the bottom edge, placed using the
	 * current font's height.
	 */
	private static void drawSoftKeys() {
		if (gameMode == SCROLLING_MODE) {
			_service.Text(_strings[StringIndices.BACK], _canvas.screenWidth
				- _service.TextWidth(_strings[StringIndices.BACK]), _canvas.screenHeight
				- _service.FontHeight[_service.CurrFont], Graphics.TOP | Graphics.LEFT);
		} else if (gameMode == MENU_MODE) {
			String leftSoftKeyText = "";
			// Submenus offer Back on the right; the main and use-sound menus offer Exit.
			if ((currentSubMenu == SUB_MENU_DIFFICULTY) || (currentSubMenu == SUB_MENU_OPTIONS)
					|| (currentSubMenu == SUB_MENU_PLAY) || (currentSubMenu == SUB_MENU_SOUNDVOL)
					|| (currentSubMenu == SUB_MENU_TIMER) || (currentSubMenu == SUB_MENU_ASK)
					|| currentSubMenu == SUB_MENU_PAUSE) {
				leftSoftKeyText = _strings[StringIndices.BACK];
			} else {
				leftSoftKeyText = _strings[StringIndices.EXIT];
			}
			_service.Text(leftSoftKeyText, _canvas.screenWidth
				- _service.TextWidth(leftSoftKeyText), _canvas.screenHeight
					- _service.FontHeight[_service.CurrFont], Graphics.TOP | Graphics.LEFT);
			_service.Text(_strings[StringIndices.SELECT], 0, _canvas.screenHeight
					- _service.FontHeight[_service.CurrFont], Graphics.TOP | Graphics.LEFT);
		} else if (gameMode == PLAY_MODE) {
			// Play labels use the medium font and then switch to the small font for whatever is
			// drawn next. Narrow screens use the shorter camera label.
			_service.setFont(FONT_MEDIUM);            
			_service.TextGX(((_canvas.screenWidth < 176)
					? _strings[StringIndices.CAMERA] : _strings[StringIndices.CAM_CTRL]) 
					+ ": " + ((isCameraControlsOn)
					? _strings[StringIndices.ON] : _strings[StringIndices.OFF]), 2,
					_canvas.screenHeight - _service.FontHeight[_service.CurrFont],
					Graphics.TOP | Graphics.LEFT);
			_service.TextGX(_strings[StringIndices.PAUSE], _canvas.screenWidth
				- _service.TextWidth(_strings[StringIndices.PAUSE]), _canvas.screenHeight
					- _service.FontHeight[_service.CurrFont], Graphics.TOP | Graphics.LEFT);
			_service.setFont(FONT_SMALL);
		}
	}

	private static int _drawMessageTimer = 0;
	private static boolean _isDrawMessageDone = false;
	
	/**
	 * Draws the message on each call and counts the calls. The 200th call resets the count,
	 * switches gameMode to PLAY_MODE and sets _isDrawMessageDone, which the next call clears
	 * again.
	 */
	public static void drawTimedMessage(String message) {
		if (_isDrawMessageDone) {
			_isDrawMessageDone = false;
		}
		_drawMessageTimer++;
		_service.TextGX(message, 6, _canvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
		if (_drawMessageTimer == 200) {
			_drawMessageTimer = 0;
			gameMode = PLAY_MODE;
			_isDrawMessageDone = true;
		}
	}

	/**
	 * Stops and frees the menu music, stops repainting and 2D drawing, drops the world and
	 * destroys the canvas. Any exception ends the teardown silently at the step that threw.
	 */
	public void destroy() {
		try {
			mSound.StopSound(ID_MENU_SOUND);
			mSound.FreeSound(ID_MENU_SOUND);
			_canvas.shouldRepaint = false;
			_service.drawing = false;
			iWorld = null;
			_canvas.destroy();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Positions in _strings for each UI text; each language file must list its entries in this
	 * order.
	 */
	private class StringIndices {
		
		public static final int LANG_NAME = 0;
		
		public static final int SCORE = 1;
		
		public static final int CAM_CTRL = 2;
		
		public static final int ON = 3;
		
		public static final int OFF = 4;
		
		public static final int PLAY = 5;
		
		public static final int OPTIONS = 6;
		
		public static final int SOUND_VOL = 7;
		
		public static final int DIFFICULTY = 8;
		
		public static final int HELP = 9;
		
		public static final int ABOUT = 10;
		
		public static final int EXIT = 11;
		
		public static final int BACK = 12;
		
		public static final int SELECT = 13;
		
		public static final int PAUSE = 14;
		
		public static final int LEVEL = 15;
		
		public static final int EASY = 16;
		
		public static final int MEDIUM = 17;
		
		public static final int HARD = 18;
		
		public static final int PERC_25 = 19;
		
		public static final int PERC_50 = 20;
		
		public static final int PERC_75 = 21;
		
		public static final int PERC_100 = 22;
		
		public static final int YES = 23;
		
		public static final int NO = 24;
		
		public static final int USE_SOUND = 25;
		
		public static final int MAIN_MENU = 26;

		public static final int ARE_YOU_SURE = 27;

		public static final int CAMERA = 28;
		
	}
	
	/**
	 * Flies the ship model 100 units toward smaller z, one unit per frame, moving the star field
	 * on each frame, then removes it. An error is shown through the canvas's posted text.
	 */
	private void spaceship() {
		try {
			Mesh spaceship 
				= Serv.LoadM3G(0, "/ship.m3g", "/spaceship_texture.png",
					false, false, null, PolygonMode.CULL_NONE);
			spaceship.scale(0.005f,0.005f,0.005f);
			spaceship.postRotate(-90f, 1f, 0, 0);
			iWorld.addChild(spaceship);
			for (int i = 0; i < 100; i++) {
				spaceship.translate(0f, 0f, -1f);
				moveInSpace();
				updateScreen();
			} 
			iWorld.removeChild(spaceship);
		} catch (Exception ex) {
			_canvas.posted = "Ex:" + ex.getMessage();
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the logo (bob 0) centered on black in INTRO_MODE for 15 frames, then frees it.
	 */
	private void showIntro() {
		gameMode = INTRO_MODE;
		_service.LoadBob(0, "/micrologo_small.png");
		for (int i = 0; i < 15; i++) {
			try {
				updateScreen();
			} catch (Exception e) {
			}
		}
		_service.Bob[0] = null;
		System.gc();
	}
	
	/**
	 * Shows an image centered on black for time_msec ms with a wavy slice effect that dies out
	 * over the first time_msec - 2000 ms. blend rises from 0 to 1000 with elapsed time over that
	 * fading period, and every offset is scaled by 1000 - blend, so the image settles flat for the
	 * last two seconds.
	 */
	public void ShowSplashScreen( String filename, int time_msec )
	{
	  Image img, aux;
	  int   current_time;
	  long  starting_time;
	  Graphics aux_g;
	  int h;
	  int w;
	  int blend;
	  int i;
	  int x; 
	  int y;
	  // This is the divisor for blend, so callers must pass more than 2000 ms.
	  int fading_time = time_msec - 2000; // 2 secs

	  aux   = null;
	  aux_g = null;

	  try {
	    img = Image.createImage( filename );
	  } catch( IOException ex ) { 
	    System.out.println( "Error: " + filename );
	    return;
	  }

	  starting_time = System.currentTimeMillis();
	  h = img.getHeight();
	  w = img.getWidth();
	  x = _canvas.screenWidthHalf - w / 2;
	  y = _canvas.screenHeightHalf - h / 2;

	  // The 40 extra pixels leave room for the vertical offsets: the image is drawn at y 20, with
	  // 20 pixels spare above and below.
	  aux   = Image.createImage( w, h + 40 );
	  aux_g = aux.getGraphics();

	  Serv.LGra.setColor(0); // black
	  Serv.LGra.fillRect(0,0, _canvas.screenWidthHalf,_canvas.screenHeightHalf);

	  do
	  {
	    current_time = (int) (System.currentTimeMillis() - starting_time);
	    blend = (current_time * 1000) / fading_time;
	    if( blend > 1000 ) blend = 1000;

	    aux_g.setColor( 0,0,0 );
	    aux_g.setClip( 0,0, w,h+40 );
	    aux_g.fillRect( 0,0, w,h+40 );

	    // A vertical pass in 8-pixel columns draws into the scratch image, then a horizontal pass
	    // in 4-pixel rows draws onto the screen.
	    for( i=0 ; i<w ; i+=8 ) {
	      aux_g.setClip( i,0, 8,_canvas.screenHeight );
	      aux_g.drawImage( img, 0, 20 
	        + ( 1000-blend ) * (int) Math.cos( ( blend*720/1000 + i*4 ) % 360 ) / 5000,
	        Graphics.TOP | Graphics.LEFT );
	    }

	    Serv.LGra.fillRect(0,0, _canvas.screenWidth,_canvas.screenHeight);

	    for( i=0 ; i<h+20 ; i+=4 ) {
	      Serv.LGra.setClip( 0,_canvas.screenHeightHalf - h/2 + i-20, _canvas.screenWidth,4 );
	      Serv.LGra.drawImage( aux, x  + ( 1000-blend ) * (int) Math.cos( ( blend*720/1000 + i*4 ) % 360 ) / 2000,
	                            y-20, Graphics.TOP | Graphics.LEFT );
	    }

	    Serv.LGra.setClip( 0,0, _canvas.screenWidth,_canvas.screenHeight );

	    updateScreen();
	  } while( ( System.currentTimeMillis() - starting_time ) < time_msec );
 
	  img   = null;
	  aux_g = null;
	  aux   = null;
	  System.gc();
	}	
	
	private void Fade(int r,int g,int b)
	{
		int st;
	  
		_service.InitSync();
	    _service.drawing=true;
		Serv.LGra.setColor(r,g,b);
		int t;
		            
		for(st=0;st<4;st++){
		    for(t=st;t<=_canvas.screenHeight;t+=5)Serv.LGra.drawLine(0,t,_canvas.screenWidth-1,t);
		    for(t=st;t<=_canvas.screenWidth;t+=5)Serv.LGra.drawLine(t,0,t,_canvas.screenHeight-1);
		    updateScreen();
		}
	    
		_service.InitSync();
	    _service.drawing=true;
	 }

	
	/**
	 * Builds a wall of green bubbles from the pixels of /bubblegun3dref.png that match the byte
	 * pattern tested below. It then swings the wall into view over 21 frames and waits for the
	 * fire key. Before that, 50 DIRECTION_BACKWARD steps (equal to ZOOM_OUT) add 75 to the camera
	 * zoom.
	 */
	private void splash3D() {
		for (int i = 0; i < 50; i++) {
			updateCameraParams(DIRECTION_BACKWARD, false);
		}
		gameMode = SPLASH_MODE;
		int[] argbdata = null;
		try {
			argbdata = Serv.getArgbData(Image.createImage("/bubblegun3dref.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int row = 0;
		int col = 0;
		Group bbg3d = new Group();
		bbg3d.postRotate(180f, 1f, 0f, 0f);
		bbg3d.translate(0f, 0f, -20f);
		iWorld.addChild(bbg3d);
		// col and row walk the pixels as rows of fixed width. Each match becomes a bubble
		// stretched 4 times in z at (col - 26, row, 0) inside the upside-down group.
		for (int i = 0; i < argbdata.length; i++) {
			byte[] b = Serv.IntToBytes(argbdata[i]);
			if (b[0] == -1 && b[1] == 0 && b[2] == 0 && b[3] == 0) {
				try {
					AbstractBubble bubble =
						new Bubble3D(GREEN, "111");
					bubble.scale(1f, 1f, 4f);
					bubble.setLocation(col - 26, row, 0f);
					bubble.addToGroup(bbg3d);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (col == 54) {
				row++; col = 0;
			}
			col++;
		}
		int cc = 0;
		while (!_canvas.isFireKeyPressed()) {
			if (cc < 21) {
				bbg3d.postRotate(17.4f, 1f, 0, 0);
				bbg3d.translate(0, 0, 2f);
				cc++;
			}
			
			updateScreen();
		}
	}

	Group mainGroup = new Group();
	
	private static final int CHOICE_PLAY = 0;

	private static final int CHOICE_HELP = 1;

	private static final int CHOICE_OPT = 2;

	private static final int CHOICE_ABOUT = 3;

	private static final int CHOICE_EXIT = 4;

	private static final int CHOICE_ARCADE = 5;

	private static final int CHOICE_PUZZLE = 6;

	private static final int CHOICE_SOUNDVOL = 7;

	private static final int CHOICE_DIFFICULTY = 8;

	private static final int CHOICE_TIMER = 9;

	private static final int CHOICE_MICRO_WAP = 10;

	private static final int CHOICE_SOUND_ON = 11;

	private static final int CHOICE_SOUND_OFF = 12;

	private static final int CHOICE_DIFF_EASY = 13;

	private static final int CHOICE_DIFF_MEDIUM = 14;

	private static final int CHOICE_DIFF_HARD = 15;
	
	private static final int CHOICE_TIMER_ON = 16;
	
	private static final int CHOICE_TIMER_OFF = 17;
		
	private static final int CHOICE_YES = 18;

	private static final int CHOICE_NO = 19;
	
	private static final int SUB_MENU_MAIN = 0;

	private static final int SUB_MENU_PLAY = 1;

	private static final int SUB_MENU_OPTIONS = 2;

	private static final int SUB_MENU_HELP = 3;

	private static final int SUB_MENU_ABOUT = 4;

	private static final int SUB_MENU_SOUNDVOL = 5;
	
	private static final int SUB_MENU_DIFFICULTY = 6;

	private static final int SUB_MENU_TIMER = 7;
	
	private static final int SUB_MENU_MIRO_WAP = 8;
	
	private static final int SUB_MENU_PAUSE = 9;		
	
	private static final int SUB_MENU_USE_SOUND = 10;

	private static final int SUB_MENU_LANG_CHOICE = 11;

	private static final int SUB_MENU_ASK = 12;
	

	public static final int ID_MENU_SOUND = 1;

	private static final int ID_BALL = 2;

	private static final int ID_GAME_OVER = 3;

	private static final int ID_EXPLODE = 4;

	private static final int ID_PLACEMENT = 5;
					
	/**
	 * Splash screen: widens the camera to 65 degrees and shows a planet billboard and two spiral
	 * arms of 22 bubbles, where the second arm skips the first four. One bubble is placed per
	 * frame, the scene holds for about 1.4 s, and then everything is destroyed. Bubbles grow 0.05
	 * per index, and faster after index 14.
	 */
	void showSplash() {	
		gameMode = SPLASH_MODE;
		_iCamera.setPerspective(65.0f, (float) _canvas.getWidth() / (float) _canvas.getHeight(), 1.0f, 1000.0f);
		shouldRenderWholeScene = true;
		
		BillboardBubble jupiter = null;
		try {
			jupiter = new BillboardBubble("/planet_jupiter.png", "111");			
			jupiter.translate(-2.2f, -1.2f, -8f);
			jupiter.addToGroup(iWorld);
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		
		Group g = new Group();
		Group g2 = new Group();
		int nBubbles = 22;
		AbstractBubble[] bubbles = new BillboardBubble[nBubbles];
		AbstractBubble[] bubbles2 = new BillboardBubble[nBubbles];
		
		try {

			float xOffset = 0.6f;
			g.translate(0, 4f, 0f);
			g2.translate(0, 4f, 0f);
			iWorld.addChild(g);
			iWorld.addChild(g2);
			float angle =  -180f;
			g.preRotate(-15f, 0, 0, 1f);
			g2.preRotate(-15f, 0, 0, 1f);
			float[] zx;
			float radius = 1f;
			float z = -30f;
			int index = 0;
			float scale = 0.5f;
			try {
				for (int i = 0; i < bubbles.length; i++) {
					index = Serv.Rand(3);
					bubbles[i] = new BillboardBubble(
						"/intro_bubble_" + index + ".png", "111");
					bubbles[i].scale(scale, scale, scale);
					if (i > 3) {
						index = Serv.Rand(3);
						bubbles2[i] = new BillboardBubble(
								"/intro_bubble_" + index + ".png", "111");
						bubbles2[i].scale(scale, scale, scale);
					}
					scale += 0.05f;
					if (i > 14) scale += 0.3;
				}
			} catch (Exception  e) {
				setDebugMessage("8: " + e.toString() );
			}
			scale = 0.5f;
			for (int i = 0; i < bubbles.length; i++) {
				scale += 0.05f;
				if (i > 14) scale += 0.2;
				bubbles[i].addToGroup(g);
				if (i > 3) bubbles2[i].addToGroup(g2);
				zx = Serv.getXyOnCirlcle(angle, radius);			
				radius += 0.35f;				
				// 265 / nBubbles is integer division, so each bubble sits 12 degrees further round
				// the circle. The radius grows by 0.35 and z by 1.24 per bubble, tracing a spiral
				// toward the camera.
				angle -= 265 / nBubbles;			              
				bubbles[i].setLocation(zx[0] + 13.5f - xOffset, zx[1], z);
				if (i > 3) bubbles2[i].setLocation(zx[0] + 15.4f - xOffset, zx[1], z);
				xOffset += 0.8f;
				z += 1.24f;
				updateScreen(130);
			}	
			// 7 frames with 200 ms sleeps between them, about 1.4 s.
			for (int i = 0; i < 7; i++) {
				try {
					Thread.sleep(200);
					updateScreen();
				} catch (Exception e) {	
				}
			}                
		} catch (Exception ex) {
		}
		
		try {
			jupiter.destroy();
			jupiter = null;
			iWorld.removeChild(g);
			iWorld.removeChild(g2);
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i].destroy();
				bubbles[i] = null;
			}
			for (int i = 0; i < bubbles2.length; i++) {
				if (bubbles2[i] != null) {
					bubbles2[i].destroy();
					bubbles2[i] = null;
				}
			}
			g = null;
			g2 = null;
			bubbles = null;
			bubbles2 = null;
			System.gc();
		} catch(Exception e) {			
		}
		
		shouldRenderWholeScene = false;
		return;   
	}

	// Menu
	static int currentSubMenu = 0;
	private Menu _menu = null;	
	private Bubble3D[] _stars = null;
	private int currentMenuOption = 0;
	/**
	 * Parent submenu for Back, indexed by submenu constant; performMenuFireAction uses it outside
	 * the pause menu.
	 */
	private int[] _prevMenuLevels = new int[] {
		SUB_MENU_MAIN,
		SUB_MENU_MAIN,
		SUB_MENU_MAIN,
		SUB_MENU_MAIN,
		SUB_MENU_MAIN,
		SUB_MENU_OPTIONS,
		SUB_MENU_OPTIONS,	
		SUB_MENU_DIFFICULTY,
		SUB_MENU_MAIN,
		SUB_MENU_PAUSE,
	};

	/**
	 * Maps the position chosen in each submenu to a CHOICE_* action, indexed by submenu constant;
	 * rows holding -1 have no actions. SUB_MENU_ASK has no row because askBoolean builds its own
	 * menu.
	 */
	private int[][] _menuChoices = new int[][] {
		//SUB_MENU_MAIN
		{ CHOICE_PLAY, CHOICE_HELP, CHOICE_OPT, CHOICE_ABOUT, CHOICE_EXIT },
		//SUB_MENU_PLAY
		{ CHOICE_ARCADE, CHOICE_PUZZLE }, 
		//SUB_MENU_OPTIONS
		{ CHOICE_SOUNDVOL, CHOICE_DIFFICULTY },
		//SUB_MENU_HELP
		{ -1 },
		//SUB_MENU_ABOUT
		{ -1 },        
		//SUB_MENU_SOUNDVOL
		{ CHOICE_SOUND_ON, CHOICE_SOUND_OFF },
		//SUB_MENU_DIFFICULTY
		{ CHOICE_DIFF_EASY, CHOICE_DIFF_MEDIUM, CHOICE_DIFF_HARD },
		//SUB_MENU_TIMER
		{ CHOICE_TIMER_ON, CHOICE_TIMER_OFF },
		//SUB_MENU_MICROWAP
		{ -1 },
		//SUB_MENU_PAUSE
		{ CHOICE_SOUNDVOL, CHOICE_HELP, CHOICE_EXIT },
		//SUB_MENU_USE_SOUND
		{ CHOICE_YES, CHOICE_NO },
	};

	/**
	 * Menu labels per submenu as StringIndices values, which makeMenuStrings turns into the label
	 * array. The sound-volume row has five labels while its _menuChoices row has two; this works
	 * because checkMenukeys answers -2 there instead of a position.
	 */
	int[][] _menuIndices = new int[][] {
			// main
			new int[] {
					StringIndices.PLAY, StringIndices.HELP, StringIndices.OPTIONS, StringIndices.ABOUT, StringIndices.EXIT
			}, 

		// play = DUMMY
		new int[] {
				-1
		}, 
		// options
		new int[] {
				StringIndices.SOUND_VOL, StringIndices.DIFFICULTY 
		},
		// help = DUMMY
		new int[] {
				-1
		},
		// about
		new int[] {
				-1
		},
		// soundVol
		new int[] {
				StringIndices.PERC_25, StringIndices.PERC_50, StringIndices.PERC_75, StringIndices.PERC_100, StringIndices.OFF
		},
		// Difficulty
		new int[] {
				StringIndices.EASY, StringIndices.MEDIUM, StringIndices.HARD
		},
		//timer
		new int[] {
				StringIndices.ON, StringIndices.OFF
		},
		// microwap DUMMY
		new int[] {
				-1
		},	
		// pause
		new int[] {
				StringIndices.SOUND_VOL, StringIndices.HELP, StringIndices.EXIT
		},
		// use sound
		new int[] {
				StringIndices.YES, StringIndices.NO
		},
	};

	static String[] planetTextures = new String[] {
		"/planet_earth.png",
		"/planet_mars.png",
		"/planet_jupiter.png",
		"/planet_uranus.png",
		"/planet_venus.png",
	};	
	
	/**
	 * Menu camera: placed at (0.01, 4, 13) and tilted 15 degrees down, with the stored angles
	 * zeroed and zoom and height set to match the position.
	 */
	private void setCameraLocForMenus() {
		setCameraLocation(0.01f, 4f, 13f);
		_iCameraZoom = 13f;
		_iCameraHeight = 4f;
		_iCameraAngleOnZyRadians = 0f;
		_iCameraAngleWithZxDegrees = 0f;
		_iCameraTransform.setIdentity();
		_iCameraTransform.postRotate(-15f, 1f, 0, 0);
		_iCamera.setTransform(_iCameraTransform);		
	}
		
	/**
	 * Post-rotates +15 degrees about x onto the transform that still holds the menu's -15 degree
	 * tilt, leaving no tilt, then moves the camera to (0.01, 0, 20). Calling it without the menu
	 * tilt in place would leave the camera tilted up.
	 */
	private void setCameraLocForGame() {				
		_iCameraTransform.postRotate(15f, 1f, 0, 0);
		_iCamera.setTransform(_iCameraTransform);				
		setCameraLocation(0.01f, 0f, 20f);
		_iCameraZoom = 20f;
		_iCameraHeight = 0f;
		
		_iCameraAngleOnZyRadians = 0f;
		_iCameraAngleWithZxDegrees = 0f;
	}
	
	private int nLanguages = 1;
	
	/**
	 * The first entry asks whether to use sound (SUB_MENU_USE_SOUND). Coming from play, from a yes/no
	 * question or after game over opens the main menu.
	 */
	public void goToMenuLoop() {
		if (_isUsingSound) {
			playSound(ID_MENU_SOUND, -1);
		}
		_iBackground.setImage(null);
		_iBackground.setColor(0);
		_canvas.render(true);
		
		// 60 degree view for the menu carousel.
		_iCamera.setPerspective(60.0f, (float) _canvas.getWidth() / (float) _canvas.getHeight(), 1.0f, 1000.0f);
		setCameraLocForMenus();
		_isPause = false;
		// A return from play, a cancelled question or a finished game opens the main menu; only
		// the first entry asks about sound.
		if(gameMode == PLAY_MODE || currentSubMenu == SUB_MENU_ASK || _wasGameOver) {
			if (_wasGameOver) {
				_wasGameOver = false;				
			}
			currentSubMenu = SUB_MENU_MAIN;
		} else {
			currentSubMenu = SUB_MENU_USE_SOUND;
		}
		gameMode = MENU_MODE;
		_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
		_menu.addToGroup(iWorld);
		// Animates the menu in
		expandMenu();		
		boolean done = false;		
		
		double ang = 0;
		Sprite3D selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
		float[] selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);
		shouldRenderWholeScene = true;
		
		int frameCounter = 0;
		while (!done) {
			int menuChoice = checkMenukeys();
			selectedMenuMesh.translate(0f, (float) (-0.15f * Math.sin(ang++ % 360)), 0f);
			if (++frameCounter == 300) {
				frameCounter = 0;
				_didEventOccur = true;
			}			
			if (_didEventOccur) {
				_didEventOccur = false;
				Serv.setObjectLocation(selectedMenuMesh, selectedMenuMeshLoc[0], selectedMenuMeshLoc[1], selectedMenuMeshLoc[2]);
				selectedMenuMesh = null;
				selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
				selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);				
				ang = 0;
			}
			// performMenuFireAction returns true here only when Play is chosen, which ends the
			// loop.
			if (menuChoice != -1) {
				_didEventOccur = true;
				done = performMenuFireAction(menuChoice);
			}			
			if (!done && _menu.selectionGroup != null) {
				_menu.selectionGroup.postRotate(15f, 0f, 1f, 0f);
			}				
			updateScreen(130);
		}
		shouldRenderWholeScene = false;
		selectedMenuMesh = null;
	}
	
	/**
	 * Steps the camera toward yaw 0, z between 10 and 11, and height 9, one notch per axis per
	 * frame. It ends only if these targets are reachable in whole steps; height reaches 9 from 0
	 * in three steps of 3.
	 */
	private void adjustCameraForMenus () {
		while (_iCameraAngleWithZxDegrees != 0
				|| Math.floor(_iCameraZ) != 10
				|| _iCameraHeight != 9.0f
		) {
			if (Math.floor(_iCameraZ) != 10) {			
				updateCameraParams((_iCameraZ < 10) ? 
						DIRECTION_BACKWARD : DIRECTION_FORWARD, false);
			}
			
			if (_iCameraAngleWithZxDegrees != 0) {
				updateCameraParams(DIRECTION_LEFT, false);
			}

			if (_iCameraHeight != 9f) {
				updateCameraParams ((_iCameraHeight > 9f) ? 
						DIRECTION_DOWN : DIRECTION_UP, false);
			}
			updateScreen();
		}		
	}
	
	/**
	 * Builds the labels for currentSubMenu from _menuIndices. Rows holding -1 cannot be passed
	 * here, because _strings[-1] throws.
	 */
	private String[] makeMenuStrings() {
		String[] menuStrings = new String[_menuIndices[currentSubMenu].length];
		for (int i = 0; i < menuStrings.length; i++) {
			menuStrings[i] = _strings[_menuIndices[currentSubMenu][i]];
		}
		return menuStrings;
	}

	public boolean _isUsingSound = false;
	static boolean _inHelp = true;

	/**
	 * Acts on a menu result from checkMenukeys: -2 means Back and anything else is a position in
	 * the current submenu. Returns true when the calling loop should end: Play chosen, Back from
	 * the pause menu, or Exit confirmed from the pause menu.
	 */
	private boolean performMenuFireAction(int menuChoice) {
		if (menuChoice == -2) {
			if (currentSubMenu != SUB_MENU_MAIN && currentSubMenu != SUB_MENU_USE_SOUND) {
				// Inside the pause menu, Back from sound volume or help returns to pause, and Back
				// from pause itself leaves the menu loop. Elsewhere, Back moves to the parent
				// given by _prevMenuLevels.
				if (_isPause) {
					if (currentSubMenu == SUB_MENU_SOUNDVOL || currentSubMenu == SUB_MENU_HELP) {
						currentSubMenu = SUB_MENU_PAUSE;				
					} else if (currentSubMenu == SUB_MENU_PAUSE) {
						return true;
					}					
				} else {
					currentSubMenu = _prevMenuLevels[currentSubMenu];					
				}
				shrinkMenu();
				_menu.destroy();
				_menu = null;
				_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
				_menu.addToGroup(iWorld);
				expandMenu();
				return false;
			} else {
				// Back on the main or use-sound menu asks for confirmation, and yes ends the
				// MIDlet.
				int curSub = currentSubMenu;
				shrinkMenu();
				_menu.destroy();
				_menu = null; 
				if(askBoolean(_strings[StringIndices.ARE_YOU_SURE])) {
					midlet.destroyApp(true);
				} else {
					_menu.destroy();
					_menu = null;
					currentSubMenu = curSub;
					_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
					_menu.addToGroup(iWorld);
					expandMenu();						
					System.gc();
				}	
				return false;
			}
		} 
		// Selection feedback: three pulses down to 0.96 and back, each half drawn with Sync(120).
		float scale = 0.96f;
		for (int i = 0; i < 3; i++) {
			_menu.selectionGroup.scale(scale, scale, scale);
			updateScreen(120);
			_menu.selectionGroup.scale(1f / scale, 1f / scale, 1f / scale);            
			updateScreen(120);
		}
		int choice = _menuChoices[currentSubMenu][menuChoice];

		// Choosing Options, or any difficulty, rebuilds the options submenu, so picking a
		// difficulty returns there.
		if (choice == CHOICE_DIFF_EASY
				|| choice == CHOICE_DIFF_MEDIUM
				|| choice == CHOICE_DIFF_HARD
				|| choice == CHOICE_OPT) {
			_menu.destroy();
			_menu = null;
			System.gc();
			currentSubMenu = SUB_MENU_OPTIONS;
			_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
			_menu.addToGroup(iWorld);
			expandMenu();		
		}

		switch (choice) {
		case CHOICE_PLAY:
			shrinkMenu();
			
			_menu.destroy();
			_menu = null;
			
			System.gc();
			
			return true;
		// Help and about hide the menu while the text scrolls, then show it again and re-add the
		// selection group that shrinkMenu took out of iWorld.
		case CHOICE_HELP:
			_inHelp = true;
			shrinkMenu();

			_menu.setRenderingEnabled(false);				
			updateScreen();
			playScrollingText(1);
			
			
			_menu.setRenderingEnabled(true);
			iWorld.addChild(_menu.selectionGroup);
			expandMenu();
			System.gc();

			break;
		case CHOICE_ABOUT:
			_inHelp = false;
			shrinkMenu();
						
			_menu.setRenderingEnabled(false);
			
			playScrollingText(0);
			_menu.setRenderingEnabled(true);
			expandMenu();
			iWorld.addChild(_menu.selectionGroup);
			System.gc();
			break;
		case CHOICE_EXIT: {
			int curSub = currentSubMenu;
			shrinkMenu();
			_menu.destroy();
			_menu = null; 
			int prevSubMenu = currentSubMenu;

			
			// From the pause menu, a confirmed exit ends the session through resetGame, whose
			// _shouldReturnToMenus makes gotoPauseMenu return true. Anywhere else, it ends the
			// MIDlet.
			if(askBoolean(_strings[StringIndices.ARE_YOU_SURE])) {
				if (prevSubMenu == SUB_MENU_PAUSE) {
					resetGame();
					return true;
				}
				midlet.destroyApp(true);
			} else {
				currentSubMenu = curSub;
				_menu.destroy();
				_menu = null;
				_menu = new Menu(makeMenuStrings(), _service, currentSubMenu == SUB_MENU_SOUNDVOL,
						BubbleGunGame.this);
				_menu.addToGroup(iWorld);
				expandMenu();				
			}
			break;
		}
		// The volume submenu applies the highlighted level as soon as it opens.
		case CHOICE_SOUNDVOL:
			shrinkMenu();
			currentSubMenu = SUB_MENU_SOUNDVOL;
			_menu.destroy();
			_menu = null;
			System.gc();
			_menu = new Menu(makeMenuStrings(), _service, true,BubbleGunGame.this);
			_menu.addToGroup(iWorld);
			expandMenu();
			changeSoundVol();
			break;
		case CHOICE_DIFFICULTY:
			shrinkMenu();
			currentSubMenu = SUB_MENU_DIFFICULTY;
			_menu.destroy();
			_menu = null;
			System.gc();
			_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
			_menu.addToGroup(iWorld);
			expandMenu();
			break;
		// The answer to the opening sound question sets _isUsingSound and moves to the main menu;
		// yes also starts the menu music at the default volume.
		case CHOICE_YES:
			shrinkMenu();
			currentSubMenu = SUB_MENU_MAIN;
			_menu.destroy();
			System.gc();
			_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
			_menu.addToGroup(iWorld);
			expandMenu();			
			_isUsingSound = true;
			mSound.SoundVol = DEFAULT_VOL;
			playSound(ID_MENU_SOUND, -1);			
			break;
		case CHOICE_NO:
			shrinkMenu();
			currentSubMenu = SUB_MENU_MAIN;
			_menu.destroy();
			_menu = null;
			System.gc();
			_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
			_menu.addToGroup(iWorld);
			expandMenu();			
			_isUsingSound = false;
			break;
		}
		return false;
	}
	
	private static String _questionTitle = "";	
	
	/**
	 * Shows a yes/no menu titled with the question and returns true only when position 0 (yes) is
	 * confirmed; Back returns false. The question menu is left in _menu.
	 */
	private boolean askBoolean(String question) {
		_questionTitle = question;
		currentSubMenu = SUB_MENU_ASK;
		_menu = new Menu(new String[] {
				_strings[StringIndices.YES],
				_strings[StringIndices.NO]
			}, _service, false, BubbleGunGame.this);
		_menu.addToGroup(iWorld);
		expandMenu();
		boolean flag = false;
		Sprite3D selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
		float[] selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);
		int ang = 0;
		int frameCounter = 0;
		while(!flag) {
			frameCounter++;
			int choice = checkMenukeys();
			if (choice == -2) {
				return false;
			}
			if (choice != -1) {
				int x = _menu.getChosenMenuIndex();
				return x == 0;
			}
			selectedMenuMesh.translate(0f, (float) (-0.3f * Math.sin(ang++ % 360)), 0f);
			if (frameCounter == 300) {
				frameCounter = 0;
				_didEventOccur = true;
			}			
			if (_didEventOccur) {
				_didEventOccur = false;
				Serv.setObjectLocation(selectedMenuMesh, selectedMenuMeshLoc[0], selectedMenuMeshLoc[1], selectedMenuMeshLoc[2]);
				selectedMenuMesh = (Sprite3D) _menu.menuLabelsGroup.getChild(_menu.getChosenMenuIndex());
				selectedMenuMeshLoc = Serv.getObjectLocation(selectedMenuMesh);	
				ang = 0;
			}
			if (_menu.selectionGroup != null) {
				_menu.selectionGroup.postRotate(15f, 0f, 1f, 0f);
			}			
			updateScreen(100);
		}
		return false;
	}
	
	/**
	 * Ten steps of scale 0.8 with a 36-degree turn each, one full revolution. Labels are scaled
	 * both as a group and one by one, so each label shrinks by 0.64 per step. The selection group
	 * is removed from iWorld first and must be re-added by callers that keep this menu.
	 */
	private void shrinkMenu() {
		iWorld.removeChild(_menu.selectionGroup);             
		for (int i = 0; i < 10; i++) {
			_menu.menuPlanetsGroup.scale(MENU_SHRINK_SCALE, MENU_SHRINK_SCALE, MENU_SHRINK_SCALE);
			_menu.menuLabelsGroup.scale(MENU_SHRINK_SCALE, MENU_SHRINK_SCALE, MENU_SHRINK_SCALE);
			int count = _menu.menuLabelsGroup.getChildCount();
			for (int j = 0; j < count; j++) {
				_menu.menuLabelsGroup.getChild(j).scale(MENU_SHRINK_SCALE, MENU_SHRINK_SCALE, MENU_SHRINK_SCALE);
			}
			_menu.menuPlanetsGroup.postRotate(360f / 10f, 0, 1f, 0f);
			_menu.menuLabelsGroup.postRotate(360f / 10f, 0, 1f, 0f);
			updateScreen(120);
		}
	}
		
	/**
	 * Reverses shrinkMenu's sizes: 1.25 = 1/0.8 on the same nodes for ten steps, so a shrink
	 * followed by an expand restores the menu.
	 */
	private void expandMenu() {
		float scale = 1.25f;
		for (int i = 0; i < 10; i++) {
			_menu.menuPlanetsGroup.scale(scale, scale, scale);
			_menu.menuLabelsGroup.scale(scale, scale, scale);
			int count = _menu.menuLabelsGroup.getChildCount();
			for (int j = 0; j < count; j++) {
				_menu.menuLabelsGroup.getChild(j).scale(scale, scale, scale);
			}
			_menu.menuPlanetsGroup.postRotate(360f / 10f, 0f, 1f, 0f);
			_menu.menuLabelsGroup.postRotate(360f / 10f, 0, 1f, 0f);
			updateScreen(120);
		}        
	}

	private static String[] _helpOrCreditsText = null;
	private static boolean _scrollText = false;
	private static int _scrollingTextTop;
	
	private static int _minScrollingTextTop;
	
	/**
	 * Scroll speed in pixels per frame. Up can drive it down to -5, scrolling backwards, and down
	 * can raise it to 5.
	 */
	private static int INIT_SCROLL_STEP = 2;
	private static int MAX_SCROLL_STEP = 5;
	private static int _helpScrollingStep = INIT_SCROLL_STEP;
	
	public static boolean _isInViewTextLoop = false;
	
	/**
	 * Loads the help (1) or credits (0) file for chosenLang and wraps it to screen width. It then
	 * scrolls the text upward until the right soft key is pressed or drawScrollingText sees the
	 * last line leave the top.
	 */
	void playScrollingText(int what) {
		gameMode = SCROLLING_MODE;
		boolean decreaseScrollingStep = false;
		boolean increaseScrollingStep = false;
		// 0: credits, 1: help
		if (what == 0) {
			int nr = 
				loadText("/credits/credits_" + _langLetters[chosenLang - 1]+ ".txt", -1, -1, false);
			_helpOrCreditsText = buildText(nr);
			// Entry 5 (the sixth line) of the credits gets the MIDlet-Version property appended,
			// so each credits file needs at least six lines.
			_helpOrCreditsText[5] += " " + midlet.getAppProperty("MIDlet-Version");                    
		} else if (what == 1) {
			int nr = 
				loadText("/help/help_" + _langLetters[chosenLang - 1]+ ".txt", -1, -1, false);                        
			_helpOrCreditsText = buildText(nr);                    
		}
		_scrollingTextTop = _canvas.screenHeight - 
			_service.FontHeight[_service.CurrFont] - 2;        
		_minScrollingTextTop = -_service.FontHeight[_service.CurrFont];                
		_scrollText = true;                
		while (_scrollText) {
			_scrollingTextTop -= _helpScrollingStep;        
			// Holding up slows and then reverses the scroll, and holding down speeds it up; with
			// no arrow held the speed returns to 2.
			if (_canvas.isRightSoftKeyPressed()) {
				_canvas.resetAllKeys();
				_scrollText = false;
			} else if (_canvas.isUpKeyPressed()) {
				decreaseScrollingStep = true;
			} else if (_canvas.isDownKeyPressed()) {
				increaseScrollingStep = true;
			} else { 
				
				_canvas.resetAllKeys(); 
				decreaseScrollingStep = false;
				increaseScrollingStep = false;
				_helpScrollingStep = INIT_SCROLL_STEP;
			}			
			if (increaseScrollingStep) {
				if (_helpScrollingStep < MAX_SCROLL_STEP) {
					_helpScrollingStep++;
				}	
			} else if (decreaseScrollingStep) {
				if (_helpScrollingStep > -MAX_SCROLL_STEP) {
					_helpScrollingStep--;
				}
			}
			updateScreen(100);			
		}
		_helpOrCreditsText = null;
		System.gc();
		gameMode = MENU_MODE;
	}
	
	/**
	 * Draws only the lines whose top lies between -fontHeight and fontHeight + 8 above the bottom,
	 * leaving the bottom row for the soft-key label. Scrolling stops once the last line's top has
	 * passed -fontHeight.
	 */
	public static void drawScrollingText(Graphics g) {
		for (int i = 0; i < _helpOrCreditsText.length; i++) {
			int tt = _scrollingTextTop + i * _service.FontHeight[_service.CurrFont];
			if (tt >= _minScrollingTextTop
					&& tt < _canvas.screenHeight - 
				_service.FontHeight[_service.CurrFont] - 8) {			
				Serv.LGra = g;
				Serv.LGra.setColor(0);		       
				Serv.LGra.setColor(0xFFFFFF);
				_service.Text(_helpOrCreditsText[i], 
					_canvas.screenWidth / 2,
					tt,
					Graphics.HCENTER | Graphics.TOP);
			}
			if (i == _helpOrCreditsText.length - 1
					&& tt < _minScrollingTextTop) {
				_scrollText = false;
			}
		}		
	} 	
	
	// line feed 10, carriage return 13
	int MAX_BYTE = 6000;
	/**
	 * Scratch buffer for text files, holding at most MAX_BYTE bytes. loadText and formatLoadedText
	 * edit it in place, and buildText reads it.
	 */
	byte[] scratchTextLoader = new byte[MAX_BYTE];

	/**
	 * Reads a resource into the scratch buffer and returns the number of rows formatLoadedText
	 * finds. With start and end both -1 it reads the whole file; otherwise it skips start bytes
	 * and reads end - start bytes. The buffer is filled with line feeds first, so any bytes after
	 * the text read as line ends.
	 */
	int loadText(String fileName, long start, long end, boolean ignore)
	{
	    int i = 0;
	    byte val;
	    int last_checked_index = 0;
	    InputStream textStream;        

	    for (i = 0; i < MAX_BYTE; i++) {
	        scratchTextLoader[i] = 10; // fill with line feeds
	    }

	    // A window larger than the buffer loads nothing.
	    if(end-start > MAX_BYTE) return 0;

	    textStream = this.getClass().getResourceAsStream(fileName);
	    i = 0;

	    try {
	        if(start != -1) {	    	
	        	textStream.skip(start);
	        }
	    	
	        val = (byte) textStream.read();
	        boolean stop = (val == -1);
	        if (start != -1 && end != -1) {
	        	stop |= (i >= end - start);
	        }
	        while (!stop) {
	            scratchTextLoader[i++] = val;

	            if ((i - last_checked_index) > 10) last_checked_index = i;
	            val = (byte) textStream.read();
	            stop = (val == -1);
	 	        if (start != -1 && end != -1) {
	 	        	stop |= (i >= end - start);
	 	        }
	        }

	        textStream.close();
	    } catch(IOException e) {
	        //not found;
	    }

	    return formatLoadedText(i, ignore);
	}

	/**
	 * Counts rows and wraps long lines in place. Each line feed ends a row. At the end of a word
	 * whose line has become too wide, the nearest space before it is replaced by a carriage
	 * return, starting a new row. buildText later splits on both bytes.
	 */
	int formatLoadedText(int len, boolean ignore)
	{
	    int last_word_index = 0, last_checked_index = 0;
	    int numRows = 0, j = 0;

	    for(int i = 1; i < len; ++i)
	    {
	        if((i - last_checked_index) > 10) last_checked_index = i;
	        
	        if(scratchTextLoader[i] == 0x0A) {
	            last_word_index = i;
	            ++numRows;
	        } else if(exceedingStringLoaded(last_word_index, i - 1, ignore)) {
	            // Walks back from i to the byte just after a space, and that space becomes the
	            // break. If there is no earlier space, the walk stops at position 1.
	            for(j = i; ((scratchTextLoader[j - 1] != 0x20) && (j - 1 > 0)); --j);

	            last_word_index = j;
	            scratchTextLoader[j - 1] = 0x0D; // Replace the blank with a CR char.
	            ++numRows;
	        }
	    }

	    return numRows;
	}

	/**
	 * Tests only at a word end, when the next byte is a space, line feed or carriage return. The
	 * text from start_index up to end_index is measured with the current font against the screen
	 * width minus 25.
	 */
	boolean exceedingStringLoaded(int start_index, int end_index, boolean ignore)
	{
	    if(ignore) return false;

	    if( scratchTextLoader[end_index + 1] == 0x20  || scratchTextLoader[end_index + 1] == 0x0A  || scratchTextLoader[end_index + 1] == 0x0D)
	    {
	        String arg = new String(scratchTextLoader, start_index, end_index - start_index);
	        return (_service.TextWidth(arg) > _canvas.screenWidth-25 );
	    }

	    return false;
	}

	/**
	 * Splits the scratch buffer into numRows strings at carriage returns and line feeds,
	 * converting each byte with ConvertAccent. A carriage return followed by a line feed counts as
	 * one break. Returns null for zero rows.
	 */
	String[] buildText(int numRows)
	{
	    int i = 0, j = 0;
	    String[] vector;
	    
	    if( numRows<=0)return null;
	    
	    vector=new String[numRows];

	    j = 0;
	    for(i = 0; i < numRows; ++i)
	    {
	        vector[i] = "";

	        while((scratchTextLoader[j] != 0x0D) && (scratchTextLoader[j] != 0x0A))
	        {
	            vector[i] = vector[i] + ConvertAccent((char)scratchTextLoader[j++]); // convert to readable text
	        }

	        if(scratchTextLoader[j + 1] == 0x0A) j += 2;
	        else j++;
	    }

	    return vector;
	}

	// Maps the accented bytes of the text files to chars.

	char ConvertAccent(char currchar)
	{
	    // Non-negative bytes pass through unchanged. Each negative byte listed below maps to a
	    // fixed char code, and any other comes back as the sign-extended char it arrived as.
	    byte ichar = (byte)currchar;

	    if(ichar > 0) return currchar;
	    else if(ichar == (byte) 0xFE) return (char) 0xDE;
	    else if(ichar == (byte) 0xFD) return (char) 0xFD;
	    else if(ichar == (byte) 0xFC) return (char) 0xFC;
	    else if(ichar == (byte) 0xFB) return (char) 0xFB;
	    else if(ichar == (byte) 0xFA) return (char) 0xFA;
	    else if(ichar == (byte) 0xF9) return (char) 0xF9;
	    else if(ichar == (byte) 0xF6) return (char) 0xF6;
	    else if(ichar == (byte) 0xF5) return (char) 0xF5;
	    else if(ichar == (byte) 0xF4) return (char) 0xF4;
	    else if(ichar == (byte) 0xF3) return (char) 0xF3;
	    else if(ichar == (byte) 0xF2) return (char) 0xF2;
	    else if(ichar == (byte) 0xF1) return (char) 0xF1;
	    else if(ichar == (byte) 0xF0) return (char) 0xF2;
	    else if(ichar == (byte) 0xEF) return (char) 0xEF;
	    else if(ichar == (byte) 0xEE) return (char) 0xEE;
	    else if(ichar == (byte) 0xED) return (char) 0xED;
	    else if(ichar == (byte) 0xEC) return (char) 0xEC;
	    else if(ichar == (byte) 0xEB) return (char) 0xEB;
	    else if(ichar == (byte) 0xEA) return (char) 0xEA;
	    else if(ichar == (byte) 0xE9) return (char) 0xE9;
	    else if(ichar == (byte) 0xE8) return (char) 0xE8;
	    else if(ichar == (byte) 0xE7) return (char) 0xE7;
	    else if(ichar == (byte) 0xE6) return (char) 0xE6;
	    else if(ichar == (byte) 0xE5) return (char) 0xE5;
	    else if(ichar == (byte) 0xE4) return (char) 0xE4;
	    else if(ichar == (byte) 0xE3) return (char) 0xE3;
	    else if(ichar == (byte) 0xE2) return (char) 0xE2;
	    else if(ichar == (byte) 0xE1) return (char) 0xE1;
	    else if(ichar == (byte) 0xE0) return (char) 0xE0;
	    else if(ichar == (byte) 0xDF) return (char) 0xDF;

	    return currchar;
	}
	
	private int _starsMoveCounter = 0;
	private boolean _shouldSwitchStarsGroup = true;
	
	/**
	 * Two star groups take turns. One advances 0.5 toward the camera for 30 calls, starting from z
	 * -10 while the other waits at 40, and then they swap. Does nothing until createStars has run.
	 */
	private void moveInSpace() {
		if (_stars == null) return;		
		if (_shouldSwitchStarsGroup) {
			if (_starsMoveCounter == 0) {
				Serv.setObjectLocation(_starsGroup1, 0f, 0f, -10f);
				Serv.setObjectLocation(_starsGroup2, 0f, 0f, 40f);
			} 
			_starsMoveCounter++;
			_starsGroup1.translate(0f,0f,0.5f);
		} else {		
			if (_starsMoveCounter == 30) { 
				Serv.setObjectLocation(_starsGroup2, 0f, 0f, -10f);
				Serv.setObjectLocation(_starsGroup1, 0f, 0f, 40f);
			}
			_starsMoveCounter--;
			_starsGroup2.translate(0f, 0f, 0.5f);
		}

		if (_starsMoveCounter == 30) {
			_shouldSwitchStarsGroup = false;
		} else if (_starsMoveCounter == 0) {
			_shouldSwitchStarsGroup = true;
		}		
        updateScreen();
	}

	/**
	 * Texture coordinates of a quad as four (s, t) pairs, rewritten by scrollFlatBlockTexel.
	 */
	public static short[] vtx_flat_block_texel =
		{ 0, 1, 1, 1, 1, 0, 0, 0,
	};

	/**
	 * Writes the corners (x1, y1), (x2, y1), (x2, y2), (x1, y2) into eight consecutive entries
	 * starting at index.
	 */
	private void setTexel(short x1, short y1, short x2, short y2, short[] array, int index) {
		array[index] = x1;
		index++;
		array[index] = y1;
		index++;
		array[index] = x2;
		index++;
		array[index] = y1;
		index++;
		array[index] = x2;
		index++;
		array[index] = y2;
		index++;
		array[index] = x1;
		index++;
		array[index] = y2;
	}

	/**
	 * Moves the quad's right s coordinate from 3 up to 7 and back to 3, one step per call.
	 */
	public void scrollFlatBlockTexel() {
		setTexel((short)0, (short)1, counter, (short) 0, vtx_flat_block_texel, 0);
		
		counter++;		
		if (counter == 8) {
			counter = 3;
		}
	}

	private static final int DEFAULT_VOL = 70;
	
	/**
	 * Returns -1 when no menu key was handled, -2 for Back, or the highlighted position to act on.
	 * Left and right turn the carousel by one entry and apply live settings for the timer, volume
	 * and difficulty submenus.
	 */
	private int checkMenukeys() {
		if (_canvas.isLeftKeyPressed() || _canvas.isRightKeyPressed()) {
			_didEventOccur = true;
			boolean isLeft = _canvas.isLeftKeyPressed();
			_canvas.resetLeftKey();
			_canvas.resetRightKey();
			float angle = 0;
			float total = 0;
			// max/step stays at max0/8 while both shrink, so each of the four frames turns by
			// max0/4 and the total is exactly one entry. With five entries, max is 72 and each
			// frame turns 18 degrees.
			float max = 360 / _menu.nMenuBubbles;
			int step = 8;
			for (int i = 0; i < step; i++) {
				_menu.menuPlanetsGroup.postRotate((isLeft ? max : -max) / step * 2, 0, 1f, 0);
				_menu.menuLabelsGroup.postRotate((isLeft ? max : -max) / step * 2, 0, 1f, 0);					
				max -= (max / step);
				step--;
				updateScreen(80);
			}                                           
			if (isLeft) {
				_menu.next();
			} else {
				_menu.previous();
			}              
			switch (currentSubMenu) {      
			case SUB_MENU_TIMER:
				_isTimerOn = (_menu.getChosenMenuIndex() == 0);
				break;
			case SUB_MENU_SOUNDVOL:
				changeSoundVol();
				break;
			case SUB_MENU_DIFFICULTY:
				difficulty = _menu.getChosenMenuIndex();
				break;
			}
		} else if (_canvas.isLeftSoftKeyPressed()) {
			_didEventOccur = true;
			// In the volume submenu the left soft key means Back, since the volume is already
			// applied.
			if (currentSubMenu == SUB_MENU_SOUNDVOL) {
				return -2;
			}
			return _menu.getChosenMenuIndex();
		} else if (_canvas.isFireKeyPressed()) {
			_didEventOccur = true;
			// Fire picks the highlighted entry, except in about, help, volume and timer, where it
			// acts as Back.
			if (currentSubMenu != SUB_MENU_ABOUT
					&& currentSubMenu != SUB_MENU_HELP
					&& currentSubMenu != SUB_MENU_SOUNDVOL 
					&& currentSubMenu != SUB_MENU_TIMER) {
				return _menu.getChosenMenuIndex();				
			}
			return -2;
		} else if (_canvas.isRightSoftKeyPressed()) {
			_canvas.resetRightSoftKey();
			_didEventOccur = true;
			return -2;
		}
		return -1;
	}
	
	/**
	 * Positions 0 to 3 set volume 17, 35, 52 or 70 on the current buffer and enable sound;
	 * position 4 disables sound and stops the current buffer. When sound is on and nothing is
	 * playing, the menu music restarts.
	 */
	private void changeSoundVol() {
		int choice = _menu.getChosenMenuIndex();
		switch (choice) {
		case 0:
			// 25
			_isUsingSound = true;
			mSound.SoundVol = 17;
			mSound.SetVolume(mSound.CurrBuffer, mSound.SoundVol);
			break;
		case 1:
			// 50
			_isUsingSound = true;
			mSound.SoundVol = 35;
			mSound.SetVolume(mSound.CurrBuffer, mSound.SoundVol);
			break;
		case 2:
			// 75
			_isUsingSound = true;
			mSound.SoundVol = 52;
			mSound.SetVolume(mSound.CurrBuffer, mSound.SoundVol);
			break;
		case 3:
			// 100
			_isUsingSound = true;
			mSound.SoundVol = 70;
			mSound.SetVolume(mSound.CurrBuffer, mSound.SoundVol);
			break;
		case 4:
			_isUsingSound = false;
			try {
				mSound.StopSound(mSound.CurrBuffer);
				mSound.StopSound(mSound.CurrBuffer);
			} catch (Exception e) {				
			}
			break;

		}
		if (choice != 4 && !mSound.isSoundPlaying()) {
			playSound(ID_MENU_SOUND, -1);
		}
		
	}
	
	private int[] _blinkIndex = new int[30];
	private int _blinkTimer = 0;
	
	private float _starScale = 0.03f;

	/**
	 * Every third call picks 30 new star indices with Serv.Rand(100), so _stars must cover every
	 * value it can return. All picked stars glow white on even calls and yellow on odd ones.
	 */
	private void blink() {                        
		if (_blinkTimer > 2) {		
			for (int i = 0; i < _blinkIndex.length; i++) {
				_blinkIndex[i] = Serv.Rand(100);
			}
			_blinkTimer = 0;
		}
		for (int i = 0; i < _blinkIndex.length; i++) {
			_stars[_blinkIndex[i]].bubbleMesh.getAppearance(0).getMaterial().setColor(
				Material.EMISSIVE, (_blinkTimer % 2 == 0) ? 
				WHITE : YELLOW
			);
		}
		_blinkTimer++;
	}

	private Group _starsGroup1 = new Group();
	private Group _starsGroup2 = new Group();
	private Group _starsGroup3 = new Group();
	
	/**
	 * Makes nStars white stars at random spots within 10 on x and y and 30 on z, half in each of
	 * the two groups that moveInSpace alternates.
	 */
	private void createStars(int nStars) {
		_stars = new Bubble3D[nStars];
		for (int i = 0; i < _stars.length; i++) {
			try {
				_stars[i] = new Bubble3D(WHITE, "100");
				_stars[i].bubbleMesh.scale(
					0.1f + Serv.Rand(100) / 99, 0.1f + Serv.Rand(100) / 99, 0.1f
				);
				_stars[i].setLocation(
					(Serv.Rand(10) > 5 ? 1 : -1) * Serv.Rand(10),
					(Serv.Rand(10) > 5 ? 1 : -1) * Serv.Rand(10),					
					Serv.Rand(10) > 5 ? 1.0f * Serv.Rand(30) : -1.0f * Serv.Rand(30)
				);
				if (i < nStars / 2) {
					_stars[i].addToGroup(_starsGroup1);
				} else {
					_stars[i].addToGroup(_starsGroup2);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		iWorld.addChild(_starsGroup1);
		Serv.setObjectLocation(_starsGroup1, 0, 0f, -20f);
		iWorld.addChild(_starsGroup2);
		Serv.setObjectLocation(_starsGroup1, 0, 0f, 40f);
	}

	// SOuND
	private void loadSounds() {
		// All four tracks load at the default volume; the menu loop is ID_MENU_SOUND.
		mSound.SoundVol = DEFAULT_VOL;
		mSound.LoadSound(ID_MENU_SOUND, "/loops.mid", 1);
		mSound.SetVolume(ID_MENU_SOUND, mSound.SoundVol);
		
		mSound.LoadSound(ID_BALL, "/ball.mid", 1);
		mSound.SetVolume(ID_BALL, mSound.SoundVol);				

		mSound.LoadSound(ID_GAME_OVER, "/gameover.mid", 1);
		mSound.SetVolume(ID_GAME_OVER, mSound.SoundVol);
		
		mSound.LoadSound(ID_PLACEMENT, "/placement.mid", 1);				
		mSound.SetVolume(ID_PLACEMENT, mSound.SoundVol);
	}

	public static MSound mSound;

	/**
	 * Restarts a sound that is already playing; nLoop -1 is used for the looping menu music. Sound
	 * errors are ignored.
	 */
	public void playSound(int soundId, int nLoop) {
		try {
            if (mSound.isSoundPlaying(soundId)) {
	            mSound.StopSound(soundId);
            }
			mSound.PlaySound(soundId, mSound.SoundVol, nLoop);
        } catch (Exception e) {	    	
        }
	} 

	private void stopSound(int soundId) {
		try {
			mSound.StopSound(soundId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	private void freeSound(int soundId) {
		try {
			mSound.FreeSound(soundId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	long fps_last_frame_time = 0;
	int n_frame_processed = 0;
	float fps_per_frame = 0;

	/**
	 * Every 20 calls, fps is 20 · 1000 divided by the milliseconds since the previous 20-call
	 * mark. For example, 1000 ms gives 20 fps, and 0 elapsed reports 0.
	 */
	void CalculateFPS() {
		int t = (int) (_canvas.CurrentTime() - fps_last_frame_time);
		int MAX_FRAME = 20;
		n_frame_processed++;
		if (n_frame_processed == MAX_FRAME) {
			n_frame_processed = 0;
			if (t != 0) {
				fps_per_frame = (float) (1000 * MAX_FRAME) / t;
			} else {
				fps_per_frame = 0;
			}
			fps_last_frame_time = _canvas.CurrentTime();
		}
	}

	/**
	 * Leaves the game view. It detaches the puzzle, player, reflector, preview and "Next" sprite
	 * from iWorld, switches to the main-menu state with menu music and a black background, and
	 * resets the game counters through resetGame.
	 */
	void gotoMenu() {
		_canvas.resetAllKeys();
		_iPuzzle.removeFromGroup();
		_iGeoBubble.removeFromGroup();
		iWorld.removeChild(_reflectionGroup);
		try {
			_nextGeoBubble.removeFromGroup();
		} catch (Exception e) {
			e.printStackTrace();
		}
		iWorld.removeChild(_nextPlane);
		gameMode = MENU_MODE;
		
		if (_isUsingSound) {
			playSound(ID_MENU_SOUND, -1);
		}
		
		_iBackground.setImage(null);
		_iBackground.setColor(0);
		currentSubMenu = SUB_MENU_MAIN;
		_menu = new Menu(makeMenuStrings(), _service, false, BubbleGunGame.this);
		_menu.addToGroup(iWorld);
		setCameraLocForMenus();
		_menu.destroy();
		_menu = null;
		
		resetGame();
		shouldRenderWholeScene = false;	
	}
}
