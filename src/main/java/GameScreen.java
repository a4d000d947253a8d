/*
 * Runs one game screen: a level select that scrolls between four scene titles, 3D previews with
 * green wireframe outlines, a scripted camera flight around the player in scene 2, and a loading
 * bar in scene 3. Key presses come in through onKeyDown, which changes phase, menuState, scene and
 * the weapon flags. Each step call advances the flight camera and the attack animation, paint
 * renders the scene's M3G models, and update draws the 2D overlay. The static scene field and the
 * phase field decide together what each of these methods does, and phase -1 means the level select
 * is showing. setSegment and step share playerModel.frame and targetValue to play an attack from
 * its start frame to its end frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * Draws with the graphics, graphics3D, font and cameraRig members it inherits from Engine, and
 * times all movement with the inherited frameDelta.
 */
public final class GameScreen extends Engine {
    // Pre-loaded arrow images for menu navigation
    public static Image downImage = null;
    public static Image upImage = null;
    // Screen dimension tracking (cached from ModelCache)
    private int screenWidth = ModelCache.screenWidth;
    private int screenHeight = ModelCache.screenHeight;
    // Transform nodes for weapon models
    private NodeTransform gunModel;
    private NodeTransform swordModel;
    // Player character model (animated)
    private NodeTransform playerModel;
    // Weapon copies attached to the player model
    private Mesh swordMesh;
    private Mesh gunMesh;
    // Vertex projection buffers for outline rendering
    private float[] projectedVerts; // 4 floats per vertex (x,y,z,w)
    private int[] screenPoints; // Projected 2D screen coords -- 2 ints per vertex (x,y)
    // Sprite strip image drawn along the bottom of the screen
    public static Image stripImage = null;
    // Spaceship model (shown during flight phases)
    public NodeTransform spaceshipModel;
    // Helper node whose orientation sets the camera offset during flight
    private NodeTransform targetBoxModel;
    // Intro model (shown in scenes 0 and 1)
    private NodeTransform introModel;
    // Flight camera variables (used in updateFlight)
    public float spreadX; // Derived X offset for camera/model (distance * matrix element)
    public float lift; // Camera height offset; also a countdown in phase 5
    public float spreadZ; // Derived Z offset for camera/model (distance * matrix element)
    public float distance; // Camera distance from the player (7-21)
    public float posX; // Cached player X position for camera calculations
    public float posZ; // Cached player Z position for camera calculations
    public float countdown; // Countdown used by phase 2
    // Flight phase: -1 = menu, then 0 -> 1 -> 3 -> 5 -> 6
    private int phase = -1;
    // Base text ID of the scene titles
    private int fontBase = 46;
    // Level-select scroll requests
    private boolean navDownHeld; // Scrolling to the next scene
    private boolean navUpHeld; // Scrolling to the previous scene
    // Level-select scroll state: 0/1 = scrolling to the previous scene,
    // 2/3 = scrolling to the next scene.
    private int menuState = 0;
    // Current scene number (0-3); 16 when leaving the menu
    public static int scene = 0;
    // Pixel offset of the scrolling scene title
    private int menuOffset = 0;
    // Time the bonus message has been shown
    private int bonusTime = 0;
    // Wireframe model drawn in scene 0
    private NodeTransform backgroundModel;
    // Which weapon the player holds
    private boolean swordActive;
    private boolean gunActive;
    // Set when scene 3 is confirmed; shows the loading bar
    public static boolean gameOver;
    // Picks a random sword attack
    private Random random = new Random();
    // Last chosen sword attack (0-2)
    private int randomChoice = 0;
    // Shows the bonus message
    private boolean bonusActive = false;
    public static int frameCounter = 0;
    // Frame boundary for the active animation segment
    private int targetValue;
    /**
     * Picks which weapon scene 1 previews. It is separate from swordActive and gunActive, which
     * control the weapon held during the flight.
     */
    boolean weaponIsSword = true;

    /**
     * Sets a 45-degree field of view with near and far planes at 0.1 and 1000, then loads each
     * model and image once; start and the back key restore this same projection.
     */
    public GameScreen(){

        cameraRig.setIdentity();
        cameraRig.setProjection(45.0f, 0.1f, 1000.0f);
        backgroundModel =  new NodeTransform(ResourceLoader.loadModel("/7s_NeetuWire.m3g"));

        // Frame 0 is applied at once, so the player has a known pose before any scene animates it.
        playerModel = new NodeTransform(ModelCache.root);
        playerModel.setTranslation(-2.0f, 0.0f, -30.0f);
        playerModel.frame = 0;
        playerModel.node.animate(0);

        spaceshipModel = new NodeTransform(ResourceLoader.loadModel("/7s_SpaceshipLand.m3g"));
        spaceshipModel.setTranslation(0.0f, 0.0f, -71.0f);
        targetBoxModel = new NodeTransform(ResourceLoader.loadModel("/7s_TestBox.m3g"));
        swordModel = new NodeTransform(ResourceLoader.loadModel("/7s_Sword.m3g"));
        swordModel.setTranslation(-2.0f, 0.0f, -15.0f);
        gunModel = new NodeTransform(ResourceLoader.loadModel("/7s_Gun.m3g"));
        gunModel.setTranslation(-2.0f, 0.0f, -20.0f);
        introModel = new NodeTransform(ResourceLoader.loadModel("/7s_Intro.m3g"));

        ((Group) playerModel.node).getChild(0);

        // Load the sprite strip and arrow images
        try {
            // If any of the three loads fails, the later ones are skipped and the error is only
            // printed, so any image after the failing one keeps its previous value.
            stripImage = Image.createImage("/7s_Strip.png");
            downImage = Image.createImage("/7s_Down.png");
            upImage = Image.createImage("/7s_Up.png");
        } catch(Exception e) {
            System.out.println("Error:" + e);
        }

        // The copies ride on the player, so the standalone sword and gun models stay free for the
        // scene-1 preview, which rotates them on their own. The casts need each weapon file's root
        // to be a Mesh, and drawOutline relies on that too.
        swordMesh = (Mesh) swordModel.node.duplicate();
        gunMesh = (Mesh) gunModel.node.duplicate();

        // Attach the weapon copies to the node with user ID 2, hidden until chosen
        ((Group) playerModel.node.find(2)).addChild(gunMesh);
        ((Group) playerModel.node.find(2)).addChild(swordMesh);
        // Both copies stay hidden until a weapon key pressed in phase 6 shows one of them.
        gunMesh.setRenderingEnable(false);
        swordMesh.setRenderingEnable(false);

        // Stretch the strip image on wide screens
        if (screenWidth > 200){
            // Example: a 240-pixel-wide screen stretches the strip to 240x64, while 200 or less
            // keeps its own size; update's drawImage at screenHeight-64 and its 18-row region
            // starting at row 46 both expect this 64-pixel height.
            stripImage = ModelCache.resizeImage(stripImage, this.screenWidth, 64);
        }

        introModel.setTranslation(-1.5f, 0.0f, -30.0f);
    }

    /**
     * Handles one key press at a time. Each case checks scene and phase itself, so the same key
     * can start a flight, show the bonus message or start loading, depending on where the player
     * is.
     */
    public final void onKeyDown(int keyCode)
    {
        switch(keyCode)
        {
            // Confirm keys. On the scene 2 level select they start the flight at phase 0 with pose
            // 0 and no weapon. In phase 6 they show the bonus message unless it is already up. In
            // scene 3 they set gameOver, so update draws the loading bar.
            case -7:
            case -22:
                if (scene == 2 && this.phase == -1)
                {

                    bonusActive = false;
                    // Setting phase 0 is all step needs: the next updateFlight call places the
                    // player and the camera, then moves on to phase 1.
                    this.phase = 0;
                    playerModel.frame = 0;
                    this.targetValue = 0;
                    playerModel.node.animate(playerModel.frame);
                    this.swordActive = false;
                    this.gunActive = false;
                }
                else if ((scene == 2) && this.phase == 6 && !bonusActive){
                    // Clearing the weapon flags makes the attack keys do nothing until a weapon
                    // key is pressed again. targetValue 0 keeps step from advancing any frame at
                    // or above 0.
                    this.targetValue = 0;
                    this.swordActive = false;
                    this.gunActive = false;
                    this.bonusActive = true;
                    // These two FontRenderer fields are zeroed wherever a new message is about to
                    // be drawn with drawPaged.
                    FontRenderer.visibleCount = 0;
                    FontRenderer.cursorY = 0;
                } else if (scene == 3){
                    gameOver = true;
                }
                // Both scroll flags are cleared on every confirm. This freezes any title scroll in
                // progress and lets update draw the scene's text box, which it shows only when
                // neither flag is set.
                this.navDownHeld = false;
                this.navUpHeld = false;
                break;
            // Takes up the sword in phase 6: hides the gun copy if it is showing, shows the sword
            // copy, and makes sword attacks the ones the attack key plays.
            case 35:
                if (this.phase == 6)
                {
                    if(this.gunActive) this.gunMesh.setRenderingEnable(false);
                    if(!this.swordActive)  this.swordMesh.setRenderingEnable(true);
                    this.swordActive = true;
                    this.gunActive = false;
                } break;
            // Mirror of the sword case for the gun. Because the flags guard each
            // setRenderingEnable call, pressing the key again changes nothing.
            case 42:
                if (this.phase == 6)
                {
                    if(this.swordActive) this.swordMesh.setRenderingEnable(false);
                    if(!this.gunActive)  this.gunMesh.setRenderingEnable(true);
                    this.swordActive = false;
                    this.gunActive = true;
                } break;
            // Both side keys flip the scene-1 preview between sword and gun and restart its text;
            // outside scene 1 they are ignored.
            case -4:
                if(scene == 1){
                    FontRenderer.visibleCount = 0;
                    FontRenderer.cursorY = 0;
                    this.weaponIsSword = !this.weaponIsSword;
                }
                break;
            case -3:
                if(scene == 1){
                    FontRenderer.visibleCount = 0;
                    FontRenderer.cursorY = 0;
                    this.weaponIsSword = !this.weaponIsSword;
                }
                break;
            // Scroll-up keys. A down scroll in its second half (state 3) is first settled into its
            // resting state. Then, on the level select, an up scroll is requested. The state is
            // reset to 0 only when menuOffset is 0; otherwise the current state carries on from
            // its offset.
            case 50:
            case -1:
                if ((this.menuState == 3))
                {
                    this.menuOffset = 0;
                    this.menuState = 2;
                    this.navDownHeld = false;
                }
                if ((this.phase == -1)  && (!this.gameOver))
                {
                    this.navUpHeld = true;
                    if (this.menuOffset == 0)
                    {
                        this.menuState = 0;
                    }
                    FontRenderer.visibleCount = 0;
                    FontRenderer.cursorY = 0;
                }
                break;
            // Attack keys. With the sword held, nextInt(3) picks one of the three sword segments
            // (0 to 2); with the gun held, segment 3 plays. With neither flag set the key does
            // nothing.
            case -5:
            case 53:
                if(this.swordActive)  {
                    this.randomChoice = this.random.nextInt(3);
                    this.setSegment(this.randomChoice);
                }
                else if (this.gunActive)
                {
                    this.setSegment(3);
                } break;
            // Scroll-down keys, mirroring the scroll-up case. An up scroll in its second half
            // (state 1) is settled first. After that, state 2 always starts the down scroll, even
            // if menuOffset is not 0.
            case -2:
                if ((this.menuState == 1))
                {
                    this.menuOffset = 0;
                    this.menuState = 0;
                    this.navUpHeld = false;
                }
                if ((this.phase == -1)  && (!this.gameOver))
                {
                    this.navDownHeld = true;
                    this.menuState = 2;
                    FontRenderer.visibleCount = 0;
                    FontRenderer.cursorY = 0;
                }
                break;

            // Back keys, ignored once loading has started. During a flight they return to the
            // level select: the weapon copies are hidden, the camera and the player and intro
            // positions go back to the constructor's values, and phase becomes -1.
            case -6:
            case -21:

                if (!this.gameOver)
                {
                    if ((scene == 2) && (this.phase != -1))
                    {
                       FontRenderer.visibleCount = 0;
                       FontRenderer.cursorY = 0;
                        SpaceMenuScreen.stage = 1;
                        if (!IntroScene.musicWanted){
                        SpaceMenuScreen.toggleOption = 1;
                        SpaceMenuScreen.secondOption = 1;}
                        gunMesh.setRenderingEnable(false);
                        swordMesh.setRenderingEnable(false);
                        cameraRig.setIdentity();
                        cameraRig.setProjection(45.0f, 0.1f, 1000.0f);
                        playerModel.setTranslation(-2.0f, 0.0f, -30.0f);
                        introModel.setTranslation(-1.5f, 0.0f, -30.0f);
                        this.phase = -1;
                    }
                    else if ((scene >= 0) && (this.phase >= 0))
                    {
                        // Otherwise, with a non-negative phase, SpaceMenuScreen is opened at index
                        // 12 and the player jumps to frame 1001.
                        FontRenderer.visibleCount = 0;
                        FontRenderer.cursorY = 0;
                        SpaceMenuScreen.stage = 1;
                        SpaceMenuScreen.menuIndex = 12;
                        playerModel.frame = 1001;
                        playerModel.node.animate(playerModel.frame);
                    }
                    else if(scene <= 3){
                        FontRenderer.visibleCount = 0;
                        FontRenderer.cursorY = 0;
                        scene = 16;
                        SpaceMenuScreen.stage = 1;
                        Transition.target = 1;
                        Transition.begin();
                    }
                }
                break;
        }
    }

    /**
     * Advances one frame of game logic, and only scene 2 outside the level select does anything.
     * updateFlight runs first, so a switch into phase 6 already lets the attack animation advance
     * in the same call.
     */
    public final void step(int keyStates) {
        if(scene == 2) {

            if (this.phase == -1) { return; }

                this.updateFlight(keyStates);

            if ((this.phase == 6)) {
                // Adds frameDelta until the frame reaches targetValue, and the last step can
                // overshoot by less than frameDelta. Example: frame 9990, target 10000 and
                // frameDelta 50 give 10040; after that the check fails and the same pose is
                // applied each step.
                if (playerModel.frame < targetValue) playerModel.frame += frameDelta;
                playerModel.node.animate(playerModel.frame);
            }
        }
    }

    /**
     * Renders the 3D part of the current scene into graphics through graphics3D.
     */
    public final void paint() {
        try {
            // bindTarget must be matched by releaseTarget, and the finally block releases the
            // target even when rendering throws. An exception is only printed, so the frame still
            // finishes.
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);

            switch (this.scene){
                case 0:
                    // Scene 0 poses the player with animateWrapped(0) but renders only the intro
                    // model.
                    playerModel.animateWrapped(0);
                    introModel.render();
                    break;

                case 1:
                    introModel.render();
                    // Scene 1 renders the intro model plus only the weapon that weaponIsSword
                    // picks.
                    if(this.weaponIsSword){
                        swordModel.render();
                    } else {
                        gunModel.render();
                    }
                    break;

                case 2:
                    // While the level select is up in scene 2, nothing 3D is drawn. During the
                    // flight the spaceship and the player, with any attached weapon copy, are
                    // rendered.
                    if(this.phase == -1) break;
                    spaceshipModel.render();
                    playerModel.render();
                    break;
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            graphics3D.releaseTarget();

        }
    }

    /**
     * Draws the 2D overlay: the level-select strip or the bottom bar,
     * then the scene's text and wireframes.
     */
    public final void update() {
        // Level select: grid lines above the bottom strip
        if(this.phase == -1){
            // Draws 11 grid lines spaced screenHeight/64 apart, each drawn twice one pixel apart
            // to make a 2-pixel stroke. Example: screenHeight 320 gives a spacing of 5 and lines
            // from y=270 to y=320.
            graphics.setColor(0x5500);
            for (int grid_i = 0; grid_i < 11; grid_i++) {
                graphics.drawLine(0, this.screenHeight - 50 + (grid_i * (screenHeight >> 6)), this.screenWidth, this.screenHeight - 50 + (grid_i * (screenHeight >> 6)));
                graphics.drawLine(0, this.screenHeight - 50 + (grid_i * (screenHeight >> 6)) + 1, this.screenWidth, this.screenHeight - 50 + (grid_i * (screenHeight >> 6)) + 1);
            }
            // The title is drawn before the strip and the arrows, so they sit on top of the
            // scrolling title.
            this.drawLevelSelect();
            graphics.drawImage(stripImage, 0, this.screenHeight - 64, 0);
            // Down arrow
            graphics.drawImage(downImage, this.screenWidth - 25, this.screenHeight - 44, 0);
            // Up arrow
            graphics.drawImage(upImage, 20, this.screenHeight - 44, 0);
        } else {
            // Outside the level select, only the strip's last 18 rows (46 to 63) are drawn, along
            // the bottom edge.
            graphics.drawRegion(stripImage, 0, 46,
                    stripImage.getWidth(), 18, 0, 0, this.screenHeight - 18, 0);
            font.drawLine(24, 10, this.screenHeight - 18);
        }
        switch (scene) {
            case 0:
                // The background wireframe is projected with the player model's transform, so the
                // 10-degree turn applied to the player after each outline makes the wireframe spin
                // from frame to frame.
                drawOutline((Mesh) ((Group) backgroundModel.node).getChild(0), this.playerModel,0);
                playerModel.postRotate(10.0f, 0.0f, 1.0f, 0.0f );
                playerModel.frame = 1001;
                playerModel.node.animate(playerModel.frame);
                font.drawLine(24, 10, this.screenHeight - 18);
                // The text box appears only while no title scroll is requested. It is a white
                // frame cursorY+15 high with a band of fontAlphaImage inside it, and the paged
                // text is drawn on top.
                if (this.navDownHeld == false && this.navUpHeld == false)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);
                    graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0, this.screenWidth - 4, FontRenderer.cursorY+13, 0, 2, 3, 0);
                    font.drawPaged(63, 4, 2);
                }
                break;
            case 1:
                if(this.weaponIsSword){
                    // Centers the weapon name: half the screen width minus half the text width.
                    // Example: width 240 and text 80 wide start at x=120-40=80, and y is
                    // screenHeight/32.
                    font.drawLine(50, (this.screenWidth >> 1) - (font.measureWidth(50) >> 1), this.screenHeight >> 5);
                    // Each update turns the standalone model 10 degrees about a diagonal axis,
                    // (1,0,1) here and (1,1,0) for the gun, and then outlines it with its own
                    // transform, so the wireframe follows the turn.
                    swordModel.postRotate(10.0f, 1.0f, 0.0f, 1.0f );
                    drawOutline((Mesh) swordModel.node, this.swordModel,1);


                    if ((this.navDownHeld == false) && (this.navUpHeld == false)) {
                        graphics.setColor(0xFFFFFF);
                        // The same box as in the other scenes, but placed lower at screenHeight/8
                        // and 10 pixels shorter.
                        graphics.drawRect(0, this.screenHeight >> 3, this.screenWidth - 1, FontRenderer.cursorY + 5);
                        graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,  this.screenWidth - 4, FontRenderer.cursorY+3, 0, 2, (this.screenHeight >> 3) + 1, 0);
                        font.drawPaged(64, 2, this.screenHeight >> 3);
                    }
                }
                else {
                    font.drawLine(51, (this.screenWidth >> 1) - (font.measureWidth(51) >> 1), this.screenHeight >> 5);
                    gunModel.postRotate(10.0f, 1.0f, 1.0f, 0.0f );
                    drawOutline((Mesh) gunModel.node, this.gunModel, 2);


                    if ((this.navDownHeld == false) && (this.navUpHeld == false)) {
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(0, this.screenHeight >> 3, this.screenWidth - 1, FontRenderer.cursorY + 5);
                        graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,  this.screenWidth - 4, FontRenderer.cursorY+3, 0, 2, (this.screenHeight >> 3) + 1, 0);
                        font.drawPaged(65, 2, this.screenHeight >> 3);
                    }
                }

                // Two markers are cut from the same 7x12 corner of the up-arrow image and drawn
                // with transforms 7 and 4, one on each side of center. Example: width 240 puts
                // them at x=135 and x=93.
                graphics.drawRegion(GameScreen.upImage, 0, 0, 7, 12, 7, (screenWidth >> 1) + (screenWidth >> 4), screenHeight - 14, 0);
                graphics.drawRegion(GameScreen.upImage, 0, 0, 7, 12, 4, (screenWidth >> 1) - (screenWidth >> 4) - 12, screenHeight - 14, 0);
                font.drawLine(24, 10, this.screenHeight - 18);
                break;
            case 2:
                // Scene 2 on the level select shows two bottom labels and, when not scrolling, its
                // text box.
                if (this.phase == -1)
                {
                    font.drawLine(23, this.screenWidth - 45, this.screenHeight - 18);
                    font.drawLine(24, 10, this.screenHeight - 18);
                    if ((this.navDownHeld == false) && (this.navUpHeld == false))
                    {
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);
                        graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,  this.screenWidth - 4, FontRenderer.cursorY+13, 0, 2, 3, 0);
                        font.drawPaged(61, 2, 2);
                    }
                    break;
                }
                else if (this.phase == 6)
                {
                        // Right-aligns the label 7 pixels from the right edge, using its measured
                        // width.
                        font.drawLine(28, this.screenWidth - (font.measureWidth(28) )- 7, this.screenHeight - 18);
                    if (this.bonusActive)
                    {
                        // bonusTime grows by frameDelta on each update while it is under 20000, so
                        // with frameDelta 50 the message lasts about 400 updates. The first update
                        // at or past the limit clears both the flag and the counter, ready for the
                        // next showing.
                        if (bonusTime < 20000)
                        {
                            bonusTime += this.frameDelta;
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);
                            graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0, this.screenWidth - 4, FontRenderer.cursorY+13, 0, 2, 3, 0);
                            font.drawPaged(66, 2, 2);
                            break;
                        }
                        else if(bonusTime >= 20000){
                            bonusActive = false;
                            bonusTime = 0;
                        }
                    }
                }
                break;
            // Scene 3 shows its text box until confirm sets gameOver. From then on, drawPulseBar
            // paints over the whole screen on each update.
            case 3:
                font.drawLine(23, this.screenWidth - 45, this.screenHeight - 18);
                font.drawLine(24, 10, this.screenHeight - 18);
                if (this.navDownHeld == false && this.navUpHeld == false)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(0, 2, this.screenWidth - 1, FontRenderer.cursorY + 15);
                    graphics.drawRegion(SpaceMenuScreen.fontAlphaImage, 0, 0,  this.screenWidth - 4, FontRenderer.cursorY+13, 0, 2, 3, 0);
                    font.drawPaged(62, 2, 2);
                }

                if(this.gameOver) drawPulseBar();
                break;
        }
    }

    /**
     * Resets the camera to the identity pose with the constructor's projection.
     */
    public final void start() {
        cameraRig.setIdentity();
        cameraRig.setProjection(45.0f, 0.1f, 1000.0f);
    }

    /**
     *
     * Draws a wireframe of the mesh: projects each vertex from model space
     * to 2D screen coordinates through the camera, centered on half-width/
     * half-height, then draws the three edges of every listed triangle.
     *
     * projectedVerts: projected x,y,z,w (4 floats per vertex).
     * screenPoints: 2 ints per vertex (stores screen x, screen y).
     *
     * @param mesh mesh to project vertices from
     * @param model world position/orientation of the mesh
     * @param modelIndex 0 = background wireframe, 1 = sword, 2 = gun
     */
    private void drawOutline(Mesh mesh, NodeTransform model, int modelIndex) {

        float[] scaleBias = new float[4];
        Transform projection;
        Transform modelTransform;
        // Half the screen size. The integer division happens before the float conversion, so an
        // odd width drops its half pixel (241 gives 120).
        float WCenter = ModelCache.screenWidth / 2;
        float HCenter = ModelCache.screenHeight / 2;

        projection = new Transform();
        modelTransform = new Transform();


        Transform cameraTransform = new Transform();

        // getPositions fills scaleBias with the array's scale in slot 0 and its bias in slots 1 to
        // 3; both are folded into the matrix below.
        VertexArray positions = mesh.getVertexBuffer().getPositions(scaleBias);
        model.writeTo(modelTransform);
        cameraRig.writeTo(cameraTransform);

        // A copy of the camera's world transform, which is inverted below to become the view
        // transform.
        Transform viewTransform = new Transform(cameraTransform);

        // Vertex count for each modelIndex. Each entry must equal that mesh's vertex count,
        // because transform writes four floats for every vertex into projectedVerts and the divide
        // loop reads exactly this many.
        int[] vertexCounts = new int[]{467, 144, 108};
        // Both buffers are allocated again on every call, sized for the chosen model.
        screenPoints = new int[vertexCounts[modelIndex] * 2];
        projectedVerts = new float[vertexCounts[modelIndex] * 4];
        mesh.getIndexBuffer(0);
        int[] indexCounts = new int[]{1710, 294, 180};
        // Triangle vertex indices for each model
        int[][] triangleIndices = new int[][]{
                {16, 15, 14, 14, 15, 13, 14, 13, 19, 19, 13, 17, 19, 17, 18, 18, 17, 31, 18, 31, 27, 27, 31, 36,
                27, 36, 25, 25, 36, 39, 25, 39, 41, 41, 39, 10, 41, 10, 11, 11, 10, 1, 11, 1, 0, 0, 1, 2, 156, 157, 155,
                155, 157, 177, 155, 177, 143, 143, 177, 196, 143, 196, 142, 238, 237, 239, 239, 237, 236, 239, 236, 269,
                269, 236, 235, 269, 235, 268, 268, 235, 242, 268, 242, 293, 293, 242, 241, 354, 353, 352, 352, 353, 351,
                352, 351, 367, 367, 351, 368, 367, 368, 373, 373, 368, 372, 373, 372, 378, 378, 372, 375, 378, 375, 344,
                344, 375, 343, 344, 343, 342, 342, 343, 341, 342, 341, 347, 381, 380, 362, 362, 380, 361, 362, 361, 360,
                360, 361, 359, 360, 359, 366, 366, 359, 365, 366, 365, 370, 370, 365, 357, 370, 357, 358, 358, 357, 356,
                358, 356, 382, 382, 356, 353, 382, 353, 383, 383, 353, 384, 383, 384, 370, 236, 237, 235, 235, 237, 249,
                235, 249, 242, 242, 249, 243, 242, 243, 244, 244, 243, 245, 244, 245, 250, 250, 245, 251, 373, 378, 376,
                376, 378, 344, 376, 344, 350, 350, 344, 342, 350, 342, 346, 346, 342, 345, 362, 360, 371, 371, 360, 366,
                370, 358, 383, 383, 358, 382, 278, 276, 277, 277, 276, 291, 277, 291, 197, 197, 291, 310, 197, 310, 177,
                177, 310, 196, 155, 143, 176, 176, 143, 158, 298, 263, 279, 279, 263, 262, 279, 262, 267, 267, 262, 266,
                267, 266, 309, 239, 269, 292, 292, 269, 268, 292, 268, 293, 266, 262, 134, 134, 262, 263, 134, 263, 137,
                15, 29, 13, 13, 29, 30, 13, 30, 31, 31, 30, 35, 31, 35, 36, 36, 35, 37, 36, 37, 39, 39, 37, 10, 29, 34,
                30, 30, 34, 35, 137, 135, 134, 134, 135, 136, 134, 136, 142, 142, 136, 143, 2, 1, 3, 3, 1, 4, 3, 4, 5,
                5, 4, 6, 5, 6, 12, 12, 6, 38, 143, 136, 158, 158, 136, 135, 158, 135, 182, 12, 8, 5, 5, 8, 7, 5, 7, 9,
                1, 10, 4, 4, 10, 37, 4, 37, 6, 6, 37, 40, 6, 40, 38, 38, 40, 34, 310, 291, 309, 309, 291, 267, 34, 40,
                35, 35, 40, 37, 291, 276, 267, 267, 276, 290, 267, 290, 279, 353, 356, 351, 351, 356, 355, 351, 355,
                369, 369, 355, 357, 369, 357, 365, 277, 197, 198, 198, 197, 157, 351, 369, 368, 368, 369, 372, 237, 248,
                249, 249, 248, 247, 249, 247, 243, 243, 247, 246, 243, 246, 245, 245, 246, 233, 245, 233, 251, 251, 233,
                284, 380, 364, 361, 361, 364, 363, 361, 363, 359, 359, 363, 365, 248, 253, 247, 247, 253, 252, 247, 252,
                246, 246, 252, 231, 246, 231, 233, 233, 231, 232, 233, 232, 234, 234, 232, 302, 234, 302, 285, 285, 302,
                288, 285, 288, 170, 170, 288, 183, 170, 183, 174, 174, 183, 175, 174, 175, 173, 173, 175, 186, 173, 186,
                101, 101, 186, 172, 101, 172, 99, 99, 172, 165, 99, 165, 120, 120, 165, 123, 120, 123, 121, 364, 379,
                363, 363, 379, 377, 363, 377, 374, 374, 377, 375, 374, 375, 372, 253, 254, 252, 252, 254, 283, 252, 283,
                231, 231, 283, 287, 231, 287, 232, 232, 287, 301, 232, 301, 302, 302, 301, 289, 302, 289, 288, 288, 289,
                183, 234, 285, 233, 233, 285, 284, 372, 369, 374, 374, 369, 365, 374, 365, 363, 41, 26, 25, 25, 26, 22,
                25, 22, 21, 21, 22, 23, 21, 23, 28, 28, 23, 33, 43, 24, 42, 42, 24, 22, 42, 22, 26, 22, 24, 23, 23, 24,
                33, 25, 21, 27, 27, 21, 28, 27, 28, 32, 330, 326, 328, 328, 326, 315, 328, 315, 329, 329, 315, 314, 329,
                314, 334, 334, 314, 335, 106, 107, 104, 104, 107, 105, 104, 105, 103, 103, 105, 145, 103, 145, 144, 144,
                145, 179, 144, 179, 178, 325, 324, 323, 323, 324, 318, 323, 318, 322, 322, 318, 321, 322, 321, 315, 315,
                321, 317, 315, 317, 327, 321, 318, 317, 317, 318, 319, 105, 107, 145, 145, 107, 179, 314, 315, 316, 316,
                315, 327, 319, 318, 320, 320, 318, 333, 27, 32, 18, 18, 32, 20, 18, 20, 19, 19, 20, 44, 19, 44, 14, 14,
                44, 45, 14, 45, 46, 46, 45, 32, 324, 331, 318, 318, 331, 332, 318, 332, 333, 32, 45, 20, 20, 45, 44,
                337, 332, 336, 336, 332, 331, 171, 96, 98, 98, 96, 97, 98, 97, 124, 124, 97, 230, 124, 230, 283, 283,
                230, 287, 171, 98, 185, 185, 98, 172, 185, 172, 186, 97, 96, 230, 230, 96, 286, 230, 286, 299, 283, 254,
                124, 124, 254, 122, 124, 122, 123, 172, 98, 165, 165, 98, 124, 165, 124, 123, 185, 186, 187, 187, 186,
                175, 187, 175, 184, 184, 175, 183, 184, 183, 289, 230, 299, 287, 287, 299, 301, 184, 289, 300, 300, 289,
                301, 300, 301, 299, 147, 148, 149, 149, 148, 52, 149, 52, 51, 51, 52, 49, 51, 49, 50, 50, 49, 48, 50,
                48, 58, 58, 48, 59, 58, 59, 57, 57, 59, 76, 57, 76, 75, 75, 76, 67, 75, 67, 73, 73, 67, 69, 73, 69, 70,
                70, 69, 71, 70, 71, 72, 147, 149, 311, 311, 149, 312, 67, 68, 69, 69, 68, 71, 148, 272, 52, 52, 272,
                271, 52, 271, 203, 203, 271, 210, 203, 210, 202, 202, 210, 201, 202, 201, 200, 200, 201, 199, 200, 199,
                204, 204, 199, 63, 204, 63, 78, 78, 63, 77, 78, 77, 91, 91, 77, 53, 91, 53, 204, 204, 53, 200, 272, 294,
                271, 271, 294, 210, 50, 58, 51, 51, 58, 149, 294, 208, 210, 210, 208, 209, 210, 209, 201, 201, 209, 211,
                201, 211, 207, 207, 211, 205, 207, 205, 206, 206, 205, 61, 206, 61, 60, 60, 61, 56, 202, 200, 203, 203,
                200, 52, 75, 313, 57, 57, 313, 195, 57, 195, 58, 58, 195, 149, 200, 53, 52, 52, 53, 49, 149, 195, 312,
                312, 195, 313, 53, 77, 49, 49, 77, 47, 49, 47, 48, 48, 47, 55, 48, 55, 62, 62, 55, 54, 62, 54, 191, 191,
                54, 66, 191, 66, 151, 151, 66, 65, 151, 65, 152, 152, 65, 273, 152, 273, 150, 150, 273, 307, 150, 307,
                308, 308, 307, 228, 201, 207, 199, 199, 207, 212, 199, 212, 63, 63, 212, 90, 63, 90, 64, 77, 63, 47, 47,
                63, 64, 47, 64, 55, 66, 54, 65, 65, 54, 61, 65, 61, 205, 55, 56, 54, 54, 56, 61, 48, 62, 59, 59, 62,
                190, 59, 190, 76, 76, 190, 67, 152, 150, 151, 151, 150, 194, 151, 194, 192, 192, 194, 95, 62, 191, 190,
                190, 191, 151, 190, 151, 192, 150, 193, 194, 194, 193, 94, 194, 94, 95, 95, 94, 93, 94, 92, 93, 93, 92,
                228, 93, 228, 229, 229, 228, 307, 229, 307, 305, 305, 307, 273, 305, 273, 303, 303, 273, 304, 303, 304,
                211, 211, 304, 205, 305, 303, 213, 213, 303, 222, 213, 222, 221, 221, 222, 208, 211, 209, 303, 303, 209,
                222, 221, 220, 213, 213, 220, 214, 213, 214, 215, 215, 214, 216, 121, 115, 120, 120, 115, 114, 120, 114,
                99, 99, 114, 100, 99, 100, 101, 101, 100, 102, 101, 102, 173, 173, 102, 169, 173, 169, 174, 174, 169,
                170, 121, 116, 115, 115, 116, 117, 115, 117, 112, 112, 117, 109, 112, 109, 108, 108, 109, 110, 108, 110,
                146, 102, 100, 169, 169, 100, 168, 169, 168, 170, 115, 112, 114, 114, 112, 113, 114, 113, 100, 100, 113,
                119, 100, 119, 168, 110, 109, 178, 178, 109, 144, 146, 125, 108, 108, 125, 118, 108, 118, 111, 111, 118,
                113, 111, 113, 112, 144, 109, 103, 103, 109, 117, 103, 117, 104, 104, 117, 116, 159, 160, 127, 127, 160,
                129, 127, 129, 128, 128, 129, 130, 128, 130, 140, 140, 130, 164, 140, 164, 138, 138, 164, 181, 138, 181,
                163, 159, 127, 280, 280, 127, 257, 280, 257, 260, 260, 257, 258, 260, 258, 259, 259, 258, 275, 259, 275,
                274, 181, 164, 180, 180, 164, 154, 280, 260, 282, 282, 260, 261, 282, 261, 281, 281, 261, 188, 164, 130,
                154, 154, 130, 132, 154, 132, 153, 153, 132, 166, 153, 166, 167, 167, 166, 274, 260, 259, 261, 261, 259,
                166, 261, 166, 189, 189, 166, 133, 189, 133, 188, 188, 133, 161, 166, 132, 133, 133, 132, 131, 133, 131,
                162, 162, 131, 160, 132, 130, 131, 131, 130, 129, 131, 129, 160, 216, 217, 218, 218, 217, 219, 218, 219,
                220, 220, 219, 217, 220, 217, 214, 214, 217, 216, 84, 79, 81, 81, 79, 80, 81, 80, 82, 82, 80, 224, 82,
                224, 83, 83, 224, 225, 84, 81, 83, 83, 81, 82, 80, 223, 224, 224, 223, 225, 339, 341, 340, 340, 341,
                343, 340, 343, 348, 348, 343, 375, 348, 375, 377, 339, 340, 338, 338, 340, 349, 377, 379, 348, 348, 379,
                349, 348, 349, 340, 127, 128, 126, 126, 128, 140, 126, 140, 141, 141, 140, 139, 141, 139, 265, 265, 139,
                264, 265, 264, 296, 296, 264, 297, 296, 297, 295, 140, 138, 139, 139, 138, 163, 139, 163, 264, 264, 163,
                297, 141, 265, 126, 126, 265, 256, 126, 256, 127, 127, 256, 257, 295, 275, 296, 296, 275, 258, 296, 258,
                265, 265, 258, 256, 270, 241, 240, 240, 241, 242, 240, 242, 244, 270, 240, 255, 255, 240, 250, 223, 89,
                226, 226, 89, 88, 226, 88, 87, 87, 88, 86, 87, 86, 85, 85, 86, 79, 223, 226, 227, 227, 226, 87, 88, 89,
                86, 86, 89, 79, 73, 70, 74, 74, 70, 72, 74, 72, 73, 205, 304, 306, 306, 304, 273, 306, 273, 65, 9, 3, 5,
                17, 13, 31, 111, 112, 108, 118, 119, 113, 161, 133, 162, 192, 67, 190, 177, 157, 197, 244, 250, 240,
                285, 170, 284, 256, 258, 257, 188, 261, 189, 274, 166, 259, 306, 65, 205, 209, 208, 222, 91, 204, 78,
                315, 326, 322, 347, 345, 342, 355, 356, 357},
                {8, 9, 10, 10, 9, 11, 10, 11, 19, 19, 11, 18, 19, 18, 28, 28, 18, 29, 28, 29, 40, 40, 29, 41, 40, 41,
                47, 47, 41, 46, 47, 46, 35, 35, 46, 34, 35, 34, 22, 22, 34, 23, 22, 23, 15, 15, 23, 14, 15, 14, 13, 13,
                14, 12, 45, 44, 43, 43, 44, 42, 43, 42, 60, 60, 42, 61, 60, 61, 33, 33, 61, 32, 33, 32, 31, 31, 32, 30,
                73, 71, 72, 72, 71, 76, 136, 137, 138, 138, 137, 139, 89, 86, 85, 85, 86, 84, 91, 88, 87, 87, 88, 89,
                28, 50, 19, 19, 50, 49, 19, 49, 48, 76, 74, 75, 75, 74, 90, 21, 20, 7, 7, 20, 6, 7, 6, 5, 5, 6, 4, 5, 4,
                0, 0, 4, 1, 0, 1, 2, 2, 1, 3, 2, 3, 16, 16, 3, 17, 24, 25, 26, 26, 25, 27, 26, 27, 53, 53, 27, 52, 53,
                52, 36, 36, 52, 37, 36, 37, 38, 38, 37, 39, 101, 100, 99, 99, 100, 98, 99, 98, 102, 102, 98, 103, 132,
                133, 134, 134, 133, 135, 35, 22, 54, 54, 22, 48, 54, 48, 55, 143, 142, 141, 141, 142, 140, 115, 110,
                114, 114, 110, 112, 119, 118, 117, 117, 118, 116, 117, 116, 125, 125, 116, 124, 110, 111, 112, 112, 111,
                113, 34, 58, 23, 23, 58, 57, 23, 57, 56, 131, 130, 129, 129, 130, 128, 23, 56, 18, 18, 56, 62, 18, 62,
                29, 120, 121, 122, 122, 121, 123, 127, 126, 121, 121, 126, 123, 65, 66, 64, 64, 66, 70, 64, 70, 68, 68,
                70, 69, 68, 69, 67, 80, 79, 78, 78, 79, 77, 78, 77, 82, 82, 77, 83, 82, 83, 81, 22, 19, 48, 50, 51, 49,
                58, 59, 57, 56, 63, 62, 92, 93, 94, 95, 96, 97, 104, 105, 106, 107, 108, 109},
                {21, 10, 20, 20, 10, 9, 13, 2, 12, 12, 2, 3, 12, 3, 8, 8, 3, 4, 8, 4, 20, 20, 4, 6, 89, 85, 91, 91, 85,
                87, 91, 87, 82, 82, 87, 76, 82, 76, 75, 75, 76, 74, 24, 23, 22, 22, 23, 14, 74, 78, 77, 77, 78, 79, 77,
                79, 83, 83, 79, 84, 83, 84, 89, 25, 15, 18, 18, 15, 17, 18, 17, 19, 100, 101, 102, 102, 101, 103, 23,
                17, 14, 14, 17, 15, 14, 15, 16, 89, 88, 83, 83, 88, 90, 83, 90, 82, 82, 90, 91, 107, 106, 105, 105, 106,
                104, 85, 86, 87, 87, 86, 76, 74, 76, 81, 81, 76, 86, 28, 9, 26, 26, 9, 11, 70, 69, 71, 71, 69, 73, 32,
                30, 29, 29, 30, 31, 29, 31, 33, 9, 10, 11, 11, 10, 27, 7, 6, 5, 5, 6, 4, 5, 4, 0, 0, 4, 1, 0, 1, 2, 2,
                1, 3, 98, 63, 54, 54, 63, 52, 54, 52, 53, 53, 52, 65, 98, 54, 92, 92, 54, 93, 53, 55, 54, 54, 55, 97,
                54, 97, 93, 63, 64, 52, 52, 64, 67, 52, 67, 65, 65, 67, 69, 64, 68, 67, 67, 68, 72, 67, 72, 73, 59, 58,
                57, 57, 58, 56, 57, 56, 61, 61, 56, 99, 61, 99, 62, 59, 57, 66, 66, 57, 61, 66, 61, 60, 60, 61, 47, 60,
                47, 46, 46, 47, 48, 61, 62, 47, 47, 62, 50, 47, 50, 49, 49, 50, 51, 49, 51, 94, 47, 49, 48, 48, 49, 96,
                94, 95, 49, 49, 95, 96, 4, 3, 1, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 69, 67, 73, 78, 80, 79,
                82, 77, 83}
        };


        // Builds projection * inverse(camera) * model * translate(bias) * scale. Each stored
        // position v therefore becomes the projection of scale*v + bias, which is how M3G decodes
        // scaled and biased vertex arrays.
        viewTransform.invert();
        viewTransform.postMultiply(modelTransform);
        CameraRig.camera.getProjection(projection);
        projection.postMultiply(viewTransform);
        projection.postTranslate(scaleBias[1], scaleBias[2], scaleBias[3]);
        projection.postScale(scaleBias[0], scaleBias[0], scaleBias[0]);
        // With true, transform writes x, y, z and w for each vertex, and the divide below needs w.
        projection.transform(positions, projectedVerts, true);

        // Perspective divide, then mapping to the viewport. Example on a 240x320 screen: ndcX 0.5
        // gives 0.5*120+120=180, and ndcY 0.5 gives -0.5*160+160=80. The y value is negated
        // because screen y grows downward.
        for(int vertex = 0; vertex < vertexCounts[modelIndex]; ++vertex) {
            float invW = 1.0F / projectedVerts[vertex * 4 + 3];
            float ndcX = projectedVerts[vertex * 4] * invW;
            float ndcY = projectedVerts[vertex * 4 + 1] * invW;
            screenPoints[vertex * 2] = (int)(ndcX * WCenter + WCenter);
            screenPoints[vertex * 2 + 1] = (int)(-ndcY * HCenter + HCenter);
        }
        graphics.setColor(0xFFFF00);
        graphics.setStrokeStyle(0);
        // The loop stops two short of the list length so that n, n+1 and n+2 stay in range.
        // Example: a list of 6 entries gives z=4, so n takes 0 and 3, two triangles. Every index
        // must be below the model's vertex count.
        int z = triangleIndices[modelIndex].length - 2;

        for (int n = 0; n < z; n += 3) {
            graphics.setColor(0x00FF00);
            int x0 = screenPoints[triangleIndices[modelIndex][n] * 2];
            int y0 = screenPoints[triangleIndices[modelIndex][n] * 2 + 1];
            int x1 = screenPoints[triangleIndices[modelIndex][n + 1] * 2];
            int y1 = screenPoints[triangleIndices[modelIndex][n + 1] * 2 + 1];
            int x2 = screenPoints[triangleIndices[modelIndex][n + 2] * 2];
            int y2 = screenPoints[triangleIndices[modelIndex][n + 2] * 2 + 1];

            // Each triangle is drawn as its three edges, with every x moved right by half the
            // screen width.
            graphics.drawLine(x0 + (this.screenWidth >> 1), y0, x1 + (this.screenWidth >> 1), y1);
            graphics.drawLine(x1 + (this.screenWidth >> 1), y1, x2 + (this.screenWidth >> 1), y2);
            graphics.drawLine(x2 + (this.screenWidth >> 1), y2, x0 + (this.screenWidth >> 1), y0);

        }
    }

    /**
     * Paints the loading screen over everything: a centered label, five outlined bars, and one
     * filled bar that moves one slot per call. Progress grows by 2 with each move, and at 100
     * Transition starts toward target 3.
     */
    private void drawPulseBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        font.drawLine(55, (screenWidth >> 1) - (font.measureWidth(55) >> 1), (screenHeight >> 1) +  (screenHeight >> 4));
        graphics.setColor(0x009900);
        // The bars start at a quarter of the width and are screenWidth/8 apart. Example: width 240
        // gives x=60, 90, 120, 150 and 180.
        for(int p = 0; p < 5; p++){
            graphics.drawRect( (screenWidth >> 2) + (p * (screenWidth >> 3)), (screenHeight >> 1) - 20 , 3, 30);
        }
        graphics.setColor(0xFFFF00);
        graphics.fillRect( (screenWidth >> 2) + (pulseBarCount * (screenWidth >> 3)) + 1, (screenHeight >> 1) - 19, 2, 29);
        // pulseBarCount runs from 0 to 4, and the call that wraps it adds no progress, so five
        // calls add 8. Starting from 0, progress reaches 100 on the 62nd call.
        if(pulseBarCount >= 4){
            pulseBarCount = 0;
        } else {
            pulseBarCount++;
            loadProgress += 2;
        }
        if((loadProgress) >= 100){
            Transition.target = 3;
            Transition.begin();
            // Progress goes back to 0 so a later loading run starts over, while pulseBarCount
            // keeps its value.
            loadProgress = 0;
        }
    }

    /**
     * Slot of the filled bar in drawPulseBar, from 0 to 4.
     */
    int pulseBarCount = 0;
    /**
     * Loading progress in steps of 2; drawPulseBar starts the transition at 100 and then sets it
     * back to 0.
     */
    int loadProgress = 0;

    /**
     * Moves the camera through the landing phases (0, 1, 3, 5) and
     * steers it in phase 6. Called from step while in scene 2.
     * @param keyStates pressed-key bitmask
     *
     */
    private void updateFlight(int keyStates) {

        switch (this.phase)
        {

            // Phase 0 runs once. It clears both transforms, puts the player at (50, 3, 10) with
            // the box above it, and starts the approach with the camera 8 along X, 3 up and 30
            // along Z from the player, looking at (posX, 0, posZ).
            case 0:
                this.targetBoxModel.resetIdentity();
                this.playerModel.resetIdentity();
                this.playerModel.setTranslation(50.0F, 3.0F, 10.0F);
                this.targetBoxModel.setTranslation(playerModel.getX(), 4.0F, playerModel.getZ());
                this.spreadX = this.distance * this.targetBoxModel.getElement(2);
                this.phase = 1;
                this.distance = 7.0f;
                this.spreadZ = 30.0f;
                this.spreadX = 8.0f;
                this.lift = 5.0f;
                this.posX = playerModel.getX();
                this.posZ = playerModel.getZ();
                cameraRig.setTranslation( this.posX + 8.0f, this.playerModel.getY() + 3.0f, this.posZ + this.spreadZ);
                cameraRig.lookAt(this.posX, 0.0f, this.posZ);
                break;
            // Phase 1 glides the camera in: spreadZ falls by frameDelta*0.02 each step while the
            // player moves forward. The test runs before the decrement, so with frameDelta 50
            // spreadZ goes 30, 29 and so on. The step that finds it at -7 sets phase 3 and still
            // moves once more.
            case 1:
                if(this.spreadZ < -6.0f)
                {
                    this.phase = 3;
                    this.posX = playerModel.getX();
                    this.posZ = playerModel.getZ();
                }
                this.posX = playerModel.getX();
                this.posZ = playerModel.getZ();
                this.spreadZ -= this.frameDelta * 0.02f;
                this.spreadX -= this.frameDelta * 0.0001f;
                this.lift -= this.frameDelta * 0.001f;
                playerModel.moveForward(this.frameDelta * 0.005f);
                cameraRig.setTranslation( this.posX + this.spreadX, this.playerModel.getY() + 5.0f, this.posZ + this.spreadZ );
                cameraRig.lookAt(this.posX, 0.0f, this.posZ);
                break;
            // Phase 2 counts down by 0.2 per step while holding the camera offset, and moves to
            // phase 3 once the countdown is negative.
            case 2:
                if (this.countdown < 0.0f)
                {
                    this.phase = 3;
                }
                this.countdown -= 0.2f;
                cameraRig.setTranslation( this.posX + this.spreadX, this.playerModel.getY() + 5.0f, this.posZ + this.spreadZ );
                break;
            // Phase 3 runs once. The offsets are taken from the box before it is reset; then the
            // box is placed at the player and turned 135 degrees about Y, and lift is loaded with
            // 375 to serve as phase 5's countdown.
            case 3:
                posX = playerModel.getX();
                posZ = playerModel.getZ();
                this.spreadX = this.distance * this.targetBoxModel.getElement(2);
                this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
                this.lift = 375.0f;
                this.distance = 7.0f;
                this.targetBoxModel.resetIdentity();
                this.targetBoxModel.setTranslation(playerModel.getX(), 0, playerModel.getZ());
                this.targetBoxModel.postRotate(135.0f, 0.0f, 1.0f, 0.0f);
                cameraRig.setTranslation( posX + this.spreadX, playerModel.getY() + 1.0f, posZ + this.spreadZ  );
                cameraRig.lookAt(posX, 3.0f, posZ);
                this.phase = 5;
                break;
            // Phase 5 orbits the camera. The box turns 3 degrees each step, and the offsets follow
            // its orientation from before that turn. Lift drops by 3 each step from 375 and is
            // tested before the drop, so the 127th step sees -3, enters phase 6 and leaves lift at
            // 4-3=1, about 381 degrees of turning.
            case 5:
                if(this.lift < 0.0f){
                    this.phase = 6;
                    this.lift = 4.0f;
                }
                this.lift -= 3.0f;
                this.spreadX = this.distance * this.targetBoxModel.getElement(2);
                this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
                this.targetBoxModel.setTranslation(this.playerModel.getX(), 0, this.playerModel.getZ());
                this.targetBoxModel.postRotate(3.0f, 0.0f, 1.0f, 0.0f);
                this.cameraRig.setTranslation(this.posX + this.spreadX, this.playerModel.getY() + 1.0f, this.posZ + this.spreadZ);
                this.cameraRig.lookAt(this.posX, 3.0f, this.posZ);
                break;

            // Phase 6 hands control to steerTarget and keeps the camera at the steered offset,
            // lift above the player, looking at height 3 over the player's X and Z.
            case 6:
                this.steerTarget(keyStates);
                this.cameraRig.setTranslation(this.posX + this.spreadX, this.playerModel.getY() + this.lift,this.posZ + this.spreadZ);
                this.cameraRig.lookAt(this.posX, 3.0f, this.posZ);
                break;
        }


    }

    /**
     * Sets the start frame and end frame of an attack animation; step
     * advances the player model through it.
     * @param segment 0->2 = sword attacks, 3 = gun
     */
    private void setSegment(int segment) {
        // Frame ranges per segment: 8601-10000, 10001-11000 and 14501-15300 for the sword, and
        // 5201-6700 for the gun. Any other value leaves frame and targetValue unchanged.
        switch (segment) {
            case 0:
                this.playerModel.frame = 8601;
                this.targetValue = 10000;
                break;
            case 1:
                this.playerModel.frame = 10001;
                this.targetValue = 11000;
                break;
            case 2:
                this.playerModel.frame = 14501;
                this.targetValue = 15300;
                break;
            case 3:
                this.playerModel.frame = 5201;
                this.targetValue = 6700;
        }

    }

    /**
     * Steers the target box during flight: bits 0x200 and 0x400 rotate it,
     * bits 0x80 and 0x40 raise and lower the camera distance. The camera
     * offsets are recomputed from the box orientation after each change.
     * @param keyStates pressed-key bitmask
     */
    private void steerTarget(int keyStates) {
        // Only one turn direction applies per step, and bit 512 is checked first. The turn amount
        // is frameDelta*0.1, so frameDelta 50 gives 5.
        if((keyStates & 512) != 0) {
            this.targetBoxModel.rotateY(this.frameDelta * 0.1F);
            this.spreadX = this.distance * this.targetBoxModel.getElement(2);
            this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
        } else if((keyStates & 1024) != 0) {
            this.targetBoxModel.rotateYInverse(this.frameDelta * 0.1F);
            this.spreadX = this.distance * this.targetBoxModel.getElement(2);
            this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
        }

        // Distance changes by one unit per step. The checks use the value before the change, so 20
        // can still rise to 21 and 8 can still fall to 7, and no further. The offsets are
        // recomputed so the camera moves at once.
        if((keyStates & 128) != 0 && this.distance <= 20.0F) {
            ++this.distance;
            this.spreadX = this.distance * this.targetBoxModel.getElement(2);
            this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
        }

        if((keyStates & 64) != 0 && this.distance > 7.0F) {
            --this.distance;
            this.spreadX = this.distance * this.targetBoxModel.getElement(2);
            this.spreadZ = this.distance * this.targetBoxModel.getElement(10);
        }

    }

    /**
     * Draws the current title and moves the scroll one step per call. Scroll requests come from
     * onKeyDown, and each scroll clears its own flag when its second state finishes.
     */
    private void drawLevelSelect() {
        switch (this.menuState){

            // State 0: the title rests 44 pixels above the bottom. An up request lifts it 2 pixels
            // per call, and at offset 20 the previous scene becomes current (0 wraps to 3) and
            // state 1 takes over, with the offset kept at 20.
            case 0:
                font.drawLine(fontBase + this.scene, (screenWidth >> 1) - (font.measureWidth(fontBase + this.scene) >> 1), this.screenHeight - 44 - this.menuOffset);
                if(this.navUpHeld) {
                    if (menuOffset <= 20){
                        menuOffset += 2;
                        if (menuOffset >= 20)
                        {
                            scene--;
                           if( this.scene < 0){ this.scene = 3;}
                            this.menuState = 1;
                            break;
                        }
                    } break;
                }
                break;

            // State 1: the new title is drawn at screenHeight-menuOffset, so it starts 20 pixels
            // above the bottom and rises 1 pixel per call until 30, then rests in state 0.
            // Example: screenHeight 320 moves it from y=300 to y=290.
            case 1:
                font.drawLine(this.fontBase + this.scene, (this.screenWidth >> 1) - (font.measureWidth(this.fontBase + this.scene) >> 1), this.screenHeight - this.menuOffset);
                if (this.navUpHeld)
                {
                    if (this.menuOffset <= 40)
                {
                    this.menuOffset += 1;
                    if (this.menuOffset >= 30)
                    {
                        this.menuOffset = 0;
                        this.menuState = 0;
                        this.navUpHeld = false;
                        break;
                    }
                }
                    break;
                }
                break;

            // State 2: a down request lowers the title 2 pixels per call from 44 pixels above the
            // bottom. At offset 20 the next scene becomes current (3 wraps to 0) and state 3
            // begins from offset 0.
            case 2:
                font.drawLine(fontBase + this.scene, (screenWidth >> 1) - (font.measureWidth(this.fontBase + this.scene) >> 1), this.screenHeight - 44 + this.menuOffset);
                if (this.navDownHeld)
                {
                    if (this.menuOffset <= 20)
                {
                    this.menuOffset += 2;
                    if (this.menuOffset >= 20) { this.menuOffset = 0; this.scene += 1;
                        if(scene > 3) scene = 0;
                        this.menuState = 3; break;
                    }
                }
                    break;
                }
                break;

            // State 3: the new title slides down from 64 pixels above the bottom to 44, its
            // resting place in state 2, and the flag is cleared. Example: screenHeight 320 moves
            // it from y=256 to y=276.
            case 3:
                font.drawLine(this.fontBase + this.scene, (this.screenWidth >> 1) - (font.measureWidth(this.fontBase + this.scene) >> 1), this.screenHeight - 64 +  this.menuOffset);
                if (this.navDownHeld)
                {
                    if (this.menuOffset <= 20)
                {
                    this.menuOffset += 2;
                    if (this.menuOffset >= 20)
                    {
                        this.menuOffset = 0;
                        this.menuState = 2;
                        this.navDownHeld = false;
                        break;
                    }
                }
                    break;
                }
                break;
        }
    }

}
