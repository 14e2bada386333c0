/*
 * Keeps the game's online profile, score and avatar state in shared static fields and exchanges it
 * with an HTTP server. sendRequest packs the current slot into a binary request, records the
 * request code in action and starts a thread whose run posts the bytes, reads the reply and hands
 * it to processResponse. That method fills the fields, then saves them with saveRecords and
 * rebuilds the avatar image and profile with loadRecords. The other methods draw the name and tag
 * text fields, the rating list and the avatar picker from the same fields, and turn numeric key
 * presses into letters by multi-tap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance carries one request at a time: requestData, responseData and action are
 * overwritten by each sendRequest, and the UI is expected to poll running and resultCode.
 */
public final class ScoreClient implements Runnable {

	// Server settings
	
	public static String serverUrl = "http://localhost:8080/gameurl";
	/**
	 * These server settings are replaced by loadSettings and are sent with every request.
	 */
	public static int gameId = 1;
	public static int seriesId = 1;
	public static int avatarsId = 1;
	public static int providerId = 1;
	public static String gameVersion = "1.0.0";
	
	// Server request codes

	static final int REQ_PROFILE_NEW		= 10;
	/**
	 * Request codes are sent after gameId and are kept in action, so processResponse knows how to
	 * parse the reply.
	 */
	static final int REQ_SCORES_SAVE		= 20;
	static final int REQ_AVATAR_SAVE	 	= 40;
	static final int REQ_AVATAR_RESTORE		= 60;
	static final int REQ_SCORES_LOAD 		= 70;
	static final int REQ_RATINGS_LOAD 		= 80;
	static final int REQ_RATINGS_CURSOR	 	= 90;

	/**
	 * Set by a ratings reply: firstRecordNum is the rank drawn beside list row 1, and recordsCount
	 * is the number of rows held in slots 1 to 10.
	 */
	public int firstRecordNum = 0;
	public int recordsCount = 0;
	
	// Network
	
	private HttpConnection connection = null;
	/**
	 * Code of the request in flight; processResponse branches on it, so it must not change until
	 * running is false again.
	 */
	public static int action = 0;
	/**
	 * 0 while a request succeeds; 110, 120 and 140 are set by run, disconnect and processResponse.
	 */
	public static int resultCode = 0;
	/**
	 * First int of every response body, read before the action-specific fields.
	 */
	public static int responseStatus = 0;
	
	/**
	 * Built by sendRequest and consumed by run; responseData holds the reply body that
	 * processResponse parses.
	 */
	private byte[] requestData = null;
	private byte[] responseData = null;
	/**
	 * Set true at the start of run and false when it ends or on disconnect.
	 */
	public boolean running = false;
	public static long requestStartTime = 0;
	
	// Scores

	public static final int RECORDS_TOTAL = 11;
	
	/**
	 * Slot 0 is the player's own record; a ratings reply fills slots 1 to 10 with list rows.
	 */
	public static String[] names = new String[RECORDS_TOTAL];
	/**
	 * Only slot 0 exists in these arrays, so profile requests and persistence only touch the
	 * player's own slot.
	 */
	public static String[] descriptions = new String[1];
	public static int[] recordIds = new int[RECORDS_TOTAL];
	public static int[] frames = new int[RECORDS_TOTAL];
	public static int[] scores = new int[RECORDS_TOTAL];
	public static int[] points = new int[RECORDS_TOTAL];
	public static int[] bonuses = new int[RECORDS_TOTAL];
	public static boolean[] locked = new boolean[1];
	public static boolean[] loaded = new boolean[1];
	public static long[] timestamps = new long[1];

	/**
	 * Slot used by sendRequest, processResponse and resetSlot; saved and restored with the
	 * profile.
	 */
	public static int currentIndex = 0;
	/**
	 * Sent with every request, updated from an avatar section of a reply, and persisted in the
	 * profile.
	 */
	public static int lastIndex = 0;
	
	public static byte[] avatarData = null;
	public static Image avatarImage = null;
	public static int avatarWidth = 0;
	public static int avatarHeight = 0;
	public static int frameCount = 0;
	
	/**
	 * Sent with each request and reset to 0 after each parsed reply.
	 */
	public static int mode = 0;

	/**
	 * Four ints saved with the profile; resetState sets them back to 0, 1, 2, 3.
	 */
	public static int[] order = new int[4];

	// Player name and tag
	
	public static String playerName = "";
	public static String playerTag = "";

	// Cursor settings
	
	public static boolean[] focused = {false, false};
	public static boolean[] editing = {false, false};
	public static boolean[] cursorShown = {false, false};
	public static int[] cursorPos = {0, 0};
	private static int[] lastCursorPos = {0, 0};

	// Edit text settings
	
	public static final int MAX_LEN = 8;
	
	// Active player name & tag fields

	public static StringBuffer[] texts = new StringBuffer[2];
	public static int fieldIndex = 0;
	static { texts[0] = new StringBuffer(); texts[1] = new StringBuffer(); }

	// MultiTapInput settings
	
	private char[][] multitapChars = {
		{'.', ',', '-', '?', '@', '1'},
		{'a', 'b', 'c', '2'},
		{'d', 'e', 'f', '3'},
		{'g', 'h', 'i', '4'},
		{'j', 'k', 'l', '5'},
		{'m', 'n', 'o', '6'},
		{'p', 'q', 'r', 's', '7'},
		{'t', 'u', 'v', '8'},
		{'w', 'x', 'y', 'z', '9'},
		{' ', '0'}
	};
	/**
	 * Milliseconds after which a repeated press of the same key starts a new character instead of
	 * cycling.
	 */
	public static long multitapTimeout = 2000;
	public long lastKeyTime = 0;
	private int lastKey = -1;
	private int cycleIndex = 0;
	private boolean keyChanged = false;
	/**
	 * Set from outside or by resetMultitap; update applies pendingMove to the cursor and
	 * pendingDelete as a deletion.
	 */
	public static boolean pendingCommit = false;
	public static int pendingMove = 0;
	public static boolean pendingDelete = false;
	public static boolean uppercase = false;
	public static int scrollOffset = 0;
	/**
	 * Index of the highlighted avatar frame; drawAvatarGrid keeps it between 1 and frameCount
	 * minus 1.
	 */
	public static int selection = 1;
	/**
	 * First frame drawn in the grid and the grid's column count, both computed during drawing and
	 * reused by moveSelection.
	 */
	private static int firstVisible = 1;
	private static int columns = 0;
	public static boolean ready = false;

	// Settings
	
	public static final void loadSettings() {
		
		// Reads net.ini first, then lets the application properties override the version and
		// provider code.
		String s = null;
		StringTable table = new StringTable("net.ini");

		serverUrl = table.get("server_url");
		gameId = table.getInt("game_id", 0);
		seriesId = table.getInt("series_id", 0);
		avatarsId = table.getInt("avatars_id", 0);
		providerId = table.getInt("provider_id", 0);
		gameVersion = table.get("midlet_version");

		if((s = LinesGame.instance.getAppProperty("MIDlet-Version")) != null && s != "")
			gameVersion = s;

		// The provider code from the table is replaced by 1, and only a parsable Provider-Code
		// property changes it again.
		providerId = 1;
		if((s = LinesGame.instance.getAppProperty("Provider-Code")) != null && s != "")
			try { providerId = Integer.parseInt(s); } catch(Exception err) {}

		System.gc();
	}

	
	// Thread implementation
	
	public final void run() {
		// Resets the flags before connecting so a poller never sees the previous request's result.
		running = true;
		requestStartTime=System.currentTimeMillis();
		resultCode = 0;
		responseStatus = 0;
		
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;
		try {
			// Request body on the wire: an int length, the request bytes and a single zero byte.
			connection = (HttpConnection)Connector.open(serverUrl);
			connection.setRequestMethod(HttpConnection.POST);
			dataOut = new DataOutputStream(connection.openOutputStream());
			dataOut.writeInt(requestData.length);
			dataOut.write(requestData);
			dataOut.write("\0".getBytes());
			dataOut.flush();
			// Reply layout: int result code, int body size, then that many body bytes.
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpConnection.HTTP_OK) {
				resultCode = 110;
			} else {
				dataIn = connection.openDataInputStream();
				resultCode = dataIn.readInt();
			}
			// A non-OK HTTP status has already set 110 here, so the body is read only when the
			// server reported 0.
			if(resultCode == 0) {
				int size = dataIn.readInt();
				if(size < 0)
					throw new IOException("Invalid response size");
				responseData = null;
				System.gc();
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int remaining = size;
				int num = 0;
				// Reads in 1024-byte chunks until size bytes arrive or the stream ends; an early
				// end leaves a shorter body, which processResponse will fail to parse and mark
				// 140.
				while(remaining > 0
						&& (num = dataIn.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
					byteOut.write(buffer, 0, num);
					remaining -= num;
				}
				responseData = byteOut.toByteArray();
				byteOut.close();
				
				// Parsing runs on this network thread, so the shared static fields change while
				// running is still true.
				processResponse();
			}
		} catch(Exception err) {
			// Error
			System.out.println("Connection error");
			
			// A failure keeps any code already set and otherwise reports 110.
			if(resultCode == 0)
				resultCode = 110;
		} finally {
			try {
				if(dataIn != null)
					dataIn.close();
			} catch(Exception err) {}
			
			try {
				if(dataOut != null)
					dataOut.close();
			} catch(Exception err) {}

			// The connection is closed even after an error; a failed close only sets 110 when
			// nothing else was reported.
			try {
				connection.close();
			} catch(Exception err) {
				if(resultCode == 0)
					resultCode = 110;
			}
		}
		
		running = false;
	}
		
	// Sending and receiving requests
	
	public final void sendRequest(int code) {
		// The request is built completely in memory before the thread starts, so a build error
		// never reaches the network.
		DataOutputStream dataOut = null;
		ByteArrayOutputStream byteOut = null;

		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		try {
			
			// Every request starts with gameId and the code and ends with the shared trailer; only
			// the middle depends on the code.
			dataOut.writeInt(gameId);
			dataOut.writeInt(code);

			switch(code) {
				case REQ_AVATAR_RESTORE:
					// The restore request carries the slot's record id and the stored timestamp as
					// a length-prefixed 8-byte block.
					dataOut.writeInt(recordIds[currentIndex]);
					byte[] tsData = encodeTimestamp();
					dataOut.writeInt(tsData.length);
					dataOut.write(tsData);
					break;					
					
				case REQ_RATINGS_LOAD:										// PlayerScore
					dataOut.writeInt(recordIds[currentIndex]);
					// Both ratings requests ask for 10 rows, which matches the 10 list slots after
					// slot 0.
					dataOut.writeInt(10);
					break;
					
				case REQ_RATINGS_CURSOR:
					dataOut.writeInt(recordIds[currentIndex]);
					dataOut.writeInt(10);
					break;
					
				case REQ_PROFILE_NEW:										// PlayerProfile
					// The record id is cleared before a new profile is requested; the reply
					// supplies the new id.
					recordIds[currentIndex] = 0;
					dataOut.writeUTF(names[currentIndex]);
					dataOut.writeUTF(descriptions[currentIndex]);
					break;
					
				case REQ_AVATAR_SAVE: 										// Avatar	
					dataOut.writeInt(recordIds[currentIndex]);
					dataOut.writeInt(frames[currentIndex]);
					break;
					
				case REQ_SCORES_SAVE: 										// Score
					dataOut.writeInt(recordIds[currentIndex]);
					dataOut.writeInt(scores[currentIndex]);
					dataOut.writeInt(points[currentIndex]);
					dataOut.writeInt(bonuses[currentIndex]);
					break;
					
				case REQ_SCORES_LOAD: 										// Score
					dataOut.writeInt(recordIds[currentIndex]);
					break;
					
				default:
					break;
			}
			
			// Common trailer: series, avatars and provider ids, version string, lastIndex, mode
			// and a zero byte.
			dataOut.writeInt(seriesId);
			dataOut.writeInt(avatarsId);
			dataOut.writeInt(providerId);
			dataOut.writeUTF(gameVersion);
			dataOut.writeInt(lastIndex);
			dataOut.writeInt(mode);
			dataOut.write("\0".getBytes());
			
			requestData = null;
			System.gc();
			requestData = byteOut.toByteArray();
			
			dataOut.close();
			dataOut = null;
			byteOut.close();
			byteOut = null;
			
		} catch(Exception err) {
			// A request that cannot be built is not sent: the last request's data would go instead
			System.out.println("Error building request " + err.getMessage());
			resultCode = 110;
			return;
		}
		
		// action is set just before the thread starts so processResponse sees the code of this
		// request.
		action = code;
		new Thread(this).start();
	}
		
	/**
	 * Body layout: int status, the action-specific fields, then three optional sections each
	 * preceded by a boolean.
	 */
	private void processResponse() {
		if(responseData == null) {
			System.out.println("Response is \"null\"");
			return;
		}

		ByteArrayInputStream byteIn = new ByteArrayInputStream(responseData);
		DataInputStream dataIn = new DataInputStream(byteIn);
		
		try {
			
			// Stays 0 unless the player's own record id appears in the returned rows.
			int bestIndex = 0;
			responseStatus = dataIn.readInt();
			switch(action) {
				case REQ_AVATAR_RESTORE:
					break;
					
				case REQ_SCORES_SAVE: 										// Score
					loaded[currentIndex] = true;
					break;	
					
				case REQ_PROFILE_NEW:										// PlayerProfile
					recordIds[currentIndex] = dataIn.readInt();
					break;
					
				case REQ_RATINGS_CURSOR:									// PlayerScore
				case REQ_RATINGS_LOAD:
					// The list counter starts one above the value read, so 0 is drawn as rank 1.
					firstRecordNum = dataIn.readInt();							// Getting index of 1st record in list
					firstRecordNum++;
					System.out.println("firstRecordNum = " + firstRecordNum);
					recordsCount = dataIn.readInt();							// Getting quantity of records in response
					System.out.println("ratingsRecordsCount = " + recordsCount);
					// Capped at 10 because only slots 1 to 10 exist; any further rows stay unread,
					// and the sections after them are then read from the wrong bytes.
					if(recordsCount > 10) recordsCount = 10;						// Cut unsignificant records
					for(int i = 1; i < 1 + recordsCount; i++) {
						recordIds[i] = dataIn.readInt();
						frames[i] = dataIn.readInt();
						names[i] = dataIn.readUTF().toLowerCase();
						scores[i] = dataIn.readInt();
						points[i] = dataIn.readInt();
						bonuses[i] = dataIn.readInt();
						// Row i sits in slot i, so a match in slot 4 gives scroll offset 3, which
						// puts the player's row first.
						if(recordIds[i] == recordIds[0]) bestIndex = i - 1;		// Finding index of player's record
					}
					scrollOffset = 0;
					break;

				case REQ_AVATAR_SAVE: 										// Avatar
					break;
					
				case REQ_SCORES_LOAD: 										// Score
					scores[currentIndex] = dataIn.readInt();
					points[currentIndex] = dataIn.readInt();
					bonuses[currentIndex] = dataIn.readInt();
					loaded[currentIndex] = true;
					if(responseStatus == 0) {
						dataIn.readInt();
						timestamps[currentIndex] = dataIn.readLong();
					}
					break;
					
				default:
					System.out.println("Unknown action code on processing response: " + action);
					break;
			}
			// Only the cursor request scrolls to the player's row; the plain ratings load stays at
			// the top.
			if(action == REQ_RATINGS_CURSOR)
				scrollOffset = bestIndex;

			if(dataIn.readBoolean()) {									// Frame index
				frames[currentIndex] = dataIn.readInt();
			}
			
			// Avatar section: lastIndex, frame size, frame count and a length-prefixed image,
			// stored at once in the avatars record.
			if(dataIn.readBoolean()) {									// Avatar
				lastIndex = dataIn.readInt();
				avatarWidth = dataIn.readInt();
				avatarHeight = dataIn.readInt();
				frameCount = dataIn.readInt();
				
				int length = dataIn.readInt();
				// A negative length or one larger than the bytes left raises IOException, which is
				// caught below and sets 140.
				if(length < 0 || length > dataIn.available())
					throw new IOException("Invalid avatar length");
				avatarData = null;
				System.gc();
				avatarData = new byte[length];
				for(int i = 0; i < length; i++) {
					avatarData[i] = (byte)dataIn.read();
				}
				// Also writes the profile and clears avatarData, so the image has to be built
				// again from the store.
				saveRecords(true);
			}
			
			if(dataIn.readBoolean()) {									// Names
				playerName = dataIn.readUTF();
				playerTag = dataIn.readUTF();
			}
			// The profile is saved and then reloaded; loadRecords(true) rebuilds avatarImage and
			// afterwards reads the profile again.
			mode = 0;
			saveRecords(false);
			loadRecords(true);
			
		} catch(Exception err) {
			System.out.println("Error processing response " + err.getMessage());
			resultCode = 140;
		}
	}

	/**
	 * Closes the connection from the calling thread; 120 marks the end unless the close itself
	 * failed with 110.
	 */
	public final void disconnect() {
		try {
			connection.close();
		} catch(Exception err) {
			resultCode = 110;
		}
		if(resultCode != 110)
			resultCode = 120;
		
		running = false;
		System.gc();
	}
	
	// -----------------------------------
		
	public static final void resetState() {
		
		// Clears avatar, names and order, then resets slot 0 through resetSlot, which reads
		// currentIndex.
		lastIndex = 0;
		avatarData = null;
		avatarImage = null;
		mode = 0;
		for(int i = 0; i < 4; i++) order[i] = i;
		playerName = "";
		playerTag = "";
		for(int i = 0; i < 1; i++) {
			currentIndex = i;
			resetSlot();
		}
		locked[0] = false;
		currentIndex = 0;
	}
	
	/**
	 * Clears the slot at currentIndex; every slot except 0 comes back locked.
	 */
	public static final void resetSlot() {
		
		names[currentIndex] = "";
		descriptions[currentIndex] = "";
		recordIds[currentIndex] = 0;
		frames[currentIndex] = 0;
		scores[currentIndex] = 0;
		points[currentIndex] = 0;
		bonuses[currentIndex] = 0;
		locked[currentIndex] = currentIndex != 0;
		loaded[currentIndex] = false;
		timestamps[currentIndex] = 0;
	}
	
	/**
	 * Both stores keep their data in record 1; a missing store or record ends in the catch and a
	 * false result.
	 */
	public static final boolean loadRecords(boolean avatar) {
		
		RecordStore rs = null;
		ByteArrayInputStream byteIn = null;
		DataInputStream dataIn = null;
		byte[] data = null;
		boolean result = true;
		try {
			// The false flag means a missing store is not created here.
			rs = RecordStore.openRecordStore((avatar ? "avatars" : "profiles"), false);
			data = rs.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			if(avatar) {
				avatarWidth = dataIn.readInt();
				avatarHeight = dataIn.readInt();
				frameCount = dataIn.readInt();

				int length = dataIn.readInt();
				if(length < 0 || length > dataIn.available())
					throw new IOException("Invalid avatar length");
				avatarData = null;
				avatarImage = null;
				System.gc();
				avatarData = new byte[length];
				for(int i = 0; i < length; i++) {
					avatarData[i] = (byte)dataIn.read();
				}
				avatarImage = Image.createImage(avatarData, 0, length);
				avatarData = null;
			
			} else {
				
				// The read order must match saveRecords field for field, including the game state
				// read last.
				currentIndex = dataIn.readInt();
				lastIndex = dataIn.readInt();
				mode = dataIn.readInt();
				
				playerName = dataIn.readUTF();
				playerTag = dataIn.readUTF();
				
				for(int i = 0; i < 4; i++) {
					order[i] = dataIn.readInt();
				}
				for(int i = 0; i < 1; i++) {
					names[i] = dataIn.readUTF();
					descriptions[i] = dataIn.readUTF();
					recordIds[i] = dataIn.readInt();
					frames[i] = dataIn.readInt();
					scores[i] = dataIn.readInt();
					points[i] = dataIn.readInt();
					bonuses[i] = dataIn.readInt();
					locked[i] = dataIn.readBoolean();
					loaded[i] = dataIn.readBoolean();
					// The game reads its own saved state from the same stream, directly after the
					// slot fields.
					LinesGame.instance.readState(dataIn);
				}
			}
		} catch(Exception err) {
			System.out.println((avatar ? "Error loading avatars: " : "Error loading scores: ") + err.getMessage());
			result = false;
		} finally {
			try {
				if(rs != null)
					rs.closeRecordStore();
			} catch(Exception err) {}
			try {
				if(dataIn != null)
					dataIn.close();
			} catch(Exception err) {}
			try {
				if(byteIn != null)
					byteIn.close();
			} catch(Exception err) {}
			System.gc();
		}
		// An avatar load always goes on to the profile load and returns only its result, so a
		// failed avatar load does not show in the return value.
		if(avatar)
			return loadRecords(false);
		else
			return result;
	}
	
	/**
	 * Serialises either the avatar or the profile into one byte array and stores it as record 1.
	 */
	public static final void saveRecords(boolean avatar) {
		
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		RecordStore rs = null;
		byte[] data = null;
		try {
			if(avatar) {
				dataOut.writeInt(avatarWidth);
				dataOut.writeInt(avatarHeight);
				dataOut.writeInt(frameCount);
				dataOut.writeInt(avatarData.length);
				dataOut.write(avatarData);
			} else {
				// Profile layout: currentIndex, lastIndex, mode, name, tag, four order ints, the
				// slot fields, then the game state.
				dataOut.writeInt(currentIndex);
				dataOut.writeInt(lastIndex);
				dataOut.writeInt(mode);
				
				dataOut.writeUTF(playerName);
				dataOut.writeUTF(playerTag);
				
				for(int i = 0; i < 4; i++) {
					dataOut.writeInt(order[i]);
				}
				for(int i = 0; i < 1; i++) {
					dataOut.writeUTF(names[i]);
					dataOut.writeUTF(descriptions[i]);
					dataOut.writeInt(recordIds[i]);
					dataOut.writeInt(frames[i]);
					dataOut.writeInt(scores[i]);
					dataOut.writeInt(points[i]);
					dataOut.writeInt(bonuses[i]);
					dataOut.writeBoolean(locked[i]);
					dataOut.writeBoolean(loaded[i]);
					LinesGame.instance.writeState(dataOut);
				}
			}
			data = byteOut.toByteArray();
			rs = RecordStore.openRecordStore((avatar ? "avatars" : "profiles"), true);
			try {
				// setRecord fails when record 1 does not exist; the first addRecord in an empty
				// store gets id 1.
				rs.setRecord(1, data, 0, data.length);
			} catch(Exception err) {
				// A failed add goes on to the error report below
				rs.addRecord(data, 0, data.length);
			}
		} catch(Exception err) {
			System.out.println((avatar ? "Error saving avatars: " : "Error saving scores: ") + err.getMessage());
		} finally {
			try {
				if(rs != null)
					rs.closeRecordStore();
			} catch(Exception err) {}
			try {
				dataOut.close();
			} catch(Exception err) {}
			try {
				byteOut.close();
			} catch(Exception err) {}
			System.gc();
		}
		// After an avatar save the profile is saved too and avatarData is dropped, leaving
		// avatarImage as the only copy in memory.
		if(avatar) {
			saveRecords(false);
			avatarData = null;
			System.gc();
		}
	}
	
	// Helper methods 
	
	public static final byte[] encodeTimestamp() {
		
		// Returns the slot's timestamp as 8 big-endian bytes, or null if writing fails.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] output = null;
		try {
			dataOut.writeLong(timestamps[currentIndex]);
			output = byteOut.toByteArray();
		} catch(Exception err) {
		} finally {
			try {
				dataOut.close();
			} catch(Exception err) {}
			try {
				byteOut.close();
			} catch(Exception err) {}
		}
		return output;
	}
	
	public static final void drawTextField(Graphics g, int x, int y, int w, int h) {
		
		// Any cursor move cancels the highlight, so the character being cycled is committed.
		if(cursorPos[fieldIndex] != lastCursorPos[fieldIndex]) {
			lastCursorPos[fieldIndex] = cursorPos[fieldIndex];
			cursorShown[fieldIndex] = false;
		}

		g.setClip(0, 0, 176, 220);
		
		if(focused[fieldIndex]) {
			g.setColor(0xA01C10);
		} else {
			g.setColor(0x000000);
		}
		g.fillRect(x, y, w, h);
		g.setColor(0xC86428);
		g.drawRect(x, y, w, h);
		
		if(texts[fieldIndex] == null)
			return;
		String text = texts[fieldIndex].toString();
		int textWidth = 0;
		if(text == null || text.length() == 0) {
			cursorShown[fieldIndex] = false;
		} else {
			textWidth = FontRenderer.measureAll(FontRenderer.toBytes(text));
			if(cursorPos[fieldIndex] < 0) cursorPos[fieldIndex] = 0;
			if(cursorPos[fieldIndex] > text.length()) cursorPos[fieldIndex] = text.length();
		}

		// Font height is 9 pixels
		int xPos = x + 2;
		// Centres the 9-pixel font: a field 15 high gives (15 - 9) >> 1 = 3 pixels from the top.
		int yPos = y + (h - 9 >> 1);
		int cursorX = xPos;
		// The cursor x is the pixel width of the text before the cursor, added to the left margin.
		if(cursorPos[fieldIndex] != 0 && textWidth != 0)
			cursorX += FontRenderer.measureAll(FontRenderer.toBytes(text.substring(0, cursorPos[fieldIndex])));

		// While a multi-tap character is pending, a white block covers the character before the
		// cursor; otherwise a thin line shows the insertion point.
		if(cursorShown[fieldIndex] && editing[fieldIndex]) {
			int cursorWidth = 0;
			if(cursorPos[fieldIndex] != 0)
				cursorWidth = FontRenderer.measureAll(FontRenderer.toBytes((text.charAt(cursorPos[fieldIndex] - 1)) + ""));
			g.setColor(0xFFFFFF);
			g.fillRect(cursorX - cursorWidth, yPos, cursorWidth, 9);
		} else if(!focused[fieldIndex] && editing[fieldIndex]) {
			g.setColor(0xFFFFFF);
			g.drawLine(cursorX, yPos, cursorX, yPos + 9);
		}

		if(text != null || text.length() != 0) {
			FontRenderer.draw(g, FontRenderer.toBytes(text), xPos, yPos, -1);
		}
	}
	
	/**
	 * With cursorShown set, a new character replaces the one before the cursor, which is how
	 * cycling on one key works; otherwise it is inserted and the cursor moves past it.
	 */
	private void insertChar(char inputChar) {
		
		editing[fieldIndex] = true;
		focused[fieldIndex] = false;
		
		if(cursorPos[fieldIndex] < 0) cursorPos[fieldIndex] = 0;
		if(cursorPos[fieldIndex] > texts[fieldIndex].length())
			cursorPos[fieldIndex] = texts[fieldIndex].length();

		if(cursorShown[fieldIndex]) {
			if(cursorPos[fieldIndex] == 0) cursorPos[fieldIndex] = 1;
			texts[fieldIndex].setCharAt(cursorPos[fieldIndex] - 1, inputChar);
		} else {
			// A full field of MAX_LEN characters ignores new insertions but still allows
			// replacement.
			if(texts[fieldIndex].length() >= MAX_LEN) return;
			if(texts[fieldIndex].length() == 0) {
				texts[fieldIndex].append(inputChar);
			} else {
				texts[fieldIndex].insert(cursorPos[fieldIndex], inputChar);
			}
			cursorPos[fieldIndex]++;
			lastCursorPos[fieldIndex] = cursorPos[fieldIndex];
		}
		
		cursorShown[fieldIndex] = true;
	}
	
	private void deleteChar() {
		
		editing[fieldIndex] = true;
		focused[fieldIndex] = false;
		cursorShown[fieldIndex] = false;
		// At the left edge nothing is deleted.
		if(cursorPos[fieldIndex] <= 0) {
			cursorPos[fieldIndex] = 0;
			return;
		}
		if(cursorPos[fieldIndex] > texts[fieldIndex].length())
			cursorPos[fieldIndex] = texts[fieldIndex].length();
		
		// Removes the character before the cursor and moves the cursor back over it.
		if(texts[fieldIndex] != null && texts[fieldIndex].length() != 0) {
			texts[fieldIndex].deleteCharAt(cursorPos[fieldIndex] - 1);
			cursorPos[fieldIndex]--;
		}
		
		resetMultitap();
	}

	// Multi-Tap input method implementation
	
	public final char nextChar(int keyCode) {
		
		// Key code 1 selects row 0 of multitapChars and key code 10 selects row 9.
		keyCode -= 1;
		// A new key starts at the first character of its row and sets keyChanged, which the next
		// needsCommit consumes.
		if(lastKey != keyCode) {
			cycleIndex = 0;
			keyChanged = true;
		} else if(needsCommit()) {
			// The same key after a timeout or pending edit starts over at the row's first
			// character.
			resetMultitap();
		} else {
			// The same key within the timeout cycles, wrapping after the last entry: row 2 gives
			// d, e, f, 3, then d again.
			cycleIndex++;
			if(cycleIndex >= multitapChars[keyCode].length)
				cycleIndex = 0;
		}
		lastKey = keyCode;
		lastKeyTime = System.currentTimeMillis();
		if(uppercase) {
			return String.valueOf(multitapChars[keyCode][cycleIndex]).toUpperCase().charAt(0);
		} else
			return multitapChars[keyCode][cycleIndex];
	}
	private boolean needsCommit() {
		
		// Returns true and resets cycling after a key change, a pause over multitapTimeout, or a
		// pending move or delete.
		boolean commit = keyChanged
			|| (System.currentTimeMillis() - lastKeyTime) > multitapTimeout
			|| pendingMove != 0 || pendingDelete;
		if(commit)
			resetMultitap();
		return commit;		
	}
	private void resetMultitap() {
		
		// lastKey is cleared only after an edit, so the next press of the same key counts as a new
		// key.
		if(pendingMove != 0 || pendingDelete) lastKey = -1;
		cycleIndex = 0;
		keyChanged = false;
		pendingMove = 0;
		pendingDelete = false;
		pendingCommit = true;
	}
	
	// Text input update
	
	public final void update() {

		// Order matters: move, delete, commit check, then insert. For key 3 pressed twice quickly,
		// the first update commits and inserts d, and the second replaces d with e because
		// cursorShown is still set.
		cursorPos[fieldIndex] += pendingMove;
		
		if(pendingDelete) {
			deleteChar();
			pendingDelete = false;
		}
		// A commit clears the highlight, so the next character is inserted instead of replacing
		// the last one.
		if(needsCommit())
			cursorShown[fieldIndex] = false;
		
		if(GameView.lastChar != 0) {
			insertChar(GameView.lastChar);
			GameView.lastChar = 0;
		}
	}

	// Scroller implementation
	
	public final void drawScoreList(Graphics g, int x, int y, int w, int h) {
		
		// Draws ratings rows from slots 1 to 10 starting at scrollOffset, with a number, avatar
		// frame, name and score, then a scrollbar to the right.
		g.setClip(0, 0, 176, 220);

		int yPos = y + 1;
		int yOffset = yPos + (avatarHeight - 9 >> 1);
		int xNum, xOffset;
		
		// Row height is the avatar height plus 5; with height 16 and h 100, step is 21 and four
		// rows fit.
		int step = avatarHeight + 5;
		int visibleRows = h/step;
		
		// Keeps the last page full: 10 records with 4 visible rows clamp an offset of 8 to 6.
		if(scrollOffset + visibleRows > recordsCount)
			scrollOffset = recordsCount - visibleRows;
		if(scrollOffset < 0) 
			scrollOffset = 0;

		// The number column is as wide as the longest rank: 95 plus 10 is 105, three digit widths.
		int indent = (firstRecordNum + recordsCount + "").length() *
			FontRenderer.measureAll(FontRenderer.toBytes("0"));
		
		int counter = firstRecordNum + scrollOffset;
		int i = 1 + scrollOffset;
		int rowsShown = 0;
		while(i < 1 + recordsCount && yPos + step < y + h) {
			xNum = x + 1 + indent - FontRenderer.measureAll(FontRenderer.toBytes(counter + "."));
			xOffset = x + 1 + indent + 2;
			int xName = xOffset + avatarWidth + 2;
			int xScore = x + w - FontRenderer.measureAll(FontRenderer.toBytes("" + scores[i])) - 1;
			g.setClip(0, 0, 176, 220);
			FontRenderer.draw(g, FontRenderer.toBytes(counter + "."), xNum, yOffset, -1);
			g.setClip(xOffset, yPos, avatarWidth, avatarHeight);
			if(frames[i] >= frameCount) frames[i] = 0;
			// The avatar image holds frames side by side; shifting it left by frame times width
			// under the clip shows one frame.
			g.drawImage(avatarImage, xOffset - avatarWidth*frames[i], yPos, 0);
			g.setClip(0, 0, 176, 220);
			FontRenderer.draw(g, FontRenderer.toBytes(names[i]), xName, yOffset, -1);
			FontRenderer.draw(g, FontRenderer.toBytes("" + scores[i]), xScore, yOffset, -1);

			yPos += step;
			yOffset = yPos + (avatarHeight - 9 >> 1);
			
			counter++;
			i++;
			rowsShown++;
		}
		// Drawing scrollbar
		g.setColor(0xC86428);
		g.drawRect(x + w + 3, y, 2, h);
		
		g.setColor(0xF3FE00);
		// Thumb length is proportional to the rows shown: h 50, 10 records and 4 rows give 48 * 4
		// / 10 = 19 pixels.
		int sizeScroller = recordsCount == 0 ? h - 2 : (h - 2)*rowsShown/recordsCount;
		// With offset 3 in that case the thumb starts at y + 1 + (48 - 19) * 3 / 6 = y + 15.
		int yScroller = (recordsCount - rowsShown) <= 0
			? y + 1 : y + 1 + (h - 2 - sizeScroller)*scrollOffset/(recordsCount - rowsShown);
		g.drawLine(x + w + 4, yScroller, x + w + 4, yScroller + sizeScroller);
	}
	
	/**
	 * Only moves the offset; drawScoreList clamps it on the next draw.
	 */
	public final void scrollList(int keyStates) {
		
		if((keyStates & 4) != 0) scrollOffset--;			// up
		else if((keyStates & 8) != 0) scrollOffset++;		// down
	}
	
	// Avatar grid implementation
	
	public final void drawAvatarGrid(Graphics g, int x, int y, int w, int h) {
		
		// Frame 0 is never offered for selection, so the first selectable frame is 1.
		if(selection < 1) selection = 1;
		else if(selection >= frameCount) selection = frameCount - 1;
		
		// With w 100 and frames 16 wide, columns is 96 / 19 = 5.
		columns = (w - 4) / (avatarWidth + 3);
		
		// Spreads spare width between columns: 100 - 36 - 3 * 16 = 16, divided by 4 gives 4, plus
		// 16 gives a step of 20, so frames start at x + 2, 22, 42, 62 and 82.
		int spaceX = w - ((2 + avatarWidth) << 1) - (columns - 2) * avatarWidth;
		if(columns > 2)
			spaceX /= (columns - 1);
		spaceX += avatarWidth;
		
		int rows = (h - 4) / (avatarHeight + 3);
		
		int spaceY = h - ((2 + avatarHeight) << 1) - (rows - 2) * avatarHeight;
		if(rows > 2)
			spaceY /= (rows - 1);
		spaceY += avatarHeight;
		
		int xPos = x + 2;
		int yPos = y + 2;
		
		// Paging: a selection past the visible page starts the page at it, and one before the page
		// moves back a whole page, never below frame 1.
		if(selection >= firstVisible + columns * rows) {
			firstVisible = selection;
		} else if(selection < firstVisible) {
			firstVisible -= columns * rows;
			if(firstVisible < 1) firstVisible = 1;
		}
		
		int i = firstVisible;
		// Stops at the last frame or when the next row would not fit inside the area.
		while((yPos <= (y + h - avatarHeight - 2)) && i < frameCount) {
			if(selection == i) {
				g.setClip(0, 0, 176, 220);
				g.setColor(0xC86428);
				g.drawRect((xPos - 1), (yPos - 1), (avatarWidth + 2), (avatarHeight + 2));
			}
			g.setClip(0, 0, 176, 220);
			g.clipRect(xPos, yPos, avatarWidth, avatarHeight);
			g.drawImage(avatarImage, xPos - avatarWidth*i, yPos, 0);
			
			// Moves right by the column step and wraps to a new row once the next frame would pass
			// the right margin.
			xPos += spaceX;
			if(xPos > (x + w - 2 - avatarWidth)) {
				xPos = x + 2;
				yPos += spaceY;
			}
			i++;
		}
	}
	
	/**
	 * Up and down move by columns from the last drawAvatarGrid call; drawAvatarGrid clamps the
	 * result when it draws next.
	 */
	public final void moveSelection(int keyStates) {

		if((keyStates & 4) != 0) selection -= columns;			// up
		else if((keyStates & 8) != 0) selection += columns;		// down
		else if((keyStates & 1) != 0) selection -= 1;			// left
		else if((keyStates & 2) != 0) selection += 1;			// right
	}
}
