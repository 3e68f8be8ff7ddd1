/*
 * Application entry point. The constructor loads /1.mid as a MIDI player and starts it looping,
 * setting musicFailed if setup throws. startApp shows and starts the canvas on its first call and
 * only unpauses it later; pauseApp pauses it, and destroyApp stops it and notifies destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
   private GameCanvas gameCanvas = new GameCanvas(this);
   private boolean started;
   public static Player player;
   public static boolean musicFailed;

   public MainMidlet() {
		this.started = true;

		int track = 1;
		// Any player left in the static field is stopped and released before a new one is created.
		try {       if (this.player != null) {
                    this.player.stop();
                    this.player.deallocate();
                    this.player= null;
                    System.gc();
                }
                this.player=Manager.createPlayer ("".getClass().getResourceAsStream("/" + track + ".mid"),
                    "audio/midi");

			// MMAPI needs the player realized before its controls are fetched and prefetched
			// before playback; level 100 is the top of VolumeControl's 0 to 100 range.
			this.player.realize();

			VolumeControl volumeControl =(VolumeControl) this.player.getControl("VolumeControl");
			volumeControl.setLevel(100);

			this.player.prefetch();

			this.player.setLoopCount(100);
		}
                catch (Exception e) {
			System.out.println("E");
                    System.gc();
                    this.musicFailed = true;
		}

                // A failed start is ignored, leaving the game silent.
                if (!this.musicFailed) {
		try {this.player.start();}
		catch (Exception e) {}
                }
	}

   protected void startApp() {
      if (started) {
         gameCanvas.start();
         Display.getDisplay(this).setCurrent(gameCanvas);
         started = false;
      }
      else
         gameCanvas.paused = false;
   }

   protected void pauseApp() {
      gameCanvas.paused = true;
   }

   protected void destroyApp(boolean unconditional) {
      quit();
   }

   final void quit() {
      gameCanvas.stop();
      Runtime.getRuntime().gc();
      notifyDestroyed();
   }
}
