/*
 * Shows a vertical list of item ids, each with an enabled flag, and passes the chosen id to
 * canvas.app.handleCommand. Labels and help texts come from resources.loadStrings(1): id n has its
 * label at index 2n and its help at 2n + 1. start creates the ManagerPanel and must come before
 * load or reset. Items must be added before load, since load reads the item under the cursor. The
 * help panel animates through setTimeout(1) and onTimeout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListMenu implements Scene
{
    GameCanvas canvas;
    private Resources resources;
    /**
     * itemIds (Integer) and enabled (Boolean) run in parallel: every add appends to both, so
     * position i in one matches position i in the other.
     */
    private Vector itemIds;
    private Vector enabled;
    private String[] entries;
    private int cursor;
    private ManagerPanel textBox;
    public Image borderImage;
    public Image backgroundImage;
    /**
     * start and reset set this flag. load shows the current item's help only while it is set and
     * then clears it, so the text is not restarted on every reload.
     */
    private boolean textPending;

    public ListMenu(Resources resources, GameCanvas canvas)
    {
        this.canvas = canvas;
        itemIds = new Vector();
        enabled = new Vector();
        cursor = 0;
        textPending = false;
        this.resources = resources;
    }

    public void addItem(int itemId)
    {
        itemIds.addElement(new Integer(itemId));
        enabled.addElement(new Boolean(true));
    }

    public void addEntry(int itemId, boolean isEnabled)
    {
        itemIds.addElement(new Integer(itemId));
        enabled.addElement(new Boolean(isEnabled));
    }

    /**
     * Only the first matching id is replaced, and its enabled flag stays as it was; with no match
     * the list is unchanged but still repainted.
     */
    public void replaceItem(int oldId, int newId)
    {
        for (int index = 0; index < itemIds.size(); index++)
        {
            if (getItemId(index) == oldId)
            {
                itemIds.setElementAt(new Integer(newId), index);
                break;
            }
        }

        this.canvas.repaint();
    }

    public void start()
    {
        this.cursor = 0;
        textBox = new ManagerPanel(resources, this.canvas.getWidth(), this.canvas.getHeight(), 1);
        this.textPending = true;
    }

    public void reset()
    {
        this.cursor = 0;
        this.textPending = true;
        // New vectors drop every item, so the menu must be filled again before the next load.
        itemIds = new Vector();
        enabled = new Vector();
        textBox.clear();
    }

    public void releaseEntries()
    {
        entries = null;
    }

    public void load() throws Exception
    {
        if (this.entries == null)
            entries = resources.loadStrings(1);


        this.textBox.loadImage();

        // Odd entries hold the help text of the item before them
        int stringIndex = (getItemId(cursor) << 1) + 1;

        // If the help is missing or empty, textPending stays true and a later load tries again.
        if (this.textPending && stringIndex < entries.length && entries[stringIndex].length() > 0)
        {
            this.textPending = false;
            this.textBox.setText(entries[stringIndex]);
        }

        if (this.textBox.isAnimating())
            this.canvas.setTimeout(1);

        if (this.backgroundImage == null)
        {
            this.backgroundImage = Image.createImage("/MB_gtry.png");
        }

        if (this.borderImage == null)
        {
            this.borderImage = Image.createImage("/MB_edg.png");
        }
    }

    public void unload()
    {
        entries = null;

        this.borderImage = null;
        this.backgroundImage = null;

        this.textBox.releaseImage();
    }

    public void onTimeout()
    {
        // Repaints on every timeout but re-arms the timer only while the panel reports an update.
        boolean updated = this.textBox.update();

        this.canvas.repaint();

        if (updated)
            this.canvas.setTimeout(1);
    }

    public void onKey(int key)
    {
        switch (key)
        {
            case GameCanvas.ACTION_UP:
            case GameCanvas.KEY_NUM2:
                moveCursor(-1);
                break;

            case GameCanvas.ACTION_DOWN:
            case GameCanvas.KEY_NUM8:
                moveCursor(1);
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                // The item id is passed on, not the list position.
                this.canvas.app.handleCommand(getItemId(cursor));
                break;

            case GameCanvas.KEY_CHEAT:
                // The cheat code enables every item again.
                for (int i = 0; i < this.enabled.size(); i++)
                    this.enabled.setElementAt(new Boolean(true), i);

                this.canvas.repaint();
                break;
        }
    }

    private void moveCursor(int step)
    {
        int next = this.cursor;

        // Skip disabled items; stop without moving at either end of the list
        do
        {
            next += step;

            // With items [A, B disabled, C] and the cursor on A, moving down skips B and lands on
            // C. If no enabled item is left in that direction, the cursor stays and nothing is
            // repainted.
            if (next < 0 || next >= itemIds.size())
                return;
        } while (!((Boolean)enabled.elementAt(next)).booleanValue());

        this.cursor = next;
        int stringIndex = (getItemId(cursor) << 1) + 1;

        // Unlike load, this shows the help on every move regardless of textPending.
        if (this.textBox != null && stringIndex < entries.length && entries[stringIndex].length() > 0)
        {
            this.textBox.setText(entries[stringIndex]);
            this.canvas.setTimeout(1);
        }

        this.canvas.repaint();
    }

    public void paint(Graphics graphics)
    {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();

        graphics.setColor(2712575);
        graphics.fillRect(0, 0, width, height);

        graphics.drawImage(this.backgroundImage, width >> 1, height - 16, Graphics.HCENTER | Graphics.TOP);

        int rightX = width - 10;
        int bottomY = height - 35;

        Resources.drawRegion(graphics, 0, 2, borderImage, 0, 0, 10, 18);
        Resources.drawRegion(graphics, rightX, 2, borderImage, 24, 0, 10, 18);
        Resources.drawRegion(graphics, 0, bottomY, borderImage, 0, 40, 10, 19);
        Resources.drawRegion(graphics, rightX, bottomY, borderImage, 24, 40, 10, 19);

        // Edge pieces are 23 pixels tall but placed 9 apart, so they overlap, and the last one is
        // cut off at bottomY.
        for (int y = 20; y < bottomY; y += 9)
        {
            int segmentHeight = 23;

            if (y + segmentHeight > bottomY)
                segmentHeight = bottomY - y;

            Resources.drawRegion(graphics, 0, y, borderImage, 0, 17, 4, segmentHeight);
            Resources.drawRegion(graphics, width - 4, y, borderImage, 30, 17, 4, segmentHeight);
        }

        for (int x = 10; x < width - 10; x += 14)
        {
            int segmentWidth = 14;

            // The last top and bottom piece is trimmed so it ends at rightX, before the corner.
            if (x + segmentWidth > rightX)
                segmentWidth = rightX - x;

            Resources.drawRegion(graphics, x, 2, borderImage, 10, 0, segmentWidth, 18);
            Resources.drawRegion(graphics, x, bottomY, borderImage, 10, 40, segmentWidth, 19);
        }

        graphics.setColor(12692);
        // The clip keeps the fill and the labels inside the frame, and it is reset to the full
        // screen before the panel is drawn.
        graphics.setClip(4, 21, width - 8, height - 56);
        graphics.fillRect(0, 0, width, height);

        graphics.setFont(resources.font);

        int lineHeight = resources.lineHeight;
        // Centers the rows above a 15-pixel margin as (height - 15 - lineHeight * n) / 2; height
        // 208, lineHeight 16 and 4 items give 64.
        int top = height - 15 - lineHeight * itemIds.size() >> 1;

        graphics.setColor(0);

        for (int index = 0; index < itemIds.size(); index++)
        {
            // Disabled items are gray, the cursor row gets a white bar with black text, and other
            // rows get white text.
            if (!((Boolean)enabled.elementAt(index)).booleanValue())
            {
                graphics.setColor(8421504);
            }
            else if (index == cursor)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, top, width, lineHeight);
                graphics.setColor(0);
            }
            else
            {
                graphics.setColor(16777215);
            }

            graphics.drawString(this.entries[(getItemId(index) << 1)], width >> 1, top + resources.centerOffset, Graphics.HCENTER | Graphics.TOP);
            top += lineHeight;
        }

        graphics.setClip(0, 0, width, height);

        if (this.textBox != null)
            this.textBox.paint(graphics);
    }

    private int getItemId(int index)
    {
        return ((Integer)itemIds.elementAt(index)).intValue();
    }
}
