import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game MIDlet. It loads the settings and records once, then shows the score client's view.
 */
public final class LinesGame extends MIDlet {

	public static LinesGame instance = null;

	public ScoreClient client = null;
	public GameView view = null;

	public LinesGame() {
		instance = this;
	}

	public void startApp() {
		// startApp runs again after a pause. Setup runs only the first time, and later calls show
		// the same view.
		if(client == null) {
			ScoreClient.loadSettings();
			// First run: nothing saved yet
			if(!ScoreClient.loadRecords(true))
				ScoreClient.resetState();
			// The entry fields start from the saved name and tag, with each cursor after the last
			// character.
			ScoreClient.texts[0] = new StringBuffer(ScoreClient.playerName);
			ScoreClient.texts[1] = new StringBuffer(ScoreClient.playerTag);
			ScoreClient.cursorPos[0] = ScoreClient.texts[0].length();
			ScoreClient.cursorPos[1] = ScoreClient.texts[1].length();
			ScoreClient.focused[ScoreClient.fieldIndex] = true;
			client = new ScoreClient();
			view = new GameView(client);
			view.setFullScreenMode(true);
			// The loop thread stops by itself once view changes.
			new Thread(view).start();
		}
		Display.getDisplay(this).setCurrent(view);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Records are saved on every destroy, including exit().
		ScoreClient.saveRecords(false);
		view = null;
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	// Game state, stored in the profile record after the slot fields: the screen the view shows

	public void readState(DataInputStream dataIn) throws IOException {
		// Must read exactly what writeState writes: one int.
		GameView.screen = dataIn.readInt();
	}

	public void writeState(DataOutputStream dataOut) throws IOException {
		dataOut.writeInt(GameView.screen);
	}
}
