/*
 * Runs the game's network requests end to end, sent through its own keys and commands to a
 * ScoreServer on a free local port or to fakeServer sockets that answer with fixed bytes.
 * request() is the shared path: it waits for any earlier request thread to end, zeroes
 * requestStartTime, triggers the request, then waits until the request has started and
 * client.running is false again. The tests share one server and the static ScoreClient fields, so
 * each registers a fresh player first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The network jobs from the game's own keys and commands, against the score server's stand-in
public class NetworkTest {

	static ScoreServer server;
	static GameView view;
	static ScoreClient client;

	@BeforeClass
	public static void start() throws Exception {
		GameTest.start();
		view = LinesGame.instance.view;
		client = LinesGame.instance.client;
		server = new ScoreServer(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void serverAt(int port) {
		ScoreClient.serverUrl = "http://127.0.0.1:" + port + "/gameurl";
	}

	// No request thread left, not even one ended by disconnect() and still closing
	static boolean idle() {
		// getAllStackTraces covers every live thread, so a request counts as running until its run
		// method has returned.
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for(StackTraceElement e : stack)
				if(e.getClassName().equals("ScoreClient") && e.getMethodName().equals("run"))
					return false;
		return true;
	}

	// Runs what starts a request and waits for the request to end
	static void request(Runnable start) throws InterruptedException {
		GameTest.waitFor("the last request to end", NetworkTest::idle);
		// Zeroed first so that the wait below sees this request's start, not an earlier one's.
		ScoreClient.requestStartTime = 0;
		start.run();
		GameTest.waitFor("request", () -> ScoreClient.requestStartTime != 0 && !client.running);
	}

	static void command(int i) throws InterruptedException {
		// Indexes into view.commands: 2 top ratings, 3 my rank, 4 save score, 5 load score, 6
		// restore avatar.
		request(() -> view.commandAction(view.commands[i], view));
	}

	static void register(String name, String tag) throws InterruptedException {
		serverAt(server.port());
		GameView.screen = GameView.SCREEN_PROFILE;
		ScoreClient.texts[0] = new StringBuffer(name);
		ScoreClient.texts[1] = new StringBuffer(tag);
		// A lastIndex other than STRIP_INDEX makes the server send the avatar strip with this
		// reply.
		ScoreClient.lastIndex = 0;
		request(() -> view.keyPressed(view.getKeyCode(Canvas.FIRE)));
		assertEquals(0, ScoreClient.resultCode);
	}

	@Test
	public void registerGivesIdNameTagAndAvatars() throws Exception {
		register("ann", "a1");
		// The server numbers a new player one past the highest id, so the newest is lastKey.
		assertEquals(server.players.lastKey().intValue(), ScoreClient.recordIds[0]);
		assertEquals("ann", ScoreClient.playerName);
		assertEquals("a1", ScoreClient.playerTag);
		assertNotNull(ScoreClient.avatarImage);
		assertEquals(ScoreServer.FRAME_COUNT, ScoreClient.frameCount);
		assertEquals(ScoreServer.STRIP_INDEX, ScoreClient.lastIndex);
	}

	@Test
	public void theChosenAvatarIsSaved() throws Exception {
		register("bob", "b");
		GameView.screen = GameView.SCREEN_AVATARS;
		ScoreClient.selection = 1;
		// RIGHT moves the selection from 1 to 2 without a request, and FIRE then saves frame 2.
		view.keyPressed(view.getKeyCode(Canvas.RIGHT));
		request(() -> view.keyPressed(view.getKeyCode(Canvas.FIRE)));
		assertEquals(0, ScoreClient.responseStatus);
		assertEquals(2, ScoreClient.frames[0]);
		assertEquals(2, server.players.get(ScoreClient.recordIds[0]).frame);

		// Restore brings back the saved frame and the strip
		ScoreClient.frames[0] = 0;
		ScoreClient.avatarImage = null;
		command(6);
		assertEquals(2, ScoreClient.frames[0]);
		assertNotNull(ScoreClient.avatarImage);
	}

	@Test
	public void theScoreIsSavedAndLoaded() throws Exception {
		register("cy", "c");
		ScoreClient.scores[0] = 120;
		ScoreClient.points[0] = 30;
		ScoreClient.bonuses[0] = 4;
		command(4);
		ScoreClient.scores[0] = 0;
		ScoreClient.points[0] = 0;
		ScoreClient.bonuses[0] = 0;
		command(5);
		assertEquals(0, ScoreClient.responseStatus);
		assertEquals(120, ScoreClient.scores[0]);
		assertEquals(30, ScoreClient.points[0]);
		assertEquals(4, ScoreClient.bonuses[0]);
		assertTrue(ScoreClient.timestamps[0] > 0);
	}

	@Test
	public void ratingsListTheTopAndThePlayersOwnRank() throws Exception {
		// Eleven players scoring 10000 down to 9990, above every score the other tests save, so
		// dee ranks last.
		for(int i = 0; i < 11; i++) {
			ScoreServer.Player p = new ScoreServer.Player();
			p.id = 1000 + i;
			p.name = "P" + i;
			p.score = 10000 - i;
			server.players.put(p.id, p);
		}
		register("dee", "d");
		// Top: best first, ten rows from rank 1
		command(2);
		assertEquals(1, client.firstRecordNum);
		assertEquals(10, client.recordsCount);
		assertEquals("p0", ScoreClient.names[1]);
		assertEquals(10000, ScoreClient.scores[1]);
		assertEquals(9991, ScoreClient.scores[10]);
		// Own rank: the window holds the player's row, and the list scrolls to it
		command(3);
		// The server starts the window at the player's index less 5, clamped to size less 10: with
		// 20 players, index 19 gives min(14, 10) = 10, so it starts at rank 11 = 20 - 9 and the
		// player fills slot 10.
		int rank = server.players.size();
		assertEquals(rank - 9, client.firstRecordNum);
		assertEquals(ScoreClient.recordIds[0], ScoreClient.recordIds[10]);
		GameTest.paint();
		assertEquals(2, ScoreClient.scrollOffset);
		GameView.screen = GameView.SCREEN_PROFILE;
	}

	// A server on a free port that answers each request with the given bytes, or holds it open
	static ServerSocket fakeServer(final byte[] reply) throws Exception {
		final ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			try {
				while(true) {
					Socket s = socket.accept();
					// One read of up to 4096 bytes per connection; with a null reply the socket
					// stays open and the client waits.
					s.getInputStream().read(new byte[4096]);
					if(reply == null)
						continue;
					OutputStream out = s.getOutputStream();
					out.write(reply);
					s.close();
				}
			} catch(Exception err) {}
		}).start();
		serverAt(socket.getLocalPort());
		return socket;
	}

	@Test
	public void failedRequestsReportTheirCodes() throws Exception {
		// A server started and stopped leaves a port with nothing listening, so the connection
		// fails.
		ScoreServer down = new ScoreServer(0);
		down.stop();
		serverAt(down.port());
		command(4);
		assertEquals(110, ScoreClient.resultCode);

		ServerSocket socket = fakeServer("HTTP/1.0 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
		command(4);
		socket.close();
		assertEquals(110, ScoreClient.resultCode);

		// Code 0 and 20 bytes promised, 2 sent
		socket = fakeServer("HTTP/1.0 200 OK\r\n\r\n\0\0\0\0\0\0\0\u0014\0\0".getBytes("ISO-8859-1"));
		command(4);
		socket.close();
		assertEquals(140, ScoreClient.resultCode);

		// No answer: the view's loop ends the request once it is past the timeout
		socket = fakeServer(null);
		request(() -> {
			view.commandAction(view.commands[4], view);
			try {
				// Waits until the request has set its start time, so the 1 written next is not
				// replaced.
				GameTest.waitFor("start", () -> ScoreClient.requestStartTime != 0);
			} catch(InterruptedException err) {}
			// A start time of 1 is far past REQUEST_TIMEOUT, so the loop's next pass disconnects
			// the request.
			ScoreClient.requestStartTime = 1;
		});
		assertEquals(120, ScoreClient.resultCode);
		socket.close();
	}
}
