import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text box with a manager portrait that slides in, holds, then slides out: IDLE, SLIDE_IN,
 * PAUSE_CENTER, SLIDE_OUT, then IDLE again.
 */
public class ManagerPanel {

    private int width;
    private int baseY;

    private Image managerImage;
    private Resources resources;

    private String lines[];
    private int timer;
    private int textOffset;
    private int portraitOffset;

    private int managerIndex;

   
    private byte state;


    ManagerPanel(Resources resources, int width, int baseY, int managerIndex)
    {
        this.width = width;
        this.baseY = baseY;

        state = IDLE;
        this.managerIndex = managerIndex;
        this.resources = resources;
    }

    /**
     * Carga la imagen del Manager del panel.
     */
    public void loadImage() throws Exception
    {
        if(managerImage == null)
        {
            // Managers.png stacks portraits 46 pixels high. Drawing the sheet at -(index*46)
            // copies one portrait into a 48x46 image. Example: index 2 draws the sheet at y -92.
            Image all = Image.createImage("/Managers.png");
            managerImage = Image.createImage(ManagerImageWidth, ManagerImageHeight);
            managerImage.getGraphics().drawImage(all, 0, -(managerIndex * ManagerImageHeight), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Libera la imagen del Manager.*/
    public void releaseImage()
    {
        managerImage = null;
    }
    
    void paint(Graphics g)
    {
        if(state == IDLE)
            return;

        // The text block ends at baseY once textOffset reaches 0, and a positive textOffset pushes
        // it down. Example: 3 lines of 12 pixels give height 36, so drawing starts at
        // baseY-36+textOffset.
        int height = lines.length * resources.lineHeight;
        int y = baseY - height + textOffset;

        g.setColor(0);
        g.fillRect(0, y, width, height);

        // The portrait sits 46 pixels above baseY, plus portraitOffset, framed by a 50x48 rectangle
        // one pixel outside it.
        int ofs = portraitOffset + baseY - ManagerImageHeight;        
        g.drawImage(managerImage, 1, ofs + 1, Graphics.TOP | Graphics.LEFT);
        g.drawRect(0, ofs, ManagerImageWidth + 1, ManagerImageHeight + 1);

        g.setColor(0xFFFFFF);
        g.setFont(resources.font);
        for(int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], ManagerImageWidth + 2, y, Graphics.TOP | Graphics.LEFT);
            y += resources.lineHeight;
        }
    }

    /**
     *
     * @return
     * Si el panel está activo.
     */
    public boolean update()
    {
        // Returns true for every update while the panel is active, including the one that switches
        // it to IDLE.
        if(state == IDLE)
            return false;

        switch(state)
        {
            case SLIDE_IN:
                textOffset = Resources.shrink(textOffset);
                portraitOffset = Resources.shrink(portraitOffset);

                // The pause starts only when both offsets are exactly 0.
                if(textOffset == 0 && portraitOffset == 0)
                {
                    state = PAUSE_CENTER;
                    timer = ANIMATION_TIME;
                }
                break;
            // Holds for ANIMATION_TIME updates (20).
            case PAUSE_CENTER:
                timer--;
                if(timer == 0)
                {
                    state = SLIDE_OUT;
                    timer = ANIMATION_TIME;
                }
                break;
            // The slide out lasts a fixed 20 updates, whatever values the offsets reach.
            case SLIDE_OUT:
                timer--;
                textOffset = Resources.grow(textOffset);
                portraitOffset = Resources.grow(portraitOffset);
                if(timer == 0)
                {
                    state = IDLE;
                }
                break;

        }
        return true;
    }
    
    void setText(String text)
    {
        // Text wraps to the width left beside the portrait: width - 48 - 2. Both offsets start
        // fully offset, at the text height and the portrait height.
        lines = Resources.wrapText(text, width - ManagerImageWidth - 2, resources.font);
        textOffset = lines.length * resources.lineHeight;
        portraitOffset = ManagerImageHeight;
        state = SLIDE_IN;
    }

    void clear()
    {
        state = IDLE;
        lines = new String[0];
        textOffset = 0;
        portraitOffset = ManagerImageHeight;
    }

    /**
     * During SLIDE_IN this snaps to the end position, so the next update starts the pause.
     * During SLIDE_OUT it hides the panel at once. Other states are unchanged.
     */
    void stopScroll()
    {
        if(state == SLIDE_IN)
        {
            textOffset = 0;
            portraitOffset = 0;
        }
        else if(state == SLIDE_OUT)
        {
            state = IDLE;
        }
    }

    /**
     * Retorna el estado de de animacion del panel.
     */
    boolean isAnimating()
    {
        if(state != IDLE)
            return true;
        return false;
    }


    /** El panel está oculto*/
    private static final int IDLE = 0x00;
    /** El panel entra en la pantalla*/
    private static final int SLIDE_IN = 0x01;
    /** El texto espera en la posición fin*/
    private static final int PAUSE_CENTER = 0x02;
    /** El panel sale de la pantalla.*/
    private static final int SLIDE_OUT = 0x03;
    /** Tiempo de espera una vez que el texto está en la posición final*/
   
    private static final int ANIMATION_TIME = 20;
    /** Ancho del Manager en pixeles.*/
    private static final int ManagerImageWidth = 48;
    /** Alto del Manager en pixeles.*/
    private static final int ManagerImageHeight = 46;

}
