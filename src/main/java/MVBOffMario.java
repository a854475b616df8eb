/*
 * Builds the game window, engine, first level map and canvas, loads the images into GMedia under
 * string keys, then loads the sounds and shows the title dialog. Game state lives in static fields
 * (map, gen, mario, level, lives, score, switches) that other classes read and write directly;
 * Mario, for example, replaces map and level when a level is passed. Key presses first start the
 * engine after a pause, then set or clear the current Mario's input flags, which Mario.update
 * reads each tick. Control and Alt combinations toggle sound, music, pause, new game and head
 * images, and keyTyped tracks cheat codes one character at a time.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MVBOffMario extends Frame implements KeyListener {
	// game canvas
	public static GCanvas		gp;

	// game engine
	public static Map			map;
	/**
	 * Started by the first key press after initialPause and stopped by pause, passLevel, gameOver
	 * and gameWon; newGame refuses to run while it is running.
	 */
	public static GEngine		gen;
	/**
	 * Stays null until a Mario is created, and gameOver sets it back to null, so every key handler
	 * checks it before forwarding input.
	 */
	public static Mario			mario = null;
	/**
	 * Picks the level file, as in "levels/level" + level + ".txt"; passLevel calls gameWon once it
	 * goes past maxLevel.
	 */
	public static int			level = 1;
	public static final int		maxLevel = 24;
	/**
	 * Toggled only by the first cheat code in keyTyped.
	 */
	public static boolean		BOPS = false;
	public static int			lives = 3;
	/**
	 * Kept below 100 by addScore, which turns each crossing of 100 into an extra life.
	 */
	public static int			score = 0;
	/**
	 * Ten flags, replaced with a fresh all-false array by newGame and printed on release of the X
	 * key.
	 */
	public static boolean[]		switches = new boolean[10];
	/**
	 * While true, the next key press only starts the engine and is not handled as input; newGame
	 * and passLevel set it again.
	 */
	public static boolean		initialPause = true;
	/**
	 * Records whether the looping track was started, so that Ctrl+M and disabling sound with
	 * Ctrl+S can stop it.
	 */
	private static boolean		trackPlaying = false;

	// title screen
	private PlayerSelect		playSel = new PlayerSelect(this);

	// Officially starts the application
	public static void main(String[] args) {
		// A failed start, such as a missing level file, ends the program. Else the title dialog,
		// built before the constructor runs, would keep it running with no window.
		try {
			new MVBOffMario();
		} catch (RuntimeException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	// MVBOffMario() method
	//---------------------------------------------------------------------------
	public MVBOffMario() {
		// An AWT Frame does not close by itself, so closing the window must end the program
		// explicitly.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// Registered on both the frame and the canvas so keys reach the handlers whichever of them
		// has focus.
		addKeyListener(this);

		// create game engine
		gen = new GEngine();
		// The map is created before the canvas because GCanvas is constructed with it.
		map = new Map("levels/level1.txt");

		// create GCanvas
		gp = new GCanvas(map);
		gp.addKeyListener(this);
		add("Center", gp);

		// create main window
		setTitle("MVB Office Mario");
		setSize(400, 350);
		// Centres the window, e.g. on a 1920x1080 screen the 400x350 frame is placed at (760,
		// 365).
		Dimension d = getSize(); 
		Dimension s = Toolkit.getDefaultToolkit().getScreenSize(); 
		setLocation((s.width-d.width)/2, (s.height-d.height)/2); 
		setVisible(true);

		// begin loading images
		//------------------------------------------------------------------------
		GMedia.startLoadImages(this);

		// switch
		//------------------------------------------------------------------------
		GMedia.loadImage("Y", "Media/switch.png");

		// landscape
		//------------------------------------------------------------------------
		GMedia.loadImage("k", "Media/landleft.png");
		GMedia.loadImage("l", "Media/landcenter.png");
		GMedia.loadImage(";", "Media/landright.png");
		GMedia.loadImage("h", "Media/hill.png");

		// solid
		//------------------------------------------------------------------------
		GMedia.loadImage("i", "Media/solidleft.png");
		GMedia.loadImage("o", "Media/solidcenter.png");
		GMedia.loadImage("p", "Media/solidright.png");

		// background objects
		//------------------------------------------------------------------------
		GMedia.loadImage("b", "Media/brick.png");
		// The brick image is shared under several more keys, so each of them draws the same
		// picture.
		GMedia.addImage("d", GMedia.getImage("b"));
		GMedia.addImage("f", GMedia.getImage("b"));
		GMedia.addImage("v", GMedia.getImage("b"));
		GMedia.addImage("\\", GMedia.getImage("b"));
		GMedia.loadImage("e", "Media/brickcrack.png");
		GMedia.loadImage("BrickPiece", "Media/brickpiece.png");
		GMedia.loadImage("cloud", "Media/cloud.png");
		// The cloud picture is loaded twice, under two different keys.
		GMedia.loadImage("c", "Media/cloud.png");

		// foreground objects
		//------------------------------------------------------------------------
		GMedia.loadImage("snake", "Media/snake.png");
		GMedia.loadImage("Msmall", "Media/mariosmall.png");
		GMedia.loadImage("MsmallR", "Media/mariosmallright.png");
		GMedia.loadImage("MsmallL", "Media/mariosmallleft.png");
		GMedia.loadImage("MsmallJ", "Media/mariosmalljump.png");
		GMedia.loadImage("Mduck", "Media/marioduck.png");
		GMedia.loadImage("Mbigduck", "Media/mariobigduck.png");
		GMedia.loadImage("Mbig", "Media/mariobig.png");
		GMedia.loadImage("MbigR", "Media/mariobigright.png");
		GMedia.loadImage("MbigL", "Media/mariobigleft.png");
		GMedia.loadImage("MbigJ", "Media/mariobigjump.png");
		GMedia.loadImage("Mnosuit", "Media/marioBigNoSuit.png");
		GMedia.loadImage("MnosuitR", "Media/marioRightNoSuit.png");
		GMedia.loadImage("MnosuitL", "Media/marioLeftNoSuit.png");
		GMedia.loadImage("MnosuitJ", "Media/marioJumpNoSuit.png");

		GMedia.loadImage("head1", "Media/head1.png");
		GMedia.loadImage("head2", "Media/head2.png");
		GMedia.loadImage("head3", "Media/head3.png");
		GMedia.loadImage("head4", "Media/head4.png");
		GMedia.loadImage("head5", "Media/head5.png");
		GMedia.loadImage("head6", "Media/head6.png");
		GMedia.loadImage("certificate", "Media/certificate.png");

		GMedia.loadImage("1up", "Media/1up.png");

		// hidden background
		//------------------------------------------------------------------------
		GMedia.loadImage("m", "Media/box.png");
		// The box image is shared under three more keys.
		GMedia.addImage("u", GMedia.getImage("m"));
		GMedia.addImage("a", GMedia.getImage("m"));
		GMedia.addImage("q", GMedia.getImage("m"));

		// items
		//------------------------------------------------------------------------
		GMedia.loadImage("BoM", "Media/bom.png");

		// decoration
		//------------------------------------------------------------------------
		GMedia.loadImage("\u00e7", "Media/gateN.png");
		// Gate and pipe pieces use keys written as Unicode escapes; gateC and gateN are each
		// loaded under two keys.
		GMedia.loadImage("\u0167", "Media/gateNW.png");
		GMedia.loadImage("\u01e7", "Media/gateNE.png");
		GMedia.loadImage("\u0267", "Media/gateW.png");
		GMedia.loadImage("\u02e7", "Media/gateE.png");
		GMedia.loadImage("\u0347", "Media/gateC.png");
		GMedia.loadImage("\u00c7", "Media/gateC.png");
		GMedia.loadImage("\u03e7", "Media/gateN.png");
		GMedia.loadImage("\u00fc", "Media/pipeNS.png");
		GMedia.loadImage("\u017c", "Media/pipeEW.png");
		GMedia.loadImage("\u01fc", "Media/pipeN.png");
		GMedia.loadImage("\u027c", "Media/pipeS.png");
		GMedia.loadImage("\u02fc", "Media/pipeE.png");
		GMedia.loadImage("\u037c", "Media/pipeW.png");

		// coins
		//------------------------------------------------------------------------
		GMedia.loadImage("z", "Media/coin.png");

		// wait for images, then load sounds
		//------------------------------------------------------------------------
		if (GMedia.waitForImages()) {
			// A true result from waitForImages is treated as a failed load, after which drawing
			// falls back to coloured rectangles.
			System.out.println("Waaaaa! The images didn't load!");
			GMedia.IMAGES = false;	// turn off use of images and use color fillRect's instead
		}
		// Sounds are registered only after waiting for the images has finished.
		GMedia.addSound("coin", "Media/coin.wav");
		GMedia.addSound("1up", "Media/1 up.wav");
		GMedia.addSound("mayor", "Media/Power Up.wav");
		GMedia.addSound("death", "Media/death.wav");
		GMedia.addSound("GameOver", "Media/Game Over.wav");
		GMedia.addSound("BeatBoss", "Media/Defeat Bowser.wav");

		GMedia.addSound("jump", "Media/Mario Jump.wav");
		GMedia.addSound("track", "Media/mario.wav");
		
		// The title dialog is shown first, then the first map is activated from column 0 and the
		// view is placed on Mario before the first paint.
		playSel.setVisible(true);
		map.activate(0, 0, 19, map.mapHeight());
		gp.adjustVisibleToMario();
		// The level message is set directly here, while newGame and passLevel go through
		// showMessage.
		gp.msg = map.getSubLevMsg();
		gp.repaint();
	}
	// addScore() method
	//---------------------------------------------------------------------------
	public static void addScore(int pts) {
		// Only one wrap is done per call; e.g. score 97 plus 5 becomes 2 and lives goes up by one.
		score += pts;
		if (score >= 100) {
			score -= 100;
			lives++;
			GMedia.playSound("1up");
			gp.showMessage("1 UP", Color.green, 18, 1200L);
		}	
	}
	// newGame() method
	//---------------------------------------------------------------------------
	public void newGame() {
		// Ignored while the game runs, so Ctrl+N only takes effect when paused or after gameOver
		// or gameWon have stopped the engine.
		if (gen.isRunning()) {
			return;
		}
		switches = new boolean[10];
		level = 1;
		lives = 3;
		score = 0;
		// Sprites of the old map are killed before the new map replaces it, and the canvas is
		// pointed at the new map.
		gen.killAll();
		map = new Map("levels/level1.txt");
		gp.map = map;
		playSel.setVisible(true);
		map.activate(0, 0, 19, map.mapHeight());
		gp.adjustVisibleToMario();
		gp.showMessage(map.getSubLevMsg(), Color.yellow, 10);
		// The message stays up until the next key press starts the engine.
		initialPause = true;
		gp.repaint();
	}
	// keyPressed() method
	//---------------------------------------------------------------------------
	public void keyPressed(KeyEvent e) {
		// The key that ends the pause is consumed, so an arrow key pressed here does not move
		// Mario.
		if (initialPause) {
			gen.start();
			initialPause = false;
			gp.msg = null;
			return;
		}
		switch(e.getKeyCode()) {
		// arrow keys
		case KeyEvent.VK_LEFT:
			if (mario != null) mario.pressedLeft();
			break;
		case KeyEvent.VK_RIGHT:
			if (mario != null) mario.pressedRight();
			break;
		case KeyEvent.VK_UP:
			if (mario != null) mario.pressedJump();
			break;
		case KeyEvent.VK_DOWN:
			if (mario != null) mario.pressedDuck();
			break;
		// other keys
		case KeyEvent.VK_A: 
			// Ctrl+A ends the game at once; plain A sets the run flag.
			if (e.isControlDown()) {
				gameOver();
			} else {
				if (mario != null) mario.pressedRun();
			}
			break;
		case KeyEvent.VK_S: 
			if (e.isControlDown()) {
				// Turning sound off also stops the looping track, so it does not keep playing
				// while sound is disabled.
				GMedia.SOUND_ENABLED = !GMedia.SOUND_ENABLED;
				if (!GMedia.SOUND_ENABLED && trackPlaying) {
					GMedia.stopSound("track");
					trackPlaying = false;
				}
			} else {
				if (mario != null) mario.pressedFire();
			}
			break;
		case KeyEvent.VK_P: 
			if (gen.isRunning()) {
				gen.stop();
			} else {
				gen.start();
			}
			break;
		case KeyEvent.VK_N:
			if (e.isControlDown()) {
				newGame();
			}
			break;
		case KeyEvent.VK_H:
			// Alt+H pauses the engine and reopens the title dialog.
			if (e.isAltDown()) {
				gen.stop();
				playSel.setVisible(true);
			}
			break;
		case KeyEvent.VK_M:
			if (e.isControlDown()) {
				if (trackPlaying) {
					GMedia.stopSound("track");
					trackPlaying = false;
				} else {
					GMedia.loopSound("track");
					trackPlaying = true;
				}
			}
			break;
		// player head and suit selection
		case KeyEvent.VK_0:
			if (e.isAltDown() && mario != null) {
				// Alt+0 restores the PlayerHead image with the suit, while Alt+1 to Alt+6 pick
				// other heads with suit off, which makes Mario.updateImg choose the no-suit
				// images. Both are static, so the choice also holds for later Mario objects.
				Mario.headImg = GMedia.getImage("PlayerHead");
				Mario.suit = true;
			}
			break;
		case KeyEvent.VK_1:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head1");
				Mario.suit = false;
			}
			break;
		case KeyEvent.VK_2:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head2");
				Mario.suit = false;
			}
			break;
		case KeyEvent.VK_3:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head3");
				Mario.suit = false;
			}
			break;
		case KeyEvent.VK_4:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head4");
				Mario.suit = false;
			}
			break;
		case KeyEvent.VK_5:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head5");
				Mario.suit = false;
			}
			break;
		case KeyEvent.VK_6:
			if (e.isAltDown() && mario != null) {
				Mario.headImg = GMedia.getImage("head6");
				Mario.suit = false;
			}
			break;
		}
	}
	// keyReleased() method
	//---------------------------------------------------------------------------
	public void keyReleased(KeyEvent e) {
		// Only plain keys are handled on release; the Control and Alt combinations do their work
		// on press.
		switch(e.getKeyCode()) {
		// arrow keys
		case KeyEvent.VK_LEFT: if (mario != null) mario.releasedLeft(); break;
		case KeyEvent.VK_RIGHT: if (mario != null) mario.releasedRight(); break;
		case KeyEvent.VK_UP: if (mario != null) mario.releasedJump(); break;
		case KeyEvent.VK_DOWN: if (mario != null) mario.releasedDuck(); break;
		// other keys
		case KeyEvent.VK_A: if (mario != null) mario.releasedRun(); break;
		case KeyEvent.VK_S: if (mario != null) mario.releasedFire(); break;
		// debug helpers
		case KeyEvent.VK_X:
			// Prints ten characters, the digit for each set switch and x otherwise, e.g.
			// "0xx3xxxxxx" when switches 0 and 3 are set.
			System.out.print("Switches: ");
			System.out.print(switches[ 0] ? "0" : "x");
			System.out.print(switches[ 1] ? "1" : "x");
			System.out.print(switches[ 2] ? "2" : "x");
			System.out.print(switches[ 3] ? "3" : "x");
			System.out.print(switches[ 4] ? "4" : "x");
			System.out.print(switches[ 5] ? "5" : "x");
			System.out.print(switches[ 6] ? "6" : "x");
			System.out.print(switches[ 7] ? "7" : "x");
			System.out.print(switches[ 8] ? "8" : "x");
			System.out.println(switches[ 9] ? "9" : "x");
			break;
		}
	}

	// Cheat Code
	int[] matchCounts = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * matchCounts[i] is how many leading characters of cheatCodes[i] have been typed so far; each
	 * code advances on its own.
	 */
	String[] cheatCodes = {"bpx", "yosup", "bigman", "flaps", "floorz", "55skip55", "goldQ"};
	// keyTyped() method
	//---------------------------------------------------------------------------
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		for (int i=0; i<cheatCodes.length; i++) {
			// check for cheat code progress
			if (cheatCodes[i].charAt(matchCounts[i]) == c) {
				matchCounts[i]++;
			} else {
				// The longest typed tail that still starts the code is kept, so "555" keeps "55" of
				// "55skip55".
				String typed = cheatCodes[i].substring(0, matchCounts[i]) + c;
				// Characters are dropped from the front until the rest starts the code; the empty
				// string always does, so the loop ends with a count from 0 up. E.g. "bigman" after
				// "bi" then "b": "bib" becomes "ib", then "b", giving a count of 1.
				do {
					typed = typed.substring(1);
				} while (!cheatCodes[i].startsWith(typed));
				matchCounts[i] = typed.length();
			}
			// check for completion of code
			if (matchCounts[i] >= cheatCodes[i].length()) {
				// do code action
				switch(i) {
				case 0: BOPS = !BOPS; break;
				case 1: lives++; break;
				case 2:
					if (mario == null) break;
					// Two grow calls make a small Mario big and then armed.
					mario.grow();
					mario.grow();
					break;
				case 3: if (mario != null) mario.fly = true; break;
				case 4: Sprite.TEMPFLOOR = true; break;
				case 5: if (mario != null) mario.passLevel(); break;
				// Added directly rather than through addScore, so no extra life is given until the
				// next addScore call crosses 100, e.g. 10 plus 95 gives 105, and a later
				// addScore(1) leaves 6 with one more life.
				case 6: score += 95; break;
				}
				matchCounts[i] = 0;
			}
		}
	}
	// gameOver() method
	//---------------------------------------------------------------------------
	public static void gameOver() {
		// Stopping the engine lets newGame run, and clearing mario makes the movement keys do
		// nothing.
		gen.stop();
		GMedia.playSound("GameOver");
		gp.showMessage("GAME OVER", Color.red, 18);
		mario = null;
		gp.repaint();
	}
	// gameWon() method
	//---------------------------------------------------------------------------
	public static void gameWon() {
		// Unlike gameOver, mario is left in place and no sound is played.
		gen.stop();
		gp.showMessage("W I N N E R !", Color.green, 18);
		gp.repaint();
	}
}
