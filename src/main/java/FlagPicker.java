/*
 * Runs the flag choice screen as a Scene driven by GameCanvas keys and timeouts. Cursor moves wrap
 * around the grid and skip cells that cannot be chosen. The first confirm builds a ManagerPanel
 * for the locked flag, and setTimeout(1) and onTimeout pump its text animation until update
 * reports false. The second confirm calls canvas.app.update(), which can read the choice through
 * getLockedIndex and getCursorIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Eight flags are shown in two rows of four. Flags 4..7 appear only when teamUnlocked[i - 4] is
 * set. The first confirm locks a flag and the second one finishes.
 */
class FlagPicker implements Scene
{
    Resources resources;
    GameCanvas canvas;
    Image flagsImage;
    int lockedIndex;
    int cursorIndex;
    ManagerPanel textBox;

    public FlagPicker(Resources resources, GameCanvas canvas)
    {
        this.canvas = canvas;
        this.resources = resources;
    }

    public void start()
    {
        this.cursorIndex = 0;
        // start must run before keys are handled, because lockedIndex -1 means nothing is locked
        // while the default 0 would treat flag 0 as locked.
        this.lockedIndex = -1;
    }

    public void load() throws Exception
    {
        this.flagsImage = Image.createImage("/Flags.png");

        // The panel exists only after the first confirm, and its image is reloaded here because
        // unload releases it.
        if (this.textBox != null)
        {
            this.textBox.loadImage();
            this.canvas.setTimeout(1);
        }
    }

    public void unload()
    {
        this.flagsImage = null;

        if (this.textBox != null)
            this.textBox.releaseImage();
    }

    public void onTimeout()
    {
        // The timeout is re-armed only while update returns true, so the animation loop ends by
        // itself.
        if (this.textBox != null && this.textBox.update())
        {
            this.canvas.repaint();
            this.canvas.setTimeout(1);
        }
    }

    public void onKey(int key)
    {
        switch (key)
        {
            case GameCanvas.ACTION_UP:
            case GameCanvas.KEY_NUM2:
                // A step of 4 switches rows; going up from cursor 1 gives -3, which wraps to 5.
                moveCursor(-4);
                break;

            case GameCanvas.ACTION_DOWN:
            case GameCanvas.KEY_NUM8:
                moveCursor(4);
                break;

            case GameCanvas.ACTION_LEFT:
            case GameCanvas.KEY_NUM4:
                moveCursor(-1);
                break;

            case GameCanvas.ACTION_RIGHT:
            case GameCanvas.KEY_NUM6:
                moveCursor(1);
                break;

            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_NUM5:
                // The first confirmation locks a flag, the second finishes the choice
                if (this.lockedIndex == -1)
                {
                    this.lockedIndex = this.cursorIndex;
                    this.textBox = new ManagerPanel(this.resources, this.canvas.getWidth(), this.canvas.getHeight(), this.lockedIndex);

                    try
                    {
                        this.textBox.loadImage();
                    }
                    catch (Exception e)
                    {
                        // If its image fails to load, the panel is dropped and the picker carries
                        // on with no hints.
                        this.textBox = null;
                    }

                    // The cursor now sits on the locked flag, and moveCursor never stops on that
                    // index, so this moves to the next free flag.
                    moveCursor(1);
                }
                else
                {
                    this.canvas.app.update();
                }
                break;
        }
    }

    private void moveCursor(int step)
    {
        // Wrap around the 8 flags, skipping the locked one and unavailable ones
        do
        {
            this.cursorIndex += step;

            if (this.cursorIndex < 0)
                this.cursorIndex += 8;
            else if (this.cursorIndex > 7)
                this.cursorIndex -= 8;

            // After the first jump the step becomes plus or minus 1, so a row move that lands on a
            // blocked cell walks on one cell at a time. From 1 down to 5 with teamUnlocked[1]
            // unset, it goes on to 6, 7 and then 0 if those are blocked too. Flags 0..3 are
            // blocked only when locked, so the loop ends.
            if (step < 0)
                step = -1;
            else
                step = 1;
        } while (this.cursorIndex == this.lockedIndex || this.cursorIndex > 3 && !this.resources.teamUnlocked[this.cursorIndex - 4]);

        // Flags 1..3 whose teamUnlocked[i] is unset show a hint. Its two "#" marks are filled with
        // names from strings[27 + i] and strings[31 + i]. Flag 0 never gets a hint.
        if (this.textBox != null && this.cursorIndex > 0 && this.cursorIndex < 4 && !this.resources.teamUnlocked[this.cursorIndex])
        {
            String s = Resources.replaceFirst(Resources.replaceFirst(this.resources.strings[35], "#", this.resources.strings[27 + this.cursorIndex]), "#", this.resources.strings[27 + this.cursorIndex + 4]);
            this.textBox.setText(s);
            this.canvas.setTimeout(1);
        }
        else if (this.textBox != null)
        {
            // On other cells the hint is cleared so it does not stay up for the wrong flag.
            this.textBox.clear();
        }

        this.canvas.repaint();
    }

    public void paint(Graphics graphics)
    {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        int menuWidth = 116;
        int menuHeight = 42;
        // Shift binds looser than minus, so this is (width - 116) / 2; a 176-pixel width gives 30.
        int left = width - menuWidth >> 1;
        int top = height - menuHeight >> 1;

        graphics.setColor(65280);
        graphics.fillRect(0, 0, width, height);

        int x = left;
        int y = top;

        for (int i = 0; i < 8; i++)
        {
            // Unavailable flags show as a filled box, and the locked flag is not drawn, which
            // leaves its cell empty.
            if (i > 3 && !this.resources.teamUnlocked[i - 4])
            {
                graphics.setColor(32768);
                graphics.fillRect(x + 1, y + 1, 25, 17);
            }
            else if (i != this.lockedIndex)
            {
                if (i == this.cursorIndex)
                    graphics.setColor(16777215);
                else
                    graphics.setColor(0);

                graphics.drawRect(x, y, 26, 18);
                // Flags are stacked in the image 17 pixels apart, so flag i starts at y = 17 * i.
                Resources.drawRegion(graphics, x + 1, y + 1, this.flagsImage, 0, 17 * i, 25, 17);
            }

            if (i == 3)
            {
                x = left;
                y += 21;
            }
            else
            {
                x += 29;
            }
        }

        graphics.setFont(this.resources.font);
        graphics.setColor(0);

        int titleY = (top >> 1) - (this.resources.lineHeight >> 1);

        if (this.lockedIndex == -1)
            graphics.drawString(this.resources.strings[6], width >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
        else
            graphics.drawString(this.resources.strings[0], width >> 1, titleY, Graphics.HCENTER | Graphics.TOP);

        // Centers one text line in the band below the grid. Height 208 gives top 83 and a band
        // starting at 125, so y is 166 minus half a line.
        int subtitleY = top + menuHeight + (height - (top + menuHeight) >> 1) - (this.resources.lineHeight >> 1);

        graphics.drawString(this.resources.strings[27 + this.cursorIndex], width >> 1, subtitleY, Graphics.HCENTER | Graphics.TOP);

        if (this.textBox != null)
            this.textBox.paint(graphics);
    }

    public int getLockedIndex()
    {
        return this.lockedIndex;
    }

    public int getCursorIndex()
    {
        return this.cursorIndex;
    }
}
