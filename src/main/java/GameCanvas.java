/*
 * Runs a MIDP game screen. A background thread started by start() loops while running: it reads
 * the key flags that the key callbacks set, advances the current screen according to state, forces
 * a synchronous repaint, and sleeps to hold about 40 ms per frame. paint() both draws and moves
 * timers forward, so many screen changes begin there and finish in nextScreen(), which loads
 * levels or moves between menus. The timer field drives the slide-in and slide-out of the menu
 * panels. The option flags and the best level are kept in a record store through loadOptions() and
 * saveOptions().
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
 
 private MainMidlet midlet;
 public boolean paused;
 
 /**
  * Shared countdown whose meaning depends on state. It is a frame counter on the intro and logo
  * screens and the slide position on panel screens: 40 down to 20 slides in, it is held at 20
  * while waiting, and 18 down to 0 slides out. On the info screen it is the page index.
  */
 public int timer;
 
 /**
  * Used together with frameTime to measure one loop pass, so the sleep fills the rest of the 40 ms
  * budget.
  */
 private long frameStartTime;
 private long frameTime;
 
 /**
  * Put into the resource names /map/level<n>.map and .txt. The second mode item picks 11, and
  * levels 7 and 12 end the run in nextScreen.
  */
 private byte levelNumber;
 /**
  * Highest unlocked level, stored as byte 0 of the option record. It is both the start value and
  * the cap of the mode menu counter.
  */
 private byte bestLevel; 
 
 /**
  * True when the FIRE key code is -20; the soft keys are then checked as -21 and -22 instead of -6
  * and -7.
  */
 private final boolean usesSoftKeys;
 
 /**
  * Loop condition for run(); after stop() clears it, the thread leaves once the current frame
  * ends.
  */
 private boolean running;
 
 /**
  * Screen numbers: 0 intro, 1 logo, 2 main menu, 3 options, 4 help, 5 mode select, 7 playing, 8
  * stage intro, 9 in-game menu, 10 game over, 11 level clear, 12 info pages.
  */
 public int state;
 public int screenWidth;
 public int screenHeight;

 /**
  * Label order matters: run and nextScreen branch on the selected index, so reordering an array
  * changes which action an item triggers.
  */
 private final String[] gameMenuLabels = { "ch#47i ti#25p", "ch#47i l#04i", "nhi#29m v#57", "tho#00t" };
 private final String[] gameOverMenuLabels = { "<< ch#47i l#04i", "tho#00t" };
 private final String[] levelClearMenuLabels = { "ti#25p t#57c >>", "tho#00t" };
 private final String[] titleMenuLabels = { "b#12t #17#07u", "ch#33 d#09n", "l#63a ch#40n", "tho#00t" };
 private final String[] optionMenuLabels = { "cheat", "#05m thanh", "rung", "quay l#04i" };
 /**
  * Given to the options menu as options and alternates, one entry per flag in optionFlags; the
  * fourth options item has no flag.
  */
 private final String[] toggleOnLabels = { "b#10t", "b#10t", "b#10t" };
 private final String[] toggleOffLabels = { "t#12t", "t#12t", "t#12t" };
 private final String[] levelMenuLabels = { "v#37ng", "hu#06n luy#29n" };

 /**
  * Three flags kept as bytes 1 to 3 of the option record. applyOptions copies index 0 to
  * world.cheat.
  */
 private final boolean[] optionFlags = new boolean[3];
 
 private final BitmapFont textRenderer;
 
 private final OptionMenu gameMenu;
 private final OptionMenu gameOverMenu;
 private final OptionMenu levelClearMenu;
 private final OptionMenu startMenu;
 private final OptionMenu optionsMenu;
 private final OptionMenu modeMenu;
 
 /**
  * Scratch field: the loop counter in loadOptions, saveOptions and loadLevel, and the vertical
  * slide offset in paint.
  */
 private int i;
 /**
  * Scratch loop coordinate used only by drawPanel.
  */
 private int scrollY;
 
 private final StageMap world;
 
 /**
  * Side length read from the map file. tiles is a fixed 20 by 20 array, so a larger map ends in
  * the loadLevel handler.
  */
 private int mapSize;
 private int[][] tiles;
 /**
  * Each row of items, objects and heroes holds three numbers from the map file and goes to the
  * matching world.create call; rows of paths vary in length.
  */
 private int[][] items;
 private int[][] objects;
 private int[][] heroes;
 private int[][] paths;

 /**
  * One-shot flags set by the key callbacks and cleared by run() at the end of every frame.
  */
 private boolean actionPressed;
 private boolean selectPressed;

 /**
  * One-shot up, down, left, right flags (indexes 0 to 3), raised on key release for menu moves.
  */
 private boolean[] dpadPressed = new boolean[4]; 
 /**
  * Held state for up, down, left, right and fire (indexes 0 to 4): set on press, cleared on
  * release, and passed to world.handleInput while playing.
  */
 private boolean[] keyHeld = new boolean[5];

 /**
  * These images stay null if loading fails, because the exception is swallowed.
  */
 private Image titleImage = null;
 private Image logoImage = null;
 private Image myLogoImage = null;
 private Image fontImage = null;
 

 public GameCanvas(MainMidlet body)
 {
	usesSoftKeys = ((getKeyCode(Canvas.FIRE) == -20));
  midlet = body;
  // Full-screen mode is set before the size is read, so width and height cover the whole display.
  setFullScreenMode(true);
  screenWidth = getWidth();
  screenHeight = getHeight();  
  
  try
  {
   titleImage = Image.createImage("/png/Title1.png");
   logoImage = Image.createImage("/png/Logo.png");
   myLogoImage = Image.createImage("/png/MyLogo.png");
   fontImage = Image.createImage("/png/font.png");
  }
  catch (Exception e)
  { } 
  
  paused = false;
  running = false;
  
  // create menus
  textRenderer = new BitmapFont();
  // Every menu and text panel is drawn through this renderer with the loaded font image.
  textRenderer.fontImage = fontImage; 
  
  startMenu = new OptionMenu(this);
  optionsMenu = new OptionMenu(this);
  modeMenu = new OptionMenu(this);
   
  gameMenu = new OptionMenu(this);
  gameOverMenu = new OptionMenu(this);
  levelClearMenu = new OptionMenu(this);
  
  // The last setup argument is the menu mode that run reads back. 0 is a plain list, 1 is the
  // options menu with on/off labels, and 2 is the mode menu, whose first item carries a counter.
  startMenu.setup(titleMenuLabels, screenWidth / 2, screenHeight / 2 - 20, textRenderer, 0);
  modeMenu.setup(levelMenuLabels, screenWidth / 2, screenHeight / 2 - 5, textRenderer, 2);
  gameMenu.setup(gameMenuLabels, screenWidth / 2, screenHeight / 2 - 30, textRenderer, 0);
  gameOverMenu.setup(gameOverMenuLabels, screenWidth / 2, screenHeight / 2 - 30, textRenderer, 0);
  levelClearMenu.setup(levelClearMenuLabels, screenWidth / 2, screenHeight / 2 - 30, textRenderer, 0);
  
  // The options menu shares the optionFlags array itself, so toggling an item changes the same
  // flags that saveOptions writes.
  optionsMenu.setup(optionMenuLabels, screenWidth / 2, screenHeight / 2 - 20, textRenderer, 1);
  optionsMenu.options = toggleOnLabels;
  optionsMenu.alternates = toggleOffLabels;
  optionsMenu.flags = optionFlags;
  
  // One tile buffer is reused by every loadLevel. world is built last because it takes this
  // canvas.
  tiles = new int[20][20];   
  world = new StageMap(this);
  
  Runtime.getRuntime().gc(); 
 }

 public final void start()
 {
  // running must be true before the thread starts, or run() would exit at once.
  running = true;
  Thread runner = new Thread(this);
  runner.start();
 }

 public final void stop()
 {
  running = false;  
 }

 public final void run()
 { 
  // Options load before any menu shows, so bestLevel, the cheat flag and the mode counter are set.
  // This call also creates record 1, which saveOptions later overwrites.
  loadOptions();
  
  // The intro lasts 100 frames, about four seconds at 40 ms each.
  state = 0;
  timer = 100;
  
  while (running)
  {
   frameStartTime = System.currentTimeMillis();

   switch (state)
   {
    case 0: // intro
	 // press keyPressed to exit
     if (actionPressed)
     {
      // Setting 0 makes paint's next decrement go negative, which skips straight to the logo
      // screen.
      timer = 0;
     }
     break;
     
    case 2: // main menu
     // Input counts only while the panel rests at timer 20. During a slide, presses are dropped
     // when the frame clears them.
     if (timer == 20)
     {
      if (dpadPressed[0])
      { startMenu.moveUp(); }
      
      if (dpadPressed[1])
      { startMenu.moveDown(); }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       // 18 starts the slide-out: paint keeps subtracting 2 down to 0, then calls nextScreen with
       // the highlighted item.
       timer = 18;
      } 
     }
     break;

    case 5: // select mode menu
     if (timer == 20)
     {
      // Up and down both call moveDown; with two items in this menu, either key switches the
      // selection.
      if (dpadPressed[0] || dpadPressed[1])
      { modeMenu.moveDown(); }
      
      if (dpadPressed[2])
      { modeMenu.activate(); }
      
      // In a non-plain menu, right raises the counter on item 0 of a mode 2 menu, up to
      // maxCounter, which applyOptions sets to bestLevel. On any other item except the last, it
      // flips that item's flag.
      if (dpadPressed[3])
      {
       if (modeMenu.mode != 0)
       {
        if (modeMenu.mode == 2 && modeMenu.selected == 0)
        {
         if (modeMenu.counter < modeMenu.maxCounter)
         {
          modeMenu.counter++;
         }
         
        }
        else
        {
         if (modeMenu.selected != modeMenu.itemCount - 1)
         {
          modeMenu.flags[modeMenu.selected] = !modeMenu.flags[modeMenu.selected];
         }
        }
       }
      }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }
     break;

    case 3: // options menu
     if (timer == 20)
     {      
      if (dpadPressed[1])
      { optionsMenu.moveDown(); }
      
      if (dpadPressed[0])
      { optionsMenu.moveUp(); }
      
      // Left or right toggles the highlighted option and writes it to the record store at once.
      if (dpadPressed[2] || dpadPressed[3])
      {
       optionsMenu.activate();
       // write the new options into flash
       applyOptions();
       saveOptions();
      }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      }  
     }
     break;

    case 4: // help
     if (timer == 20)
     {      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }
     break;

    case 7: // game running
      
     // Held keys are passed every frame, not only at timer 20, so movement is continuous.
     world.handleInput(keyHeld);
     // switch control to the other hero
     if (selectPressed && world.heroPieces.length > 1)
      {
     world.heroPieces[world.activeIndex].indicatorKind = 0;
     world.activeIndex = (byte) (1 - world.activeIndex);
     world.heroPieces[world.activeIndex].indicatorKind = 3;
     world.camera.scrollTo(world.heroPieces[world.activeIndex].x, world.heroPieces[world.activeIndex].y);
      }

    // While playing, only the soft keys set actionPressed, since keyReleased skips FIRE in state
    // 7. This opens the in-game menu sliding in from 40 with the first item highlighted.
    if (actionPressed)
     {
      state = 9;
      timer = 40;
      gameMenu.selected = 0;
     }
     break;

    case 8: // stage intro
     if (timer == 20)
     {      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }
     break;

    case 9: // in-game menu
     if (timer == 20)
     {
      if (dpadPressed[1])
      { gameMenu.moveDown(); }
      
      if (dpadPressed[0])
      { gameMenu.moveUp(); }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }
     break;

    case 10: // game over
     if (timer == 20)
     {
      if (dpadPressed[1])
      { gameOverMenu.moveDown(); }
      
      if (dpadPressed[0])
      { gameOverMenu.moveUp(); }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }    
    break;

    case 11: // level clear
     if (timer == 20)
     {
      if (dpadPressed[1])
      { levelClearMenu.moveDown(); }
      
      if (dpadPressed[0])
      { levelClearMenu.moveUp(); }
      
      // press keyPressed or dpad_center to enter
      if (actionPressed)
      {
       timer = 18;
      } 
     }    
     break;

    case 12: // info
     if (actionPressed)
     {
      // On the info screen each action press shows the next of pages 0 to 6. The press that
      // reaches 7 returns to the main menu.
      timer ++; 
      
      if (timer == 7)
      { restartGame(); }
     } 
    break;
   }
   
   // Clearing the one-shot inputs means each press is handled in exactly one frame; keyHeld is
   // left untouched.
   dpadPressed[3] = dpadPressed[2] = dpadPressed[1] = dpadPressed[0] = actionPressed = selectPressed = false;  
      
   repaint();
   // serviceRepaints waits until paint has run, so paint's timer and state changes fall inside the
   // timed frame.
   serviceRepaints();
   

   // Example: a 15 ms frame sleeps 25 ms; a frame of 40 ms or more still sleeps 20 ms.
   frameTime = System.currentTimeMillis() - frameStartTime;
   try
   {
    if (40L - frameTime > 0)
    {
     Thread.sleep(40L - frameTime);
    }
    else
    {
     Thread.sleep(20); 
    }
   }
   catch (InterruptedException e)
   { }
  }
 }
 
 protected final void keyPressed(int keyEventCode)
 { 
  // Which soft key pair counts as action was fixed in the constructor.
  if (usesSoftKeys)
  {
   if ((keyEventCode == -21) || (keyEventCode == -22))
   { actionPressed = true; }
  }
  else
  { 
   if ((keyEventCode == -6) || (keyEventCode == -7))
   { actionPressed = true; }
  }
  
  // A press only sets the held flags; the one-shot menu flags are raised on release instead.
  if (getGameAction(keyEventCode) == Canvas.FIRE)
  { keyHeld[4] = true; }
  
  if (getGameAction(keyEventCode) == Canvas.UP)
  { keyHeld[0] = true; }

  if (getGameAction(keyEventCode) == Canvas.DOWN)
  { keyHeld[1] = true; }
  
  if (getGameAction(keyEventCode) == Canvas.LEFT)
  { keyHeld[2] = true; }
  
  if (getGameAction(keyEventCode) == Canvas.RIGHT)
  { keyHeld[3] = true;  } 
 }
 
 protected final void keyReleased(int keyEventCode)
 {
  // Key 9 is matched on the raw key code, not on a game action.
  if (keyEventCode == Canvas.KEY_NUM9)
  { 
   selectPressed = true; 
  }
  
  if (getGameAction(keyEventCode) == Canvas.FIRE)
  {
   keyHeld[4] = false;
   
   // While playing, FIRE is a gameplay key tracked in keyHeld[4], so its release must not open the
   // menu.
   if (state != 7)
   {
    actionPressed = true;
   }
  }
  
  
  if (getGameAction(keyEventCode) == Canvas.UP)
  {
   dpadPressed[0] = true;
   keyHeld[0] = false;
  }

  if (getGameAction(keyEventCode) == Canvas.DOWN)
  {
   dpadPressed[1] = true;
   keyHeld[1] = false;
  }

  if (getGameAction(keyEventCode) == Canvas.LEFT)
  {
   dpadPressed[2] = true;
   keyHeld[2] = false;
  }

  if (getGameAction(keyEventCode) == Canvas.RIGHT)
  {
   dpadPressed[3] = true;
   keyHeld[3] = false;
  }
 }

 protected final void paint(Graphics g)
 {
  switch (state)
  {
   case 0: // intro    
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);

    timer -= 1;
    
    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2 - 20, Graphics.TOP | Graphics.LEFT);
    
    // When the 100-frame intro countdown ends, the logo screen gets 10 frames.
    if (timer < 0)
    {
     timer = 10;
     state = 1;
    }
    break;
   
   case 1: // logo screen
    // The screen size is read again on every logo frame, so the later screens use current values.
    screenWidth = getWidth();
    screenHeight = getHeight();
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    timer -= 1;
    
    // When the logo countdown ends, restartGame moves to the main menu with timer 40 and reloads
    // options.
    if (timer < 0)
    { restartGame(); }
    
    g.drawImage(myLogoImage, (screenWidth - myLogoImage.getWidth()) / 2, (screenHeight - myLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    break;
   
   case 2: // menu screen
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.drawImage(myLogoImage, (screenWidth - myLogoImage.getWidth()) / 2, (screenHeight - myLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    
    // Slide offset: timer 40 gives i = -200 (panel above the screen), 30 gives -100, and 20 gives
    // 0 (resting). Then 18 down to 0 give -20 down to -200 as the panel slides back up. The timer
    // stays even, so it hits 0 exactly and nextScreen runs once.
    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    drawPanel(screenWidth / 2 - 50, screenHeight / 2 - 50 + i, 99, 100, g);
    
    // draw intro image
    g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, screenHeight / 2 - 46 + i, Graphics.TOP | Graphics.LEFT);
        
    // draw menu
    startMenu.centerX = screenWidth / 2;
    // The menu takes the same offset i, so panel and items move together.
    startMenu.topY = screenHeight / 2 - 24 + i;

    startMenu.paint(g);

    if (timer == 0)
    {
     nextScreen();
    }
    break;
   
   case 3: // options screen
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.drawImage(myLogoImage, (screenWidth - myLogoImage.getWidth()) / 2, (screenHeight - myLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    
    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    drawPanel(screenWidth / 2 - 60, screenHeight / 2 - 50 + i, 122, 100, g);
    
    // draw intro image
    g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, screenHeight / 2 - 46 + i, Graphics.TOP | Graphics.LEFT);
        
    // draw menu

    optionsMenu.centerX = screenWidth / 2;
    optionsMenu.topY = screenHeight / 2 - 25 + i;

    optionsMenu.paint(g);

    if (timer == 0)
    {
     nextScreen();
    }
    break;
   
   case 4: // help screen
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.drawImage(myLogoImage, (screenWidth - myLogoImage.getWidth()) / 2, (screenHeight - myLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    
    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    drawPanel(screenWidth / 2 - 60, screenHeight / 2 - 50 + i, 122, 100, g);
    
    // draw intro image
    g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, screenHeight / 2 - 46 + i, Graphics.TOP | Graphics.LEFT);
        
    // draw help text
    textRenderer.drawText("ph#31m 2-4-6-8_       di chuy#27n__ph#31m 5 h#01nh #17#46ng_ph#31m 9 #17#44i ng#58#49i", screenWidth / 2 - 55, screenHeight / 2 - 26 + i, g);

    if (timer == 0)
    {
     // Help goes back to the main menu directly, without calling nextScreen.
     state = 2;
     timer = 40;
    }
    break;
   
   case 5: // select mode screen
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.drawImage(myLogoImage, (screenWidth - myLogoImage.getWidth()) / 2, (screenHeight - myLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    
    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    drawPanel(screenWidth / 2 - 50, screenHeight / 2 - 25 + i, 96, 46, g);
    
    // draw menu
    modeMenu.centerX = screenWidth / 2;
    modeMenu.topY = screenHeight / 2 - 18 + i;

    modeMenu.paint(g);

    if (timer == 0)
    {
     nextScreen();
    }
    break;    

   case 7: // running screen
     
    world.render(g);
    
    // Both flags are checked after drawing. lastStageReached is checked second, so the level-clear
    // screen wins if both are set.
    if (world.gameOver == true)
    {
     state = 10;
     timer = 40;
    }
    
    if (world.lastStageReached == true)
    {
     state = 11;
     timer = 40;
    }    
    break;
   
   case 8: // intro screen
    
    world.render(g);
    
    // This screen steps by 4. From 40 it rests at 20 (36, 32, 28, 24, 20). After an action sets 18
    // it goes 14, 10, 6, 2, -2, which is why the exit test is <= 0. Entered with 20, it starts at
    // rest.
    if (timer != 20)
    { timer -= 4; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    // Subtracting the current translation places the panel centered on the screen even while the
    // Graphics is translated.
    drawPanel((screenWidth - 128) / 2 - g.getTranslateX(), (screenHeight - 128) / 2 - g.getTranslateY() + i, 128, 128, g);
    textRenderer.drawText(world.stages[world.currentStage].label, (screenWidth - 128) / 2 - g.getTranslateX() + 8, (screenHeight - 128) / 2  - g.getTranslateY() + 8 + i, g);

    if (timer <= 0)
    {
     state = 7;
    }
    break;

   case 9: // menu screen
    world.render(g);
    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }
    
    drawPanel(screenWidth / 2 - 50 - g.getTranslateX(), screenHeight / 2 - 50 - g.getTranslateY() + i, 99, 100, g);
    
    // draw intro image
    g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2 - g.getTranslateX(), screenHeight / 2 - 46 - g.getTranslateY() + i, Graphics.TOP | Graphics.LEFT);
        
    // draw menu
    gameMenu.centerX = screenWidth / 2 - g.getTranslateX();
    gameMenu.topY = screenHeight / 2 - 24 - g.getTranslateY() + i;

    gameMenu.paint(g);
    
    if (timer == 0)
    {
     nextScreen();
    }
    break;

   case 10: // gameover
    // The center is taken from the translation at paint entry. After render the translation is
    // reset to the origin, and panel, menu and text are drawn in those coordinates.
    int centerX = screenWidth / 2 - g.getTranslateX();
    int centerY = screenHeight / 2 - g.getTranslateY();

    world.render(g);

    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    g.translate(-g.getTranslateX(), -g.getTranslateY());
    drawPanel(centerX - 50, centerY - 24 + i, 100, 64, g);
    
    // draw menu
    gameOverMenu.centerX = centerX;
    gameOverMenu.topY = centerY + i;    
    gameOverMenu.paint(g);
    
    textRenderer.drawText("game over", centerX - 30, centerY - 22 + i, g);
    
    if (timer == 0)
    {
     nextScreen();
    }
    break;

   case 11: // level clear/ end game
    centerX = screenWidth / 2 - g.getTranslateX();
    centerY = screenHeight / 2 - g.getTranslateY();

    world.render(g);

    if (timer != 20)
    { timer -= 2; }
    
    if (timer > 20)
    {  i = (20 - timer) * 10; }
    else if (timer < 20)
    {  i = (timer - 20) * 10; }
    else {  i = 0; }

    g.translate(-g.getTranslateX(), -g.getTranslateY());
    drawPanel(centerX - 50, centerY - 36 + i, 100, 76, g);
    
    // draw menu
    levelClearMenu.centerX = centerX;
    levelClearMenu.topY = centerY + i;
    
    levelClearMenu.paint(g);    
    textRenderer.drawText("nhi#29m v#57_ho#01n th#01nh", centerX - 35, centerY - 35 + i, g);

    
    if (timer == 0)
    {
     nextScreen();
    }
    break;

   case 12: // info
    centerX = (screenWidth - 128) / 2 - g.getTranslateX();
    centerY = (screenHeight - 128) / 2 - g.getTranslateY();
    
    world.render(g);
    drawPanel(centerX, centerY, 128, 128, g);

    // Here timer is the page index, advanced by the action key in run.
    switch (timer)
    {
     case 0:
      textRenderer.drawText("xin ch#53c m#60ng__b#04n #17#03 ho#01n_th#01nh tr#37 ch#47i_n#01y", centerX + 8, centerY + 3, g);
      break;
      
     case 1:
      textRenderer.drawText("t#00c gi#02___tran an_#17t 84-0900000000", centerX + 8, centerY + 3, g);
      break;
      
     case 2:
      textRenderer.drawText("xin c#02m #47n__- ban t#44 ch#59c_cu#46c thi mobile_games 2005 c#54ng_c#46ng #17#43ng_javavietnam", centerX + 8, centerY + 3, g);
      break;                    

     case 3:
      textRenderer.drawText("xin c#02m #47n__- ba_- m#23_- d#32 t#58_- nh#36c con", centerX + 8, centerY + 3, g);
      break;                    
     
     case 4:
      textRenderer.drawText("xin c#02m #47n__- anh em p303_- b#04n hoang nam__#17#03 #17#36ng g#36p_r#06t nhi#26u y ki#25n_cho game", centerX + 8, centerY + 3, g);
      break;                    
     
     case 5:
      textRenderer.drawText("xin c#02m #47n__anh le van_binh - t#00c_gi#02 game feb14_v#32 #17#03 g#50i k#20m_code trong cu#46c_thi n#11m ngo#00i", centerX + 8, centerY + 3, g);
      break;                    
     
     case 6:
      textRenderer.drawText("xin c#02m #47n__- b#04n - v#32 #17#03_quan t#05m #17#25n_tr#37 ch#47i n#01y", centerX + 8, centerY + 3, g);
      break;                    
     
    }
    break;
  }
 }

 private void nextScreen()
 {
	 System.out.println("TETE");
  switch (state)
  {
   case 2:
    // Every branch except quit sets timer 40, so the next screen slides in.
    switch (startMenu.selected)
    {
     case 0:
      // play game
      state = 5; 
      timer = 40;
      break;
      
     case 1:
      // show the help screen
      state = 4;
      timer = 40;
      break;
      
     case 2:
      // goes to options menu
      state = 3;
      timer = 40;
      break;
      
     case 3:
      // quit the game
      midlet.quit();
      break;   
    }
    break;
   
   case 3: // options menu
    System.out.println(optionsMenu.selected);
    // Items 0 to 2 are toggles and item 3 goes back. Timer 40 is set in both cases, so a toggle
    // replays the slide-in of the same screen.
    if (optionsMenu.selected < 3)
    {
     // check a toggle option to on/off - then write their setup into flash
     optionsMenu.activate();
     applyOptions();
     saveOptions();
    }
    else
    {
     state = 2; // goes to main menu from the options menu
    }
    timer = 40;
    break;
   
   case 5: // select mode menu
    // The first item starts at the counter's level; the other item loads level 11. The stage intro
    // gets timer 20, so it appears at rest and waits for an action.
    if (modeMenu.selected == 0)
    {
     levelNumber = modeMenu.counter;
     loadLevel();
     
     state = 8;
     timer = 20;
    }
    else
    {
     levelNumber = 11;
     loadLevel();
     state = 8;
     timer = 20;
    }
    break;
    
   case 9: // in-game menu
    switch (gameMenu.selected)
    {
     case 0:
      // continue
      state = 7;
      break;
      
     case 1:
      // restart the level
      loadLevel();
      state = 7;
      timer = 20;
      break;
      
     case 2:
      // show the stage intro again
      state = 8;
      timer = 40;
      break;
      
     case 3:
      restartGame();
      break;
    }
    break;
   
   case 10:
    switch (gameOverMenu.selected)
    {
    case 0:
     loadLevel();  
     state = 7;
     timer = 20;     
     break;
    
    case 1:
     restartGame();
    break;
    }
    break;
   
   case 11:
    // Level 12 ends the run. Level 7 shows the info pages, starting at page 0 because timer is 0
    // here. Other levels advance, and only levels below 11 raise bestLevel, so the 11 to 12 path
    // unlocks nothing. Example: clearing level 3 with bestLevel 3 gives levelNumber 4 and
    // bestLevel 4 before saving.
    if (levelNumber == 12)
    {
     restartGame();
    }
    else if (levelNumber == 7)
    {
	 state = 12;
    }
    else
    {
     if (levelClearMenu.selected == 0)
     {
      levelNumber ++;
      
      if (levelNumber < 11 && levelNumber > bestLevel)
      { bestLevel = levelNumber; }
      
      saveOptions(); // write high score into flash
      
	  loadLevel();
	  state = 8;
	  timer = 20;
     }
     
     // The second choice saves the same progress but returns to the main menu instead of loading.
     if (levelClearMenu.selected == 1)
     {      
      levelNumber ++;

      if (levelNumber < 11 && levelNumber > bestLevel)
      { bestLevel = levelNumber; }
      
      saveOptions(); // write high score into flash
      
      restartGame();
     }
    }
    break;
  }
 }
 
 private void loadOptions()
 {
	 
  RecordStore rs = null;
  
  try
  {
   // An empty store gets the defaults as record 1, the id that saveOptions overwrites. Otherwise
   // only record 1 is read.
   rs = RecordStore.openRecordStore("option", true);
   
   byte[] data;
   data = new byte[4];
   data[0] = 1;
   data[1] = 0;
   data[2] = 1;
   data[3] = 1;
   byte[] recData = data; // best level followed by the three option flags
   
   if (rs.getNumRecords() < 1)
   {
    rs.addRecord(recData, 0, recData.length);
   }
   else
   {
    recData = rs.getRecord(1);
   }
   
   rs.closeRecordStore();

   // Any nonzero byte counts as on. Defaults give bestLevel 1 and flags false, true, true.
   bestLevel = recData[0];                             

   for (i = 1; i < 4; i += 1)
   { optionFlags[i - 1] = recData[i] != 0; }
    
   // If anything above throws, the earlier values stay and applyOptions is skipped.
   applyOptions();
  }
  catch(Exception e)
  { }

  Runtime.getRuntime().gc();
 }
 
 private void saveOptions()
 {
  RecordStore rs = null;
  
  try
  {
   rs = RecordStore.openRecordStore("option", true);
   
   byte[] data;
   data = new byte[4];
   data[0] = 1;
   data[1] = 0;
   data[2] = 1;
   data[3] = 1;
   byte[] recData = data; // best level followed by the three option flags
   
   // All default bytes are replaced: byte 0 by bestLevel and bytes 1 to 3 by 0 or 1.
   recData[0] = bestLevel;

   for (i = 1; i < 4; i += 1)
   {
    if (optionFlags[i - 1] == false)
    { recData[i] = 0; }
    else
    { recData[i] = 1; }
   }
   
   // Record 1 must already exist; loadOptions creates it at the start of run. Errors are ignored.
   rs.setRecord(1, recData, 0, recData.length);
   rs.closeRecordStore();
  }
   
  catch(Exception e)
  { }

  Runtime.getRuntime().gc();
 }
 
 private void applyOptions()
 {
  try
  {
   world.cheat = optionFlags[0];
   // Because the counter is reset to bestLevel, the mode menu opens at the highest unlocked level.
   modeMenu.counter = bestLevel;
   modeMenu.maxCounter = bestLevel;
  }
  catch(Exception e)
  { }
 }
 
 private void loadLevel()
 {
  InputStream is;

  try
  {
   world.reset();

   is = (getClass().getResourceAsStream(new StringBuffer().append("/map/level").append(levelNumber).append(".map").toString()));

   // the first value of the map file is not used
   readNumber(is);
   
   // Every value is two ASCII digits plus a separator. The order is: one ignored value, mapSize,
   // mapSize squared tiles row by row, counted lists of item, object and hero triples, a counted
   // list of paths each with its own length, and the stage count with four values per stage.
   mapSize = readNumber(is);

   for (i = 0; i < mapSize; i += 1)
   {
    for (int j = 0; j < mapSize; j += 1)
    { tiles[i][j] = readNumber(is); }
   }
   
   System.gc();
   
   // Each list starts with its row count; a count of 0 gives an empty array.
   items = new int[readNumber(is)][3];
   
   for (i = 0; i < items.length; i += 1)
   {
    items[i][0] = readNumber(is);
    items[i][1] = readNumber(is);
    items[i][2] = readNumber(is);
   }

   System.gc();

   objects = new int[readNumber(is)][3];
   
   for (i = 0; i < objects.length; i += 1)
   {
    objects[i][0] = readNumber(is);
    objects[i][1] = readNumber(is);
    objects[i][2] = readNumber(is);
   }
   
   System.gc();
   
   heroes = new int[readNumber(is)][3];
   
   for (i = 0; i < heroes.length; i += 1)
   {
    heroes[i][0] = readNumber(is);
    heroes[i][1] = readNumber(is);
    heroes[i][2] = readNumber(is);
   }
   
   // Paths are jagged: each row's length is read just before its values.
   paths = new int[readNumber(is)][];

   for (i = 0; i < paths.length; i += 1)
   {
    paths[i] = new int[readNumber(is)];
    
    for (int j = 0; j < paths[i].length; j += 1)
    { paths[i][j] = readNumber(is); }
   }
   
   System.gc();
   
   byte[] content = null;

   try
   {
    // The text file is split on ';' into at most five labels, one per stage.
    InputStream textStream = (getClass().getResourceAsStream(new StringBuffer().append("/map/level").append(levelNumber).append(".txt").toString()));
    content = new byte[textStream.available()];
    textStream.read(content);
   }   
   catch(Exception e)
   { }
   
   // If the text resource could not be read, content is still null here and the exception reaches
   // the outer handler.
   String tempString = new String(content);
   String[] stageLabel = {"", "", "", "", ""};
   
   int k = 0;
   
   // Example: "a;b;c" gives labels a, b, c and leaves the rest empty. A fifth ';' moves k past the
   // array and also ends in the handler.
   for (i = 0; i < tempString.length(); i += 1)
   {
    if (tempString.charAt(i) == ';')
    { k ++; }
    else
    { stageLabel[k] = new StringBuffer().append(stageLabel[k]).append(tempString.charAt(i)).toString(); }
   }

   // Stage data follows the paths in the same .map stream, read after the text file.
   int stageCount = readNumber(is);
   
   world.stageCount = stageCount;
   
   for (i = 0; i < stageCount; i += 1)
   {
    int condition = readNumber(is);
    int[] data = new int[] { readNumber(is), readNumber(is), readNumber(is) };
    world.stages[i] = new Condition(world, condition, data, textRenderer, stageLabel[i]);
   }
   System.gc();
   
   // Build order: view from tiles, items, objects, explosion, heroes, monsters, weapons, HUD.
   // Stage 0's overlay reads heroBars only after these calls.
   world.currentStage = 0;
   world.initView(mapSize, tiles);
   world.createItems(items);
   world.createObjects(objects);
   world.createExplosion();
   world.createHeroes(heroes);
   world.createMonsters(paths);
   world.linkWeapons();
   world.createHud();
   world.bindWeapons();
   world.stages[0].overlay = world.heroBars[2];
   
   if (levelNumber == 11)
   {
    // On level 11 the first monster starts in state 2.
    world.monsters[0].state = 2;
   }
   
   world.gameOver = false;
   world.camera.scrollTo(world.heroPieces[world.activeIndex].x, world.heroPieces[world.activeIndex].y); 
  }
  
  catch(Exception e)
  {
   // Any failure while loading prints an error and quits the midlet.
   System.out.println("Error loading map !");
   midlet.quit();
  }

  System.gc();
 }

 private static int readNumber(InputStream is)
 {
  try
  {
   // suppose there are no negative numbers
   int value = 0 + (((is.read() - 48) * 10) + (is.read() - 48));
   is.read(); // skip the separator
   return value; 
  }
  
  catch(Exception e)
  {
   // Any exception while reading gives -1.
   return -1;
  }
 }
 
 private void restartGame()
 {
  // Returns to the main menu with a slide-in and reloads options, so the mode counter picks up any
  // new bestLevel.
  timer = 40;
  state = 2;
  loadOptions();
 }
 
 /**
  * Draws a light grey box with a black border, chain pieces from charImage hanging from its top
  * past the screen top, and a row of 11 by 6 tiles along the top and bottom edges.
  */
 private void drawPanel(int posX, int posY, int sizeX, int sizeY, Graphics g)
 {
  // hanging chains from the panel up to the top of the screen
  for (scrollY = posY; scrollY > -30; scrollY -= 10)
  {
   // Chain pieces 10 px tall are drawn every 10 px from posY upward until y reaches -30 or less,
   // 10 px in from the left and 20 px in from the right.
   g.drawRegion(world.charImage, 36, 80, 8, 10, Sprite.TRANS_NONE, posX + sizeX - 20, scrollY, Graphics.TOP | Graphics.LEFT);   
   g.drawRegion(world.charImage, 36, 80, 8, 10, Sprite.TRANS_NONE, posX + 10, scrollY, Graphics.TOP | Graphics.LEFT);   
  }

  g.setColor(0xDEDEDE);
  g.fillRect(posX, posY, sizeX, sizeY);

  g.setColor(0x000000);
  g.drawRect(posX, posY, sizeX, sizeY);
  
  // Edge tiles start 3 px left of the box and step 10 px. With posX 10 and sizeX 99 they land at x
  // = 7, 17 up to 97, ten tiles; the corner tile at 102 then closes the right end.
  for (scrollY = posX - 3; scrollY < posX + sizeX - 7; scrollY += 10)
  {
   g.drawRegion(world.charImage, 36, 74, 11, 6, Sprite.TRANS_NONE, scrollY, posY - 4, Graphics.TOP | Graphics.LEFT);   
   g.drawRegion(world.charImage, 36, 74, 11, 6, Sprite.TRANS_NONE, scrollY, posY + sizeY - 1, Graphics.TOP | Graphics.LEFT);
  }

  g.drawRegion(world.charImage, 36, 74, 11, 6, Sprite.TRANS_NONE, posX + sizeX - 7, posY - 4, Graphics.TOP | Graphics.LEFT);
  g.drawRegion(world.charImage, 36, 74, 11, 6, Sprite.TRANS_NONE, posX + sizeX - 7, posY + sizeY - 1, Graphics.TOP | Graphics.LEFT); 
 }
}
