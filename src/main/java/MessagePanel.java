/*
 * Shows one string from a string group in a bordered, scrollable box above a bar that holds the OK
 * label. load() fetches the string, wraps it to the box width, sets the scroll limit and adds the
 * OK command; unload() removes the command again. Fire, End, 5 and the command all call
 * app.update(), while Up/2 and Down/8 scroll by one line.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MessagePanel implements Scene, CommandListener {
	private Resources resources;
	GameCanvas canvas;

	private int stringGroup;
	private int stringIndex;
	private String text;
	private String[] lines;
	private int maxScroll;
	/**
	 * Pixel offset kept within 0..maxScroll; load() does not reset it, so a reloaded panel keeps
	 * its position.
	 */
	private int scrollOffset;

	Command okCommand;

	public MessagePanel(Resources resources, GameCanvas canvas, int group, int index) {
		stringGroup = group;
		stringIndex = index;
		this.canvas = canvas;
		this.resources = resources;
	}

	public void start() {
	}

	public void load() throws Exception {
		text = resources.loadStrings(stringGroup)[stringIndex];
		// Subtracts the 10 pixel margin and the 2 pixel border that paint leaves around the text.
		lines = Resources.wrapText(text, canvas.getWidth() - 10 - 2, resources.font);

		maxScroll = lines.length * resources.lineHeight - (canvas.getHeight() - 10 - 2);
		// The extra lineHeight - 1 lets the last line scroll fully into view; 20 lines of 12 px on
		// a 200 px canvas give 240 - 188 + 11 = 63.
		maxScroll += resources.lineHeight - 1;
		if (maxScroll < 0)
			maxScroll = 0;
		okCommand = new Command(resources.strings[4], Command.OK, 1);
		canvas.addCommand(okCommand);
		canvas.setCommandListener(this);
	}

	public void unload() {
		canvas.removeCommand(okCommand);
		canvas.setCommandListener(null);
		okCommand = null;
		text = null;
		lines = null;
	}

	public void paint(Graphics g) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Reserves the bottom strip, one line plus a separator, for the OK label.
		height -= resources.lineHeight + 1;
		int scrollBarX = width - 5;
		int scrollBarTop = 10;
		int scrollBarLeft = 10;
		int boxLeft = 5;
		int boxTop = 5;
		int boxWidth = width - 2 - 10;
		int boxHeight = height - 2 - 10;

		g.setColor(0x00FF00);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);

		// Black strips on the right and bottom, offset by 5 pixels, form a shadow behind the box.
		g.fillRect(scrollBarX, scrollBarTop, width - scrollBarX, height - scrollBarTop - 5);
		g.fillRect(scrollBarLeft, height - 5, width - scrollBarLeft, 5);
		g.drawRect(boxLeft, boxTop, width - boxLeft - 5, height - boxTop - 5);
		g.setColor(0xFFFFFF);
		g.fillRect(boxLeft + 1, boxTop + 1, boxWidth, boxHeight);
		g.setColor(0);

		// The clip keeps scrolled text inside the box border.
		g.setClip(boxLeft + 1, boxTop + 1, boxWidth, boxHeight);
		int y = boxTop + 1 - scrollOffset;

		int lineHeight = resources.lineHeight;
		g.setFont(resources.font);
		for (int line = 0; line < lines.length; ++line) {
			g.drawString(lines[line], boxLeft + 1, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			if (y > boxTop + 1 + boxHeight)
				break;
		}

		// Restores the full height and clip for the bottom bar.
		height = canvas.getHeight();
		g.setClip(0, 0, width, height);

		g.setColor(0);
		g.fillRect(0, height - resources.lineHeight - 1, width, 1);
		g.setColor(0x6DDB00);

		g.fillRect(0, height - resources.lineHeight, width, resources.lineHeight);

		g.setColor(0);
		g.drawString(resources.strings[4], width, height,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void onKey(int key) {
		switch (key) {
		case GameCanvas.KEY_FIRE:
		case GameCanvas.KEY_END:
		case GameCanvas.KEY_NUM5:
			canvas.app.update();
			break;
		case GameCanvas.ACTION_UP:
		case GameCanvas.KEY_NUM2:
			scrollOffset -= resources.lineHeight;
			if (scrollOffset < 0)
				scrollOffset = 0;
			canvas.repaint();
			break;
		case GameCanvas.ACTION_DOWN:
		case GameCanvas.KEY_NUM8:
			scrollOffset += resources.lineHeight;
			if (scrollOffset > maxScroll)
				scrollOffset = maxScroll;
			canvas.repaint();
			break;
		}
	}

	public void onTimeout() {
	}

	public void commandAction(Command c, Displayable d) {
		canvas.app.update();
	}
}
