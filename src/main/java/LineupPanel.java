import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the knockout pairings as flag pairs. When taller than the canvas it scrolls one pixel per
 * timeout, then hands control back through app.update().
 */
class LineupPanel implements Scene{

    GameCanvas view;
    /** Imagen de las banderas.*/
    private Image flagsImage;

    /** Formacion que se mostrará*/
    private final byte formation[];
    private int panelHeight;
    private int scrollStep;
    private int maxScroll;
    private boolean scrolling;
    private boolean ready;
    private Resources resources;

   
    /** Constructor del panel.*/
    public LineupPanel(Resources resources, GameCanvas view, byte[] formation)
    {
        this.view = view;
        this.formation = formation;
        this.resources = resources;
    }


    public void start()
    {
        // A title row, two sub-headings only for eight teams, and one ENTRY_HEIGHT row per pair.
        // Example with lineHeight 12: four teams give 5+12+2+5+44 = 68; eight teams give
        // 5+12+2+44+5+88 = 156.
        panelHeight = PANEL_VERTICAL_SPACING + 
                      resources.lineHeight + 2 +
                      (formation.length == 8 ? ((resources.lineHeight + PANEL_VERTICAL_SPACING + PANEL_VERTICAL_SPACING) << 1) : 0) +
                      PANEL_VERTICAL_SPACING + 
                      ENTRY_HEIGHT * (formation.length >> 1);
        scrollStep = 0;

        int maxHeight = view.getHeight();
        if(panelHeight > maxHeight)
        {
            // The extra 20 pixels let both 10-pixel margins show. Example: a height of 156 on a
            // 140-pixel canvas gives 36 steps.
            maxScroll = (panelHeight - maxHeight) + (PANEL_MIN_BORDER << 1);
            scrolling = true;
        }
        else
        {
            scrolling = false;
            maxScroll = 0;
        }
        ready = false;
    }

    /**
     * Carga las imagenes que necesita esta pantalla.
     */
    public void load() throws Exception
    {
        flagsImage = Image.createImage("/Flags.png");
        // A reload after the panel has been shown resumes scrolling at once; otherwise the first
        // step waits 60.
        if(ready && scrolling)
            view.setTimeout(SCROLL_DELAY);
        else
            view.setTimeout(60);
    }

    /**
     * Libera la imagen.
     */
    public void unload()
    {
        flagsImage = null;
    }

    /**
     * Pinta el Panel.
     * El panel tiene un borde de 10 pix. de separación en los bordes
     * laterales. En el caso de que el panel sea más alto
     * que la pantalla el panel se va desplazando hacia arriba hasta
     * que se haya mostrado completo.
     */
    public void paint(Graphics g)
    {
        int width = view.getWidth();
        int height = view.getHeight();

        g.setColor(0x00FF00);
        g.fillRect(0, 0, width, height);
        g.setFont(resources.font);
        g.setColor(0x000000);

        int top = 0;
        boolean subrows = formation.length == 8;
        
        //calcular la posición vertical a la cual dibujar el panel
        if(panelHeight < height)
            top = (height - panelHeight) >> 1;
        else
            top = PANEL_MIN_BORDER - scrollStep;

        g.setColor(0x008000);
        g.fillRect(PANEL_MIN_BORDER, top, width - (PANEL_MIN_BORDER << 1), panelHeight);
        g.setColor(0x000000);
        g.drawRect(PANEL_MIN_BORDER, top, width - (PANEL_MIN_BORDER << 1), panelHeight);

        //Título del panel
        int titleIndex;
        if(formation.length == 8)
            titleIndex = 1;
        else if(formation.length == 4)
            titleIndex = 14;
        else
            titleIndex = 17;

        g.fillRect(PANEL_MIN_BORDER, top, width - (PANEL_MIN_BORDER << 1), resources.lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString(resources.strings[titleIndex], (width >> 1), top, Graphics.HCENTER | Graphics.TOP);
        //Aquí comienza la tabla de jugadores
        top += ((resources.lineHeight + PANEL_VERTICAL_SPACING));
        // Centres the 60-pixel pair of two 25-pixel flags with a 10-pixel gap. Example: a width of
        // 176 gives 58.
        final int s = ((width - (FLAG_WIDTH << 1) - ENTRY_SEPARATOR) >> 1); //centrar cada pareja de banderas

        //dibujar la alineación
        int y = top;
        // The formation length must be even, since entries i and i+1 form a pair.
        for(int i = 0; i < formation.length; i += 2)
        {
            // With eight teams, headings strings[2] and strings[3] go before pairs 0-1 and 4-5.
            if(subrows && (i == 0 || i == 4))
            {
                y += PANEL_VERTICAL_SPACING;
                g.drawString(resources.strings[2 + (i >> 2)], (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
                y += (resources.lineHeight + PANEL_VERTICAL_SPACING);
            }

            //dibujar cada una de las entradas
            int x = s;
            // Flags.png stacks 25x17 flags, and the team number selects the row.
            Resources.drawRegion(g, x, y, flagsImage, 0, formation[i] * FLAG_HEIGHT, FLAG_WIDTH, FLAG_HEIGHT);
            x += FLAG_WIDTH;

            g.drawLine(x, y + (FLAG_HEIGHT >> 1), x + ENTRY_SEPARATOR, y + (FLAG_HEIGHT >> 1));
            x += ENTRY_SEPARATOR;

            Resources.drawRegion(g, x, y, flagsImage, 0, formation[i + 1] * FLAG_HEIGHT, FLAG_WIDTH, FLAG_HEIGHT);
            
            y += ENTRY_HEIGHT;
        }
    }

    public void onKey(int key)
    {
    }

    public void onTimeout()
    {
        // The first timeout marks the initial delay as done. Without scrolling, or after the last
        // step and its 60 wait, the next screen is requested.
        ready = true;
        if(scrolling == false)
        {
            view.app.update();
            return;
        }

        scrollStep++;
        // Clamped so the final position shows the bottom margin.
        if(scrollStep > maxScroll)
        {
            scrollStep = maxScroll;
            scrolling = false;
            view.setTimeout(60);
        }
        else
        {
            view.setTimeout(SCROLL_DELAY);
        }
        view.repaint();
    }


    private static final int FLAG_WIDTH = 25;
    private static final int FLAG_HEIGHT = 17;

    /** Margen a cada lado del panel.*/
    private static final int PANEL_MIN_BORDER = 10;

    /** Margen entre el texto y cada interior del tabla.*/
    private static final int PANEL_VERTICAL_SPACING = 5;

    /** Espacio entre las banderas dentro del panel.*/
    private static final int ENTRY_SEPARATOR = 10;
    /** Altura de cada entrada en la tabla.*/
    private static final int ENTRY_HEIGHT = FLAG_HEIGHT + PANEL_VERTICAL_SPACING;
    /** Tiempo que espera el algoritmo para pasar a la siguiente fase de animación.*/

    private static final int SCROLL_DELAY = 1;
}
