import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the profile, avatars and ratings screens of the score client and turns keys and commands
 * into its input and requests. Its loop thread updates the text entry, ends a request that runs
 * past the timeout and repaints.
 */
public final class GameView extends Canvas implements Runnable, CommandListener {

	public static final int SCREEN_PROFILE = 0;
	public static final int SCREEN_AVATARS = 1;
	public static final int SCREEN_RATINGS = 2;

	private static final String[] titles = {"Profile", "Avatars", "Ratings"};

	// A request still running this long after requestStartTime is ended
	public static final long REQUEST_TIMEOUT = 20000;

	public static char lastChar = 0;
	public static int screen = SCREEN_PROFILE;

	private ScoreClient client = null;

	Command exitCommand = new Command("Exit", Command.EXIT, 8);
	Command[] commands = {
		new Command("Profile", Command.SCREEN, 1),
		new Command("Avatars", Command.SCREEN, 2),
		new Command("Top ratings", Command.SCREEN, 3),
		new Command("My rank", Command.SCREEN, 4),
		new Command("Save score", Command.SCREEN, 5),
		new Command("Load score", Command.SCREEN, 6),
		new Command("Restore avatar", Command.SCREEN, 7)
	};
	// The screen each command shows (-1 keeps the current one) and the request it sends (0 none)
	private int[] commandScreens = {SCREEN_PROFILE, SCREEN_AVATARS, SCREEN_RATINGS, SCREEN_RATINGS, -1, -1, -1};
	private int[] commandRequests = {0, 0, ScoreClient.REQ_RATINGS_LOAD, ScoreClient.REQ_RATINGS_CURSOR,
		ScoreClient.REQ_SCORES_SAVE, ScoreClient.REQ_SCORES_LOAD, ScoreClient.REQ_AVATAR_RESTORE};

	public GameView(ScoreClient client) {
		this.client = client;
		for(int i = 0; i < commands.length; i++)
			addCommand(commands[i]);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// keyPressed leaves full screen when a soft key shows the commands, so choosing any
		// command returns to full screen.
		setFullScreenMode(true);
		if(c == exitCommand)
			LinesGame.instance.exit();
		for(int i = 0; i < commands.length; i++) {
			if(c == commands[i]) {
				if(commandScreens[i] != -1)
					screen = commandScreens[i];
				if(commandRequests[i] != 0)
					send(commandRequests[i]);
			}
		}
	}

	// Only one request runs at a time: the client's request and response fields are shared
	private void send(int code) {
		if(!client.running)
			client.sendRequest(code);
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// A soft key leaves full screen, so that the host shows the commands; any other key returns
		setFullScreenMode(keyCode >= 0 || action != 0);
		// On the profile screen, keys 1 to 9 pass 1 to 9 to nextChar and key 0 passes 10, never 0.
		if(screen == SCREEN_PROFILE) {
			// Number keys go to multi-tap before their game actions
			if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
				lastChar = client.nextChar(keyCode - KEY_NUM0);
			else if(keyCode == KEY_NUM0)
				lastChar = client.nextChar(10);
			else if(keyCode == KEY_STAR)
				ScoreClient.pendingDelete = true;
			else if(keyCode == KEY_POUND)
				ScoreClient.uppercase = !ScoreClient.uppercase;
			else if(action == LEFT)
				ScoreClient.pendingMove = -1;
			else if(action == RIGHT)
				ScoreClient.pendingMove = 1;
			else if(action == UP || action == DOWN) {
				// Held with paint and the loop's update, because paint moves fieldIndex while it
				// draws both fields.
				synchronized(this) {
					ScoreClient.focused[ScoreClient.fieldIndex] = false;
					ScoreClient.editing[ScoreClient.fieldIndex] = false;
					ScoreClient.cursorShown[ScoreClient.fieldIndex] = false;
					// Only two fields: UP picks the name (0) and DOWN the tag (1).
					ScoreClient.fieldIndex = (action == UP ? 0 : 1);
					ScoreClient.focused[ScoreClient.fieldIndex] = true;
				}
			} else if(action == FIRE && !client.running) {
				// The entered text goes into slot 0 before the register request. FIRE is ignored
				// while a request runs, so shared fields are not rewritten under it.
				ScoreClient.names[0] = ScoreClient.texts[0].toString();
				ScoreClient.descriptions[0] = ScoreClient.texts[1].toString();
				send(ScoreClient.REQ_PROFILE_NEW);
			}
		} else if(screen == SCREEN_AVATARS) {
			if(action == FIRE && !client.running) {
				// The grid selection becomes the player's frame before it is saved.
				ScoreClient.frames[0] = ScoreClient.selection;
				send(ScoreClient.REQ_AVATAR_SAVE);
			} else
				client.moveSelection(keyBits(action));
		} else
			client.scrollList(keyBits(action));
	}

	// The client's key bits: left 1, right 2, up 4, down 8
	private static int keyBits(int action) {
		switch(action) {
			case LEFT: return 1;
			case RIGHT: return 2;
			case UP: return 4;
			case DOWN: return 8;
			default: return 0;
		}
	}

	private static void drawText(Graphics g, String text, int x, int y) {
		FontRenderer.draw(g, FontRenderer.toBytes(text), x, y, -1);
	}

	// Synchronized with the loop's update and the field change: drawing the two fields moves
	// fieldIndex for a while
	protected synchronized void paint(Graphics g) {
		// The screen is a fixed 176x220. The clip is reset first because the avatar drawing
		// narrows it.
		g.setClip(0, 0, 176, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
		drawText(g, titles[screen], 2, 2);
		if(screen == SCREEN_PROFILE) {
			// drawTextField draws the field at fieldIndex
			int current = ScoreClient.fieldIndex;
			for(int i = 0; i < 2; i++) {
				ScoreClient.fieldIndex = i;
				drawText(g, i == 0 ? "Name" : "Tag", 20, 24 + i * 36);
				ScoreClient.drawTextField(g, 20, 36 + i * 36, 136, 15);
			}
			ScoreClient.fieldIndex = current;
			drawText(g, "Id " + ScoreClient.recordIds[0], 20, 100);
			drawText(g, "Score " + ScoreClient.scores[0] + " points " + ScoreClient.points[0]
				+ " bonuses " + ScoreClient.bonuses[0], 20, 114);
			if(ScoreClient.avatarImage != null) {
				// The player's own frame of the avatar strip
				g.setClip(20, 132, ScoreClient.avatarWidth, ScoreClient.avatarHeight);
				// Shifting the strip left by width times frame puts that frame at x 20. For
				// example, width 16 and frame 2 draw the strip from x -12.
				g.drawImage(ScoreClient.avatarImage, 20 - ScoreClient.avatarWidth * ScoreClient.frames[0], 132,
					Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 220);
			}
		} else if(ScoreClient.avatarImage == null)
			drawText(g, "No avatars loaded", 2, 24);
		else if(screen == SCREEN_AVATARS)
			client.drawAvatarGrid(g, 0, 16, 176, 184);
		else
			client.drawScoreList(g, 2, 16, 164, 184);
		// The status line at y 206 is drawn with the full clip, whatever the screen set before.
		g.setClip(0, 0, 176, 220);
		drawText(g, client.running ? "Request running" : "Result " + ScoreClient.resultCode
			+ " status " + ScoreClient.responseStatus, 2, 206);
	}

	public void run() {
		// The loop ends once the MIDlet's view is no longer this one, for example after destroyApp
		// sets it to null.
		while(LinesGame.instance.view == this) {
			synchronized(this) {
				client.update();
			}
			// Checked on each pass, about every 50 ms. A request started at t is ended on the
			// first pass after t + 20000.
			if(client.running && System.currentTimeMillis() - ScoreClient.requestStartTime > REQUEST_TIMEOUT)
				client.disconnect();
			repaint();
			// Waits for the paint to finish, so that each pass draws at most once.
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch(Exception err) {}
		}
	}
}
