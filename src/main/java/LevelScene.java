/*
 * Runs one level: a player node moved by key bits, a snake and a robot enemy, and a tile grid that
 * drives walls, floor heights, lifts, gates and the exit. update() turns keys into moves,
 * animation clips and sword or gun attacks, saving the last position before each move. step() then
 * tests the new position against the grid and restores the saved one when blocked, advances
 * enemies, effects and the pickup, and steers the follow camera. Shared counters such as hitCount,
 * robot.lives, snake.lives and blockCount unlock cells and respawn enemies, and start() puts
 * cells, counters and scene children back to their opening values.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Group;

public final class LevelScene extends Actor {

	/**
	 * Rows are indexed by z and columns by x: row = (z + 60) / 8 and column = (x + 100) / 8,
	 * truncated. Positions inside the bounds checks map to columns 0..24 and rows 0..14. For
	 * example, x = 84, z = -4 falls in row 7, column 23. Cells are rewritten during play: doors
	 * open, and lifts become 11 and 12.
	 */
	private byte[][] tileMap;
	private NodeTransform camera, cursor, healthPickup, bullet, Hit, effect;
	private Enemy2 robot;
	private Enemy snake;
	/**
	 * Player transform, also handed to both enemy constructors, read row-major: [3], [7], [11] are
	 * x, y, z; [2] and [10] are the x and z of the facing axis; [0] and [8] are those of the side
	 * axis. Writing [7] here sets the player's height directly.
	 */
	private float[] matrix;
	/**
	 * Side the follow camera sits on: 0 and 1 are plus and minus the facing axis, 2 and 3 are plus
	 * and minus the side axis. updateDirection() chooses it and step() reads it.
	 */
	private int wallSide = 0;
	/**
	 * Squared horizontal distances: leftDist to the snake, backDist to the robot. step() reuses
	 * backDist for whichever live enemy it measures last, and update() compares both against sword
	 * reach.
	 */
	private float backDist, leftDist;
	boolean swordMode, gunMode;
	private Group explosionGroup;
	/**
	 * alienTimer times a sword or gun action; attackFrame is the gun clip frame; blockCount counts
	 * one-unit steps of a sinking gate; hitCount counts consumed snake.exploded and robot.dead
	 * flags and triggers events at 7 and 8; animFrame counts steps since death.
	 */
	private int alienTimer, attackFrame, blockCount, score, hitCount, animFrame;
	/**
	 * Scale factor applied to the exit model while the player stands on cell 13; it drops by 0.05
	 * per step there.
	 */
	private float exitScale = 1;
	private boolean snakeHit, robotHit, showCursor, alienAnim, allComplete, attractMode, flipped, attacking, carrying, effectPlaying;
	private float snakeWaypoints[] = {
				-10,
				3,
				25,
				-10,
				3,
				5,
				10,
				3,
				25,
				10,
				3,
				5
		};

	/**
	 * Loads the grid, models and enemies once; start() overwrites the robot and pickup positions
	 * set here. The snake's targetX and targetZ start at 1, and updateLeftCollision() switches
	 * them to 2 on blocking cells.
	 */
	public LevelScene(float playerMatrix[], NodeTransform camera) {
		tileMap = ModelCache.loader.loadByteArrays("/B1.nak");

		this.camera = camera;
		matrix = playerMatrix;
		// Gun effect group, animated with attackFrame in update() while gunMode is set.
		explosionGroup = (Group) ModelCache.root.find(3);
		this.camera.refreshFromNode();

		bullet = new NodeTransform(ResourceLoader.loadModel("/7s_PlayerBlood.m3g"));

		ModelCache.loadModel(3,4);
		snake = new Enemy(matrix, ModelCache.findModel(4));

		snake.setTranslation(0,4,50);
		snake.setWaypoints(snakeWaypoints);

		snake.targetX = 1;
		snake.targetZ = 1;

		ModelCache.loadModel(4,5);
		robot = new Enemy2(matrix, ModelCache.findModel(5));
		robot.setTranslation(-70, 4, -50);

		cursor = new NodeTransform(ResourceLoader.loadModel("/7s_Point.m3g"));
		cursor.postScale(2, 2, 2);

		healthPickup = new NodeTransform(ResourceLoader.loadModel("/7s_Health.m3g"));
		healthPickup.setTranslation(84, 8, -4);
		healthPickup.postScale(2, 2, 2);

		Hit = new NodeTransform(ResourceLoader.loadModel("/7s_Blood.m3g"));

		effect = new NodeTransform(ResourceLoader.loadModel("/7s_Effect.m3g"));
		

		ready = true;
	}

	public final void step() {
		// Death sequence: plays camera clip 6701..8400 and a blood effect at the player, then sets
		// retryPending, which keeps this branch from running again until start() clears it.
		if (PlayScene.playerHealth == 0 && !PlayScene.retryPending) {

			animFrame++;
			camera.frame = (int) (camera.frame + Engine.frameDelta);
			if (bullet.frame > 300)
				bullet.frame = 0;

			bullet.setTranslation(matrix[3], matrix[7], matrix[11]);
			bullet.frame = (int) (bullet.frame + Engine.frameDelta * 0.5f);

			if (camera.frame < 6701 || camera.frame > 8400) {
				// The clip is entered only on the first death step; later steps let the frame run
				// past 8400 so the check below can fire.
				if (animFrame == 1) {
					camera.frame = 6701;
				}
			}
			ready = false;
			if (camera.frame > 8400 && animFrame > 1) {
				PlayScene.retryPending = true;
				ready = true;
			}

			bullet.node.animate(bullet.frame);
			camera.node.animate(camera.frame);
			return;
		}
		// The nearer enemy within a squared distance of 800 (about 28 units) becomes the target;
		// on a tie the snake wins. health mirrors the target's health. Aiming runs only with a
		// weapon out; otherwise the cursor is parked at y = -40. robotHit and snakeHit keep their
		// previous value when their branch is not taken.
		backDist = (matrix[3] - robot.getX()) * (matrix[3] - robot.getX())
						+ (matrix[11] - robot.getZ()) * (matrix[11] - robot.getZ());
		leftDist = (matrix[3] - snake.getX()) * (matrix[3] - snake.getX())
						+ (matrix[11] - snake.getZ()) * (matrix[11] - snake.getZ());


		if (leftDist > backDist && backDist < 800) {
			health = robot.health;
			if (robot.health > 0 && (swordMode || gunMode))
				robotHit = checkHit(robot.getX(), robot.getY(), robot.getZ());
			else {
				visible = false;
				cursor.setTranslation(0, -40, 0);
			}
		}
		else {
			if (leftDist < 800) {
				health = snake.health;
				if (snake.health > 0 && (swordMode || gunMode))
					snakeHit = checkHit(snake.getX(), snake.getY(), snake.getZ());
				else {
					cursor.setTranslation(0, -40, 0);
					visible = false;
				}
			}
			else {
				cursor.setTranslation(0, -40, 0);
				visible = false;
			}
		}

		// Ground level collision uses isBlocked(); the upper level reached by a lift (flipped)
		// uses inverter(). A true result puts the player back at the position update() saved.
		if (!flipped)
		{
			if (isBlocked(matrix[3], matrix[11]))
				focusCamera();

			float healthDistance = (matrix[3]-healthPickup.getX())*(matrix[3]-healthPickup.getX())
							+ (matrix[11]-healthPickup.getZ())*(matrix[11]-healthPickup.getZ());

			// A pickup within a squared distance of 2 heals 80, capped at 80, starts the effect,
			// and moves the pickup to x = 1000, off the grid, until start() puts it back.
			if (healthDistance < 2)
			{
				effectPlaying = true;
				PlayScene.playerHealth += 80;
				if (PlayScene.playerHealth > 80)
					PlayScene.playerHealth = 80;
				healthPickup.setTranslation(1000,0,0);

			}
			healthPickup.frame = (int) (healthPickup.frame + Engine.frameDelta);
			healthPickup.node.animate(healthPickup.frame);
		} else
		if (flipped)
		{
			if (inverter(matrix[3], matrix[11]))
			{
				focusCamera();
			}

		}



		if (snake.deadState == 0) {
			if (alienAnim == true) {
				// The hit effect plays at half speed for 300 frames at the snake, then is parked
				// out of view.
				Hit.frame = (int) (Hit.frame + Engine.frameDelta * 0.5f);
				Hit.setTranslation(snake.getX(), 4, snake.getZ());
				if (Hit.frame >= 300) {
					alienAnim = false;
					Hit.frame = 0;
					Hit.setTranslation(-500, 100, 0);

				}
				Hit.node.animate(Hit.frame);
			}

			snake.update(Engine.frameDelta);
			updateLeftCollision(snake.getX(), snake.getZ());

			// Within a squared distance of 10 of the snake, the player is put back to the saved
			// position, so the snake cannot be walked through.
			backDist = (matrix[3]-snake.getX())*(matrix[3]-snake.getX()) + (matrix[11]-snake.getZ())*(matrix[11]-snake.getZ());

			if (backDist < 10.0f)
				focusCamera();


			// exploded is consumed here once per kill, counting it in score and hitCount.
			if (snake.exploded) {
				snake.exploded = false;
				score++;
				hitCount++;
				alienAnim = false;
				Hit.frame = 0;
				Hit.setTranslation(-500, 100, 0);

			}

			// The eighth counted kill opens cells [4][11] and [4][12], which start() sets to the
			// blocking value 2, and hides scene child (2,3). This repeats every step while
			// hitCount stays 8.
			if (hitCount == 8) {
				tileMap[4][11] = 0;
				tileMap[4][12] = 0;
				ModelCache.getChild2(2,3).setRenderingEnable(false);
				
			}
		}
		else
		{
			// A dead snake is parked at y = -1000 each step.
			snake.setTranslation(-200,-1000,0);
		}


		if (robot.state == 0) {
			if (alienAnim == true) {
				Hit.frame = (int) (Hit.frame + Engine.frameDelta * 0.5f);
				Hit.setTranslation(robot.getX(), robot.getY(), robot.getZ());
				if (Hit.frame >= 300) {
					alienAnim = false;
					Hit.frame = 0;
					Hit.setTranslation(-500, 100, 0);

				}
				Hit.node.animate(Hit.frame);
			}

			robot.update(Engine.frameDelta);
			updateRightCollision(robot.getX(), robot.getZ());

			backDist = (matrix[3]-robot.getX())*(matrix[3]-robot.getX())
							+ (matrix[11]-robot.getZ())*(matrix[11]-robot.getZ());

			// Near the robot (squared distance under 15), the player node is pushed back 2 units
			// instead of being restored.
			if (backDist < 15.0f)
				camera.moveBackward(2);



			// robot.dead is consumed once. The seventh counted kill respawns the snake with 100
			// health and lowers robot.lives by one.
			if (robot.dead) {
				robot.dead = false;
				alienAnim = false;
				Hit.frame = 0;
				Hit.setTranslation(-500, 100, 0);
				score++;
				hitCount++;
				robotHit = false;

				if (hitCount == 7) {

					snake.setTranslation(-10,3,10);
					snake.deadState = 0;
					snake.frame=0;
					snake.health = 100;
					robot.lives--;
				}
			}
		}
		else
		{
			robot.setTranslation(-200,-1000,0);
		}


		// The effect follows the player for 2000 animation frames, then is parked and hidden;
		// start() re-enables it.
		if (effectPlaying) {
			effect.setTranslation(matrix[3], matrix[7], matrix[11]);
			if (effect.frame > 2000) {
				effectPlaying = false;
				effect.setTranslation(-200, -500, 200);
				effect.setRenderingEnabled(false);
			}
			effect.frame = (int) (effect.frame + Engine.frameDelta);
			effect.node.animate(effect.frame);
		}

		// The camera targets a point 6 above the player, at distance 9 along the axis wallSide
		// picks. This is skipped while ready is false, such as during lift rides and gate
		// animations that place the rig themselves.
		if (ready) {
			switch (wallSide) {
				case 0:{
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6, matrix[11], matrix[2], matrix[10], 9.0f);
				}
				break;

				case 1:{
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6, matrix[11],  -matrix[2], -matrix[10], 9.0f);
				}
				break;
				case 2:{
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6, matrix[11], matrix[0], matrix[8],  9.0f);
				}
				break;

				case 3:{
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6, matrix[11], -matrix[0], -matrix[8], 9.0f);
				}
				break;


			}


			Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
		}


	}

	/**
	 * Only x and z count, and hitRange is compared squared. Example: with the player at (0, 0),
	 * matrix[2] = 0, matrix[10] = 1 and an enemy at (1, -10), originDistance = 101 with a root of
	 * about 10.05. The aim point is (0, -10.05), so aimDistance is about 1.0, which is under the
	 * gun's 2 and counts as a hit. The sword's 20 tolerates about 4.5 units sideways.
	 */
	private boolean checkHit(float objectX, float objectY, float objectZ) {
		float aimDistance;

		/*
		---------------------------------------------------------------------------
		Take the point along the player's facing direction at the enemy's
		distance and measure how far it lies from the enemy
		---------------------------------------------------------------------------
		 */
		float originDistance = (matrix[3] - objectX) * (matrix[3] - objectX) +
						(matrix[11] - objectZ) * (matrix[11] - objectZ);

		float aimX = matrix[3] - matrix[2] * (float)Math.sqrt(originDistance);
		float aimZ = matrix[11] - matrix[10] * (float)Math.sqrt(originDistance);

		aimDistance = (aimX - objectX) * (aimX - objectX) + (aimZ - objectZ) * (aimZ - objectZ);
		if (aimDistance < hitRange && (swordMode || gunMode)) {

			visible = true;
			// The gun cursor sits 2 above the enemy and takes the player's x/z rotation entries
			// times 2, matching the scale of 2 given in the constructor.
			if (gunMode)
			{
				cursor.setTranslation(objectX, objectY + 2, objectZ);
				cursor.setElement(0,  matrix[0]*2);
				cursor.setElement(2, matrix[2]*2);
				cursor.setElement(8, matrix[8]*2);
				cursor.setElement(10, matrix[10]*2);
			}

			return true;
		}

		visible = false;
		cursor.setTranslation(0, -40, 0);
		return false;
	}

	/**
	 * Sets the robot's height from its cell: 3 gives yOffset 6 (21 when flipped), 5 gives 2, 4
	 * gives 4, 9 gives 6, and 0 gives 0. matrix[7] is always yOffset + 4, and any other cell value
	 * leaves both unchanged.
	 */
	private void updateRightCollision(float x, float z) {
		int blockX = (int) ((x + 100) * 0.125f);
		int blockZ = (int) ((z + 60) * 0.125f);



		if (tileMap[blockZ][blockX] == 3){


			if (flipped)
			{
				robot.yOffset = 21;
				robot.matrix[7] = 25;
			}
			else
			{
				robot.yOffset = 6;
				robot.matrix[7] = 10;
			}

		}

		if (tileMap[blockZ][blockX] == 5){
			robot.yOffset = 2;
			robot.matrix[7] = 6;
		}

		if (tileMap[blockZ][blockX] == 4){
			robot.yOffset = 4;
			robot.matrix[7] = 8;
		}

		if (tileMap[blockZ][blockX] == 9){
			robot.yOffset = 6;
			robot.matrix[7] = 10;
		}

		if (tileMap[blockZ][blockX] == 0){
			robot.yOffset = 0;
			robot.matrix[7] = 4;
		}



	}

	/**
	 * snake.ready is false at or past ±99 in x or ±59 in z, and true otherwise. Cells 1, 2, 4, 5,
	 * 9 and 16 then clear it and set targetX and targetZ to 2; cells 0 and 3 leave only the edge
	 * result.
	 */
	private void updateLeftCollision(float x, float z) {



		int rightX = (int) ((x + 100) * 0.125f);
		int rightZ = (int) ((z + 60) * 0.125f);



		if (x<= -99 || x>= 99 || z<= -59 || z>= 59)
			snake.ready = false;
		else
			snake.ready = true;


		if (tileMap[rightZ][rightX] == 1) {
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;

		}

		if (tileMap[rightZ][rightX] == 5){
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;
		}

		if (tileMap[rightZ][rightX] == 4){
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;


		}

		if (tileMap[rightZ][rightX] == 2) {
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;
		}


		if (tileMap[rightZ][rightX] == 9){
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;

		}
		if (tileMap[rightZ][rightX] == 16)
		{
			snake.ready = false;
			snake.targetX = 2;
			snake.targetZ = 2;
			
		}



	}

	/**
	 * Restores the translation update() saved before its last move, including the saved height.
	 */
	private void focusCamera() {
		camera.setTranslation(lastX, lastY, lastZ);
	}

	/**
	 * Collision for the upper level while flipped. Edges (inclusive) and cells 1 and 9 block. Lift
	 * cells move the player one unit per step, with ready false, the rig placed overhead and the
	 * player clip held at frame 1001. Every other case returns false.
	 */
	private boolean inverter(float x, float z) {
		int blockX = (int) ((x + 100) * 0.125f);
		int blockZ = (int) ((z + 60) * 0.125f);



		if (x<= -99 || x>= 99 || z<= -59 || z>= 59)
			return true;

		if (tileMap[blockZ][blockX] == 1){

			return true;
		}

		if (tileMap[blockZ][blockX] == 9){

			return true;
		}

		// Cell 3 sets the height to 24; while robot.lives is 10 or 4, it also arms carrying.
		if (tileMap[blockZ][blockX] == 3){
			matrix[7] = 24;

			if (robot.lives == 10 || robot.lives == 4)
				carrying = true;

		}

		// Cell 6 lowers the player down to height 3, then clears flipped and arms carrying.
		if (tileMap[blockZ][blockX] == 6){
			if (matrix[7]> 3)
			{
				ready = false;
				ModelCache.getChild2(2,2).translate(0,1,0);
				matrix[7]-=1;
				Engine.cameraRig.setPosition(matrix[3],  matrix[7] +15, matrix[11] +1);
				Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
				camera.frame = 1001;
				camera.node.animate(camera.frame);

			}
			else
			{
				ready = true;
				carrying = true;
				flipped = false;
			}

		}

		// Cell 11, which isBlocked writes over cell 6 at the top, lowers the player to 9 while
		// carrying; from 24 that takes 15 steps. At the bottom, robot.lives 9 respawns the robot
		// at (-80, 24, -25) with lives 8 and clears flipped; with other lives values, flipped
		// stays set.
		if (tileMap[blockZ][blockX] == 11){
			if (carrying)
			{
				if (matrix[7]> 9)
				{
					ready = false;
					ModelCache.getChild2(2,2).translate(0,-1,0);
					matrix[7]-=1;
					Engine.cameraRig.setPosition(matrix[3],  30, matrix[11] +5);
					Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
					camera.frame = 1001;
					camera.node.animate(camera.frame);

				}else
				if (robot.lives == 9)
				{
					ready = true;
					carrying = false;
					flipped = false;
					robot.setTranslation(-80,24,-25);
					robot.frame = 0;
					robot.state = 0;
					robot.health = 100;
					robot.lives = 8;
				}
			}
		}

		// Same as cell 11, but using lift child (2,1) and robot.lives 4, respawning at x = 80 with
		// lives 3.
		if (tileMap[blockZ][blockX] == 12){
			if (carrying)
			{
				if (matrix[7]> 9)
				{
					ready = false;
					ModelCache.getChild2(2,1).translate(0,-1,0);
					matrix[7]-=1;
					Engine.cameraRig.setPosition(matrix[3],  30, matrix[11] +5);
					Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
					camera.frame = 1001;
					camera.node.animate(camera.frame);

				}else
				if (robot.lives == 4)
				{
					ready = true;
					carrying = false;
					flipped = false;
					robot.setTranslation(80,24,-25);
					robot.frame = 0;
					robot.state = 0;
					robot.health = 100;
					robot.lives = 3;
				}
			}

		}


		return false;
	}

	/**
	 * Ground collision and floor height; true means the move must be undone. The edge test is
	 * strict at -99 but inclusive at 99. Cells 0, 3 and 5 set heights 3, 9 and 5, and cells 1 and
	 * 2 block.
	 */
	private boolean isBlocked(float x, float z) {
		int blockX = (int) ((x + 100) * 0.125f);
		int blockZ = (int) ((z + 60) * 0.125f);


		if (x< -99 || x>= 99 || z< -59 || z>= 59)
			return true;



		if (tileMap[blockZ][blockX] == 0)
			matrix[7] = 3.0f;

		if (tileMap[blockZ][blockX] == 3)
			matrix[7] = 9.0f;



		if (tileMap[blockZ][blockX] == 2) {

			return true;
		}

		if (tileMap[blockZ][blockX] == 1){

			return true;
		}

		if (tileMap[blockZ][blockX] == 5){
			matrix[7] = 5.0f;

		}else
			if (tileMap[blockZ][blockX] == 4){
				if (matrix[7]> 4)
					matrix[7] = 7.0f;
				else
					return true;
			}else
				if (tileMap[blockZ][blockX] == 9){
					// While snake.lives is 2, gate child (2,4) sinks one unit per step for 15
					// steps (blockCount 1..15). On the sixteenth step, blockCount resets and
					// snake.lives becomes 1.
					if (snake.lives == 2){
						ready = false;
						blockCount++;
						if (blockCount < 16)
						{
							ModelCache.getChild2(2,4).translate(0,-1,0);
						}
						else
						{
							ready = true;
							blockCount = 0;
							snake.lives=1;
						}

						camera.frame = 1001;
						camera.node.animate(camera.frame);

					}

					if (matrix[7]> 4)
						matrix[7] = 9.0f;
					else
					{
						return true;
					}

				}

		// While robot.lives is 7, child (2,5) sinks 15 units. blockCount is then pinned at 15, so
		// every later step lands in the else branch and the gate stays down. This shares
		// blockCount with cell 9.
		if (tileMap[blockZ][blockX] == 16)
		{
			if (robot.lives == 7)
			{
				ready = false;
				blockCount++;
				if (blockCount < 16)
				{
					ModelCache.getChild2(2,5).translate(0,-1,0);
				}
				else
				{
					ready = true;
					blockCount = 15;
				}

				camera.frame = 1001;
				camera.node.animate(camera.frame);

			}

			if (matrix[7]> 4)
				matrix[7] = 9.0f;
			else
			{

				return true;
			}

		}




		// The lift raises the player and child (2,2) one unit per step to 24, returning false so
		// the ride is not undone; from height 3 that takes 21 steps. At the top, robot.lives 10
		// turns the cell into 11, sets flipped so inverter() takes over, and respawns the robot.
		if (tileMap[blockZ][blockX] == 6){
			if (matrix[7] < 24)
			{
				ready = false;
				ModelCache.getChild2(2,2).translate(0,1,0);
				matrix[7]+=1;
				Engine.cameraRig.setPosition(matrix[3],  30, matrix[11] +5);
				Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
				camera.frame = 1001;
				camera.node.animate(camera.frame);
				return false;
			}else
			{
				if (robot.lives == 10)
				{
					ready = true;
					tileMap[blockZ][blockX] = 11;
					flipped = true;
					robot.setTranslation(-80,24,-25);
					robot.frame = 0;
					robot.state = 0;
					robot.health = 100;
				}
			}

		}

		// Same as cell 6, but using child (2,1), robot.lives 5, cell 12 and a robot respawn at x =
		// 80.
		if (tileMap[blockZ][blockX] == 8){
			if (matrix[7]< 24)
			{
				ready = false;
				ModelCache.getChild2(2,1).translate(0,1,0);
				matrix[7]+=1;
				Engine.cameraRig.setPosition(matrix[3],  30, matrix[11] +5);
				Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
				camera.frame = 1001;
				camera.node.animate(camera.frame);
				return false;
			}else
			{
				if (robot.lives == 5)
				{
					ready = true;
					tileMap[blockZ][blockX] = 12;
					flipped = true;
					robot.setTranslation(80,24,-25);
					robot.frame = 0;
					robot.state = 0;
					robot.health = 100;
				}
			}

		}

		// Exit: child (2,0) is scaled by exitScale on every step until allComplete, while
		// exitScale drops by 0.05. Once it is below 0.1, progress is saved and allComplete is set.
		// The next step shows the message, sets levelIndex to 2 and saves again.
		if (tileMap[blockZ][blockX] == 13)
		{
			ready = false;

			if (!allComplete)
				ModelCache.getChild2(2,0).scale(exitScale,exitScale,1);

			if (exitScale < 0.1f)
			{
				if (allComplete)
				{
					PlayScene.messageVisible = true;
					PlayScene.levelIndex = 2;
				}
				ModelCache.saveManager.save();


				allComplete = true;
			}

			exitScale-=0.05f;

		}


		// The first visit with robot.lives 12 spawns the robot at (-80, 9, -5) with lives 11.
		// Later, the cell blocks while snake.lives is 3.
		if (tileMap[blockZ][blockX] == 14){
			if (robot.lives == 12)
			{
				robot.setTranslation(-80, 9, -5);
				robot.lives =11;
				robot.state = 0;
				robot.health = 100;
				robot.frame=0;
			}else
			{
				if (snake.lives == 3)
				{
					return true;
				}
			}

		}

		// With robot.lives 7, the robot spawns at (80, 9, -5) and lives ends at 6, since the 4 is
		// overwritten. The cell blocks while lives is above 7.
		if (tileMap[blockZ][blockX] == 15){

			if (robot.lives == 7)
			{
				robot.setTranslation(80, 9, -5);
				robot.lives =4;
				robot.state = 0;
				robot.health = 100;
				robot.frame=0;
				robot.lives = 6;
			}else
			{
				if (robot.lives > 7)
				{
					return true;
				}
			}


		}


		return false;
	}

	/**
	 * Key bits: 1 forward, 2 back, 0x40 strafe left and 0x80 strafe right (first match wins); 4
	 * and 8 turn. All need attractMode, which is false during a sword attack. Each move saves the
	 * position first and wraps camera.frame into its walk clip: 3001..3700, 2000..3000 or
	 * 1001..2000. For example, forward from frame 3650 with delta 100 gives 3750, so the clip
	 * restarts at 3001.
	 */
	public final void update(int delta, int keys) {
		if ((keys & 1) != 0 && attractMode) {
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			camera.moveForward(delta * 0.02f);
			camera.frame = (int) (camera.frame + delta);

			if (camera.frame < 3001 || camera.frame > 3700)
				camera.frame = 3001;

			// Moving forward resets the gun clip to its first frame.
			attackFrame = 5600;

			updateDirection();
		} else if ((keys & 2) != 0 && attractMode) {
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			camera.moveBackward(delta * 0.005f);
			camera.frame = (int) (camera.frame + delta);

			if (camera.frame < 3001 || camera.frame > 3700)
				camera.frame = 3001;

			updateDirection();
		} else if ((keys & 0x40) != 0 && attractMode) {
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			camera.strafeLeft(delta / 300.0f);
			camera.frame = (int) (camera.frame + delta);

			if (camera.frame > 3000 || camera.frame < 2000)
				camera.frame = 2000;

			updateDirection();
		} else if ((keys & 0x80) != 0 && attractMode) {
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			camera.strafeRight(delta / 300.0f);
			camera.frame = (int) (camera.frame + delta);

			if (camera.frame > 2000 || camera.frame < 1001)
				camera.frame = 1001;

			updateDirection();

		}

		if ((keys & 4) != 0 && attractMode) {
			camera.rotateY(delta / 20.0f);

			updateDirection();
		} else if ((keys & 8) != 0 && attractMode) {
			camera.rotateYInverse(delta / 20.0f);

			updateDirection();
		}


		// During a sword attack, each update with camera.frame strictly inside (frameMin,
		// frameMax) and a near target deals 20, floored at 0. Near means a squared distance under
		// 25 for the snake and under 60 for the robot. The clip loops in [timeMin, timeMax]. After
		// timePassed of summed delta, the attack ends, movement returns, and pickedStage clears so
		// the next press draws a new variant.
		if (showCursor && swordMode) {
			attacking = true;
			if (snakeHit && camera.frame > frameMin && camera.frame < frameMax && leftDist < 25) {
				alienAnim = true;
				if (snake.health > 0) {
					snake.health -= 20;
					if (snake.health < 0) {
						snake.health = 0;
						score++;
					}
				}
			} else if (robotHit && camera.frame > frameMin && camera.frame < frameMax && backDist < 60) {
				alienAnim = true;
				if (robot.health > 0) {
					robot.health -= 20;
					if (robot.health < 0) {
						robot.health = 0;
						score++;
					}
				}
				robot.moveForward(2);
			}

			if (camera.frame < timeMin || camera.frame > timeMax)
				camera.frame = timeMin;

			camera.frame = (int) (camera.frame + delta);
			alienTimer = (int) (alienTimer + delta);
			if (alienTimer > timePassed) {
				alienTimer = 0;
				attacking = false;
				showCursor = false;
				attractMode = true;
				pickedStage = false;

			}
		}
		else
		if (showCursor && gunMode)
		{
			// The gun loops attackFrame in 5600..6700 and hides the cursor after 1400 of summed
			// delta.
			attackFrame = (int) (attackFrame + delta);

			if (attackFrame < 5600 || attackFrame > 6700)
				attackFrame = 5600;

			alienTimer = (int) (alienTimer + delta);
			if (alienTimer > 1400) {
				alienTimer = 0;
				showCursor = false;
			}


		}


		// Idle clip 11001..13000 plays when no key is held and no attack is showing.
		if (keys == 0 && showCursor == false )
		{
			camera.frame = (int) (camera.frame + delta);
			if (camera.frame < 11001 || camera.frame > 13000)
				camera.frame = 11001;

			updateDirection();
		}
		camera.node.animate(camera.frame);


		if (gunMode)
			explosionGroup.animate(attackFrame);
	}

	/**
	 * Fire (key code -5 or 5) sets showCursor for update(). Sword mode freezes movement and draws
	 * one attack variant per attack; gun mode deals 5 per press to each enemy currently aimed at,
	 * floored at 0. '#' selects the sword and '*' the gun, both ignored mid sword attack.
	 */
	public final void onInput(int key) {
		switch (key) {
			case -5:
			case Canvas.KEY_NUM5: {
				if (swordMode){

					hitRange = 20;
					attractMode = false;
					if (!pickedStage){
						Random r = new Random();
						int Low = 0;
						int High = 3;
						// nextInt(3) + 0 gives 0, 1 or 2, one per configureStage case.
						int R = r.nextInt(High - Low) + Low;
						configureStage(R);
						pickedStage = true;
					}
				}else
				if (gunMode){

					attractMode = true;
					hitRange = 2;
				}




				showCursor = true;

				if (robotHit && !swordMode && robot.health > 0 && PlayScene.playerHealth > 0) {
					alienAnim = true;
					if (robot.health > 0) {
						robot.health -= 5;
						if (robot.health < 0) {
							robot.health = 0;
							score++;
						}
					}
				}

				if (snakeHit && !swordMode && snake.health > 0 && PlayScene.playerHealth > 0) {
					alienAnim = true;
					if (snake.health > 0) {
						snake.health -= 5;
						if (snake.health < 0) {
							snake.health = 0;
							score++;
						}

					}
				}
			}
			break;


			case Canvas.KEY_POUND:
				if (!attacking) {
					if (gunMode)
						gunMesh.setRenderingEnable(false);
					if (!swordMode)
						swordMesh.setRenderingEnable(true);
					swordMode = true;
					gunMode = false;
				}
				break;

				case Canvas.KEY_NUM3:
					return;
			case Canvas.KEY_STAR:
				if (!attacking) {
					if (swordMode)
						swordMesh.setRenderingEnable(false);
					if (!gunMode)
						gunMesh.setRenderingEnable(true);
					swordMode = false;
					gunMode = true;
				}
				break;
			default:
				break;
		}
	}

	private boolean pickedStage;
	/**
	 * hitRange is checkHit's squared aim tolerance: 20 for the sword, 2 for the gun. timePassed
	 * starts at 1400.
	 */
	private int timeMin, timeMax, timePassed = 1400, frameMin, frameMax, hitRange = 2;

	/**
	 * Each variant sets the looped clip, the attack length and the strike window. For example,
	 * variant 1 loops 10001..11000 for 1000 of delta and deals damage only on frames 10601..10799.
	 */
	private void configureStage(int random) {
		switch (random) {
			case 0: {
				timeMin = 8601;
				timeMax = 10000;
				timePassed = 1400;
				frameMin = 8800;
				frameMax = 9000;
			}
			break;

			case 1: {
				timeMin = 10001;
				timeMax = 11000;
				timePassed = 1000;
				frameMin = 10600;
				frameMax = 10800;
			}
			break;

			case 2: {
				timeMin = 14501;
				timeMax = 15300;
				timePassed = 800;
				frameMin = 14700;
				frameMax = 14900;
			}
			break;
		}
	}

	/**
	 * Probes points 4..9 units along the candidate side, in the same direction step() passes to
	 * followTarget. A point off the grid or on cell 1 moves to the next side in the order 0, 2, 1,
	 * 3, 0. For example, a wall 6 units ahead sends side 0 to side 2; if side 2 is clear up to 9,
	 * size reaches 10 and the loop stops. After nine tries it keeps whatever side was set last.
	 */
	private void updateDirection() {
		int size = 4, i = 0;
		boolean running= true;

		wallSide = 0;
		// Rotate through the four sides until one has no wall close by, at most nine tries
		while (running) {
			i++;
			switch (wallSide) {
				case 0:
					for (size = 4; size < 10; size++) {
						float scaleX = matrix[3] + matrix[2] * size, scaleZ = matrix[11] + matrix[10] * size;

						if (scaleX< -99 || scaleX>= 99 || scaleZ< -59 || scaleZ>= 59 || tileMap[(int) ((scaleZ + 60) * 0.125f)][(int) ((scaleX + 100) * 0.125f)] == 1) {

							wallSide = 2;
							break;
						}
					}

					// end for
					break;

				case 1:
					for (size = 4; size < 10; size++) {
						float scaleX = matrix[3] - matrix[2] * size, scaleZ = matrix[11] - matrix[10] * size;

						if (scaleX< -99 || scaleX>= 99 || scaleZ< -59 || scaleZ>= 59 || tileMap[(int) ((scaleZ + 60) * 0.125f)][(int) ((scaleX + 100) * 0.125f)] == 1) {

							wallSide = 3;
							break;
						}
					}

					// end for
					break;

				case 2:
					for (size = 4; size < 10; size++) {
						float scaleX = matrix[3] + matrix[0] * size, scaleZ = matrix[11] + matrix[8] * size;

						if (scaleX< -99 || scaleX>= 99 || scaleZ< -59 || scaleZ>= 59 || tileMap[(int) ((scaleZ + 60) * 0.125f)][(int) ((scaleX + 100) * 0.125f)] == 1) {

							wallSide = 1;
							break;
						}
					}

					// end for
					break;

				case 3:
					for (size = 4; size < 10; size++) {
						float scaleX = matrix[3] - matrix[0] * size, scaleZ = matrix[11] - matrix[8] * size;

						if (scaleX< -99 || scaleX>= 99 || scaleZ< -59 || scaleZ>= 59 || tileMap[(int) ((scaleZ + 60) * 0.125f)][(int) ((scaleX + 100) * 0.125f)] == 1) {

							wallSide = 0;
							break;
						}
					}
					// end for
					break;

			}
			// end switch

			if (size >= 10 || i > 8) {
				running = false;
			}
		}
	}

	/**
	 * The cursor is drawn only when the gun's aim test passed, and the blood effect only while the
	 * player's health is 0.
	 */
	public final void draw() {
		robot.render();
		snake.render();

		healthPickup.render();

		if (visible  && gunMode) {

			cursor.render();
		}

		Hit.render();

		if (PlayScene.playerHealth == 0)
			bullet.render();


		effect.render();


	}

	/**
	 * Sets cells [4][11] and [4][12] back to 2 and the lift cells [10][0] and [10][24] to 6 and 8,
	 * undoing what step() rewrote. robot.lives 12 lets cell 14 spawn the first robot. Lift and
	 * gate children return to the origin, the player starts at (80, 3, 50) turned 90 degrees about
	 * Y, and saveManager.load() runs.
	 */
	public final void start() {
		gunMesh.setRenderingEnable(false);
		swordMesh.setRenderingEnable(false);
		healthPickup.setTranslation(-84, 10, -41);
		ready = true;
		camera.frame = 0;
		attacking = false;
		visible = false;
		robotHit = false;
		snakeHit = false;
		alienAnim = false;
		camera.setTranslation(80, 3, 50);
		camera.postRotate(90, 0, 1, 0);
		exitScale = 1.0f;
		flipped = false;
		carrying = false;
		attractMode = true;
		ready = true;
		hitCount = 0;
		score = 0;
		tileMap[4][11] = 2;
		tileMap[4][12] = 2;
		tileMap[10][0] = 6;
		tileMap[10][24] = 8;
		robot.lives =12;
		robot.health = 100;
		robot.setTranslation(-70, 9, -20);
		snake.deadState = 0;
		snake.health = 100;
		robot.state = 0;
		// This placement replaces the one set earlier in this method.
		healthPickup.setTranslation(-84, 8, -4);
		ModelCache.getChild2(2,3).setRenderingEnable(true);
		ModelCache.getChild2(2,1).setTranslation(0,0,0);
		ModelCache.getChild2(2,2).setTranslation(0,0,0);
		ModelCache.getChild2(2,4).setTranslation(0,0,0);
		ModelCache.getChild2(2,5).setTranslation(0,0,0);
		alienAnim = false;
		blockCount = 0;
		pickedStage = false;
		animFrame = 0;
		PlayScene.retryPending = false;
		ModelCache.saveManager.load();
		System.out.println("111");
		Hit.setTranslation(-300, 0, 0);
		wallSide = 0;
		allComplete = false;
		effectPlaying = false;
		effect.setTranslation(-200, -500, 200);
		effect.frame = 0;
		effect.setRenderingEnabled(true);
	}


}
