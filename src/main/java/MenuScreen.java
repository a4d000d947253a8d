/**
 * Runs the in-game pause menu: onKeyDown changes selection, scroll and option state, update
 * redraws each frame from that state, and paintItems advances the scroll animation as it draws.
 * Item labels are font string ids formed as menuOffset plus an index: 35 plus menuIndex at the top
 * level, and 19 plus subIndex inside Settings, where the option values shown are themselves string
 * ids. Selecting items starts Transition screens, toggles music and vibration, or resets the
 * camera. A separate paused mode draws a fixed two-line screen and waits for the star key.
 */
public final class MenuScreen extends Engine {

	/**
	 * True while the chosen item's content is shown instead of plain browsing; select sets it,
	 * back clears it.
	 */
	private boolean active;
    private boolean scrollDown;
    private boolean scrollUp;
    /**
     * Set by the first select on item 3; a second select while it is set calls
     * Transition.current.finish().
     */
    private boolean subMenuOpen = false;
    
    /**
     * Pixel distance the label has travelled in the current scroll phase.
     */
    private int scrollOffset = 0;
    /**
     * Scroll phase: 0 rest or upward exit, 1 upward entry, 2 rest or downward exit, 3 downward
     * entry. With a zero offset, states 0 and 2 draw the label at the same height, h-44.
     */
    private int scrollState = 0;
    /**
     * Screen size is copied once, when the instance is created, from ModelCache.
     */
    private int screenWidth = ModelCache.screenWidth;
    private int screenHeight = ModelCache.screenHeight;
    /**
     * Base string id: 35 for the top-level list, 19 inside Settings.
     */
    private int menuOffset = 35;
    
    public static boolean pauseDrawn;
    /**
     * Transition target used when the star key leaves paused mode.
     */
    public static int pendingScreen;
    /**
     * Settings row, giving string ids 19 and 20; it is static, so it keeps its value across
     * instances.
     */
    private static int subIndex = 0;
    public static int menuIndex = 0;
    public static boolean paused = false;
 
    public MenuScreen() {
        pauseDrawn = false;
    }

    public final void paint() {
    }
      	
    /**
     * Handles raw key codes. While paused every action except the star key is ignored, though the
     * scroll-cancel steps for Up and Down still run.
     */
    public final void onKeyDown(int keyCode) {
        switch (keyCode) {
        	case -22:
        	case -7:
                if (!paused) {
                    // Any index below 4 activates the item; the switch below then acts on it.
                    if (menuIndex < 4) {
                        active = true;
                    }
                    
                    // Second select on item 3: the first one only set subMenuOpen in case 3, which
                    // also makes paintMenu show the confirmation texts.
                    if ((menuIndex == 3) && subMenuOpen) {
                        Transition.current.finish();
                    }
                    
                    if (active) {
                        switch (menuIndex) {
                            case 0:
                            	// Item 0 hides the pause menu and starts a transition to target 3;
                            	// the return skips the break.
                            	PlayScene.pauseMenuShown = false;
                            	Transition.active = true;
                                active = false;
                                Transition.target = 3;
                                Transition.begin();
                                return;
                                
                            case 1: // Settings
                                // Entering or acting inside Settings clears any scroll in
                                // progress.
                                scrollState=0; 
                            	scrollDown=false; 
                            	scrollUp = false;
                            	scrollOffset = 0;
                                
                                // The first select on Settings still has menuOffset 35, so 35 plus
                                // subIndex matches neither 19 nor 20 and it only enters the
                                // submenu; later selects apply the stored option. Example: on row
                                // 0 with toggleOption 1 while music plays, music stops.
                                if (menuOffset + subIndex == 19) {
                                    if (SpaceMenuScreen.toggleOption == 1 && Level.musicPlaying) {
                                        Level.stop();
                                        Level.musicPlaying = false;
                                        IntroScene.musicWanted = false;
                                    } else if (SpaceMenuScreen.toggleOption == 0 && !Level.musicPlaying) {                                	
                                         Level.musicPlaying = true;
                                         
                                         ModelCache.sound.start();
                               
                                         IntroScene.musicWanted = true;
                                    }
                                } else if (menuOffset + subIndex == 20) {
									// Vibration is enabled only if it was off, with one vibrate as
									// feedback; option 1 turns it off.
									if (SpaceMenuScreen.secondOption == 0 && !MainMIDlet.vibrationEnabled) {
										MainMIDlet.vibrationEnabled = true;
										MainMIDlet.vibrate();
									} else if (SpaceMenuScreen.secondOption == 1) {
										MainMIDlet.vibrationEnabled = false;
									}
								}
                                
                                // From here on the labels come from ids 19 and 20.
                                menuOffset = 19;
                                
                                return;

                            case 2: // Main menu
                                // Item 2 leaves for target 1: it resets cameraRig to projection
                                // (60, 0.1, 1200) with an identity transform, hides both weapon
                                // meshes and zeroes SpaceMenuScreen.stage.
                                PlayScene.pauseMenuShown = false;
                                Transition.active = false;
                                active = false;
                                SpaceMenuScreen.resumed = true;
                                
                                cameraRig.setProjection(60.0f, 0.1f, 1200.0f);
                                cameraRig.setIdentity();
                                cameraRig.apply();
                                
                                Actor.gunMesh.setRenderingEnable(false);
                                Actor.swordMesh.setRenderingEnable(false);
                                
                                Transition.target = 1;
                                Transition.begin();
                                
                                // Reset stage
                                SpaceMenuScreen.stage = 0;
                                
                                return;

                            case 3:
                                subMenuOpen = true;
                        }
                    }
                }
                
                break;
                
            case -21:
            case -6:
                if (!paused) {
                    // Back closes the item-3 confirmation if it is open, always drops active, and
                    // on Settings returns to the top list at row 0.
                    if ((active) && (menuIndex == 3) && (subMenuOpen)) {
                        subMenuOpen = false;
                    }
                    
                    active = false;
                    if (menuIndex == 1) {
                        subIndex = 0;
                        menuOffset = 35;
                    }
                }
                break;
                
            // Keys -4 and -3 act the same: on Settings they flip the current row's stored option
            // between 0 and 1. Music or vibration changes only on the next select.
            case -4:
            {
            	if (!paused) {
            		if (active) {
            			if (menuIndex == 1) {
            				if ((menuOffset+subIndex) == 19) {
            					if (SpaceMenuScreen.toggleOption == 0) {
                                    SpaceMenuScreen.toggleOption = 1;
                                } else {
                                    SpaceMenuScreen.toggleOption = 0;
                                }
                            } else {
                                if (SpaceMenuScreen.secondOption == 0) {
                                	SpaceMenuScreen.secondOption = 1;
                                } else {
                                	SpaceMenuScreen.secondOption = 0;
                                }
                            }
            			}
            		}
            	}
            	
            	break;
            }
            
            case -3:
            {
            	if (!paused) {
                    if (active) {
                        if(menuIndex == 1) {
                            if (menuOffset + subIndex == 19) {
                                if (SpaceMenuScreen.toggleOption == 0) {
                                	SpaceMenuScreen.toggleOption = 1;
                                } else {
                                	SpaceMenuScreen.toggleOption = 0;
                                }
                            } else {
                                if (SpaceMenuScreen.secondOption == 0) {
                                	SpaceMenuScreen.secondOption = 1;
                                } else {
                                	SpaceMenuScreen.secondOption = 0;
                                }
                            }
                        }
                    }
            	}
                
                break;
            }
            
            case -1: // Up
            case 50: // "2"
                // Up during the entry half of a down scroll cancels it; the offset is then zero,
                // so the check below sets the state to 0 and the up scroll starts at once.
                if (scrollState==3) {
                    scrollOffset = 0;
                    scrollState=2; 
                    scrollDown=false; 
                }

                if (!paused) {
                	scrollUp=true;
                	
                    // If a scroll is part way, only the flag is set and the state is left as it
                    // is.
                    if (scrollOffset==0) {
                    	scrollState=0;
                    }
                }
                
            	break;
            	
            case -2: // Down
            case 56: // "8"
                // Down during the entry half of an up scroll cancels it before the down scroll
                // starts.
                if (scrollState==1) {
                	scrollOffset=0;
                	scrollState=0; 
                	scrollUp=false; 
                }

                if (!paused) {
                	scrollDown=true; 
                	scrollState=2;
                }
                
                break;
                
            case 42: // Star key
                // Leaving paused mode restarts music only if it is wanted and not already playing,
                // then transitions to pendingScreen.
                if (paused) {
                    paused = false;
                    pauseDrawn = false;
                    
                    if (IntroScene.musicWanted && !Level.musicPlaying) {
                        Level.musicPlaying = true;
                        
                        ModelCache.sound.start();
                    }
                    
                    Transition.target = pendingScreen;
                    Transition.begin();
                }
            	break;
        }
    }

    public final void step(int keyStates) {
    }

    public final void update() {
        // Paused mode comes first and returns before the menu is considered.
        if (paused) {
            pauseDrawn = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // Two centred lines, ids 39 and 40, just above mid-screen and at mid-screen; with
            // height 320 they sit at y 140 and 160.
            font.drawLine(39, (screenWidth >> 1) - (font.measureWidth(39) >> 1), (screenHeight >> 1) - (screenHeight >> 4));
            font.drawLine(40, (screenWidth >> 1) - (font.measureWidth(40) >> 1), (screenHeight >> 1));

            return;
        }

        // The menu is only drawn while PlayScene.pauseMenuShown is set.
        if (!paused && PlayScene.pauseMenuShown) {
            paintMenu();
        }
    }

    private void paintMenu() {        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        // Grid
        graphics.setColor(0x5500);
        
        // Eleven doubled horizontal lines from h-50, spaced h/64 apart; with h 320 the spacing is
        // 5 and the last line lands on y 320.
        for (int i = 0; i < 11; i++) {
        	graphics.drawLine(0, screenHeight - 50 + i * (screenHeight >> 6), screenWidth, screenHeight - 50 + i * (screenHeight >> 6));
        	graphics.drawLine(0, screenHeight - 50 + i * (screenHeight >> 6) + 1, screenWidth, screenHeight - 50 + i * (screenHeight >> 6) + 1);
        }
        
        // Draw direction arrows
        graphics.drawImage(SpaceMenuScreen.downArrowImage, (screenWidth-25), (screenHeight-44), 0);
        graphics.drawImage(SpaceMenuScreen.upArrowImage, 20, (screenHeight-44), 0);
        
        // Labels are hidden only while item 3 is active, where the confirmation texts take their
        // place.
        if (!active) {
            paintItems();
        } else if (active && menuIndex < 3) {
            paintItems();
        }
        
        // Drawn after the labels, so the strip image is layered over them.
        graphics.drawImage(SpaceMenuScreen.stripImage, 0, screenHeight-64, 0);
        
        // Overlay text
        if (active && menuIndex == 1) {
            font.drawLine(24, 10, screenHeight-18);
            // Draws the 7x12 top-left region of the up arrow with Sprite transforms 7
            // (TRANS_MIRROR_ROT90) and 4 (TRANS_MIRROR_ROT270), so the two copies face opposite
            // ways on either side of centre.
            graphics.drawRegion(SpaceMenuScreen.upArrowImage, 0, 0, 7, 12, 7,
                                (screenWidth>>1) + (screenWidth>>4), (screenHeight-14), 0);
            graphics.drawRegion(SpaceMenuScreen.upArrowImage, 0, 0, 7, 12, 4,
                                (screenWidth>>1) - (screenWidth>>4) - 12, (screenHeight-14), 0);
        }
        
        if (active && menuIndex == 3) {
            // Item 3's confirmation: id 18 centred above, 22 near the right edge and 21 near the
            // left.
            font.drawLine(18, (screenWidth>>1) - (font.measureWidth(18)>>1), (screenHeight-44));            
            font.drawLine(22, screenWidth - (screenWidth>>3) - (screenWidth>>5), screenHeight-18);
            font.drawLine(21, screenWidth >> 4, screenHeight-18);
        } else {
            // Otherwise id 23 sits 45 px from the right edge.
            font.drawLine(23, (screenWidth-45), (screenHeight-18));           
        }
    }

    /**
     * Each call is one frame: it draws the current label for scrollState and, when a scroll flag
     * is set, advances the animation.
     */
    private void paintItems() {
        switch (scrollState) {
            case 0: // default
                // Top level: label id 35 plus menuIndex, centred.
                if (menuOffset == 35) {
                    font.drawLine(menuOffset+menuIndex, 
                    			  (screenWidth>>1) - (font.measureWidth(menuOffset+menuIndex)>>1), 
                    			  (screenHeight-44) - scrollOffset);
                } else {
                    if (menuIndex == 1) {
                        // In Settings the row label is shifted left by w/16, and the option value,
                        // itself a string id, is drawn to its right.
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1)-(screenWidth>>4), 
                        			  (screenHeight-44)-scrollOffset);
                        
                        if ((menuOffset+subIndex) == 19) {
                            font.drawLine(SpaceMenuScreen.toggleOption, 
                            		      (screenWidth>>1) + font.measureWidth(SpaceMenuScreen.toggleOption) + (screenWidth>>4),
                            		      (screenHeight-44)-scrollOffset);
                        } else {
                            font.drawLine(SpaceMenuScreen.secondOption, 
                            			  (screenWidth>>1) + font.measureWidth(SpaceMenuScreen.secondOption) + (screenWidth>>4) + 5,
                            			  (screenHeight-44) - scrollOffset);
                        }
                    } else {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1) - (font.measureWidth(menuOffset+subIndex)>>1), 
                        			  (screenHeight-44) - scrollOffset);
                    }
                }

                // Up scroll exit: the label rises 2 px per frame from h-44. When the offset
                // reaches 20 the index moves back, wrapping 0 to 3 at the top level or 0 to 1 in
                // Settings, and state 1 takes over with the offset still at 20.
                if (scrollUp) {
                    if (scrollOffset <= 20) {
                        scrollOffset+=2;
                        
                        if (scrollOffset >= 20) {
                            if (menuOffset == 35) {
                            	menuIndex--;
                                
                                if (menuIndex < 0) {
                                	menuIndex = 3;
                                }
                            } else {
                                if (menuOffset >= 19) {
                                	subIndex--;
                                    
                                    if (subIndex < 0) {
                                    	subIndex = 1;
                                    }
                                }
                            }
                            
                            scrollState = 1;
                        }
                    }
                }
                break;
            case 1: // Scroll Up
                if (menuOffset == 35) {
                    font.drawLine(menuOffset+menuIndex, 
                    			  (screenWidth>>1) - (font.measureWidth(menuOffset+menuIndex)>>1), 
                    			  screenHeight - scrollOffset);
                } else {
                    if (menuIndex == 1) {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1) - (font.measureWidth(menuOffset+subIndex)>>1)-(screenWidth>>4), 
                        			  screenHeight-scrollOffset);
                        
                        if ((menuOffset+subIndex) == 19) {
                            font.drawLine(SpaceMenuScreen.toggleOption, 
                            		      (screenWidth>>1) + font.measureWidth(SpaceMenuScreen.toggleOption)+(screenWidth>>4),
                            		      screenHeight-scrollOffset);
                        } else {
                            font.drawLine(SpaceMenuScreen.secondOption, 
                            			  (screenWidth>>1)+font.measureWidth(SpaceMenuScreen.secondOption)+(screenWidth>>4)+5,
                            			  screenHeight-scrollOffset);
                        }
                    } else {
                        font.drawLine(menuOffset+subIndex, (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1), screenHeight-scrollOffset);
                    }
                }
                
                // Up scroll entry: the new label is drawn from h-20 and rises 1 px per frame; at
                // offset 30, ten frames later, it snaps to the rest position in state 0.
                if (scrollUp) {
                    if (scrollOffset <= 40) {
                        scrollOffset +=1;
                        
                        if (scrollOffset >= 30) { 
                            scrollOffset = 0;
                            scrollState = 0;
                            scrollUp = false;
                        }
                    }
                }
                
                break;
            case 2: // Scroll Down
                if (menuOffset == 35) {
                    font.drawLine(menuOffset+menuIndex, 
                    			  (screenWidth>>1) - (font.measureWidth(menuOffset+menuIndex)>>1), 
                    			  (screenHeight-44)+scrollOffset);
                } else {
                    if (menuIndex == 1) {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1)-(screenWidth>>4), 
                        			  (screenHeight-44)+scrollOffset);
                        
                        if ((menuOffset+subIndex) == 19) {
                            font.drawLine(SpaceMenuScreen.toggleOption, 
                            		      (screenWidth>>1)+font.measureWidth(SpaceMenuScreen.toggleOption)+(screenWidth>>4),
                            		      (screenHeight-44)+scrollOffset);
                        } else {
                            font.drawLine(SpaceMenuScreen.secondOption, 
                            			  (screenWidth>>1)+font.measureWidth(SpaceMenuScreen.secondOption)+(screenWidth>>4)+5,
                            			  (screenHeight-44)+scrollOffset);
                        }
                    } else {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1), 
                        			  (screenHeight-44)+scrollOffset);
                    }
                }
                
                // Down scroll exit: the label drops 2 px per frame from h-44. At offset 20 the
                // index moves on, wrapping 3 to 0 or 1 to 0, and the offset restarts at 0 for
                // state 3.
                if (scrollDown) {
                    if (scrollOffset <= 20) {
                        scrollOffset+=2;
                        
                        if (scrollOffset >= 20) {
                            scrollOffset = 0;
                            
                            if (menuOffset == 35) {
                            	menuIndex++;
                                
                                if (menuIndex > 3) {
                                	menuIndex = 0;
                                }
                            } else {
                                if (menuOffset >= 19) {
                                	subIndex++;
                                    
                                    if (subIndex > 1) {
                                    	subIndex = 0;
                                    }
                                }
                            }
                            
                            scrollState = 3;
                        }
                    }
                }
                break;
            case 3:
                // Downward entry: the label is drawn from h-64, moving toward h-44.
                if (menuOffset == 35) {
                    font.drawLine(menuOffset+menuIndex, 
                    			  (screenWidth>>1) - (font.measureWidth(menuOffset+menuIndex)>>1), 
                    			  (screenHeight-64) + scrollOffset);
                } else {
                    if (menuIndex == 1) {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1)-(screenWidth>>4), 
                        			  (screenHeight-64)+scrollOffset);
                        
                        if ((menuOffset+subIndex) == 19) {
                            font.drawLine(SpaceMenuScreen.toggleOption, 
                            		      (screenWidth>>1)+font.measureWidth(SpaceMenuScreen.toggleOption)+(screenWidth>>4),
                            		      (screenHeight-64)+scrollOffset);
                        } else {
                            font.drawLine(SpaceMenuScreen.secondOption, 
                            			  (screenWidth>>1)+font.measureWidth(SpaceMenuScreen.secondOption)+(screenWidth>>4)+5,
                            			  (screenHeight-64)+scrollOffset);
                        }
                    } else {
                        font.drawLine(menuOffset+subIndex, 
                        			  (screenWidth>>1)-(font.measureWidth(menuOffset+subIndex)>>1), 
                        			  (screenHeight-64)+scrollOffset);
                    }
                }
                
                // After ten frames at 2 px the label is at rest again; state 2 with its flag
                // cleared just keeps drawing it at h-44.
                if (scrollDown) {
                    if (scrollOffset<=20) {
                        scrollOffset+=2;
                        if (scrollOffset>=20) { 
                        	scrollOffset = 0;
                            scrollState = 2;
                            scrollDown = false;
                        }
                    }
                }
        }
    }

    public final void start() {
    }
}
