/*
 * Runs an intro sequence as a state machine on the state field. update() draws the 2D layer and
 * moves through timed pictures (-1, 0, 1, 2) into a loading screen (10), then a space scene with a
 * sound choice (3), text panels (4–6) and an office cinematic (7–9), and hands off through
 * Transition at state 15. step() moves the 3D objects each tick and, in states 7–9, calls
 * updateCinematic, which walks its own subState counter and itself sets state to 7, 8 and 9.
 * paint() renders the models chosen by state, and onKeyDown moves between states. The office
 * models and alphaImage exist only after start() has run while state is 10, which the loading bar
 * triggers halfway, so states 4–9 depend on that call.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class IntroScene extends Engine
{
    /**
     * Scene phase read by update, step, paint and onKeyDown: -1 to 2 are timed pictures, 10 is
     * loading, 3 to 9 the space and office scenes, 15 starts the hand-off, and 16 has no case in
     * update.
     */
    private int state;
    /**
     * Accumulated frameDelta since the current timed picture began; update adds to it every frame
     * and resets it at each timed switch.
     */
    private int stateTimer;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so the choice made in state 3 outlives this instance; start() clears it when it
     * restarts from the logo.
     */
    public static boolean soundOff;
    /**
     * Set only when music is started in state 3; not read in this class.
     */
    public static boolean musicWanted;
    private boolean active;
    private Image logoImage;
    private Image fortuneImage;
    private Image seasImage;
    private Image posterImage;
    private Image stripImage;
    private Image neetuImage;
    private Image professorImage;
    /**
     * Backdrop for the text panels of states 4–9; assigned only in start() during loading, so it
     * is null before the loading bar reaches half.
     */
    private Image alphaImage;
    private NodeTransform spaceshipModel;
    private NodeTransform neetuModel;
    private NodeTransform lightModel;
    /**
     * Set by updateCinematic at subState 0 and cleared at subState 10; only the -6 key checks it,
     * so -7 and -22 can still skip during the cinematic.
     */
    private boolean inputLocked;  //When true some buttons are disabled
    private int loadingSegment;
    /**
     * loadingSegment is the lit bar, 0 to 4; loadingProgress rises by 2 on each advance of it but
     * not on the wrap back to 0.
     */
    private int loadingProgress;
    /**
     * Step of updateCinematic; the order it takes is 0, 1, 2, 3, 20, 4, 5, 6, 7, 8, 9, 11, 10.
     */
    private int subState;
    /**
     * Scratch values shared by the constructor and respawnAsteroid; they hold only the last random
     * position.
     */
    public float spawnX;
    public float spawnY;
    public float spawnZ;
    /**
     * Only slots 0 to 19 are filled here, and step and paint loop over those 20; slots 20 to 29
     * stay null.
     */
    public final NodeTransform[] asteroids = new NodeTransform[30]; //Asteroids, Meteors To show this part is space. 
    Random random = new Random();
    public NodeTransform professorModel;
    public NodeTransform oneHandModel;
    private NodeTransform officeModel;
    private NodeTransform testBoxModel;
    /**
     * Camera offset from the tracked box, recomputed as speed times testBoxModel.getElement(2) and
     * getElement(10), so changing speed changes the distance; offsetY is a height added to the
     * box's Y.
     */
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public float speed;
    /**
     * Used differently per subState: some cases add or subtract frameDelta (scaled or not), others
     * a fixed 4 per call.
     */
    public float timer;
    /**
     * When true, step places the camera at the box plus the offsets each tick; when false, step
     * only turns the camera toward the box.
     */
    public boolean followCamera;
    /**
     * Box X and Z copied by step before updateCinematic runs, so a subState that moves the box
     * places the camera from the previous box position for that tick.
     */
    float cameraBaseX;
    float cameraBaseZ;
    /**
     * Counts space-scene paints only; the light is drawn on every 20th.
     */
    private int frameCount;
    /**
     * Picks the layout drawn in state 7: 0 draws one box, 2 draws two, 1 only clears visibleCount,
     * and other values draw nothing.
     */
    int dialogueStep;
    
    /**
     * Loads the models and pictures needed from the start and places 20 asteroids; the office
     * models are left for start() during loading.
     */
    public IntroScene()
    {
        subState=0;
        frameCount=0;
        screenWidth = ModelCache.screenWidth;
        screenHeight = ModelCache.screenHeight;
        stateTimer = 0;
        state = -1;  //started state with showing mobi3d Logo. 
        ModelCache.root = ResourceLoader.loadModel("/7s_Neetu.m3g");
        neetuModel = new NodeTransform(ModelCache.root);
        neetuModel.postRotate(150f, 0, 1, 0);
        neetuModel.setTranslation(9.8f, -2f, -30);
        neetuModel.node.animate(0);
        // Model 13 loaded here is the node each asteroid below is built from.
        ModelCache.loadModel(12, 13);
        ModelCache.sound = new Level();
        
        for (int i = 0; i < 20; i++)
        {
            asteroids[i] = new NodeTransform(ModelCache.findModel(13));
            asteroids[i].setScale(0.1f, 0.1f, 0.1f);
            // x and y are (-40 to 39)/7, about -5.71 to 5.57, and z is (-40 to -21)/3, about
            // -13.33 to -7, all inside the respawn bounds checked in step.
            spawnX = (-40 + random.nextInt(80)) / 7f;
            spawnY = (-40 + random.nextInt(80)) / 7f;
            spawnZ = (-40 + random.nextInt(20)) / 3f;
            asteroids[i].setTranslation(spawnX, spawnY, spawnZ);
        }

        try
        {
            // On 176×208 the pictures are used as they are; other screens get full-screen scaled
            // copies, with the strip kept 64 tall because update reads its rows 46 to 63.
            if (screenWidth == 176 && screenHeight == 208)
            {
                fortuneImage = Image.createImage("/7s_Fortune.png");
                seasImage = Image.createImage("/7s_Seas.png");
                stripImage = Image.createImage("/7s_Strip.png");
            }
            else
            {
                //Resize Image for other Resolutions
                fortuneImage = ModelCache.resizeImage(Image.createImage("/7s_Fortune.png"), screenWidth, screenHeight);
                seasImage = ModelCache.resizeImage(Image.createImage("/7s_Seas.png"), screenWidth, screenHeight);
                stripImage = ModelCache.resizeImage(Image.createImage("/7s_Strip.png"), screenWidth, 64);//Fixed Height for Strip is 64.
            }
            if (screenWidth >= 240 && screenHeight >= 320)
            {
                posterImage = Image.createImage("/7s_Poster.png");
            }
            else posterImage = ModelCache.shrinkImage(Image.createImage("/7s_Poster.png"), screenWidth, screenHeight); //posterImage is 240X320
            logoImage = Image.createImage("/7s_Mobi3D.png");
        }
        catch (Exception e)
        {
            // Failures are only printed and construction goes on; any image not yet assigned stays
            // null.
            System.out.println("Error:" + e);
        }
        spaceshipModel = new NodeTransform(ResourceLoader.loadModel("/7s_Spaceship.m3g"));
        lightModel = new NodeTransform(ResourceLoader.loadModel("/7s_Light.m3g"));
        now = System.currentTimeMillis();
    }

    /**
     * Maps keys to state changes: -22 and -7 confirm in state 3 or skip to 15 from 4–8, -6 steps
     * through 4–8 or leaves 9, -1/50 and -2/56 pick sound on or off in state 3, and -5 and 53 do
     * nothing.
     */
    public final void onKeyDown(int keyDown)
    {
        if (!active) //active is false during the logo, splash pictures and poster (state < 3): keys do nothing then.
        {
            return;
        }
        switch (keyDown)
        {
            case -22:
            case -7:
                switch (state)
                {
                    case 3:
                        // With sound on, confirming starts the music through Level and records
                        // musicWanted; a later skip or exit toggles it again.
                        if (!soundOff)
                        {
                            if (ModelCache.sound == null)
                            {
                                ModelCache.sound = new Level();
                            }
                            Level.musicPlaying = true;
                            ModelCache.sound.toggleMusic();
                            musicWanted = true;
                        }
                        state = 4;
                        stateTimer = 0;
                        FontRenderer.visibleCount = 0;
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Skipping clears the text counters and restores the 60-degree projection
                        // with far plane 1220 that updateCinematic narrows to 40 degrees and 100.
                        FontRenderer.cursorY = 0;
                        FontRenderer.visibleCount = 0;
                        cameraRig.setProjection(60f, 0.1f, 1220f);
                        cameraRig.setIdentity();
                        cameraRig.apply();
                        if (!soundOff)
                        {
                            ModelCache.sound.toggleMusic();
                        }
                        // State 15 is acted on by the next update, which starts Transition.
                        state = 15;
                        neetuModel.node.setRenderingEnable(true);
                        break;
                }
                break;

            case -6:
                // Only this key checks inputLocked, so during the cinematic it cannot move state
                // while -7 and -22 still skip.
                if (inputLocked)
                {
                    return;
                }
                switch (state)
                {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // From 6 this enters 7, where step starts updateCinematic at subState 0;
                        // that locks input, so 7 and 8 then advance through updateCinematic
                        // instead of this key.
                        state++;
                        FontRenderer.visibleCount = 0;
                        break;
                    case 9:
                        cameraRig.setIdentity();
                        cameraRig.setProjection(60f, 0.1f, 1220f);
                        cameraRig.setTranslation(0, 0, 0);
                        cameraRig.apply();
                        if (!soundOff)
                        {
                            ModelCache.sound.toggleMusic();
                        }
                        state = 15;
                        neetuModel.node.setRenderingEnable(true);
                }
                break;

            case -5:
            case 53:
                return;

            case -2:
            case 56:
                // -2 or 56 selects sound off, which moves the highlight in update to the row of
                // text 1; -1 or 50 below moves it back to text 0.
                if (state == 3)
                {
                    soundOff = true;
                }
                break;

            case -1:
            case 50:
                if (state == 3)
                {
                    soundOff = false;
                }
                break;
        }

    }

    /**
     * In states 7–9 only the cinematic camera runs; otherwise, once past state 2 (loading
     * included), the asteroids drift and respawn and the spaceship and light fly forward.
     */
    public final void step(int keyStates)
    {
       
        // The early return freezes the asteroids and spaceship while the cinematic runs.
        if (state >= 7 && state < 10)
        {
            cameraBaseX = testBoxModel.getX();
            cameraBaseZ = testBoxModel.getZ();
            updateCinematic();
            // With followCamera false the camera stays put and only turns, as in subState 3 where
            // the box travels away from a fixed camera.
            if (followCamera)
            {
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
            }
            cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
            return;
        }
        if (state > 2)
        {
            // Fixed drift per tick with y never changed, so only the x and z bounds below can send
            // an asteroid back; asteroid 5 gains 0.03 z per tick, so from z -10 it passes -5 after
            // about 167 ticks.
            asteroids[0].translateBy(-0.01f, 0, 0.01f);
            asteroids[1].translateBy(0.02f, 0, -0.02f);
            asteroids[2].translateBy(0.01f, 0, 0.02f);
            asteroids[3].translateBy(-0.02f, 0, -0.02f);
            asteroids[4].translateBy(-0.01f, 0, 0.02f);
            asteroids[5].translateBy(-0.02f, 0, 0.03f);
            asteroids[6].translateBy(-0.01f, 0, 0.01f);
            asteroids[7].translateBy(0.02f, 0, -0.02f);
            asteroids[8].translateBy(-0.01f, 0, 0.01f);
            asteroids[9].translateBy(-0.02f, 0, -0.02f);
            asteroids[10].translateBy(0.01f, 0, 0.01f);
            asteroids[11].translateBy(-0.02f, 0, -0.02f);
            asteroids[12].translateBy(-0.01f, 0, 0.01f);
            asteroids[13].translateBy(0.02f, 0, -0.02f);
            asteroids[14].translateBy(-0.01f, 0, 0.01f);
            asteroids[15].translateBy(0.02f, 0, -0.02f);
            asteroids[16].translateBy(-0.01f, 0, 0.02f);
            asteroids[17].translateBy(0.02f, 0, 0.01f);
            asteroids[18].translateBy(-0.01f, 0, 0.03f);
            asteroids[19].translateBy(0.02f, 0, -0.01f);

            for (int i = 0; i < 20; i++)
            {

                // Leaving ±7 in x or y, or rising above z -5, respawns the asteroid in the far
                // band.
                if (asteroids[i].getX() > 7 || asteroids[i].getX() < -7 || asteroids[i].getY() > 7 || asteroids[i].getY() < -7 || asteroids[i].getZ() > -5)
                {
                    respawnAsteroid(i);
                }
            }

        }
        // After start() parks it at z -1000 the ship gains 2 z per tick until 40, 520 ticks,
        // sinking 0.3 and turning 3.75 degrees each (a full turn every 96); the light copies every
        // move.
        if (spaceshipModel.getZ() < 40 && state > 2)
        {
            spaceshipModel.translateBy(0, -0.3f, 2f);
            spaceshipModel.postRotate(3.75f, 0, 1, 0);
            lightModel.translateBy(0, -0.3f, 2f);
            lightModel.postRotate(3.75f, 0, 1, 0);
        }

    }

    /**
     * States 7 and 8 show the office cast, every other state from 3 up shows the space scene, and
     * states below 3 only clear the 3D view.
     */
    public final void paint()
    {
        try
        {
            graphics3D.bindTarget(graphics);
            graphics3D.clear(background);
            if (state >= 7 && state < 9)
            {
                neetuModel.render();
                professorModel.render();
                officeModel.render();
                // The hand appears from subState 7, when updateCinematic starts sliding it toward
                // the professor.
                if (subState >= 7)
                {
                    oneHandModel.render();
                }
            }
            else if (state >= 3)
            {
                for (int i = 0; i < 20; i++)
                {
                    asteroids[i].render();
                }
                spaceshipModel.render();
                // The light is rendered on paints 20, 40, 60 and so on.
                frameCount++;
                if (frameCount % 20 == 0)
                {
                    lightModel.render();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // releaseTarget in finally keeps bind and release paired even when a render throws.
            graphics3D.releaseTarget();
        }

    }

    /**
     * Draws the 2D layer and advances the timed states; it reads and clears the FontRenderer
     * counters and calls start() from the loading screen.
     */
    public final void update()
    {
        stateTimer += frameDelta;

        // Past state 2 each frame draws rows 46 to 63 of stripImage as an 18-pixel band at the
        // bottom and enables keys.
        if (state > 2)
        {
            active = true;
            graphics.drawRegion(stripImage, 0, 46, stripImage.getWidth(), 18, 0, 0, screenHeight - 18, 0);
        }

        if (state > 3)
        {
            // Text 25 is right-aligned with a margin of one sixteenth of the width, x = 176 −
            // width − 11 on a 176-wide screen; state 9 hides it and state 7 hides text 42 on the
            // left.
            if (state != 9) font.drawLine(25, screenWidth - font.measureWidth(25) - (screenWidth >> 4), screenHeight - 18);
            if (state != 7) font.drawLine(42, 7, screenHeight - 18);
            
        }

        switch (state)
        {

            case -1:
                // Offsets 88 and 28 are half of 176 and 56, so a 176×56 logo comes out centered.
                graphics.drawImage(logoImage, (screenWidth >> 1) - 88, (screenHeight >> 1) - 28, 0);
                if (stateTimer > 1000)
                {

                    state = 0;
                    stateTimer = 0;
                }
                break;

            case 0:
                graphics.drawImage(fortuneImage, 0, 0, 0);

                if (stateTimer > 1000)
                {
                    state = 1;
                    stateTimer = 0;
                }
                break;

            case 1:
                graphics.drawImage(seasImage, 0, 0, 0);

                if (stateTimer > 1000)
                {
                    state = 2;
                    stateTimer = 0;
                }
                break;
            case 2:
                // The poster stays 2500 units instead of 1000 and is followed by the loading
                // screen (10), not by state 3.
                graphics.drawImage(posterImage, 0, 0, 0);

                if (stateTimer > 2500)
                {
                    state = 10;
                    stateTimer = 0;
                    fortuneImage = null;
                    seasImage = null;
                    posterImage = null;
                }
                break;

            case 3: //Space Scene
                // Highlight for the sound choice: with sound on it sits at H − 16 − H/4 + H/16 +
                // 3, on 208 that is 208 − 16 − 52 + 13 + 3 = 156 next to text 0 at 153; with sound
                // off at H − 16 − H/8 + 3 = 169 next to text 1 at 166.
                if (!soundOff)
                {
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect(1, screenHeight - 16 - (screenHeight >> 2) + (screenHeight>>4) + 3, font.measureWidth(1) + 3, 13, 10, 10);
                    graphics.setColor(0x6600);
                    graphics.fillRoundRect(3, screenHeight - 16 - (screenHeight >> 2) + (screenHeight>>4) + 4, font.measureWidth(1), 12, 10, 10);
                }
                else
                {
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect(1, screenHeight - 16 - (screenHeight >> 3) + 3, font.measureWidth(1) + 3, 13, 10, 10);
                    graphics.setColor(0x6600);
                    graphics.fillRoundRect(3, screenHeight - 16 - (screenHeight >> 3) + 4, font.measureWidth(1), 12, 10, 10);
                }
                // Texts 2, 0 and 1 switch from drawPaged to drawLine once visibleCount reaches 6,
                // 1 and 2 respectively.
                if (FontRenderer.visibleCount < 6)
                {
                    font.drawPaged(2, 2, screenHeight - 18 - (screenHeight >> 2));
                }
                else
                {
                    font.drawLine(2, 2, screenHeight - 18 - (screenHeight >> 2));
                }

                if (FontRenderer.visibleCount < 1)
                {
                    font.drawPaged(0, 2, screenHeight - 16 - (screenHeight >> 2) + (screenHeight >> 4));
                }
                else
                {
                    font.drawLine(0, 2, screenHeight - 16 - (screenHeight >> 2) + (screenHeight >> 4));
                }

                if (FontRenderer.visibleCount < 2)
                {
                    font.drawPaged(1, 2, screenHeight - 16 - (screenHeight >> 3));
                }
                else
                {
                    font.drawLine(1, 2, screenHeight - 16 - (screenHeight >> 3));
                }
                font.drawLine(23, screenWidth - font.measureWidth(23) - (screenWidth >> 4), screenHeight - 18);
                break;

            case 4: //Intro Text 1
                graphics.setColor(0xffffff);
                // Panel height follows FontRenderer.cursorY/8 (cursorY/16 in state 5), so the
                // frame and its alphaImage fill grow with cursorY.
                graphics.drawRect(1, (screenHeight >> 1) + (screenHeight >> 3) - 1, screenWidth - 3, (FontRenderer.cursorY >> 3) + 35);
                graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, (FontRenderer.cursorY >> 3) + 34, 0, 2, (screenHeight >> 1) + (screenHeight >> 3), 0);
                font.drawPaged(4, 4, (screenHeight >> 1) + (screenHeight >> 3));
                break;

            case 5: //Intro Text 2
                graphics.setColor(0xffffff);
                graphics.drawRect(1, (screenHeight >> 1) + (screenHeight >> 2) - 1, screenWidth - 3, (FontRenderer.cursorY >> 4) + 12);
                graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, (FontRenderer.cursorY >> 4) + 11, 0, 2, (screenHeight >> 1) + (screenHeight >> 2), 0);
                font.drawPaged(5, 2, (screenHeight >> 1) + (screenHeight >> 2));
                break;

            case 6: //Intro Text 3
                graphics.setColor(0xffffff);
                graphics.drawRect(1, (screenHeight >> 1) + (screenHeight >> 3) - 1, screenWidth - 3, (FontRenderer.cursorY >> 3) + 35);
                graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, (FontRenderer.cursorY >> 3) + 34, 0, 2, (screenHeight >> 1) + (screenHeight >> 3), 0);
                font.drawPaged(8, 6, (screenHeight >> 1) + (screenHeight >> 3));
                break;



            case 7:
                // Portraits load on the first state-7 frame and are kept; a failure is printed and
                // leaves them null.
                if (neetuImage == null)
                {
                    try
                    {
                        neetuImage = Image.createImage("/7s_Neetu.png");
                        professorImage = Image.createImage("/Professor.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("Exception" + e);
                    }
                }
                // updateCinematic sets dialogueStep: 0 when subState 1 ends, 2 when subState 2
                // ends and 5 at the end of subState 20.
                switch (dialogueStep)
                {

                    case 0:
                        graphics.setColor(0xffffff);
                        graphics.drawRect(1, 3, screenWidth - 3, 49);
                        graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, 48, 0, 2, 4, 0);
                        graphics.drawImage(professorImage, screenWidth >> 5, 55, 0);
                        font.drawPaged(44, 2, 4);
                        break;
                        case 1:
                            FontRenderer.visibleCount=0;
                            break;
                    case 2:

                        graphics.setColor(0xffffff);
                        graphics.drawRect(1, 3, screenWidth - 3, 49);
                        graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, 48, 0, 2, 4, 0);
                        graphics.drawImage(professorImage, screenWidth >> 5, 55, 0);
                        graphics.drawImage(neetuImage, screenWidth - 34, screenHeight - 52, 0);
                        graphics.setColor(0xffffff);
                        graphics.drawRect(1, screenHeight - 52 - 50, screenWidth - 3, 48);
                        graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, 47, 0, 2, screenHeight - 52 - 49, 0);
                        // Text 44 is now drawn whole with drawWrapped while the reply, text 45, is
                        // paged in the lower box above the portrait at H − 52.
                        font.drawWrapped(44, 2, 4);

                        font.drawPaged(45, 4, screenHeight - 52 - 50);
                        break;
                    default:
                        break;
                }
                break;

            case 8:
                graphics.setColor(0xffffff);
                graphics.drawRect(1, screenHeight - 18 - (screenHeight >> 2), screenWidth - 3, 20);
                graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, 19, 0, 2, screenHeight - 18 - (screenHeight >> 2) + 1, 0);
                // Text 9 is paged until visibleCount reaches 26, then drawn as one line.
                if (FontRenderer.visibleCount < 26)
                {
                    font.drawPaged(9, 2, screenHeight - 18 - (screenHeight >> 2));
                }
                else
                {
                    font.drawLine(9, 2, screenHeight - 18 - (screenHeight >> 2));
                }
                break;

            case 9:
                graphics.setColor(0xffffff);
                graphics.drawRect(1, screenHeight - 18 - (screenHeight >> 2), screenWidth - 3, 20);
                graphics.drawRegion(alphaImage, 0, 0, screenWidth - 4, 19, 0, 2, screenHeight - 18 - (screenHeight >> 2) + 1, 0);
                if (FontRenderer.visibleCount < 26)
                {
                    font.drawPaged(10, 2, screenHeight - 18 - (screenHeight >> 2));
                }
                else
                {
                    font.drawLine(10, 2, screenHeight - 18 - (screenHeight >> 2));
                    // Once text 10 is complete the camera is reset every frame to identity at the
                    // origin with the 60-degree projection.
                    cameraRig.setIdentity();
                    cameraRig.setTranslation(0, 0, 0);
                    cameraRig.apply();
                    cameraRig.setProjection(60f, 0.1f, 1220f);
                }
                break;

            case 10:

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Centered: x = W/2 − width/2.
                font.drawLine(55, (screenWidth >> 1) - (font.measureWidth(55) >> 1), (screenHeight >> 1) + (screenHeight >> 4));
                graphics.setColor(0x009900);
                // Five bars start at W/4 and are W/8 apart, on 176 pixels at 44, 66, 88, 110 and
                // 132.
                for (int i = 0; i < 5; i++)
                {
                    graphics.drawRect((screenWidth >> 2) + i * (screenWidth >> 3), (screenHeight >> 1) - 20, 3 , 30);
                }
                graphics.setColor(0xffff00);
                graphics.fillRect((screenWidth >> 2) + loadingSegment * (screenWidth >> 3) + 1, (screenHeight >> 1) -19, 2, 29);
                // The lit bar cycles 0 to 4; four frames of every five add 2, so the 50 advances
                // to 100 take 62 frames.
                if (loadingSegment >= 4)
                {
                    loadingSegment = 0;
                }
                else
                {
                    loadingSegment++;
                    loadingProgress += 2;
                }
                // Progress holds still only on wrap frames, where it is a multiple of 8, so 50 is
                // seen on one frame and start() runs once.
                if (loadingProgress == 50) //Halfway through the loading bar, load the office scene
                {
                    start();
                }
                if (loadingProgress >= 100)
                {
                    // The space scene starts with subState 0, so the cinematic later begins with
                    // its setup step.
                    state = 3;
                    subState = 0;
                }
                break;

            case 15:
                // Leaving 15 at once means Transition.begin() is called a single time.
                state = 16;
                Transition.target = 1;
                Transition.begin();
                break;
        }
    }

    /**
     * Puts the asteroid back at random x and y within about ±5.7 and z (-40 to -31)/3, about
     * -13.33 to -10.33, farther than the constructor's band that reaches -7.
     */
    private void respawnAsteroid(int index)
    {
        spawnX = (-40 + random.nextInt(80)) / 7f;
        spawnY = (-40 + random.nextInt(80)) / 7f;
        spawnZ = (-40 + random.nextInt(10)) / 3f;
        asteroids[index].setTranslation(spawnX, spawnY, spawnZ);
    }

    /**
     * Two roles chosen by state: during loading (10) it swaps the pictures for the office models
     * and alphaImage and parks the spaceship; in any other state it resets the sequence to the
     * logo with sound on and keys ignored.
     */
    public final void start()
    {
        if (state == 10) //While the loading screen shows, free the intro images and load the office models
        {
            fortuneImage = null;
            seasImage = null;
            posterImage = null;
            logoImage = null;
            // Dropping the picture references before the office models load lets their memory be
            // reclaimed first.
            System.gc();
            //Loading Officeitems, not loaded earlier
            officeModel = new NodeTransform(ResourceLoader.loadModel("/7s_Office.m3g"));
            professorModel = new NodeTransform(ResourceLoader.loadModel("/7s_Professor.m3g"));
            oneHandModel = new NodeTransform(ResourceLoader.loadModel("/7s_OneHand.m3g"));
            testBoxModel = new NodeTransform(ResourceLoader.loadModel("/7s_TestBox.m3g"));
            try
            {
                // A failure here is ignored and leaves alphaImage null for the text panels.
                alphaImage = ModelCache.shrinkImage(Image.createImage("/7s_alpha.png"), screenWidth, screenHeight);
            }
            catch (Exception e)
            {
            }
            // The light sits 80 below and 10 behind the ship, scaled 9 × 4 × 9, and step moves
            // both forward from here.
            spaceshipModel.setTranslation(0, 0, -1000);
            lightModel.setTranslation(0, -80, -1010);
            lightModel.setScale(9, 4, 9);
            return;
        }
        soundOff = false;
        Level.musicPlaying = false;
        state = -1;
        stateTimer = 0;
        active = false;
        subState = 0;

    }

    // Camera movement of the office scene, one step per subState
    private void updateCinematic()
    {
        // Called once per step in states 7–9; each case either moves the camera for this tick or
        // sets the next subState, and several also set state and dialogueStep to drive update's
        // text.
        switch (subState)
        {
            case 0:
                // Runs once: 40-degree projection with far plane 100, cast along x 5, box at the
                // professor turned -30 degrees, camera 28 away and 4 up, and -6 locked until
                // subState 10.
                cameraRig.setProjection(40f, 0.1f, 100f);
                neetuModel.resetIdentity();
                neetuModel.setTranslation(5, 0, 0);
                officeModel.setTranslation(5, 0, -10);
                testBoxModel.resetIdentity();
                professorModel.resetIdentity();
                professorModel.setTranslation(5, 0, -34);
                professorModel.postRotate(-150, 0, 1, 0);
                professorModel.advanceFrame(11001);
                professorModel.frame = 11001;
                testBoxModel.setTranslation(professorModel.getX(), professorModel.getY(), professorModel.getZ());
                oneHandModel.setTranslation(professorModel.getX() + 20, 3, professorModel.getZ());
                testBoxModel.postRotate(-30, 0, 1, 0);
                speed = 28;
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                timer = -150;
                subState = 1;
                offsetY = 4;
                followCamera = true;
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                inputLocked = true;
                return;
            case 1:
                // Timer runs from -150 to above 400, about 550 units, while speed drops 0.002 per
                // unit, from 28 to about 26.9, pulling the camera in.
                timer += frameDelta;
                if (timer > 400) //Timeup for this Screen
                {
                    subState = 2;
                    timer = -150;
                    state = 7; //Start of Typed Text
                    dialogueStep = 0;
                    if (!soundOff)
                    {
                        // Music pauses for the clip and resumes when subState 2 ends.
                        Level.pauseMusic();
                        ModelCache.sound.playSound("/Sounds/NoSir.amr");
                    }
                    return;
                }
                speed -= frameDelta * 0.002f;
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 2:
                // Timer climbs 4 per call from -150, so the 39th call sees 2 and switches; the
                // professor turns 4 degrees on every call including that one, 156 degrees in all.
                if (timer > 0)
                {
                    subState = 3;
                    timer = 0;
                    state = 7;
                    FontRenderer.visibleCount = 0;
                    dialogueStep = 2;
                    // From here step only turns the camera, while subState 3 moves the box.
                    followCamera = false;
                    neetuModel.setTranslation(5, 3, 0);
                    if (!soundOff)
                    {
                        Level.resumeMusic();
                    }
                }
                // speed shrinks only while above 20.
                if (speed > 20)
                {
                    speed -= frameDelta * 0.002f;
                }
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                professorModel.postRotate(4.0f, 0, 1, 0);
                timer += 4.0f;
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 3:
                // cameraBaseZ is the box Z from before this call; the box starts at the
                // professor's z -34 and gains 0.01 per unit, so reaching Neetu at z 0 takes about
                // 3400 units.
                if (cameraBaseZ >= neetuModel.getZ())
                {
                    subState = 20;
                    if (!soundOff)
                    {
                        Level.stopMusic();
                        ModelCache.sound.playSound("/Sounds/Where.amr");
                    }
                }
                float diff = frameDelta * 0.01f;
                testBoxModel.translateBy(0, 0, diff);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 4:
                // Re-aims the box at Neetu, 2 above her and turned 150 degrees, with the camera 6
                // away and 1 below.
                testBoxModel.resetIdentity();
                testBoxModel.setTranslation(neetuModel.getX(), neetuModel.getY() + 2, neetuModel.getZ());
                testBoxModel.postRotate(150, 0, 1, 0);
                speed = 6;
                offsetY = -1;
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                subState = 5;
                timer = 20;
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 5:
                // Timer drops 0.01 per unit from 20, so this phase lasts about 2000 units while
                // speed grows about 2.
                if (timer < 0)
                {
                    subState = 6;
                    timer = 160;
                    return;
                }
                diff = frameDelta * 0.01f;
                speed += frameDelta * 0.001f;
                timer -= diff; //Timer Decreased
                // offsetY rises 0.003 per unit from -1 until past 1.3, about 767 units; the box is
                // raised by offsetY too, so the camera stands twice offsetY above Neetu.
                if (offsetY <= 1.3f)
                {
                    offsetY += frameDelta * 0.003f;
                }
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                testBoxModel.setTranslation(neetuModel.getX(), neetuModel.getY() + offsetY, neetuModel.getZ());
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 6:
                // Timer falls 4 per call from 160; 0 is not below zero, so 41 calls turn the box
                // -4 degrees each, 164 in all, before the switch.
                if (timer < 0)
                {
                    subState = 7;
                    timer = 20;
                    followCamera = false;
                    speed = 10;
                    return;
                }
                timer -= 4.0f;
                // speed grows only while below 18.
                if (speed < 18)
                {
                    speed += frameDelta * 0.005f;
                }
                testBoxModel.postRotate(-4f, 0, 1, 0);
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 7:
                // Timer falls 0.01 per unit from 20 to below 5, about 1500 units, sliding the hand
                // from professor x + 20 to about x + 5 while it faces him.
                if (timer < 5)
                {
                    subState = 8;
                    timer = 20;
                    oneHandModel.frame = 1040;
                    followCamera = true;
                    speed = 20;

                }
                timer -= frameDelta * 0.01f;
                oneHandModel.setTranslation(professorModel.getX() + timer, 2, professorModel.getZ());
                testBoxModel.setTranslation(oneHandModel.getX(), 4, oneHandModel.getZ());
                oneHandModel.lookAt(professorModel.getX(), 0, professorModel.getZ()); //Looking at Professor
                oneHandModel.advanceFrame(frameDelta);
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);
                // Frames above 1040 wrap to 0, so this phase loops frames 0 to 1040.
                if (oneHandModel.frame > 1040)
                {
                    oneHandModel.frame = 0;
                }
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
            case 8:

                // Lasts about 2000 units; on expiry the office is hidden and state 8 shows text 9.
                if (timer < 0)
                {
                    subState = 9;
                    timer = 20;
                    testBoxModel.resetIdentity();
                    testBoxModel.postRotate(180, 0, 1, 0);
                    state = 8;
                    speed = 15;
                    offsetY = 2;
                    followCamera = true;
                    if (!soundOff)
                    {
                        Level.resumeMusic();
                    }
                    officeModel.node.setRenderingEnable(false);
                    return;
                }
                oneHandModel.setTranslation(professorModel.getX() + 5, 1, professorModel.getZ());
                testBoxModel.setTranslation(oneHandModel.getX(), 4, oneHandModel.getZ());
                timer -= frameDelta * 0.01f;
                oneHandModel.advanceFrame(frameDelta);
                // Frames loop from 1040 to 1900 while the hand stays at professor x + 5.
                if (oneHandModel.frame > 1900)
                {
                    oneHandModel.frame = 1040;
                }
                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;

            case 9:
                // Speed falls 0.005 per unit from 15 to 7, about 1600 units, pulling the camera
                // toward Neetu before subState 11 waits.
                if (speed <= 7)
                {
                    subState = 11;
                    speed = 7;
                    return;
                }
                else
                {
                    speed -= frameDelta * 0.005f;
                }
                testBoxModel.setTranslation(neetuModel.getX(), 4, neetuModel.getZ());
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);

                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);

                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;

            case 10:
                // Final step, reached from subState 11; it unlocks -6, which in state 9 leads to
                // 15, and keeps the camera on the box.
                inputLocked = false;
                offsetX = speed * testBoxModel.getElement(2);
                offsetZ = speed * testBoxModel.getElement(10);

                cameraRig.setPosition(cameraBaseX + offsetX, testBoxModel.getY() + offsetY, cameraBaseZ + offsetZ);
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                break;
            case 11:
                // timer still holds 20 from the end of subState 8, since 9 leaves it alone, so
                // this wait is about 2480 units.
                if (timer > 2500)
                {
                    state = 9;
                    subState = 10;

                    cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                    neetuModel.node.setRenderingEnable(false);
                    cameraRig.setProjection(60f, 0.1f, 1220f);
                    cameraRig.setIdentity();
                    cameraRig.setTranslation(0, 0, 0);
                    cameraRig.apply();
                }
                timer += frameDelta;
                return;

            case 20:
                // Timer enters at 4, left from subState 2's switch and unchanged by subState 3, so
                // this pause lasts about 296 units.
                if (timer > 300)
                {
                    subState = 4;
                    timer = 14;
                    neetuModel.frame = 0;
                    followCamera = true;
                    state = 7; //Start of Typed Text
                    dialogueStep = 5;
                }
                timer += frameDelta;
                cameraRig.lookAt(testBoxModel.getX(), 1.0f, testBoxModel.getZ());
                return;
        }

    }
}
