/*
 * Ties the MIDlet lifecycle to a single GameCanvas: startApp creates it on first use, starts its
 * game and shows it, pauseApp stops the game, and destroyApp stops it and calls notifyDestroyed
 * when a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
  private GameCanvas canvas = null;
  public GameMidlet()
  {
  }
  public void startApp() throws MIDletStateChangeException
  {
    Display display = Display.getDisplay(this);
    // Created only on the first start, so a restart after a pause reuses the same canvas.
    if(canvas == null)
    {
      canvas = new GameCanvas(this);
    }
    canvas.startGame();
    display.setCurrent(canvas);
  }
  public void pauseApp()
  {
    // Relies on startApp having run first, since the canvas is only created there.
    canvas.stopGame();
  }
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    if(canvas!=null)
    {
      canvas.stopGame();
      notifyDestroyed();
    }
  }
}
