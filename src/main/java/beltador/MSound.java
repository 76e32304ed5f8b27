/*
 * Keeps up to 20 preloaded sound players and plays one at a time. LoadSound fills a slot,
 * PlaySound starts it, and CurrBuffer tracks the slot that is playing. A CurrBuffer of 0 stands
 * for none, so a sound in slot 0 is never reported as playing. A new sound may cut off the current
 * one only if its priority is at least as high.
 */
package beltador;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MSound
{
	static final boolean IS_SOUND_ALLOWED 		= true;
	
	boolean isVolumeVariable = true;
	/**
	 * Zero acts as mute: PlaySound then stops the current sound and returns false.
	 */
	int		SoundVol = 50;
	private Serv	srv;
	
	public	int		CurrBuffer = 0;
	
	private static final short MAX_PLAYER = 20;
	private static final boolean USE_SIMPLE_PREFETCH = false;
	
	private byte[] 		DBufferPriority = new byte[MAX_PLAYER];
	private VolumeControl[]	VolCon = new VolumeControl[MAX_PLAYER];
	public Player[] DBuffer = new Player[MAX_PLAYER];
	
	
	MSound(Serv _srv)
	{
		srv=_srv;
	}

	void SetVolume(int nBuffer,int Value)
	{
		// isVolumeVariable turns false for good once any slot lacks a VolumeControl, and from then
		// on no level is set for any slot.
		if (isVolumeVariable && VolCon[nBuffer] != null)
			VolCon[nBuffer].setLevel(Value);
	}
	void SetPriority(int nBuffer,int Value){DBufferPriority[nBuffer]=(byte)Value;}
	
	void LoadSound(int nBuffer,String filename,int priority)
	{
		if (DBuffer[nBuffer] != null) FreeSound(nBuffer);
        String file_format = "audio/midi";
        int[] temp = new int[6];
		try
		{
			// sniff the file header to pick the content type
			InputStream in = getClass().getResourceAsStream(filename.toLowerCase() );      
			// Six bytes are enough to tell the formats apart: RIFF at the start means WAV, AMR at
			// offsets 2 to 4 means AMR, and anything else is played as MIDI.
			for (int i = 0; i < 6; i++) temp[i] = in.read();
			in.close();
			if (temp[0]=='R' )
			{
				if (temp[1]=='I' && temp[2]=='F' && temp[3]=='F') file_format = "audio/x-wav";
			}
			else
			{
				if (temp[2]=='A' && temp[3]=='M' && temp[4]=='R') file_format = "audio/amr";
			}
			in = getClass().getResourceAsStream(filename.toLowerCase());
			// The player reads from a second stream, since the first was read from and closed.
			DBuffer[nBuffer] = Manager.createPlayer(in,file_format);
			DBuffer[nBuffer].realize();
			try
			{
				VolCon[nBuffer] = (VolumeControl)DBuffer[nBuffer].getControl("VolumeControl");
			}
			catch (Exception ex)
			{
				VolCon[nBuffer] = null;
			}
			
			if (VolCon[nBuffer] == null) isVolumeVariable = false;
			DBuffer[nBuffer].prefetch();
			System.out.println("Load Sound Successful - "+nBuffer);
		}
		catch (Exception e)
		{
			System.out.println("NoSound " + filename + " " + e.toString() + " >> " + DBuffer[nBuffer]);
			// On failure the priority is not stored.
			return;
		}
		temp = null;
		DBufferPriority[nBuffer] = (byte)priority;
	}

	boolean isSoundPlaying(int nBuffer)
	{
		if (DBuffer[nBuffer]==null) return false;
		// Only the current slot counts as playing.
		return ( nBuffer == CurrBuffer && (DBuffer[nBuffer].getState() == Player.STARTED) );
	}
	
	boolean isSoundPlaying()
	{
		return (CurrBuffer != 0 ? isSoundPlaying(CurrBuffer) : false);
	}
	
	void FreeSound(int nBuffer)
	{
		Player p = DBuffer[nBuffer];
		if (p != null)
		{
			StopSound(nBuffer);
			p.deallocate();
			p.close();
			DBuffer[nBuffer]=null;
		}
	}
	
	void StopSound(int nBuffer)
	{
		Player p = DBuffer[nBuffer];
		if (p != null)
		{
			// CurrBuffer is cleared before stop, so a failed stop still leaves no current slot.
			if (CurrBuffer == nBuffer) CurrBuffer = 0;
			try {p.stop();} catch (MediaException me) {}
		}
	}
	
	boolean PlaySound(int nBuffer,int Vol,int nloop)
	{
		Player n_player = DBuffer[nBuffer];
		if(n_player==null) return false;
		Player curr_player=DBuffer[CurrBuffer];
		if (SoundVol==0) 
		{
			if (isSoundPlaying()) StopSound(CurrBuffer);
			CurrBuffer = 0;
			return false;
		}

		// a higher-priority sound that is still playing is not interrupted
		if (CurrBuffer>0 && CurrBuffer != nBuffer && isSoundPlaying(CurrBuffer) )
		{
			// For example, a current priority of 5 against a new one of 3 returns false, while
			// equal priorities let the new sound replace the old.
			if(DBufferPriority[CurrBuffer]>DBufferPriority[nBuffer]) return false;
			StopSound(CurrBuffer);
			CurrBuffer = 0;
		}
		// Replaying the current slot stops it first, so it restarts from time 0.
		if (nBuffer == CurrBuffer) StopSound(nBuffer);

		try
		{
			SetVolume(nBuffer, Vol);         
			try
			{
				n_player.setMediaTime(0);
			}
			catch(Exception e)
			{
				
			}
			// nloop goes to setLoopCount, where MMAPI treats -1 as endless looping.
			n_player.setLoopCount(nloop);
			n_player.start();
			CurrBuffer = nBuffer;
			return true;
		}
		catch (Exception e)
		{
			// On failure no slot is marked as playing.
			CurrBuffer = 0;
			return false;
		}
	}
}
