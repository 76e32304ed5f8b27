/*
 * Draws the game's M3G world into an offscreen image, copies that image to the screen, and records
 * key presses for the game to poll. initScreen must run before render, because it sizes both
 * offscreen images from the canvas. render either draws the whole scene in one pass, or keeps a
 * cached layer in the second image, copies that layer into the first and draws the world over it
 * without clearing. keyPressed and keyReleased set flags in two tables, one for non-negative codes
 * and one for negated negative codes, which the query and reset methods read and clear.
 */
package beltador;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public class BubbleGunCanvas extends Canvas
{
	/**
	 * When false, updateIMC skips both the repaint request and serviceRepaints.
	 */
	public boolean shouldRepaint = true;

	public int screenWidth=0;
	public int screenHeight=0;
	public int screenWidthHalf =0;
	public int screenHeightHalf =0;
	
	/**
	 * Indexed by key code for codes 0 to 99; any higher code is dropped.
	 */
	private boolean[] keyStatePos_ = new boolean[100];
	/**
	 * Indexed by the negated key code, so code -3 sets entry 3; codes -1 to -99 fit and entry 0 is
	 * never set.
	 */
	private boolean[] keyStateNeg_ = new boolean[100];
	private Graphics3D _iG3D = null;
	public Graphics iGraphics2D=null;
	public World	_iWorld = null;
	public boolean isDestroying		= false;
	Image _offscreen;
	Image _offscreen2;
	Graphics _offGraphics;
	Graphics _offGraphics2;
	Background nullBackground = null;
	public boolean isKeyEventsDisabled = false;
	public long CurrentTimeOffset;


	BubbleGunGame _game = null;
	
	public BubbleGunCanvas() throws Exception
	{

		_iG3D = Graphics3D.getInstance();
		CurrentTimeOffset = System.currentTimeMillis();
		// Color clearing is off, so a render with this background keeps the pixels already in the
		// target, which is the layer copied in by render.
		this.nullBackground = new Background();
		nullBackground.setColorClearEnable( false );
	}
	
	public void setGame( BubbleGunGame aGame )
	{
		_game = aGame;
	}

	
	public long CurrentTime()
	{
		// Milliseconds elapsed since this canvas was constructed.
		return ( System.currentTimeMillis() - CurrentTimeOffset);
	}
	
	public void initScreen()
	{
		screenWidth= this.getWidth();
		screenHeight= this.getHeight();
		// Halving is done by right shift, e.g. a width of 240 gives 120; an odd size rounds down.
		screenWidthHalf = screenWidth >>1;
		screenHeightHalf = screenHeight >>1;
		this._offscreen = Image.createImage(this.screenWidth, screenHeight)  ;
		this._offGraphics=_offscreen.getGraphics();
		this._offscreen2 = Image.createImage(this.screenWidth, screenHeight)  ;
		this._offGraphics2=_offscreen2.getGraphics();
		// Serv receives the Graphics of the main offscreen image, the one render draws the final
		// frame into and paint shows.
		Serv.setGraphics( _offGraphics );


	}

	
 

	
	
	protected void showNotify()
	{
		if( _game != null )
			_game.midlet.isPaused = false;
		// A key held while the canvas was hidden never gets its release event, so all flags start
		// clear.
		resetAllKeys();
	}
	
	
	protected void hideNotify()
	{
		resetAllKeys();

		if( _game != null )
		{
			_game.mSound.StopSound(_game.mSound.CurrBuffer);
			// PlaySound in MSound returns false while SoundVol is 0, so sounds stay silent after
			// the canvas is hidden.
			_game.mSound.SoundVol = 0;
		}
	}

	public void setWorld( World world )
	{
		_iWorld = world;
	}

	public void updateIMC()
	{
		if( shouldRepaint == false )
			return;
		
		this.repaint();
		// serviceRepaints blocks until the pending paint has run, so the frame is on screen when
		// this returns.
		this.serviceRepaints();
	}

	long lastFrameProcessesTime = 0;
	protected void paint(Graphics g)
	{
		// Nothing is drawn before the game exists, while the midlet is paused, or before
		// initScreen has made the image.
		if( (_game != null ) && (_game.midlet.isPaused  == false ) )
			if( _offscreen != null )
			g.drawImage(_offscreen,0,0, Graphics.TOP | Graphics.LEFT);
        } 
	
	public void clearPuzzleOffscreen()
	{
		// Fills the cached layer with black (color 0).
		this._offGraphics2.setColor(0);
		this._offGraphics2.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	static boolean isPaintInProgress = false;
	
	public  void render( boolean shouldUpdatePuzzle )
	{
		// Whole-scene mode: one render straight into the main offscreen image with the game's
		// background.
		if( this._game.shouldRenderWholeScene )
		{
			// Any exception from bind, render or release is swallowed.
			try 
	        {
				_iG3D.bindTarget(this
						._offGraphics);
				_game.iWorld.setBackground(BubbleGunGame._iBackground );
				_iG3D.render(_game.iWorld);
	            _iG3D.releaseTarget();
	        } 
	        catch(Exception e) { }
		}
		else
		{
			// The cached layer is redrawn only when asked; otherwise the copy below reuses the
			// last one.
			if( shouldUpdatePuzzle )
			{
				 try 
			        {
					 	_iG3D.bindTarget(_offGraphics2);
					 	_game.iWorld.setBackground(BubbleGunGame._iBackground);
					 	_iG3D.render(_game.iWorld ); 
			            _iG3D.releaseTarget();
			        } 
			        catch(Exception e) { }
			}
			
			try 
	        {
				// Copying the cached layer first and then rendering with nullBackground, which
				// does not clear color, draws the world on top of that layer.
				_offGraphics.drawImage(_offscreen2, 0, 0, Graphics.TOP | Graphics.LEFT );
				
				// The world keeps nullBackground as its background until the next render sets it
				// again.
				_game.iWorld.setBackground(nullBackground);
				
				_iG3D.bindTarget(_offGraphics);
				_iG3D.render(_game.iWorld);
	            _iG3D.releaseTarget();
	        } 
	        catch(Exception e) { }
		}
		
		

	}
	
	String posted = "";
	private static final int LEFT_KEY_SHARP		= -2;
	private static final int RIGHT_KEY_SHARP	= -5;
	private static final int UP_KEY_SHARP		= -5;
	
    static final int SOFTKEY_LEFT_NOKIA          =    -6;
    static final int SOFTKEY_RIGHT_NOKIA         =    -7;
    static final int SOFTKEY_LEFT_MOTO          =     -21;
    static final int SOFTKEY_RIGHT_MOTO         =     -22;
    

	
	protected void keyPressed(int keyCode)
	{
		// Presses are dropped before a game exists, once it is over, and while
		// BubbleGunGame.isEventsDisabled is set.
		if ( _game == null || _game._isOver )
			return;
	
		if(BubbleGunGame.isEventsDisabled)
			return;
		
		// Standard (non-negative) key codes
		if( keyCode >= 0 )
		{
			if( keyCode < keyStatePos_.length )
				keyStatePos_[keyCode] = true;
		}
		// Device-specific (negative) key codes
		else if( keyCode > -keyStateNeg_.length )
		{
			// keyCode lies between -99 and -1 here, so -keyCode is a valid index from 1 to 99.
			keyStateNeg_[-keyCode] = true;
		}
		
		return;
	}
	
	
	protected void keyReleased(int keyCode)
	{	
		// Unlike keyPressed this does not check isEventsDisabled, so a key held through a disabled
		// stretch still clears when released.
		if ( _game == null || _game._isOver )
			return;
	
		// Standard (non-negative) key codes
		if( keyCode >= 0 )
		{
			if( keyCode < keyStatePos_.length )
				keyStatePos_[keyCode] = false;
		}
		// Device-specific (negative) key codes
		else if( keyCode > -keyStateNeg_.length )
		{
			keyStateNeg_[-keyCode] = false;
		}
	}
	
	
	/**
	 * Flags stay set until release or a reset call, so a caller wanting one action per press
	 * resets after reading.
	 */
	public boolean isLeftKeyPressed()
	{
		// The negative code is -3.
		return (keyStatePos_[KEY_NUM4]||( keyStateNeg_[3]));
	}
	
	public void resetLeftKey()
	{
		keyStateNeg_[3] = false;
		
		keyStatePos_[KEY_NUM4] = false;
	}
	
	
	/**
	 * True for key 6 or negative code -4.
	 */
	public boolean isRightKeyPressed()
	{
		return (
				(keyStatePos_[KEY_NUM6])||( 
				keyStateNeg_[4]));
	}

	
	public void resetRightKey()
	{
		keyStatePos_[KEY_NUM6] =false;
		keyStateNeg_[4] = false;
	}

	
	public boolean isUpKeyPressed()
	{
		// The negative code is -1.
		return (keyStatePos_[KEY_NUM2]||( keyStateNeg_[1]));
	}
	
	public void resetUpKey()
	{
		keyStatePos_[KEY_NUM2]  = false;
		keyStateNeg_[1] = false;
	}

	/**
	 * True for key 8 or negative code -2.
	 */
	public boolean isDownKeyPressed()
	{
		return (keyStatePos_[KEY_NUM8]||( keyStateNeg_[2]));
	}
	
	public void resetDownKey()
	{
		keyStatePos_[KEY_NUM8]  = false;
		keyStateNeg_[2] = false;
	}
	
	public boolean isKeyOnePressed()
	{
		return (keyStatePos_[KEY_NUM1]);
	}
	
	public void resetKeyOne()
	{
		keyStatePos_[KEY_NUM1] = false;
	}
	public boolean isKeyThreePressed()
	{
		return (keyStatePos_[KEY_NUM3]);
	}
	
	public void resetKeyThree()
	{
		keyStatePos_[KEY_NUM3] = false;
	}
	
	public boolean isKeySevenPressed()
	{
		return (keyStatePos_[KEY_NUM7]);
	}
	
	public void resetKeySeven()
	{
		keyStatePos_[KEY_NUM7] = false;
	}

	
	public boolean isKeyNinePressed()
	{
		return (keyStatePos_[KEY_NUM9]);
	}

	
	/**
	 * Four sources count as fire: key 5, positive code 8, and negative codes -8 and -5.
	 */
	public boolean isFireKeyPressed()
	{
		return (keyStatePos_[KEY_NUM5]||
				keyStatePos_[8]||
				keyStateNeg_[8] ||
				keyStateNeg_[5] );
	}

	

	/**
	 * Reads the entry for code -6, which is entry 6 of the negative table.
	 */
	public boolean isLeftSoftKeyPressed()
	{
		return (keyStateNeg_[-SOFTKEY_LEFT_NOKIA]) ;
	}

	public boolean isRightSoftKeyPressed()
	{
		return (keyStateNeg_[-SOFTKEY_RIGHT_NOKIA] );
	}

	
	public void resetLeftSoftKey()
	{
		keyStateNeg_[-SOFTKEY_LEFT_NOKIA] = false;
	}
	
	public void resetRightSoftKey()
	{
		keyStateNeg_[-SOFTKEY_RIGHT_NOKIA] = false;
	}
	
	
	public void resetFireKey()
	{
		keyStatePos_[KEY_NUM5] = false;
		
		keyStatePos_[8]  = false;
		
		
		keyStateNeg_[8] = false;
		keyStateNeg_[5] = false;

	}
	
	
	public boolean isKeyStarPressed()
	{
		return (keyStatePos_[KEY_STAR]);
	}
	
	public void resetStarKey()
	{
		keyStatePos_[KEY_STAR] = false;
	}

	
	public void resetAllKeys()
	{
		// One loop clears both tables, which works because both have 100 entries.
		for( int i = 0; i < keyStatePos_.length; i++ )
		{
			keyStatePos_[i] = false;
			keyStateNeg_[i] = false;
		}
	}
	
	
	public void destroy()
	{
		// Only marks the canvas and drops its Graphics3D; the offscreen images are kept.
		isDestroying = true;
		_iG3D = null;
	}
	
	
}
