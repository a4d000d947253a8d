/*
 * Runs one arena level in which a player node, moved by key input, meets three kinds of walking
 * opponents in a fixed order, using a byte grid for walls, doors and trigger cells. The
 * constructor loads the grid and models and start() resets the arena; after that each tick calls
 * update() with the pressed keys, step() to advance the opponents, blood, pickup and follow
 * camera, and draw() to render. onInput() handles one-shot keys for firing and for switching
 * between sword and gun. The stage counter links the parts: step() picks the active opponent by
 * stage, and isBlocked() only opens each door or trigger when stage allows it.
 */
import java.util.Random;

import javax.microedition.m3g.Group;

public final class GameLevel extends Actor {
	/**
	 * Grid indexed [row][col], each cell covering 8 by 8 world units. Code 1 marks a wall and 8
	 * the exit; 2, 3 and 4 are door cells, 5 and 6 are opponent triggers, and door cells are set
	 * to 9 once opened. start() rewrites some cells, so the loaded array is changed in place.
	 */
	private byte[][] collisionGrid;
	private NodeTransform camera;
	private NodeTransform pointMarker;
	private NodeTransform healthIcon;
	private NodeTransform bloodSplat;
	private NodeTransform neetuModel;
	private NodeTransform effectModel;
	private Turret leftWalker;
	private Chaser centerWalker;
	private Enemy rightWalker;
	/**
	 * A 4x4 row-major matrix of the player: elements 3, 7 and 11 give its position, 0/8 and 2/10
	 * give the x and z parts of two of its axes.
	 */
	private float[] transform;
	/**
	 * Which of four directions the follow camera sits in, set by computeClearance() and read in
	 * step(): 0 is +axis 2, 1 is -axis 2, 2 is +axis 0 and 3 is -axis 0.
	 */
	private int scanState;
	/**
	 * Squared ground distance from the player to the current opponent, refreshed each step(), and
	 * used by update() to limit sword hits to 25 (5 units).
	 */
	private float distanceSq;
	boolean swordMode;
	boolean gunMode;
	private Group animGroup;
	private int animTime;
	private int elapsedTicks;
	private boolean attacking;
	/**
	 * Counts the ticks a door or exit has been sliding; a move lasts 26 calls of isBlocked()
	 * before the grid cells change.
	 */
	private int hitCount;
	private int lives1;
	private int lives2;
	/**
	 * Opponents left to beat, starting at 5: values 5 and 4 run the left opponent, 3 and 2 the
	 * right one, 1 the center one, and 0 unlocks the exit cell.
	 */
	private int stage;
	private int frameCount;
	private boolean leftHit;
	private boolean rightHit;
	private boolean centerHit;
	private boolean locked;
	private boolean canControl;
	private boolean bleeding;
	private int hitRadius;
	/**
	 * Frame window of the chosen sword swing and its damage window, set together by
	 * setSwordAttack().
	 */
	private int attackStartFrame;
	private int attackEndFrame;
	private int durationTicks;
	private int rangeMin;
	private int rangeMax;
	private boolean randomized;
	private boolean finished;
	private boolean healthPickedUp;
	private float[] leftPath;
	private float[] rightPath;
	private float[] centerPath;
	/**
	 * Saved health for each of the five opponent slots, so an opponent that is positioned again by
	 * a trigger comes back with its earlier damage.
	 */
	private byte[] healths;
	private int idleTicks;
	/**
	 * Slot in healths that damage is written to; trigger cells set it before a fight.
	 */
	private int selectedSlot;
	/**
	 * Grid code of the previous cell stepped on; triggers fire only on a step from a 0 cell, so
	 * standing on a trigger does not set up its opponent again.
	 */
	private int lastCell;
	public GameLevel(float[] transform, NodeTransform camera) {
		this.scanState = 0;
		this.canControl = true;
		// Squared distance limit for aiming in isHitAhead(): 2 for the gun and 20 for the sword,
		// so a sword hit needs the target within about 4.5 units of the aim point, a gun hit
		// within about 1.4.
		this.hitRadius = 2;
		this.durationTicks = 1400;
		// Each path holds four waypoints as x, y, z triples; the left and right paths mirror each
		// other in x.
		this.leftPath = new float[] { -45.0F, 3.0F, 71.0F, -53.0F, 3.0F, 61.0F, -53.0F, 3.0F, 71.0F, -45.0F, 3.0F, 61.0F };
		this.rightPath = new float[] { 45.0F, 3.0F, 71.0F, 53.0F, 3.0F, 61.0F, 53.0F, 3.0F, 71.0F, 45.0F, 3.0F, 61.0F };
		this.centerPath = new float[] { -10.0F, 3.0F, -55.0F, -10.0F, 3.0F, -45.0F, 10.0F, 3.0F, 55.0F, 10.0F, 3.0F, -45.0F };
		this.healths = new byte[] { 100, 100, 100, 100, 100 };
		
		this.camera = camera;
		this.transform = transform;
		// The grid must load before any of the walkers, since step() and the collision checks
		// index it right away.
		this.collisionGrid = ModelCache.loader.loadByteArrays("/B2E.nak");
		this.animGroup = (Group)ModelCache.root.find(3);
		this.stage = 5;
		this.camera.refreshFromNode();
		this.swordMode = false;
		this.gunMode = false;
		ModelCache.loadModel(7, 8);
		this.centerWalker = new Chaser(this.transform, ModelCache.findModel(8));
		this.centerWalker.setTranslation(4.0F, 4.0F, -50.0F);
		this.centerWalker.setWaypoints(this.centerPath);
		this.neetuModel = new NodeTransform(ResourceLoader.loadModel("/7s_NeetuBlood.m3g"));
		ModelCache.loadModel(10, 11);
		this.leftWalker = new Turret(this.transform, ModelCache.findModel(11));
		this.leftWalker.setTranslation(0.0F, 4.0F, 10.0F);
		this.leftWalker.range = 2500;
		ModelCache.loadModel(3, 4);
		this.rightWalker = new Enemy(this.transform, ModelCache.findModel(4));
		this.rightWalker.setTranslation(0.0F, 4.0F, 10.0F);
		// The right opponent starts on the left path, matching the slot 2 setup in isBlocked().
		this.rightWalker.setWaypoints(this.leftPath);
		this.rightWalker.targetX = -50;
		this.rightWalker.targetZ = 60;
		this.pointMarker = new NodeTransform(ResourceLoader.loadModel("/7s_Point.m3g"));
		this.pointMarker.postScale(2.0F, 2.0F, 2.0F);
		this.healthIcon = new NodeTransform(ResourceLoader.loadModel("/7s_Health.m3g"));
		this.healthIcon.setTranslation(0.0F, 4.0F, 16.0F);
		this.healthIcon.postScale(2.0F, 2.0F, 2.0F);
		this.bloodSplat = new NodeTransform(ResourceLoader.loadModel("/7s_Blood.m3g"));
		this.effectModel = new NodeTransform(ResourceLoader.loadModel("/7s_Effect.m3g"));
	}
	
	public final void step() {
		// Death sequence: while health is 0 and no retry is queued, the player node plays frames
		// 6701 to 8400 and the blood model follows the player, looping past frame 300.
		if(PlayScene.playerHealth == 0 && !PlayScene.retryPending) {
			++this.frameCount;
			this.camera.frame += Engine.frameDelta;
			if(this.neetuModel.frame > 300) {
				this.neetuModel.frame = 0;
			}
			this.neetuModel.setTranslation(this.transform[3], this.transform[7], this.transform[11]);
			NodeTransform neetu = this.neetuModel;
			neetu.frame = (int)((float)neetu.frame + (float)Engine.frameDelta * 0.5F);
			if(this.camera.frame < 6701 || this.camera.frame > 8400) {
				// Only the first death tick jumps to frame 6701, so later ticks past 8400 are not
				// pulled back and can end the sequence.
				if(this.frameCount == 1) {
					this.camera.frame = 6701;
				}
			}

			// The ready flag, cleared here, blocks the follow camera in the main branch until the
			// sequence ends and a retry is queued.
			ready = false;
			if(this.camera.frame > 8400 && this.frameCount > 1) {
				PlayScene.retryPending = true;
				ready = true;
			}

			this.neetuModel.node.animate(this.neetuModel.frame);
			this.camera.node.animate(this.camera.frame);
		} else {
			// Stages 5 and 4 fight the left opponent; each time it reports removed the stage drops
			// by one and it is moved to y = -1000 with full health so the next trigger cell can
			// place it again.
			if(this.stage > 3) {
				if(this.bleeding) {
					NodeTransform splat = this.bloodSplat;
					splat.frame = (int)((float)splat.frame + (float)Engine.frameDelta * 0.5F);
					this.bloodSplat.setTranslation(this.leftWalker.getX(), 4.0F, this.leftWalker.getZ());
					if(this.bloodSplat.frame >= 200) {
						this.bleeding = false;
						this.bloodSplat.frame = 0;
						this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
					}

					this.bloodSplat.node.animate(this.bloodSplat.frame);
				}

				this.leftWalker.update(Engine.frameDelta);
				// Squared 2D distance on x and z only; 1200 means aiming is tested within about
				// 34.6 units.
				this.distanceSq = (this.transform[3] - this.leftWalker.getX()) * (this.transform[3] - this.leftWalker.getX()) + (this.transform[11] - this.leftWalker.getZ()) * (this.transform[11] - this.leftWalker.getZ());
				if(this.distanceSq < 1200.0F) {
					this.leftHit = this.isHitAhead(this.leftWalker.getX(), this.leftWalker.getY(), this.leftWalker.getZ());
				} else {
					this.leftHit = false;
					this.pointMarker.setTranslation(0.0F, -40.0F, 0.0F);
				}

				// Within about 5.9 units (35 squared) the player is pushed back 2 units so it
				// cannot walk into the opponent.
				if(this.distanceSq < 35.0F) {
					this.camera.moveBackward(2.0F);
				}

				if(this.leftWalker.removed) {
					--this.stage;
					this.leftHit = false;
					this.pointMarker.setTranslation(-200.0F, 0.0F, 0.0F);
					this.leftWalker.setTranslation(0.0F, -1000.0F, 0.0F);
					this.leftWalker.removed = false;
					this.bleeding = false;
					this.bloodSplat.frame = 0;
					this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
					this.leftWalker.defeated = 0;
					this.leftWalker.health = 100;
				}
			} else if(this.stage > 1 && this.transform[11] > 31.0F && this.rightWalker.getZ() > 31.0F) {
				if(this.bleeding) {
					NodeTransform splat = this.bloodSplat;
					splat.frame = (int)((float)splat.frame + (float)Engine.frameDelta * 0.5F);
					this.bloodSplat.setTranslation(this.rightWalker.getX(), 4.0F, this.rightWalker.getZ());
					if(this.bloodSplat.frame >= 200) {
						this.bleeding = false;
						this.bloodSplat.frame = 0;
						this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
					}

					this.bloodSplat.node.animate(this.bloodSplat.frame);
				}

				this.rightWalker.update(Engine.frameDelta);
				this.steerRightWalker(this.rightWalker.getX(), this.rightWalker.getZ());
				this.distanceSq = (this.transform[3] - this.rightWalker.getX()) * (this.transform[3] - this.rightWalker.getX()) + (this.transform[11] - this.rightWalker.getZ()) * (this.transform[11] - this.rightWalker.getZ());
				// Aiming is tested within 800 squared, about 28.3 units; within 10 (about 3.2
				// units) the player's last move is undone.
				if(this.distanceSq < 800.0F) {
					this.rightHit = this.isHitAhead(this.rightWalker.getX(), this.rightWalker.getY(), this.rightWalker.getZ());
				} else {
					this.rightHit = false;
					this.pointMarker.setTranslation(0.0F, -40.0F, 0.0F);
				}

				if(this.distanceSq < 10.0F) {
					this.resetCamera();
				}

				if(this.rightWalker.exploded) {
					--this.stage;
					this.pointMarker.setTranslation(-200.0F, 0.0F, 0.0F);
					this.rightHit = false;
					this.rightWalker.setTranslation(0.0F, -100.0F, 0.0F);
					this.rightWalker.exploded = false;
					this.rightWalker.ticks = 0;
					this.bleeding = false;
					this.bloodSplat.frame = 0;
					this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
					this.rightWalker.deadState = 0;
					this.rightWalker.health = 100;
				}
			} else if(this.stage > 0) {
				this.rightWalker.reset();
				if(this.bleeding) {
					NodeTransform splat = this.bloodSplat;
					splat.frame = (int)((float)splat.frame + (float)Engine.frameDelta * 0.5F);
					this.bloodSplat.setTranslation(this.centerWalker.getX(), 4.0F, this.centerWalker.getZ());
					if(this.bloodSplat.frame >= 200) {
						this.bleeding = false;
						this.bloodSplat.frame = 0;
						this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
					}

					this.bloodSplat.node.animate(this.bloodSplat.frame);
				}

				this.distanceSq = (this.transform[3] - this.centerWalker.getX()) * (this.transform[3] - this.centerWalker.getX()) + (this.transform[11] - this.centerWalker.getZ()) * (this.transform[11] - this.centerWalker.getZ());
				// The center opponent only updates while the player is within about 28.3 units, so
				// it waits in place until approached.
				if(this.distanceSq < 800.0F) {
					this.centerHit = this.isHitAhead(this.centerWalker.getX(), this.centerWalker.getY(), this.centerWalker.getZ());
					this.centerWalker.update(Engine.frameDelta);
				} else {
					this.centerHit = false;
					this.pointMarker.setTranslation(0.0F, -40.0F, 0.0F);
				}

				if(this.centerWalker.removed) {
					--this.stage;
					this.pointMarker.setTranslation(-200.0F, 0.0F, 0.0F);
					this.centerHit = false;
					this.centerWalker.setTranslation(-200.0F, -1000.0F, 0.0F);
					this.centerWalker.removed = false;
					this.bleeding = false;
					this.bloodSplat.frame = 0;
					this.bloodSplat.setTranslation(-500.0F, 100.0F, 0.0F);
				}

				if(this.distanceSq < 50.0F) {
					this.resetCamera();
				}
			}

			// isBlocked() also drives doors and triggers, so it has to run every tick even when
			// the player stays in an open cell.
			if(this.isBlocked(this.transform[3], this.transform[11])) {
				this.resetCamera();
			}

			float iconDistSq;
			// Pickup happens within about 1.4 units (2 squared); health gains 80 but is capped at
			// 80, then the icon goes to x = 1000 so it cannot be taken twice.
			if((iconDistSq = (this.transform[3] - this.healthIcon.getX()) * (this.transform[3] - this.healthIcon.getX()) + (this.transform[11] - this.healthIcon.getZ()) * (this.transform[11] - this.healthIcon.getZ())) < 2.0F) {
				this.healthPickedUp = true;
				PlayScene.playerHealth += 80;
				if(PlayScene.playerHealth > 80) {
					PlayScene.playerHealth = 80;
				}

				this.healthIcon.setTranslation(1000.0F, 0.0F, 0.0F);
			}

			this.healthIcon.frame += Engine.frameDelta;
			this.healthIcon.node.animate(this.healthIcon.frame);
			// The pickup effect follows the player until its frame passes 2000, then it is hidden
			// until start() shows it again.
			if(this.healthPickedUp) {
				this.effectModel.setTranslation(this.transform[3], this.transform[7], this.transform[11]);
				if(this.effectModel.frame > 2000) {
					this.healthPickedUp = false;
					this.effectModel.setTranslation(-200.0F, -500.0F, 200.0F);
					this.effectModel.setRenderingEnabled(false);
				}

				this.effectModel.frame += Engine.frameDelta;
				this.effectModel.node.animate(this.effectModel.frame);
			}

			// Camera sits 6 units above and 9 units away from the player along the free direction
			// chosen by computeClearance(), then aims at the player.
			if(ready) {
				switch(this.scanState) {
				case 0:
					Engine.cameraRig.followTarget(this.transform[3], this.transform[7] + 6.0F, this.transform[11], this.transform[2], this.transform[10], 9.0F);
					break;
				case 1:
					Engine.cameraRig.followTarget(this.transform[3], this.transform[7] + 6.0F, this.transform[11], -this.transform[2], -this.transform[10], 9.0F);
					break;
				case 2:
					Engine.cameraRig.followTarget(this.transform[3], this.transform[7] + 6.0F, this.transform[11], this.transform[0], this.transform[8], 9.0F);
					break;
				case 3:
					Engine.cameraRig.followTarget(this.transform[3], this.transform[7] + 6.0F, this.transform[11], -this.transform[0], -this.transform[8], 9.0F);
				}

				Engine.cameraRig.lookAt(this.transform[3], this.transform[7], this.transform[11]);
			}

		}
	}

	// True when the target lies close to the point straight ahead of the player at the target's distance.
	private boolean isHitAhead(float targetX, float targetY, float targetZ) {
		float distSq = (targetX - this.transform[3]) * (targetX - this.transform[3]) + (targetZ - this.transform[11]) * (targetZ - this.transform[11]);
		float aheadX = this.transform[3] - this.transform[2] * (float)Math.sqrt((double)distSq);
		float aheadZ = this.transform[11] - this.transform[10] * (float)Math.sqrt((double)distSq);
		if((aheadX - targetX) * (aheadX - targetX) + (aheadZ - targetZ) * (aheadZ - targetZ) < this.hitRadius && (this.swordMode || this.gunMode)) {
			visible = true;
			// With the gun, the marker goes 2 units above the target and takes the player's x and
			// z axis values doubled, so it faces the player at twice its size.
			if(this.gunMode) {
				this.pointMarker.setTranslation(targetX, targetY + 2.0F, targetZ);
				this.pointMarker.setElement(0, this.transform[0] * 2.0F);
				this.pointMarker.setElement(2, this.transform[2] * 2.0F);
				this.pointMarker.setElement(8, this.transform[8] * 2.0F);
				this.pointMarker.setElement(10, this.transform[10] * 2.0F);
			}

			return true;
		} else {
			visible = false;
			this.pointMarker.setTranslation(0.0F, -40.0F, 0.0F);
			return false;
		}
	}

	// World coordinates map to grid cells of 8 units; cells hold wall, door and trigger codes.
	private boolean isBlocked(float worldX, float worldZ) {
		int col = (int)((worldX + 92.0F) * 0.125F);
		int row = (int)((worldZ + 92.0F) * 0.125F);
		
		if(worldX <= -90.0F || worldX >= 90.0F || worldZ <= -90.0F || worldZ >= 90.0F) {
			return true;
		}

		if(this.collisionGrid[row][col] == 1) {
			return true;
		}

		if(this.collisionGrid[row][col] == 1 && this.collisionGrid[11][10] != 1) {
			ready = false;
			++this.hitCount;
			if(this.hitCount > 26) {
				ModelCache.getChild2(10, 3).translate(0.0F, 1.0F, 0.0F);
			} else {
				this.hitCount = 0;
				this.collisionGrid[11][10] = 1;
				this.collisionGrid[11][11] = 1;
				this.collisionGrid[11][12] = 1;
				ready = true;
			}
		}

		// Cell 2 at stage 1 slides door part 1 down 1 unit per call for 25 calls, hiding the
		// marker and stopping the camera; then row 11 columns 10 to 12 become 0 and the passage
		// opens.
		if(this.collisionGrid[row][col] == 2 && this.stage == 1 && this.collisionGrid[11][10] != 0) {
			this.selectedSlot = 4;
			ready = false;
			visible = false;
			++this.hitCount;
			if(this.hitCount < 26) {
				ModelCache.getChild2(10, 1).translate(0.0F, -1.0F, 0.0F);
			} else {
				this.hitCount = 0;
				this.collisionGrid[11][10] = 0;
				this.collisionGrid[11][11] = 0;
				this.collisionGrid[11][12] = 0;
				ready = true;
			}
		}

		// Exit cell at stage 0: the exit part slides down for 25 calls, then the game saves;
		// hitCount is not reset here, so the next call after finished is set shows the message and
		// moves to level index 4.
		if(this.collisionGrid[row][col] == 8 && this.stage == 0) {
			ready = false;
			++this.hitCount;
			if(this.hitCount < 26) {
				ModelCache.getChild2(10, 0).translate(0.0F, -1.0F, 0.0F);
			} else {
				if(this.finished) {
					PlayScene.messageVisible = true;
					PlayScene.levelIndex = 4;
				}
				ModelCache.saveManager.save();

				this.finished = true;
			}
		}

		// Cells 3 and 4 open their side doors once stage is below 4; writing 9 into the door cells
		// marks them open so the slide does not run again.
		if(this.collisionGrid[row][col] == 3 && this.collisionGrid[15][2] != 9 && this.stage < 4) {
			ready = false;
			++this.hitCount;
			visible = false;
			if(this.hitCount < 26) {
				ModelCache.getChild2(10, 2).translate(0.0F, -1.0F, 0.0F);
			} else {
				this.hitCount = 0;
				ready = true;
				this.collisionGrid[15][2] = 9;
				this.collisionGrid[15][3] = 9;
			}
		}

		if(this.collisionGrid[row][col] == 4 && this.collisionGrid[15][20] != 9 && this.stage < 4) {
			ready = false;
			++this.hitCount;
			visible = false;
			if(this.hitCount < 26) {
				ModelCache.getChild2(10, 3).translate(0.0F, -1.0F, 0.0F);
			} else {
				this.collisionGrid[15][20] = 9;
				this.collisionGrid[15][19] = 9;
				this.hitCount = 0;
				ready = true;
			}
		}

		// Trigger cells 5 and 6 place the left opponent at the far left or far right for slots 0
		// and 1, or mark it defeated when that slot's saved health is 0.
		if(this.collisionGrid[row][col] == 5 && this.lastCell == 0 && this.stage > 3) {
			this.selectedSlot = 0;
			this.leftWalker.removed = false;
			if(this.healths[0] == 0) {
				this.leftWalker.defeated = 1;
			} else {
				health = this.healths[0];
				this.leftWalker.defeated = 0;
				this.leftWalker.health = health;
				this.leftWalker.setTranslation(-70.0F, 5.0F, -50.0F);
			}
		}

		if(this.collisionGrid[row][col] == 6 && this.lastCell == 0 && this.stage > 3) {
			this.selectedSlot = 1;
			this.leftWalker.removed = false;
			if(this.healths[1] == 0) {
				this.leftWalker.defeated = 1;
			} else {
				this.leftWalker.defeated = 0;
				health = this.healths[1];
				this.leftWalker.health = health;
				this.leftWalker.setTranslation(70.0F, 5.0F, -50.0F);
			}
		}

		// Trigger cells 3 and 4 place the right opponent on the left or right side with the
		// matching path and target, using slots 2 and 3.
		if(this.collisionGrid[row][col] == 3 && this.lastCell == 0 && this.stage < 4) {
			this.selectedSlot = 2;
			this.rightWalker.exploded = false;
			if(this.healths[2] == 0) {
				this.rightWalker.deadState = 1;
			} else {
				this.rightWalker.deadState = 0;
				this.rightWalker.ticks = 0;
				health = this.healths[2];
				this.rightWalker.health = this.healths[2];
				this.rightWalker.setTranslation(-60.0F, 5.0F, 50.0F);
				this.rightWalker.targetX = -50;
				this.rightWalker.targetZ = 60;
				this.rightWalker.setWaypoints(this.leftPath);
			}
		}

		if(this.collisionGrid[row][col] == 4 && this.lastCell == 0 && this.stage < 4) {
			this.selectedSlot = 3;
			this.rightWalker.exploded = false;
			if(this.healths[3] == 0) {
				this.rightWalker.deadState = 1;
			} else {
				this.rightWalker.deadState = 0;
				this.rightWalker.ticks = 0;
				health = this.healths[3];
				this.rightWalker.health = this.healths[3];
				this.rightWalker.setTranslation(60.0F, 5.0F, 50.0F);
				this.rightWalker.targetX = 50;
				this.rightWalker.targetZ = 60;
				this.rightWalker.setWaypoints(this.rightPath);
			}
		}

		// Reached only for open cells; a blocked return leaves lastCell as it was.
		this.lastCell = this.collisionGrid[row][col];
		return false;
	}

	/**
	 * Keeps the right opponent in the arena: when outside plus or minus 90, or in a wall or exit
	 * cell, its ready flag is cleared and it moves 30% of the way toward its target. Example: x =
	 * -60 with targetX -50 moves it +3.
	 */
	private void steerRightWalker(float worldX, float worldZ) {
		int col = (int)((worldX + 92.0F) * 0.125F);
		int row = (int)((worldZ + 92.0F) * 0.125F);
		if(!(worldX <= -90.0F) && !(worldX >= 90.0F) && !(worldZ <= -90.0F) && !(worldZ >= 90.0F)) {
			this.rightWalker.ready = true;
		} else {
			this.rightWalker.ready = false;
			this.rightWalker.translateBy((this.rightWalker.targetX - this.rightWalker.getX()) * 0.3F, 0.0F, (this.rightWalker.targetZ - this.rightWalker.getZ()) * 0.3F);
		}

		if(this.collisionGrid[row][col] == 1 || this.collisionGrid[row][col] == 8) {
			this.rightWalker.ready = false;
			this.rightWalker.translateBy((this.rightWalker.targetX - this.rightWalker.getX()) * 0.3F, 0.0F, (this.rightWalker.targetZ - this.rightWalker.getZ()) * 0.3F);
		}

	}

	/**
	 * Undoes the last move by restoring the position that update() saved before moving.
	 */
	private void resetCamera() {
		this.camera.setTranslation(lastX, lastY, lastZ);
	}

	/**
	 * Key bits: 1 forward, 2 back, 64 strafe left, 128 strafe right, 4 and 8 turn. Only the first
	 * matching move runs each tick, and every move saves the position first so resetCamera() can
	 * restore it.
	 */
	public final void update(int delta, int keys) {
		if((keys & 1) != 0 && this.canControl) {
			lastX = this.transform[3];
			lastY = this.transform[7];
			lastZ = this.transform[11];
			// Forward moves 0.02 units per tick of delta and loops walk frames 3001 to 3700; for
			// example delta 50 moves 1 unit.
			this.camera.moveForward((float)delta * 0.02F);
			this.camera.frame += delta;
			if(this.camera.frame < 3001 || this.camera.frame > 3700) {
				this.camera.frame = 3001;
			}

			this.animTime = 5600;
			this.computeClearance();
		} else if((keys & 2) != 0 && this.canControl) {
			lastX = this.transform[3];
			lastY = this.transform[7];
			lastZ = this.transform[11];
			this.camera.moveBackward((float)delta * 0.005F);
			this.camera.frame += delta;
			if(this.camera.frame > 1000) {
				this.camera.frame = 1;
			}

			this.computeClearance();
		} else if((keys & 64) != 0 && this.canControl) {
			lastX = this.transform[3];
			lastY = this.transform[7];
			lastZ = this.transform[11];
			this.camera.strafeLeft((float)delta / 300.0F);
			this.camera.frame += delta;
			if(this.camera.frame > 1500) {
				this.camera.frame = 0;
			}

			this.computeClearance();
		} else if((keys & 128) != 0 && !this.attacking) {
			lastX = this.transform[3];
			lastY = this.transform[7];
			lastZ = this.transform[11];
			this.camera.strafeRight((float)delta / 300.0F);
			this.camera.frame += delta;
			if(this.camera.frame > 1500) {
				this.camera.frame = 0;
			}

			this.computeClearance();
		}

		if((keys & 4) != 0 && this.canControl) {
			this.camera.rotateY((float)delta / 20.0F);
			this.computeClearance();
		} else if((keys & 8) != 0 && this.canControl) {
			this.camera.rotateYInverse((float)delta / 20.0F);
			this.computeClearance();
		}

		// Sword swing: the first target flagged in the order center, left, right loses 20 health
		// on each tick whose frame lies strictly inside the damage window and within 5 units. With
		// delta 50 and a 200-frame window, about four ticks land inside, so up to 80 damage.
		if(this.attacking && this.swordMode) {
			this.locked = true;
			if(this.centerHit && this.camera.frame > this.rangeMin && this.camera.frame < this.rangeMax && this.distanceSq < 25.0F) {
		
				this.bleeding = true;
				if(this.centerWalker.health > 0) {
					this.centerWalker.health -= 20;
				}

				if(this.centerWalker.health < 0) {
					this.centerWalker.health = 0;
				}

				// Health is clamped at 0 and copied into the current slot so it survives later
				// trigger placements.
				health = this.healths[this.selectedSlot] = this.centerWalker.health;
			} else if(this.leftHit && this.camera.frame > this.rangeMin && this.camera.frame < this.rangeMax && this.distanceSq < 25.0F) {
			
				this.bleeding = true;
				if(this.leftWalker.health > 0) {
					this.leftWalker.health -= 20;
				}

				if(this.leftWalker.health < 0) {
					this.leftWalker.health = 0;
				}

				health = this.healths[this.selectedSlot] = this.leftWalker.health;
			} else if(this.rightHit && this.camera.frame > this.rangeMin && this.camera.frame < this.rangeMax && this.distanceSq < 25.0F) {
			
				this.bleeding = true;
				if(this.rightWalker.health > 0) {
					this.rightWalker.health -= 20;
				}

				if(this.rightWalker.health < 0) {
					this.rightWalker.health = 0;
				}

				health = this.healths[this.selectedSlot] = this.rightWalker.health;
			}

			if(this.camera.frame < this.attackStartFrame || this.camera.frame > this.attackEndFrame) {
				this.camera.frame = this.attackStartFrame;
			}

			this.camera.frame += delta;
			this.elapsedTicks += delta;
			// The swing ends once its duration passes, giving back control, unlocking weapon
			// switching and allowing a new random variant.
			if(this.elapsedTicks > this.durationTicks) {
				this.elapsedTicks = 0;
				this.attacking = false;
				this.locked = false;
				this.canControl = true;
				this.randomized = false;
			}
		} else if(this.attacking && this.gunMode) {
			if(this.animTime < 5600 || this.animTime > 6700) {
				this.animTime = 5600;
			}

			this.animTime += delta;
			this.elapsedTicks += delta;
			if(this.elapsedTicks > 1400) {
				this.elapsedTicks = 0;
				this.attacking = false;
			}
		}

		// Idle frames 11001 to 13000 play only with no keys pressed and no attack running.
		if(keys == 0 && !this.attacking) {
			this.camera.frame += delta;
			if(this.camera.frame < 11001 || this.camera.frame > 13000) {
				this.camera.frame = 11001;
			}

			this.computeClearance();
		}

		// The last clearance check runs after every move, so the camera direction read by step()
		// always matches the final pose.
		this.computeClearance();
		this.camera.node.animate(this.camera.frame);
		if(this.gunMode) {
			this.animGroup.animate(this.animTime);
		}

	}

	/**
	 * Key codes 53, 42 and 35 are the MIDP Canvas values for keys 5, star and pound.
	 */
	public final void onInput(int keyCode) {
		switch(keyCode) {
		case -5:
		case 53:
			if(this.swordMode) {
				this.hitRadius = 20;
				this.canControl = false;
				// A random swing is picked only once per attack; the flag is cleared when the
				// swing ends in update().
				if(!this.randomized) {
					this.setSwordAttack(new Random().nextInt(3));
					this.randomized = true;
				}
			} else if(this.gunMode) {
				this.canControl = true;
				this.hitRadius = 2;
			}

			this.attacking = true;
			// Each gun press hits once rather than each frame: left and center lose 5 from the
			// slot health, right loses 10, and the slot value is copied to the opponent. Example:
			// 100 becomes 95.
			if(this.gunMode) {
				if(this.leftHit && this.leftWalker.health > 0 && this.idleTicks == 0) {
					this.bleeding = true;
					health -= 5;
					this.healths[this.selectedSlot] = (byte)(this.healths[this.selectedSlot] - 5);
					health = this.leftWalker.health = this.healths[this.selectedSlot];
					if(health < 0) {
						health = 0;
					}

					if(health == 0) {
						--this.lives1;
					}
				}

				if(this.rightHit && this.rightWalker.health > 0 && this.idleTicks == 0) {
			
					this.bleeding = true;
					health -= 10;
					this.healths[this.selectedSlot] = (byte)(this.healths[this.selectedSlot] - 10);
					health = this.rightWalker.health = this.healths[this.selectedSlot];
					if(health < 0) {
						health = 0;
					}

					if(health == 0) {
						--this.lives2;
					}
				}

				if(this.centerHit && this.centerWalker.health > 0) {
					health -= 5;
					this.healths[this.selectedSlot] = (byte)(this.healths[this.selectedSlot] - 5);
					health = this.centerWalker.health = this.healths[this.selectedSlot];
					if(health < 0) {
						health = 0;
					}

					if(health == 0) {
						--this.lives2;
					}
				}
			}
			break;
		case 42:
			// Star switches to the gun and pound to the sword, except while locked during a sword
			// swing.
			if(!this.locked) {
				if(this.swordMode) {
					swordMesh.setRenderingEnable(false);
				}

				if(!this.gunMode) {
					gunMesh.setRenderingEnable(true);
				}

				this.swordMode = false;
				this.gunMode = true;
				return;
			}
			break;
		case 35:
			if(!this.locked) {
				if(this.gunMode) {
					gunMesh.setRenderingEnable(false);
				}

				if(!this.swordMode) {
					swordMesh.setRenderingEnable(true);
				}

				this.swordMode = true;
				this.gunMode = false;
				return;
			}
			break;
		case 51:
		}

	}

	/**
	 * Sets one of three swings, chosen by variant 0 to 2. Example: variant 1 plays frames 10001 to
	 * 11000 for 1000 ticks and deals damage only between frames 10600 and 10800, exclusive.
	 */
	private void setSwordAttack(int variant) {
		switch(variant) {
		case 0:
			this.attackStartFrame = 8601;
			this.attackEndFrame = 10000;
			this.durationTicks = 1400;
			this.rangeMin = 8800;
			this.rangeMax = 9000;
			break;
		case 1:
			this.attackStartFrame = 10001;
			this.attackEndFrame = 11000;
			this.durationTicks = 1000;
			this.rangeMin = 10600;
			this.rangeMax = 10800;
			break;
		case 2:
			this.attackStartFrame = 14501;
			this.attackEndFrame = 15300;
			this.durationTicks = 800;
			this.rangeMin = 14700;
			this.rangeMax = 14900;
		}

	}

	// Probes the four directions around the player in turn until one is free of walls for the follow camera.
	private void computeClearance() {
		float x = 0.0F;
		float z = 0.0F;
		int step = 4;
		int attempts = 0;
		boolean scanning = true;
		this.scanState = 0;

		while(scanning) {
			++attempts;
			switch(this.scanState) {
			case 0:
				for(step = 4; step < 10; ++step) {
					x = this.transform[3] + this.transform[2] * (float)step;
					z = this.transform[11] + this.transform[10] * (float)step;
					int col = (int)((x + 92.0F) * 0.125F);
					int row = (int)((z + 92.0F) * 0.125F);
					// The edge tests come first and short-circuit, so indexing only happens for
					// points inside plus or minus 90, which map to cells 0 to 22.
					if(x <= -90.0F || x >= 90.0F || z <= -90.0F || z >= 90.0F || this.collisionGrid[row][col] == 1) {
						this.scanState = 2;
						break;
					}
				}
				break;
			case 1:
				for(step = 4; step < 10; ++step) {
					x = this.transform[3] - this.transform[2] * (float)step;
					z = this.transform[11] - this.transform[10] * (float)step;
					int col = (int)((x + 92.0F) * 0.125F);
					int row = (int)((z + 92.0F) * 0.125F);
					if(x <= -90.0F || x >= 90.0F || z <= -90.0F || z >= 90.0F || this.collisionGrid[row][col] == 1) {
						this.scanState = 3;
						break;
					}
				}
				break;
			case 2:
				for(step = 4; step < 10; ++step) {
					x = this.transform[3] + this.transform[0] * (float)step;
					z = this.transform[11] + this.transform[8] * (float)step;
					int col = (int)((x + 92.0F) * 0.125F);
					int row = (int)((z + 92.0F) * 0.125F);
					if(x <= -90.0F || x >= 90.0F || z <= -90.0F || z >= 90.0F || this.collisionGrid[row][col] == 1) {
						this.scanState = 1;
						break;
					}
				}
				break;
			case 3:
				for(step = 4; step < 10; ++step) {
					x = this.transform[3] - this.transform[0] * (float)step;
					z = this.transform[11] - this.transform[8] * (float)step;
					int col = (int)((x + 92.0F) * 0.125F);
					int row = (int)((z + 92.0F) * 0.125F);
					if(x <= -90.0F || x >= 90.0F || z <= -90.0F || z >= 90.0F || this.collisionGrid[row][col] == 1) {
						this.scanState = 0;
						break;
					}
				}
			}

			if(step >= 10 || attempts > 8) {
				scanning = false;
			}
		}

	}

	/**
	 * Marker drawn only while aiming hits; the blood model only while dead.
	 */
	public final void draw() {
		this.leftWalker.render();
		this.centerWalker.render();
		this.rightWalker.render();
		this.healthIcon.render();
		if(visible) {
			this.pointMarker.render();
		}

		this.bloodSplat.render();
		if(PlayScene.playerHealth == 0) {
			this.neetuModel.render();
		}

		this.effectModel.render();
	}

	/**
	 * Restores a fresh arena: door cells go back to walls, door parts go back to their start
	 * positions, all five slot healths return to 100 and the stage returns to 5, then the save is
	 * loaded.
	 */
	public final void start() {
		gunMesh.setRenderingEnable(false);
		swordMesh.setRenderingEnable(false);
		this.locked = false;
		this.canControl = true;
		this.bleeding = false;
		this.lives1 = 2;
		this.lives2 = 2;
		this.stage = 5;
		this.camera.frame = 0;
		this.camera.setTranslation(0.0F, 4.0F, 48.0F);
		this.leftWalker.range = 2500;
		// These door cells may hold 9 or 0 after an earlier run, so they are set back to 1 before
		// play resumes.
		this.collisionGrid[15][2] = 1;
		this.collisionGrid[15][3] = 1;
		this.collisionGrid[15][20] = 1;
		this.collisionGrid[15][19] = 1;
		this.collisionGrid[11][10] = 1;
		this.collisionGrid[11][11] = 1;
		this.collisionGrid[11][12] = 1;
		this.leftWalker.setTranslation(-70.0F, 5.0F, -60.0F);
		this.centerWalker.setTranslation(4.0F, 4.0F, -50.0F);
		this.rightWalker.setTranslation(-60.0F, 5.0F, 50.0F);
		byte[] slot0 = this.healths;
		byte[] slot1 = this.healths;
		byte[] slot2 = this.healths;
		byte[] slot3 = this.healths;
		this.healths[4] = 100;
		slot3[3] = 100;
		slot2[2] = 100;
		slot1[1] = 100;
		slot0[0] = 100;
		// Door parts 0 to 3 are slid back to their start after being moved by isBlocked().
		ModelCache.getChild2(10, 0).setTranslation(0.0F, 0.0F, 0.0F);
		ModelCache.getChild2(10, 1).setTranslation(0.0F, 0.0F, 0.0F);
		ModelCache.getChild2(10, 2).setTranslation(0.0F, 0.0F, 0.0F);
		ModelCache.getChild2(10, 3).setTranslation(0.0F, 0.0F, 0.0F);
		this.lives2 = 0;
		this.hitCount = 0;
		this.stage = 5;
		this.bleeding = false;
		this.locked = false;
		this.centerHit = false;
		this.rightHit = false;
		this.leftHit = false;
		this.swordMode = false;
		this.gunMode = false;
		this.canControl = true;
		ModelCache.saveManager.load();
		this.healthIcon.setTranslation(0.0F, 4.0F, 16.0F);
		this.frameCount = 0;
		this.bloodSplat.setTranslation(-300.0F, 0.0F, 0.0F);
		PlayScene.retryPending = false;
		this.finished = false;
		this.healthPickedUp = false;
		this.effectModel.setTranslation(-200.0F, -500.0F, 200.0F);
		this.effectModel.frame = 0;
		this.effectModel.setRenderingEnabled(true);
	}
}
