/*
 * Holds the state of one stage actor, together with the static play state that all actors share:
 * the player reference, camera limits, experience, equipment stats and alert counters. tryActivate
 * fills an actor from its level record, and chooseScript then registers it in the shared slots.
 * update runs each frame and dispatches to player input, enemy chase and attack, or object
 * triggers; followPath instead drives position from cutscene keyframes. Blows flow from strike to
 * hurt to defeated, which pays experience and levels the player through loadStats. releaseSlot
 * clears the shared references before a slot is reused. Positions are world pixels shifted left by
 * 8.
 */
import javax.microedition.lcdui.Graphics;

// Every object of a stage: the player (kind 0), the characters of sheets 1..11 and the
// stage objects of kind 17, whose action says what they do (trigger, camera limit, end,
// mission point, tutorial hint).
// Level record after the part GameScreen.parseActors reads: +2 u8 kind, +3 u8 action,
// +8 s16 x, +10 s16 y (world pixels), +22 s16 stats[(len - 16) / 2].
// Character stats: [1] hp, [5] attack, [6] armour, [7] 0 enemy, 1 boss, 2 last boss, 3 friend.
// Object stats: [0] next trigger, [1] limit side, hint bits or 1 = end waits for the boss,
// [2] cutscene (dialog from 20), [3]/[4] dialog lines.
public final class Actor implements EffectTables {
	/**
	 * The ACT_ values index sheet.sequences; kind-17 objects reuse the action field for the OBJ_
	 * values.
	 */
	static final int ACT_STAND = 0;
	static final int ACT_WALK = 1;
	static final int ACT_STRIKE = 2;
	static final int ACT_HURT = 3;
	static final int ACT_DOWN = 4;
	static final int ACT_SKILL = 5;
	static final int OBJ_TRIGGER = 0;
	static final int OBJ_LIMIT = 1;
	static final int OBJ_END = 2;
	static final int OBJ_MISSION = 3;
	static final int OBJ_HINT = 4;
	/**
	 * Caps the player's level and divides the level growth in statsFor.
	 */
	static final int MAX_LEVEL = 29;
	/**
	 * Gap in pixels at which characters stand from the player, and the base of the strike's reach.
	 */
	static final int REACH = 36;

	static Actor player;
	/**
	 * Indexed by the side number in stats[1] of each limit object.
	 */
	static Actor[] limits = new Actor[4];
	static short[] tempRect = new short[4];
	static int[] seenCutscenes = new int[12];
	static int alertState;
	static int alertTimer;
	static int alertValue;
	static int countLeft;
	static int countRight;
	static int crowdShift;
	static int viewOffsetX;
	static int viewOffsetY;
	static int spawnState;
	static int comboState;
	static int bonusMode;
	static int introMode;
	static int score;
	static int killStreak;
	static boolean bossDefeated;
	static Actor lastTarget;
	static Actor lastAttacker;
	static Actor linkedActor;
	static Actor heldActor;
	static int level;
	static int energy;
	static int maxEnergy = 100;
	static int weaponId = -1;
	static int armorId = -1;
	static int helmId = -1;
	static int upgradeFlags;
	static int critChance;
	static int dodgeChance;
	static int armor;
	static int charges;
	static int revives;
	static int countdown;
	static int limit;
	static int roomType;

	/**
	 * -1 marks an actor holding no slot; reset restores it.
	 */
	int slot = -1;
	int actorId;
	Actor target;
	SpriteSheet sheet;
	int kind;
	int action;
	int posX;
	int posY;
	/**
	 * Draw order key: the y pixel for characters, -1 for objects.
	 */
	int depth = -1;
	int drawFlags;
	int spriteIndex = -1;
	int keyFrameIndex;
	int[] stats;
	int moveFlags;
	boolean facingLeft;
	int scrollPush;
	int hp;
	int maxHp;
	int attack;
	int rage;
	int maxRage = 100;
	int portrait;
	int step;
	int stepTime;
	int timer;
	int cooldown;

	/**
	 * An id below 0 leaves the actor without level data, so kind, sheet and stats keep their
	 * previous values.
	 */
	final boolean tryActivate(int shell, int id) {
		slot = shell;
		actorId = id;
		if (id < 0) {
			return true;
		}
		byte[] data = GameScreen.levelData;
		int r = GameScreen.actorOffsets[id];
		kind = data[r + 2] & 0xff;
		sheet = GameScreen.sheets[kind];
		posX = GameScreen.makeShort(data[r + 8], data[r + 9]) << 8;
		posY = GameScreen.makeShort(data[r + 10], data[r + 11]) << 8;
		// The record length is a big-endian u16 at its start; a length of 32 gives (32 - 16) / 2 =
		// 8 stats, read from offset 22.
		stats = new int[(GameScreen.readBigEndian(data, r, 2) - 16) / 2];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = GameScreen.makeShort(data[r + 22 + i * 2], data[r + 23 + i * 2]);
		}
		setAction(data[r + 3] & 0xff);
		portrait = kind;
		if (kind == 0) {
			// The player's stats come from its level and equipment, not the record, and refilling
			// gives full hp.
			loadStats(level, true);
		} else if (kind < 12) {
			hp = maxHp = stats[1];
			attack = stats[5];
		}
		depth = kind < 17 ? posY >> 8 : -1;
		return true;
	}

	/**
	 * Registers the actor: as the player, as a camera limit for its side, or, for a boss or last
	 * boss, by starting the alert.
	 */
	final void chooseScript() {
		if (kind == 0) {
			player = this;
		} else if (kind == 17 && action == OBJ_LIMIT) {
			limits[stats[1]] = this;
		} else if (kind < 12 && (stats[7] == 1 || stats[7] == 2)) {
			alertState = 1;
			alertTimer = 0;
		}
	}

	/**
	 * Drops every shared reference to this actor so none outlives its slot; it always returns
	 * true.
	 */
	final boolean releaseSlot() {
		if (player == this) {
			player = null;
		}
		for (int i = 0; i < 4; i++) {
			if (limits[i] == this) {
				limits[i] = null;
			}
		}
		if (linkedActor == this) {
			linkedActor = null;
		}
		if (heldActor == this) {
			heldActor = null;
		}
		if (lastTarget == this) {
			lastTarget = null;
		}
		if (MenuScreens.targetActor == this) {
			MenuScreens.targetActor = null;
		}
		return true;
	}

	final void reset() {
		slot = -1;
		spriteIndex = -1;
		depth = -1;
		drawFlags = 0;
		target = null;
		hp = 0;
		rage = 0;
		moveFlags = 0;
		facingLeft = false;
		timer = 0;
		cooldown = 0;
		step = 0;
		stepTime = 0;
	}

	/**
	 * The animation restarts only when the action changes, so calling this every frame with the
	 * same action keeps it playing.
	 */
	final void setAction(int a) {
		if (action != a) {
			step = 0;
			stepTime = 0;
		}
		action = a;
	}

	private void animate() {
		// Sequences hold (frame, duration) byte pairs. After the duration of the current step in
		// updates, step advances and wraps at sequenceLengths.
		if (++stepTime >= sheet.sequences[action][(step << 1) + 1]) {
			stepTime = 0;
			step = (step + 1) % sheet.sequenceLengths[action];
		}
	}

	final void render(Graphics g) {
		int pal = 0;
		// Only the player, outside selected levels 0 and 11, takes the palette of its armour.
		if (kind == 0 && MenuScreens.selectedLevel != 0 && MenuScreens.selectedLevel != 11) {
			pal = appearanceFor(armorId);
		}
		sheet.drawFrame(pal, sheet.sequences[action][step << 1] & 0xff, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, facingLeft, false, g);
	}

	// follows the path of this actor in the current cutscene: 8-byte points of
	// s16 frame, u8 action, s16 x, s16 y, u8 facing left
	final void followPath() {
		byte[] path = GameScreen.cutscenePaths[GameScreen.currentCutscene][spriteIndex];
		int points = path.length / 8;
		// keyFrameIndex is not reset here, so it only moves forward to the last point whose frame
		// has been reached.
		while (keyFrameIndex + 1 < points && GameScreen.makeShort(path[keyFrameIndex * 8 + 8], path[keyFrameIndex * 8 + 9]) <= GameScreen.cutsceneFrame) {
			keyFrameIndex++;
		}
		int p = keyFrameIndex * 8;
		int x = GameScreen.makeShort(path[p + 3], path[p + 4]) << 8;
		int y = GameScreen.makeShort(path[p + 5], path[p + 6]) << 8;
		if (keyFrameIndex + 1 < points) {
			int from = GameScreen.makeShort(path[p], path[p + 1]);
			int span = GameScreen.makeShort(path[p + 8], path[p + 9]) - from;
			int done = GameScreen.cutsceneFrame - from;
			if (span > 0 && done > 0) {
				// Linear interpolation: from 100 px (25600) toward 140 px (35840) over a span of
				// 10 frames, 4 frames done gives 25600 + 1024 * 4 = 29696, which is 116 px.
				x += ((GameScreen.makeShort(path[p + 11], path[p + 12]) << 8) - x) / span * done;
				y += ((GameScreen.makeShort(path[p + 13], path[p + 14]) << 8) - y) / span * done;
			}
		}
		posX = x;
		posY = y;
		facingLeft = path[p + 7] != 0;
		// Objects take only position and facing; characters also take action, depth and animation.
		if (kind < 17) {
			setAction(path[p + 2] & 0xff);
			depth = posY >> 8;
			animate();
		}
	}

	final void update() {
		if (kind == 17) {
			updateObject();
			return;
		}
		if (kind == 0) {
			updatePlayer();
		} else if (kind < 12) {
			updateCharacter();
		}
		animate();
	}

	private void updatePlayer() {
		// A dead player lies down; after 30 frames of play on screen 9 the game moves to screen
		// 30.
		if (hp <= 0) {
			setAction(ACT_DOWN);
			if (++timer > 30 && GameScreen.currentScreen == 9) {
				GameScreen.setCurrentScreen(30);
			}
			return;
		}
		// A running timer locks input, and the hit lands once mid-swing: at 4 of the strike's 8
		// frames and 8 of the skill's 14.
		if (timer > 0) {
			timer--;
			if (action == ACT_STRIKE && timer == 4) {
				strike(REACH + 10, attack, 1);
			} else if (action == ACT_SKILL && timer == 8) {
				strike(120, attack * 3, 8);
			}
			return;
		}
		if (GameScreen.currentScreen != 9 || GameScreen.inDialog || GameScreen.levelEnding) {
			setAction(ACT_STAND);
			return;
		}
		// Key bit 1048576 strikes; bit 32 spends a charge on the skill.
		if (GameScreen.isPressed(1048576)) {
			setAction(ACT_STRIKE);
			timer = 8;
			return;
		}
		if (GameScreen.isPressed(32) && charges > 0) {
			charges--;
			GameScreen.chargeUsed = true;
			GameScreen.startShake(1, 6, 1, 2, 0, 12, 1);
			setAction(ACT_SKILL);
			timer = 14;
			return;
		}
		// a double tap left or right runs until the key is let go
		if (GameScreen.isDoubleTapped(12)) {
			moveFlags |= 4;
		} else if (!GameScreen.isHeld(12)) {
			moveFlags &= ~4;
		}
		// Running doubles the horizontal speed to 6 px; vertical speed stays 2 px.
		int speed = (moveFlags & 4) != 0 ? 6 : 3;
		int dx = 0;
		int dy = 0;
		if (GameScreen.isHeld(4)) {
			dx = -speed;
			facingLeft = true;
		} else if (GameScreen.isHeld(8)) {
			dx = speed;
			facingLeft = false;
		}
		if (GameScreen.isHeld(1)) {
			dy = -2;
		} else if (GameScreen.isHeld(2)) {
			dy = 2;
		}
		moveBy(dx, dy);
		// Keeps the player between 10 and 230 px from the camera's left edge.
		if (posX >> 8 < GameScreen.cameraX + 10) {
			posX = GameScreen.cameraX + 10 << 8;
		} else if (posX >> 8 > GameScreen.cameraX + 230) {
			posX = GameScreen.cameraX + 230 << 8;
		}
		setAction(dx != 0 || dy != 0 ? ACT_WALK : ACT_STAND);
	}

	private void moveBy(int dx, int dy) {
		// Each axis is tested on its own against tile 0, so the actor slides along a wall. The y
		// test uses the x already moved.
		if (dx != 0 && GameScreen.getTileAt(posX + (dx << 8), posY) == 0) {
			posX += dx << 8;
		}
		if (dy != 0 && GameScreen.getTileAt(posX, posY + (dy << 8)) == 0) {
			posY += dy << 8;
		}
		depth = posY >> 8;
	}

	// hits every character in front of the player within reach
	private void strike(int reach, int power, int rageGain) {
		for (int i = GameScreen.firstActive; i >= 0; i = GameScreen.nextActor[i]) {
			Actor other = GameScreen.actors[i];
			int dx = (other.posX - posX) >> 8;
			int ahead = facingLeft ? -dx : dx;
			// Friends, dead characters and the player are skipped. Targets count from 8 px behind
			// to reach ahead, and within 16 px vertically.
			if (other.kind > 0 && other.kind < 12 && other.stats[7] != 3 && other.hp > 0 && ahead >= -8 && ahead <= reach
					&& Math.abs((other.posY - posY) >> 8) <= 16) {
				// Only blows that land, not dodged ones, count toward the combo and rage.
				if (other.hurt(this, power)) {
					GameScreen.comboHits++;
					if (GameScreen.comboHits > MenuScreens.maxCombo) {
						MenuScreens.maxCombo = GameScreen.comboHits;
					}
					GameScreen.spawnEffect(-1, 2, GameScreen.comboHits, 0, 200, 60, 0, false);
					MenuScreens.targetActor = other;
					MenuScreens.targetTimer = 0;
					lastTarget = other;
					// A normal strike gives 10 rage and the skill gives 80.
					addRage(rageGain * 10);
				}
			}
		}
	}

	/**
	 * Reaching maxRage drops all rage, including any excess, and grants a charge up to 3: for
	 * example, 95 + 10 becomes 0 and one charge.
	 */
	private void addRage(int amount) {
		rage += amount;
		if (rage >= maxRage) {
			rage = 0;
			if (charges < 3) {
				charges++;
			}
		}
	}

	// takes a blow; false when it was dodged
	final boolean hurt(Actor from, int power) {
		// Only the player can dodge, and only blows from the player can be doubled as critical
		// hits.
		int dodge = kind == 0 ? dodgeChance : 0;
		if (GameScreen.randRange(0, 99) < dodge) {
			GameScreen.spawnEffect(-1, 0, -1, 0, posX, posY - (60 << 8), 0, false);
			return false;
		}
		if (from == player && GameScreen.randRange(0, 99) < critChance) {
			power *= 2;
		}
		// Armour is subtracted with a floor of 1, so power 12 against armour 15 still deals 1.
		int damage = power - (kind == 0 ? armor : stats[6]);
		if (damage < 1) {
			damage = 1;
		}
		hp -= damage;
		GameScreen.spawnEffect(-1, kind == 0 ? 1 : 0, damage, 0, posX, posY - (60 << 8), 0, false);
		// Turns to face the attacker, so knockback in updateCharacter pushes away from it.
		facingLeft = from.posX < posX;
		setAction(ACT_HURT);
		// The timer stuns for 8 frames; the player's update only counts it down.
		timer = 8;
		if (kind == 0) {
			lastAttacker = from;
			GameScreen.playerHurt = true;
			GameScreen.spawnEffect(-1, 10, damage, 6, 15, 2, 0, false);
			addRage(5);
		} else {
			MenuScreens.totalDamage += damage;
			if (hp <= 0) {
				setAction(ACT_DOWN);
				// A beaten character stays down for 30 frames before defeated runs.
				timer = 30;
			}
		}
		return true;
	}

	private void updateCharacter() {
		// Friends (stats[7] 3) are never removed, even at 0 hp.
		if (hp <= 0 && stats[7] != 3) {
			if (--timer <= 0) {
				defeated();
			}
			return;
		}
		if (timer > 0) {
			timer--;
			moveBy(facingLeft ? 2 : -2, 0);
			return;
		}
		if (player == null || stats[7] == 3 || GameScreen.inDialog || GameScreen.levelEnding || player.hp <= 0) {
			setAction(ACT_STAND);
			return;
		}
		// countLeft and countRight tally, frame by frame, the characters on each side of the
		// player.
		int dx = (player.posX - posX) >> 8;
		int dy = (player.posY - posY) >> 8;
		if (dx > 0) {
			countLeft++;
		} else {
			countRight++;
		}
		// moveFlags 8: side chosen, 2: right of the player; the crowded side sends
		// one of its characters round to the other side
		if ((moveFlags & 8) == 0) {
			// 10 is 8 | 2: the side is chosen and is to the right of the player.
			moveFlags |= dx < 0 ? 10 : 8;
		}
		if (crowdShift > 0 && (moveFlags & 2) != 0 || crowdShift < 0 && (moveFlags & 2) == 0) {
			moveFlags ^= 2;
			crowdShift += crowdShift > 0 ? -1 : 1;
		}
		// The goal is the offset to a point 28 px beside the player on the chosen side. With the
		// right side and dx -50 the goal is -22, so the character steps 1 px left each frame until
		// within 4 px.
		int goal = dx + ((moveFlags & 2) != 0 ? REACH - 8 : 8 - REACH);
		facingLeft = dx < 0;
		if (cooldown > 0) {
			cooldown--;
		}
		// Moves at most 1 px per axis each frame, and attacks only once within 4 px on both axes.
		if (Math.abs(goal) > 4 || Math.abs(dy) > 4) {
			int x = posX;
			moveBy(goal > 4 ? 1 : goal < -4 ? -1 : 0, dy > 4 ? 1 : dy < -4 ? -1 : 0);
			if (posX == x && Math.abs(goal) > 4) {
				// a wall blocks the way to that side: take the other side
				moveFlags ^= 2;
			}
			setAction(ACT_WALK);
		} else if (cooldown == 0) {
			// Attacks every 40 frames and returns to standing once cooldown falls below 30.
			setAction(ACT_STRIKE);
			cooldown = 40;
			// Damage is skipped only while the player is still mid-hurt.
			if (player.timer == 0 || player.action != ACT_HURT) {
				player.hurt(this, attack);
			}
		} else if (cooldown < 30) {
			setAction(ACT_STAND);
		}
	}

	// a beaten character leaves the stage and pays its experience
	private void defeated() {
		// Sets bit 0x200 of its record's flags, as every spent trigger and object does.
		GameScreen.actorFlags[actorId] |= 0x200;
		MenuScreens.killCount++;
		if (GameScreen.missionActive) {
			GameScreen.missionCount++;
		}
		// Experience is maxHp / 5, and several levels can be gained at once. With energy 95 at
		// level 0, +20 gives 115, then 15 at level 1 with maxEnergy 150.
		energy += maxHp / 5;
		while (energy >= maxEnergy && level < MAX_LEVEL) {
			energy -= maxEnergy;
			level++;
			player.loadStats(level, true);
		}
		// The last boss, outside a mission, ends the stage with the ending; any other boss only
		// sets bossDefeated.
		if (stats[7] == 2 && !GameScreen.missionActive) {
			bossDefeated = true;
			GameScreen.playingEnding = true;
			GameScreen.levelEnding = true;
			GameScreen.fadeCounter = GameScreen.endingLength;
		} else if (stats[7] > 0) {
			bossDefeated = true;
		}
		GameScreen.deactivateActor(slot);
	}

	private void updateObject() {
		// A trigger whose scene is running does nothing until cutsceneDone.
		if (action == OBJ_TRIGGER && GameScreen.cutsceneTrigger == this) {
			if (GameScreen.cutsceneDone) {
				// the cutscene or dialog has played: play goes on, or the next trigger starts
				GameScreen.cutsceneDone = false;
				GameScreen.inDialog = false;
				// One bit per cutscene number marks it as seen for the selected level.
				seenCutscenes[MenuScreens.selectedLevel] |= 1 << stats[2];
				GameScreen.actorFlags[actorId] |= 0x200;
				Actor next = stats[0] >= 0 ? GameScreen.getActor(stats[0]) : null;
				GameScreen.deactivateActor(slot);
				if (next != null) {
					next.playEvent();
				}
			}
			return;
		}
		// Objects act only once the player reaches their x, during normal play on screen 9.
		if (player == null || player.posX < posX || GameScreen.inCutscene || GameScreen.inDialog || GameScreen.currentScreen != 9) {
			return;
		}
		if (action == OBJ_TRIGGER) {
			playEvent();
		} else if (action == OBJ_END && !GameScreen.levelEnding && (stats[1] == 0 || bossDefeated)) {
			GameScreen.levelEnding = true;
			GameScreen.fadeCounter = GameScreen.fadeLength;
		} else if (action == OBJ_MISSION) {
			GameScreen.actorFlags[actorId] |= 0x200;
			GameScreen.deactivateActor(slot);
			GameScreen.discoverMission();
		} else if (action == OBJ_HINT && introMode == 1) {
			MenuScreens.buttonFlags |= stats[1];
			GameScreen.actorFlags[actorId] |= 0x200;
			GameScreen.deactivateActor(slot);
		}
	}

	// starts this trigger's cutscene, or its dialog for numbers from 20, unless seen
	final void playEvent() {
		// The record is marked spent even when the event was already seen and is skipped.
		GameScreen.actorFlags[actorId] |= 0x200;
		if ((seenCutscenes[MenuScreens.selectedLevel] & 1 << stats[2]) != 0) {
			GameScreen.deactivateActor(slot);
			return;
		}
		GameScreen.currentCutscene = stats[2];
		GameScreen.cutsceneTrigger = this;
		GameScreen.cutsceneFrame = -1;
		// Numbers from 20 open dialog pages stats[3] to stats[4] instead of a cutscene.
		if (stats[2] >= 20) {
			GameScreen.inDialog = true;
			MenuScreens.dialogPage = stats[3];
			MenuScreens.lastPage = stats[4];
			GameScreen.currentCutscene = -1;
			GameScreen.cutsceneReady = false;
		} else {
			GameScreen.inCutscene = true;
		}
		GameScreen.updateCamera(false);
	}

	/**
	 * maxEnergy grows 50 per level. Without refill, hp is kept and only clamped to the new
	 * maximum.
	 */
	final void loadStats(int lv, boolean refill) {
		int[] s = statsFor(lv, weaponId, armorId, helmId);
		maxEnergy = 100 + 50 * lv;
		maxHp = s[0];
		attack = s[1];
		critChance = s[2];
		dodgeChance = s[3];
		armor = s[4];
		if (refill || hp > maxHp) {
			hp = maxHp;
		}
	}

	final void applyScript(int script) {
		timer = 0;
		cooldown = 0;
		setAction(ACT_STAND);
	}

	// stats with item candidate (-1: none) in place of the equipped item of its kind
	static int[] computeStats(int weapon, int armour, int helm, int candidate) {
		// Item ids from 21 are weapons, 13 to 20 armour, and below 13 helms; assignSlot uses the
		// same ranges.
		if (candidate >= 21) {
			weapon = candidate;
		} else if (candidate >= 13) {
			armour = candidate;
		} else if (candidate >= 0) {
			helm = candidate;
		}
		return statsFor(level, weapon, armour, helm);
	}

	// maxHp, attack, crit %, dodge %, armour: base values grown by level, plus the items
	private static int[] statsFor(int lv, int weapon, int armour, int helm) {
		int[] s = new int[5];
		for (int k = 0; k < 5; k++) {
			// Grows linearly from limits[k] at level 0 to limits[12 + k] at MAX_LEVEL with integer
			// division: base 100, top 390, level 10 gives 100 + 290 * 10 / 29 = 200.
			s[k] = EffectTables.limits[k] + (EffectTables.limits[12 + k] - EffectTables.limits[k]) * lv / MAX_LEVEL
					+ MenuScreens.lookupValue(weapon, k) + MenuScreens.lookupValue(armour, k) + MenuScreens.lookupValue(helm, k);
		}
		return s;
	}

	// palette of pla.i for an armour
	static int appearanceFor(int armour) {
		// Armour 17 gives palette 1 + 4 / 4 = 2; ids below 13 give palette 0.
		return armour < 13 ? 0 : 1 + (armour - 13) / 4;
	}

	/**
	 * Fills the first negative entry of the row; a full row leaves the item unplaced.
	 */
	static void assignSlot(int itemId) {
		int[] row;
		if (itemId >= 21) {
			row = MenuScreens.weaponSlots;
		} else if (itemId >= 13) {
			row = MenuScreens.slotValues[0];
		} else {
			row = MenuScreens.slotValues[1];
		}
		for (int i = 0; i < row.length; i++) {
			if (row[i] < 0) {
				row[i] = itemId;
				return;
			}
		}
	}

	// the prologue's experience does not count
	static void resetGlobals() {
		level = 0;
		energy = 0;
		charges = 0;
		maxEnergy = 100;
	}

	static void initStatics() {
		// Uses the same maxEnergy formula as loadStats, for the current level.
		maxEnergy = 100 + 50 * level;
	}
}
