/*
 * Holds one game object's state, and shares static caches for sheet images and for coordData, the
 * per-frame table of six bytes per frame id (source x, y, width, height, then anchor x, y).
 * Objects come from create, parseMission and createUnit; positions are fixed point with one tile
 * equal to 1 << 14. setPosition, turn, copyStateFrom and interpolateTo refresh the cached axis
 * projections that checkCollision reads. drawLayer is called for the base and overlay passes. It
 * picks a direction and animation frame from angle and tick, looks the frame up in coordData, and
 * clips one cell out of the image that getImage returns for sheetIndexOf(id) + variant.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSprite {

	/**
	 * Stored in place of any image that fails to load, so a failed load is cached and never
	 * retried.
	 */
	public static Image placeholderImage = Image.createImage(1, 1);
	/**
	 * Indexed by image id; null means the image has not been loaded yet.
	 */
	private static Image[] imageCache = new Image[35];
	/**
	 * getImage returns null for these ids without trying to load anything.
	 */
	private static final int[] skipImageIds = new int[] { 4, 5, 6, 7, 10, 22, 24, 25, 26 };
	/**
	 * Only the first decoded record of coords.bin is used. Frame id n owns bytes 6n to 6n+5.
	 */
	private static byte[] coordData = Game.decodeRecords(Game.openResource("coords.bin"))[0];
	/**
	 * create fills these slots by the low nibble of codes 0xD0 to 0xDF. findNearestSprite
	 * dereferences every slot, so all seven must be filled before it runs.
	 */
	private static GameSprite[] activeSprites = new GameSprite[7];
	public int spriteId;
	public int savedSpriteId;
	/**
	 * Number of facing directions that drawLayer splits a full turn into.
	 */
	private int frameCount;
	/**
	 * Values seen here: 0 static, 1 registered, 2 and 3 active kinds, -1 done, -2 hidden, -3
	 * dying.
	 */
	public int state = 1;
	public byte[] frameSequence;
	private int animDuration = -1;
	/**
	 * Counts down in tickAnimation; a negative value stops the countdown.
	 */
	private int animTimer = -1;
	/**
	 * Added to the tick counter when drawing, so sprites of the same kind do not animate in step.
	 */
	private byte phaseOffset = (byte)Game.randomRange(0, 127);

	public static void clearImage(int index) {
		imageCache[index] = null;
	}

	public static Image getImage(int index) {
		if (imageCache[index] == null) {
			for (int i = 0; i < skipImageIds.length; i++) {
				if (index == skipImageIds[i]) {
					return null;
				}
			}
			try {
				// The masks select bits 13 to 16, 17 to 20 and 24 to 26. For example, index 15
				// gives loadImageSheet(13, 2). Java takes the shift distance mod 32, so index 33
				// tests bit 1, matches no mask and reaches its own branch.
				if ((1 << index & 122880) != 0) {
					imageCache[index] = loadImageSheet(13, index - 13);
				} else if ((1 << index & 1966080) != 0) {
					imageCache[index] = loadImageSheet(17, index - 17);
				} else if ((1 << index & 117440512) != 0) {
					imageCache[index] = loadImageSheet(24, index - 24);
				} else if (index == 33) {
					// Image 33 is loaded per language, with the current language code in its file
					// name.
					imageCache[index] = Image.createImage("/" + index + "__" + Game.languageCodes[Game.languageIndex] + ".png");
				} else {
					imageCache[index] = Image.createImage("/" + index + ".png");
				}

			} catch (Throwable e) {
				imageCache[index] = placeholderImage;
			}
		}
		return imageCache[index];
	}

	/**
	 * Section 0 holds the full image bytes. For sub > 0, section sub is copied over it from byte
	 * 41 onward before decoding, so one base file yields several images. Section sub must fit
	 * inside section 0 after that offset.
	 */
	private static Image loadImageSheet(int sheet, int sub) {
		byte[][] sections = Game.decodeRecords(Game.openResource(sheet + ".img"));
		int dstPos = 41;
		if (sub != 0) {
			for (int i = 0; i < sections[sub].length; i++) {
				sections[0][dstPos + i] = sections[sub][i];
			}
		}
		return Image.createImage(sections[0], 0, sections[0].length);
	}

	/**
	 * Maps a frame id to the image index of its sheet by id range; drawing adds variant to the
	 * result. For example, id 300 falls under 301 and gives image 13.
	 */
	private static int sheetIndexOf(final int id) {
		if (id < 21) {
			return 1;
		} else if (id < 32) {
			return 27;
		} else if (id < 58) {
			return 11;
		} else if (id < 72) {
			return 27;
		} else if (id < 80) {
			return 11;
		} else if (id < 87) {
			return 0;
		} else if (id < 264) {
			return 11;
		} else if (id < 268) {
			return 8;
		} else if (id < 275) {
			return 31;
		} else if (id < 284) {
			return 21;
		} else if (id < 292) {
			return 22;
		} else if (id < 293) {
			return 23;
		} else if (id < 301) {
			return 13;
		} else if (id < 309) {
			return 17;
		} else if (id < 325) {
			return 12;
		} else if (id < 357) {
			return 2;
		} else if (id < 373) {
			return 29;
		} else {
			return 30;
		}
	}

	/**
	 * Returns the low nibble of the first frame entry of the closest registered sprite, or -1 if
	 * none is strictly within maxDistance. distanceTo is squared, so maxDistance must be a squared
	 * value too.
	 */
	public static int findNearestSprite(int maxDistance, int x, int y) {
		int index = -1;
		int dist = maxDistance;
		for (int i = 0; i < activeSprites.length; i++) {
			GameSprite spr = activeSprites[i];
			int dist2;
			if ((dist2 = spr.distanceTo(x, y)) < dist) {
				index = spr.getFrameIndex();
				dist = dist2;
			}
		}
		return index;
	}

	public static void drawBlinking(final Graphics g, int index) {
		// Draws only in mode 'p', and only during the even 8-tick half of each 16-tick cycle,
		// which makes the sprite blink.
		if (Game.mode != 'p' || ((Game.tickCounter / 8) & 1) != 0) {
			return;
		}
		// draw swaps in id 188 only for this call and restores the sprite's own id afterwards.
		activeSprites[index].draw(g, 188);
	}

	public static void drawSprite(Graphics g, int index) {
		activeSprites[index].draw(g, 185);
	}

	/**
	 * Moves the slot's sprite to the tile that the current map gives for point; an empty slot is
	 * ignored.
	 */
	public static void applyCommand(int index, byte point) {
		GameSprite spr = activeSprites[index];
		if (spr == null) {
			return;
		}
		spr.placeOnTileAt(Game.currentMap(), point);
	}

	/**
	 * State 3 ids 210 to 217 come in pairs. For example, 214 gives 1 + 4 / 2 = 3, and 216 gives 4.
	 */
	public final int getCategory() {
		switch (state) {
		case 2:
			switch (spriteId) {
			case 52:
				return 0;
			case 49:
			case 50:
			case 51:
			case 53:
				return 1;
			case 208:
				return 3;
			default:
				return 2;
			}
		case 3:
			if (spriteId == 209) {
				return 0;
			} else if (spriteId == 218) {
				return 5;
			} else {
				return 1 + (spriteId - 210) / 2;
			}
		default:
			return -1;
		}
	}

	public final int getVariantIndex() {
		if (spriteId == 51) {
			return 2;
		} else if (spriteId == 49) {
			return 3;
		} else if (spriteId == 50) {
			return 4;
		} else {
			return 5;
		}
	}

	private GameSprite() {
	}

	public int variant = 0;
	public int posX;
	public int posY;
	public int angle;
	private int sizeX;
	private int sizeY;
	private int projA;
	private int projB;

	/**
	 * Id -1 skips the coordData lookup and leaves both sizes at zero.
	 */
	public GameSprite(int spriteId, int frameCount, int variant) {
		this.spriteId = spriteId;
		this.frameCount = frameCount;
		this.variant = variant;
		this.frameSequence = new byte[] { -1 };
		if (this.spriteId != -1) {
			loadCoords();
		}
		// Id 292 gets a fixed length of 80 << 10 along x and no width, in place of its coordData
		// sizes.
		if (this.spriteId == 292) {
			this.sizeX = 80 << 10;
			this.sizeY = 0;
		}
	}

	public final void resetToIdle() {
		spriteId = 283;
		frameCount = 1;
	}

	/**
	 * Derives the half sizes from the unsigned width and height bytes. For example, width 20 gives
	 * sizeY = 20 * 716 = 14320.
	 */
	private void loadCoords() {
		int offset = 6 * spriteId;
		sizeY = (coordData[offset + 2] & 0xFF) * 716;
		sizeX = (coordData[offset + 3] & 0xFF) * 731;
	}

	public final void moveBy(int dX, int dY) {
		setPosition(posX + dX, posY + dY);
	}

	public final void turn(int turn) {
		// The new heading changes the box axes, so the cached projections are recomputed.
		angle = Game.wrap(0, Game.fullTurn, angle + turn);
		updateProjection();
	}

	/**
	 * Squared distance with no square root, so callers must compare it against squared limits.
	 */
	public final int distanceTo(int x, int y) {
		return Game.mulFixed(x - posX, x - posX) + Game.mulFixed(y - posY, y - posY);
	}

	/**
	 * The code minus 128 is the frame id. The code also picks the state: 0xD0 to 0xDF registers
	 * the sprite as state 1, 177 to 181 give state 2, and 346 gives state 3. Everything else stays
	 * at 0.
	 */
	public static GameSprite create(int code, int x, int y) {
		GameSprite spr = new GameSprite(code - 128, 1, 0);
		spr.state = 0;
		if ((code & 0xF0) == 208) {
			spr.state = 1;
			activeSprites[code & 0xF] = spr;
		} else if (code >= 177 && code <= 181) {
			spr.state = 2;
		} else if (code - 128 == 218) {
			spr.state = 3;
		}
		spr.frameSequence = new byte[] { (byte)code };
		switch (code) {
		// drawFlags choose the animation cycle in drawLayer: 1 steps 0,1,2,1; 2 alternates 0,1; 3
		// runs 0 to 3 at the faster tick.
		case 163:
			spr.drawFlags = 1;
			spr.frameCount = 3;
			break;
		case 184:
			spr.drawFlags = 2;
			spr.frameCount = 2;
			break;
		case 346:
			spr.drawFlags = 3;
			spr.frameCount = 4;
			break;
		}
		int offset = 6 * spr.spriteId;
		int height = coordData[offset + 3];
		int anchorX = coordData[offset + 4];
		int anchorY = coordData[offset + 5];
		// Here the anchor bytes are read signed. For example, anchorX = 10 gives sizeY = 32768 * 10 /
		// 20 = 16384.
		spr.sizeY = (32 << 10) * anchorX / 20;
		spr.sizeX = (32 << 10) * (height - anchorY) / 14;
		// Sprites whose frames come from image 1 are drawn in the overlay pass, as are the codes
		// listed below; codes 146 and 147 always stay in the base pass.
		spr.overlay = sheetIndexOf(spr.spriteId) == 1;
		if (code == 173 || code == 162 || code == 160
				|| code == 169 || code == 170 || code == 171 || code == 172
				|| code == 200 || code == 201 || code == 192 || code == 193
				|| code == 194 || code == 195 || code == 149 || code == 150
				|| code == 154 || code == 155 || code == 157 || code == 159) {
			spr.overlay = true;
		}
		if (code == 146 || code == 147) {
			spr.overlay = false;
		}
		// A negative x or y leaves the sprite at 0,0 with projections not computed, for callers
		// that place it later.
		if (x >= 0 && y >= 0) {
			spr.setPosition(x << 14, y << 14);
		}
		return spr;
	}

	private int minOverlap;
	public int pushAngle;
	public GameSprite target;

	public final void findTarget(GameSprite[] others) {
		if (target != null) {
			return;
		}
		// Scans from the end toward the front and stops at the first state 0 entry, so static
		// entries are expected ahead of the rest. Done and dying sprites are skipped. A hit on a
		// state 1 sprite ends the scan; any other hit is kept but can be replaced by one found
		// later in the scan.
		for (int i = others.length - 1; i >= 0; i--) {
			GameSprite spr;
			if ((spr = others[i]).state == 0) {
				return;
			} else if (spr == this) {
				continue;
			} else if (spr.state != -1 && spr.state != -3) {
				minOverlap = -1;
				int kept = pushAngle;
				if ((spr = checkCollision(spr)) != null) {
					target = spr;
					if (spr.state == 1) {
						break;
					}
				} else {
					// A miss on a later axis keeps the direction of the target already found.
					pushAngle = kept;
				}
			}
		}
	}

	/**
	 * This is a separating-axis test on two oriented boxes. A cheap distance reject comes first,
	 * then each of the four axes must overlap. tryRecordTarget keeps the axis with the smallest
	 * overlap in pushAngle, so minOverlap must be -1 before the call.
	 */
	public final GameSprite checkCollision(GameSprite other) {
		// Cheap reject: the sum of absolute offsets against twice the summed half sizes.
		if (Game.absSum(posX - other.posX, posY - other.posY) > 2 * (sizeX + sizeY + other.sizeX + other.sizeY)) {
			return null;
		}
		// The first two axes are this sprite's own and use its cached projA and projB. The last
		// two use the other sprite's cache, so the other sprite must have been positioned through
		// setPosition or a method that calls it.
		int proj = Game.forwardDistance(angle, other.posX, other.posY);
		if (!tryRecordTarget(projA - proj, sizeY + other.getExtentAt(angle), angle)) {
			return null;
		}
		int angle2 = Game.wrap(0, Game.fullTurn, angle + Game.quadrantSize);
		proj = Game.forwardDistance(angle2, other.posX, other.posY);
		if (!tryRecordTarget(projB - proj, sizeX + other.getExtentAt(angle2), angle2)) {
			return null;
		}
		if (!tryRecordTarget(Game.forwardDistance(other.angle, posX, posY) - other.projA, getExtentAt(other.angle) + other.sizeY, other.angle)) {
			return null;
		}
		angle2 = Game.wrap(0, Game.fullTurn, other.angle + Game.quadrantSize);
		if (!tryRecordTarget(Game.forwardDistance(angle2, posX, posY) - other.projB, getExtentAt(angle2) + other.sizeX, angle2)) {
			return null;
		}
		return other;
	}

	public final int distanceToSprite(GameSprite other) {
		int distToHorizontal, distToVertical;
		// When the other sprite is not axis-aligned at angle 0 or a half turn, its length lies
		// along x. The result is the perpendicular gap plus any overhang past either end.
		if (other.angle != 0 && other.angle != Game.halfTurn) {
			if ((distToHorizontal = posY - other.posY) < 0) {
				distToHorizontal = -distToHorizontal;
			}
			if (posX > other.posX + other.sizeX) {
				distToHorizontal += posX - (other.posX + other.sizeX);
			}
			if (posX < other.posX - other.sizeX) {
				distToHorizontal += other.posX - other.sizeX - posX;
			}
			return distToHorizontal;
		} else {
			if ((distToVertical = posX - other.posX) < 0) {
				distToVertical = -distToVertical;
			}
			if (posY > other.posY + other.sizeX) {
				distToVertical += posY - (other.posY + other.sizeX);
			}
			if (posY < other.posY - other.sizeX) {
				distToVertical += other.posY - other.sizeX - posY;
			}
		}
		return distToVertical;
	}

	/**
	 * Returns false when the gap exceeds the extent, meaning the axis separates the boxes. A
	 * negative delta flips the recorded direction by a half turn.
	 */
	private boolean tryRecordTarget(int delta, int extent, int candidate) {
		// For example, extent 100 and delta -30 leave 70. If that is the smallest so far,
		// pushAngle becomes the candidate plus a half turn.
		int remaining;
		if ((remaining = extent - (delta > 0 ? delta : -delta)) < 0) {
			return false;
		}
		if (minOverlap > remaining || minOverlap == -1) {
			minOverlap = remaining;
			pushAngle = delta > 0 ? candidate : Game.wrap(0, Game.fullTurn, candidate + Game.halfTurn);
		}
		return true;
	}

	/**
	 * Projects the box onto the probe axis: |cos(angle - probe)| * sizeY plus |cos(angle - probe +
	 * quarter)| * sizeX gives the half length of its shadow.
	 */
	private int getExtentAt(int probe) {
		int extentY = Game.mulFixed(Game.cosOf(Game.wrap(0, Game.fullTurn, angle - probe)), sizeY);
		int extentX = Game.mulFixed(Game.cosOf(Game.wrap(0, Game.fullTurn, angle - probe + Game.quadrantSize)), sizeX);
		if (extentY < 0) {
			extentY = -extentY;
		}
		if (extentX < 0) {
			extentX = -extentX;
		}
		return extentY + extentX;
	}

	/**
	 * Tests the four corners of the rotated box. Each corner that cannot be walked costs 5, so the
	 * score runs from 80 to 100.
	 */
	public final int walkableCornerScore() {
		int cy = Game.mulFixed(Game.cosOf(angle), sizeY);
		int cx = Game.mulFixed(Game.cosOf(angle), sizeX);
		int sy = Game.mulFixed(-Game.sinOf(angle), sizeY);
		int sx = Game.mulFixed(-Game.sinOf(angle), sizeX);
		int score = 100;
		if (!Game.canWalk(posX + cy - sx, posY + sy + cx)) {
			score -= 5;
		}
		if (!Game.canWalk(posX + cy + sx, posY + sy - cx)) {
			score -= 5;
		}
		if (!Game.canWalk(posX - cy + sx, posY - sy - cx)) {
			score -= 5;
		}
		if (!Game.canWalk(posX - cy - sx, posY - sy + cx)) {
			score -= 5;
		}
		return score;
	}

	/**
	 * Uses the same four corners as walkableCornerScore and returns at the first one that can be
	 * flown.
	 */
	public final boolean anyCornerFlyable() {
		int cy = Game.mulFixed(Game.cosOf(angle), sizeY);
		int cx = Game.mulFixed(Game.cosOf(angle), sizeX);
		int sy = Game.mulFixed(-Game.sinOf(angle), sizeY);
		int sx = Game.mulFixed(-Game.sinOf(angle), sizeX);
		if (Game.canFly(posX + cy - sx, posY + sy + cx)) {
			return true;
		}
		if (Game.canFly(posX + cy + sx, posY + sy - cx)) {
			return true;
		}
		if (Game.canFly(posX - cy + sx, posY - sy - cx)) {
			return true;
		}
		if (Game.canFly(posX - cy - sx, posY - sy + cx)) {
			return true;
		}
		return false;
	}

	// indexed by the blocked-neighbour mask built in avoidEdges (1: x+1, 2: y-1, 4: x-1, 8: y+1)
	private static final byte[] edgeLookup = new byte[] { -2, 4, 6, 5, 0, -1, 7, 6, 2, 3, -1, 4, 1, 2, 0, -1 };

	/**
	 * Does nothing while a target is already set. It scans the 3x3 tiles around the sprite's tile.
	 * A blocked diagonal sets two bits; for example, x+1,y-1 sets 1 and 2. The centre tile sets
	 * none.
	 */
	public final void avoidEdges(Actor actor) {
		if (target != null) {
			return;
		}
		int x, y;
		x = posX >> 14;
		y = posY >> 14;
		byte flags = 0;
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				if (Game.isBlocked(x + i, y + j)) {
					if (i == 1) {
						flags |= 1;
					}
					if (j == -1) {
						flags |= 2;
					}
					if (i == -1) {
						flags |= 4;
					}
					if (j == 1) {
						flags |= 8;
					}
				}
			}
		}
		int turn;
		// -2 means nothing around is blocked. -1 keeps the current heading. Any other value is a
		// direction; for example, mask 1 gives 4 * halfSize.
		if ((turn = edgeLookup[flags]) != -2) {
			target = this;
			// Table values are multiplied by halfSize to get an angle.
			pushAngle = turn == -1 ? angle : turn * Game.halfSize;
			// The point to steer away from lies one tile toward each blocked side.
			x = posX;
			y = posY;
			if ((flags & 1) != 0) {
				x += (1 << 14);
			}
			if ((flags & 2) != 0) {
				y -= (1 << 14);
			}
			if ((flags & 4) != 0) {
				x -= (1 << 14);
			}
			if ((flags & 8) != 0) {
				y += (1 << 14);
			}
			actor.steerAwayFrom(x, y);
		}
	}

	/**
	 * Maps a local point to world x: extra is measured along the sizeY axis and depth along the
	 * sizeX axis, both scaled by the box's half sizes. worldPointY is the matching y.
	 */
	public final int worldPointX(int depth, int extra) {
		int cosY = Game.mulFixed(Game.cosOf(angle), sizeY);
		int sinX = Game.mulFixed(-Game.sinOf(angle), sizeX);
		return posX + Game.mulFixed(cosY, extra) - Game.mulFixed(sinX, depth);
	}

	public final int worldPointY(int depth, int extra) {
		int sinY = Game.mulFixed(-Game.sinOf(angle), sizeY);
		int cosX = Game.mulFixed(Game.cosOf(angle), sizeX);
		return posY + Game.mulFixed(sinY, extra) + Game.mulFixed(cosX, depth);
	}

	/**
	 * Caches the position projected on both box axes for checkCollision. It must run after every
	 * change of position or angle.
	 */
	private void updateProjection() {
		projA = Game.forwardDistance(angle, posX, posY);
		projB = Game.forwardDistance(Game.wrap(0, Game.fullTurn, angle + Game.quadrantSize), posX, posY);
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		updateProjection();
	}

	public final void copyStateFrom(GameSprite other) {
		angle = other.angle;
		posX = other.posX;
		posY = other.posY;
		updateProjection();
	}

	/**
	 * Alpha is out of 62. Below 62, this sprite jumps to the other's position and the other gets
	 * the blended point. For example, posX 0, other 620 and alpha 31 leave this at 620 and the
	 * other at 310. Only this sprite takes the other's angle.
	 */
	public final void interpolateTo(GameSprite other, int alpha) {
		if (alpha == 62) {
			copyStateFrom(other);
			return;
		}
		angle = other.angle;
		int blended;
		blended = posX + (other.posX - posX) * alpha / 62;
		posX = other.posX;
		other.posX = blended;

		blended = posY + (other.posY - posY) * alpha / 62;
		posY = other.posY;
		other.posY = blended;

		updateProjection();
		other.updateProjection();
	}

	public final boolean isSamePosition(GameSprite other) {
		return angle == other.angle && posX == other.posX && posY == other.posY;
	}

	/**
	 * Reloads the timer so that tickAnimation counts animDuration ticks before switching the
	 * sprite to state 3.
	 */
	public final void markDone() {
		state = -1;
		animTimer = animDuration;
	}

	private boolean overlay = false;
	private byte altitude = 0;

	/**
	 * Frames 222 to 227 are drawn in the overlay pass; drawLayer advances one frame per draw, then
	 * restores savedSpriteId and calls markDone.
	 */
	public final void startDeath() {
		savedSpriteId = spriteId;
		state = -3;
		spriteId = 222;
		overlay = true;
	}

	public final void activate() {
		state = 2;
		// The sizes are reread for the current id, replacing any set from anchors in create.
		loadCoords();
	}

	/**
	 * Only ids 210 to 217 animate. With period 64, each drop of animTimer across a 16-tick quarter
	 * moves the id by 2, wrapping from 218 back to 210. While animTimer % 16 < 5, the blink flag
	 * 128 is set. When a countdown ends, the frames are shuffled and the timer restarts at period.
	 */
	public final void tickAnimation(int period) {
		int sprId;
		if ((sprId = spriteId) < 210 || sprId >= 218) {
			return;
		}
		if (animTimer < 0) {
			return;
		}
		int before = animTimer * 4 / period;
		animTimer--;
		int after = animTimer * 4 / period;
		// A done sprite only waits; when its timer runs out it becomes state 3 and then falls
		// through to the shuffle below.
		if (state == -1) {
			if (animTimer >= 0) {
				return;
			}
			state = 3;
		} else if (animTimer >= 0) {
			if (before != after) {
				spriteId += 2;
				if (spriteId == 218) {
					spriteId = 210;
				}
			}
			if (animTimer % (period / 4) < period / 4 / 3) {
				drawFlags |= 128;
				return;
			}
			drawFlags &= ~128;
			return;
		}
		shuffleFrames();
		animTimer = period;
	}

	public final void stepAnimation() {
		// Needs at least two entries; the sprite is marked done once the second entry is below the
		// first.
		if (frameSequence[1] < frameSequence[0]) {
			markDone();
			return;
		}
		rotateFrames();
	}

	/**
	 * Rotates left by one, so {3,5,7} becomes {5,7,3}, then moves the sprite to the tile of the
	 * new first entry.
	 */
	public final void rotateFrames() {
		byte first = frameSequence[0];
		for (int i = 1; i < frameSequence.length; i++) {
			frameSequence[i - 1] = frameSequence[i];
		}
		frameSequence[frameSequence.length - 1] = first;
		placeOnTile(Game.currentMap());
	}

	private void shuffleFrames() {
		if (frameSequence.length > 1) {
			// Swaps the first entry with another picked by randomRange; a single entry is left as
			// it is.
			int index = Game.randomRange(1, frameSequence.length);
			byte swap = frameSequence[0];
			frameSequence[0] = frameSequence[index];
			frameSequence[index] = swap;
		}
		placeOnTile(Game.currentMap());
	}

	private int getFrameIndex() {
		return frameSequence[0] & 0xf;
	}

	public final void placeOnTile(InputEvent input) {
		placeOnTileAt(input, frameSequence[0]);
	}

	private void placeOnTileAt(InputEvent input, byte frame) {
		// Converts tile column and row to fixed point.
		setPosition(input.getColumn(frame) << 14, input.getRow(frame) << 14);
	}

	public int drawFlags;

	public final void draw(Graphics g, int id) {
		drawAs(g, id, false);
	}

	/**
	 * Swaps in another id for one draw with variant and flags cleared, and frameCount set to 1
	 * when asFirstFrame is true. Afterwards it restores every swapped field, so the sprite's own
	 * state is unchanged.
	 */
	public final void drawAs(Graphics g, int id, boolean asFirstFrame) {
		int oldId = spriteId;
		int oldVariant = variant;
		int oldFlags = drawFlags;
		int oldFrameCount = frameCount;
		spriteId = id;
		variant = 0;
		drawFlags = 0;
		if (asFirstFrame) {
			frameCount = 1;
		}
		drawLayer(g, false);
		if (asFirstFrame) {
			frameCount = oldFrameCount;
		}
		drawFlags = oldFlags;
		variant = oldVariant;
		spriteId = oldId;
	}

	/**
	 * Called once per pass; the sprite draws only in the pass that matches overlay. Done and
	 * hidden sprites draw nothing.
	 */
	public final void drawLayer(Graphics g, boolean layer) {
		if (layer != overlay) {
			return;
		} else if (state == -1 || state == -2) {
			return;
		}
		int x = 0, y = 0;
		boolean dying;
		// Ids 222..227 are the death frames. In mode 'b' they keep world coordinates;
		// elsewhere they are converted to screen coordinates.
		if (dying = (spriteId >= 222 && spriteId < 228)) {
			x = posX;
			y = posY;
		}
		if (Game.mode != 'b' || !dying) {
			x = Game.toScreenX(posX);
			y = Game.toScreenY(posY);
		}
		// slowTick advances at half the rate of tick. With flag 128, odd ticks draw nothing, which
		// gives the blink.
		int tick = (Game.tickCounter + phaseOffset) / 4;
		int slowTick = tick >> 1;
		int flags = drawFlags;
		if (dying) {
			flags = 0;
		}
		if ((flags & 128) == 128) {
			if ((tick & 1) != 0) {
				return;
			}
			tick >>= 1;
		}
		if (spriteId != -1) {
			int direction;
			// Rounds the angle to the nearest of frameCount directions. With frameCount 2, an
			// angle just below a full turn gives 2, which wraps to 0.
			if ((direction = (angle + Game.halfTurn / frameCount) / (Game.fullTurn / frameCount)) == frameCount) {
				direction = 0;
			}
			int frame = 0;
			switch (flags & ~128) {
			case 1:
				if ((frame = slowTick & 3) == 3) {
					frame = 1;
				}
				break;
			case 2:
				frame = slowTick & 1;
				break;
			case 3:
				frame = tick & 3;
				break;
			default:
				break;
			}
			// The drawn id is the base id plus the direction and animation frame offsets.
			int id = spriteId + direction + frame;
			int offset = 6 * id;
			int srcX, srcY, srcW, srcH, drawX, drawY;
			srcX = coordData[offset] & 255;
			srcY = coordData[offset + 1] & 255;
			srcW = coordData[offset + 2] & 255;
			srcH = coordData[offset + 3] & 255;
			drawX = x - coordData[offset + 4];
			drawY = y - coordData[offset + 5];
			// Frames entirely off screen are not drawn, but a dying sprite still advances below.
			if (drawX + srcW >= 0 && drawX < GameCanvas.screenWidth && drawY + srcH >= 0 && drawY < GameCanvas.screenHeight) {
				g.setClip(drawX, drawY, srcW, srcH);
				g.drawImage(getImage(sheetIndexOf(id) + variant), drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
			}
			if (dying) {
				if (++spriteId == 228) {
					spriteId = savedSpriteId;
					overlay = false;
					markDone();
				}
			}
			return;
		} else if (state == 2 && MissionState.canPlayHere()) {
			drawPath(g, slowTick);
			return;
		}
	}

	private void drawPath(final Graphics g, int ticker) {
		int sY1, sY2;
		int sX1, sX2;
		// The test on angle matches distanceToSprite's: at angle 0 or a half turn the segment lies
		// along y, otherwise along x. Both end points are computed in screen pixels.
		if (angle != 0 && angle != Game.halfTurn) {
			sY1 = Game.toScreenY(posY);
			sY2 = Game.toScreenY(posY);
			sX1 = Game.toScreenX(posX - sizeX);
			sX2 = Game.toScreenX(posX + sizeX);
		} else {
			sY1 = Game.toScreenY(posY - sizeX);
			sY2 = Game.toScreenY(posY + sizeX);
			sX1 = Game.toScreenX(posX);
			sX2 = Game.toScreenX(posX);
		}
		// The margins of 15 and 21 pixels let end markers that are partly visible still draw.
		if (sX2 < -(15) || sX1 > GameCanvas.screenWidth + (15) || sY2 < -(21) || sY1 > GameCanvas.screenHeight + (21)) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int spr = -1, amount = -1;
		int dX = 0, dY = 0;
		boolean isNext = false;
		MissionState mission = MissionState.active;
		if (isNext = (this == mission.nextGoal)) {
			spr = 237;
			dX = 7;
			if (sX1 == sX2) {
				spr = 238;
				dX = 0;
				dY = 7;
			}
			amount = sX2 - sX1;
			if (sX1 == sX2) {
				amount = sY2 - sY1;
			}
			// The next goal's path is drawn in 7-pixel steps along its long axis, and the last
			// goal's path in 10-pixel steps along x.
			amount /= 7;
		}
		if (this == mission.lastGoal) {
			spr = 236;
			dX = 10;
			dY = 0;
			amount = (sX2 - sX1) / 10;
		}
		if (spr != -1) {
			int x = sX1, y = sY1;
			for (int i = 0; i < amount; i++) {
				drawFrame(g, spr, x, y, 0);
				x += dX;
				y += dY;
			}
		}
		// End markers alternate between frames 74 and 75 for the next goal, or 54 and 55
		// otherwise, following ticker.
		spr = isNext ? 74 : 54;
		drawFrame(g, spr + (ticker & 1), sX1, sY1, 0);
		drawFrame(g, spr + (ticker & 1), sX2, sY2, 0);
	}

	/**
	 * Flag bit 1 ignores the anchor. Bit 2 narrows the current clip rather than replacing it. On
	 * image 11, ids 133 to 136 are clipped to 17 by 12, id 129 draws image 33 centred on the
	 * screen, and ids 234 and 235 draw localized text instead of a frame.
	 */
	public static void drawFrame(final Graphics g, int index, int x, int y, int flags) {
		int srcX, srcY, srcW, srcH;
		int anchorX, anchorY;
		int drawX, drawY;
		srcX = coordData[index * 6] & 255;
		srcY = coordData[(index * 6) + 1] & 255;
		srcW = coordData[(index * 6) + 2] & 255;
		srcH = coordData[(index * 6) + 3] & 255;
		boolean ignoreAnchor = (flags & 1) != 0;
		anchorX = ignoreAnchor ? (byte)0 : coordData[(index * 6) + 4];
		anchorY = ignoreAnchor ? (byte)0 : coordData[(index * 6) + 5];
		drawX = x - anchorX;
		drawY = y - anchorY;
		int sheet;
		if ((sheet = sheetIndexOf(index)) == 11) {
			if (index == 235 || index == 234 || (index >= 133 && index <= 136) || index == 129) {
				if (index >= 133 && index <= 136) {
					g.setClip(drawX, drawY, 17, 12);
					g.drawImage(getImage(sheet), drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
					return;
				} else if (index == 129) {
					Image img = getImage(33);
					int width = img.getWidth();
					int height = img.getHeight();
					int left = GameCanvas.centerX - width / 2;
					g.setClip(left, drawY, width, height);
					g.drawImage(img, left, drawY, Graphics.TOP | Graphics.LEFT);
					return;
				}
				String str = "";
				if (index == 235) {
					str = Game.getText('M', 46);
				}
				if (index == 234) {
					str = Game.getText('M', 19);
				}
				Game.drawLargeText(g, str, GameCanvas.centerX, drawY, Graphics.TOP | Graphics.HCENTER);
				return;
			}
		}
		if ((flags & 2) != 0) {
			g.clipRect(drawX, drawY, srcW, srcH);
		} else {
			g.setClip(drawX, drawY, srcW, srcH);
		}
		g.drawImage(getImage(sheet), drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The frame sequence is the data after its first two bytes.
	 */
	private static GameSprite createFromData(byte[] data, int code) {
		GameSprite spr = new GameSprite(code, 1, 0);
		spr.state = 2;
		spr.frameSequence = new byte[data.length - 2];
		for (int i = 0; i < spr.frameSequence.length; i++) {
			spr.frameSequence[i] = data[i + 2];
		}
		return spr;
	}

	/**
	 * The first byte of each section picks the kind. Kind 0 is a static sprite with id 293 plus
	 * section[2] on tile section[1]. Kind 2 picks a subtype by section[1]. Kind 3 is a unit. An
	 * unknown kind 2 subtype leaves its slot null; any other kind throws.
	 */
	public static GameSprite[] parseMission(final byte[][] sections, final int start, final int end) {
		GameSprite[] sprites = new GameSprite[end - start];
		byte[] section = null;
		for (int i = start; i < end; i++) {
			GameSprite next = null;
			switch ((section = sections[i])[0]) {
			case 0:
				next = new GameSprite(293 + section[2], 1, section[3]);
				next.state = 0;
				next.frameSequence = new byte[] { section[1] };
				break;
			case 2:
				switch (section[1]) {
				case 0:
					next = createFromData(section, 52);
					break;
				case 1:
					next = createFromData(section, 53);
					break;
				case 2:
					// An invisible segment: its length section[4] << 15 lies along x, and its
					// angle is given in quarter turns.
					next = new GameSprite(-1, 1, 0);
					next.sizeX = section[4] << 15;
					next.sizeY = 0;
					next.state = 2;
					next.frameSequence = new byte[] { section[3] };
					next.angle = section[2] * Game.quadrantSize;
					next.altitude = section[5];
					break;
				case 3:
					next = createFromData(section, 208);
					next.sizeX = 8192;
					next.sizeY = 8192;
					break;
				default:
					continue;
				}
				break;
			case 3:
				next = createUnit(section);
				break;
			default:
				throw new RuntimeException("Unknown mission sprite type");
			}
			sprites[i - start] = next;
		}
		return sprites;
	}

	/**
	 * A negative altitude ignores depth. For example, altitude -2 gives 32, while altitude 2 with
	 * depth 10 gives 42.
	 */
	public final int getDepthOffset(int depth) {
		if (altitude < 0) {
			return -altitude * 16;
		}
		return depth + altitude * 16;
	}

	private static GameSprite createUnit(byte[] data) {
		int sprType = 0;
		// Unit types 1 to 4 map to ids 210 to 216 in steps of 2; type 0 maps to 209.
		switch (data[1]) {
		case 0:
			sprType = 209;
			break;
		case 1:
			sprType = 210;
			break;
		case 2:
			sprType = 212;
			break;
		case 3:
			sprType = 214;
			break;
		case 4:
			sprType = 216;
			break;
		}
		GameSprite spr = create(sprType + 128, -1, -1);
		if (data[1] == 0) {
			spr.drawFlags = 0;
			spr.frameCount = 1;
		} else {
			spr.drawFlags = 2;
			spr.frameCount = 2;
		}
		// The state comes from the data and replaces the one create chose.
		spr.state = data[0];
		spr.animDuration = data[2] * 16;
		spr.frameSequence = new byte[data.length - 3];
		for (int i = 0; i < spr.frameSequence.length; i++) {
			spr.frameSequence[i] = data[i + 3];
		}
		// Starts on a random frame entry by swapping it to the front.
		int index = Game.randomRange(0, spr.frameSequence.length);
		byte swap = spr.frameSequence[0];
		spr.frameSequence[0] = spr.frameSequence[index];
		spr.frameSequence[index] = swap;
		// Reloads the sizes from coordData, replacing the anchor-based ones from create.
		spr.loadCoords();
		// Types 1 to 4 are marked done only when the active mission has stage labels.
		if ((data[1] < 1 || data[1] > 4) || MissionState.active == null || MissionState.active.stageLabels == null) {
			return spr;
		}
		spr.markDone();
		return spr;
	}
}
