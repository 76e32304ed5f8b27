/*
 * Stand-in for the ad SDK's class that the midlet hands its start and its end to. It shows no ad:
 * it only hands control back to the midlet as the SDK would once its ad is done.
 */
package beltador;

public class VSERV_BCI_CLASS_000
{
	private BubbleGunMidlet _midlet;

	public VSERV_BCI_CLASS_000(BubbleGunMidlet midlet)
	{
		_midlet = midlet;
	}

	/**
	 * The first start builds the game (its thread is set then) and shows it; a later start, after
	 * pauseApp, only shows the same canvas again.
	 */
	public void showAtStart()
	{
		if (_midlet.th == null)
			_midlet.VSERV_BCI_orgApp_Start_000();
		_midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd()
	{
		_midlet.notifyDestroyed();
	}
}
