import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	String smsCommand = new StringBuffer().append("9103030WR010070").append(readResourceHeader("/sms.txt")).toString();
	boolean gameOver = false;
	static int[] keyCodes = {76, 57, 38, 78, 62};
	static final String defeatMessage = "战斗失败";
	static byte state;
	public static int screenWidth = 128;
	static int flagAlt = 16384;
	static Image backBuffer;
	static ResourceLoader archive;
	static ResourceLoader imageLoader;
	static int clearColor = 0;
	static final byte hudOffset = 22;
	static int sceneId;
	boolean battleStarted;
	boolean statusVisible;
	static boolean attackPhase;
	static boolean defendPhase;
	boolean effectPending;
	boolean resultShown;
	int attackPower;
	int playerDamage;
	int enemyDamage;
	int enemyDefense;
	int damageValue;
	int damageTick;
	int battleMode;
	static Vector activeEntities = new Vector();
	static BattleUnit[] allFighters;
	static BattleUnit[] battleUnits;
	public static int offsetX = 0;
	public static int offsetY = 0;
	int cellWidth;
	int cellHeight;
	static boolean allyReady;
	static boolean enemyReady;
	static boolean keyDownHeld;
	static boolean keyLeftHeld;
	static boolean busy = false;
	int animStep;
	boolean dirty;
	int currentEntity;
	static Image[] effectImages = new Image[3];
	static Image damageFont;
	String currentText;
	public static Random random = new Random();
	int lastOriginX;
	int lastOriginY;
	public static String[] itemNames2;
	int gold;
	int[][] cellStates = new int[16][3];
	static int[] itemCounts;
	int[] currentHp = new int[3];
	int[] baseHp = new int[3];
	static int[] atkBonus = new int[3];
	static int[] attack = new int[3];
	static int[] growthArray = new int[3];
	static int[] initialCost = new int[3];
	int[] attackArray = new int[3];
	int[] baseAttackArray = new int[3];
	Menu listMenu;
	Menu actionMenu2;
	Menu confirmPanel;
	Menu itemMenu;
	Menu battleMenu;
	public static int frameRate = 60;
	public int[] activeSlots;
	public int[] playerTargets;
	public int[] enemyQueue;
	public int[] enemyOrder;
	public int activeCount;
	public int reserveCount;
	public int activeUnit2;
	public int activeUnit;
	public static int[] gaugeArray;
	public int[] gaugeEnemy;
	public byte turnFlag;
	public final int[] cellX;
	public final int[] cellY;
	public int boardX;
	public int boardY;
	public int anchorX;
	public int anchorY;
	public int centerX;
	public int centerY;
	public int deltaX;
	public int deltaY;
	public int targetX;
	public int targetY;
	public int animFrame2;
	public Vector effects;
	int[] angleTable;
	int[] trailY;
	public boolean battleOver;
	public int dialogTimer;
	public boolean dialogUseDefault;
	public String[] dialogLines2;
	public String[] dialogLinesAlt;
	public static final int frameDelay = 7;
	public int actionCode;
	public int lastOutcome;
	public boolean dragEnded;
	public boolean[] deadFlags;
	public int chosenOption;
	public boolean autoTarget = false;
	public DataFile backgroundData;
	public DataFile fontData;
	byte battleState;

	public void calcDamage(int modeA) {
		if (modeA == 1) {
			// Roll for an enemy hit: the attacker's base attack is scaled to 95–100%, e.g. 40
			// gives 38 to 40.
			playerDamage = baseAttackArray[allFighters[activeUnit].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
			// The fighter picked as chosenOption takes a quarter more, e.g. 40 becomes 50.
			if (activeUnit == chosenOption)
				playerDamage += playerDamage / 4;
			// The target's baseValue is scaled to 100–101% and acts as defence against the hit.
			enemyDamage = battleUnits[playerTargets[0]].baseValue * (100 + Math.abs(random.nextInt()) % 2) / 100;
			damageValue = enemyDamage - playerDamage;
			// A hit that defence fully absorbs still lands for a random 10 to 19.
			if (damageValue <= 0) {
				damageValue = Math.abs(random.nextInt() % 10) + 10;
			}
			// Reset so the one-quarter bonus applies to a single hit only.
			chosenOption = -1;
		} else if (this.effectPending)
			damageTick = getLevelAZ(battleMode, 3);
		else {
			// Player attack is scaled to 100–105% and enemy defence to 95–100%. Attack 50 against
			// defence 30 gives 20 to 24.
			attackPower = attackArray[allFighters[activeSlots[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100;
			enemyDefense = battleUnits[activeUnit2].defenseValue * (95 + Math.abs(random.nextInt()) % 6) / 100;
			damageTick = attackPower - enemyDefense;
			if (damageTick <= 0) {
				damageTick = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}

	public void loadSprites(int spriteId, boolean loadDamage) {
		// Effects take their amount from getLevelAZ with a key of 3; plain attacks use the stat
		// roll in calcDamage(0).
		if (loadDamage)
			damageTick = getLevelAZ(spriteId, 3);
		else
			calcDamage(0);
		// The default label sits mid-switch. Unknown ids fall to it and leave effectImages and
		// animFrame2 as they were. Case 1 also keeps the previous animFrame2.
		switch (spriteId) {
		case 0: {
			effectImages = new Image[2];
			effectImages[0] = imageLoader.loadImage("/mg01.i");
			effectImages[1] = imageLoader.loadImage("/mg02.i");
			animFrame2 = -2013200640;
			break;
		}
		default: {
			break;
		}
		case 1: {
			effectImages = new Image[3];
			effectImages[0] = imageLoader.loadImage("/mg00.i");
			effectImages[1] = imageLoader.loadImage("/mg01.i");
			effectImages[2] = imageLoader.loadImage("/mg02.i");
			break;
		}
		case 2: {
			effectImages = new Image[1];
			effectImages[0] = imageLoader.loadImage("/mg3.i");
			animFrame2 = -1996488960;
			break;
		}
		case 3: {
			// The sheet is cut into 16x16 frames.
			effectImages = GameCanvas.splitFrames(imageLoader.loadImage("/mg4.i"), 16, 16, -1);
			animFrame2 = -1996553985;
			break;
		}
		case 4: {
			effectImages = new Image[3];
			effectImages[0] = imageLoader.loadImage("/mg01.i");
			effectImages[1] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
			effectImages[2] = imageLoader.loadImage("/mgh2.i");
			animFrame2 = -2013265665;
			break;
		}
		case 5: {
			effectImages = new Image[1];
			effectImages[0] = imageLoader.loadImage("/mg6.i");
			animFrame2 = -1275068416;
			break;
		}
		case 6: {
			effectImages = new Image[2];
			effectImages[0] = imageLoader.loadImage("/mg7.i");
			effectImages[1] = imageLoader.loadImage("/mg71.i");
			int idx = 0;
			// angleTable must already be allocated; entries become 0, 6, 12 and so on.
			while (idx < this.angleTable.length) {
				this.angleTable[idx] = 6 * idx;
				++idx;
			}
			// Twelve-step vertical wave that peaks at +30 and -30 and returns to 0.
			this.trailY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
			animFrame2 = -2013200640;
			break;
		}
		case 7: {
			effectImages = new Image[2];
			effectImages[0] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
			effectImages[1] = imageLoader.loadImage("/mgh2.i");
			animFrame2 = -2013265665;
			break;
		}
		case 8: {
			effectImages = new Image[2];
			effectImages[0] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
			effectImages[1] = imageLoader.loadImage("/mgh2.i");
			animFrame2 = -2013265665;
			break;
		}
		case 9: {
			effectImages = new Image[1];
			effectImages[0] = imageLoader.loadImage("/mg9.i");
			animFrame2 = -2013265665;
			break;
		}
		case 10: {
			effectImages = GameCanvas.splitFrames(imageLoader.loadImage("/mg8.i"), 10, 18, -1);
			animFrame2 = -2013265665;
			break;
		}
		case 11: {
			effectImages = new Image[1];
			effectImages[0] = imageLoader.loadImage("/mg11.i");
			animFrame2 = -2013265665;
			break;
		}
		case 12: {
			effectImages = new Image[1];
			effectImages[0] = imageLoader.loadImage("/mg12.i");
			animFrame2 = -2013265665;
			break;
		}
		}
	}

	public void enterScene(int sceneA) {
		// Completes any pending paint while sceneId still holds the previous scene.
		this.flushFrame();
		sceneId = sceneA;
		this.animStep = 0;
		this.dirty = true;
		switch (sceneA) {
		case 52: {
			this.autoTarget = false;
			this.battleStarted = true;
			this.calcDamage(0);
			this.centerX = this.cellX[this.activeSlots[0]];
			this.centerY = this.cellY[this.activeSlots[0]];
			// Offset from the target cell to the attacker cell, used for the approach animation.
			this.deltaX = this.cellX[this.activeSlots[0]] - this.cellX[this.activeUnit2];
			this.deltaY = this.cellY[this.activeSlots[0]] - this.cellY[this.activeUnit2];
			break;
		}
		case 53: {
			this.statusVisible = true;
			this.vibrate();
			break;
		}
		case 58: {
			this.effectPending = true;
			// targetX/targetY and centerX/centerY start at the same point above the caster's cell.
			this.targetX = this.centerX = this.anchorX + this.cellX[this.activeSlots[0]];
			this.targetY = this.centerY = this.anchorY - 5 + this.cellY[this.activeSlots[0]];
			this.deltaX = this.cellX[this.activeSlots[0]] - this.cellX[this.activeUnit2];
			this.deltaY = this.cellY[this.activeSlots[0]] - this.cellY[this.activeUnit2];
			break;
		}
		case 54: {
			this.statusVisible = false;
			this.battleStarted = false;
			this.clearRefs();
			for (int idx = 0; idx < allFighters.length; ++idx) {
				allFighters[idx].acted = false;
			}
			state = 19;
			attackPhase = true;
			// enemyQueue[0] holds the count, and entries 1..count hold fighter indices. A count of
			// 0 makes the modulo throw ArithmeticException.
			activeUnit = this.enemyQueue[Math.abs(GameCanvas.random.nextInt() % this.enemyQueue[0]) + 1];
			this.calcDamage(1);
			this.centerX = this.cellX[this.playerTargets[0]];
			this.centerY = this.cellY[this.playerTargets[0]];
			this.deltaX = this.cellX[this.activeUnit] - this.cellX[this.playerTargets[0]];
			this.deltaY = this.cellY[this.activeUnit] - this.cellY[this.playerTargets[0]];
			break;
		}
		case 55: {
			defendPhase = true;
			this.vibrate();
			break;
		}
		}
	}

	public void flushFrame() {
		this.repaint();
		this.serviceRepaints();
	}

	// True while no attack, defence or effect animation is running.
	public boolean isInBattle() {
		if (sceneId != 53 && sceneId != 52 && sceneId != 58 && sceneId != 54 && sceneId != 55) {
			return true;
		}
		return false;
	}

	public void updateTick() {
		int idx;
		// When a gauge reaches its cost it is clamped and the unit is appended. activeCount is the
		// index of the last entry, so -1 means empty and the first ready unit goes to slot 0.
		for (idx = 0; idx < allFighters.length; ++idx) {
			BattleUnit unit = allFighters[idx];
			byte type = unit.typeIndex;
			if (!unit.dead) {
				// A full gauge is skipped so a unit is queued only once per fill.
				if (gaugeArray[type] >= initialCost[type]) {
					continue;
				}
				gaugeArray[type] += growthArray[type];
				if (gaugeArray[type] >= initialCost[type]) {
					gaugeArray[type] = initialCost[type];
					this.activeSlots[++this.activeCount] = idx;
				}
			}
		}
		if (this.activeSlots[0] >= 0 && this.deadFlags[allFighters[this.activeSlots[0]].typeIndex] && this.isInBattle()) {
			this.deadFlags[allFighters[this.activeSlots[0]].typeIndex] = false;
			allFighters[this.activeSlots[0]].acted = true;
			this.clearSelection();
		}
		// Enemy gauges are indexed by position in battleUnits, not by type.
		for (idx = 0; idx < battleUnits.length; ++idx) {
			BattleUnit unit = battleUnits[idx];
			if (unit.dead || this.gaugeEnemy[idx] >= unit.maxGauge) {
				continue;
			}
			this.gaugeEnemy[idx] += unit.gaugeRate;
			if (this.gaugeEnemy[idx] >= unit.maxGauge) {
				this.gaugeEnemy[idx] = unit.maxGauge;
				this.playerTargets[++this.reserveCount] = idx;
			}
		}
		// A queued enemy starts the enemy attack only when no animation is running. Any pending
		// player target selection is released first.
		if (this.reserveCount >= 0 && this.isInBattle()) {
			if (this.activeUnit2 != -1) {
				this.releaseSelection(this.dragEnded);
			}
			this.enterScene(54);
		}
		// animStep counts ticks since enterScene reset it, and the scene cases below time their
		// endings from it.
		++this.animStep;
		int code;
		switch (sceneId) {
		case 53: {
			if (this.animStep == 3) {
				this.finishPhase(53);
				break;
			}
			break;
		}
		case 51: {
			this.finishPhase(51);
			break;
		}
		case 52: {
			if (this.animStep == 5) {
				allFighters[this.activeSlots[0]].playAnim(0, 600);
			}
			if (this.animStep > 8) {
				this.finishPhase(52);
				break;
			}
			break;
		}
		case 55: {
			if (this.animStep == 3) {
				this.finishPhase(55);
				break;
			}
			break;
		}
		case 54: {
			if (this.animStep > 11) {
				this.finishPhase(54);
				break;
			}
			break;
		}
		case 57: {
			this.finishPhase(57);
			break;
		}
		}
		// Effects run alongside the scene. Mode 12 spawns once at step 1; modes 11 and 10 add a
		// new burst every tick until step 15.
		if (this.effectPending) {
			code = 58;
			switch (this.battleMode) {
			case 12: {
				if (this.animStep == 1) {
					int count = 20;
					Effect effect = new Effect(effectImages[0], count);
					int ax = this.anchorX;
					int ay = this.anchorY;
					int unitIdx = this.activeSlots[0];
					int dir = -1;
					for (int idx2 = 0; idx2 < count; ++idx2) {
						effect.setParticle(idx2, ax + this.cellX[unitIdx], ay + this.cellY[unitIdx], dir * Math.abs(GameCanvas.random.nextInt() % 10), GameCanvas.random.nextInt() % 10, 20);
					}
					this.effects.addElement(effect);
				}
				if (this.animStep > 10) {
					this.finishPhase(code);
					break;
				}
				break;
			}
			case 11: {
				if (this.animStep > 15) {
					this.finishPhase(code);
					break;
				}
				int count = 5;
				int bx = this.boardX;
				int by = this.boardY;
				int unitIdx = this.activeUnit2;
				Effect effect = new Effect(effectImages[0], count);
				for (int idx2 = 0; idx2 < count; ++idx2) {
					effect.setParticle(idx2, bx + this.cellX[unitIdx] + Math.abs(GameCanvas.random.nextInt() % 25), by + this.cellY[unitIdx] + Math.abs(GameCanvas.random.nextInt() % 20), 0, -10, 10);
				}
				this.effects.addElement(effect);
				break;
			}
			case 10: {
				if (this.animStep > 15) {
					this.finishPhase(code);
					break;
				}
				int count = 10;
				int spread = -1;
				Effect effect = new Effect(effectImages, count);
				for (int idx2 = 0; idx2 < count; ++idx2) {
					// Particles start at a random x across the screen and 20 pixels above the top
					// edge.
					effect.setParticle(idx2, Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth), -20, spread * 15, 15, 15);
				}
				this.effects.addElement(effect);
				break;
			}
			}
		}
		this.flushFrame();
	}

	public void finishPhase(int sceneA) {
		// With sceneId at -1, isInBattle reports true, so gauges can start new turns.
		sceneId = -1;
		// The step count is kept while an effect is pending so the effect timeline keeps going.
		if (!this.effectPending) {
			this.animStep = 0;
		}
		switch (sceneA) {
		case 52: {
			this.battleStarted = false;
			allFighters[this.activeSlots[0]].portrait = null;
			allFighters[this.activeSlots[0]].animating = false;
			// When an effect is pending, scene 53 is entered later from case 58.
			if (!this.effectPending) {
				this.enterScene(53);
			}
			break;
		}
		case 51: {
			busy = false;
			break;
		}
		case 57: {
			this.gameOver = false;
			this.dialogUseDefault = true;
			this.effects.removeAllElements();
			// enemyQueue[0] counts living fighters. Zero here means the party was wiped out.
			if (this.enemyQueue[0] > 0) {
				if (this.currentEntity >= 0 && this.findEntry(this.currentEntity).flags2 != null) {
					this.showEffect(GameCanvas.archive, this.findEntry(this.currentEntity).flags2);
				} else {
					this.removeEntry(this.currentEntity);
				}
				state = 11;
			} else {
				this.gameOver = true;
			}
			this.endBattle();
			this.lastOutcome = 0;
			state = 11;
			busy = false;
			if (this.gameOver) {
				this.showDialog("游戏结束！点击排名将获得系统战绩评估并退出;点击复活人物在原地满血复活，资费2元。", 1);
				this.flushFrame();
				break;
			}
			break;
		}
		case 54: {
			System.gc();
			attackPhase = false;
			this.enterScene(55);
			break;
		}
		case 58: {
			this.effectPending = false;
			this.resultShown = true;
			int k = 0;
			while (k < effectImages.length) {
				effectImages[k] = null;
				++k;
			}
			System.gc();
			this.enterScene(53);
			break;
		}
		case 55: {
			animFrame2 = -2013265920;
			if (battleUnits[this.playerTargets[0]].stamina < 0) {
				battleUnits[this.playerTargets[0]].stamina = 0;
			}
			defendPhase = false;
			byte type = allFighters[this.activeUnit].typeIndex;
			atkBonus[type] -= this.damageValue;
			boolean gone = false;
			// Only a value below zero kills the fighter; exactly 0 leaves it alive.
			if (atkBonus[type] < 0) {
				atkBonus[type] = 0;
				allFighters[this.activeUnit].dead = true;
				--this.enemyQueue[0];
				GameCanvas.busy = true;
				this.clearRefs();
				GameCanvas.busy = false;
				// The last fighter has fallen, so case 60 runs with a count of 0 and takes the
				// defeat branch.
				if (this.enemyQueue[0] <= 0) {
					this.enemyQueue[0] = 0;
					this.finishPhase(60);
					return;
				}
				int activePos = -1;
				int i = 0;
				// Drop the fallen fighter from the ready list by shifting the later entries left.
				while (i <= this.activeCount) {
					if (this.activeSlots[i] == this.activeUnit) {
						activePos = i;
						break;
					}
					++i;
				}
				if (activePos >= 0) {
					int k = activePos;
					while (k < this.activeCount) {
						this.activeSlots[k] = this.activeSlots[k + 1];
						++k;
					}
					this.activeSlots[this.activeCount] = -1;
					--this.activeCount;
				}
				int queuePos = -1;
				i = 1;
				// The count was already decremented, so the search runs to count+1 to reach the
				// old last entry.
				while (i <= this.enemyQueue[0] + 1) {
					if (this.enemyQueue[i] == this.activeUnit) {
						queuePos = i;
						break;
					}
					++i;
				}
				if (queuePos >= 0) {
					int k = queuePos;
					while (k < this.enemyQueue[0] + 1) {
						this.enemyQueue[k] = this.enemyQueue[k + 1];
						++k;
					}
				}
				// Clear the old last slot after the shift.
				this.enemyQueue[this.enemyQueue[0] + 1] = -1;
				gone = true;
			}
			if (atkBonus[type] >= 0 || gone) {
				battleUnits[this.playerTargets[0]].acted = false;
				this.gaugeEnemy[this.playerTargets[0]] = 0;
				int k = 0;
				// Pop the enemy that just attacked from the head of playerTargets.
				while (k < this.reserveCount) {
					this.playerTargets[k] = this.playerTargets[k + 1];
					++k;
				}
				this.playerTargets[this.reserveCount] = -1;
				--this.reserveCount;
			}
			// Mark every living fighter's type in deadFlags, which updateTick checks against the
			// head of the ready list.
			int k = 0;
			while (k < allFighters.length) {
				if (!allFighters[k].dead) {
					this.deadFlags[allFighters[k].typeIndex] = true;
				}
				++k;
			}
			this.activeUnit = -1;
			busy = false;
			break;
		}
		case 53: {
			animFrame2 = -2013265920;
			this.statusVisible = false;
			this.resultShown = false;
			if (this.effectPending) {
				this.effectPending = false;
			}
			boolean dead = false;
			BattleUnit[] list = battleUnits;
			int savedUnit = this.activeUnit2;
			// dragEnded means the action targets allies. damageTick is added to atkBonus and
			// capped at attack[type]; battleMode 0 affects only activeUnit2.
			if (this.dragEnded) {
				list = allFighters;
				for (int j = 0; j < allFighters.length; ++j) {
					if (allFighters[j].dead) continue;
					if (this.battleMode == 0) {
						j = this.activeUnit2;
					}
					byte type = allFighters[j].typeIndex;
					atkBonus[type] += this.damageTick;
					if (atkBonus[type] > attack[type]) {
						atkBonus[type] = attack[type];
					}
					if (this.battleMode == 0) break;
				}
			} else {
				for (int j = 0; j < battleUnits.length; ++j) {
					if (battleUnits[j].dead) continue;
					// autoTarget hits every living enemy. Otherwise only activeUnit2 is hit and
					// the loop stops after one pass.
					if (this.autoTarget) {
						this.activeUnit2 = j;
					}
					BattleUnit battleUnit = battleUnits[this.activeUnit2];
					battleUnit.hp -= this.damageTick;
					if (battleUnits[this.activeUnit2].hp <= 0) {
						battleUnits[this.activeUnit2].dead = true;
						// enemyOrder[0] counts living enemies. When it reaches 0, case 60 runs the
						// victory path.
						--this.enemyOrder[0];
						if (this.enemyOrder[0] <= 0) {
							this.spawnParticles(this.boardX + this.cellX[this.activeUnit2] + battleUnits[this.activeUnit2].width / 2, this.boardY + this.cellY[this.activeUnit2] + battleUnits[this.activeUnit2].height / 2, 40, 20, true);
							this.finishPhase(60);
							return;
						}
						int slot = -1;
						int i = 0;
						while (i <= this.reserveCount) {
							if (this.playerTargets[i] == this.activeUnit2) {
								slot = i;
								break;
							}
							++i;
						}
						if (slot >= 0) {
							for (i = slot; i < this.reserveCount; ++i) {
								this.playerTargets[i] = this.playerTargets[i + 1];
							}
							this.playerTargets[this.reserveCount] = -1;
							--this.reserveCount;
						}
						this.spawnParticles(this.boardX + this.cellX[this.activeUnit2] + battleUnits[this.activeUnit2].width / 2, this.boardY + this.cellY[this.activeUnit2] + battleUnits[this.activeUnit2].height / 2, 40, 20, true);
						int queuePos = -1;
						for (i = 1; i <= this.enemyOrder[0] + 1; ++i) {
							if (this.enemyOrder[i] != this.activeUnit2) continue;
							queuePos = i;
							break;
						}
						if (queuePos >= 0) {
							for (i = queuePos; i < this.enemyOrder[0] + 1; ++i) {
								this.enemyOrder[i] = this.enemyOrder[i + 1];
							}
						}
						this.enemyOrder[this.enemyOrder[0] + 1] = -1;
						dead = true;
					}
					if (!this.autoTarget) break;
				}
			}
			// savedUnit is read because autoTarget may have moved activeUnit2 during the loop.
			if (list[savedUnit].hp > 0 || dead) {
				allFighters[this.activeSlots[0]].acted = false;
				gaugeArray[allFighters[this.activeSlots[0]].typeIndex] = 0;
				int i = 0;
				while (i < this.activeCount) {
					this.activeSlots[i] = this.activeSlots[i + 1];
					++i;
				}
				this.activeSlots[this.activeCount] = -1;
			}
			--this.activeCount;
			this.activeUnit2 = -1;
			int k = 0;
			while (k < allFighters.length) {
				if (!allFighters[k].dead) {
					this.deadFlags[allFighters[k].typeIndex] = true;
				}
				++k;
			}
			this.dragEnded = false;
			busy = false;
			break;
		}
		default: {
			break;
		}
		case 60: {
			busy = true;
			this.dirty = false;
			this.battleOver = true;
			if (this.enemyQueue[0] > 0) {
				int k;
				int total = 0;
				for (k = 0; k < battleUnits.length; ++k) {
					total += battleUnits[k].baseValue;
				}
				// Experience is the enemies' total baseValue scaled to 95–100%, then divided by 3.
				// A total of 90 gives 28 to 30.
				int expGain = total * (95 + Math.abs(GameCanvas.random.nextInt()) % 6) / 100 / 3;
				this.dialogLines2 = new String[activeEntities.size() + 1];
				int coins = 0;
				String statusA = null;
				// One chance in three of gold; otherwise an item.
				if (Math.abs(random.nextInt()) % 3 == 1) {
					int maxBase = 0;
					for (k = 0; k < allFighters.length; ++k) {
						maxBase = allFighters[k].baseValue / 2;
					}
					// Keeps maxBase/6 above zero so the modulo cannot divide by zero. A maxBase of
					// 6 yields 2 coins.
					if (maxBase / 6 <= 0) {
						maxBase = 6;
					}
					coins = maxBase / 3 + Math.abs(GameCanvas.random.nextInt() % (maxBase / 6));
					this.addGold(coins, false);
					statusA = new StringBuffer().append("得到金币：").append(coins).toString();
					this.dialogLines2[0] = statusA;
				} else {
					// The roll excludes the last two item slots, and two times in three it is
					// replaced by an index from 21 to 26.
					int item = Math.abs(GameCanvas.random.nextInt() % (itemCounts.length - 2));
					if (Math.abs(GameCanvas.random.nextInt() % 3) != 1) {
						item = 21 + Math.abs(GameCanvas.random.nextInt() % 6);
					}
					itemCounts[item]++;
					statusA = new StringBuffer().append("得到：").append(itemNames2[item]).toString();
					this.dialogLines2[0] = statusA;
				}
				if (allFighters.length == 1) {
					this.dialogLines2[1] = new StringBuffer().append("经验：+").append(expGain).toString();
				} else {
					for (k = 0; k < allFighters.length; ++k) {
						this.dialogLines2[k + 1] = new StringBuffer().append(allFighters[k].name).append(" ").append("经验：").append("+").append(expGain).toString();
					}
				}
				Vector messages = new Vector();
				for (int k2 = 0; k2 < allFighters.length; ++k2) {
					byte type = allFighters[k2].typeIndex;
					this.currentHp[type] = this.currentHp[type] + expGain;
					int before = this.baseHp[type];
					// The fighter levels up once experience reaches getUpgradeValue. A level-up is
					// detected by comparing baseHp before and after.
					if (this.currentHp[type] >= this.getUpgradeValue(type)) {
						this.upgradeUnit(type);
					}
					String prefix = "";
					if (before < this.baseHp[type]) {
						if (allFighters.length > 1) {
							prefix = new StringBuffer().append(allFighters[k2].name).append(" ").toString();
						}
						messages.addElement(new StringBuffer().append(prefix).append("升级至：").append(this.baseHp[type]).toString());
					}
				}
				// Display time is 10, or 20 when there are level-up lines to show.
				this.dialogTimer = 10;
				if (messages.size() > 0) {
					this.dialogLinesAlt = new String[messages.size()];
					for (k = 0; k < messages.size(); ++k) {
						this.dialogLinesAlt[k] = (String)messages.elementAt(k);
					}
					this.dialogTimer = 20;
				}
			} else {
				this.dialogUseDefault = false;
				this.dialogTimer = 10;
			}
			busy = false;
			break;
		}
		}
		System.gc();
	}

	/**
	 * Revives every active entity, leaving it with at least 1 in atkBonus.
	 */
	public void resetUnits() {
		int k = 0;
		while (k < activeEntities.size()) {
			((BattleUnit)activeEntities.elementAt(k)).dead = false;
			byte type = ((BattleUnit)activeEntities.elementAt(k)).typeIndex;
			if (atkBonus[type] <= 0) {
				atkBonus[type] = 1;
			}
			++k;
		}
	}

	public void closeMenus() {
		// Releases the font data and disables the background. backgroundData must not be null
		// here.
		if (this.fontData != null) {
			this.fontData.release();
		}
		this.backgroundData.setEnabled(false);
	}

	public void toggleMenus() {
		// The mirror of closeMenus, and fontData must not be null here.
		if (this.backgroundData != null) {
			this.backgroundData.release();
		}
		this.fontData.setEnabled(false);
	}

	public void clearRefs() {
		this.itemMenu = null;
		this.confirmPanel = null;
		this.listMenu = null;
		this.actionMenu2 = null;
		System.gc();
	}

	/**
	 * Evicts each enemy's image while battleUnits still exists. Counters set to -1 mean an empty
	 * list.
	 */
	public void endBattle() {
		int k = 0;
		while (k < battleUnits.length) {
			this.evictImage(battleUnits[k].id);
			++k;
		}
		this.battleOver = false;
		this.battleState = 0;
		this.animFrame2 = 0;
		this.battleMenu = null;
		this.actionMenu2 = null;
		this.itemMenu = null;
		damageFont = null;
		this.activeSlots = null;
		this.playerTargets = null;
		this.enemyQueue = null;
		this.enemyOrder = null;
		this.deadFlags = null;
		this.dialogLinesAlt = null;
		this.chosenOption = -1;
		this.reserveCount = -1;
		this.activeCount = -1;
		this.activeUnit2 = -1;
		this.activeUnit = -1;
		this.turnFlag = 0;
		battleUnits = null;
		GameCanvas.allFighters = null;
		System.gc();
		this.closeMenus();
	}

	public void checkOutcome() {
		// Checked in a fixed order, so holding both down and left applies only the down move.
		if (allyReady && keyDownHeld) {
			this.movePiece(5);
		} else if (allyReady && keyLeftHeld) {
			this.movePiece(6);
		} else if (enemyReady && keyDownHeld) {
			this.movePiece(7);
		} else if (enemyReady && keyLeftHeld) {
			this.movePiece(8);
		}
	}

	public void paintView(Graphics g) {
		// Integer division truncates toward zero. For a negative offset this keeps only the
		// sub-cell part: offsetX -37 with cellWidth 16 gives -5. cellWidth must be non-zero.
		int x = offsetX + Math.abs(offsetX / this.cellWidth * this.cellWidth);
		int y = offsetY + Math.abs(offsetY / this.cellHeight * this.cellHeight);
		drawBuffer(g, backBuffer, x, y);
	}

	// Redraws the visible tiles into the back buffer.
	public void paintBackground() {
		Graphics g = backBuffer.getGraphics();
		g.setColor(clearColor);
		g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		int col = this.getScrollColumn();
		int row = this.getScrollRow();
		int cols = this.getViewColumns();
		int rows = this.getViewRows();
		for (int r = row; r < row + rows; ++r) {
			for (int c = col; c < col + cols; ++c) {
				this.drawCell(g, c, r, col, row);
			}
		}
		// Records the tile origin this buffer was drawn from.
		this.lastOriginX = col;
		this.lastOriginY = row;
	}
}
