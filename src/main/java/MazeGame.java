/*
 * Runs one maze level with a single chaser opponent, weapon attacks, floor changes and a follow
 * camera, driving a walker node whose matrix is read from the shared transform array. update
 * applies key input and stores the pre-move position; step then checks the chaser and the grid and
 * calls resetPosition to undo a blocked move. Grid cell codes trigger opponent respawns, floor
 * raising or sinking and level exit, with kills gating progress. The track node's animation frame
 * is kept inside fixed ranges that select walk, idle, attack and death clips. start restores the
 * state changed during play so the level can be retried.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;

/// FPS / MAZE GAME	///
public final class MazeGame extends Actor {

//	************************************** ////////////////////////////////////////////////////////////

	// //////////////////////// NODES
	private NodeTransform track, pointMarker, testBox, bloodEffect,
			powerModel, healthModel, deathBlood, effectModel;

	/**
	 * One chaser object reused for every opponent; the trigger cells move it to a spawn point and
	 * load its health from the health2 slot.
	 */
	private Chaser2 player;
	/**
	 * Matrix array passed to the constructor; indices 3, 7 and 11 are read as the walker's x, y
	 * and z, and the pairs 0/8 and 2/10 as horizontal axis directions.
	 */
	private float[] transform;

	private Group root;
	/**
	 * grid is whichever map is active: baseGrid on the lower floor, altGrid after the raise. Codes
	 * used: 1 wall, 2/3 and 8/9 spawn triggers, 6 raise, 5 sink, 10 exit.
	 */
	private byte[][] grid, baseGrid, altGrid;

	private float playerDistSq;
	/**
	 * Health per opponent slot, indexed by selected; hits write the chaser's health back here so a
	 * revisited slot keeps its damage.
	 */
	private byte[] health2 = { 100, 100, 100, 100, 100 };
	/**
	 * leftKills and rightKills count kills by the sign of the walker's x and choose which slot a
	 * trigger spawns; kills gates the raise (4) and exit (6).
	 */
	private int selected, kills, leftKills, rightKills;

	/**
	 * Set in the constructor to 248/31 = 8 and 104/13 = 8 units per cell.
	 */
	private float cellWidth, cellHeight;
	private int halfWidth = 124, halfHeight = 52;
	private float columns = 31, rows = 13;

	/**
	 * Axis chosen by chooseDirection for the camera offset, 0 to 3.
	 */
	private int direction = 0;
	private float distSq;

	/**
	 * timerValue drives the gun animation (5600 to 6700); elapsed counts attack time; rangeMin and
	 * rangeMax bound the sword clip.
	 */
	private int timerValue, elapsed, rangeMin, rangeMax;
	private int duration = 1400;

	/**
	 * Squared-distance tolerance for aiming in checkHit: 20 in sword mode, 2 in gun mode.
	 */
	private int radius = 2;

	private boolean canHit, active, spawned, showBlood, showEffect, inputReady;
	private boolean locked, baseMode;
	boolean swordMode, gunMode;

	/**
	 * Spawn height for the chaser: 4 on the lower floor, 24 on the upper.
	 */
	private int startY = 4; 

	// ////////////////////// HITTEST BETWEEN
	private int rangeLow, rangeHigh;
	//
	// FLOOR MOVING
	private int lastCell, hitCount;
	/**
	 * Steps since death; the value 1 marks the first dead step.
	 */
	private int frame;

	// ///////////////////////// PATHS
	private float[] leftWaypoints = { -90, 10, -88, -5, -88, 10, -90, -5 };
	private float[] rightWaypoints = { 90, 10, 88, -5, 88, 10, 90, 4, -5 };

	public MazeGame(float[] init, NodeTransform tgt) {
		track = tgt;
		transform = init;

		// ****NODES
		// ..................				///////////////////3
		root = (Group) ModelCache.root.find(3);
		// ****INITIALIZE NAK
		cellWidth = (2 * halfWidth) / (columns);
		// Worked mapping: x = -70 gives (-70 + 124) / 8 = 6.75, column 6; z = 0 gives 52 / 8 =
		// 6.5, row 6.
		cellHeight = (2 * halfHeight) / (rows);

		System.out.println("squareXZ       " + cellWidth + "    " + cellHeight);

		deathBlood = new NodeTransform(
				ResourceLoader.loadModel("/7s_NeetuBlood.m3g"));

		// Rows are indexed by z and columns by x in every grid lookup.
		baseGrid = ModelCache.loader.loadByteArrays("/B3G.nak");
		altGrid = ModelCache.loader.loadByteArrays("/B3T.nak");
		grid = baseGrid;
		baseMode = true;
		track.refreshFromNode();
		startY = 4; 
		// SPAWN
		ModelCache.loadModel(7, 8);
		// Model 8 is looked up only after loadModel(7, 8) on the line before.
		player = new Chaser2(init, ModelCache.findModel(8));
		player.setTranslation(-70, 4, 0); // SPAWN PT
		player.setPath(leftWaypoints);

		powerModel = new NodeTransform(ResourceLoader.loadModel("/7s_Power.m3g"));
		bloodEffect = new NodeTransform(ResourceLoader.loadModel("/7s_Blood.m3g"));

		// selection point
		pointMarker = new NodeTransform(ResourceLoader.loadModel("/7s_Point.m3g"));
		pointMarker.postScale(2, 2, 2);

		testBox = new NodeTransform(ResourceLoader.loadModel("/7s_TestBox.m3g"));
		testBox.setTranslation(0, 9, 0);

		healthModel = new NodeTransform(ResourceLoader.loadModel("/7s_Health.m3g"));
		healthModel.setTranslation(32, 4, 44); // position
		healthModel.postScale(2, 2, 2);

		effectModel = new NodeTransform(ResourceLoader.loadModel("/7s_Effect.m3g"));

	}

	// //////////////////////// LOOP METHOD ////////////////////////
	public final void step() {
		// Death branch holds while health is zero and no retry is pending; setting retryPending
		// after the clip hands control back to the game branch.
		if (PlayScene.playerHealth == 0 && !PlayScene.retryPending) {

			// ********************PLAYER DEAD**********************************************************
			frame++;
			track.frame += Engine.frameDelta;
            // Blood frame wraps at 300 so the effect loops during the death clip.
            if (deathBlood.frame > 300 ) { 
                deathBlood.frame = 0;
            }
			deathBlood.setTranslation(transform[3], transform[7], transform[11]);
			deathBlood.frame = (int) (deathBlood.frame + Engine.frameDelta * 0.5F);
			// On the first dead step the track jumps into the 6701 to 8400 death range unless
			// already there.
			if ((track.frame < 6701 || track.frame > 8400) && frame == 1) {
				track.frame = 6701;
			}
			ready = false;
			// Both conditions must hold, so the retry is requested only after the clip has played
			// past 8400.
			if (track.frame > 8400 && frame > 1) {
				PlayScene.retryPending = true;
				ready = true;
			}
			deathBlood.node.animate(deathBlood.frame);
			track.node.animate(track.frame);

		} else {

			// ...........GAME
			// ---------------------------------------------------------//
			playerDistSq = (transform[3] - player.getX())
					* (transform[3] - player.getX()) + (transform[11] - player.getZ())
					* (transform[11] - player.getZ());
			// Aiming is tested only within sqrt(800), about 28.3 units; farther away the marker is
			// hidden below the floor.
			if (playerDistSq < 800) {
				canHit = checkHit(player.getX(), player.getY(), player.getZ());
				health = player.health;
			} else {
				canHit = false;
				visible = false;
				pointMarker.setTranslation(0, -80, 0);
			}

			// ......1st PHASE
			if (transform[3] < -10) {
				// damagePlayer is consumed once so each hit pushes the walker back only one unit.
				if (player.damagePlayer) {
					player.damagePlayer = false;
					track.moveBackward(1);
				}
				player.update(Engine.frameDelta);
				// CHASER PLAYER CAPTURES RETRIES
				if (player.state == 0) {
					distSq = (transform[3] - player.getX())
							* (transform[3] - player.getX()) + (transform[11] - player.getZ())
							* (transform[11] - player.getZ());
					// Capture radius is sqrt(110), about 10.5 units, on the left side and
					// sqrt(50), about 7.1, on the right; capture undoes the last move and pushes
					// back 2.
					if (distSq < 110) { // hit
						resetPosition();
						track.moveBackward(2);
					}
				} else
					player.setTranslation(-200, -1000, 0);
			} else if (transform[3] > 10) {
				player.update(Engine.frameDelta);
				if (player.state == 0) {
					distSq = (transform[3] - player.getX())
							* (transform[3] - player.getX()) + (transform[11] - player.getZ())
							* (transform[11] - player.getZ());
					if (distSq < 50) {
						resetPosition();
						track.moveBackward(2);
					}
				} else
					player.setTranslation(-200, -1000, 0);
			}

			// MAZE COLLISION, DEPENDS ON THE CURRENT GRID

			if (baseMode) {
				if (checkBlockedUp(transform[3], transform[11])) {
					resetPosition();
				}
			} else {
				if (checkBlockedDown(transform[3], transform[11])) {
					resetPosition();
				}
			}
			// .BLOOD
			if (showBlood) {
				// Blood advances at half speed and is parked off-screen after reaching frame 300.
				bloodEffect.frame = (int) (bloodEffect.frame + Engine.frameDelta * 0.5F);
				bloodEffect.setTranslation(player.getX(), player.getY(), player.getZ());
				if (bloodEffect.frame >= 300) {
					showBlood = false;
					bloodEffect.frame = 0;
					bloodEffect.setTranslation(-500, 100, 0);
				}
				bloodEffect.node.animate(bloodEffect.frame);
			}

			// HEALTH
			float distanceSq = (transform[3] - healthModel.getX()) * (transform[3] - healthModel.getX()) + (transform[11] - healthModel
					.getZ()) * (transform[11] - healthModel.getZ());
			// Pickup within sqrt(2), about 1.41 units, sets health to 80 rather than adding, and
			// moves the model to x = 1000, where only start brings it back.
			if (distanceSq < 2) {
				showEffect = true;
				PlayScene.playerHealth = 80;
				healthModel.setTranslation(1000, 0, 0);
			}
			healthModel.frame = (int) (healthModel.frame + Engine.frameDelta);
			healthModel.node.animate(healthModel.frame);

			// EFFECT
			if (showEffect) {
				effectModel.setTranslation(transform[3], transform[7], transform[11]);
				if (effectModel.frame > 2000) {
					showEffect = false;
					effectModel.setTranslation(-200, -500, 200);
					effectModel.setRenderingEnabled(false);
				}
				effectModel.frame = (int) (effectModel.frame + Engine.frameDelta);
				effectModel.node.animate(effectModel.frame);
			}

			// CAM
			switch (direction) {
			case 0:
				Engine.cameraRig.followTarget(transform[3], transform[7] + 6,
						transform[11], transform[2], transform[10], 9);
				break;
			case 1:
				Engine.cameraRig.followTarget(transform[3], transform[7] + 6,
						transform[11], -transform[2], -transform[10], 9);
				break;
			case 2:
				Engine.cameraRig.followTarget(transform[3], transform[7] + 6,
						transform[11], transform[0], transform[8], 9);
				break;
			case 3:
				Engine.cameraRig.followTarget(transform[3], transform[7] + 6,
						transform[11], -transform[0], -transform[8], 9);
				break;
			}
			Engine.cameraRig.lookAt(transform[3], transform[7], transform[11]);
		}
	}

// /////////////////////////	
	private boolean checkHit(float x, float y, float z) {
		// Projects a point from the walker along the negated 2/10 axis by the horizontal distance
		// d to the target. Example: walker at (0, 0), axis (0, -1), target at (0, 5): d = 5, point
		// (0, 5), so lineDistSq = 0 and the hit succeeds.
		float distSq = (transform[3] - x) * (transform[3] - x)
				+ (transform[11] - z) * (transform[11] - z);

		float dx = transform[3] - transform[2] * ((float) Math.sqrt(distSq));
		float dz = transform[11] - transform[10] * ((float) Math.sqrt(distSq));
		float lineDistSq = (dx - x) * (dx - x) + (dz - z) * (dz - z);
		// A hit also needs a weapon mode; with neither selected the marker is always hidden.
		if (lineDistSq < radius && (swordMode || gunMode)) {
			visible = true;

			// In gun mode the marker floats 2 units above the target and takes the walker's
			// horizontal rotation elements scaled by 2, matching its constructor scale.
			if (gunMode) {
				pointMarker.setTranslation(x, y + 2, z);
				pointMarker.setElement(0, transform[0] * 2);
				pointMarker.setElement(2, transform[2] * 2);
				pointMarker.setElement(8, transform[8] * 2);
				pointMarker.setElement(10, transform[10] * 2);
			}
			return true;
		} else {
			visible = false;
			pointMarker.setTranslation(0, -40, 0);
			return false;
		}
	}

	// ///////////////////////// WALKING THRU MAZE X Y NAK /////////////////////

	private boolean checkBlockedUp(float x, float z) {

		int col = (int) ((x + halfWidth) / cellWidth);
		int row = (int) ((z + halfHeight) / cellHeight);

		// Bounds are tested before any grid access; inside them x = 121.9 maps to column 30 and z
		// = 50.9 to row 12, the last valid indices.
		if ( x <= -122 
				|| x >= 122 
				|| z <= -51 
				|| z >= 51) 
			{return true;}

		// Wall cells report blocked and return before lastCell is updated.
		if (grid[row][col] == 1) 
		{
			return true;
		}
		else if (grid[row][col] == 2 && lastCell == 0) {
			// leftKills picks slot 0 or 1; a dead slot (health 0) spawns nothing.
			if (health2[0] > 0 && leftKills == 0) {
				selected = 0;
				showBlood = false;
				bloodEffect.frame = 0;
				player.state = 0;
				bloodEffect.setTranslation(-500, 100, 0);
				player.setTranslation(-70, startY, 0); // SPAWN PT
				player.setPath(leftWaypoints);
				health = health2[0];
				player.health = health;
				visible = false;
			}
			if (health2[1] > 0 && leftKills == 1) {
				selected = 1;
				showBlood = false;
				bloodEffect.frame = 0;
				player.state = 0;
				bloodEffect.setTranslation(-500, 100, 0);
				player.setTranslation(-70, startY, 0); // SPAWN PT
				player.setPath(leftWaypoints);
				health = health2[1];
				player.health = health;
				visible = false;
			}
		}

		else if (grid[row][col] == 3 && lastCell == 0) {
			if (health2[2] > 0 && rightKills == 0) {
				selected = 2;
				showBlood = false;
				bloodEffect.frame = 0;
				bloodEffect.setTranslation(-500, 100, 0);
				player.state = 0;
				player.setTranslation(70, startY, 0); // SPAWN PT
				player.setPath(rightWaypoints);
				health = health2[2];
				player.health = health;
				visible = false;
			}
			if (health2[3] > 0 && rightKills == 1) {
				selected = 3;
				showBlood = false;
				bloodEffect.frame = 0;
				bloodEffect.setTranslation(-500, 100, 0);
				player.state = 0;
				player.setTranslation(70, startY, 0); // SPAWN PT
				player.setPath(rightWaypoints);
				health = health2[3];
				player.health = health;
				visible = false;
			}
		}

		// RAISE FLOOR TO THE UPPER LEVEL
		// .....................................................................
		if (grid[row][col] == 6 && transform[7] < 24 && startY != 24
				&& kills == 4) {

			ready = false;
			hitCount++;
			// For 19 calls the platform child and the walker rise one unit each, with the camera
			// fixed at height 30 and the track frozen at frame 1001; the 20th call switches to
			// altGrid and snaps the walker to 24.
			if (hitCount < 20) {
				ModelCache.getChild2(12, 2).translate(0, 1, 0);
				transform[7] += 1;
				Engine.cameraRig.setPosition(transform[3], 30, transform[11] + 5);
				Engine.cameraRig.lookAt(transform[3], transform[7], transform[11]);
				track.frame = 1001;
				track.node.animate(track.frame);
			} else {
				baseMode = false; // switch to the upper grid

				ModelCache.getChild2(12, 2).setTranslation(0, 20, 0);
				grid = altGrid;
				startY = 24; // SPAWN PT

				hitCount = 0;
				player.height = 20;
				// Refills slots 0 to 3 for the upper floor.
				health2[0] = health2[1] = health2[2] = health2[3] = 100;
				ready = true;
				transform[7] = 24;
			}
		}

		// Recorded only for open and trigger cells, which the edge check on the spawn cells
		// depends on.
		lastCell = grid[row][col];
		return false;
	}

	// /////////////////////////
	// ///////////////////////// WALKING THRU MAZE X Y NAK /////////////////////
	private boolean checkBlockedDown(float x, float z) {
		int col = (int) ((x + halfWidth) / cellWidth);
		int row = (int) ((z + halfHeight) / cellHeight);
		if (x <= -122 || x >= 122 || z <= -51 || z >= 51) {
			return true;
		}

		if (grid[row][col] == 1) {
			return true;
		} // MOVE DOWN

		// A sink cell lowers the walker one unit per step; at the floor it holds y at 4, plays the
		// death range and requests a retry past frame 8400, returning before lastCell is updated.
		if (grid[row][col] == 5) {
			ready = false;
			transform[7] -= 1;

			if (transform[7] < 5) {
				transform[7] = 4;

				track.frame += Engine.frameDelta;
				if (track.frame < 6701) {
					track.frame = 6701;
				}
				if (track.frame > 8400) {
					PlayScene.retryPending = true;
				}
				track.node.animate(track.frame);
				ready = false;
				return false;
			}
		}

		// Unlike the lower-floor triggers these have no lastCell check, so the spawn repeats on
		// every step spent on the cell while the slot has health.
		if (grid[row][col] == 9 && health2[0] > 0) { // SPAWN PT
			selected = 0;
			startY = 24;
			showBlood = false;
			bloodEffect.frame = 0;
			player.state = 0;
			bloodEffect.setTranslation(-500, 100, 0);
			player.setTranslation(-70, startY, 0);
			player.setPath(leftWaypoints);
			health = health2[0];
			player.health = health;
			visible = false;
		}

		if (grid[row][col] == 8 && health2[1] > 0) {
			selected = 1;
			player.state = 0;
			showBlood = false;
			bloodEffect.frame = 0;
			bloodEffect.setTranslation(-500, 100, 0);
			player.setTranslation(70, startY, 0);
			player.setPath(rightWaypoints);
			health = health2[1];
			player.health = health;
			visible = false;
		}
		// UP PT
		if (grid[row][col] == 10 && kills == 6) {
			ready = false;
			hitCount++;
			if (hitCount < 20) {
				ModelCache.getChild2(12, 0).translate(0, 1, 0);
			} else {
				ready = true;
				PlayScene.messageVisible = true;
				PlayScene.levelIndex = 5;
			}
		}
		lastCell = grid[row][col];
		return false;
	}

	// //////////////////////////////////////////////////////////////////
	private void resetPosition() {
		// Restores the position update saved before its last move.
		track.setTranslation(lastX, lastY, lastZ);
	}

	// /////////////////////INPUT FPS///////////////////////////////

	public final void update(int repeat, int key) {
		if ((key & 1) != 0 && inputReady) { // FWD
			// Saved before moving so resetPosition can undo a move blocked by a wall or capture.
			lastX = transform[3];
			lastY = transform[7];
			lastZ = transform[11];
			track.moveForward(repeat * 0.02f);
			track.frame += repeat;

			// Keeps the walk clip looping within 3001 to 3700.
			if (track.frame < 3001 || track.frame > 3700) {
				track.frame = 3001;
			}

			// Forward also rewinds the gun timer to the start of its range.
			timerValue = 5600;
			chooseDirection();

		} else if ((key & 2) != 0 && inputReady) { // BACK
			lastX = transform[3];
			lastY = transform[7];
			lastZ = transform[11];
			track.moveBackward(repeat * 0.005f);
			track.frame += repeat;
			if (track.frame < 3001 || track.frame > 3700) {
				track.frame = 3001;
			}
			chooseDirection();

		} else if ((key & 64) != 0 && inputReady) { // STRAFE LEFT

			lastX = transform[3];
			lastY = transform[7];
			lastZ = transform[11];

			// Strafe moves repeat/300 units, and its frame wraps to 0 above 1500.
			track.strafeLeft(repeat / 300.0f);
			track.frame += repeat;
			if (track.frame > 1500) {
				track.frame = 0;
			}
			chooseDirection();

		} else if ((key & 128) != 0 && inputReady) { // STRAFE RIGHT
			lastX = transform[3];
			lastY = transform[7];
			lastZ = transform[11];
			track.strafeRight(repeat / 300.0f);
			track.frame += repeat;
			if (track.frame > 1500) {
				track.frame = 0;
			}
			chooseDirection();
		}

		if ((key & 4) != 0 && inputReady) { // TURN LEFT
			track.rotateY(repeat / 20.0f);
			chooseDirection();

		} else if ((key & 8) != 0 && inputReady) { // TURN RIGHT
			track.rotateYInverse(repeat / 20.0f);
			chooseDirection();
		}

		// locked blocks weapon switching in onInput until the swing ends.
		if (active && swordMode) {
			locked = true;
			// ACTOR BLOOD DISPLAY HIT TIME
			float dSq = (transform[3] - player.getX())
					* (transform[3] - player.getX())
					+ (transform[11] - player.getZ())
					* (transform[11] - player.getZ());
			// Damage applies only while the frame is strictly inside the hit window and within
			// sqrt(160), about 12.6 units; each call inside the window takes 10 more.
			if (canHit && player.health > 0 && track.frame > rangeLow && track.frame < rangeHigh
					&& dSq < 160)
			{
				showBlood = true;
				player.health -= 10;
				health -= 10;
				health2[selected] = health;

				if (health2[selected] <= 0) {
					player.health = health = health2[selected] = 0;

					// A kill at x exactly 0 raises kills but neither side count.
					if (transform[3] < 0) {
						leftKills++;
					} else if (transform[3] > 0) {
						rightKills++;
					}
					kills++;
				}

			}

			// Forces the frame into the chosen attack clip before advancing it.
			if (track.frame < rangeMin || track.frame > rangeMax) {
				track.frame = rangeMin;
			}

			track.frame += repeat;
			elapsed += repeat;
			// After duration the swing ends; clearing spawned lets the next fire press pick a new
			// variant.
			if (elapsed > duration) { // WEAPON RATE OF FIRE
				elapsed = 0;
				active = false;
				inputReady = true;
				locked = false;
				spawned = false;
			}
		} else if (active && gunMode) {
			// Gun recoil animates root over 5600 to 6700 and locks firing for 1400.
			if (timerValue < 5600 || timerValue > 6700) {
				timerValue = 5600;
			}
			timerValue += repeat;

			elapsed += repeat;
			if (elapsed > 1400) {
				elapsed = 0;
				active = false;
				inputReady = true;
			}
		}
		// Idle clip 11001 to 13000 plays only with no keys and no attack.
		if (key == 0 && !active) {
			track.frame += repeat;
			if (track.frame < 11001 || track.frame > 13000) {
				track.frame = 11001;
			}
			chooseDirection();
		}

		// TRACK ANIM
		track.node.animate(track.frame);
		if (gunMode)
			root.animate(timerValue);

	}

	public final void onInput(int kcode) {
		switch (kcode) {
		// Pound selects the sword and star the gun; neither switches while a sword swing holds
		// locked.
		case Canvas.KEY_POUND:
			if (!locked) {
				if (gunMode)
					gunMesh.setRenderingEnable(false);
				if (!swordMode)
					swordMesh.setRenderingEnable(true);
				swordMode = true;
				gunMode = false;
				break;
			}
			break;
		case Canvas.KEY_STAR:
			if (!locked) {
				if (swordMode)
				{
					swordMesh.setRenderingEnable(false);
				}
				if (!gunMode)
					gunMesh.setRenderingEnable(true);
				swordMode = false;
				gunMode = true;
				break;
			}
			break;
		case Canvas.KEY_NUM3:
			return;

		// Fire accepts -5 or NUM5. Sword widens the aim tolerance to 20, blocks movement input and
		// picks one random variant per swing; gun keeps input enabled.
		case -5:
		case Canvas.KEY_NUM5:

			if (swordMode) {
				radius = 20;
				inputReady = false;
				if (!spawned) {
					setSwordAttack(new Random().nextInt(3));
					spawned = true;
				}
			} else if (gunMode) {
				inputReady = true;
				radius = 2;
			}
			active = true;

			// Gun damage lands at once on each press, 2 per shot, so a full slot takes 50 hits.
			if (canHit && player.health > 0 && gunMode
					&& PlayScene.playerHealth > 0) {
				showBlood = true;
				player.health -= 2;
				health -= 2;
				health2[selected] = health;
				// CHECK SCORE
				if (health2[selected] <= 0) {
					if (transform[3] < 0) {
						leftKills++;
					} else if (transform[3] > 0) {
						rightKills++;
					}
					kills++;
					// Health is clamped to 0 after the kill is counted, so later hits on this slot
					// are ignored.
					player.health = health = health2[selected] = 0;
				}
			}
			break;

		default:

		}
	}

	/**
	 * Each variant sets a clip range, a lockout and a 200-frame hit window inside the clip.
	 * Example: variant 2 plays 14501 to 15300, hits on frames 14701 to 14899 and unlocks after
	 * 800.
	 */
	private void setSwordAttack(int variant) // mod 3 rnd
	{
		switch (variant) {

		case 0:
			rangeMin = 8601;
			rangeMax = 10000;
			duration = 1400;
			rangeLow = 8800;
			rangeHigh = 9000;
			break;

		case 1:
			rangeMin = 10001;
			rangeMax = 11000;
			duration = 1000;
			rangeLow = 10600;
			rangeHigh = 10800;
			break;
		case 2:
			rangeMin = 14501;
			rangeMax = 15300;
			duration = 800;
			rangeLow = 14700;
			rangeHigh = 14900;
			break;
		}

	}

	// pick a camera direction with free space ahead
	private void chooseDirection() 
	{
		// Probes 4 to 9 units ahead along each axis in the order 0, 2, 1, 3, 0; a wall or edge
		// switches to the next axis. Example: axis 0 blocked at 4 units switches to 2, and if all
		// six probes on axis 2 pass, j reaches 10 and 2 is kept.
		boolean canMove = false;
		int i = 0, j = 4, iter = 0;
		direction = 0;

		while (canMove == false) 
		{
			// four directions
			iter++;
			switch (direction) // cardinal directions... 0 .. 3
			{
			case 0:
				for (j = 4; j < 10; j++) // look 4 .. 9 units ahead
				{
					// Probe points use the same cell mapping and bounds as checkBlockedUp.
					float x = transform[3] + transform[2] * j;
					float z = transform[11] + transform[10] * j;
					i = (int) ((x + halfWidth) / cellWidth);
					int k = (int) ((z + halfHeight) / cellHeight);
					if (x <= -122 || x >= 122 || z <= -51 || z >= 51
							|| grid[k][i] == 1) {
						direction = 2;
						break;
					}
				}
				break;
			case 1:
				for (j = 4; j < 10; j++) {
					float x = transform[3] - transform[2] * j;
					float z = transform[11] - transform[10] * j;
					i = (int) ((x + halfWidth) / cellWidth);
					int k = (int) ((z + halfHeight) / cellHeight);
					if (x <= -122 || x >= 122 || z <= -51 || z >= 51
							|| grid[k][i] == 1) {
						direction = 3;
						break;
					}
				}
				break;
			case 2:
				for (j = 4; j < 10; j++) {
					float x = transform[3] + transform[0] * j;
					float z = transform[11] + transform[8] * j;
					i = (int) ((x + halfWidth) / cellWidth);
					int k = (int) ((z + halfHeight) / cellHeight);
					if (x <= -122 || x >= 122 || z <= -51 || z >= 51
							|| grid[k][i] == 1) {
						direction = 1;
						break;
					}
				}
				break;
			case 3:
				for (j = 4; j < 10; j++) {
					float x = transform[3] - transform[0] * j;
					float z = transform[11] - transform[8] * j;
					i = (int) ((x + halfWidth) / cellWidth);
					int k = (int) ((z + halfHeight) / cellHeight);
					if (x <= -122 || x >= 122 || z <= -51 || z >= 51
							|| grid[k][i] == 1) {
						direction = 0;
						break;
					}
				}
				break;
			}
			// quit when the way ahead is free or after enough tries
			if ((j >= 10) || (iter > 8))
				canMove = true;
		}
	}

	// ----------------------------------------------------------//

	public final void draw() {
		player.render();
		powerModel.render();
		healthModel.render();
		bloodEffect.render();
		// pointMarker
		if (visible && health > 0)
			pointMarker.render();
		deathBlood.render();
		effectModel.render();
	}

	// reset game
	public final void start() {
		// Restores position, floor, weapons, kill counts, platforms, health slots and effects
		// changed during play.
		track.frame = 0;
		track.setTranslation(-50, 4, 40);
		startY = 4; // SPAWN PT
		showBlood = false;
		inputReady = true;
		ready = true;
		swordMode = gunMode = false;
		baseMode = true;
		grid = baseGrid;
		kills = leftKills = rightKills = 0;
		selected = 0;
		hitCount = 0;
		gunMesh.setRenderingEnable(false);
		swordMesh.setRenderingEnable(false);
		ModelCache.getChild2(12, 2).setTranslation(0, 0, 0);
		ModelCache.getChild2(12, 0).setTranslation(0, 0, 0);

		// RESET CAMERA
		ModelCache.saveManager.load();

		// DELTA HEALTH
        healthModel.setTranslation(32,4,44);
		player.health = 100;
		player.setTranslation(-80, 4, 0); // SPAWN PT

		// Slot 4 is reset here as well, though only slots 0 to 3 are spawned.
		health2[0] = health2[1] = health2[2] = health2[3] = health2[4] = 100;

		frame = 0;
		// Clears the retry flag so step leaves the death branch once health is restored.
		PlayScene.retryPending = false;
		bloodEffect.setTranslation(-300, 0, 0);
		showEffect = false;
		effectModel.setTranslation(-200, -500, 200);
		effectModel.frame = 0;
		effectModel.setRenderingEnabled(true);
	}
}
