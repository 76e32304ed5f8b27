/*
 * Runs the game midlet. startApp hands control to VSERV_BCI_CLASS_000, and
 * VSERV_BCI_orgApp_Start_000 builds the canvas and starts a thread. That thread's run method
 * creates the game and then loops between menu and play, while VSERV_BCI_orgApp_Start_001 puts the
 * canvas on the display. isPaused is shared with the canvas, whose paint draws nothing while it is
 * true.
 */
package beltador;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BubbleGunMidlet extends MIDlet implements Runnable
{
	private   Display   _display;
	private BubbleGunCanvas  _canvas;
	
	public Thread th;
	
	private BubbleGunGame _game;

	private boolean _isFirstTimeLaunch;
	public  boolean isPaused;
	
	
	public void VSERV_BCI_orgApp_Start_001()
	{
		// The canvas clears isPaused on showNotify only once the game exists.
		isPaused=false;
		Display.getDisplay(this).setCurrent(this._canvas);
	}
	
	public void pauseApp() 
	{ 
		isPaused=true;
		// Clears held keys so none stay pressed after resume.
		_canvas.resetAllKeys();
		if( _game != null )
			_game.mSound.StopSound(_game.mSound.CurrBuffer);
		notifyPaused();	
	}

	
	public void destroyApp(boolean unconditional) 
	{

		if( _game != null )
			_game.destroy();
		
		try
		{
			_canvas = null;
			_game = null;
		}
		catch(Exception e)
		{}
		
		System.gc();
		
		// showAtEnd runs after the game is destroyed and the references are dropped.
		VSERV_BCI_CLASS_000  nGettingsVservImpl = new VSERV_BCI_CLASS_000(this); 
 		nGettingsVservImpl.showAtEnd();
	
	}

	public void run()
	{	
		try
		{
			_canvas.setFullScreenMode(true);
			// Ten sleeps of 100 ms give about one second after setFullScreenMode before initScreen
			// reads the canvas size.
			for( int i=0; i < 10; i++) 
			{
				Thread.yield();
				
				try
				{
					Thread.sleep(100);
				} 
				catch (InterruptedException ex)
				{}			
			}
			
			_canvas.initScreen();
			// The game is created only after initScreen, so the offscreen images already exist.
			_game = new BubbleGunGame( _canvas, this);
			_canvas.setGame( _game );
	
			// The first pass runs menuLoop and later passes run goToMenuLoop. An exception from
			// mainLoop is swallowed, so play returns to the menu.
			while(true)
			{
				if (_isFirstTimeLaunch )
				{
					_game.menuLoop();
					_isFirstTimeLaunch = false;
				}
				else
				{
					_game.goToMenuLoop();
				}

				try
				{
					_game.mainLoop();
				}
				catch ( Exception e )
				{}
			}
		}
		catch( Exception e )
		{}
		
	}
	
	public void VSERV_BCI_orgApp_Start_000()
	{
		_display = null;
		_canvas = null;
		// The thread is created here but started only once the canvas exists, since run uses
		// _canvas at once.
		th = new Thread(this);
		_game = null;
		_isFirstTimeLaunch = true;
		isPaused=false;
		
		if( _canvas == null)
		{
			try
			{
				_display = Display.getDisplay(this);
				_canvas = new BubbleGunCanvas();
				_canvas.setFullScreenMode(true);
				th.start();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				// If the canvas cannot be built, the midlet tears itself down.
				destroyApp(true);
			}
			
			
		}	
	}

	protected void startApp() 
	{
		VSERV_BCI_CLASS_000  nGettingsVservImpl = new VSERV_BCI_CLASS_000(this); 
 		nGettingsVservImpl.showAtStart();
	}
}
