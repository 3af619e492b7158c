import javax.microedition.lcdui.Graphics;

/**
 * The map of one stage, loaded from /map<stage>.bin: header (width, height in cells), cells (u16
 * each, row-major), points (id byte, x, y in cells) and objects (code, x, y). Mission triggers
 * and actors are registered statically on the map that was current at placeAll.
 */
public final class InputEvent {

	private static GameSprite[] missionTriggers;
	private static Actor[] missionActors;
	private static InputEvent missionMap;
	public int stage;
	public int widthTiles;
	public int heightTiles;
	public int pickupsLeft;
	private byte[] cells;
	private byte[] points;
	private GameSprite[] objects;

	public static InputEvent create(int stage) {
		byte[][] records = Game.decodeRecords(Game.openResource("/map" + stage + ".bin"));
		InputEvent map = new InputEvent();
		map.stage = stage;
		map.widthTiles = u16(records[0], 0);
		map.heightTiles = u16(records[0], 2);
		map.cells = records[1];
		map.points = records[2];
		// Each object is three u16 values, 6 bytes; trailing bytes short of a record are ignored.
		map.objects = new GameSprite[records[3].length / 6];
		for (int i = 0; i < map.objects.length; i++) {
			map.objects[i] = GameSprite.create(u16(records[3], i * 6), u16(records[3], i * 6 + 2), u16(records[3], i * 6 + 4));
		}
		return map;
	}

	private static int u16(byte[] b, int i) {
		// Big-endian, unsigned.
		return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
	}

	// Coordinates past the edges read the nearest edge cell.
	public int cellAt(int x, int y) {
		x = x < 0 ? 0 : x >= widthTiles ? widthTiles - 1 : x;
		y = y < 0 ? 0 : y >= heightTiles ? heightTiles - 1 : y;
		// Cells are 2 bytes each, row by row.
		return u16(cells, (y * widthTiles + x) * 2);
	}

	// Cell coordinate of point id (offset 1 = column, 3 = row), or -1 if the map lacks it.
	private int coord(byte id, int offset) {
		// Point records are 5 bytes; the first record with the id wins.
		for (int i = 0; i < points.length; i += 5) {
			if (points[i] == id) {
				return u16(points, i + offset);
			}
		}
		return -1;
	}

	public int getColumn(byte id) {
		return coord(id, 1);
	}

	public int getRow(byte id) {
		return coord(id, 3);
	}

	public int pointX(byte id) {
		int c = coord(id, 1);
		// The centre of the cell in world units. Cell 3 gives (3 << 14) + 8192 = 57344.
		return c < 0 ? -1 : (c << 14) + 8192;
	}

	public int pointY(byte id) {
		int c = coord(id, 3);
		return c < 0 ? -1 : (c << 14) + 8192;
	}

	public void placeHero(byte entry) {
		placeActor(Game.hero, entry, Game.hero.getAngle());
	}

	public void placeActor(Actor a, byte point, int angle) {
		// A point the map lacks places the actor at (-1, -1).
		a.placeAt(angle, pointX(point), pointY(point));
	}

	public void placeAll(GameSprite[] triggers, Actor[] actors) {
		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i] != null) {
				triggers[i].placeOnTile(this);
			}
		}
		missionTriggers = triggers;
		missionActors = actors;
		missionMap = this;
	}

	public void unregister() {
		missionMap = null;
	}

	// The registration counts only while its mission is the active one: a new game or a continued
	// one replaces MissionState.active without clearing the map.
	private boolean registered() {
		return this == missionMap && MissionState.active != null && MissionState.active.actors == missionActors;
	}

	private Actor[] actors() {
		// An unregistered map moves and draws only the hero.
		return registered() ? missionActors : new Actor[] { Game.hero };
	}

	/**
	 * Map objects and mission triggers with the state-0 ones first (findTarget stops at the first
	 * state 0 from the end), then the shapes of actors a, if given.
	 */
	private GameSprite[] collect(Actor[] a) {
		GameSprite[] t = registered() ? missionTriggers : new GameSprite[0];
		int count = objects.length + t.length;
		GameSprite[] all = new GameSprite[count + (a == null ? 0 : a.length)];
		int n = 0;
		// Pass 0 takes the state-0 sprites and pass 1 takes the rest, keeping each group's order.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < count; i++) {
				GameSprite s = i < objects.length ? objects[i] : t[i - objects.length];
				if (s != null && (s.state == 0) == (pass == 0)) {
					all[n++] = s;
				}
			}
		}
		for (int i = 0; a != null && i < a.length; i++) {
			all[n++] = a[i].shape;
		}
		GameSprite[] result = new GameSprite[n];
		System.arraycopy(all, 0, result, 0, n);
		return result;
	}

	/**
	 * One tick: each actor steps once. A state-3 sprite the hero touched is a pickup (category 5)
	 * that is collected, or a unit that is marked done. Scripts may replace the registration
	 * during the loop, so the loop keeps its own arrays.
	 */
	public void update(int elapsed) {
		Actor[] a = actors();
		GameSprite[] all = collect(a);
		// a and all are local, so a registration replaced by a script takes effect on the next
		// tick.
		for (int i = 0; i < a.length; i++) {
			a[i].update(elapsed, all);
			GameSprite t = a[i].shape.target;
			if (a[i] == Game.hero && t != null && t.state == 3) {
				if (t.getCategory() == 5) {
					Game.addPickup();
					pickupsLeft--;
					t.startDeath();
				} else {
					t.markDone();
				}
			}
		}
	}

	public int pick(int maxDistance, int x, int y) {
		return stage == 0 ? GameSprite.findNearestSprite(maxDistance, x, y) : -1;
	}

	public void render(Graphics g) {
		GameSprite[] s = collect(null);
		Actor[] a = actors();
		for (int i = 0; i < s.length; i++) {
			// Ground layer first, then the cars, then every overlay above them.
			s[i].drawLayer(g, false);
		}
		for (int i = 0; i < a.length; i++) {
			a[i].draw(g);
		}
		for (int i = 0; i < s.length; i++) {
			s[i].drawLayer(g, true);
		}
	}

	// Re-arms this map's pickups (code 346) and returns how many there are.
	public int rearmPickups() {
		pickupsLeft = 0;
		for (int i = 0; i < objects.length; i++) {
			// frameSequence holds bytes, so the code is compared as a byte.
			if (objects[i].frameSequence[0] == (byte)346) {
				objects[i].state = 3;
				pickupsLeft++;
			}
		}
		return pickupsLeft;
	}

	public void drawActor(Graphics g, byte point, int kind) {
		Game.drawMarker(g, pointX(point), pointY(point), kind);
	}

	public void drawBadge(Graphics g, byte point) {
		drawActor(g, point, 0);
	}
}
