/*
 * Drives the enemy and boss rules of a running game from JUnit. build loads a level through Host
 * and parks the frame loop in state 22, so run can step EnemyManager.updateEnemies and the shot
 * list by hand, one tick at a time. Helpers place an enemy, put the player, stomp or fire a shot.
 * Tests that need the live game set state 6 instead and poll through Host.waitFor for texts or
 * states. The fields w, p and e are shared by all the helpers and are set again by build, which
 * every test calls first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Issues 5 and 6: enemies placed, fought, saved; the bosses and the ending. Rule tests hold the
 * frame loop idle in state 22 (it has no case for 22) and step EnemyManager and ShotList.
 */
public class EnemiesTest {
	static World        w;
	static Player       p;
	/**
	 * Taken from w at build; saveAndContinueBringEnemiesBack reads it again from GameScreen.world
	 * after continuing, because PlayTest shows the world is null once SOFT1 saves.
	 */
	static EnemyManager e;

	/** Level n held in state 22. */
	static void build(int level) {
		w = Host.level(level);
		p = w.player;
		e = w.enemies;
		GameScreen.screenState = 22;
	}

	/** Each test leaves the game at the main menu for the next test class, without a save. */
	@After
	public void backToMenu() {
		// Idling first lets any frame under way end before toMenu starts sending keys.
		Host.idle();
		Host.toMenu();
	}

	/**
	 * Returns the first of the 50 slots holding the given kind, passing over slots whose fixedX is
	 * -1979, or -1 when none matches; levelTenFightThroughBothEndingTexts relies on that -1 once
	 * the boss is gone.
	 */
	static int slot(int kind) {
		for (int i = 0; i < 50; i++) {
			if (e.fixedX[i] != -1979 && e.kind[i] == kind) return i;
		}
		return -1;
	}

	static void put(int x, int y) {
		// Positions are given in pixels and moveTo takes sixteenths, so x 412 becomes 6592; both
		// velocities are zeroed so the next tick starts from rest.
		p.moveTo(x << 4, y << 4, false);
		p.vx = p.vy = 0;
		// The view as the world's camera would place it (cameraY stays at the map top).
		w.cameraX = Math.max(0, x - 104);
	}

	/** Enemy i at x, facing dir, patrolling (state 2) with no wait. */
	static void place(int i, int x, int dir) {
		// Sets the pixel and sixteenths positions together so they agree: x 400 gives fixedX 6400.
		e.fixedX[i] = (e.screenX[i] = x) << 4;
		e.direction[i] = (byte) dir;
		e.state[i] = 2;
		e.timer[i] = 0;
		// Refreshes the slot's sprite after its direction and state are changed by hand.
		e.updateSprite(i);
	}

	static void run(int ticks) {
		for (int n = 0; n < ticks; n++) {
			for (int i = 0; i < 50; i++) {
				// Each tick forces canHit true in all 50 slots before the enemies move, because
				// only this loop runs between hand-stepped ticks.
				e.canHit[i] = true;
			}
			e.updateEnemies();
			// Shots move after the enemies in each tick; a shot fired from 380 toward an enemy at
			// 400 hits within run(3).
			w.shots.update();
		}
	}

	/** The player falls onto enemy i, placed at 400 (top 136). */
	static void stomp(int i) {
		place(i, 400, 0);
		// Feet at y 140 sit 4 px below the enemy's top of 136, and x 412 is 12 px into it; with vy
		// 40 the player is falling, so one tick makes the landing.
		put(412, 140);
		p.vy = 40;
		run(1);
	}

	static void shoot(int x, int y, int dir) {
		// spawn returns the new shot's slot, which gets sprite 171, the sprite PlayTest sees on a
		// shot that spends 1 energy.
		w.shots.setSprite(w.shots.spawn(x, y, dir, 0), Resources.sprites[171]);
	}

	static boolean text(final String source) {
		// Waits up to 20 s, twice the default, for a message box showing the given resource path.
		return Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return GameScreen.messageShowing && source.equals(GameScreen.messageBox.source);
			}
		}, 20000);
	}

	/**
	 * Fire ends the run through restartLevel: with a top score, first the high-score entry,
	 * then the menu.
	 */
	static void fireEndsRunAtMenuWithoutSave() {
		// A score of 999999 qualifies whatever the stored table holds.
		p.coins = 999999;
		Host.tap(Host.FIRE);
		// Either another Displayable (the name entry) takes the screen, or the canvas reaches the
		// menu directly; returnToMenu brings the canvas back in the first case.
		Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return GameScreen.screenState == 4 || Display.getDisplay(M.midlet).getCurrent() != M.gameScreen;
			}
		});
		if (Display.getDisplay(M.midlet).getCurrent() != M.gameScreen) M.gameScreen.returnToMenu();
		assertEquals(4, GameScreen.screenState);
		// Tests that saved "B" at their start check that the save is gone once the run ends.
		assertFalse(GameScreen.saveExists("B"));
	}

	@Test
	public void patrolTurnAttackAndLobbedShotsHurt() {
		build(0);
		int c = slot(22);
		place(c, 540, 1);
		put(300, 160);
		run(25);
		assertEquals("turned at its bound", 0, e.direction[c]);
		// Once the enemy faces left, the player 30 px in front of it is within its reach, so one
		// tick switches it to charging (state 4).
		put(e.screenX[c] - 30, 160);
		run(1);
		assertEquals("charges the player ahead", 4, e.state[c]);
		build(8);
		int k = slot(29);
		place(k, 500, 0);
		// Level 8's kind 29 at 500 faces left with the player 20 px ahead of it, and one tick puts
		// it in state 9; 30 more ticks let a lob land, taking health from 20 to 18.
		put(480, 160);
		run(1);
		assertEquals(9, e.state[k]);
		run(30);
		assertEquals("a lobbed shot hurts 2", 18, p.health);
		// into a full shot pool: the ticks at timers 8 and 3 lob nothing
		fillShots();
		// From timer 9, seven ticks pass the lob points at 8 and 3 and reach 2, so a spawn that
		// finds no room does not stop the countdown.
		e.state[k] = 9;
		e.timer[k] = 9;
		run(7);
		assertEquals(2, e.timer[k]);
	}

	@Test
	public void strikeFrontBehindStompAndShot() {
		build(3);
		int k = slot(26);
		// Kind 26 at 400 faces left, and the player at 385 faces right while attacking, so the two
		// face each other.
		place(k, 400, 0);
		put(385, 160);
		p.facing = 1;
		p.attacking = true;
		run(1);
		assertEquals("front: 1", 1, e.health[k]);
		assertEquals(3, e.state[k]);
		assertEquals(40, p.coins);
		e.health[k] = 2;
		// Turned right, the enemy shows its back to the attacker, so the hit does double damage:
		// health 2 goes to 0, a kill counts in statA, and coins rise by 80 to 120.
		place(k, 400, 1);
		run(1);
		assertEquals("behind: double", 0, e.health[k]);
		assertEquals(0, e.state[k]);
		assertEquals(1, p.statA);
		assertEquals(120, p.coins);
		p.attacking = false;
		e.health[k] = 2;
		// With attacking off, the fall is a stomp; stunTimer 1 is the last count, so it turns
		// negative, the player bounces with vy -130 and health is untouched.
		e.stunTimer[k] = 1;
		stomp(k);
		assertTrue("stomp stuns", e.stunTimer[k] < 0);
		assertEquals(-130, p.vy);
		assertEquals(2, e.health[k]);
		put(300, 160);
		e.health[k] = 1;
		// The shot starts 20 px left of the enemy at height 140; with 1 health left the enemy dies
		// and 20 coins are paid.
		shoot(380, 140, 1);
		run(3);
		assertEquals("shot kills", 2, p.statA);
		assertEquals(120 + 20, p.coins);
	}

	@Test
	public void lastLifeEndsInGameOverAndMenu() {
		build(0);
		// Saves "B" so that the final check proves the run's end removes it.
		M.gameScreen.saveGame("B");
		final int c = slot(20);
		p.lives = 2;
		p.health = 1;
		// Kind 20 at 480 faces right with the player 12 px ahead; in state 6 the live loop runs
		// the touch that takes the last health point.
		place(c, 480, 1);
		put(492, 160);
		GameScreen.screenState = 6;
		assertTrue("a life lost", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return p.lives == 1 && p.health == 20;
			}
		}));
		Host.idle();
		// Clearing invulnTimer after the first death lets the second touch hurt at once.
		p.invulnTimer = 0;
		p.health = 1;
		place(c, 480, 1);
		put(492, 160);
		GameScreen.screenState = 6;
		// With one life left the death leads to state 16 with the game-over text open.
		assertTrue(Host.waitState(16));
		assertTrue(GameScreen.messageShowing);
		fireEndsRunAtMenuWithoutSave();
	}

	@Test
	public void saveAndContinueBringEnemiesBack() {
		build(0);
		int c = slot(22);
		place(c, 540, 1);
		// 300 ms of live frames let the enemy walk; idling then freezes it so its x can be
		// recorded.
		GameScreen.screenState = 6;
		Host.sleep(300);
		Host.idle();
		final int x = e.screenX[c];
		GameScreen.screenState = 6;
		// SOFT1 saves and goes to menu 4, FIRE continues to the map screen 15, then FIRE closes
		// its text and SOFT2 starts play again.
		Host.tap(Host.SOFT1);
		assertTrue(Host.waitState(4));
		Host.tap(Host.FIRE);
		assertTrue(Host.waitState(15));
		Host.tap(Host.FIRE);
		Host.tap(Host.SOFT2);
		assertTrue(Host.waitState(6));
		e = GameScreen.world.enemies;
		assertEquals(22, e.kind[c]);
		// The enemy's x after continuing is allowed 3 px of drift from the recorded x, for the
		// frames run between setting 6 and pressing SOFT1.
		assertTrue(Math.abs(e.screenX[c] - x) <= 3);
		assertNotNull(e.sprites[c]);
		assertTrue("moving", Host.waitFor(new Host.Cond() {
			public boolean holds() {
				return Math.abs(e.screenX[slot(22)] - x) > 6;
			}
		}));
	}

	@Test
	public void levelFiveFightEndsInStatsOfLevelSix() {
		build(5);
		final int b = slot(31);
		put(440, 160);
		GameScreen.screenState = 6;
		// The boss intro text opens once the player stands at 440 in live play.
		assertTrue("boss intro", text("/200.d"));
		Host.tap(Host.FIRE);
		assertFalse(e.bossActive);
		Host.idle();
		// A life lost in the fight comes back inside the arena, clear of its pushing edges.
		p.checkpointX = 440;
		p.invulnTimer = 0;
		// Damage of 20 costs a life and brings the player back at checkpoint 440; a tick in state
		// 22 then leaves vx at 0.
		p.takeDamage(20);
		GameScreen.screenState = 22;
		run(1);
		assertEquals(0, p.vx);
		e.health[b] = 1;
		// At health 1, a shot 4 px inside the boss's left and 20 px below its top kills it at
		// once; the defeat text /201.d opens with the boss in state 24.
		shoot(e.screenX[b] + 4, e.posY[b] + 20, 1);
		GameScreen.screenState = 6;
		assertTrue(text("/201.d"));
		assertEquals(24, e.state[b]);
		Host.tap(Host.FIRE);
		// After the text, the stats screen (7) comes with levelIndex already 6.
		assertTrue("flies off, level ends", Host.waitState(7));
		assertEquals(6, w.levelIndex);
	}

	@Test
	public void levelTenFightThroughBothEndingTexts() {
		build(10);
		M.gameScreen.saveGame("B");
		int b = slot(31);
		// bossActive false lets the killing shot land without the intro first.
		e.bossActive = false;
		put(300, 160);
		e.health[b] = 1;
		shoot(e.screenX[b] + 4, e.posY[b] + 20, 1);
		GameScreen.screenState = 6;
		assertTrue(text("/end1.d"));
		assertTrue(w.cutscene);
		assertEquals(520, p.posX);
		assertEquals(432, w.cameraX);
		assertEquals('\u00b3', w.objects.types[w.objects.cutsceneObject]);
		assertEquals(-1, slot(31));
		Host.tap(Host.FIRE);
		// Fire moves on to /end2.d, which ends the cutscene; fireEndsRunAtMenuWithoutSave then
		// ends the run.
		assertTrue(text("/end2.d"));
		assertFalse(w.cutscene);
		fireEndsRunAtMenuWithoutSave();
	}

	@Test
	public void enemiesAndBossSurviveSaveAndLoad() {
		build(5);
		int b = slot(31);
		e.bossActive = false;
		// Values unlike a fresh level go into the boss and a kind 25 slot, so the load must bring
		// them back from the save rather than from the level.
		e.state[b] = 7;
		e.health[b] = 17;
		e.posY[b] = 60;
		int k = slot(25);
		e.state[k] = 3;
		e.timer[k] = 5;
		e.health[k] = 1;
		e.drops[k] = 1;
		e.stunTimer[k] = -2000;
		e.velocityX[k] = 9;
		int[] x = new int[50];
		System.arraycopy(e.fixedX, 0, x, 0, 50);
		M.gameScreen.saveGame("t");
		// An open text keeps the world from moving once loadGame resumes play, so the checks read
		// what was loaded.
		GameScreen.messageBox = new MessageBox();
		GameScreen.messageBox.open("/1.d", 100, true);
		M.gameScreen.loadGame("t", -1, false);
		GameScreen.screenState = 22;
		GameScreen.deleteSave("t");
		EnemyManager l = GameScreen.world.enemies;
		GameScreen.messageBox.close();
		for (int i = 0; i < 50; i++) {
			assertEquals(x[i], l.fixedX[i]);
		}
		assertFalse(l.bossActive);
		assertEquals(7, l.state[b]);
		assertEquals(17, l.health[b]);
		assertEquals(60, l.posY[b]);
		// After the load, the boss's maxBound reads 560 and its baseY 152, the same edge and base
		// height the arena and phase tests use.
		assertEquals(560, l.maxBound[b]);
		assertEquals(152, l.baseY[b]);
		assertEquals(3, l.state[k]);
		assertEquals(5, l.timer[k]);
		assertEquals(1, l.drops[k]);
		assertEquals(-2000, l.stunTimer[k]);
		assertEquals(9, l.velocityX[k]);
		// The loaded slot's sprite is Resources.sprites[40], for kind 25 in state 3.
		assertSame(Resources.sprites[40], l.sprites[k]);
	}

	@Test
	public void deathStatesByKindAndOverkill() {
		build(3);
		int k = slot(26);
		// kind, damage, state after
		int[][] cases = {{20, 1, 0}, {20, 5, 0}, {26, 1, 3}, {26, 4, 1}, {30, 5, 0}, {30, 8, 1}, {31, 41, 0}};
		for (int n = 0; n < cases.length; n++) {
			e.kind[k] = (char) cases[n][0];
			// Each case starts at the kind's full health in state 2, so only the damage decides
			// the result: kind 26 hit for 1 survives in hurt state 3, but hit for 4 dies in state
			// 1, while kind 30 dies in state 0 at 5 and in state 1 at 8.
			e.health[k] = EnemyManager.getMaxHealth(e.kind[k]);
			e.state[k] = 2;
			e.damage(k, cases[n][1], 0);
			assertEquals("case " + n, cases[n][2], e.state[k]);
		}
		// Six kills count in statA: every case but {26, 1, 3}.
		assertEquals(6, p.statA);
		// These are the velocities left by the last case, the kind 31 kill.
		assertEquals(-48, e.velocityX[k]);
		assertEquals(-10, e.velocityY[k]);
	}

	@Test
	public void stompCountdownStunAndRecovery() {
		build(3);
		int k = slot(26);
		// stunTimer counts stomps left: 2 becomes 1 after one stomp.
		e.stunTimer[k] = 2;
		stomp(k);
		assertEquals(1, e.stunTimer[k]);
		stomp(k);
		// -3000 to -3490, and the same tick's first recovery step of 35
		assertTrue(e.stunTimer[k] <= -2965 && e.stunTimer[k] >= -3455);
		assertEquals("stunned halves the points", 20, e.getPoints(k));
		put(200, 160);
		int x = e.screenX[k];
		// At 35 a tick, a timer between -3455 and -2965 needs 85 to 99 more ticks to reach zero,
		// so the enemy has not moved after 85 ticks and has recovered after 100.
		run(85);
		assertEquals("frozen", x, e.screenX[k]);
		run(15);
		assertEquals("needs three stomps again", 3, e.stunTimer[k]);
		// A kind 28 enemy is not counted down by the fall; the landing hurts the player instead,
		// from 20 to 17.
		e.kind[k] = 28;
		p.invulnTimer = 0;
		stomp(k);
		assertEquals("kind 28 is not stomped", 3, e.stunTimer[k]);
		assertEquals(17, p.health);
	}

	@Test
	public void attackRangeByKind() {
		build(8);
		int k = slot(30);
		// kind, player x (enemy at 300 facing left, centre 312), state after
		int[][] cases = {{25, 280, 9}, {25, 250, 2}, {25, 340, 2}, {29, 230, 9}, {29, 200, 2}, {22, 270, 4}, {20, 290, 2}};
		for (int n = 0; n < cases.length; n++) {
			e.kind[k] = (char) cases[n][0];
			// Against a centre of 312 facing left: kind 25 acts at 32 px but not at 62 px or from
			// behind at 340, kind 29 acts at 82 px but not at 112 px, and kind 22 charges at 42
			// px.
			place(k, 300, 0);
			put(cases[n][1], 160);
			run(1);
			assertEquals("case " + n, cases[n][2], e.state[k]);
		}
		e.kind[k] = 24;
		place(k, 300, 0);
		// posY and baseY 64 hang kind 24 well above the player standing at 160.
		e.posY[k] = e.baseY[k] = 64;
		put(280, 160);
		run(1);
		assertEquals("drops on the player below", 20, e.state[k]);
		run(30);
		assertEquals("lands on the floor", 2, e.state[k]);
	}

	@Test
	public void bossPhasesByLevelAndHealth() {
		build(5);
		int b = slot(31);
		e.bossActive = false;
		put(100, 160);
		// level, health, phase after the hurt state
		int[][] cases = {{5, 25, 2}, {5, 20, 7}, {10, 25, 8}, {10, 20, 7}};
		for (int n = 0; n < cases.length; n++) {
			// Health 25 against 20 splits the phases after a hurt: level 5 goes to 2 or 7, and
			// level 10 goes to 8 or 7.
			w.levelIndex = cases[n][0];
			e.health[b] = (byte) cases[n][1];
			e.state[b] = 3;
			e.timer[b] = 0;
			run(1);
			assertEquals("case " + n, cases[n][2], e.state[b]);
		}
		// From posY 112, phase 7 climbs within 60 ticks to 56, which is 96 above baseY 152, and
		// stays there.
		e.posY[b] = 112;
		run(60);
		assertEquals("phase 7 rises 96 above baseY", 152 - 96, e.posY[b]);
		// Facing left with the player 60 px to its left and timer 0, the boss in phase 7 moves to
		// state 22.
		put(e.screenX[b] - 60, 160);
		e.direction[b] = 0;
		e.timer[b] = 0;
		run(1);
		assertEquals(22, e.state[b]);
	}

	/** Thirty shots waiting at their launch points fill the shot pool. */
	static void fillShots() {
		// Spawns until spawn answers -1; delay 100 keeps each shot waiting, so no slot frees
		// during the test.
		for (int s; (s = w.shots.spawn(0, 0, 1, 1)) != -1;) {
			w.shots.delay[s] = 100;
		}
	}

	@Test
	public void aFullShotPoolTakesNoNewShot() {
		build(10);
		int b = slot(31);
		e.bossActive = false;
		put(100, 160);
		fillShots();
		// boss state, timer: the tick fires a shot (21), a pair (22), a ring (23)
		int[][] cases = {{21, 9}, {22, 9}, {23, 46}};
		for (int n = 0; n < cases.length; n++) {
			e.state[b] = (byte) cases[n][0];
			e.timer[b] = (byte) cases[n][1];
			run(1);
			// In each case the firing tick still lowers the timer by one (9 to 8, 46 to 45),
			// although spawn finds no room.
			assertEquals("case " + n, cases[n][1] - 1, e.timer[b]);
		}
	}

	/** The orbit of level 10's boss, drawn once as the play screen draws it. */
	static void drawOrbit(int b) throws Exception {
		// State 23, timer 45 and bobPhase 0 fix where the orbs are; the private drawWorld is
		// reached by reflection and draws onto a 208 by 208 image, and
		// orbitHurtsAtAnOrbNotAtItsCentre finds the player hurt during this draw.
		e.state[b] = 23;
		e.timer[b] = 45;
		e.bobPhase[b] = 0;
		java.lang.reflect.Method draw = GameScreen.class.getDeclaredMethod("drawWorld", Graphics.class);
		draw.setAccessible(true);
		draw.invoke(M.gameScreen, Image.createImage(208, 208).getGraphics());
	}

	@Test
	public void orbitHurtsAtAnOrbNotAtItsCentre() throws Exception {
		build(10);
		int b = slot(31);
		e.bossActive = false;
		// r is half the boss's width, so x and y are its centre in pixels.
		int r = e.width[b] / 2;
		int x = (e.fixedX[b] >> 4) + r;
		int y = e.posY[b] + r;
		put(x, y);
		drawOrbit(b);
		assertEquals("the centre is clear", 20, p.health);
		// orb 0 is at 5 degrees: sin right of the centre, cos below it
		put(x + (GameUtil.sinFixed(5) * r >> 8), y + (GameUtil.cosFixed(5) * r >> 8));
		drawOrbit(b);
		// Touching orb 0 takes 10 of the player's 20 health.
		assertEquals(10, p.health);
	}

	@Test
	public void arenaPushesThePlayerBack() {
		build(5);
		int b = slot(31);
		// arena 400..560 widened by 48: pushes within 24 px of 352 and 608
		int[][] cases = {{370, 130}, {400, 0}, {560, 0}, {590, -130}};
		for (int n = 0; n < 2 * cases.length; n++) {
			// Four passes with bossActive false and then four with it true: 370 is pushed right
			// with vx 130 and 590 left with vx -130, 400 and 560 are not pushed, and no position
			// is pushed while the boss is active.
			e.bossActive = n >= cases.length;
			place(b, 460, 1);
			put(cases[n % 4][0], 160);
			run(1);
			assertEquals("case " + n, e.bossActive ? 0 : cases[n % 4][1], p.vx);
		}
	}

	@Test
	public void cutsceneCuesAtTheirTimes() {
		build(10);
		w.objects.cutsceneObject = w.objects.add(592, 120, '\u00b3', 100);
		w.cutscene = true;
		w.cutsceneTime = 0;
		GameScreen.screenState = 6;
		// playCue tags the player with sparks (sprite 205): watch a new spark slot appear.
		StringBuffer cues = new StringBuffer();
		int last = 0;
		int bucket = -1;
		// Polls every 3 ms while the live loop advances cutsceneTime up to 3400, recording time /
		// 250 for each cue.
		while (w.cutsceneTime < 3400) {
			int live = 0;
			for (int i = 0; i < 64; i++) {
				if (w.particleLife[i] > 0 && w.particleSprites[i] == Resources.sprites[205]) live++;
			}
			// A cue counts only when live sparks increase and the bucket is new, so sparks added
			// over several frames of one cue count once; buckets 2, 5 and 10 are times 500-749,
			// 1250-1499 and 2500-2749.
			if (live > last && w.cutsceneTime / 250 != bucket) cues.append(bucket = w.cutsceneTime / 250).append(' ');
			last = live;
			Host.sleep(3);
		}
		assertEquals("2 5 10 ", cues.toString());
	}
}
