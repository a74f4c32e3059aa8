/*
 * Screen contract GameCanvas drives: start when chosen, load later, unload when replaced.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
	public void start();

	public void load() throws Exception;

	public void unload();

	public void onTimeout();

	public void paint(Graphics g);

	public void onKey(int keyCode);
}
