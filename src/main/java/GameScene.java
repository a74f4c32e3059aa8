/*
 * Runs a shootout match as a state machine clocked by timeouts. onTimeout moves both actors and
 * the ball, counts timer down, advances phase and schedules the next tick. onKey only sets flags
 * that the next tick reads, and paint draws the pitch, a bottom status bar and a flashing hint.
 * Each round shooter runs at the ball, the ball is launched at one of three x positions, and the
 * first number key decides whether keeper takes it or a goal counts. A won match opens the next
 * level with a shorter hint window; a lost one ends the game and may raise the stored best result.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScene implements Scene, CommandListener {
    private static final byte STATE_INIT = 0;

    private static final byte STATE_ANIM_LEVEL = 1;

    private static final byte STATE_ANIM_ROUND = 2;

    private static final byte STATE_ANIM_GUESS = 3;

    private static final byte STATE_RESOLVE_ROUND = 4;

    private static final byte STATE_COUNTDOWN = 5;

    private static final byte STATE_ROUND_COMPLETE = 6;

    private static final byte STATE_GAME_COMPLETE = 7;

    /**
     * Current step of the state machine, one of the STATE_ constants; onTimeout switches on it and
     * paint hides players during STATE_ANIM_LEVEL.
     */
    byte phase;

    byte roundCount;

    byte levelIndex;

    byte scoreA;

    byte scoreB;
    MatchRenderer stage;
    private Ball ball;
    /**
     * start sets this false and nextRound flips it before each round, so the first round of a game
     * is a player turn.
     */
    boolean playerTurn;
    private Actor keeper;
    private Actor shooter;
    /**
     * Number from 1 to 6 drawn at each guess phase. Its column (1 and 4, 2 and 5, 3 and 6) picks
     * both the hint position and the launch x.
     */
    int targetNumber;
    boolean correctGuess;
    boolean numberKeyUsed;
    int targetX;
    byte[] levelOrder;
    int arrowX;
    Random random;
    Image arrowImage;
    int timer;
    private int width;
    private int height;
    /**
     * Squared distance below which paint shows the hint. nextRound lowers it, advanceLevel resets
     * it per level, and neither lets it fall below 1500.
     */
    int speed;
    boolean exitRequested;
    /**
     * Goals by side A summed over finished matches, added when a level advances or the game is
     * lost.
     */
    short totalScore;
    GameCanvas canvas;
    private Resources resources;
    ManagerPanel dialog;
    /**
     * Set when the constructor was given scores; such a match skips the intro dialog and ends
     * after one match.
     */
    boolean resumed;

    /**
     * Horizontal shift that centres the 256-unit pitch on screen, used for drawing and for the
     * hint position.
     */
    int offsetX;

    /**
     * goalsA == -1 starts a new game with scores at 0. Any other value resumes a match with goalsA
     * and goalsB as the scores, cast to byte.
     */
    public GameScene(Resources resources, GameCanvas canvas, int goalsA, int goalsB) {
        // Opponent kit values by level, cycled with levelIndex % 7; 1 is absent, so the opponent
        // never gets the value 1 passed for side A.
        levelOrder = new byte[] {
                0, 2, 3, 4, 5, 6, 7
        };
        stage = new MatchRenderer();
        exitRequested = false;
        this.canvas = canvas;
        this.resources = resources;
        if (goalsA == -1) {
            resumed = false;
            scoreA = 0;
            scoreB = 0;
        } else {
            resumed = true;
            scoreA = (byte) goalsA;
            scoreB = (byte) goalsB;
        }
    }

    public void start() {
        width = canvas.getWidth();
        height = canvas.getHeight();
        stage.setBounds(width, height);
        stage.ball = new Ball(128, 96);
        ball = stage.ball;
        // (256 - width) >> 1 is evaluated before the negation: a 176-wide screen gives -40, a
        // 256-wide one 0.
        offsetX = -(0x100 - width >> 1);
        // Left edge of the hint grid, 106 units into the pitch.
        arrowX = offsetX + 105 + 1;
        random = new Random();
        playerTurn = false;
        levelIndex = 0;
        roundCount = 0;
        totalScore = 0;
        // A squared distance of 96 * 96. paint shows the guess arrow only while the ball is
        // nearer shooter than this.
        speed = 9216;
        if (resumed) {
            // A resumed match takes both kits from resources rather than from the level table.
            stage.setKitColors(resources.getTeam(), resources.getOpponent());
        } else {
            stage.setKitColors(1, levelOrder[levelIndex % 7]);
        }
        shooter = new Actor(128, 36, false, 4);
        keeper = new Actor(128, 192, true, 0);
        stage.players = new Actor[2];
        stage.players[0] = shooter;
        stage.players[1] = keeper;
        // A new game waits in STATE_INIT for the intro dialog; a resumed one starts its first
        // round at once.
        if (!resumed) {
            phase = STATE_INIT;
            dialog = new ManagerPanel(resources, canvas.getWidth(), canvas
                    .getHeight(), 1);
            String s;
            // Builds the best-result line, using the singular strings when a count is 1 and
            // otherwise filling # in the plural ones.
            if (resources.bestScore == 1) {
                s = resources.strings[26];
            } else {
                s = Resources.replaceFirst(
                        resources.strings[25], "#", String
                                .valueOf(resources.bestScore));
            }
            s += " ";
            if (resources.bestLevels == 1) {
                s += resources.strings[24];
            } else {
                s += Resources.replaceFirst(
                        resources.strings[23], "#", String
                                .valueOf(resources.bestLevels));
            }
            // Kept until load, which gives it to the dialog after the dialog's image is loaded;
            // load then clears it, so a later reload does not set the text again.
            pendingMessage = s;
        } else {
            nextRound(true);
        }
    }

    @Override
    public void load() throws Exception {
        if (dialog != null) {
            dialog.loadImage();
            if (pendingMessage != null) {
                dialog.setText(pendingMessage);
                pendingMessage = null;
            }
        }
        stage.load();
        arrowImage = Image.createImage("/pn.png");
        // Starts the tick chain; each onTimeout that carries on schedules the next one.
        canvas.setTimeout(1);
    // Its label, strings[19], is the same text paint draws in the bottom-right corner.
    okCommand = new Command(resources.strings[19], Command.OK, 1);
        canvas.addCommand(okCommand);
        canvas.setCommandListener(this);
    }

    @Override
    public void unload() {
        // Undoes what load set up but keeps match state, so a later load continues where the match
        // stopped.
        canvas.removeCommand(okCommand);
        canvas.setCommandListener(null);
        okCommand = null;
        stage.unload();
        arrowImage = null;
        if (dialog != null) {
            dialog.releaseImage();
        }
    }

    @Override
    public void paint(Graphics g) {
        stage.drawPitch(g, offsetX, 0, false);
        // Players are hidden during the level intro and while the dialog is open.
        if (phase != STATE_ANIM_LEVEL && dialog == null) {
            stage.drawPlayers(g, offsetX, 0, false);
        }
        if (statusText != null) {
            // The bar is one line high, or two when subText is set, and sits on the bottom edge; a
            // lineHeight of 12 gives 12 or 24.
            int h = subText == null ? resources.lineHeight
                    : resources.lineHeight << 1;
            int y = height - h;
            g.setColor(0);
            g.fillRect(0, y, width, h);
            g.setFont(resources.font);
            g.setColor(0x00ffffff);
            g.drawString(statusText, width >> 1, y, Graphics.HCENTER
                    | Graphics.TOP);
            if (subText != null) {
                y += resources.lineHeight;
                g.drawString(subText, width >> 1, y, Graphics.HCENTER
                        | Graphics.TOP);
            }
        }
        // The hint shows only while the ball is within sqrt(speed) of shooter, so a lower
        // threshold shortens the time it is visible before the kick at distance 11.
        int dist = ball.getPosition()
                .distanceSquared(shooter.getPosition());
        if (phase == STATE_ANIM_GUESS && dist < speed) {
            // Targets 1, 2 and 3 sit on the top row at x offsets 0, 15 and 30, and 4, 5 and 6 on
            // the row 8 below; e.g. 5 gives (15, 8) and sprite row (5 - 1) << 3 = 32.
            int xOff = 
            (targetNumber == 1 || targetNumber == 4) ? 0
                        : ((targetNumber == 2 || targetNumber == 5) ? 15
                                : 30);
            int yOff = (targetNumber > 3) ? 8 : 0;
            // Odd and even ticks alternate between the arrow sprite and a white box, so the hint
            // flashes.
            if ((timer & 1) == 0) {
                Resources.drawRegion(g, arrowX + xOff, 5
                        + yOff, arrowImage, 0, (targetNumber - 1) << 3,
                        15, 8);
            } else {
                g.setColor(0xffffff);
                g.fillRect(arrowX + xOff, 5 + yOff, 15, 8);
            }
        }
      g.setColor(0x000000);
      g.drawString(resources.strings[19], width, height,
                Graphics.RIGHT | Graphics.BOTTOM);
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    @Override
    public void onTimeout() {
        // An exit request is handled before any movement and returns without rescheduling, leaving
        // the next step to handleCommand.
        if (exitRequested) {
            exitRequested = false;
            canvas.app.handleCommand(0);
            return;
        }
        // Actors and ball advance on every tick whatever the phase. timer counts down here, and
        // each phase waits for it to reach 0.
        keeper.move();
        shooter.move();
        ball.update();
        timer--;
        switch (phase) {
        case STATE_INIT:
            // update returns false once the dialog is done; advanceLevel(false) then opens the
            // first level without incrementing levelIndex.
            if (!dialog.update()) {
                dialog = null;
                advanceLevel(false);
            }
            break;
        case STATE_ANIM_LEVEL:
            if (timer <= 0) {
                nextRound(true);
            }
            break;
        case STATE_ANIM_ROUND:
            if (timer <= 0) {
                statusText = null;
                subText = null;
                phase = STATE_ANIM_GUESS;
                correctGuess = false;
                numberKeyUsed = false;
                // The + 1 matches onKey, where number key n guesses n.
                targetNumber = Math.abs(random.nextInt()) % 6 + 1;
            }
            break;
        case STATE_ANIM_GUESS:
            shooter.aimAt(ball.getPosition().getTileX(), ball
                    .getPosition().getTileY(), 3);
            // 121 is 11 squared: the guess ends when shooter comes within 11 units of the ball.
            if (shooter.getPosition().distanceSquared(ball.getPosition()) <= 121) {
                phase = STATE_RESOLVE_ROUND;
                // The announced number is the drawn one, taken before the no-key case below
                // replaces it with 5.
                statusText = resources.strings[11] + " "
                        + targetNumber;
                // On a player turn with no number key pressed, the shot goes to the centre (0x80)
                // at half speed and shooter dies.
                if (!numberKeyUsed && playerTurn) {
                    targetX = 0x80;
                    targetNumber = 5;
                    shooter.die();
                } else {
                    // The guess column sets the shot: 1 and 4 aim at 0x76, 2 and 5 at 0x80, and 3
                    // and 6 at 0x8a.
                    int i = (targetNumber - 1) % 3;
                    if (i == 0) {
                        targetX = 0x76;
                    } else if (i == 1) {
                        targetX = 0x80;
                    } else {
                        targetX = 0x8a;
                    }
                }
                // The aim point is at y 24, beyond the y of 36 where nextRound places keeper.
                ball.launch(new FixedPoint(targetX, 24));
                if (!numberKeyUsed && playerTurn) {
                    // Halving after launch makes the missed-key shot travel at half the speed
                    // launch gave it.
                    ball.getVelocity().halve();
                }
                resources.sound.play((byte) 0);
            }
            break;
        case STATE_RESOLVE_ROUND:
            // Resolution waits until the ball reaches keeper's current y.
            if (ball.getPosition().getTileY() <= keeper.getPosition()
                    .getTileY()) {
                timer = 50;
                int keeperX;
                // On a player turn a wrong guess lets keeper take the ball. On the other turn a
                // correct guess does the same. The remaining cases score for the side whose turn
                // it is.
                if (correctGuess != playerTurn) {
                    statusText = resources.strings[12];
                    keeperX = targetX;
                    ball.setOwner(keeper);
                } else {
                    statusText = resources.strings[13];
                    if (playerTurn) {
                        scoreA++;
                    } else {
                        scoreB++;
                    }
                    // After a score, keeper is moved away from the shot: 0x76 and 0x80 go to
                    // 0x8a, and 0x8a goes to 0x76.
                    if (targetX == 0x76) {
                        keeperX = 0x8a;
                    } else if (targetX == 0x80) {
                        keeperX = 0x8a;
                    } else {
                        keeperX = 0x76;
                    }
                }
                // Keeper keeps its y and only shifts across to keeperX.
                keeper.place(keeperX, keeper.getPosition().getTileY(), 0);
                // This extra update snaps a ball that keeper now owns onto keeper at once, since
                // attached mode copies the owner's position.
                ball.update();
                phase = STATE_COUNTDOWN;
            }
            break;
        case STATE_COUNTDOWN:
            if (timer <= 0) {
                // Play goes on after every player turn, so the other side always gets its reply.
                // It also continues through the first 10 rounds and while scores are level; e.g.
                // after round 10 at 3 - 2 the match ends.
                if (playerTurn || roundCount <= 9 || scoreA == scoreB) {
                    nextRound(true);
                } else {
                    phase = STATE_ROUND_COMPLETE;
                    timer = 50;
                    if (scoreA > scoreB) {
                        statusText = resources.strings[15];
                    } else {
                        statusText = resources.strings[16];
                    }
                    subText = scoreA + " - " + scoreB;
                }
            }
            break;
        case STATE_ROUND_COMPLETE:
            if (timer <= 0) {
                // A resumed match stops after one result; timer is already at 0, so the next tick
                // reaches the hand-off in STATE_GAME_COMPLETE.
                if (resumed) {
                    phase = STATE_GAME_COMPLETE;
                } else if (scoreA > scoreB) {
                    // A win opens the next level, and advanceLevel adds scoreA to totalScore.
                    advanceLevel(true);
                } else {
                    timer = 50;
                    phase = STATE_GAME_COMPLETE;
                    // A loss ends the game, so its goals are added here instead.
                    totalScore += scoreA;
                    if (totalScore == 1) {
                        statusText = resources.strings[22];
                    } else {
                        statusText = Resources.replaceFirst(
                                resources.strings[21],
                                        "#", String.valueOf(totalScore));
                    }
                    if (levelIndex > 0) {
                        subText = Resources.replaceFirst(
                                resources.strings[23],
                                        "#", String.valueOf(levelIndex + 1));
                    } else {
                        subText = resources.strings[24];
                    }
                    // The stored best is replaced by a higher total, or by an equal total reached
                    // at a level number no greater than the stored one.
                    if (totalScore > resources.bestScore
                            || (totalScore == resources.bestScore && levelIndex < resources.bestLevels)) {
                        resources.bestScore = (byte) totalScore;
                        resources.bestLevels = (byte) (levelIndex + 1);

                    }
                }
            }
            break;
        case STATE_GAME_COMPLETE:
            if (timer <= 0) {
                // Hands control back without a repaint or a new timeout, which ends this scene's
                // tick chain.
                canvas.app.update();
                return;
            }
            break;
        }
        // Every other path repaints and schedules the next tick.
        canvas.repaint();
        canvas.setTimeout(1);
    }

    /**
     * Top line of the bottom status bar; null hides the bar.
     */
    String statusText;

    /**
     * Second bar line, drawn only when statusText is also set.
     */
    String subText;

    /**
     * Starts a round: flips the turn, counts the round, shows the round number and score for 30
     * ticks, and puts keeper, shooter and ball back on fixed spots. A true flag flips both actors'
     * reversed setting, and both callers pass true.
     */
    private void nextRound(boolean flag) {
        resources.sound.play((byte) 1);
        playerTurn = !playerTurn;
        roundCount++;
        statusText = resources.strings[20] + " "
                + roundCount;
        subText = scoreA + " - " + scoreB;
        phase = STATE_ANIM_ROUND;
        timer = 30;
        keeper.place(128, 36, 0);
        shooter.place(128, 192, 4);
        ball.setPosition(128, 96);
        // Every second round the threshold is scaled by 230/256, so 9216 becomes 9216 * 230 >> 8 =
        // 8280, with 1500 as the floor.
        if ((roundCount & 1) == 0) {
            speed = speed * 0xe6 >> 8;
            if (speed < 1500) {
                speed = 1500;
            }
        }
        if (flag) {
            keeper.toggleReversed();
            shooter.toggleReversed();
        }
    }

    /**
     * Opens a level intro for 50 ticks. A true flag moves to the next level, recolours the
     * opponent and reloads player images; false keeps levelIndex. scoreA is added to totalScore
     * before both scores are cleared.
     */
    private void advanceLevel(boolean flag) {
        if (flag) {
            levelIndex++;
        }
        roundCount = 0;
        phase = STATE_ANIM_LEVEL;
        statusText = resources.strings[10] + " "
                + (levelIndex + 1);
        // The subtitle is the string 27 entries past the opponent's kit value, the same value
        // setKitColors receives.
        subText = resources.strings[27 + levelOrder[levelIndex
                % 7]];
        timer = 50;
        totalScore += scoreA;
        scoreA = 0;
        scoreB = 0;
        // The threshold drops by 25/256 of 9216 per level: index 0 gives 9216 * 255 >> 8 = 9180,
        // index 1 gives 8280, and from index 9 on the floor of 1500 applies.
        speed = 9216 * (0xff - 25 * levelIndex)
                >> 8;
        if (speed < 1500) {
            speed = 1500;
        }
        if (flag) {
            stage.setKitColors(1, levelOrder[levelIndex % 7]);
            // A failed image load is ignored and the level starts anyway.
            try {
                stage.loadPlayerImages();
            } catch (Exception exception) {
            }
        }
    }

    Command okCommand;

    String pendingMessage;

    @Override
    public void onKey(int i) {
        if (i == GameCanvas.KEY_END) {
            // The exit is acted on at the next tick, not here.
            exitRequested = true;
        }
        // cheat: ends the current match as a win
        if (i == GameCanvas.KEY_CHEAT) {
            roundCount = 10;
            scoreA = (byte) (scoreB + 3);
            phase = STATE_ROUND_COMPLETE;
            timer = 50;
            statusText = "Cheated";
            subText = scoreA + " - " + scoreB;
            dialog = null;
        }
        // Only the first number key counts. Number keys 1 to 6 guess 1 to 6, and the flag is reset
        // when a guess phase begins.
        if (!numberKeyUsed && i >= GameCanvas.KEY_NUM1 && i <= GameCanvas.KEY_NUM6) {
            numberKeyUsed = true;
            // i - KEY_NUM0 turns the key code into its digit; a wrong first key leaves
            // correctGuess false for the round.
            if (targetNumber == i - GameCanvas.KEY_NUM0) {
                correctGuess = true;
            }
        }
    }

    public int getScore() {
        // Goal difference, positive when side A leads.
        return scoreA - scoreB;
    }

    public void commandAction(Command c, Displayable d) {
        // Any command requests an exit; the only command this scene adds is okCommand.
        exitRequested = true;
    }
}
