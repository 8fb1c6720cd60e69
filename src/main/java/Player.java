import javax.microedition.lcdui.game.Sprite;

/**
 * The player as GameScreen drives it: position in fixed point (pixelX/Y, <<4) and pixels
 * (posX centre, posY feet), tile collision, lives, health, energy, coins and the level stats.
 */
final class Player {
	Sprite  sprite;
	int     posX;
	int     posY;
	int     pixelX;
	int     pixelY;
	int     vx;
	int     vy;
	byte    facing;
	int     pose;
	int     animFrame;
	int     animLength;
	int     anchorX;
	int     anchorY;
	int     width;
	int     height;
	int     hitWidth;
	int     hitHeight;
	int     hitRange;
	byte    lives      = 3;
	byte    health     = 20;
	byte    energy     = 10;
	int     coins;
	int     invulnTimer;
	int     hurtTimer;
	int     fireCooldown;
	int     idleTimer;
	int     jumpTimer;
	int     levelTimer;
	int     attackCharge;
	int     attackDepth;
	int     stompCooldown;
	int     momentum;
	int     airTime;
	int     sightRange;
	int     bobPhase;
	int     climbIndex = -1979;
	int     checkpointX;
	int     checkpointY;
	int     bigBonusTimer;
	int     smallBonusTimer;
	int     pendingBonus;
	boolean attacking;
	boolean strikeActive;
	boolean canJump;
	boolean lockedOut;
	boolean leftKey;
	boolean rightKey;
	boolean upKey;
	boolean downKey;
	boolean fireKey;
	byte[]  switches   = new byte[4];
	byte[]  slotKinds  = new byte[8];
	byte[]  slotValues = new byte[8];
	byte[]  slotStates = new byte[8];
	int     statA;
	int     statAMax;
	int     statB;
	int     statBMax;
	int     statC;
	int     statCMax;
	int     statD;
	int     statTime;

	/**
	 * Sizes come from the player sheet (sprite 10, 6 frames). The strike reaches 20 px below an
	 * enemy as it does below an item point (GameScreen.drawWorld), and a boss sees the player
	 * within the player's height above or below it.
	 */
	Player() {
		sprite = Resources.sprites[10];
		width = sprite == null ? 24 : sprite.getWidth();
		height = sprite == null ? 36 : sprite.getHeight();
		anchorX = width / 2;
		anchorY = height / 3;
		attackDepth = 20;
		sightRange = height;
	}

	/**
	 * Every map level is open; no trial or progress limit gates its door.
	 */
	static boolean canEnterLevel() {
		return true;
	}

	/**
	 * Moves to the fixed-point x, y. With collide the body (hitWidth by hitHeight above the feet)
	 * stops at walls and ceilings and lands on floors, tiles and bricks alike; landing makes the
	 * player able to jump, as does a tick right after airTime was zeroed (a stomp). momentum (a
	 * push from what the player stands on) is added to x.
	 */
	void moveTo(int x, int y, boolean collide) {
		// Without collision both the fixed-point and pixel positions are set directly; vx, vy,
		// canJump and the timers keep their values.
		if (!collide) {
			pixelX = x;
			pixelY = y;
			posX = x >> 4;
			posY = y >> 4;
			return;
		}
		World w = GameScreen.world;
		// momentum is added before the wall test, so a push from what the player stands on is
		// stopped by walls like a step of its own.
		x += momentum;
		int nx = x >> 4;
		if (nx != posX) {
			// edge is the leading side of the body, and it is tested at the feet, the middle and
			// the head.
			int edge = nx > posX ? nx + hitRange : nx - hitRange;
			if (w.solidAt(edge, posY - 1) || w.solidAt(edge, posY - hitHeight / 2) || w.solidAt(edge, posY - hitHeight)) {
				// Snaps the body beside the wall tile. Moving right with nx 37 and hitRange 6
				// gives edge 43 in tile 32..47, so nx becomes 32-6-1 = 25. Moving left with nx 20
				// gives edge 14, so nx becomes 0+16+6 = 22.
				nx = nx > posX ? (edge & ~15) - hitRange - 1 : (edge & ~15) + 16 + hitRange;
				x = nx << 4;
				vx = 0;
			}
		}
		int ny = y >> 4;
		boolean landed = false;
		// Falling or level, the feet pixel ny is tested and the feet are snapped to the top of
		// that tile (ny 37 becomes 32).
		if (ny >= posY) {
			if (w.solidAt(nx - hitRange, ny) || w.solidAt(nx + hitRange, ny)) {
				ny &= ~15;
				y = ny << 4;
				if (vy > 0) vy = 0;
				landed = true;
			}
		} else if (w.solidAt(nx - hitRange, ny - hitHeight) || w.solidAt(nx + hitRange, ny - hitHeight)) {
			// Subtraction binds tighter than &, so this is ((ny-hitHeight) & ~15) + 16 +
			// hitHeight. With ny 50 and hitHeight 30 the head goes from 20 to 32, so ny becomes
			// 62.
			ny = (ny - hitHeight & ~15) + 16 + hitHeight;
			y = ny << 4;
			vy = 0;
			jumpTimer = 0;
		}
		pixelX = x;
		pixelY = y;
		posX = nx;
		posY = ny;
		// This reads airTime before it is updated, so the tick after leaving the ground can still
		// jump.
		canJump = landed || airTime == 0;
		airTime = landed ? 0 : airTime + 1;
		if (landed) {
			// The last place stood on is the checkpoint; a respawn uses the spawn point nearest it.
			checkpointX = posX;
			checkpointY = posY;
		}
		// Idle: standing with no key held.
		if (landed && vx == 0 && !leftKey && !rightKey && !upKey && !downKey && !fireKey) {
			idleTimer++;
		} else {
			idleTimer = 0;
		}
	}

	/**
	 * After a teleport: out of any floor the feet are in, down onto the floor below, and the
	 * camera placed there at once.
	 */
	void landOnFloor() {
		World w = GameScreen.world;
		int y = posY;
		// This first rises while the pixel above the feet is solid, then drops until the feet
		// pixel is solid or deathY is reached.
		while (y > 0 && w.solidAt(posX, y - 1)) {
			y--;
		}
		while (y < w.deathY && !w.solidAt(posX, y)) {
			y++;
		}
		moveTo(posX << 4, y << 4, false);
		vy = 0;
		canJump = true;
		// cameraX -1 makes updateCamera snap rather than ease.
		w.cameraX = -1;
		w.updateCamera();
	}

	void setPose(int pose) {
		this.pose = pose;
	}

	/**
	 * A shot of power 1..3 spends that much energy.
	 */
	void setPowerLevel(int level) {
		// Clamped at 0, so energy 1 with a level 3 shot leaves 0, not a negative byte.
		energy = (byte) Math.max(0, energy - level);
	}

	/**
	 * A life is lost (counted in stat D) and health restored; the caller puts the player at a
	 * spawn point. With no lives left the game-over message opens (state 16).
	 */
	void respawn() {
		lives--;
		statD++;
		health = 20;
		vx = 0;
		vy = 0;
		invulnTimer = 40;
		attacking = false;
		attackCharge = 0;
		// lives is a byte and is clamped, so the HUD never shows a negative count.
		if (lives <= 0) {
			lives = 0;
			GameScreen.messageBox = new MessageBox();
			GameScreen.messageBox.open("/over.d", 208 - 2 * Resources.borderSize, true);
			GameScreen.screenState = 16;
		}
	}

	/**
	 * A hit takes health and makes the player blink (invulnerable) for about a second. At no
	 * health a life goes and the player is back at the spawn point nearest the checkpoint.
	 */
	void takeDamage(int amount) {
		// One hit per blink. A fatal hit ends with respawn's 40 ticks rather than the 30 set
		// below, because respawn runs after them.
		if (invulnTimer > 0 || lives <= 0) return;
		health = (byte) Math.max(0, health - amount);
		hurtTimer = 10;
		invulnTimer = 30;
		if (health == 0) {
			respawn();
			if (lives > 0) {
				World w = GameScreen.world;
				int spawn = w.findSpawn(checkpointX, checkpointY);
				// This is placed without collision. The checkpoint stays where it was until the
				// next landing.
				moveTo(w.pointX[spawn] << 4, w.pointY[spawn] << 4, false);
			}
		}
	}

	/**
	 * Score is counted in coins, the value the HUD shows and the high-score table takes.
	 */
	void addScore(int points) {
		coins += points;
	}
}
