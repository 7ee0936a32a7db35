/*
 * Application entry point that builds the game canvas and its static state once, then runs and
 * shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
 {
   public static Midlet instance = null;
   public static GameScreen gameCanvas = null;

   public Midlet()
   {
     instance = this;
   }
   public void startApp()
   {
     if (gameCanvas == null)
     {
       gameCanvas = new GameScreen();
       gameCanvas.midlet = this;
       GameScreen.init();
     }
     // Every startApp call starts another thread running the same canvas.
     Thread th = new Thread(gameCanvas);
     th.start();

     Display.getDisplay(instance).setCurrent(gameCanvas);
   }
   public void pauseApp() {}
   public void destroyApp(boolean unconditional)
   {
     //release some object
     if (gameCanvas != null)
    	 gameCanvas = null;
     notifyDestroyed();
   }
 }
