/*
 * Starts LinesGame once under MicroEmulator's headless mode, with a temporary JAD carrying version
 * and provider attributes, then drives the created GameView directly. key() sends presses through
 * keyPressed and waits for the pending input to clear before the next press. paint() draws into an
 * off-screen image whose pixels count() tallies by colour. The tests share the static ScoreClient
 * and GameView fields, so each test sets the screen and values it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// The game started in MicroEmulator's headless mode, as the host starts it
public class GameTest {

	static GameView view;

	@BeforeClass
	public static void start() throws Exception {
		// NetworkTest calls start() too; this guard keeps a second call from starting the MIDlet
		// again and leaves view as first set.
		if(LinesGame.instance != null)
			return;
		File jad = File.createTempFile("lines", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// These attributes are what settingsComeFromNetIniAndTheAttributes expects in gameVersion
		// and providerId.
		out.write("MIDlet-Version: 2.5.0\nProvider-Code: 7\n");
		out.close();
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "LinesGame"});
		view = LinesGame.instance.view;
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// Presses a key and waits for the view's loop to take it
	static void key(int keyCode) throws InterruptedException {
		view.keyPressed(keyCode);
		waitFor("update", () -> GameView.lastChar == 0 && ScoreClient.pendingMove == 0 && !ScoreClient.pendingDelete);
	}

	static int count(Image image, int color, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		int n = 0;
		for(int i = 0; i < rgb.length; i++)
			if((rgb[i] & 0xFFFFFF) == color) n++;
		return n;
	}

	static Image paint() {
		Image image = Image.createImage(176, 220);
		view.paint(image.getGraphics());
		return image;
	}

	// A green avatar strip of 12 frames, 16 pixels square
	static void avatars() {
		ScoreClient.avatarImage = Image.createImage(16 * 12, 16);
		Graphics g = ScoreClient.avatarImage.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 16 * 12, 16);
		ScoreClient.avatarWidth = 16;
		ScoreClient.avatarHeight = 16;
		ScoreClient.frameCount = 12;
	}

	@Test
	public void settingsComeFromNetIniAndTheAttributes() {
		assertEquals("http://localhost:8080/gameurl", ScoreClient.serverUrl);
		assertEquals(1, ScoreClient.gameId);
		assertEquals(1, ScoreClient.avatarsId);
		assertEquals("2.5.0", ScoreClient.gameVersion);
		assertEquals(7, ScoreClient.providerId);
	}

	@Test
	public void multiTapEntryEditsTheField() throws Exception {
		GameView.screen = GameView.SCREEN_PROFILE;
		key(view.getKeyCode(Canvas.UP));
		for(int i = 0; i < 2; i++) {
			ScoreClient.texts[i] = new StringBuffer();
			ScoreClient.cursorPos[i] = 0;
		}
		// Two presses of 2 stay in one multi-tap cycle and turn a into b instead of adding a
		// character.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM2);
		assertEquals("b", ScoreClient.texts[0].toString());
		key(Canvas.KEY_NUM3);
		assertEquals("bd", ScoreClient.texts[0].toString());
		// Past the timeout the loop ends the cycle, and the same key adds a character
		LinesGame.instance.client.lastKeyTime -= 3000;
		waitFor("timeout", () -> !ScoreClient.cursorShown[0]);
		key(Canvas.KEY_NUM3);
		assertEquals("bdd", ScoreClient.texts[0].toString());
		key(view.getKeyCode(Canvas.LEFT));
		// LEFT takes the cursor from 3 to 2, so 0 inserts its space between bd and d.
		key(Canvas.KEY_NUM0);
		assertEquals("bd d", ScoreClient.texts[0].toString());
		for(int i = 0; i < 5; i++)
			key(view.getKeyCode(Canvas.LEFT));
		// Five LEFTs from 3 stop at 0, so star finds nothing before the cursor and deletes
		// nothing.
		key(Canvas.KEY_STAR);
		assertEquals("bd d", ScoreClient.texts[0].toString());
		assertEquals(0, ScoreClient.cursorPos[0]);
		key(Canvas.KEY_POUND);
		// Inserted at the cursor until MAX_LEN
		for(int i = 4; i <= 9; i++)
			key(Canvas.KEY_NUM0 + i);
		// Uppercase put G, J, M and P in front, and 8 and 9 added nothing once the text held 8
		// characters; this press turns uppercase off.
		key(Canvas.KEY_POUND);
		assertEquals("GJMPbd d", ScoreClient.texts[0].toString());
		// DOWN moves focus to field 1, so its typing leaves field 0 unchanged.
		key(view.getKeyCode(Canvas.DOWN));
		key(Canvas.KEY_NUM2);
		assertEquals("a", ScoreClient.texts[1].toString());
		assertEquals("GJMPbd d", ScoreClient.texts[0].toString());
	}

	@Test
	public void recordsKeepTheProfileAndTheScreen() {
		ScoreClient.playerName = "ann";
		ScoreClient.recordIds[0] = 5;
		ScoreClient.scores[0] = 42;
		GameView.screen = GameView.SCREEN_RATINGS;
		ScoreClient.saveRecords(false);
		// resetState and the changed screen make the asserts below prove a reload, and the screen
		// comes back with the profile record.
		ScoreClient.resetState();
		GameView.screen = GameView.SCREEN_PROFILE;
		assertTrue(ScoreClient.loadRecords(true));
		assertEquals("ann", ScoreClient.playerName);
		assertEquals(5, ScoreClient.recordIds[0]);
		assertEquals(42, ScoreClient.scores[0]);
		assertEquals(GameView.SCREEN_RATINGS, GameView.screen);
		GameView.screen = GameView.SCREEN_PROFILE;
	}

	@Test
	public void theTextFieldDrawsItsText() {
		GameView.screen = GameView.SCREEN_PROFILE;
		ScoreClient.texts[1] = new StringBuffer("mmmm");
		Image image = paint();
		// The tag field at (20, 72), 136x15, not focused: black with the text in the font's colour
		assertTrue(count(image, 0xC86428, 20, 72, 137, 16) > 100);
		assertTrue(count(image, 0xF3FE00, 21, 73, 135, 14) > 10);
		// Beyond x 60 there are no text pixels: the four characters end within the field's first
		// 40 pixels.
		assertEquals(0, count(image, 0xF3FE00, 60, 73, 95, 14));
	}

	@Test
	public void theGridFrameFollowsTheSelection() throws Exception {
		avatars();
		GameView.screen = GameView.SCREEN_AVATARS;
		ScoreClient.selection = 1;
		paint();
		key(view.getKeyCode(Canvas.RIGHT));
		assertEquals(2, ScoreClient.selection);
		Image image = paint();
		// 9 columns, 19 pixels apart from x 2, y 18: the frame sits 1 pixel around the cell
		assertTrue(count(image, 0xC86428, 20, 17, 18, 1) == 18);
		assertEquals(0, count(image, 0xC86428, 0, 17, 19, 19));
		assertEquals(16 * 16, count(image, 0x00FF00, 21, 18, 16, 16));
	}

	@Test
	public void aScoreListRowShowsRankAvatarNameAndScore() {
		avatars();
		GameView.screen = GameView.SCREEN_RATINGS;
		// A single row at record number 1, filled through slot 1 of the arrays, since slot 0 holds
		// the player's own values.
		LinesGame.instance.client.firstRecordNum = 1;
		LinesGame.instance.client.recordsCount = 1;
		ScoreClient.names[1] = "zed";
		ScoreClient.scores[1] = 99;
		ScoreClient.frames[1] = 3;
		Image image = paint();
		// The row spans y 17 to 33: avatar and yellow text, nothing below it
		assertEquals(16 * 16, count(image, 0x00FF00, 0, 17, 166, 16));
		assertTrue(count(image, 0xF3FE00, 0, 17, 166, 16) > 20);
		assertEquals(0, count(image, 0xF3FE00, 0, 40, 166, 160));
		GameView.screen = GameView.SCREEN_PROFILE;
	}
}
