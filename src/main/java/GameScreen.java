/*
 * Runs one match on a 256x384 field with ten pieces, five per side, and one ball, and draws it
 * around the ball. start builds the pieces and the message panel, and load then fills the strings
 * and images, so start must come first. After that the canvas calls onTimeout once per tick. Each
 * tick dispatches on state, clears the key action and repaints. Key presses and the soft command
 * only set fields that the next tick reads. A round goes from countdown to play to a goal. After a
 * goal the pieces walk back to their lanes, settle, and the countdown starts again. Half time
 * swaps ends once, and the time limit ends the match.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * onKey and the command listener only record input; the action itself is taken inside the next
 * onTimeout.
 */
public class GameScreen implements Scene, CommandListener
{
	Command		command;

	protected int	width; 
	protected int	height; 

	/**
	 * Start positions by lane index 0..4. The top side uses laneY directly and the bottom side
	 * uses 384 - laneY. laneX serves the side that kicks off and altLaneX the other. Lanes 3 and 4
	 * differ: x 116/140 for the kicking side against 72/184 for the other.
	 */
	static final short[] laneY = { 24, 108, 108, 192, 192 };
	static final short[] laneX = { 128, 72, 184, 116, 140 };
	static final short[] altLaneX = { 128, 72, 184, 72, 184 };

	/**
	 * Action code from the last key. The state handlers read it for one tick and onTimeout clears
	 * it afterwards, so each press counts once.
	 */
	byte		pendingAction = 0;

	String		hintText;

	/**
	 * Tick state read by onTimeout: 0 play, 1 tutorial lines, 2 walk to kickoff, 3 wait for pieces
	 * to stop, 4 countdown, 5 match over, 6 pause after a scatter.
	 */
	byte		state = 4;
	boolean		tutorial;
	int			messageIndex;
	/**
	 * Picks the side whose lane-4 piece walks to the ball in state 2, and the lane column used by
	 * restorePieces. finishRound sets it false after a win and true after a loss, and switchEnds
	 * sets it false.
	 */
	boolean		playerTop;
	/**
	 * Mirrors every drawn y as 384 - y. It also marks the second half, so the half-time switch
	 * happens once.
	 */
	boolean		flipped;
	/**
	 * elapsedSeconds is recomputed from this every tick. The countdown and the KEY_CHEAT case move
	 * it to restart or advance the clock.
	 */
	long startTime;
	int			elapsedSeconds;
	/**
	 * Tick countdown shared by states 1, 4, 5 and 6. Each handler acts when it reaches exactly
	 * zero.
	 */
	int			timer;
	int			frameCounter;

	Image		pdImage;
	
	Resources	resources;
	GameCanvas	canvas;

	protected int cameraX;
	protected int cameraY;

	protected Actor[] pieces;
	protected Actor selectedPiece;
	protected Actor targetPiece;
	protected Ball ball;
	Random		random;

	byte		wins;
	byte		losses;
	String		scoreText;
	short		scoreWidth;
	short		labelWidth;
	/**
	 * Reused on every paint to draw the clock as m:ss without allocating a string.
	 */
	char[]		timeChars = new char[4];
	short		timeWidth;

	protected Image	selectedImage;
	protected Image	refImage;
	protected String	message;

	/**
	 * Set by the END key or the soft command, and acted on at the start of the next tick.
	 */
	boolean commandPending = false;
	/**
	 * Hides the clock until a countdown ends. switchEnds sets it again so the clock restarts at
	 * half time.
	 */
	boolean clockHidden = true;

	MatchRenderer renderer = new MatchRenderer();
	private ManagerPanel messageBox;
	/**
	 * Filled by load with 14 groups of four variants at index*4, plus three tutorial lines at
	 * 56..58.
	 */
	private String[] messages;

	public GameScreen(Resources resources, GameCanvas canvas, boolean tutorial)
	{
		super();

		// Width of "0:00", measured once, sizes the backing box behind the clock.
		timeWidth = (short) resources.font.stringWidth("0:00");

		this.resources = resources;
		this.canvas = canvas;
		this.tutorial = tutorial;

		playerTop = true;
		cameraX = 0;
		cameraY = 0;
		wins = 0;
		losses = 0;
		frameCounter = 0;
		messageIndex = 0;
	}

	public void start()
	{
		width = (short) canvas.getWidth();
		height = (short) canvas.getHeight();

		updateScore();

		// Entries 0..4 are the top side and 5..9 the bottom side. The loop index i also becomes
		// each piece's lane.
		pieces = new Actor[10];
		int i = 0;
		for (i = 0; i < 5; i++)
		{
			pieces[i] = new Actor(laneX[i], laneY[i], true, i);
			pieces[i + 5] = new Actor(altLaneX[i], 384 - laneY[i], false, i);
		}

		// Control starts on the top lane-4 piece at (140,192), beside the ball at the centre
		// (128,192).
		selectedPiece = pieces[4];
		
		renderer.setBounds(width, height);
		renderer.setKitColors(resources.getTeam(), resources.getOpponent());
		renderer.players = pieces;
		renderer.ball = new Ball(128, 192);
		ball = renderer.ball;
		
		messageBox = new ManagerPanel(resources, canvas.getWidth(), canvas.getHeight(), resources.getTeam());		
				
		elapsedSeconds = 0;
		flipped = false;
		
		labelWidth = (short) resources.font.stringWidth(resources.strings[19]);
		
		// Sets state 1 or 4 with timer 30, so the match opens with the tutorial lines or the
		// countdown.
		resetRound();
	}

	public void load() throws Exception
	{
		// The progress value counts down from 4 to 0 as each loading step finishes.
		canvas.setProgress(4);

		messageBox.loadImage();

		canvas.setProgress(3);

		renderer.load();

		canvas.setProgress(2);

		String[] allStrings = this.resources.loadStrings(0);

		messages = new String[59];

		// Each team has 14 strings of its own, starting at 42; for team 1 the group strings start
		// at 56.
		int offset = 42 + this.resources.getTeam() * 14;

		// src walks through the first 42 strings, three per group. Example: group 5 gets
		// messages[20..22] = allStrings[15..17] and messages[23] = allStrings[offset + 5].
		int src = 0;
		int dst = 0;
		for(dst = 0; dst < 56; dst += 4)
		{
		  for(int i = 0; i < 3; i++)
		  {
			messages[dst + i] = allStrings[src++];
		  }
		  messages[dst + 3] = allStrings[offset + (dst >> 2)];
		}

		// hintText stays null outside the tutorial, so updatePlaying shows it only in tutorial
		// matches.
		if (tutorial)
		{
          this.hintText = allStrings[154];					
		}

	  messages[56] = allStrings[155];
	  messages[57] = allStrings[156];
	  messages[58] = allStrings[157];

	  canvas.setProgress(1);

	  this.selectedImage = Image.createImage("/selected.png");

	  this.pdImage = Image.createImage("/pd.png");

	  this.refImage = Image.createImage("/ref.png");

	  this.random = new Random();

	  // elapsedSeconds is 0 after start, so this anchors the clock at now. updateCountdown rebases
	  // it before the clock is shown.
	  this.startTime = System.currentTimeMillis() - this.elapsedSeconds * 1000;

	  canvas.setProgress(0);

	  this.command = new Command(resources.strings[19], Command.OK, 1);
	  this.canvas.addCommand(this.command);
	  this.canvas.setCommandListener(this);
	  // Arms the first tick. Each onTimeout arms the next one.
	  this.canvas.setTimeout(1);
	}

	/**
	 * Detaches the command and the listener and drops the strings, images and Random. load must
	 * run again before ticks resume, since the tick code uses random and messages.
	 */
	public void unload()
	{
	  this.canvas.removeCommand(this.command);
	  this.canvas.setCommandListener(null);
	  this.command = null;

	  this.messages = null;

	  this.renderer.unload();

	  this.messageBox.releaseImage();

	  this.selectedImage = null;
	  this.pdImage = null;
	  this.refImage = null;
	  this.random = null;
	}

	// Maps a game key to an action code: bit 0x8 plus a direction, 0x10 or 0x20 for actions
	public void onKey(int keyCode)
	{
		switch (keyCode)
		{
			// The low three bits run counterclockwise from down: 0 down (8), 1 down-right (9), 2
			// right (6), 3 up-right (3), 4 up (2), 5 up-left (1), 6 left (4), 7 down-left (7).
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_NUM2:
				this.pendingAction = 12;
				break;

			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_NUM8:
				this.pendingAction = 8;
				break;

			case GameCanvas.ACTION_LEFT:
			case GameCanvas.KEY_NUM4:
				this.pendingAction = 14;
				break;

			case GameCanvas.ACTION_RIGHT:
			case GameCanvas.KEY_NUM6:
				this.pendingAction = 10;
				break;

			case GameCanvas.KEY_FIRE:
			case GameCanvas.KEY_NUM5:
				// 32 (0x20) passes in updatePlaying, and 16 (0x10) below kicks or challenges.
				this.pendingAction = 32;
				break;

			case GameCanvas.KEY_END:
				this.commandPending = true;
				break;

			case GameCanvas.KEY_NUM0:
				this.pendingAction = 16;
				break;

			case GameCanvas.KEY_NUM1:
				this.pendingAction = 13;
				break;

			case GameCanvas.KEY_NUM3:
				this.pendingAction = 11;
				break;

			case GameCanvas.KEY_NUM7:
				this.pendingAction = 15;
				break;

			case GameCanvas.KEY_NUM9:
				this.pendingAction = 9;
				break;

			case GameCanvas.KEY_CHEAT:
				// Puts startTime back so elapsedSeconds becomes level*60 + 1. Example: level 3
				// gives 181 s, past the 180 s limit, so the next play tick ends the match with
				// wins three ahead.
				this.startTime = ((int) (System.currentTimeMillis() / 1000L - this.resources.level * 60 - 1L)) * 1000L;
				this.wins = (byte) (this.losses + 3);
				updateScore();
				break;

			default:
				break;
		}
	}

	public void onTimeout()
	{
		// This branch returns without repainting or re-arming the timeout.
		if (this.commandPending)
		{
			this.commandPending = false;
			this.canvas.app.handleCommand(0);
			return;
		}

		this.frameCounter += 1;
		// Recomputed in every state, so the clock keeps running through countdowns until
		// updateCountdown rebases it.
		this.elapsedSeconds = ((int) ((System.currentTimeMillis() - this.startTime) / 1000L));

		switch (this.state)
		{
		case 0:
			updatePlaying();
			break;
		case 1:
			updateMessages();
			break;
		case 2:
			updateDeploy();
			break;
		case 3:
			updateReveal();
			break;
		case 4:
			updateCountdown();
			break;
		case 5:
			updateEnd();
			break;
		case 6:
			updateFinished();
		}

		this.messageBox.update();

		this.pendingAction = 0;
		this.canvas.repaint();
		this.canvas.setTimeout(1);
	}

	private void updatePlaying()
	{
		// Limit in seconds. Example: level 2 gives 120 s, and the ends switch once elapsed passes
		// 60.
		int limit = this.resources.level * 60;

		if (this.elapsedSeconds > limit)
		{
			timer = 50;
			state = 5;

			// The hint replaces the panel text only in a tutorial match where wins exceed losses.
			if ((this.hintText == null) || (this.wins <= this.losses))
			{
				this.messageBox.clear();
			}
			else
			{
				this.messageBox.setText(this.hintText);
			}

			this.message = this.resources.strings[9];

			this.resources.sound.play((byte)2);
			return;
		}

		// At half time the ends switch once; flipped stops a second switch.
		if ((this.elapsedSeconds > (limit >> 1)) && (!this.flipped))
		{
			this.resources.sound.play((byte)2);
			switchEnds();
			return;
		}

		if ((this.pendingAction & 0x8) != 0)
		{
			// The low three bits give the direction. flipped is passed along with it.
			this.selectedPiece.turnTo(this.pendingAction & 0x7, this.flipped);
		}

		if ((this.pendingAction & 0x10) != 0)
		{
			if (this.ball.getOwner() == this.selectedPiece)
			{
				this.ball.kick();

				this.resources.sound.play((byte)0);
			}
			else if ((this.ball.getOwner() != null) && (this.ball.getOwner() != this.selectedPiece))
			{
				// The reset and the cleared target happen even when the piece is too far away to
				// take the ball.
				this.selectedPiece.reset();
				this.targetPiece = null;

				// 144 is 12 squared, so the selected piece has to be within 12 px of the ball
				// position. A byte of 80..127 (48 of 128) scatters the pieces instead of taking
				// possession.
				if (this.selectedPiece.getPosition().distanceSquared(this.ball.getPosition()) < 144)
				{
					if (nextRandomByte() >= 80)
					{
						showMessage(10);
						scatterPieces();
						this.pendingAction = 0;
						return;
					}

					showMessage(3);
					selectPiece(this.selectedPiece);
				}
			}

		}

		// Set when a pass is asked for but can't be made. It then forces a switch to the nearest
		// top-side piece below.
		boolean skipFacingUpdate = false;

		if ((this.pendingAction & 0x20) != 0)
		{
			if ((this.ball.getOwner() == this.selectedPiece) && (this.targetPiece != null))
			{
				this.ball.launch(this.targetPiece.getPosition());

				this.targetPiece.aimAt(this.ball.getPosition().getTileX(), this.ball.getPosition().getTileY(), 0);

				this.resources.sound.play((byte)0);
			}
			else
			{
				skipFacingUpdate = true;
			}
		}

		for (int i = 0; i < 10; i++)
		{
			// Every piece moves before the ball updates, so a goal is judged on this tick's
			// positions.
			this.pieces[i].move();
		}

		// Results 1 and 2 end the round through finishRound(true or false). Result 3 may show a
		// line from group 7.
		switch (this.ball.update())
		{
		case 1:
			finishRound(true);
			return;
		case 2:
			finishRound(false);
			return;
		case 3:
			showMessage(7);
		}

		FixedPoint ballPosition = this.ball.getPosition();

		for (int i = 0; i < 10; i++)
		{
			// ballDistance holds the squared distance to the ball; every "nearest" search and every
			// threshold below compares against it.
			this.pieces[i].ballDistance = this.pieces[i].getPosition().distanceSquared(ballPosition);
		}

		if (this.ball.getOwner() == null)
		{
			Actor candidate = findNearestPiece();

			// The nearest piece within 11 px takes an unheld ball at once if its lane index is 0.
			// Otherwise it takes it only when the byte is 92..127 (36 of 128).
			if ((candidate != null) && (candidate.ballDistance <= 121) && ((candidate.getSpeed() == 0) || (nextRandomByte() >= 92)))
			{
				selectPiece(candidate);
			}

		}

		// Control may only switch while the ball is free or held by the bottom side.
		if ((this.ball.getOwner() == null) || (!this.ball.getOwner().isReversed()))
		{
			if (!skipFacingUpdate)
			{
				int sx = this.selectedPiece.getPosition().getTileX() + this.cameraX - 12;
				int sy = this.selectedPiece.getPosition().getTileY() + this.cameraY - 12;

				// Tests the 24x24 box centred on the selected piece. It counts as off screen only
				// when the box lies wholly outside the view.
				if ((sx > this.width) || (sy > this.height) || (sx + 24 < 0) || (sy + 24 < 0))
				{
					skipFacingUpdate = true;
				}

			}

			if (skipFacingUpdate)
			{
				// Switches to the nearest top-side piece that isn't holding. moveSelection swaps
				// their lanes.
				Actor candidate = findNearestPieceOnSide(true);

				if (candidate != this.selectedPiece)
				{
					moveSelection(candidate);
				}

			}

		}

		// The other pieces run their own logic while the ball is free or its holder isn't lane 0.
		if ((this.ball.getOwner() == null) || (this.ball.getOwner().getSpeed() != 0))
		{
			try
			{
				// stepPiece throws after a change of possession, so the rest of the pieces skip
				// this tick.
				for (int i = 0; i < 10; i++)
				{
					if (this.pieces[i] != this.selectedPiece)
					{
						stepPiece(this.pieces[i]);
					}

				}

			}
			catch (Exception e)
			{
			}

			// The state test matters because stepPiece may have scattered the pieces into state 6.
			if ((this.ball.getOwner() == this.selectedPiece) && (this.state == 0))
			{
				this.targetPiece = null;

				int shortestToTarget = 0;

				for (int i = 0; i < 10; i++)
				{
					// With the ball held, ballDistance is close to the distance from the holder,
					// so the target is the nearest visible top-side piece.
					if ((this.pieces[i].isReversed()) && (this.selectedPiece.canSee(this.pieces[i])) && ((this.targetPiece == null) || (this.pieces[i].ballDistance < shortestToTarget)))
					{
						this.targetPiece = this.pieces[i];
						shortestToTarget = this.pieces[i].ballDistance;
					}

				}

				return;
			}

			this.targetPiece = null;

			return;
		}

		// Reached only when a lane-0 piece holds the ball. The other pieces stay still until it
		// releases the ball.
		Actor owner = this.ball.getOwner();

		this.targetPiece = null;

		// A held ball is launched by the holder's side on a byte below 8 (8 of 128). It goes to
		// that side's nearest piece.
		if (nextRandomByte() < 8)
		{
			Actor nearest = findNearestPieceOnSide(owner.isReversed());

			this.ball.launch(nearest.getPosition());
			this.resources.sound.play((byte)0);
		}
	}

	/**
	 * State 2 moves every piece and the ball, then brings the kicking side's lane-4 piece to the
	 * ball.
	 */
	private void updateDeploy() {
		for (int i = 0; i < 10; i++)
		{
			this.pieces[i].move();
		}

		this.ball.update();

		for (int i = 0; i < 10; i++)
		{
			Actor piece = this.pieces[i];

			// Only the lane-4 piece of the side that kicks off walks to the ball. The break after
			// the first match means only one piece is handled per tick.
			if ((piece.getSpeed() != 4) || (piece.isReversed() != this.playerTop))
			{
				continue;
			}

			// Within 11 px, or once it holds the ball, the pieces are sent back to their lanes,
			// state 3 starts, and this piece gets the ball.
			if ((piece.getPosition().distanceSquared(this.ball.getPosition()) > 121) && (this.ball.getOwner() != piece))
			{
				piece.aimAt(this.ball.getPosition().getTileX(), this.ball.getPosition().getTileY(), 0);
			}
			else
			{
				restorePieces();
				
				this.state = 3;
				this.ball.setOwner(piece);
			}

			break;
		}
	}

	/**
	 * State 3 keeps moving the pieces until every velocity is zero, then clears the banner and
	 * starts the next countdown through resetRound.
	 */
	private void updateReveal()
	{
		for (int i = 0; i < 10; i++)
		{
			this.pieces[i].move();
		}

		this.ball.update();

		boolean bPlayersRevealed = true;

		for (int i = 0; i < 10; i++)
		{
			if (this.pieces[i].getVelocity().isZero()) {
			  continue;
			}

			bPlayersRevealed = false;

			break;
		}

		if (!bPlayersRevealed) {
		  return;
		}

		this.message = null;

		resetRound();
	}

	/**
	 * State 4 runs 30 ticks and then hands control back. Only the first countdown after start or
	 * half time restarts the clock.
	 */
	private void updateCountdown() {
		this.timer -= 1;

		if (this.timer == 0)
		{
			this.selectedPiece.setManual(true);

			this.state = 0;

			this.resources.sound.play((byte)1);

			if (this.clockHidden)
			{
				this.clockHidden = false;

				if (this.flipped)
				{
					// Example: level 2 makes the second half start at 60 s, shown as 1:00.
					this.elapsedSeconds = ((this.resources.level * 60) >> 1);
				}
				else
				{
					this.elapsedSeconds = 0;
				}

				this.startTime = System.currentTimeMillis() - (this.elapsedSeconds * 1000);
			}
		}
	}

	/**
	 * State 1 shows the three tutorial lines, five idle ticks apart, then moves to the countdown.
	 */
	private void updateMessages()
	{
		// Any key skips the scrolling text.
		if (this.pendingAction != 0)
		{
			this.messageBox.stopScroll();
		}

		if (!this.messageBox.isAnimating())
		{
			this.timer -= 1;

			if (this.timer == 0)
			{
				// messageIndex is never reset, so later rounds in state 1 only wait out the timer
				// before the countdown.
				if (this.messageIndex == 3)
				{
					this.state = 4;
					this.timer = 30;
				}
				else
				{
					this.timer = 5;

					this.messageBox.setText(this.messages[(56 + this.messageIndex)]);

					this.messageIndex += 1;
				}
			}
		}
	}

	/**
	 * State 5 counts its 50 ticks only while the panel is idle. At zero it hands over to the app
	 * on each tick.
	 */
	private void updateEnd()
	{
		if (!this.messageBox.isAnimating())
		{
			this.timer -= 1;
		}

		if (this.timer == 0)
		{
			canvas.app.update();
			return;
		}
	}

	/**
	 * State 6 holds the scattered pieces for 30 ticks, then resumes play with control restored.
	 */
	private void updateFinished()
	{
		for (int i = 0; i < 10; i++)
		{
			this.pieces[i].move();
		}

		this.ball.update();

		this.timer -= 1;

		if (this.timer == 0)
		{
			this.selectedPiece.setManual(true);

			this.message = null;

			this.state = 0;
		}
	}

	public void paint(Graphics g)
	{
		// Centres the view on the ball position, then clamps to the 256x384 field. The camera
		// offsets are always in the range -(field - screen)..0.
		this.cameraX = -(this.ball.getPosition().getTileX() - (this.width >> 1));
		if (this.flipped)
		{
			this.cameraY = -((384 - this.ball.getPosition().getTileY()) - (this.height >> 1));
		}
		else
		{
			this.cameraY = -(this.ball.getPosition().getTileY() - (this.height >> 1));
		}

		// Example: width 176 and ball x 200 give -112, clamped to -(256 - 176) = -80.
		if (this.cameraX > 0)
		{
			this.cameraX = 0;
		}
		else if (this.cameraX < -(256 - this.width))
		{
			this.cameraX = -(256 - this.width);
		}

		if (this.cameraY > 0)
		{
			this.cameraY = 0;
		}
		else if (this.cameraY < -(384 - this.height))
		{
			this.cameraY = -(384 - this.height);
		}

		this.renderer.drawPitch(g, this.cameraX, this.cameraY, this.flipped);

		// The selection ring is drawn in play and countdown, 6 px below the piece, from image rows
		// 0..13. The target ring uses rows from 13.
		if (((this.state == 0) || (this.state == 4)))
		{
			int x = this.selectedPiece.getPosition().getTileX() + this.cameraX;

			int y = this.flipped ? (384 - this.selectedPiece.getPosition().getTileY()) + this.cameraY + 6 : this.selectedPiece.getPosition().getTileY() + this.cameraY + 6;

			Resources.drawRegion(g, x - 7, y - 7, this.selectedImage, 0, 0, 14, 14);
		}

		if ((this.targetPiece != null) && (this.state == 0))
		{
			int x = this.targetPiece.getPosition().getTileX() + this.cameraX;

			int y = this.flipped ? (384 - this.targetPiece.getPosition().getTileY()) + this.cameraY + 6 : this.targetPiece.getPosition().getTileY() + this.cameraY + 6;

			Resources.drawRegion(g, x - 7, y - 7, this.selectedImage, 0, 13, 14, 14);
		}

		this.renderer.drawPlayers(g, this.cameraX, this.cameraY, this.flipped);

		g.setFont(this.resources.font);

		// The score box is filled only when the view's top edge is within 16 px of the field top,
		// or its right edge is past x 244.
		if ((this.cameraY > -16) || (this.cameraX - this.width < -244))
		{
			g.setColor(7199488);
			g.fillRect(this.width - this.scoreWidth, 0, this.scoreWidth, this.resources.lineHeight);
		}

		// The clock box is filled when the view is near the top edge or within 12 px of the left
		// edge.
		if ((!this.clockHidden) && ((this.cameraY > -16) || (this.cameraX > -12)))
		{
			g.setColor(7199488);
			g.fillRect(0, 0, this.timeWidth, this.resources.lineHeight);
		}

		g.setColor(0);
		g.drawString(this.scoreText, this.width, 0, Graphics.TOP | Graphics.RIGHT);

	    if (!this.clockHidden) {
		  // Example: 75 s gives minutes 1, tens 1, ones 5, drawn as "1:15".
		  int minutes = this.elapsedSeconds / 60;
		  int seconds = this.elapsedSeconds - minutes * 60;
		  int secondTens = seconds / 10;
		  int secondOnes = seconds - secondTens * 10;

		  this.timeChars[0] = (char)(48 + minutes);
		  this.timeChars[1] = ':';
		  this.timeChars[2] = (char)(48 + secondTens);
		  this.timeChars[3] = (char)(48 + secondOnes);

		  g.drawChars(this.timeChars, 0, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	    // The label box is filled when the view's bottom edge is past y 360 or its right edge is
	    // past x 244.
	    if ((this.cameraY - this.height < -360) || (this.cameraX - this.width < -244))
		{
			g.setColor(7199488);
			g.fillRect(this.width - this.labelWidth, this.height - this.resources.lineHeight, this.labelWidth, this.resources.lineHeight);
		}

		g.setColor(0);
		g.drawString(this.resources.strings[19], this.width, this.height, Graphics.RIGHT | Graphics.BOTTOM);

		// Bit 2 of the timer blinks the countdown sprite every 4 ticks. It sits 40 px above centre
		// when flipped and below otherwise.
		if ((this.state == 4) && ((this.timer & 0x4) != 0))
		{
			if (this.flipped)
			{
				Resources.drawRegion(g, (this.width >> 1) - 8, (this.height >> 1) - 40, this.pdImage, 0, 0, 16, 16);
			}
			else
			{
				Resources.drawRegion(g, (this.width >> 1) - 8, (this.height >> 1) + 40, this.pdImage, 0, 16, 16, 16);
			}

		}

		this.messageBox.paint(g);

		if (this.message != null)
		{
			g.setFont(this.resources.font);

			int msgY = this.height >> 2;

			g.setColor(64);
			g.fillRect(0, msgY, this.width, this.resources.lineHeight);

			// Bit 2 of frameCounter alternates the banner between yellow and white every 4 ticks.
			if ((this.frameCounter & 0x4) == 0)
				g.setColor(16776960);
			else {
				g.setColor(16777215);
			}

			g.drawString(this.message, this.width >> 1, msgY + this.resources.centerOffset, Graphics.HCENTER | Graphics.TOP);
		}

		if (this.state == 6)
			g.drawImage(this.refImage, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Runs each non-selected piece's logic once its timer allows: a challenge for the ball, a
	 * chase, or a move to its lane's spot.
	 */
	protected void stepPiece(Actor piece) throws Exception
	{
		if (!piece.isTimerReady()) {
			return;
		}

		// True when a piece of this piece's side holds the ball.
		boolean sameSideAsActive = this.ball.getOwner() != null && this.ball.getOwner().isReversed() == piece.isReversed();

		// An opposing piece within 12 px, or a lane-0 piece, challenges for the ball. Lane 0
		// always takes it. Others take it on 80 of 128 and scatter the pieces otherwise.
		if (piece.ballDistance < 144 && (!sameSideAsActive || piece.getSpeed() == 0))
		{
			if (piece.getSpeed() == 0)
			{
				selectPiece(piece);

				if (piece.isReversed())
					showMessage(3);
				else {
					showMessage(11);
				}

				throw new Exception();
			}

			if (nextRandomByte() < 80)
			{
				showMessage(11);

				selectPiece(piece);

				// After selectPiece's lane swap, a top-side taker in lane 4 gets control and
				// stops. Any other winner starts its timer and, counted as the holder's side,
				// falls through to the lane logic.
				if ((piece.getSpeed() == 4) && (piece.isReversed()))
				{
					moveSelection(piece);

					return;
				}

				sameSideAsActive = true;
				piece.startTimer();
			}
			else
			{
				showMessage(4);

				scatterPieces();

				throw new Exception();
			}

		}

		// Opponents within 30 px (900 = 30 squared) chase the ball directly.
		if ((!sameSideAsActive) && (piece.ballDistance < 900))
		{
			piece.aimAt(this.ball.getPosition().getTileX(), this.ball.getPosition().getTileY(), 0);

			return;
		}

		switch (piece.getSpeed())
		{
		// Example: ball at (30,200) sends a top lane-0 piece to (74,58) and a bottom one to
		// (74,325).
		case 0:
			int moveTargetX = this.ball.getPosition().getTileX(); int moveTargetY = this.ball.getPosition().getTileY();

			if (moveTargetX < 74)
				moveTargetX = 74;
			else if (moveTargetX > 181)
				moveTargetX = 181;
			if (piece.isReversed())
			{
				if (moveTargetY > 58)
					moveTargetY = 58;
			}
			else if (moveTargetY < 325) {
				moveTargetY = 325;
			}

			piece.aimAt(moveTargetX, moveTargetY, 1);
			break;
		case 1:
		case 2:
				// Example: ball at (100,150) sends the top lane-2 piece to (128,90). 150 - 60 = 90
				// lies inside 70..190.
				int teammateTargetX = this.ball.getPosition().getTileX();
				int teammateTargetY;
				// Lane 1 holds the left half and lane 2 the right half. Each trails the ball by
				// 60 px, clamped to its side's band.
				if (piece.getSpeed() == 1)
				{
					if (teammateTargetX > 128)
						teammateTargetX = 128;
				}
				else {
					if (teammateTargetX < 128) {
						teammateTargetX = 128;
					}
				}

				if (piece.isReversed())
				{
					teammateTargetY = this.ball.getPosition().getTileY() - 60;

					if (teammateTargetY < 70)
						teammateTargetY = 70;
					else if (teammateTargetY > 190) {
						teammateTargetY = 190;
					}
				}
				else
				{
					teammateTargetY = this.ball.getPosition().getTileY() + 60;

					if (teammateTargetY > 314)
						teammateTargetY = 314;
					else if (teammateTargetY < 194) {
						teammateTargetY = 194;
					}
				}
				piece.aimAt(teammateTargetX, teammateTargetY, 1);
				break;
		case 3:
				// Example: ball at (128,200) with a top lane-3 piece at x 100 gives a target of
				// (72,260).
				int attackTargetX;
				// Near the centre line (within 20 px), lane 3 goes wide to x 72 or 184, otherwise
				// to 108 or 148. It leads the ball by 60 px.
				if (Math.abs(this.ball.getPosition().getTileX() - 128) < 20)
				{
					if (piece.getPosition().getTileX() < 128)
						attackTargetX = 72;
					else
						attackTargetX = 184;
				} else {
					if (piece.getPosition().getTileX() < 128)
						attackTargetX = 108;
					else
						attackTargetX = 148;
				}
				int attackTargetY;
				if (piece.isReversed())
				{
					attackTargetY = this.ball.getPosition().getTileY() + 60;

					if (attackTargetY > 359)
						attackTargetY = 359;
				}
				else
				{
					attackTargetY = this.ball.getPosition().getTileY() - 60;

					if (attackTargetY < 24) {
						attackTargetY = 24;
					}
				}
				piece.aimAt(attackTargetX, attackTargetY, 1);
				break;
		case 4:
			// The holder side's lane-4 piece shoots near the top end, passes, or wanders. Any
			// other lane-4 piece heads for the ball.
			if (sameSideAsActive)
				{
					int _pieceX = piece.getPosition().getTileX();

					// Above y 100 it kicks on 80 of 128. x from 106 to 149 kicks straight (4),
					// below 105 kicks 5, and otherwise 3.
					if ((piece.getPosition().getTileY() < 100) && (nextRandomByte() < 80))
					{
						if ((_pieceX > 105) && (_pieceX < 150)) {
							piece.setDirection(4);
						}
						else if (_pieceX < 105)
							piece.setDirection(5);
						else {
							piece.setDirection(3);
						}

						this.ball.kick();

						this.resources.sound.play((byte)0);
						break;
					}

					// On 32 of 128 it passes to the bottom lane-3 piece, and the two swap lanes 3
					// and 4.
					if (nextRandomByte() < 32)
					{
						for (int i = 0; i < 10; i++)
						{
							Actor currentPiece = this.pieces[i];

							if ((currentPiece.isReversed()) || (currentPiece.getSpeed() != 3)) {
								continue;
							}

							this.ball.launch(currentPiece.getPosition());

							this.resources.sound.play((byte)0);

							currentPiece.aimAt(currentPiece.getPosition().getTileX(), currentPiece.getPosition().getTileY(), 0);

							currentPiece.setSpeed(4);

							piece.setSpeed(3);

							break;
						}
						break;
					}

					// offsetX is -32..31 and walkTargetY is 54..123, since (127*70)>>7 = 69.
					int offsetX = (nextRandomByte() & 0x3F) - 32;
					int walkTargetY = 54 + ((nextRandomByte() * 70) >> 7);
					int walkTargetX = _pieceX + offsetX;

					if (walkTargetX < 16)
						walkTargetX = 16;
					else if (walkTargetX > 239)
						walkTargetX = 239;

					piece.aimAt(walkTargetX, walkTargetY, 2);
					break;
				}
			piece.aimAt(this.ball.getPosition().getTileX(), this.ball.getPosition().getTileY(), 0);
		}
	}

	/**
	 * Gives the ball to a piece. Lane 4 marks the controlled piece, so a non-lane-4 taker swaps
	 * lane indices with its side's lane-4 piece. Top-side takers also move manual control.
	 */
	void selectPiece(Actor piece)
	{
		// The previous owner is read before setOwner replaces it.
		Actor previousPiece = this.ball.getPreviousOwner();

		this.ball.setOwner(piece);

		if ((previousPiece != null) && (previousPiece.isReversed()))
		{
			if (piece.isReversed())
			{
				if (this.ball.isLaunched())
					showMessage(1);
				else
					showMessage(2);
			}
			else if (this.ball.isLaunched())
				showMessage(8);
			else {
				showMessage(9);
			}
		}

		// Lane 0 taking the ball sends everyone back to their lanes.
		if (piece.getSpeed() == 0)
		{
			restorePieces();

			piece.aimAt(piece.getPosition().getTileX(), piece.getPosition().getTileY(), 3);

			if (piece.isReversed())
			{
				// The facings match resetRound: 0 for the top side, 4 for the bottom.
				piece.setDirection(0);
			}
			else
				piece.setDirection(4);
		}
		else if (piece.getSpeed() != 4)
		{
			boolean isTop = piece.isReversed();

			for (int i = 0; i < 10; i++)
			{
				if ((this.pieces[i].isReversed() == isTop) && (this.pieces[i].getSpeed() == 4))
				{
					this.pieces[i].setSpeed(piece.getSpeed());
					piece.setSpeed(4);
					break;
				}

			}

			if (isTop)
			{
				this.selectedPiece.setManual(false);
				this.selectedPiece = piece;
				this.selectedPiece.setManual(true);
			}
			else
			{
				piece.clearTimer();
			}
		}
	}

	/**
	 * Swaps lanes between the controlled piece and the new one, so lane 4 and manual control move
	 * together.
	 */
	void moveSelection(Actor piece)
	{
		this.selectedPiece.setSpeed(piece.getSpeed());
		this.selectedPiece.setManual(false);

		this.selectedPiece = piece;
		this.selectedPiece.setSpeed(4);
		this.selectedPiece.setManual(true);
	}

	/**
	 * Example: lane 3 goes to x 116 on the kicking side and 72 on the other, at y 192 for top and
	 * 192 for bottom.
	 */
	void restorePieces()
	{
		for (int i = 0; i < 10; i++)
		{
			Actor piece = this.pieces[i];
			short x;
			int y;

			if (this.playerTop == piece.isReversed())
			{
				x = laneX[piece.getSpeed()];
			}
			else
			{
				x = altLaneX[piece.getSpeed()];
			}

			if (piece.isReversed()) {
				y = laneY[piece.getSpeed()];
			}
			else
				y = 384 - laneY[piece.getSpeed()];

			
			piece.aimAt(x, y, 3);
		}
	}

	/**
	 * Shows the scoring line, counts the goal, and hands kickoff to the other side through
	 * playerTop. It then enters state 2 with the ball free.
	 */
	private void finishRound(boolean didBlueScore)
	{
	  if (didBlueScore)
		{
			showMessage(0);

			this.playerTop = false;
			this.wins += 1;
		}
	  else
		{
			showMessage(13);

			this.playerTop = true;
			this.losses += 1;
		}

		updateScore();

		this.state = 2;

		this.selectedPiece.setManual(false);
		this.targetPiece = null;

		this.ball.setOwner(null);

		this.resources.sound.play((byte)3);

		// Vibrates for 1000 ms only while musicOn is set.
		if (this.resources.musicOn)
			this.resources.display.vibrate(1000);

		restorePieces();

		this.message = this.resources.strings[7];
	}

	/**
	 * Builds text such as "2-1" and measures it for the score backing box.
	 */
	private void updateScore()
	{
		this.scoreText = new String();
		this.scoreText += this.wins;
		this.scoreText += "-";
		this.scoreText += this.losses;
		this.scoreWidth = (short) this.resources.font.stringWidth(this.scoreText);
	}

	/**
	 * Starts the next round in state 1 for a tutorial and 4 otherwise, with 30 ticks. It also
	 * faces the top side 0 and the bottom side 4.
	 */
	private void resetRound()
	{
		if (this.tutorial)
			this.state = 1;
		else {
			this.state = 4;
		}
		this.timer = 30;

		for (int i = 0; i < 10; i++)
		{
			if (this.pieces[i].isReversed())
			{
				this.pieces[i].setDirection(0);
			}
			else
				this.pieces[i].setDirection(4);
		}
	}

	/**
	 * Mirrors the pieces and the ball, frees the ball and gives kickoff to the bottom side.
	 * clockHidden makes the next countdown restart the clock at half time.
	 */
	private void switchEnds()
	{
		this.flipped = !this.flipped;

		for (int i = 0; i < 10; i++)
		{
			this.pieces[i].resetPositions();
		}
		this.ball.reverse();

		this.state = 2;

		this.ball.setOwner(null);

		this.playerTop = false;
		this.clockHidden = true;

		this.selectedPiece.setManual(false);
		this.targetPiece = null;

		restorePieces();

		this.message = this.resources.strings[8];
	}

	protected void showMessage(int messageIndex)
	{
		if (messageIndex == 13)
		{
		}
		else if (messageIndex == 0)
		{
		}
		else {
			if ((this.messageBox.isAnimating()) || (nextRandomByte() > 64)) {
				return;
			}

		}

		this.messageBox.setText(this.messages[(messageIndex << 2) + (this.random.nextInt() & 0x3)]);
	}

	/**
	 * Returns the piece with the smallest ballDistance, excluding the current holder. Null only if
	 * every piece is the holder.
	 */
	protected Actor findNearestPiece()
	{
		Actor owner = this.ball.getOwner();
		Actor nearest = null;
		int minDistance = 0;

		for (int i = 0; i < 10; i++)
		{
			if (this.pieces[i] != owner)
				if ((nearest == null) || (this.pieces[i].ballDistance < minDistance))
				{
					nearest = this.pieces[i];
					minDistance = nearest.ballDistance;
				}
		}

		return nearest;
	}

	protected Actor findNearestPieceOnSide(boolean reversed)
	{
		// Ties keep the lower index, because only a strictly smaller distance replaces the current
		// pick.
		Actor owner = this.ball.getOwner();
		Actor nearest = null;
		int minDistance = 0;

		for (int i = 0; i < 10; i++)
		{
			if (this.pieces[i] != owner)
				if (this.pieces[i].isReversed() == reversed)
					if ((nearest == null) || (this.pieces[i].ballDistance < minDistance))
					{
						nearest = this.pieces[i];
						minDistance = nearest.ballDistance;
					}

		}

		return nearest;
	}

	public int getScoreDifference()
	{
		// Positive while wins are ahead. updatePlaying also tests wins against losses for the
		// hint.
		return this.wins - this.losses;
	}

	public int getWins()
	{
		return this.wins;
	}

	public int getLosses()
	{
		return this.losses;
	}

	/**
	 * Freezes every piece, then pushes non-lane-0 pieces within 60 px (3600 = 60 squared) of the
	 * holder to 60 px behind it. The 30-tick state 6 pause follows.
	 */
	private void scatterPieces()
	{
		Actor owner = this.ball.getOwner();

		if (owner == null)
		{
			return;
		}

		this.resources.sound.play((byte)1);

		for (int i = 0; i < 10; i++)
		{
			Actor current = this.pieces[i];
			FixedPoint currentPosition = current.getPosition();

			current.getVelocity().setTile(0, 0);

			int x = currentPosition.getTileX();
			int y = currentPosition.getTileY();

			if ((current != owner) && (current.ballDistance < 3600))
			{
				if ((current.getSpeed() != 0))
				{
					if (owner.isReversed())
						y = owner.getPosition().getTileY() + 60;
					else {
						y = owner.getPosition().getTileY() - 60;
					}
				}
			}

			current.aimAt(x, y, 3);
		}

		this.state = 6;
		this.message = this.resources.strings[18];
		this.timer = 30;
		this.selectedPiece.setManual(false);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Only sets the flag, so the command runs at the start of the next tick.
		this.commandPending = true;
	}

	private int nextRandomByte()
	{
		// Gives 0..127. Each "n of 128" chance above compares this value.
		return this.random.nextInt() & 0x7F;
	}
}
