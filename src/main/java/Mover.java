/**
 * Drives one actor each frame through an integer state machine. The static updateFrame turns the
 * canvas key state into one command per frame, and update counts timer down and acts on state.
 * States 0, 1 and 3 apply that command to the owner, 7 and 8 walk a byte path, 9 to 12 approach,
 * shoot at and chase the hero by squared distance, and 16 to 18 handle engagement and the attack
 * script. tickCount, phase, command and engagedIndex are static and shared by every mover, so
 * update acts on the command from the latest updateFrame.
 */
public final class Mover {
	public int state;
	private static int tickCount;
	private static int phase;
	private static int command;
	/**
	 * Only decremented while above 0, so the -1 set by makeIdle stays until activate sets it to 0.
	 */
	public int timer;
	private byte[] path;
	public int pathIndex;
	private byte[] speeds;
	private int minSpeed;
	private int maxSpeed;
	public int speed;
	public int engaged = 0;
	public int chaseSpeed;
	public int idleFlag = 0;
	public boolean shooting = false;
	/**
	 * Index in the active mission's actors of the last mover to engage, or -1 once the attack
	 * script has started.
	 */
	public static int engagedIndex = -1;
	private Actor owner;

	private Mover(Actor a) {
		owner = a;
	}

	public static Mover createAttack(Actor a) {
		Mover ai = new Mover(a);
		// Kind 5 starts waiting in state 2, and every other kind starts held in state 16.
		ai.state = a.kind == 5 ? 2 : 16;
		return ai;
	}

	public static Mover createWithState(int state, Actor a) {
		Mover ai = new Mover(a);
		ai.state = state;
		return ai;
	}

	public static Mover createFollow(byte[] path, byte[] speeds, Actor a) {
		Mover ai = new Mover(a);
		if (path == null)
			throw new RuntimeException("null waypoints for follow AI");
		if (speeds == null || speeds.length != path.length)
			throw new RuntimeException("bad waypoint speeds");
		ai.path = path;
		ai.speeds = speeds;
		ai.pathIndex = 0;
		// The mask reads the byte as 0 to 255, so a stored -1 gives speed 255.
		ai.speed = speeds[0] & 0xff;
		ai.state = 7;
		return ai;
	}

	public static Mover createPatrol(byte[] path, int minSpd, int maxSpd,
			Actor a) {
		Mover ai = new Mover(a);
		if (path == null)
			throw new RuntimeException("");
		ai.path = path;
		ai.minSpeed = minSpd & 0xff;
		ai.maxSpeed = maxSpd & 0xff;
		ai.speed = 0;
		ai.pathIndex = 0;
		ai.state = 8;
		return ai;
	}

	public static Mover createTarget(int chaseSpeed, Actor a) {
		Mover ai = new Mover(a);
		ai.chaseSpeed = chaseSpeed;
		ai.speed = 0;
		ai.state = 9;
		return ai;
	}

	public final void startCooldown() {
		timer = 24;
	}

	public final void makeIdle() {
		timer = -1;
		state = 2;
	}

	public final void reset() {
		timer = 0;
		state = 0;
	}

	public final void activate() {
		if (state != 2)
			return;
		timer = 0;
	}

	public static void updateFrame() {
		command = -1;
		// Counts the frames that left or right has been held, capped at 16; it is zeroed below for
		// any other key.
		tickCount = tickCount == 16 ? 16 : tickCount + 1;
		boolean freshPress = GameCanvas.keyHeldTicks == 1;
		int keyAction = GameCanvas.keyAction;
		switch (keyAction) {
		case 2:
			// Up gives a gear-up only when phase is 0, so holding it shifts once every fourth
			// frame.
			if (phase == 0)
				command = 2;
			phase = (phase + 1) % 4;
			break;
		case 4:
			command = 4;
			break;
		case 6:
			command = 6;
			break;
		case 8:
			// Holding down: frame 1 (phase 0) shifts down, frames 2 and 3 do nothing, frame 4
			// (phase 3) gives -2, which stops the owner, and then the cycle repeats.
			if (phase == 3)
				command = -2;
			else if (phase == 0)
				command = 8;
			phase = (phase + 1) % 4;
			break;
		case 5:
			// Fire acts only on the first frame of a press, when keyHeldTicks is 1.
			if (freshPress)
				command = 5;
			break;
		case 7:
			if (GameCanvas.cheatEnabled && freshPress) {
				MissionState.queueAction(24);
			}
			break;
		case 9:
			if (GameCanvas.cheatEnabled && freshPress)
				MissionState.queueAction(-24);
			break;
		}
		if (keyAction != 4 && keyAction != 6)
			tickCount = 0;
		if (keyAction != 2 && keyAction != 8)
			phase = 0;
	}

	private void steer(int sign) {
		// + binds before <<, so the amount is ((tickCount + 16) << 15) / 32: 17408 on the first
		// held frame, rising to 32768 once tickCount reaches 16.
		owner.steer(sign * ((tickCount + 16 << 15) / 32));
	}

	private void runCommand() {
		MissionState ms = MissionState.active;
		// While the chase car is in state 20 during mission kind 5, keys shift the hero's gear
		// within 2..5 or set chaseBoost on 5 instead of steering.
		if (MissionState.isMissionKind(5) && findChaseCar() != null && findChaseCar().mover.state == 20) {
			if (command == 5) {
				owner.chaseBoost = ms.computeScore(Game.hero.gear);
				// A negative score counts as a failure: the mover enters state 1 with a 24-frame
				// timer and alarm 2 is tried.
				if (owner.chaseBoost < 0) {
					state = 1;
					timer = 24;
					MissionState.tryTriggerAlarm(2);
				}
				ms.resetTimers();
			} else if (command == 2) {
				if (Game.hero.gear < 5)
					Game.hero.gear++;
			} else if (command == 8) {
				if (Game.hero.gear > 2)
					Game.hero.gear--;
			}
		} else {
			switch (command) {
			case 4:
				steer(1);
				break;
			case 6:
				steer(-1);
				break;
			case 2:
				owner.shiftGear(1);
				break;
			case 8:
				owner.shiftGear(-1);
				break;
			case -2:
				owner.stop();
				break;
			case 5:
				// Fire is resolved in priority order: a pending Game.lastResult, then killing a
				// shooting unit, then resetting the path at gear 0, and last moveFollowing, whose
				// failure sets the timed state 1.
				Actor unit = findShootingUnit();
				if (Game.lastResult != -1)
					MissionState.onSlotPressed(Game.lastResult);
				else if (unit != null) {
					unit.mover.shooting = false;
					unit.mover.state = 13;
					unit.kill();
					GameCanvas.clearKey();
				} else if (owner.gear == 0)
					owner.resetPath();
				else if (!owner.moveFollowing()) {
					state = 1;
					timer = 24;
				}
				break;
			}
		}
		// State 1 is a timed marker in which commands still run, and it falls back to 0 once timer
		// reaches 0.
		if (state == 1 && timer == 0)
			state = 0;
	}

	private int ownerIndex() {
		for (int i = 0; i < MissionState.active.actors.length; ++i)
			if (MissionState.active.actors[i] == owner)
				return i;
		return -1;
	}

	public static Actor findShootingUnit() {
		if (MissionState.active == null)
			return null;
		for (int i = 0; i < MissionState.active.actors.length; ++i) {
			Actor b = MissionState.active.actors[i];
			if (b.kind == 2 && b.mover.shooting)
				return b;
		}
		return null;
	}

	public static Actor findChaseCar() {
		if (MissionState.active == null)
			return null;
		Actor[] actors = MissionState.active.actors;
		for (int i = 0; i < actors.length; ++i)
			if (actors[i].kind == 5)
				return actors[i];
		return null;
	}

	public final int getProgress() {
		// Counts completed laps: with 10 waypoints and pathIndex 23 it returns 2. It reads speeds,
		// so it only works on follow movers.
		return pathIndex / speeds.length;
	}

	private void stepFollow() {
		// The speed comes from the current waypoint's entry, wrapped by the length of speeds.
		speed = speeds[pathIndex % speeds.length] & 0xff;
		moveAlongPath();
	}

	private void stepPatrol() {
		moveAlongPath();
	}

	public final void slowDown() {
		if (speed > minSpeed)
			--speed;
	}

	public final void speedUp() {
		// In mission 14, speeding up also moves the mover into patrol state 8.
		if (MissionState.currentMission == 14)
			state = 8;
		if (speed < maxSpeed)
			++speed;
	}

	private void moveAlongPath() {
		byte b = readPathByte();
		// When applyStep returns true the index advances and the next byte is read, so
		// setFrameByte gets the new waypoint's byte; for the hero this also runs one script step.
		if (owner.applyStep(b)) {
			++pathIndex;
			b = readPathByte();
			if (owner == Game.hero)
				MissionState.runScriptStep();
		}
		owner.setFrameByte(b);
	}

	private byte readPathByte() {
		return path[Game.wrap(0, path.length, pathIndex)];
	}

	public final boolean isReady() {
		if (timer == 0)
			return true;
		return false;
	}

	public final void engage() {
		state = 17;
		engagedIndex = ownerIndex();
		timer = 32;
	}

	public final void update() {
		Actor player = Game.hero;
		if (timer > 0)
			--timer;
		int dx = 0;
		int dz = 0;
		int d2 = 0;
		switch (state) {
		case 0:
		case 1:
		case 3:
			if (!MissionState.isScriptRunning()) {
				runCommand();
			}
			break;
		case 2:
			if (timer == 0) {
				if (owner.kind == 0) {
					state = 0;
				} else if (owner.kind == 1) {
					state = 8;
				} else {
					// Kinds other than 0, 1 and 3 stay waiting in state 2.
					if (owner.kind != 3)
						break;
					if (MissionState.active.type == 1 && MissionState.currentMission != 11) {
						state = 8;
					} else {
						owner.advance();
					}
				}
				if (state == 8) {
					// A patrol entered from waiting starts at its minimum speed.
					speed = minSpeed;
				}
			}
			break;
		case 7:
			stepFollow();
			break;
		case 8:
			stepPatrol();
			break;
		case 9:
			owner.advance();
			if (owner.kind != 2)
				break;
			dx = owner.getX() - player.getX();
			dz = owner.getY() - player.getY();
			d2 = Game.mulFixed(dx, dx) + Game.mulFixed(dz, dz);
			// A squared distance exactly equal to 1146880 matches neither branch and keeps state
			// 9.
			if (d2 < 1310720 && d2 > 1146880) {
				MissionState.claimReward(7);
			} else if (d2 < 1146880) {
				// Close enough: opens a 112-frame window in state 10 during which the unit may
				// shoot.
				timer = 112;
				state = 10;
			}
			break;
		case 10:
			dx = owner.getX() - player.getX();
			dz = owner.getY() - player.getY();
			d2 = Game.mulFixed(dx, dx) + Game.mulFixed(dz, dz);
			// While the timer runs and the hero's gear is 0 to 3, the unit shoots within 557056
			// and otherwise waits.
			if (timer > 0 && (Game.hero.gear == 0 || Game.hero.gear == 1 || Game.hero.gear == 2 || Game.hero.gear == 3)) {
				if (timer > 0 && d2 < 557056) {
					shooting = true;
					MissionState.claimReward(8);
				}
				break;
			}
			// Reached once the window runs out or the hero's gear is above 3: shooting stops, and
			// the unit either chases in state 12 or goes back to approaching in state 9.
			shooting = false;
			if (d2 < 1146880) {
				state = 12;
				MissionState.tryTriggerAlarm(3);
				MissionState.claimReward(9);
			} else {
				state = 9;
			}
			break;
		case 12:
			speed = chaseSpeed;
			engaged = 1;
			if (player != null)
				owner.attackTarget(player);
			if (timer == 0) {
				dx = owner.getX() - player.getX();
				dz = owner.getY() - player.getY();
				d2 = Game.mulFixed(dx, dx) + Game.mulFixed(dz, dz);
				// The chase ends only after timer reaches 0 and the hero is beyond this distance.
				if (d2 > 3932160)
					state = 9;
			}
			break;
		case 13:
			break;
		case 14:
			break;
		case 16:
			engaged = 1;
			speed = 0;
			break;
		case 17:
			if (player != null) {
				speed = Game.hero.baseSpeed;
				engaged = 2;
				owner.faceTarget(player);
				dx = owner.getX() - player.getX();
				dz = owner.getY() - player.getY();
				d2 = Game.mulFixed(dx, dx) + Game.mulFixed(dz, dz);
				if (d2 > 655360 && MissionState.isMissionKind(4)) {
					startAttack();
				} else if (d2 > 327680) {
					// Division runs first, so a base speed of 16 gives 16/8*10 = 20 when far and
					// 16/10*8 = 8 when near; a distance of exactly 327680 keeps the base speed.
					speed = speed / 8 * 10;
				} else if (d2 < 327680) {
					speed = speed / 10 * 8;
				}
			}
			break;
		case 18:
			engaged = 1;
			speed = 0;
			// After startAttack's 8 frames, attack script 43 starts, engagedIndex is cleared and
			// the mover holds in state 16.
			if (timer == 0) {
				MissionState.startScript(43);
				engagedIndex = -1;
				state = 16;
			}
			break;
		}
	}

	public final void startAttack() {
		MissionState.tryTriggerAlarm(0);
		timer = 8;
		state = 18;
		Game.setCameras(Game.hero, null);
		speed = 0;
	}
}
