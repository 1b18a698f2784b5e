/*
 * Keeps one static SoundPlayer that init creates once, holding a Player per entry of soundFiles
 * with the extension chosen by soundTypes. The first player loops without end (-1) and the others
 * play once. play starts a sound by index and stops any other current one. stopPlayer saves a
 * playing sound's index and position in static fields so resume can restart it from there. volume
 * also acts as the on/off switch: disable stops sound and zeroes it, and enable restores 90 and
 * resumes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
 private static final String[] extensions = {
   ".mid", ".wav" 
 };
 private static final String[] soundFiles = {
   "s1", "s2", "s3",
   "s4", "s5" 
 };
 /**
  * Each value indexes extensions and picks the MIME type in createPlayer: 0 is MIDI, 1 is WAV.
  */
 private static final int[] soundTypes = {
   0, 0, 0, 0, 0 
 };
 public static SoundPlayer instance = null;
 private Player[] players;
 /**
  * Index of the player last started, or -1 after a start that threw.
  */
 private int current = -1;
 private static int pausedIndex = -1;
 private static long pausedTime = -1L;
 private static int volume = 90; // volume level, 0 when sound is off

 private SoundPlayer() {
  players = new Player[soundFiles.length];
  for (int x = 0; x < players.length; x++)
   players[x] = createPlayer("/" + soundFiles[x] + extensions[soundTypes[x]], soundTypes[x], x == 0 ? -1 : 1);
 }

 /**
  * Returns a realized player, or null when the resource is absent or creation throws. Under MMAPI
  * a loop count of -1 means repeat without end.
  */
 private final Player createPlayer(String name, int resType, int loopcnt) {
  InputStream is;
  Player p = null;
  if ((is = getClass().getResourceAsStream(name)) != null)
   try {
    if ((p = Manager.createPlayer(is, resType == 0 ? "audio/midi" :
      "audio/x-wav")) != null) p.realize();
    p.setLoopCount(loopcnt);
   } catch (Exception e) {
    System.out.println("wrong sound:" + name); //#debug info
    e.printStackTrace();
    p = null;
   } return p;
 }

 /**
  * Requests for an index out of range or a missing player are ignored. Asking again for the
  * current sound while it is started does nothing. Any other sound first stops the current one,
  * which saves it for resume.
  */
 private void startPlayer(int num) {
  VolumeControl vol;
  if (players == null || num < 0 || num >= players.length || players[num] == null)
   return;
  try {
   if (current == num) { //точно тот же самый звук
    if (players[num].getState() == Player.STARTED) return;
   } else stopPlayer();
   current = num;
   if ((vol = (VolumeControl) players[num].getControl(
     "VolumeControl")) != null)
    vol.setLevel(volume);
   // At volume 0 the sound becomes current but is not started.
   if (volume > 0) {
     players[num].prefetch();
     players[num].start();
   }
  } catch (Exception e) {
   current = -1;
   e.printStackTrace();
  }
 }

 static void init() {
   if (instance == null) {
     instance = new SoundPlayer();
   }
 }

 private void stopPlayer()
 {
     if(players == null || current < 0 || players[current] == null)  {
    	 return;
     }
     try {
         // Only a sound that was playing is remembered for resume, with its position, or 0 when
         // unknown.
         if(players[current].getState() == Player.STARTED)
         {
             pausedIndex = current;
             pausedTime = players[current].getMediaTime();
             if(pausedTime == -1L){
           	  pausedTime = 0L;
             }
         } else
         {
             pausedIndex = -1;
         }
         // A closed player is not stopped or deallocated.
         if(players[current].getState() != Player.CLOSED)
         {
             players[current].stop();
             players[current].deallocate();
             Thread.yield();
         }
     }
     catch(Exception e)
     {
         e.printStackTrace();
     }
 }

 private void resumePlayer()
 {
	 // Resumes only a sound that stopPlayer found playing, at the position it had, and never while
	 // muted. That sound becomes current again, even if another was started since.
	 if(pausedIndex < 0){
		 return;
	 }
      VolumeControl vol;
      if(players == null || pausedIndex >= players.length || players[pausedIndex] == null || volume <= 0) {
    	  return;
      }
      try {
          current = pausedIndex;
          if((vol = (VolumeControl)players[current].getControl("VolumeControl")) != null)
              vol.setLevel(volume);
          if(players[current].getState() != Player.CLOSED)
          {
             players[current].prefetch();
             players[current].setMediaTime(pausedTime);
             players[current].start();
          }
          pausedIndex = -1;
      }
      catch(Exception e)
      {
          if(players[current].getState() != Player.CLOSED){
        	  players[current].deallocate();
          }
          current = -1;
          pausedIndex = -1;
          e.printStackTrace();
      }
 }

 static boolean isEnabled() {
   return volume != 0;
 }
 static void enable() {
   volume = 90;
   resume();
 }
 /**
  * stop runs before the volume is zeroed, so a playing sound is saved for a later enable.
  */
 static void disable() {
   stop();
   volume = 0;
 }
 public static void stop() {
   if (instance != null) {
     instance.stopPlayer();
   }
 }
 public static void play(int num) {
	 System.out.println("SOUND: play :"+num );
   if (instance != null && volume > 0){
  	 instance.startPlayer(num);
   }
 }
 public static void resume() {
	if (instance != null){
		instance.resumePlayer();
 }
}
 /**
  * A vibrate duration of 0 switches off any vibration in progress, as MIDP defines.
  */
 static void stopVibration() {
 	try {
		if(GMidlet.instance != null){
 	 		Display.getDisplay(GMidlet.instance).vibrate(0);
 	 	}  
 	} catch(Exception e) {
 		e.printStackTrace();
 	}
 }
}
