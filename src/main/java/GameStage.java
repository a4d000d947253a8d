/*
 * Runs one arena stage in which the controlled node (track) moves through a bounded arena and
 * fights two enemies, a Player and a Turret, each of which respawns at eight fixed points in turn.
 * The shared camera matrix is read as the current pose: elements 3, 7 and 11 give the X, Y, Z
 * position, elements 2/10 give the facing axis and 0/8 the side axis. start() resets the stage.
 * update() applies input, movement and sword timing each frame. step() runs targeting, respawns,
 * collisions, the ending and the camera. onInput() handles key presses and draw() renders every
 * model. After 16 kills a spaceship animation plays, and walking into a zone at the far end
 * finishes the level.
 */
import java.util.Random;

import javax.microedition.m3g.Group;

public final class GameStage extends Actor
{
	private NodeTransform track;
	private NodeTransform pointModel;
	private NodeTransform healthModel;
	private NodeTransform bloodModel;
	private NodeTransform neetuBloodModel;
	private NodeTransform effectModel;
	private Player leftShip;
	private Turret rightShip;
	private float[] matrix;
	private int scanState;
	/**
	 * Kills so far; at 16 the enemies are removed and the spaceship plays, and after that
	 * animation it is set to 17 so the exit zone becomes active.
	 */
	private int killCount;
	/**
	 * Squared distance to the left enemy; update() also reuses it for the right enemy during a
	 * sword attack.
	 */
	private float leftDistSq;
	private float rightDistSq;
	boolean swordMode;
	boolean gunMode;
	private Group stageGroup;
	/**
	 * Animation time for stageGroup, cycled between 5600 and 6700 while gun mode is active.
	 */
	private int groupTime;
	private int timer;
	private boolean pressed;
	private boolean hitEffect;
	int leftIndex;
	int rightIndex;
	private boolean leftHitting;
	private boolean rightHitting;
	private boolean scrolling;
	private boolean inputActive;
	private boolean bloodVisible;
	private NodeTransform turn90;
	private NodeTransform turn180;
	private NodeTransform turn270;
	private NodeTransform spaceshipModel;
	/**
	 * Squared-distance threshold used by isHitting: 2 in gun mode and 20 in sword mode.
	 */
	private int hitRadius;
	/**
	 * trackMin..trackMax is the animation range of the current sword swing, and rangeMin..rangeMax
	 * is the part of it that deals damage; setSwordAttack fills all of them.
	 */
	private int trackMin;
	private int trackMax;
	private int timerLimit;
	private int rangeMin;
	private int rangeMax;
	private boolean randomized;
	private int frameCount;
	private boolean finished;

	public GameStage(float[] cameraMatrix, NodeTransform trackNode)
	{
		hitRadius = 2;
		inputActive = false;
		scanState = 0;
		scrolling = true;
		timerLimit = 1400;
		track = trackNode;
		matrix = cameraMatrix;
		// leftIndex and rightIndex are still 0 here, so both enemies start at their first spawn
		// point.
		stageGroup = (Group)ModelCache.root.find(3);
		track.refreshFromNode();
		// Three copies of the same child node, turned 90, 180 and 270 degrees about Y.
		turn90 = new NodeTransform(ModelCache.getChild2(6, 2));
		turn90.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
		turn180 = new NodeTransform(ModelCache.getChild2(6, 2));
		turn180.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
		turn270 = new NodeTransform(ModelCache.getChild2(6, 2));
		turn270.postRotate(270.0F, 0.0F, 1.0F, 0.0F);
		ModelCache.loadModel(10, 11);
		rightShip = new Turret(matrix, ModelCache.findModel(11));
		rightShip.setTranslation(0.0F, 4.0F, 50.0F);
		ModelCache.loadModel(2, 3);
		leftShip = new Player(matrix, ModelCache.findModel(3));
		placeLeftShip(leftIndex);
		placeRightShip(rightIndex);
		pointModel = new NodeTransform(ResourceLoader.loadModel("/7s_Point.m3g"));
		pointModel.postScale(2.0F, 2.0F, 2.0F);
		pointModel.setTranslation(0.0F, -25.0F, 0.0F);
		spaceshipModel = new NodeTransform(ResourceLoader.loadModel("/7s_Spaceship.m3g"));
		spaceshipModel.setTranslation(0.0F, -12.0F, -141.0F);
		spaceshipModel.setScale(0.5F, 0.5F, 0.5F);
		healthModel = new NodeTransform(ResourceLoader.loadModel("/7s_Health.m3g"));
		healthModel.setTranslation(-84.0F, 4.0F, -4.0F);
		healthModel.postScale(2.0F, 2.0F, 2.0F);
		bloodModel = new NodeTransform(ResourceLoader.loadModel("/7s_Blood.m3g"));
		neetuBloodModel = new NodeTransform(ResourceLoader.loadModel("/7s_NeetuBlood.m3g"));
		effectModel = new NodeTransform(ResourceLoader.loadModel("/7s_Effect.m3g"));
		rightShip.range = 1000;
		ModelCache.saveManager.save();
		ModelCache.saveManager.save();
	}

	/**
	 * Spawn points 0 to 7 give fixed X/Z spots at height 4; any other index falls to the default
	 * and places the ship at the origin, so step() moves it off to X = -500 once the index passes
	 * 7.
	 */
	private void placeLeftShip(int spawnIndex)
	{
		float posX1 = 0.0F;
		float posZ1 = 0.0F;
		switch(spawnIndex)
		{
			default:
				break;
			case 0:
				posX1 = 40F;
				posZ1 = 60F;
				break;
			case 1:
				posX1 = -40F;
				posZ1 = 65F;
				break;
			case 2:
				posX1 = 30F;
				posZ1 = -60F;
				break;
			case 3:
				posX1 = -50F;
				posZ1 = 70F;
				break;
			case 4:
				posX1 = 0.0F;
				posZ1 = 48F;
				break;
			case 5:
				posX1 = 50F;
				posZ1 = 50F;
				break;
			case 6:
				posX1 = -40F;
				posZ1 = 55F;
				break;
			case 7:
				posX1 = 20F;
				posZ1 = 60F;
				break;
		}
		leftShip.setTranslation(posX1, 4F, posZ1);
	}

	private void placeRightShip(int spawnIndex)
	{
		float posX1 = 0.0F;
		float posZ1 = 0.0F;
		switch(spawnIndex)
		{
			default:
				break;
			case 0:
				posX1 = -25F;
				posZ1 = -30F;
				break;
			case 1:
				posX1 = -50F;
				posZ1 = -50F;
				break;
			case 2:
				posX1 = -50F;
				posZ1 = 48F;
				break;
			case 3:
				posX1 = 20F;
				posZ1 = -50F;
				break;
			case 4:
				posX1 = -20F;
				posZ1 = -40F;
				break;
			case 5:
				posX1 = 60F;
				posZ1 = -60F;
				break;
			case 6:
				posX1 = -20F;
				posZ1 = 60F;
				break;
			case 7:
				posX1 = 5F;
				posZ1 = -60F;
				break;
		}
		rightShip.setTranslation(posX1, 4F, posZ1);
	}

	public final void step()
	{
		// While the player is dead and no retry is pending, only the death animations run and the
		// rest of the frame is skipped. On the first dead frame the track frame is forced into
		// 6701..8400. Once it passes 8400, retryPending is set, which stops this branch on later
		// frames.
		if(PlayScene.playerHealth == 0 && !PlayScene.retryPending)
		{
			frameCount++;
			track.frame += Engine.frameDelta;
			if(neetuBloodModel.frame > 300)
				neetuBloodModel.frame = 0;
			neetuBloodModel.setTranslation(matrix[3], matrix[7], matrix[11]);
			neetuBloodModel.frame = (int)(neetuBloodModel.frame + Engine.frameDelta * 0.5F);
			if((track.frame < 6701 || track.frame > 8400) && frameCount == 1)
				track.frame = 6701;
			ready = false;
			if(track.frame > 8400 && frameCount > 1)
			{
				PlayScene.retryPending = true;
				ready = true;
			}
			neetuBloodModel.node.animate(neetuBloodModel.frame);
			track.node.animate(track.frame);
			return;
		}
		// Health pickup radius: a squared distance below 2 means within about 1.41 units. Health
		// is capped at 80, and the pickup is moved to X = 1000 so it cannot be collected again
		// until start() puts it back.
		if((matrix[3] - healthModel.getX()) * (matrix[3] - healthModel.getX()) + (matrix[11] - healthModel.getZ()) * (matrix[11] - healthModel.getZ()) < 2.0F)
		{
			hitEffect = true;
			PlayScene.playerHealth += 80;
			if(PlayScene.playerHealth > 80)
				PlayScene.playerHealth = 80;
			healthModel.setTranslation(1000F, 0.0F, 0.0F);
		}
		healthModel.frame += Engine.frameDelta;
		healthModel.node.animate(healthModel.frame);
		leftDistSq = (matrix[3] - leftShip.getX()) * (matrix[3] - leftShip.getX()) + (matrix[11] - leftShip.getZ()) * (matrix[11] - leftShip.getZ());
		// Squared distance below 5 (about 2.24 units) counts as touching an enemy, so the position
		// saved by update() before the move is restored.
		if(leftDistSq < 5F)
			restorePosition();
		rightDistSq = (matrix[3] - rightShip.getX()) * (matrix[3] - rightShip.getX()) + (matrix[11] - rightShip.getZ()) * (matrix[11] - rightShip.getZ());
		if(rightDistSq < 5F)
			restorePosition();
		// The closer enemy is targeted only if it also lies in the forward strip tested by isNear;
		// otherwise the right enemy is tried, and if neither qualifies, all hit and blood state is
		// cleared.
		if(leftDistSq < rightDistSq && isNear(leftShip.getX(), leftShip.getZ()))
		{
			leftHitting = isHitting(leftShip.getX(), leftShip.getY(), leftShip.getZ());
			health = leftShip.health;
			rightHitting = false;
			if(!leftHitting)
			{
				bloodModel.setTranslation(-500F, 100F, 0.0F);
				bloodVisible = false;
				bloodModel.frame = 0;
			}
		} else
		if(isNear(rightShip.getX(), rightShip.getZ()))
		{
			rightHitting = isHitting(rightShip.getX(), rightShip.getY(), rightShip.getZ());
			health = rightShip.health;
			leftHitting = false;
		} else
		{
			rightHitting = false;
			leftHitting = false;
			visible = false;
			bloodVisible = false;
			bloodModel.frame = 0;
			bloodModel.setTranslation(-500F, 100F, 0.0F);
			pointModel.setTranslation(0.0F, -40F, 0.0F);
		}
		// Enemies update and respawn only while fewer than 16 have been killed.
		if(killCount < 16)
		{
			rightShip.update(Engine.frameDelta);
			if(rightHitting && bloodVisible)
			{
				bloodModel.frame = (int)(bloodModel.frame + Engine.frameDelta * 0.5F);
				bloodModel.setTranslation(rightShip.getX(), 4F, rightShip.getZ());
				if(bloodModel.frame >= 300)
				{
					bloodVisible = false;
					bloodModel.frame = 0;
					bloodModel.setTranslation(-500F, 100F, 0.0F);
				}
				bloodModel.node.animate(bloodModel.frame);
			}
			// A right enemy at zero health that reports removed is revived at full health at the
			// next spawn point; after index 7 it is parked out of the arena.
			if(rightShip.health == 0 && rightShip.removed)
			{
				rightShip.health = 100;
				rightShip.removed = false;
				rightShip.defeated = 0;
				bloodVisible = false;
				bloodModel.frame = 0;
				bloodModel.setTranslation(-500F, 100F, 0.0F);
				placeRightShip(++rightIndex);
				rightShip.frame = 0;
				if(rightIndex > 7)
					rightShip.setTranslation(-500F, 0.0F, 0.0F);
				visible = false;
			}
			leftShip.update(Engine.frameDelta, 1);
			if(leftHitting && bloodVisible)
			{
				bloodModel.frame = (int)(bloodModel.frame + Engine.frameDelta * 0.5F);
				bloodModel.setTranslation(leftShip.getX(), 4F, leftShip.getZ());
				if(bloodModel.frame >= 300)
				{
					bloodVisible = false;
					bloodModel.frame = 0;
					bloodModel.setTranslation(-500F, 100F, 0.0F);
				}
				bloodModel.node.animate(bloodModel.frame);
			}
			if(leftShip.health == 0 && leftShip.finished)
			{
				leftShip.health = 100;
				leftShip.finished = false;
				leftShip.phase = 0;
				bloodVisible = false;
				bloodModel.frame = 0;
				bloodModel.setTranslation(-500F, 100F, 0.0F);
				placeLeftShip(++leftIndex);
				if(leftIndex > 7)
					leftShip.setTranslation(-500F, 0.0F, 0.0F);
				visible = false;
			}
		} else
		{
			leftShip.setTranslation(-500F, 0.0F, 0.0F);
			rightShip.setTranslation(-500F, 0.0F, 0.0F);
			rightShip.retractMissiles();
		}
		// Four blocked circles; isWithin compares a squared distance with the radius, so radius 70
		// blocks about 8.37 units around each centre.
		if(isWithin(-80F, 37F, 70F))
			restorePosition();
		else
		if(isWithin(38F, 81F, 70F))
			restorePosition();
		else
		if(isWithin(80F, -38F, 70F))
			restorePosition();
		else
		if(isWithin(-38F, -80F, 70F))
			restorePosition();
		// The arena limits are |X| <= 126 and |Z| <= 97; stepping past them restores the previous
		// position.
		if(matrix[3] < -126F || matrix[3] > 126F || matrix[11] < -97F || matrix[11] > 97F)
			restorePosition();
		// Ending sequence: the camera is held on a fixed view while the spaceship animates at half
		// the frame rate. At frame 1000 it stops, killCount becomes 17 and the camera is released.
		if(killCount == 16)
		{
			ready = false;
			spaceshipModel.frame = (int)(spaceshipModel.frame + Engine.frameDelta * 0.5F);
			Engine.cameraRig.setPosition(-10F, 12F, -80F);
			Engine.cameraRig.lookAt(0.0F, 5F, -95F);
			if(spaceshipModel.frame > 1000)
			{
				spaceshipModel.frame = 1000;
				killCount = 17;
				ready = true;
			}
			spaceshipModel.node.animate(spaceshipModel.frame);
			return;
		}
		// The exit zone only counts after the spaceship sequence. The first frame inside it only
		// sets finished, and the message and next level are raised on a later frame spent inside.
		if(matrix[3] < 10F && matrix[3] > -6F && matrix[11] < -90F && killCount == 17)
		{
			if(finished)
			{
				PlayScene.messageVisible = true;
				PlayScene.levelIndex = 1;
			}
			ModelCache.saveManager.save();
			finished = true;
		}
		// The pickup effect follows the player until its frame passes 2000, then it is hidden
		// until start() enables it again.
		if(hitEffect)
		{
			effectModel.setTranslation(matrix[3], matrix[7], matrix[11]);
			if(effectModel.frame > 2000)
			{
				hitEffect = false;
				effectModel.setTranslation(-200F, -500F, 200F);
				effectModel.setRenderingEnabled(false);
			}
			effectModel.frame += Engine.frameDelta;
			effectModel.node.animate(effectModel.frame);
		}
		if(ready)
		{
			// scanState, chosen by findFreeDirection, picks which axis the camera sits along: 0 is
			// the facing axis, 1 its opposite, 2 the side axis and 3 its opposite. The camera is
			// always 6 units up and 9 units out.
			switch(scanState)
			{
				case 0:
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6F, matrix[11], matrix[2], matrix[10], 9F);
					break;
				case 1:
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6F, matrix[11], -matrix[2], -matrix[10], 9F);
					break;
				case 2:
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6F, matrix[11], matrix[0], matrix[8], 9F);
					break;
				case 3:
					Engine.cameraRig.followTarget(matrix[3], matrix[7] + 6F, matrix[11], -matrix[0], -matrix[8], 9F);
					break;
			}
			Engine.cameraRig.lookAt(matrix[3], matrix[7], matrix[11]);
		}
	}

	// The target counts as near when its distances to the position and to a point ahead of it add up to less than 32
	private boolean isNear(float targetX, float targetZ)
	{
		// sqrt(1000) is about 31.62, so when the facing axis has unit length the two foci are
		// 31.62 apart. With a distance sum under 32, only targets inside a narrow ellipse qualify,
		// with a half-width of about sqrt(16^2 - 15.81^2), roughly 2.45 units.
		float pointX = matrix[3] - matrix[2] * (float)Math.sqrt(1000D);
		float pointZ = matrix[11] - matrix[10] * (float)Math.sqrt(1000D);
		float dist1 = (float)Math.sqrt((targetX - pointX) * (targetX - pointX) + (targetZ - pointZ) * (targetZ - pointZ));
		float dist2 = dist1 + (float)Math.sqrt((targetX - matrix[3]) * (targetX - matrix[3]) + (targetZ - matrix[11]) * (targetZ - matrix[11]));
		if(dist2 - 31F < 1.0F)
			return true;
		return false;
	}

	private boolean isHitting(float targetX, float targetY, float targetZ)
	{
		// The test point is placed along the facing axis at the same distance as the target, so
		// the check measures sideways aim error rather than range. For example, with hitRadius 2
		// the aim must fall within about 1.41 units of the target.
		float distSq = (matrix[3] - targetX) * (matrix[3] - targetX) + (matrix[11] - targetZ) * (matrix[11] - targetZ);
		float pointX = matrix[3] - matrix[2] * (float)Math.sqrt(distSq);
		float pointZ = matrix[11] - matrix[10] * (float)Math.sqrt(distSq);
		if((pointX - targetX) * (pointX - targetX) + (pointZ - targetZ) * (pointZ - targetZ) < hitRadius && (swordMode || gunMode))
		{
			visible = true;
			if(gunMode)
			{
				// The marker is scaled by 2 and turned to share the camera's X/Z axes.
				pointModel.setTranslation(targetX, targetY + 1.0F, targetZ);
				pointModel.setElement(0, matrix[0] * 2.0F);
				pointModel.setElement(2, matrix[2] * 2.0F);
				pointModel.setElement(8, matrix[8] * 2.0F);
				pointModel.setElement(10, matrix[10] * 2.0F);
			}
			return true;
		} else
		{
			visible = false;
			pointModel.setTranslation(0.0F, -40F, 0.0F);
			return false;
		}
	}

	private void restorePosition()
	{
		// lastX/lastY/lastZ are only written by update() before a move, so this undoes at most the
		// latest movement step.
		track.setTranslation(lastX, lastY, lastZ);
	}

	private boolean isWithin(float centerX, float centerZ, float radius)
	{
		if((centerX - matrix[3]) * (centerX - matrix[3]) + (centerZ - matrix[11]) * (centerZ - matrix[11]) < radius)
			return true;
		return false;
	}

	public final void update(int frameTime, int inputState)
	{
		// Input bits: 1 forward, 2 back, 0x40 strafe left, 0x80 strafe right, 4 and 8 turn. Only
		// one move applies per frame, in that order of priority. Each move saves the old position,
		// keeps the track animation inside its own frame range and then re-picks the camera side.
		// Nothing moves while scrolling is false, that is, during a sword swing.
		if((inputState & 1) != 0 && scrolling)
		{
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			track.moveForward(frameTime * 0.02F);
			track.frame += frameTime;
			if(track.frame < 3001 || track.frame > 3700)
				track.frame = 3001;
			groupTime = 5600;
			findFreeDirection();
		} else
		if((inputState & 2) != 0 && scrolling)
		{
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			track.moveBackward(frameTime * 0.005F);
			track.frame = (int)(track.frame + frameTime * 0.5F);
			if(track.frame < 3001 || track.frame > 3700)
				track.frame = 3001;
			findFreeDirection();
		} else
		if((inputState & 0x40) != 0 && scrolling)
		{
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			track.strafeLeft(frameTime / 300F);
			track.frame += frameTime;
			if(track.frame > 3000 || track.frame < 2000)
				track.frame = 2000;
			findFreeDirection();
		} else
		if((inputState & 0x80) != 0 && scrolling)
		{
			lastX = matrix[3];
			lastY = matrix[7];
			lastZ = matrix[11];
			track.strafeRight(frameTime / 300F);
			track.frame += frameTime;
			if(track.frame > 2000 || track.frame < 1001)
				track.frame = 1001;
			findFreeDirection();
		}
		if((inputState & 4) != 0 && scrolling)
		{
			track.rotateY(frameTime / 20F);
			findFreeDirection();
		} else
		if((inputState & 8) != 0 && scrolling)
		{
			track.rotateYInverse(frameTime / 20F);
			findFreeDirection();
		}
		// A sword swing damages an enemy on every update whose track frame lies strictly inside
		// rangeMin..rangeMax. The right enemy must be within a squared distance of 25 (5 units)
		// and the left within 55 (about 7.4). Each hit removes 20 health, clamped at 0, and the
		// kill is counted only on the hit that reaches 0.
		if(pressed && swordMode)
		{
			inputActive = true;
			leftDistSq = (matrix[3] - rightShip.getX()) * (matrix[3] - rightShip.getX()) + (matrix[11] - rightShip.getZ()) * (matrix[11] - rightShip.getZ());
			if(rightHitting && track.frame > rangeMin && track.frame < rangeMax && leftDistSq < 25F)
			{
				bloodVisible = true;
				if(rightShip.health > 0)
				{
					rightShip.health -= 20;
					if(rightShip.health < 0)
						rightShip.health = 0;
					health = rightShip.health;
					if(rightShip.health == 0)
						killCount++;
				}
			} else
			{
				leftDistSq = (matrix[3] - leftShip.getX()) * (matrix[3] - leftShip.getX()) + (matrix[11] - leftShip.getZ()) * (matrix[11] - leftShip.getZ());
			}
			if(leftHitting && track.frame > rangeMin && track.frame < rangeMax && leftDistSq < 55F)
			{
				bloodVisible = true;
				if(leftShip.health > 0)
				{
					leftShip.health -= 20;
					if(leftShip.health < 0)
						leftShip.health = 0;
					health = leftShip.health;
					if(leftShip.health == 0)
						killCount++;
				}
				leftShip.moveForward(2.0F);
			}
			// Keeps the swing animation inside the chosen variant's range, then advances it at 1.5
			// times frame speed.
			if(track.frame < trackMin || track.frame > trackMax)
				track.frame = trackMin;
			track.frame = (int)(track.frame + frameTime * 1.5F);
			timer = (int)(timer + frameTime * 1.5F);
			// The timer also runs at 1.5 times speed, so timerLimit 1400 ends the swing after
			// about 933 units of frameTime. Clearing randomized lets the next press pick a new
			// variant.
			if(timer > timerLimit)
			{
				timer = 0;
				pressed = false;
				inputActive = false;
				scrolling = true;
				randomized = false;
			}
		} else
		if(pressed && gunMode)
		{
			// In gun mode each press plays groupTime 5600..6700 for 1400 units of frameTime, then
			// accepts the next press.
			groupTime += frameTime;
			if(groupTime < 5600 || groupTime > 6700)
				groupTime = 5600;
			timer += frameTime;
			if(timer > 1400)
			{
				timer = 0;
				pressed = false;
			}
		}
		// With no input and no attack running, the idle range 11001..13000 loops.
		if(inputState == 0 && !pressed)
		{
			track.frame += frameTime;
			if(track.frame < 11001 || track.frame > 13000)
				track.frame = 11001;
			findFreeDirection();
		}
		track.node.animate(track.frame);
		if(gunMode)
			stageGroup.animate(groupTime);
	}

	public final void onInput(int keyCode)
	{
		switch(keyCode)
		{
			default:
				break;

			// Key -5 or '5' attacks. In sword mode it freezes movement and picks a random swing
			// once per attack. In gun mode each press deals 10 damage to whichever enemy is being
			// aimed at, with the right one taking priority, and only while the player is alive.
			case -5:
			case 53: // '5'
				if(swordMode)
				{
					hitRadius = 20;
					scrolling = false;
					if(!randomized)
					{
						setSwordAttack((new Random()).nextInt(3));
						randomized = true;
					}
				} else
				if(gunMode)
				{
					scrolling = true;
					hitRadius = 2;
				}
				pressed = true;
				if(rightHitting && gunMode && PlayScene.playerHealth > 0)
				{
					bloodVisible = true;
					if(rightShip.health > 0)
					{
						rightShip.health -= 10;
						if(rightShip.health < 0)
							rightShip.health = 0;
						if(rightShip.health == 0)
							killCount++;
						health = rightShip.health;
					}
				} else
				if(leftHitting && gunMode && PlayScene.playerHealth > 0)
				{
					bloodVisible = true;
					if(leftShip.health > 0)
					{
						leftShip.health -= 10;
						if(leftShip.health < 0)
							leftShip.health = 0;
						if(leftShip.health == 0)
							killCount++;
						health = leftShip.health;
					}
					leftShip.moveForward(1.0F);
				}
				break;

			case 35: // '#'
				// Weapon switching is refused during a sword swing, because inputActive stays true
				// until the swing's timer expires.
				if(!inputActive)
				{
					if(gunMode)
						gunMesh.setRenderingEnable(false);
					if(!swordMode)
						swordMesh.setRenderingEnable(true);
					swordMode = true;
					gunMode = false;
				}
				break;

			case 42: // '*'
				if(!inputActive)
				{
					if(swordMode)
						swordMesh.setRenderingEnable(false);
					if(!gunMode)
						gunMesh.setRenderingEnable(true);
					swordMode = false;
					gunMode = true;
				}
				break;
		}
	}

	private void setSwordAttack(int variant)
	{
		// Worked example for variant 2: the swing plays frames 14501..15300, deals damage in
		// 14700..14900 and lasts 800 / 1.5, about 533 units of frameTime. Variants outside 0..2
		// leave the previous values.
		switch(variant)
		{
			case 0:
				trackMin = 8601;
				trackMax = 10000;
				timerLimit = 1400;
				rangeMin = 8800;
				rangeMax = 9000;
				break;

			case 1:
				trackMin = 10001;
				trackMax = 11000;
				timerLimit = 1000;
				rangeMin = 10600;
				rangeMax = 10800;
				break;

			case 2:
				trackMin = 14501;
				trackMax = 15300;
				timerLimit = 800;
				rangeMin = 14700;
				rangeMax = 14900;
				break;
		}
	}

	// Cycles through the four camera sides until one has room up to the arena bounds
	private void findFreeDirection()
	{
		// For the current side, points 4 to 9 units out along that axis are tested against |X| <
		// 128 and |Z| < 98. If all six fit, stepIndex reaches 10 and that side is kept. Otherwise
		// the side moves on in the order 0 -> 2 -> 1 -> 3 -> 0. After 9 attempts the search stops
		// and keeps whichever side was tried last.
		float testX = 0.0F;
		float testZ = 0.0F;
		int stepIndex = 4;
		int attempts = 0;
		boolean searching = true;
		scanState = 0;
		while(searching) 
		{
			attempts++;
			switch(scanState)
			{
				case 0:
					for(stepIndex = 4; stepIndex < 10; stepIndex++)
					{
						testX = matrix[3] + matrix[2] * (float)stepIndex;
						testZ = matrix[11] + matrix[10] * (float)stepIndex;
						if(testX > -128F && testX < 128F && testZ > -98F && testZ < 98F)
							continue;
						scanState = 2;
						break;
					}

					break;

				case 1:
					for(stepIndex = 4; stepIndex < 10; stepIndex++)
					{
						testX = matrix[3] - matrix[2] * (float)stepIndex;
						testZ = matrix[11] - matrix[10] * (float)stepIndex;
						if(testX > -128F && testX < 128F && testZ > -98F && testZ < 98F)
							continue;
						scanState = 3;
						break;
					}

					break;

				case 2:
					for(stepIndex = 4; stepIndex < 10; stepIndex++)
					{
						testX = matrix[3] + matrix[0] * (float)stepIndex;
						testZ = matrix[11] + matrix[8] * (float)stepIndex;
						if(testX > -128F && testX < 128F && testZ > -98F && testZ < 98F)
							continue;
						scanState = 1;
						break;
					}

					break;

				case 3:
					for(stepIndex = 4; stepIndex < 10; stepIndex++)
					{
						testX = matrix[3] - matrix[0] * (float)stepIndex;
						testZ = matrix[11] - matrix[8] * (float)stepIndex;
						if(testX > -128F && testX < 128F && testZ > -98F && testZ < 98F)
							continue;
						scanState = 0;
						break;
					}

					break;
			}
			if(stepIndex >= 10 || attempts > 8)
				searching = false;
		}
	}

	public final void draw()
	{
		leftShip.render();
		rightShip.render();
		healthModel.render();
		bloodModel.render();
		if(PlayScene.playerHealth == 0)
			neetuBloodModel.render();
		turn90.render();
		turn180.render();
		turn270.render();
		spaceshipModel.render();
		// The aim marker is drawn only in gun mode while a target is aimed at.
		if(visible && !swordMode)
			pointModel.render();
		effectModel.render();
	}

	public final void start()
	{
		// Resets spawn indices, kill count, modes, health (player 80, enemies 100), the pickup and
		// the effects. The track is placed at (0, 3, 80) so each attempt starts at the same
		// position.
		rightIndex = 0;
		leftIndex = 0;
		inputActive = false;
		swordMode = false;
		visible = false;
		gunMode = false;
		pressed = false;
		killCount = 0;
		gunMesh.setRenderingEnable(false);
		swordMesh.setRenderingEnable(false);
		scrolling = true;
		track.frame = 0;
		PlayScene.playerHealth = 80;
		track.setTranslation(0.0F, 3F, 80F);
		bloodVisible = false;
		rightShip.health = 100;
		leftShip.health = 100;
		rightShip.range = 1000;
		healthModel.setTranslation(-84F, 4F, -4F);
		frameCount = 0;
		PlayScene.retryPending = false;
		bloodModel.setTranslation(-300F, 0.0F, 0.0F);
		finished = false;
		hitEffect = false;
		effectModel.setTranslation(-200F, -500F, 200F);
		effectModel.frame = 0;
		effectModel.setRenderingEnabled(true);
	}
}
