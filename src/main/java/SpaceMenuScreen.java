/*
 * Runs a menu screen over a 3D backdrop. step moves a spinning ship away from the camera and
 * drifts 20 stars, respawning any that leave a box; paint renders them, and update draws the 2D
 * strip, labels and text on top. onKeyDown sets static flags and the stage value. update's helpers
 * slide the selected label through menuPhase and animOffset, changing the selection halfway
 * through a slide. Stage picks the shown entry: 16 is the settings list, and 10 and 11 start
 * transitions. FontRenderer's cursorY and visibleCount are reset whenever the shown paged text
 * changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;

public final class SpaceMenuScreen extends Engine {
	public static int stage = 1;
	/**
	 * Static, so the flicker timing carries over between instances.
	 */
	private static int lightTimer = 0;
	private int screenWidth = ModelCache.screenWidth;
	private int screenHeight = ModelCache.screenHeight;
	/**
	 * Slide state of the label: 0 leaving upward, 1 entering after an up step, 2 leaving downward,
	 * 3 entering after a down step. Phases 0 and 2 both rest at screenHeight - 44 when animOffset
	 * is 0.
	 */
	private int menuPhase = 0;
	/**
	 * Row within a two-row sub-list (0 or 1), added to menuIndex to pick the font line.
	 */
	private int subIndex = 0;
	/**
	 * Base font line of the shown list: 12 for the main menu, 19 for settings, 27 in stage 3.
	 */
	public static int menuIndex = 12;

	/**
	 * Set by the first right-soft press in stage 5; a second press then finishes the current
	 * transition.
	 */
	public static boolean exitAsked = false;
	/**
	 * True once an entry is opened with the right soft key; update then draws the opened view
	 * instead of the sliding label.
	 */
	public static boolean inPlay;
	/**
	 * Slide requests; each is cleared when its slide completes or when the opposite key cancels
	 * it.
	 */
	public static boolean scrollDown;
	public static boolean scrollUp = false;

	public static Image stripImage = null;
	public static Image downArrowImage = null;
	public static Image upArrowImage = null;
	public static Image fontAlphaImage = null;

	private NodeTransform shipSprite;

	private NodeTransform lightSprite;

	/**
	 * Scratch coordinates of the most recently placed star.
	 */
	public float spawnX;

	public float spawnY;

	public float spawnZ;

	/**
	 * All 20 stars are built from one loaded model.
	 */
	public static final NodeTransform[] stars = new NodeTransform[20];
	Random random = new Random();

	public static int toggleOption = 0;
	/**
	 * Value of the other settings row and its font line: 0 turns vibration on, 1 turns it off.
	 */
	public static int secondOption = 1;
	private boolean flipped = false;

	/**
	 * Checked after SaveManager.load; a positive value makes entry 0 part of the menu.
	 */
	public static int hasSave;
	public static boolean resumed = false;

	/**
	 * Pixel offset of the label within the current slide phase.
	 */
	private int animOffset = 0;

	public SpaceMenuScreen() {
		try {
			// A 176x208 screen uses the strip as loaded; other sizes scale it to the screen width
			// and 64 pixels high, the height update assumes when it draws the strip at
			// screenHeight - 64.
			if (this.screenWidth == 176 && this.screenHeight == 208)
				stripImage = Image.createImage("/7s_Strip.png");
			else {
				stripImage = ModelCache.resizeImage(Image.createImage("/7s_Strip.png"), this.screenWidth, 64);
			}
			downArrowImage = Image.createImage("/7s_Down.png");
			upArrowImage = Image.createImage("/7s_Up.png");
			fontAlphaImage = ModelCache.shrinkImage(Image.createImage("/7s_alpha.png"), this.screenWidth,
					this.screenHeight);
		} catch (Exception localException) {
			// Failures are only printed and construction goes on; images later in the block stay
			// null.
			System.out.println("Error:" + localException);
		}

		Node starModel = ResourceLoader.loadModel("/7s_Star.m3g");

		for (int i = 0; i < 20; i++) {
			stars[i] = new NodeTransform(starModel);
			stars[i].setScale(0.1F, 0.1F, 0.1F);
			// x and y are (-40..39)/7, about -5.7 to 5.6, inside the ±7 box step keeps; z is
			// (-40..-21)/3, about -13.3 to -7.
			spawnX = ((-40 + random.nextInt(80)) / 7.0f);
			spawnY = ((-40 + random.nextInt(80)) / 7.0f);
			spawnZ = ((-40 + random.nextInt(20)) / 3.0f);
			stars[i].setTranslation(spawnX, spawnY, spawnZ);
		}

		this.shipSprite = new NodeTransform(ResourceLoader.loadModel("/7s_Spaceship.m3g"));
		this.lightSprite = new NodeTransform(ResourceLoader.loadModel("/7s_Light.m3g"));
		cameraRig.setProjection(60.0F, 0.1F, 1200.0F);
		cameraRig.setIdentity();
		cameraRig.apply();
		this.shipSprite.setTranslation(0.0F, -2.0F, 0.0F);
		this.lightSprite.setTranslation(2.1F, -90.0F, -9.7F);
		this.lightSprite.setScale(9.0F, 4.0F, 9.0F);
		// Music counts as on only when sound is enabled and music is already playing.
		if (!IntroScene.soundOff && Level.musicPlaying)
			toggleOption = 0;
		else
			toggleOption = 1;

		ModelCache.saveManager = new SaveManager();
		ModelCache.saveManager.load();
		// With a save, the menu starts on entry 0 and the stage wrap range widens to 0..5.
		if (hasSave > 0) {
			stage = 0;
			resumed = true;
		}
	}

	public final void onKeyDown(int keyCode) {
		switch (keyCode) {

		/* 
		 * RIGHT SOFT 
		 * 
		*/
		case -22:
		case -7:
			// Only main entries open. In stage 16, inPlay is still true from the stage 2 press.
			if (stage < 6)
				inPlay = true;
			// This check runs before the switch sets exitAsked, so the first press in stage 5 only
			// asks and the second finishes.
			if (stage == 5 && exitAsked) {
				Transition.current.finish();
			}
			if (inPlay) {
				switch (stage) {
				// Entry 0 becomes stage 11, which update turns into transition target 3.
				case 0:
					MenuScreen.menuIndex = 0;
					GameScreen.scene = 0;
					stage = 11;
					break;

				// Entry 1 deletes the save, clears the shared text and game state, and becomes
				// stage 10, which update turns into transition target 2.
				case 1:
					ModelCache.saveManager.delete();
					FontRenderer.cursorY = 0;
					FontRenderer.visibleCount = 0;
					PlayScene.levelIndex = 0;
					MenuScreen.menuIndex = 0;
					GameScreen.scene = 0;
					GameScreen.gameOver = false;
					stage = 10;
					break;

				case 2:
					stage = 16;
					this.menuIndex = 19;
					this.menuPhase = 0;
					// A slide flagged in both directions is dropped, so the new list starts still.
					if (scrollDown && scrollUp) {
						scrollDown = false;
						scrollUp = false;
						this.animOffset = 0;
					}
					break;

				case 3:
					this.menuIndex = 27;
					this.menuPhase = 0;
					if (scrollDown && scrollUp) {
						scrollDown = false;
						scrollUp = false;
						this.animOffset = 0;
					}
					break;

				case 4:
					break;

				case 16:
					// Applies the shown settings. Row 19 starts or stops music to match
					// toggleOption. The other row sets vibration from secondOption and vibrates
					// once when turning it on.
					if (this.menuIndex + this.subIndex == 19) {
						if (toggleOption == 1 && Level.musicPlaying) {
							Level.stop();
							Level.musicPlaying = false;
							IntroScene.musicWanted = false;
						} else {
							if (toggleOption == 0 && !Level.musicPlaying) {
								Level.musicPlaying = true;
								ModelCache.sound.start();
								IntroScene.musicWanted = true;
							}
						}
					} else if (secondOption == 0 && !MainMIDlet.vibrationEnabled) {
						MainMIDlet.vibrationEnabled = true;
						MainMIDlet.vibrate();
					} else if (secondOption == 1) {
						MainMIDlet.vibrationEnabled = false;
					}
					break;

				case 5:
					exitAsked = true;
				}
			}

			break;

		/*
		 * LEFT SOFT
		 * 
		 */
		case -21:
		case -6:
			// inPlay is cleared first, so the switch below always runs.
			inPlay = false;
			if (stage == 5 && exitAsked) {
				exitAsked = false;
			}
			if (!inPlay)
				switch (stage) {
				case 3:
					FontRenderer.cursorY = 0;
					this.subIndex = 0;
					this.menuIndex = 12;
					this.menuPhase = 0;
					this.animOffset = 0;
					this.stage = 3;
					scrollDown = false;
					break;
				case 4:
					FontRenderer.cursorY = 0;
					scrollDown = false;
					break;
				case 5:
					inPlay = false;
					scrollDown = false;
					break;
				case 16:
					this.menuIndex = 12;
					this.menuPhase = 0;
					this.subIndex = 0;
					this.animOffset = 0;
					// Closing settings returns to their main entry, stage 2.
					this.stage = 2;
					scrollDown = false;
					break;

				}

			// Every left-soft press restarts the next paged text.
			FontRenderer.visibleCount = 0;
			break;

		/*
		 * FIRE
		 *  
		 */
		case -5:
		case 53:
			break;

		/*
		 * RIGHT 
		 */
		case -4:
			// Left and right act alike. They flip the value on the current settings row, or in
			// stage 3 switch text sets and restart the reveal.
			if ((this.stage == 16) || this.stage == 5) {
				if (this.menuIndex + this.subIndex == 19) {
					if (toggleOption == 0) {
						toggleOption = 1;
					} else {
						toggleOption = 0;
					}
				} else if (secondOption == 0) {
					secondOption = 1;
				} else {
					secondOption = 0;
				}
			}
			if (this.stage == 3) {
				FontRenderer.cursorY = 0;
				FontRenderer.visibleCount = 0;
				if (!this.flipped)
					this.flipped = true;
				else
					this.flipped = false;
			}
			break;

		/*
		 * LEFT
		 */
		case -3:
			if ((this.stage == 16) || this.stage == 5) {
				if (this.menuIndex + this.subIndex == 19) {
					if (toggleOption == 0) {
						toggleOption = 1;
					} else {
						toggleOption = 0;
					}
				} else if (secondOption == 0) {
					secondOption = 1;
				} else {
					secondOption = 0;
				}
			}
			if (this.stage == 3) {
				FontRenderer.cursorY = 0;
				FontRenderer.visibleCount = 0;
				if (!this.flipped)
					this.flipped = true;
				else
					this.flipped = false;
			}
			break;

		/*
		 * DOWN 
		 */
		case -2:
		case 56:
			// Down while an up step is entering cancels it and resets the offset for the down
			// slide.
			if (this.menuPhase == 1) {
				this.animOffset = 0;
				this.menuPhase = 0;
				scrollUp = false;
			}
			// A down slide starts on the main list, or in settings or stage 3 while open; it is
			// ignored while one is already running.
			if ((!inPlay) && (!scrollDown)) {
				scrollDown = true;
				this.menuPhase = 2;
			}
			if (((this.stage == 16) || (this.stage == 3)) && (!scrollDown)) {
				scrollDown = true;
				this.menuPhase = 2;
			}
			break;

		/*
		 * UP
		 * 
		 */
		case -1:
		case 50:

			// Up while a down step is entering cancels it back to the resting phase 2.
			if (this.menuPhase == 3) {
				this.animOffset = 0;
				this.menuPhase = 2;
				scrollDown = false;
			}
			if ((!inPlay) && (!scrollDown)) {
				scrollUp = true;
				// Phase 0 is forced only when no offset is pending, so a running phase 1 carries
				// on.
				if (this.animOffset == 0)
					this.menuPhase = 0;
			}
			if (((this.stage == 16) || (this.stage == 3)) && (!scrollDown)) {
				scrollUp = true;
				if (this.animOffset == 0)
					this.menuPhase = 0;
			}
		}
	}

	public final void step(int keyStates) {
		// The ship recedes one unit per step until its z passes -240, with the light following at
		// the ship's z + 9.7. Both get the same postRotate every step, so they spin together.
		if (this.shipSprite.getZ() > -240.0F) {
			this.shipSprite.setTranslation(0.0F, -2.0F, this.shipSprite.getZ() - 1.0F);
			this.lightSprite.setTranslation(2.1F, -90.0F, this.shipSprite.getZ() + 9.7F);
		}
		this.shipSprite.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
		this.lightSprite.postRotate(1.5F, 0.0F, 1.0F, 0.0F);

		// Fixed per-star drift in x and z; y is not changed here.
		stars[0].translateBy(-0.01F, 0.0F, 0.01F);
		stars[1].translateBy(0.02F, 0.0F, -0.02F);
		stars[2].translateBy(0.01F, 0.0F, 0.02F);
		stars[3].translateBy(-0.02F, 0.0F, -0.02F);
		stars[4].translateBy(-0.01F, 0.0F, 0.02F);

		stars[5].translateBy(-0.02F, 0.0F, 0.03F);
		stars[6].translateBy(-0.01F, 0.0F, 0.01F);
		stars[7].translateBy(0.02f, 0.0F, -0.02F);
		stars[8].translateBy(-0.01F, 0.0F, 0.01F);
		stars[9].translateBy(-0.02F, 0.0F, -0.02F);

		stars[10].translateBy(0.01F, 0.0F, 0.01F);
		stars[11].translateBy(-0.02F, 0.0F, -0.02F);
		stars[12].translateBy(-0.01F, 0.0F, 0.01F);
		stars[13].translateBy(0.02F, 0.0F, -0.02F);
		stars[14].translateBy(-0.01F, 0.0F, 0.01F);

		stars[15].translateBy(0.02F, 0.0F, -0.02F);
		stars[16].translateBy(-0.01F, 0.0F, 0.02F);
		stars[17].translateBy(0.02F, 0.0F, 0.01F);
		stars[18].translateBy(-0.01F, 0.0F, 0.03F);
		stars[19].translateBy(0.02F, 0.0F, -0.01F);

		for (int i = 0; i < 20; i++) {
			// A star that leaves ±7 in x or y, or comes nearer than z -5, is placed again.
			if ((stars[i].getX() > 7.0f) || (stars[i].getX() < -7.0F) || (stars[i].getY() > 7.0F)
					|| (stars[i].getY() < -7.0F) || (stars[i].getZ() > -5.0F)) {
				respawnStar(i);
			}
		}
	}

	private void respawnStar(int i) {
		spawnX = ((-40 + random.nextInt(80)) / 7.0f);
		spawnY = ((-40 + random.nextInt(80)) / 7.0f);
		// Respawn z is (-40..-31)/3, about -13.3 to -10.3, which is farther back than the
		// constructor's range.
		spawnZ = ((-40 + random.nextInt(10)) / 3.0f);
		stars[i].setTranslation(spawnX, spawnY, spawnZ);
	}

	public final void paint() {

		// Stage 10 skips 3D rendering for the frame before update starts its transition.
		if (stage == 10) {
			return;
		}
		try {
			graphics3D.bindTarget(graphics);
			graphics3D.clear(background);
			this.shipSprite.render();

			flickerLight();

			for (int i = 0; i < 20; i++)
				stars[i].render();

		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			// Released in finally, so the target is freed even when rendering throws.
			graphics3D.releaseTarget();
		}
	}

	public final void update() {

		// Moving to 14 or 15 makes each transition start only once instead of on every frame.
		if (stage == 10) {
			stage = 14;
			Transition.target = 2;
			Transition.begin();
			return;
		}
		if (stage == 11) {
			stage = 15;
			Transition.target = 3;
			Transition.begin();
			return;
		}

		this.graphics.setColor(21760);
		// Eleven pairs of one-pixel lines start at screenHeight - 50, spaced screenHeight >> 6
		// apart. At 208 pixels high that spacing is 3, covering rows 158 to 189.
		for (int i = 0; i < 11; i++) {
			this.graphics.drawLine(0, this.screenHeight - 50 + i * (this.screenHeight >> 6), this.screenWidth,
					this.screenHeight - 50 + i * (this.screenHeight >> 6));

			this.graphics.drawLine(0, this.screenHeight - 50 + i * (this.screenHeight >> 6) + 1, this.screenWidth,
					this.screenHeight - 50 + i * (this.screenHeight >> 6) + 1);
		}

		if (!inPlay)
			drawMenuRow();
		else {
			drawOverlay();
		}

		this.graphics.drawImage(stripImage, 0, this.screenHeight - 64, 0);
		// The up and down arrows show on the main list, and while entries up to 3 or settings are
		// open.
		if ((!inPlay) || ((inPlay) && ((this.stage < 4) || (this.stage == 16)))) {
			this.graphics.drawImage(downArrowImage, this.screenWidth - 25, this.screenHeight - 44, 0);
			this.graphics.drawImage(upArrowImage, 20, this.screenHeight - 44, 0);
		}
		if ((inPlay) && ((this.stage == 16) || (this.stage == 3))) {
			// The up arrow's 7x12 region drawn with transforms 7 and 4 gives two sideways arrows
			// either side of the centre.
			this.graphics.drawRegion(upArrowImage, 0, 0, 7, 12, 7, (this.screenWidth >> 1) + (this.screenWidth >> 4),
					this.screenHeight - 14, 0);

			this.graphics.drawRegion(upArrowImage, 0, 0, 7, 12, 4, (this.screenWidth >> 1) - (this.screenWidth >> 4) - 12,
					this.screenHeight - 14, 0);
		}
		if ((!inPlay) || ((inPlay) && (this.stage == 16))) {
			font.drawLine(23, this.screenWidth - 45, this.screenHeight - 18);
		}
		if ((inPlay) && ((this.stage < 5) || (this.stage == 16))) {
			font.drawLine(24, 10, this.screenHeight - 18);
		}
		if ((inPlay) && (this.stage == 5)) {
			font.drawLine(22, this.screenWidth - (this.screenWidth >> 3) - (this.screenWidth >> 5),
					this.screenHeight - 18);
			font.drawLine(21, this.screenWidth >> 4, this.screenHeight - 18);
		}
	}

	/**
	 * Draws the label at its slide position and advances the slide. y is screenHeight - 44 -
	 * animOffset in phase 0, screenHeight - animOffset in phase 1, screenHeight - 44 + animOffset
	 * in phase 2 and screenHeight - 64 + animOffset in phase 3.
	 */
	private void drawMenuRow() {
		switch (this.menuPhase) {
		case 0:
			// Main list: label 12 + stage, centred by subtracting half its measured width from the
			// screen centre.
			if (this.menuIndex == 12) {
				font.drawLine(this.menuIndex + this.stage,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.stage) >> 1),
						this.screenHeight - 44 - this.animOffset);
			} else if (this.stage == 16) {
				// Settings: the row label shifts left by screenWidth >> 4, and the value line is
				// drawn to its right.
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1)
								- (this.screenWidth >> 4),
						this.screenHeight - 44 - this.animOffset);

				if (this.menuIndex + this.subIndex == 19)
					font.drawLine(toggleOption,
							(this.screenWidth >> 1) + font.measureWidth(toggleOption) + (this.screenWidth >> 4),
							this.screenHeight - 44 - this.animOffset);
				else
					font.drawLine(secondOption,
							(this.screenWidth >> 1) + font.measureWidth(secondOption) + (this.screenWidth >> 4) + 5,
							this.screenHeight - 44 - this.animOffset);
			} else {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1),
						this.screenHeight - 44 - this.animOffset);
			}
			// Up slide out moves 2 pixels per frame. At 20 the selection steps back with wrap:
			// stage 1 goes to 5 normally, or to 0 when resumed. Phase 1 then takes over with
			// animOffset still 20.
			if ((scrollUp) && (this.animOffset <= 20)) {
				this.animOffset += 2;
				if (this.animOffset >= 20) {
					if (this.menuIndex == 12) {
						if (!resumed) {
							this.stage -= 1;
							if (this.stage < 1)
								this.stage = 5;
						} else {
							this.stage -= 1;
							if (this.stage < 0)
								this.stage = 5;
						}
					} else if (this.menuIndex >= 19) {
						// Changing rows restarts the paged text for the new row.
						FontRenderer.visibleCount = 0;
						FontRenderer.cursorY = 0;
						this.subIndex -= 1;
						if (this.subIndex < 0)
							this.subIndex = 1;
					}
					this.menuPhase = 1;
				}
			}
			break;
		case 1:
			if (this.menuIndex == 12) {
				font.drawLine(this.menuIndex + this.stage,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.stage) >> 1),
						this.screenHeight - this.animOffset);
			} else if (this.stage == 16) {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1)
								- (this.screenWidth >> 4),
						this.screenHeight - this.animOffset);

				if (this.menuIndex + this.subIndex == 19) {
					font.drawLine(toggleOption,
							(this.screenWidth >> 1) + font.measureWidth(toggleOption) + (this.screenWidth >> 4),
							this.screenHeight - this.animOffset);
				} else {
					font.drawLine(secondOption,
							(this.screenWidth >> 1) + font.measureWidth(secondOption) + (this.screenWidth >> 4) + 5,
							this.screenHeight - this.animOffset);
				}
			} else {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1),
						this.screenHeight - this.animOffset);
			}
			// Entering after an up step moves one pixel per frame from 20 to 30, then rests in
			// phase 0.
			if ((scrollUp) && (this.animOffset <= 40)) {
				this.animOffset += 1;
				if (this.animOffset >= 30) {
					this.animOffset = 0;
					this.menuPhase = 0;
					scrollUp = false;
				}
			}
			break;
		case 2:
			if (this.menuIndex == 12) {
				font.drawLine(this.menuIndex + this.stage,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.stage) >> 1),
						this.screenHeight - 44 + this.animOffset);
			} else if (this.stage == 16) {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1)
								- (this.screenWidth >> 4),
						this.screenHeight - 44 + this.animOffset);

				if (this.menuIndex + this.subIndex == 19) {
					font.drawLine(toggleOption,
							(this.screenWidth >> 1) + font.measureWidth(toggleOption) + (this.screenWidth >> 4),
							this.screenHeight - 44 + this.animOffset);
				} else {
					font.drawLine(secondOption,
							(this.screenWidth >> 1) + font.measureWidth(secondOption) + (this.screenWidth >> 4) + 5,
							this.screenHeight - 44 + this.animOffset);
				}
			} else {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1),
						this.screenHeight - 44 + this.animOffset);
			}
			// Down slide out: at 20 the offset resets and the selection steps forward with wrap.
			// Entry 5 goes to 1, or to 0 when resumed.
			if ((scrollDown) && (this.animOffset <= 20)) {
				this.animOffset += 2;
				if (this.animOffset >= 20) {
					this.animOffset = 0;
					if (this.menuIndex == 12) {
						if (!resumed) {
							this.stage += 1;
							if (this.stage > 5)
								this.stage = 1;
						} else {
							this.stage += 1;
							if (this.stage > 5)
								this.stage = 0;
						}
					} else if (this.menuIndex >= 19) {
						FontRenderer.visibleCount = 0;
						FontRenderer.cursorY = 0;
						this.subIndex += 1;
						if (this.subIndex > 1)
							this.subIndex = 0;
					}
					this.menuPhase = 3;
				}
			}
			break;
		case 3:
			if (this.menuIndex == 12) {
				font.drawLine(this.menuIndex + this.stage,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.stage) >> 1),
						this.screenHeight - 64 + this.animOffset);
			} else if (this.stage == 16) {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1)
								- (this.screenWidth >> 4),
						this.screenHeight - 64 + this.animOffset);

				if (this.menuIndex + this.subIndex == 19) {
					font.drawLine(toggleOption,
							(this.screenWidth >> 1) + font.measureWidth(toggleOption) + (this.screenWidth >> 4),
							this.screenHeight - 64 + this.animOffset);
				} else {
					font.drawLine(secondOption,
							(this.screenWidth >> 1) + font.measureWidth(secondOption) + (this.screenWidth >> 4) + 5,
							this.screenHeight - 64 + this.animOffset);
				}
			} else {
				font.drawLine(this.menuIndex + this.subIndex,
						(this.screenWidth >> 1) - (font.measureWidth(this.menuIndex + this.subIndex) >> 1),
						this.screenHeight - 64 + this.animOffset);
			}
			// The label enters from screenHeight - 64 down to the resting screenHeight - 44, then
			// phase 2 resumes and the request is cleared.
			if ((scrollDown) && (this.animOffset <= 20)) {
				this.animOffset += 2;
				if (this.animOffset >= 20) {
					this.animOffset = 0;
					this.menuPhase = 2;
					scrollDown = false;
				}
			}
			break;
		}
	}

	/**
	 * Draws the opened view for the current stage; stages 1 and 2 add nothing.
	 */
	private void drawOverlay() {
		switch (this.stage) {
		case 1:
			break;

		case 2:
			break;

		case 3:
			drawMenuRow();
			drawOptions();
			break;

		case 4:

			this.graphics.setColor(16777215);
			// Box and backdrop heights use the cursorY left by the previous drawPaged call,
			// because the text is drawn after them, so the box grows as the text reveals.
			this.graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);

			this.graphics.drawRegion(fontAlphaImage, 0, 0, this.screenWidth - 4, FontRenderer.cursorY + 13, 0, 2, 3, 0);

			font.drawPaged(31, 4, 2);
			font.drawLine(16, (this.screenWidth >> 1) - (font.measureWidth(16) >> 1), this.screenHeight - 44);
			break;

		case 5:
			font.drawLine(18, (this.screenWidth >> 1) - (font.measureWidth(18) >> 1), this.screenHeight - 44);
			break;

		case 16:
			drawMenuRow();
			font.drawLine(23, this.screenWidth - 45, this.screenHeight - 18);

		}
	}

	private void drawOptions() {
		switch (this.subIndex) {

		case 1:
			this.graphics.setColor(16777215);

			this.graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);

			this.graphics.drawRegion(fontAlphaImage, 0, 0, this.screenWidth - 4, FontRenderer.cursorY + 13, 0, 2, 3, 0);

			if (!this.flipped)
				font.drawPaged(29, 4, 2);
			else
				font.drawPaged(68, 4, 2);
			break;

		case 0:

			this.graphics.setColor(16777215);

			this.graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);

			this.graphics.drawRegion(fontAlphaImage, 0, 0, this.screenWidth - 4, FontRenderer.cursorY + 13, 0, 2, 3, 0);
			if (!this.flipped)
				font.drawPaged(30, 4, 2);
			else
				font.drawPaged(69, 4, 2);
			break;
		}
	}

	// Flickers the light beam for the first 1000 ticks, then keeps it on.
	private void flickerLight() {
		// In the flicker window, whether the light shows depends on frameDelta, since lightTimer %
		// 10 is 0 only for some sums. Past 2000 the timer returns to 0 and the flicker comes back.
		lightTimer += Engine.frameDelta;
		if (lightTimer < 1000) {
			if (lightTimer % 10 == 0)
				this.lightSprite.render();
		} else {
			this.lightSprite.render();
			if (lightTimer > 2000) {
				lightTimer = 0;
			}
		}
	}

	/**
	 * Returns to the main list at entry 1 and resets the camera; subIndex, animOffset and resumed
	 * keep their values.
	 */
	public final void start() {
		this.menuPhase = 0;
		inPlay = false;
		scrollUp = false;
		scrollDown = false;
		this.menuIndex = 12;
		stage = 1;
		cameraRig.setProjection(60.0F, 0.1F, 1200.0F);
		cameraRig.setIdentity();
		cameraRig.apply();
	}
}
