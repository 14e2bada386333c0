// A stand-in for the game's score server, not the real one: the real server is not rebuilt. It
// answers ScoreClient's requests on 127.0.0.1 from memory, each reply computed from the requests
// it has had. The avatar art is missing: the strip is a blank placeholder PNG.
// Start: java stubs/ScoreServer.java [port]   (8080 by default, as net.ini says)

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

	// The avatar strip goes with every reply to a client whose lastIndex is not STRIP_INDEX
	static final int STRIP_INDEX = 1;
	static final int AVATAR_WIDTH = 16;
	static final int AVATAR_HEIGHT = 16;
	static final int FRAME_COUNT = 12;
	// resultCode of a request that could not be read
	static final int UNREADABLE = 100;

	static class Player {
		int id, frame, score, points, bonuses;
		String name, tag;
		long timestamp;
	}

	final TreeMap<Integer, Player> players = new TreeMap<>();
	final byte[] strip;
	final HttpServer server;

	public static void main(String[] args) throws IOException {
		ScoreServer s = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Score server stand-in on http://127.0.0.1:" + s.port() + "/gameurl");
	}

	public ScoreServer(int port) throws IOException {
		BufferedImage image = new BufferedImage(AVATAR_WIDTH * FRAME_COUNT, AVATAR_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		strip = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		try {
			// Body: int length, the payload, one 0 byte
			DataInputStream body = new DataInputStream(exchange.getRequestBody());
			byte[] payload = new byte[body.readInt()];
			body.readFully(payload);
			byte[] answer = answer(new DataInputStream(new ByteArrayInputStream(payload)));
			out.writeInt(0);
			out.writeInt(answer.length);
			out.write(answer);
		} catch(IOException err) {
			reply.reset();
			out.writeInt(UNREADABLE);
		}
		exchange.sendResponseHeaders(200, reply.size());
		exchange.getResponseBody().write(reply.toByteArray());
		exchange.close();
	}

	byte[] answer(DataInputStream in) throws IOException {
		in.readInt();	// gameId
		int code = in.readInt();
		String name = code == 10 ? in.readUTF() : null;
		String tag = code == 10 ? in.readUTF() : null;
		Player player = code == 10 ? null : players.get(in.readInt());
		int[] values = new int[code == 20 ? 3 : code == 40 || code == 80 || code == 90 ? 1 : 0];
		for(int i = 0; i < values.length; i++)
			values[i] = in.readInt();
		if(code == 60)
			in.skipBytes(in.readInt());	// the client's timestamp
		in.readInt();	// seriesId
		in.readInt();	// avatarsId
		in.readInt();	// providerId
		in.readUTF();	// gameVersion
		int lastIndex = in.readInt();
		in.readInt();	// mode
		if(in.readByte() != 0)
			throw new IOException("No end of payload");

		if(code == 10) {
			player = new Player();
			player.id = players.isEmpty() ? 1 : players.lastKey() + 1;
			player.name = name;
			player.tag = tag;
			players.put(player.id, player);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Status: nonzero for an unknown player
		out.writeInt(player == null ? 1 : 0);
		if(code == 10)
			out.writeInt(player.id);
		if(code == 20 && player != null) {
			player.score = values[0];
			player.points = values[1];
			player.bonuses = values[2];
			player.timestamp = System.currentTimeMillis();
		}
		if(code == 40 && player != null)
			player.frame = values[0];
		if(code == 70) {
			out.writeInt(player == null ? 0 : player.score);
			out.writeInt(player == null ? 0 : player.points);
			out.writeInt(player == null ? 0 : player.bonuses);
			if(player != null) {
				out.writeInt(player.id);
				out.writeLong(player.timestamp);
			}
		}
		if(code == 80 || code == 90)
			writeRows(out, player, values[0], code == 90);

		boolean frame = player != null && (code == 40 || code == 60);
		out.writeBoolean(frame);
		if(frame)
			out.writeInt(player.frame);
		boolean avatar = code == 60 || lastIndex != STRIP_INDEX;
		out.writeBoolean(avatar);
		if(avatar) {
			out.writeInt(STRIP_INDEX);
			out.writeInt(AVATAR_WIDTH);
			out.writeInt(AVATAR_HEIGHT);
			out.writeInt(FRAME_COUNT);
			out.writeInt(strip.length);
			out.write(strip);
		}
		out.writeBoolean(code == 10);
		if(code == 10) {
			out.writeUTF(player.name);
			out.writeUTF(player.tag);
		}
		return bytes.toByteArray();
	}

	// Rows, best score first: from the top, or the window that holds the player's row
	void writeRows(DataOutputStream out, Player player, int count, boolean aroundPlayer) throws IOException {
		List<Player> ranked = new ArrayList<>(players.values());
		ranked.sort((a, b) -> b.score - a.score);
		int first = 0;
		if(aroundPlayer && player != null)
			first = Math.max(0, Math.min(ranked.indexOf(player) - count / 2, ranked.size() - count));
		int rows = Math.max(0, Math.min(count, ranked.size() - first));
		out.writeInt(first);
		out.writeInt(rows);
		for(Player p : ranked.subList(first, first + rows)) {
			out.writeInt(p.id);
			out.writeInt(p.frame);
			out.writeUTF(p.name);
			out.writeInt(p.score);
			out.writeInt(p.points);
			out.writeInt(p.bonuses);
		}
	}
}
