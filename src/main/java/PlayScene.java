/*
 * Runs the in-game screen. The constructor loads the HUD images and the sword and gun meshes and
 * attaches both meshes to the player node. start builds the stage and the level actor chosen by
 * levelIndex, step and paint advance and draw the 3D scene, and update overlays the 2D HUD, the
 * timed briefing and the retry, message and story panels. The static flags retryPending,
 * messageVisible and storyVisible select which panel update draws and what the right soft key
 * does. start must run before step, paint or update, because they all use currentState and stage.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class PlayScene
        extends Engine {

    private int screenWidth = ModelCache.screenWidth;
    private int screenHeight = ModelCache.screenHeight;
    /**
     * Level actor created by start; every step, paint, update and key press is forwarded to it.
     */
    private Actor currentState;
    /**
     * Player node; its matrix is handed to each level actor, and the weapon meshes are added under
     * its descendant with user ID 2.
     */
    private NodeTransform neetu;
    private static NodeTransform stage;
    /**
     * Also the pixel width of the health bar drawn in update, so a value of 40 draws 40 pixels of
     * the strip.
     */
    public static int playerHealth = 80;
    public static boolean retryPending = false;
    private Image healthIcon = null;
    private Image enemyHealthIcon = null;
    private Image healthBar = null;
    private Image pauseIcon = null;
    public static boolean pauseMenuShown;
    public static byte levelIndex = 0;
    /**
     * Accumulates frameDelta in step; the briefing panel is drawn only while this stays below
     * 15000.
     */
    private int sceneTimer = 0;
    /**
     * Text index of the level briefing, set in start to 56 plus levelIndex, e.g. 58 for level 2.
     */
    private int briefingLine = 56;
    private World loadedWorld;
    public static boolean messageVisible = false;
    public static boolean storyVisible = false;
    boolean debugMode;
    public static int frameCount = 0;

    PlayScene() {
        cameraRig.setProjection(60.0F, 0.1F, 1000F);
        neetu = new NodeTransform(ModelCache.root);
        background.setColor(0);
        try {
            pauseIcon = Image.createImage("/7s_Pause.png");
            healthIcon = Image.createImage("/7s_Health.png");
            healthBar = Image.createImage("/7s_HealthBar.png");
            enemyHealthIcon = Image.createImage("/7s_EHealth.png");
            Image.createImage("/7s_Storystrip.png");
        } catch (Exception ex) {
            System.out.println("exception    " + ex);
        }
        try {
            // Only the first child of each loaded world is used; it is duplicated because an M3G
            // node can have only one parent and it is later added to the player's group.
            loadedWorld = (World) Loader.load("/7s_Sword.m3g")[0];
            Actor.swordMesh = (Mesh) loadedWorld.getChild(0).duplicate();
            loadedWorld = (World) Loader.load("/7s_Gun.m3g")[0];
            Actor.gunMesh = (Mesh) loadedWorld.getChild(0).duplicate();
        } catch (Exception ex) {
        }

        ((Group) neetu.node.find(2)).addChild(Actor.gunMesh);
        ((Group) neetu.node.find(2)).addChild(Actor.swordMesh);
        now = System.currentTimeMillis();
        // playerHealth is static, so it is reset here for each new PlayScene.
        playerHealth = 80;
        FontRenderer.cursorY = 0;
    }

    @Override
    public final void start() {
        cameraRig.setProjection(60.0F, 0.1F, 1000F);
        messageVisible = false;
        retryPending = false;
        storyVisible = false;
        // Each case clears the model cache, loads a pair of models, wraps the second as the stage
        // and starts a level actor; levels 0 and 5 both use models 5 and 6.
        switch (levelIndex) {
        case 0:
            ModelCache.clear();
            ModelCache.loadModel(5, 6);
            stage = new NodeTransform(ModelCache.findModel(6));
            currentState = new GameStage(neetu.getMatrix(), neetu);
            currentState.start();
            currentState.ready = true;
            break;
        case 1:
            ModelCache.clear();
            ModelCache.loadModel(1, 2);
            stage = new NodeTransform(ModelCache.findModel(2));
            currentState = new LevelScene(neetu.getMatrix(), neetu);
            currentState.start();
            retryPending = false;
            currentState.ready = true;
            break;
        case 2:
            ModelCache.clear();
            ModelCache.loadModel(8, 9);
            stage = new NodeTransform(ModelCache.findModel(9));
            currentState = new GameScene(neetu.getMatrix(), neetu);
            currentState.start();
            retryPending = false;
            currentState.ready = true;
            break;
        case 3:
            ModelCache.clear();
            ModelCache.loadModel(9, 10);
            stage = new NodeTransform(ModelCache.findModel(10));
            currentState = new GameLevel(neetu.getMatrix(), neetu);
            currentState.start();
            retryPending = false;
            currentState.ready = true;
            break;
        case 4:
            ModelCache.clear();
            ModelCache.loadModel(11, 12);
            stage = new NodeTransform(ModelCache.findModel(12));
            currentState = new MazeGame(neetu.getMatrix(), neetu);
            currentState.start();
            retryPending = false;
            currentState.ready = true;
            break;
        case 5:
            ModelCache.clear();
            ModelCache.loadModel(5, 6);
            stage = new NodeTransform(ModelCache.findModel(6));
            currentState = new Spaceship(neetu.getMatrix(), neetu);
            currentState.start();
            currentState.ready = true;
            break;
        default:
            break;
        }

        // Puts the text cursor at the top of the briefing panel, e.g. a 320-pixel height gives 160
        // - 40 = 120, so the panel starts at its smallest height.
        FontRenderer.cursorY = (screenHeight >> 1) - (screenHeight >> 3);
        FontRenderer.visibleCount = 0;
        briefingLine = 56 + levelIndex;
        // Level 5 keeps its running timer; its briefing is never drawn anyway, because update also
        // checks levelIndex.
        if (levelIndex < 5) {
            sceneTimer = 0;
        }
        System.gc();
    }

    @Override
    public final void onKeyDown(int i) {
        switch (i) {
        // right soft key
        case -22:
        // Right soft key. A pending retry or a shown message hides the weapons and calls start
        // again to rebuild the current level, while the story panel sets levelIndex to 4 and
        // leaves through a transition to the menu.
        case -7:
            if (retryPending) {
                sceneTimer = 0;
                retryPending = false;
                Actor.gunMesh.setRenderingEnable(false);
                Actor.swordMesh.setRenderingEnable(false);
                currentState.ready = false;
                start();
            }
            if (messageVisible) {
                Actor.gunMesh.setRenderingEnable(false);
                Actor.swordMesh.setRenderingEnable(false);
                currentState.ready = false;
                start();
                messageVisible = false;
                retryPending = false;
            }
            if (storyVisible) {
                pauseMenuShown = false;
                Actor.gunMesh.setRenderingEnable(false);
                Actor.swordMesh.setRenderingEnable(false);
                SpaceMenuScreen.stage = 1;
                levelIndex = 4;
                SpaceMenuScreen.inPlay = false;
                SpaceMenuScreen.menuIndex = 12;
                Transition.target = 1;
                Transition.begin();
            }
            break;
        // left soft key
        case -21:
        // Left soft key. It marks the pause menu unless a retry or message panel is up, but begins
        // the pause transition only when no panel is shown at all.
        case -6:
            if (!retryPending && !messageVisible) {
                pauseMenuShown = true;
            }
            if (pauseMenuShown && !retryPending && !messageVisible
                && !storyVisible) {
                Transition.target = 4;
                Transition.begin();
            }
            break;
        // Key code 48 is the '0' key in MIDP; it only flips debugMode.
        case 48:
            debugMode = !debugMode;
            break;
        default:
            break;
        }

        // Every key, including the soft keys, also reaches the level actor after the panels are
        // handled.
        currentState.onInput(i);
    }

    @Override
    public final void step(int keyStates) {
        // step runs on every frame but update only once the actor is ready, so a level can be
        // drawn without being advanced.
        currentState.step();
        if (currentState.ready) {
            currentState.update(frameDelta, keyStates);
        }
        sceneTimer += frameDelta;
    }

    @Override
    public final void paint() {
        // The stage is drawn first, then the player and the level actor, all between bindTarget
        // and releaseTarget.
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);
        stage.render();
        neetu.render();
        currentState.draw();
        graphics3D.releaseTarget();
    }

    @Override
    public final void update() {
        if (!storyVisible) {
            if (levelIndex < 5) {
                // The HUD is hidden for level 5 and while the story panel shows; the health bar
                // region is playerHealth pixels wide and 13 high.
                graphics.drawImage(pauseIcon, 0, screenHeight - 16, 0);
                graphics.drawImage(healthIcon, screenWidth - 98,
                                   screenHeight - 14 - 22, 0);
                graphics.drawRegion(healthBar, 0, 0, playerHealth, 13,
                                    Sprite.TRANS_NONE, screenWidth - 89,
                                    screenHeight - 24, 0);
            }
        }
        if (sceneTimer < 15000) {
            if (levelIndex < 5) {
                if (!retryPending && !messageVisible && !storyVisible) {
                    graphics.setColor(16777215);
                    // The box height follows FontRenderer.cursorY, so it grows as the paged text
                    // moves the cursor down from the panel top set in start.
                    graphics.drawRect(1, (screenHeight >> 1) - (screenHeight >>
                            3), screenWidth - 2, FontRenderer.cursorY + 17 -
                                      ((screenHeight >> 1) - (screenHeight >> 3)
                            ));
                    graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,
                                        screenWidth - 3,
                                        FontRenderer.cursorY + 15 -
                                        ((screenHeight >> 1) -
                                         (screenHeight >> 3)), Sprite.TRANS_NONE,
                                        2,
                                        (screenHeight >> 1) -
                                        (screenHeight >> 3) + 2, 0);
                    font.drawPaged(briefingLine, 3, (screenHeight >> 1) - (
                            screenHeight >> 3));
                    currentState.ready = true;
                }
            }
        }
        if (currentState.visible) {
            if (currentState.health > 0) {
                // The enemy bar is the actor's health in pixels wide and 7 high, drawn at y 15.
                graphics.drawRegion(enemyHealthIcon, 0, 0, currentState.health,
                                    7, Sprite.TRANS_NONE, 0, 15, 0);
            }
        }
        // Blanks the screen and draws a centred line and a right-aligned key label; the centre x
        // is half the screen width minus half the text width, e.g. 240 and 100 give 70.
        if (retryPending && playerHealth <= 80) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x00ffffff);
            graphics.drawRect(1, (screenHeight >> 1) - (screenHeight >> 4),
                              screenWidth - 4, screenHeight >> 3);
            graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,
                                screenWidth - 6, (screenHeight >> 3) - 2,
                                Sprite.TRANS_NONE, 2,
                                (screenHeight >> 1) - (screenHeight >> 4) + 2, 0);
            font.drawLine(34,
                            (screenWidth >> 1) - (font.measureWidth(34)
                            >> 1),
                            (screenHeight >> 1) - 10);
            font.drawLine(32, screenWidth - font.measureWidth(32),
                            screenHeight - 17);
        }
        if (messageVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x00ffffff);
            graphics.drawRect(1, (screenHeight >> 1) - (screenHeight >> 4),
                              screenWidth - 4, screenHeight >> 3);
            graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,
                                screenWidth - 6, (screenHeight >> 3) - 2,
                                Sprite.TRANS_NONE, 2,
                                (screenHeight >> 1) - (screenHeight >> 4) + 2, 0);
            // The message is paged in until visibleCount reaches 20, then drawn as a whole line.
            if (FontRenderer.visibleCount < 20) {
                font.drawPaged(
                        33,
                        (screenWidth >> 1) - (font.measureWidth(33)
                        >> 1),
                        (screenHeight >> 1) - 10);
            } else {
                font.drawLine(33,
                                (screenWidth >> 1) - (font.measureWidth(33)
                                >> 1),
                                (screenHeight >> 1) - 10);
            }
            font.drawLine(41, screenWidth - font.measureWidth(41),
                            screenHeight - 17);
        }
        // Draws two centred lines on a 40-pixel band near the bottom, without clearing the scene
        // behind it.
        if (storyVisible) {
            graphics.setColor(0x00ffffff);

            graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,
                                screenWidth - 6, 40, Sprite.TRANS_NONE,
                                2, screenHeight - 60, 0);
            font.drawLine(67,
                            (screenWidth >> 1) - (font.measureWidth(67)
                            >> 1),
                            screenHeight - 58);
            font.drawLine(70,
                            (screenWidth >> 1) - (font.measureWidth(70)
                            >> 1),
                            screenHeight - 40);
            font.drawLine(37, screenWidth - font.measureWidth(37) - 2,
                            screenHeight - 17);
        }
    }
}
