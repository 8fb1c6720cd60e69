import javax.microedition.lcdui.game.Sprite;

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
	byte    lives;
	byte    health;
	byte    energy;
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
	int     climbIndex;
	int     checkpointX;
	int     checkpointY;
	int     bigBonusTimer;
	int     smallBonusTimer;
	int     pendingBonus;
	boolean attacking;
	boolean strikeActive;
	boolean jumpQueued;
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

	static boolean canEnterLevel() {
		return true;
	}

	void moveTo(int x, int y, boolean collide) {
	}

	void landOnFloor() {
	}

	void setPose(int pose) {
	}

	void setPowerLevel(int level) {
	}

	void respawn() {
	}

	void takeDamage(int amount) {
	}

	void addScore(int points) {
	}
}
