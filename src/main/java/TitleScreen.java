/*
 * Shows a logo, swaps it for the title image after one 70-unit timeout, and hands control to
 * canvas.app.update after the next; any key stops the sound and hands off at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TitleScreen implements Scene {
    boolean titleShown;
    Image titleImage;
    GameCanvas canvas;
    Resources resources;

    public TitleScreen(Resources resources, GameCanvas canvas) {
        this.canvas = canvas;
        this.resources = resources;
    }
    
    @Override
    public void start() {
        titleShown = false;
    }
    
    @Override
    public void load() throws Exception {
        // The image is chosen by titleShown, so a reload after the swap keeps the title image; the
        // sound starts again on every load.
        canvas.setTimeout(70);
        if (!titleShown) {
            titleImage = Image.createImage("/logo.png");
        } else {
            titleImage = Image.createImage("/title.png");
        }
        resources.sound.play((byte) 4);
    }
    
    @Override
    public void unload() {
        titleImage = null;
    }

    @Override
    public void paint(Graphics g) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        g.setColor(0x55cc);
        g.fillRect(0, 0, width, height);
        g.drawImage(titleImage, width >> 1, height >> 1, Graphics.HCENTER
                | Graphics.VCENTER);
    }
    
    @Override
    public void onKey(int i) {
        resources.sound.stop();
        canvas.app.update();
    }

    @Override
    public void onTimeout() {
        if (!titleShown) {
            try {
                // If this load fails, titleImage is not reassigned and the logo stays on screen.
                titleImage = Image.createImage("/title.png");
            } catch (Exception exception) {
            }
            canvas.repaint();
            canvas.setTimeout(70);
            titleShown = true;
        } else {
            canvas.app.update();
        }
    }
}
