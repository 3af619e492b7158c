import javax.microedition.lcdui.Graphics;

/**
 * A car: the hero (kind 0, driven by the keys through its Mover) or a mission car (kinds 1-5,
 * driven by its Mover's AI). shape is the collision box and holds the position; sprite is the drawn
 * car and follows shape every tick.
 */
public final class Actor {
	public static Actor markedActor;
	public static int viewDir;
	// A Mover speed s (0..255) moves s << 5 world units per tick, so 255 is half a cell per tick.
	// [0] speed change per tick, [1] Mover speed per gear, [2] top speed (gear 5), [3] chase car
	// pace; all in world units per tick except [1].
	public static int[] tuning = { 512, 48, 48 * 5 << 5, 1536 };
	// Car image ids by kind; only 293 and 301 have palette variants.
	private static final short[] carIds = { 309, 293, 275, 301, 325, 317 };
	public byte kind;
	public Mover mover;
	public GameSprite sprite;
	public GameSprite shape;
	public int gear;
	public int chaseBoost;
	public int baseSpeed;
	public int heroSpeed;
	public int frameIndex;
	public int offset;
	private int speed;
	private int drive;
	private int steering;
	private int flags;

	public Actor(byte kind, byte variant, int state) {
		init(kind, variant);
		mover = Mover.createWithState(state, this);
	}

	public Actor(byte kind, byte variant, byte[] path, byte[] speeds) {
		init(kind, variant);
		mover = Mover.createFollow(path, speeds, this);
	}

	public Actor(byte kind, byte variant, byte[] path, byte minSpeed, byte maxSpeed) {
		init(kind, variant);
		mover = Mover.createPatrol(path, minSpeed, maxSpeed, this);
	}

	public Actor(byte kind, byte[] piece) {
		init(kind, piece[0]);
		mover = Mover.createTarget(piece[5] & 0xff, this);
	}

	public Actor(byte kind, byte variant) {
		init(kind, variant);
		mover = Mover.createAttack(this);
	}

	private void init(byte k, byte variant) {
		kind = k;
		sprite = new GameSprite(carIds[k], 8, variant);
		// The collision shape always uses variant 0; only the drawn sprite takes the palette
		// variant.
		shape = new GameSprite(carIds[k], 8, 0);
	}

	// The warning strip blinks while the hero is loud (gears 4 and 5, which kind-2 units hear).
	public static boolean isBlinking() {
		return Game.hero.gear > 3;
	}

	public final int getX() {
		return shape.posX;
	}

	public final int getY() {
		return shape.posY;
	}

	public final int cameraX() {
		return shape.posX;
	}

	public final int cameraY() {
		return shape.posY;
	}

	public final int getHeading() {
		return shape.angle;
	}

	public final int getAngle() {
		return shape.angle;
	}

	// Lamps 95..99 show the gear as a bar; lamp 100 (bit 5) is lit by markDone, all pickups taken.
	public final int getFlags() {
		// The gear fills the low bits as a bar: gear 3 gives 0b111 = 7, gear 0 gives 0.
		return flags | ((1 << gear) - 1);
	}

	public final void markDone() {
		flags = 32;
	}

	public final void reset() {
		speed = 0;
		steering = 0;
		heroSpeed = 0;
		gear = 0;
		flags = 0;
	}

	public final void resetTarget() {
		speed = 0;
	}

	public final void resetPath() {
		resetTarget();
	}

	public final void advanceFrame() {
		frameIndex++;
	}

	public final void advanceRound(boolean b) {
		reset();
	}

	public final void placeAt(int angle, int x, int y) {
		shape.setPosition(x, y);
		// turn is relative, so the shape turns by the difference to the wanted angle.
		shape.turn(angle - shape.angle);
		// The drawn sprite takes the new position at once rather than waiting for the next update.
		sprite.copyStateFrom(shape);
		speed = 0;
	}

	// Stands in for a (k, variant) actor in a talk scene, so findActor finds it under those.
	public final void setSpriteFrame(byte variant, int k) {
		kind = (byte)k;
		sprite.spriteId = carIds[k];
		sprite.variant = variant;
	}

	public final void steer(int turn) {
		steering += turn;
		// steering builds up in 1/32768ths of a step and only whole steps turn the car. For
		// example, 20000 twice gives 40000, which is one step with 7232 kept.
		shape.turn(steering / 32768);
		// Java's % keeps the sign, so a leftover left turn stays negative.
		steering %= 32768;
	}

	public final void shiftGear(int dir) {
		gear += dir;
		// Out of range is undone, so gear stays in 0..5.
		if (gear < 0 || gear > 5) {
			gear -= dir;
		}
	}

	public final void stop() {
		gear = 0;
	}

	public final void kill() {
		mover.state = 14;
		// frameCount 1, so the heading does not offset the death frames 222..227.
		sprite.resetToIdle();
		sprite.startDeath();
		shape.markDone();
		// required is counted down only in kind-3 missions, and the action is queued once, when it
		// reaches zero.
		if (MissionState.isMissionKind(3) && --MissionState.active.required == 0) {
			MissionState.queueAction(24);
		}
	}

	public final boolean moveFollowing() {
		// Only one passenger is engaged at a time.
		if (MissionState.active == null || Mover.engagedIndex != -1) {
			return false;
		}
		Actor[] actors = MissionState.active.actors;
		for (int i = 0; i < actors.length; i++) {
			// Same reach as the slot pick in Game.tickGame.
			// Passengers wait in state 16; in a race a kind-3 passenger waits idle (state 2).
			boolean waiting = actors[i].mover.state == 16 || actors[i].mover.state == 2 && actors[i].kind == 3 && MissionState.isMissionKind(1);
			if (waiting && actors[i].shape.distanceTo(getX(), getY()) < 491520) {
				actors[i].mover.engage();
				return true;
			}
		}
		return false;
	}

	public final boolean applyStep(byte wp) {
		int dx = Game.remainingX(wp, getX());
		int dy = Game.remainingY(wp, getY());
		turnToward(dx, dy, 1);
		drive = mover.speed << 5;
		// Arrived within 4 cells: wider than the turning circle at speed 255 (3.8 cells at one
		// angle step per tick), so a car never circles its waypoint.
		return Game.mulFixed(dx, dx) + Game.mulFixed(dy, dy) < 131072;
	}

	public final void setFrameByte(byte wp) {
		sprite.frameSequence[0] = wp;
	}

	public final void advance() {
		drive = mover.speed << 5;
	}

	public final void attackTarget(Actor t) {
		turnToward(t.getX() - getX(), t.getY() - getY(), 1);
		drive = mover.speed << 5;
	}

	public final void faceTarget(Actor t) {
		attackTarget(t);
	}

	/**
	 * Called by shape.avoidEdges with a blocked neighbour at (x, y). Unless the wall is behind, the
	 * car turns two steps toward the escape heading, outweighing the one step toward its goal.
	 */
	public final void steerAwayFrom(int x, int y) {
		if (Game.forwardDistance(shape.angle, x - shape.posX, y - shape.posY) >= 0) {
			turnToward(Game.cosOf(shape.pushAngle), -Game.sinOf(shape.pushAngle), 2);
		}
	}

	// Turns n steps toward the direction (dx, dy), unless it is within about 7 degrees ahead.
	private void turnToward(int dx, int dy, int n) {
		int side = Game.forwardDistance(shape.angle + Game.quadrantSize, dx, dy);
		// A direction behind the car has a negative forward distance, so the car always turns
		// then.
		if ((side < 0 ? -side : side) * 8 >= Game.forwardDistance(shape.angle, dx, dy)) {
			shape.turn(side < 0 ? -n : n);
		}
	}

	/**
	 * One tick, called by the map: the Mover's commands or AI, the motion, walls and touches.
	 * elapsed is not used, since every tick is a full step.
	 */
	public final void update(int elapsed, GameSprite[] others) {
		drive = 0;
		mover.update();
		// The keys drive the hero only in Mover states 0, 1 and 3.
		boolean player = this == Game.hero && mover.state < 4 && mover.state != 2;
		if (player) {
			// Gear 5 gives 5 * 48 << 5 = 7680, which is tuning[2].
			drive = gear * tuning[1] << 5;
		}
		Actor chaseCar;
		if (MissionState.isActiveKind(5) && (chaseCar = Mover.findChaseCar()) != null && chaseCar.mover.state == 20
				&& (this == Game.hero || mover.state == 20)) {
			turnToward(0, -32768, 1);
			if (this != Game.hero) {
				// The chase car moves only while its Mover timer runs.
				drive = mover.timer > 0 ? tuning[3] : 0;
			} else {
				if (gear < 2) {
					gear = 2;
				}
				// The hero chases at a quarter of its road speed plus offset.
				drive = (gear * tuning[1] << 3) + offset;
			}
		}
		// speed moves toward drive by at most tuning[0] (512) a tick and snaps to it once within
		// 512. From rest to gear 5 (7680) takes 15 ticks.
		if (speed < drive - tuning[0]) {
			speed += tuning[0];
		} else if (speed > drive + tuning[0]) {
			speed -= tuning[0];
		} else {
			speed = drive;
		}
		// chaseBoost is a boost (or, negative, a penalty) distance, covered an eighth at a time.
		int boost = chaseBoost / 8;
		chaseBoost -= boost;
		int x = shape.posX;
		int y = shape.posY;
		int cos = Game.cosOf(shape.angle);
		int sin = Game.sinOf(shape.angle);
		int nx = x + Game.mulFixed(cos, speed + boost);
		// y is subtracted, so a positive sine moves the car toward smaller y.
		int ny = y - Game.mulFixed(sin, speed + boost);
		// Tests the cell half a cell ahead and the centre's new cell, so that a car grazing a
		// corner does not cut into it.
		int cx = nx + Game.mulFixed(cos, 8192) >> 14;
		int cy = ny - Game.mulFixed(sin, 8192) >> 14;
		boolean blocked = isWall(cx, cy) || isWall(nx >> 14, ny >> 14);
		if (!blocked) {
			shape.setPosition(nx, ny);
		}
		// findTarget keeps a target already set, so it is cleared every tick.
		shape.target = null;
		shape.findTarget(others);
		if (!player && drive != 0) {
			shape.avoidEdges(this);
		}
		GameSprite t = shape.target;
		if (t != null && t != shape) {
			if (t.state == 1) {
				// A solid sprite blocks only when it lies ahead of the old position, so a car can
				// pull away from one it overlaps.
				if (Game.forwardDistance(shape.angle, t.posX - x, t.posY - y) > 0) {
					// Moves the car back to where it was before this tick.
					shape.setPosition(x, y);
					blocked = true;
				}
			} else if (t.state == 2) {
				MissionState.onActorTouch(this, t);
			} else if (t.state == 3 && this == Game.hero) {
				MissionState.onTriggerTouch(t);
			}
		}
		if (blocked) {
			speed = 0;
			// A driven car the player does not steer turns until it can move on (avoidEdges alone
			// leaves it facing a corner or a parked car); behind the hero it just waits.
			if (!player && drive != 0 && t != Game.hero.shape) {
				shape.turn(2);
			}
		}
		sprite.copyStateFrom(shape);
		if (this == Game.hero) {
			// Reduces the heading to one of 8 view directions, 0..7.
			viewDir = shape.angle * 8 / Game.fullTurn;
			heroSpeed = speed;
			baseSpeed = speed >> 5;
			Game.updateBlink();
		}
	}

	// Only the hero may enter exit cells (512 and up).
	private boolean isWall(int cx, int cy) {
		// Cell codes of 512 and up are exits; for every other car a blocked cell is always a wall.
		return Game.isBlocked(cx, cy) && (this != Game.hero || Game.currentMap().cellAt(cx, cy) < 512);
	}

	public final void draw(Graphics g) {
		sprite.drawLayer(g, false);
		// A killed car plays its death frames in the overlay pass.
		sprite.drawLayer(g, true);
		if (this == markedActor) {
			sprite.drawAs(g, 185, true);
		}
	}
}
