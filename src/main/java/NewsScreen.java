/*
 * Shows one news item, a framed headline over a scrolling text panel, and hands control back once
 * the panel is done. load takes the pair of strings for newsIndex from string set 2: the even
 * entry is the headline, with up to two # places filled by team names, and the odd entry is the
 * panel text. start must come before load, which uses the panel that start creates. A key calls
 * the panel's stopScroll, and onTimeout keeps ticking while the panel's update returns true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class NewsScreen implements Scene {
    GameCanvas canvas;
    private final byte newsIndex;
    private Resources resources;
    final int teamA;
    final int teamB;
    Image newsImage;
    String[] lines;
    ManagerPanel textPanel;
    boolean textStarted;

    public NewsScreen(Resources resources, GameCanvas canvas, byte index, int teamA,
            int teamB) {
        this.canvas = canvas;
        newsIndex = index;
        this.teamA = teamA;
        this.teamB = teamB;
        textStarted = false;
        this.resources = resources;
    }

    @Override
    public void start() {
        textPanel = new ManagerPanel(resources, canvas.getWidth(),
                canvas.getHeight(), resources.getTeam());
    }
    
    @Override
    public void load() throws Exception {
        newsImage = Image.createImage("/news.png");
        String s[] = resources.loadStrings(2);
        // True on a load after unload: the panel text is set only the first time, and the first
        // tick waits 40 rather than 1.
        boolean reloaded = textStarted;
        textPanel.loadImage();
        if (!textStarted) {
            textStarted = true;
            textPanel.setText(s[(newsIndex << 1) + 1]);
        }
        String s1 = s[newsIndex << 1];
        // -1 leaves the placeholder as it is. teamA is substituted before teamB.
        if (teamA != -1) {
            s1 = Resources.replaceFirst(s1, "#", resources.strings[27
                    + teamA]);
        }
        if (teamB != -1) {
            s1 = Resources.replaceFirst(s1, "#", resources.strings[27
                    + teamB]);
        }
        // The headline is upper-cased and wrapped to the image width minus 2, inside the 1-unit
        // border.
        lines = Resources.wrapText(s1.toUpperCase(), newsImage.getWidth() - 2,
                resources.font);
        canvas.setTimeout(reloaded ? 1 : 40);
    }
    
    @Override
    public void unload() {
        newsImage = null;
        lines = null;
        textPanel.releaseImage();
    }

    @Override
    public void paint(Graphics g) {
        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        int totalTextHeight = lines.length * resources.lineHeight;
        int panelWidth, panelHeight, panelX, panelY, headerHeight;
        // The layout follows the image width. For 120 the height is 1 border + 40 header + text +
        // 16 footer + 1 border, so 58 plus the text; otherwise 1 + 50 + 20 + 1 = 72.
        if (newsImage.getWidth() == 120) {
            panelWidth = 122;
            panelHeight = 58 + totalTextHeight;
            headerHeight = 40;
        } else {
            panelWidth = 152;
            panelHeight = 72 + totalTextHeight;
            headerHeight = 50;
        }
        panelX = (screenWidth - panelWidth) >> 1;
        panelY = (screenHeight - panelHeight) >> 1;
        g.setColor(0x00ff00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x00ffffff);
        int textY = panelY + 1 + headerHeight;
        g.fillRect(panelX + 1, textY, panelWidth - 2, totalTextHeight);
        g.setFont(resources.font);
        g.setColor(0x00000000);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], panelX + (panelWidth >> 1), textY,
                    Graphics.HCENTER | Graphics.TOP);
            textY += resources.lineHeight;
        }
        // Two 5-unit black strips, offset by 5 at the right and bottom edges, form a shadow behind
        // the outline.
        g.fillRect(panelX + panelWidth, panelY + 5, 5, panelHeight);
        g.fillRect(panelX + 5, panelY + panelHeight, panelWidth - 5, 5);
        g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
        if (newsImage.getWidth() == 120) {
            Resources.drawRegion(g, panelX + 1, panelY + 1, newsImage, 0, 0,
                    120, 40);
            // The footer sits just above the bottom border: 16 + 1 = 17 up, or 20 + 1 = 21 in the
            // larger layout.
            Resources.drawRegion(g, panelX + 1, panelY + panelHeight - 17,
                    newsImage, 0, 40, 120, 16);
        } else {
            Resources.drawRegion(g, panelX + 1, panelY + 1, newsImage, 0, 0,
                    150, 50);
            Resources.drawRegion(g, panelX + 1, panelY + panelHeight - 21,
                    newsImage, 0, 50, 150, 20);
        }
        textPanel.paint(g);
    }

    @Override
    public void onKey(int i) {
        textPanel.stopScroll();
    }

    @Override
    public void onTimeout() {
        if (textPanel.update()) {
            canvas.setTimeout(1);
            canvas.repaint();
        } else {
            // No new timeout is set here, so the scene stops ticking once it hands back.
            canvas.app.update();
        }
    }
    
    public byte getIndex() {
        return newsIndex;
    }
}
