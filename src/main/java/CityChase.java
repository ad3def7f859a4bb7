/*
 * Runs a side-scrolling driving mode in which a car holds its spot while the road and hazards
 * scroll left, working through a list of waves. A wave is either a gang of up to two roaming
 * enemies that the car shoots, or one of two bosses that throw grenades or drop bombs while
 * obstacles roll in. start or loadState lay out the play area through setupLayout and build the
 * wave list in startGame. nextWave then advances waveIndex, and update, called every frame, runs a
 * phase state machine, moves every SpriteEngine object, resolves collisions and pushes health,
 * score and wave progress into the inherited HUD bars. All state is static, so every instance
 * shares it, and spawnEffect and hitByShot are the shared helpers for creating objects and
 * matching shots to targets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Extends BaseScreen and writes its inherited fields (score, level, mode, softkey, bar and
 * HUD fields) directly, then calls updateHud to redraw.
 */
public class CityChase extends BaseScreen
{
  /**
   * 0 is the gang wave and 1 and 2 are the two bosses; -1 until the first wave. nextWave reads the
   * old value to flag the previous boss before overwriting it.
   */
  private static int waveType = -1;
  /**
   * Set by spawnWave and cleared by nextWave, so the phase 2 update spawns each wave exactly once.
   */
  private static boolean waveSpawned = false;
  /**
   * Set by the skip cheat; while true, debris, obstacles and hazards do no damage. startGame and
   * spawnWave clear it.
   */
  private static boolean waveSkipped = false;
  
  // Waves per difficulty, each entry is {wave type, wave level}.
  private static final int[][][] WAVES = {
    {
     {
      2, 0
     },{
      1, 0
     },{
      0, 0
     }
    },{
     {
      1, 1
     },{
      2, 1
     },{
      0, 1
     }
    },{
     {
      2, 2
     },{
      1, 2
     },{
      0, 2
     }
    },{
     {
      1, 3
     },{
      2, 3
     },{
      0, 3
     }
    }
   };
  
  /**
   * Flat copy of the waves for the chosen difficulty, or of every difficulty in order (12 entries)
   * when level is -1; nextWave walks it by waveIndex.
   */
  private static int[][] waveList = null;
  
  /**
   * Starts one below the first wave to play, because nextWave pre-increments it.
   */
  private static int waveIndex;
  
  /**
   * 0 to 3; scales gang size, boss speed, timing and hit counts in spawnWave and limits which
   * obstacles spawnEffect may pick.
   */
  private static int waveLevel;
  
  /**
   * Tick state: 0 car driving to its spot, 2 wave in play, 3 wave cleared and waiting on car timer
   * 2, 1 driving off after the last wave, 5 waiting on the closing message, 4 car wrecked.
   */
  private static int phase;
  
  // Speeds are in 22.10 fixed point.
  private static final int SCROLL_SPEED = (Device.screenWidth << 10) / 32;
  
  /**
   * Like SCROLL_SPEED, scales with screen width: for a 176-pixel screen SCROLL_SPEED is (176 <<
   * 10) / 32 = 5632 and this is (176 << 10) / 12 = 15018, subtracted from backgroundOffset each
   * tick.
   */
  private static final int BACKGROUND_SPEED = (Device.screenWidth << 10) / 12;
  
  /**
   * Road surface y in pixels; falling objects are snapped to groundY << 10 when they reach it.
   */
  private static int groundY;
  
  // Obstacle types with the lowest wave level at which they appear.
  private static final int[][] OBSTACLES = { {51, 0}, {48, 0}, {50, 1}, {49, 1}, {46, 2}, {47, 3} };
  
  /**
   * Object indices of the car's five parts; update copies the car's position to the turret, driver
   * and wheels every frame so they move as one.
   */
  private static int turretSprite = -1;
  
  private static int driverSprite = -1;
  
  private static int carSprite = -1;
  
  private static int frontWheelSprite = -1;
  
  private static int rearWheelSprite = -1;
  
  /**
   * Object index of the wave type 2 boss, -1 when none; nextWave flags it 4 and clears it when
   * that wave ends.
   */
  private static int waveTwoBoss = -1;
  
  /**
   * Object index of the wave type 1 boss, -1 when none; cleared by nextWave the same way.
   */
  private static int waveOneBoss = -1;
  
  /**
   * Fixed point after setupLayout: the car enters from carSpawnX, stops at carTargetX at each wave
   * start and drives to carExitX after the last wave.
   */
  private static int carTargetX;
  
  private static int carSpawnX;
  
  private static int carExitX;
  
  /**
   * 0 to 100; reaching 0 during phase 2 wrecks the car.
   */
  private static int health;
  
  /**
   * Blink frames left; odd values set flag 8 on all car parts and even values clear it, so the car
   * flashes every other frame.
   */
  private static int hurtBlink;
  
  /**
   * Pixel offset and size taken from columns 0, 1, 4 and 5 of the first frame of the car's type in
   * SpriteEngine.frames.
   */
  private static int carOffsetX;
  
  private static int carOffsetY;
  
  private static int carWidth;
  
  private static int carHeight;
  
  /**
   * Pixel y that puts the car's frame bottom (offset plus height) on groundY.
   */
  private static int carGroundY;
  
  /**
   * Swapped to WHEEL_JUMP_ANIM on a jump and back to WHEEL_DRIVE_ANIM on landing.
   */
  private static final int WHEEL_DRIVE_ANIM = SpriteEngine.wheelDriveAnim;
  
  private static final int WHEEL_JUMP_ANIM = SpriteEngine.wheelJumpAnim;
  
  /**
   * Up to three live shots, -1 for a free slot; hitByShot frees a slot when its shot hits.
   */
  private static int[] shots = null;
  
  /**
   * Per-slot gang state (two slots): object index, health, blink counter and a fixed-point roaming
   * target. A slot becomes -1 when its enemy is beaten, which hands the object to the
   * falling-wreck branch of update.
   */
  private static int[] enemies = null;
  
  private static int[] enemyHealth = null;
  
  private static int[] enemyBlink = null;
  
  private static int[] enemyTargetX = null;
  
  private static int[] enemyTargetY = null;
  
  /**
   * Sum of the gang's health and its starting total, which drive the wave bar; the gang wave ends
   * when enemiesHealth reaches 0.
   */
  private static int enemiesHealth;
  
  private static int enemiesMaxHealth;
  
  /**
   * Spawn x in pixels; the min and max bounds that follow are fixed point and bound the roaming
   * targets.
   */
  private static int enemySpawnX;
  
  private static int enemyMinX;
  
  private static int enemyMaxX;
  
  private static int enemyMinY;
  
  private static int enemyMaxY;
  
  /**
   * Timer 2 delay between obstacles rolled in during the wave one boss fight.
   */
  private static int bossOneObstacleDelay;
  
  /**
   * Boss two spawn position in pixels and the pixel x it must pass to leave.
   */
  private static int bossTwoY;
  
  private static int bossTwoX;
  
  private static int bossTwoExitX;
  
  private static int bossTwoMaxSpeed;
  
  private static int bossTwoAccel;
  
  private static int bossTwoDropDelay;
  
  /**
   * Drops left for boss two; one per bomb, and the boss leaves at 0.
   */
  private static int bossTwoDrops;
  
  /**
   * Grenade catches still needed before boss one leaves; each grenade that collides with the car
   * costs one.
   */
  private static int bossOneHits;
  
  private static int bossOneX;
  
  private static int bossOneExitX;
  
  /**
   * Fixed-point drop of bossOneY per catch, so after all catches the boss has moved waveLevel/3 of
   * the way from bossOneTopY to bossOneBottomY.
   */
  private static int bossOneDescend;
  
  private static int bossOneTopY;
  
  private static int bossOneBottomY;
  
  private static int bossOneMinX;
  
  private static int bossOneMaxX;
  
  private static int bossOneTargetX;
  
  /**
   * Fixed-point height boss one eases down to; only ever grows during a wave.
   */
  private static int bossOneY;
  
  private static int bossOneMaxSpeed;
  
  private static int bossOneAccel;
  
  private static int bossOneThrowDelay;
  
  /**
   * The play area is the screen below a 30-pixel HUD strip; setupLayout and paint use the same
   * 30 offset.
   */
  public static final int screenWidth = Device.screenWidth;
  
  public static final int playHeight = Device.screenHeight - 30;
  
  /**
   * Wave bar colour rows by style: 0 gang, 1 boss one, 2 boss two, 3 before a wave spawns; each
   * row is back, good, fair, warn, danger.
   */
  private static int[][] waveBarColors = null;
  
  /**
   * Health bar colour rows: 0 in campaign mode, 1 otherwise.
   */
  private static int[][] modeBarColors = null;
  
  /**
   * Wave bar style update applies on its next run, -1 when none; update copies the row into the bar3
   * fields and resets this.
   */
  private static int pendingBarStyle = -1;
  
  /**
   * Allocates the static arrays only when still null, but clears their slots on every
   * construction, then fills the inherited HUD, title and default high-score fields.
   */
  public CityChase()
  {
    if (enemies == null)
    {
      enemies = new int[2];
    }
    
    if (enemyHealth == null)
    {
      enemyHealth = new int[2];
    }
    
    if (enemyBlink == null)
    {
      enemyBlink = new int[2];
    }
    
    if (enemyTargetX == null)
    {
      enemyTargetX = new int[2];
    }
    
    if (enemyTargetY == null)
    {
      enemyTargetY = new int[2];
    }
    
    // Target arrays are not reset; spawnWave writes them before any use.
    for (int slot = 0; slot < 2; slot++)
    {
      enemies[slot] = -1;
      enemyHealth[slot] = -1;
      enemyBlink[slot] = -1;
    }
    
    if (shots == null)
    {
      shots = new int[3];
    }
    
    for (int slot = 0; slot < 3; slot++)
    {
      shots[slot] = -1;
    }
    
    softKeyIcon = 52;
    this.softKeyStyle = 1;
    
    scale = 4109;
    needsRefresh = true;
    hudItems = new int[][] {
      {
        0, -1
      }
    };
    showBars = true;
    hudBackColor = -6637;
    colorGood = 2132000;
    colorFair = 16772096;
    colorWarn = 16746496;
    colorDanger = 16711680;
    
    if (modeBarColors == null)
    {
      // Rows differ only in their background value.
      modeBarColors = new int[][] {
        {-256, 2132000, 16772096, -1, 16711680},
        {-254, 2132000, 16772096, -1, 16711680}
      };
    }
    
    if (waveBarColors == null)
    {
      waveBarColors = new int[][] {
        {-7661, 2132000, 16772096, 16746496, 16711680},
        {-6782, 2132000, 16772096, -1, 16711680},
        {-7806, 2132000, 16772096, -1, 16711680},
        {-256, 2132000, 16772096, -1, 16711680}
      };
    }
    
    bar1Back = modeBarColors[0][0];
    bar1Good = modeBarColors[0][1];
    bar1Fair = modeBarColors[0][2];
    bar1Warn = modeBarColors[0][3];
    bar1Danger = modeBarColors[0][4];
    
    bar3Back = waveBarColors[3][0];
    bar3Good = waveBarColors[3][1];
    bar3Fair = waveBarColors[3][2];
    bar3Warn = waveBarColors[3][3];
    bar3Danger = waveBarColors[3][4];
    
    nameText = 68;
    firstHelpPage = 43;
    super.lastHelpPage = 44;
    enabledInGame = true;
    enabledInMenu = false;
    
    namesShort = new String[] {
      "KID", "ACE", "ZAP", "FBI", "VIP", "KGB", "JET", "SKY", "ROX", "FOX"
    };
    scoresText = new String[] {
      "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"
    };
    
    names = new String[] {
      "KID", "ACE", "ZAP", "FBI", "VIP", "KGB", "JET", "SKY", "ROX", "FOX"
    };
    scores = new String[] {
      "20000", "18500", "17000", "15500", "14000", "12500", "11000", "9500", "8000", "6500"
    };
  }
  
  /**
   * Returns 64, 65, 66 or 67 for modes 1, 2, 4 and 8 and 68 for any other value; these are the
   * same mode bits start maps to difficulties 0 to 3.
   */
  public int getNameText(int selectedMode)
  {
    switch (selectedMode)
    {
    case 1: 
      return 64;
    
    case 2: 
      return 65;
    
    case 4: 
      return 66;
    
    case 8: 
      return 67;
    }
    return 68;
  }
  
  /**
   * setupLayout always runs; only a new game resets the score, picks difficulty from the mode bit
   * and rebuilds the waves. Health bar colours then follow campaign mode, and dirtyMask 7 marks all
   * three bars (bits 1, 2 and 4) for updateHud.
   */
  public boolean start(boolean newGame, boolean campaign, int newMode)
  {
    BaseScreen.missionMode = campaign;
    this.mode = newMode;
    setupLayout();
    
    if (newGame)
    {
      // A mode outside 1, 2, 4 and 8 leaves level -1, which makes startGame chain every
      // difficulty's waves.
      super.level = -1;
      super.score = 0;
      switch (this.mode)
      {
      case 1: 
        super.level = 0;
        break;
      
      case 2: 
        super.level = 1;
        break;
      
      case 4: 
        super.level = 2;
        break;
      
      case 8: 
        super.level = 3;
        break;
      }
      
      startGame(-1);
    }
    
    bar1Back = modeBarColors[BaseScreen.missionMode ? 0 : 1][0];
    bar1Good = modeBarColors[BaseScreen.missionMode ? 0 : 1][1];
    bar1Fair = modeBarColors[BaseScreen.missionMode ? 0 : 1][2];
    bar1Warn = modeBarColors[BaseScreen.missionMode ? 0 : 1][3];
    bar1Danger = modeBarColors[BaseScreen.missionMode ? 0 : 1][4];
    
    displayedLives = health;
    bar1Max = 100;
    bar1Low = false;
    
    // The score bar is used only outside campaign mode.
    if (!BaseScreen.missionMode) {
      this.displayedScore = super.score;
    }
    dirtyMask = 7;
    updateHud();
    
    return true;
  }
  
  // Derives the play field, car and boss limits from the frame sizes.
  private static void setupLayout()
  {
    SpriteEngine.setBackgroundColor(12284090);
    SpriteEngine.setFrozen(true);
    SpriteEngine.tileBackground = false;
    SpriteEngine.cameraX = 0;
    SpriteEngine.autoScroll = false;
    
    // The viewport starts 30 pixels down, under the HUD, and the world is exactly the view, so the
    // camera never scrolls; motion comes from moving objects left instead.
    SpriteEngine.setViewport(0, 30, screenWidth, playHeight);
    
    SpriteEngine.worldWidth = SpriteEngine.viewWidth;
    SpriteEngine.worldHeight = SpriteEngine.viewHeight;
    
    SpriteEngine.cameraY = 0;
    SpriteEngine.gravity = -3686;
    // Half the road's inner height (floorBottom minus floorTop) above the world's bottom.
    groundY = SpriteEngine.worldHeight - (SpriteEngine.floorBottom - SpriteEngine.floorTop >> 1);
    
    // Gang enemies spawn with their frame at the right edge and roam up to one view width left of
    // that. In y they stay between half their own height from the top and two of their heights
    // above the car's roof.
    enemySpawnX = SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][0];
    enemyMinX = enemySpawnX - SpriteEngine.viewWidth << 10;
    enemyMaxX = enemySpawnX - SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][4] << 10;
    enemyMinY = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][5] >> 1 << 10;
    
    enemyMaxY = groundY - SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][5] - (SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][5] << 1) << 10;
    
    // Both bosses start with their frame at the right edge; their exit x lies a full view plus one
    // frame width further left.
    bossTwoX = SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[11][2]][0];
    bossTwoExitX = bossTwoX - SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[11][2]][4];
    bossTwoY = 40 + (SpriteEngine.frames[SpriteEngine.typeInfo[11][2]][5] >> 1);
    
    bossOneX = SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][0];
    bossOneExitX = bossOneX - SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][4];
    // Boss one moves between 40 pixels from the top and the car's roof line, each corrected by its
    // frame y offset. Its x range stays two widths right of the exit and one width in from its
    // start.
    bossOneTopY = 40 - SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][1] << 10;
    bossOneBottomY = groundY - SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][5] + SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][1] << 10;
    bossOneMinX = bossOneExitX + (SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][4] << 1) << 10;
    bossOneMaxX = bossOneX - SpriteEngine.frames[SpriteEngine.typeInfo[12][2]][4] << 10;
    
    SpriteEngine.centerCamera(0 + (screenWidth >> 1), 30 + (playHeight >> 1), 36);
    
    carWidth = SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][4];
    carHeight = SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][5];
    
    carOffsetX = SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][0];
    carOffsetY = SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][1];
    
    // Pixel y of the car object that rests its frame on the road.
    carGroundY = groundY - (carHeight + carOffsetY);
    
    // The car stops half its width right of SpriteEngine.startX, spawns one width left of it and
    // leaves a full view right of it. Example: startX 20, offset 0 and width 40 give spawn -20,
    // target 40 and exit 20 + viewWidth.
    int baseX = SpriteEngine.startX - carOffsetX;
    carTargetX = baseX + (carWidth >> 1);
    
    carSpawnX = baseX - carWidth;
    carExitX = baseX + SpriteEngine.viewWidth;
    
    // Shifted only here, so the arithmetic above stays in pixels.
    carTargetX <<= 10;
    carSpawnX <<= 10;
    carExitX <<= 10;
  }
  
  /**
   * Resets health and every object, rebuilds the car from five parts at carSpawnX, copies the wave
   * table into waveList and starts the wave after startWave. Callers pass -1 for a new game or the
   * saved index, which nextWave then increments.
   */
  private void startGame(int startWave)
  {
    waveIndex = startWave;
    
    health = 100;
    hurtBlink = 0;
    
    waveSkipped = false;
    
    SpriteEngine.clearSprites();
    
    turretSprite = SpriteEngine.spawn(55, 0, 0, SpriteEngine.turretIdleAnim, 0, 0, 0);
    driverSprite = SpriteEngine.spawn(56, 0, 0, SpriteEngine.driverIdleAnim, 0, 0, 0);
    
    frontWheelSprite = SpriteEngine.spawn(44, 0, 0, WHEEL_DRIVE_ANIM, 0, 0, 0);
    rearWheelSprite = SpriteEngine.spawn(45, 0, 0, WHEEL_DRIVE_ANIM, 0, 0, 0);
    
    // spawn takes pixels, hence carSpawnX >> 10; the parts then copy the car's fixed-point
    // posX and posY directly.
    carSprite = SpriteEngine.spawn(43, carSpawnX >> 10, carGroundY, SpriteEngine.carDriveAnim, 0, 0, 0);
    
    SpriteEngine.posX[turretSprite] = SpriteEngine.posX[carSprite];
    SpriteEngine.posY[turretSprite] = SpriteEngine.posY[carSprite];
    
    SpriteEngine.posX[driverSprite] = SpriteEngine.posX[carSprite];
    SpriteEngine.posY[driverSprite] = SpriteEngine.posY[carSprite];
    
    SpriteEngine.posX[frontWheelSprite] = SpriteEngine.posX[carSprite];
    SpriteEngine.posY[frontWheelSprite] = SpriteEngine.posY[carSprite];
    
    SpriteEngine.posX[rearWheelSprite] = SpriteEngine.posX[carSprite];
    SpriteEngine.posY[rearWheelSprite] = SpriteEngine.posY[carSprite];
    
    if (super.level > -1)
    {
      // Copied value by value, so waveList never shares rows with WAVES.
      waveList = new int[WAVES[super.level].length][2];
      
      for (int wave = 0; wave < WAVES[super.level].length; wave++)
      {
        for (int field = 0; field < 2; field++)
        {
          waveList[wave][field] = WAVES[super.level][wave][field];
        }
      }
    }
    else
    {
      // No difficulty chosen: play the waves of every difficulty in a row.
      int total = 0;
      // Two passes: count the entries, then copy every difficulty's waves in order; four
      // difficulties of three waves give 12 entries.
      for (int level = 0; level < WAVES.length; level++)
      {
        total += WAVES[level].length;
      }
      
      waveList = new int[total][2];
      
      int target = 0;
      for (int level = 0; level < WAVES.length; level++)
      {
        for (int wave = 0; wave < WAVES[level].length; wave++)
        {
          for (int field = 0; field < 2; field++)
          {
            waveList[target][field] = WAVES[level][wave][field];
          }
          target++;
        }
      }
    }
    
    nextWave();
    
    // Style 3 shows the neutral wave bar until spawnWave sets the wave's own style.
    pendingBarStyle = 3;
    
    softKeyIcon = 0;
    this.softKeyStyle = 0;
    needsInit = true;
    
    SpriteEngine.counters[0] = 0;
    SpriteEngine.flashHud(-1, 2);
  }
  
  /**
   * Past the last wave it sets phase 1, drives the car right and shows the win text in campaign
   * mode or the final score otherwise. Campaign mode also completes the level and, on the highest
   * difficulty, sets this game's bit in Progress.completedMask. Otherwise it flags the previous boss,
   * loads the new type and level, sends the car toward carTargetX and shows the wave title.
   * spawnWave runs later, from update.
   */
  public void nextWave()
  {
    // Text buffer 3 holds the message text and is emptied before each message built here.
    Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
    
    if (++waveIndex >= waveList.length)
    {
      phase = 1;
      
      SpriteEngine.velX[carSprite] = 4096;
      
      if (BaseScreen.missionMode)
      {
        Device.textBuffers[3].append(GameStrings.strings[75]);
        
        // Only difficulty 3 unlocks; a run through every wave with level -1 does not.
        if ((super.level >= WAVES.length - 1) && ((Progress.completedMask & 1 << modeIndex) == 0)) {
          Progress.completedMask |= 1 << modeIndex;
        }
        SpriteEngine.recordCompletion();
      }
      else
      {
        Device.textBuffers[3].append(GameStrings.strings[77]);
        Device.textBuffers[3].append(super.score);
      }
      SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Device.screenHeight, 16, -1, BaseScreen.missionMode ? 6 : 3, false);
      
      return;
    }
    
    // waveType still holds the finished wave here, so its boss is flagged 4 and its index cleared
    // before the new type is read.
    switch (waveType)
    {
    case 1: 
      if (waveOneBoss > -1)
      {
        SpriteEngine.flags[waveOneBoss] |= 4;
      }
      waveOneBoss = -1;
      break;
    
    case 2: 
      if (waveTwoBoss > -1)
      {
        SpriteEngine.flags[waveTwoBoss] |= 4;
      }
      waveTwoBoss = -1;
      break;
    }
    
    waveType = waveList[waveIndex][0];
    
    waveLevel = waveList[waveIndex][1];
    phase = 0;
    
    // The car moves at 4096 (4 pixels per tick) toward its spot; phase 0 snaps it in place once it
    // passes carTargetX.
    if (SpriteEngine.posX[carSprite] != carTargetX) {
      SpriteEngine.velX[carSprite] = SpriteEngine.posX[carSprite] < carTargetX ? 4096 : -4096;
    } else {
      SpriteEngine.velX[carSprite] = 0;
    }
    
    waveSpawned = false;
    SpriteEngine.flashHud(2, 3);
    
    // The appended title is the text the message below displays.
    switch (waveType)
    {
    case 0: 
      Device.textBuffers[3].append(GameStrings.strings[82]);
      break;
    
    case 1: 
      Device.textBuffers[3].append(GameStrings.strings[83]);
      break;
    
    case 2: 
      Device.textBuffers[3].append(GameStrings.strings[84]);
    }
    
    // Phase 0 does not move on to phase 2 until this message is gone.
    SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Device.screenHeight, 16, -1, 1, true);
  }
  
  /**
   * Creates the current wave's actors and sets its counters from waveLevel; called once per wave
   * from the phase 2 update.
   */
  public static void spawnWave()
  {
    waveSpawned = true;
    
    switch (waveType)
    {
    case 0: 
      // One enemy at levels 0 and 1, two at levels 2 and 3.
      int count = Math.min((waveLevel >> 1) + 1, 2);
      
      for (int slot = 0; slot < 2; slot++) {
        enemies[slot] = -1;
      }
      // Enemies sit 1.5 frame widths apart; a 32-pixel frame gives 48 pixels.
      int spacing = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][4] * 3 >> 1;
      for (int slot = 0; slot < count; slot++)
      {
        enemies[slot] = SpriteEngine.spawn(9, enemySpawnX, Device.randomRange(enemyMinY, enemyMaxY) >> 10, SpriteEngine.enemyAnim, 1, 0, 0);
        
        SpriteEngine.posX[enemies[slot]] += slot * spacing << 10;
        
        // Each enemy gets a child object whose position update keeps equal to its parent's.
        SpriteEngine.attach(enemies[slot], SpriteEngine.spawn(10, SpriteEngine.posX[enemies[slot]] >> 10, SpriteEngine.posY[enemies[slot]] >> 10, SpriteEngine.enemyRiderAnim, 1, 0, 0));
        
        enemyTargetX[slot] = Device.randomRange(enemyMinX, enemyMaxX);
        enemyTargetY[slot] = Device.randomRange(enemyMinY, enemyMaxY);
        
        enemyHealth[slot] = 100;
        enemyBlink[slot] = 0;
        
        // Timer 1 sets when the enemy next drops a bomb, redrawn from 4000 to 7000 after each
        // drop.
        SpriteEngine.setTimer(enemies[slot], 1, Device.randomRange(4000, 7000));
      }
      
      // Two enemies give enemiesHealth and enemiesMaxHealth of 200.
      enemiesHealth = 100 * count;
      enemiesMaxHealth = enemiesHealth;
      
      pendingBarStyle = 0;
      
      break;
    
    case 1: 
      waveOneBoss = SpriteEngine.spawn(12, bossOneX, bossOneTopY >> 10, SpriteEngine.bossOneAnim, 2, 0, 0);
      
      // Level 0 gives speed 3072, accel 384, throw delay 2000, 10 catches and obstacle delay 3000;
      // level 3 gives 5120, 640, 3000, 20 and 2000. Integer division gives 13 and 16 catches at
      // levels 1 and 2.
      bossOneMaxSpeed = 3072 + 2048 * waveLevel / 3;
      bossOneAccel = bossOneMaxSpeed >> 3;
      
      bossOneThrowDelay = 2000 + 1000 * waveLevel / 3;
      
      bossOneHits = 10 + 10 * waveLevel / 3;
      
      bossOneObstacleDelay = 2000 + 1000 * (3 - waveLevel) / 3;
      
      // At level 0 the product is 0, so boss one never descends.
      bossOneDescend = (bossOneBottomY - bossOneTopY) * waveLevel / 3 / bossOneHits;
      
      // Timers are armed only when spawn returned a valid index.
      if (waveOneBoss >= 0)
      {
        SpriteEngine.setTimer(waveOneBoss, 1, bossOneThrowDelay);
        SpriteEngine.setTimer(waveOneBoss, 2, bossOneObstacleDelay);
      }
      
      bossOneTargetX = Device.randomRange(bossOneMinX, bossOneMaxX);
      bossOneY = bossOneTopY;
      
      pendingBarStyle = 1;
      
      break;
    
    case 2: 
      waveTwoBoss = SpriteEngine.spawn(11, bossTwoX, bossTwoY, SpriteEngine.bossTwoAnim, 2, 0, 0);
      
      // Level 0 gives speed 2048, accel 256, drop delay 3000 and 5 drops; level 3 gives 5120, 640,
      // 4000 and 10 drops.
      bossTwoMaxSpeed = 2048 + 3072 * waveLevel / 3;
      
      bossTwoAccel = bossTwoMaxSpeed >> 3;
      
      bossTwoDropDelay = 3000 + 1000 * waveLevel / 3;
      
      bossTwoDrops = 5 + 5 * waveLevel / 3;
      
      if (waveTwoBoss >= 0) {
        SpriteEngine.setTimer(waveTwoBoss, 1, bossTwoDropDelay);
      }
      
      pendingBarStyle = 2;
    }
    
    // A new wave clears the skip cheat, so damage applies again.
    waveSkipped = false;
  }
  
  /**
   * Draws background, objects and overlay clipped to the play area under the HUD, in that order so
   * objects cover the background.
   */
  public void paint(Graphics graphics)
  {
    SpriteEngine.drawBackground(graphics, 0, 30, screenWidth, playHeight);
    
    SpriteEngine.drawSprites(graphics, 0, 30, screenWidth, playHeight);
    
    SpriteEngine.drawOverlay(graphics, 0, 30, screenWidth, playHeight);
  }
  
  /**
   * Order matters: blinking and smoke, landing, the skip cheat and the phase machine, then
   * steering and firing, part syncing, per-object movement and collisions, shots, the wreck and
   * finally the HUD, which reads the change flags gathered along the way. vulnerable is fixed
   * before the phase switch, so a phase change this frame does not alter damage.
   */
  public void update()
  {
    boolean shootingWave = false;
    boolean bossWave = false;
    boolean healthChanged = false;
    boolean scoreChanged = false;
    boolean waveBarChanged = false;
    
    // Blink the car while it recovers from a hit.
    if (hurtBlink > 0)
    {
      hurtBlink--;
      
      if (hurtBlink % 2 == 1)
      {
        if ((SpriteEngine.flags[carSprite] & 8) == 0)
        {
          SpriteEngine.flags[carSprite] |= 8;
          SpriteEngine.flags[turretSprite] |= 8;
          SpriteEngine.flags[driverSprite] |= 8;
          SpriteEngine.flags[frontWheelSprite] |= 8;
          SpriteEngine.flags[rearWheelSprite] |= 8;
        }
      }
      else if ((SpriteEngine.flags[carSprite] & 8) != 0)
      {
        SpriteEngine.flags[carSprite] &= ~8;
        SpriteEngine.flags[turretSprite] &= ~8;
        SpriteEngine.flags[driverSprite] &= ~8;
        SpriteEngine.flags[frontWheelSprite] &= ~8;
        SpriteEngine.flags[rearWheelSprite] &= ~8;
      }
    }
    
    // At half health or less the car smokes from a random point in the left half of its frame,
    // every 500 on timer 3, or every 250 at 25 or less.
    if ((health <= 50) && (carSprite > -1) && (SpriteEngine.getTimer(carSprite, 3) <= 0))
    {
      spawnEffect(0, (SpriteEngine.posX[carSprite] >> 10) + carOffsetX + Device.randomInt(carWidth >> 1), (SpriteEngine.posY[carSprite] >> 10) + carOffsetY + Device.randomInt(carHeight), Device.randomInt(2) == 0);
      
      SpriteEngine.setTimer(carSprite, 3, health <= 25 ? 250 : 500);
    }
    
    // Damage applies only in phase 2, outside hit blinking, and unless both cheats and
    // invincibility are on.
    boolean vulnerable = phase == 2 && hurtBlink <= 0 && (!Progress.cheatsEnabled || !Progress.cheatInvincible);
    
    boolean obstaclesLeft = false;
    
    SpriteEngine.setFrozen(false);
    
    SpriteEngine.backgroundOffset -= BACKGROUND_SPEED;
    
    // Landing after a jump.
    if ((phase != 4) && (carSprite > -1) && (SpriteEngine.velY[carSprite] > 0) && (SpriteEngine.posY[carSprite] >= carGroundY << 10))
    {
      // Snaps to carGroundY and clears bit 0x10000000, the bit setVelocity sets on a jump, so the next
      // jump is allowed. Dust goes at a quarter and three quarters of the car's width.
      SpriteEngine.posY[carSprite] = carGroundY << 10;
      
      SpriteEngine.velY[carSprite] = 0;
      SpriteEngine.flags[carSprite] &= 0xEFFFFFFF;
      
      SpriteEngine.setAnimation(driverSprite, SpriteEngine.driverIdleAnim, 0, false);
      SpriteEngine.setAnimation(frontWheelSprite, WHEEL_DRIVE_ANIM, 0, false);
      SpriteEngine.setAnimation(rearWheelSprite, WHEEL_DRIVE_ANIM, 0, false);
      
      int landX = (SpriteEngine.posX[carSprite] >> 10) + carOffsetX;
      
      spawnEffect(5, landX + (carWidth >> 2), groundY, true);
      spawnEffect(5, landX + (carWidth - (carWidth >> 2)), groundY, true);
    }
    
    // Cheat key that ends the current wave.
    if (Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 0x8000) != 0 && (phase == 2) && (!SpriteEngine.isMessageShown()))
    {
      // Zeroing all three counters lets whichever wave is running meet its end condition; live
      // gang enemies become falling wrecks exactly as a beaten enemy does.
      waveSkipped = true;
      
      // 32768 is 0x8000, so the key must be pressed again to skip another wave.
      Device.consumeKeys(32768);
      
      bossOneHits = 0;
      bossTwoDrops = 0;
      enemiesHealth = 0;
      
      for (int slot = 0; slot < 2; slot++)
      {
        int enemy = enemies[slot];
        if (enemy > -1)
        {
          SpriteEngine.flags[enemy] &= ~8;
          SpriteEngine.flags[SpriteEngine.stackNext[enemy]] &= ~8;
          
          // Clears bits 28 to 30 and sets bit 28, the same change update makes when an enemy's
          // health runs out.
          SpriteEngine.flags[enemy] &= 0x8FFFFFFF;
          SpriteEngine.flags[enemy] |= 268435456;
          
          enemies[slot] = -1;
        }
      }
      
      waveBarChanged = true;
    }
    
    switch (phase)
    {
    case 0: 
    {
      // Arrived once the car passes carTargetX in its direction of travel, or at once if it is
      // still; snapping removes the overshoot.
      boolean arrived = false;
      
      if (SpriteEngine.velX[carSprite] > 0)
      {
        if (SpriteEngine.posX[carSprite] > carTargetX) {
          arrived = true;
        }
      }
      else if (SpriteEngine.velX[carSprite] < 0)
      {
        if (SpriteEngine.posX[carSprite] < carTargetX) {
          arrived = true;
        }
      } else {
        arrived = true;
      }
      
      if (arrived)
      {
        SpriteEngine.posX[carSprite] = carTargetX;
        SpriteEngine.velX[carSprite] = 0;
        
        // Play starts only after the wave title and any transition have finished.
        if ((!SpriteEngine.isMessageShown()) && (!SpriteEngine.isTransitioning()))
        {
          phase = 2;
        }
      }
      break;
    }
    
    case 1: 
      if (SpriteEngine.posX[carSprite] >= carExitX)
      {
        SpriteEngine.posX[carSprite] = carExitX;
        
        if (!SpriteEngine.isMessageShown()) {
          // Phase 5 then waits on the message before finish.
          phase = 5;
        }
      }
      break;
    
    case 2: 
      if (!waveSpawned) {
        spawnWave();
      }
      
      // obstaclesLeft is true while any obstacle, grenade or bomb is alive; a boss wave ends only
      // once it is false.
      for (int obj = SpriteEngine.firstSprite; obj > -1; obj = SpriteEngine.nextSprite[obj])
      {
        switch (SpriteEngine.type[obj])
        {
        case 46: 
        case 47: 
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 54: 
          obstaclesLeft = true;
          break;
        }
      }
      
      switch (waveType)
      {
      case 0: 
        shootingWave = true;
        
        // Gang cleared: 2500 points and a 1000 timer before nextWave; the break leaves only the
        // wave switch.
        if (enemiesHealth <= 0)
        {
          phase = 3;
          
          SpriteEngine.setTimer(carSprite, 2, 1000);
          
          super.score += 2500;
          scoreChanged = true;
          break;
        }
        
        for (int slot = 0; slot < 2; slot++)
        {
          int enemy = enemies[slot];
          if (enemy > -1)
          {
            // A new target is picked once within 16 pixels (16384) on both axes. Velocity then
            // moves 512 per tick toward the target, clamped to ±4096, so enemies swing past and
            // turn back smoothly.
            int dx = SpriteEngine.posX[enemy] - enemyTargetX[slot];
            int dy = SpriteEngine.posY[enemy] - enemyTargetY[slot];
            
            if (((dx < 0 ? -dx : dx) < 16384) && ((dy < 0 ? -dy : dy) < 16384))
            {
              enemyTargetX[slot] = Device.randomRange(enemyMinX, enemyMaxX);
              enemyTargetY[slot] = Device.randomRange(enemyMinY, enemyMaxY);
            }
            
            boolean moveLeft = SpriteEngine.posX[enemy] > enemyTargetX[slot];
            boolean moveUp = SpriteEngine.posY[enemy] > enemyTargetY[slot];
            
            SpriteEngine.velX[enemy] += moveLeft ? -512 : 512;
            SpriteEngine.velY[enemy] += moveUp ? -512 : 512;
            
            if (moveLeft) {
              SpriteEngine.velX[enemy] = Math.max(-4096, SpriteEngine.velX[enemy]);
            } else
              SpriteEngine.velX[enemy] = Math.min(4096, SpriteEngine.velX[enemy]);
            if (moveUp) {
              SpriteEngine.velY[enemy] = Math.max(-4096, SpriteEngine.velY[enemy]);
            } else {
              SpriteEngine.velY[enemy] = Math.min(4096, SpriteEngine.velY[enemy]);
            }
            
            if (SpriteEngine.getTimer(enemy, 1) <= 0)
            {
              SpriteEngine.setTimer(enemy, 1, Device.randomRange(4000, 7000));
              
              short frameWidth = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][4];
              short frameHeight = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][5];
              short frameX = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][0];
              short frameY = SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][1];
              
              // The bomb leaves the bottom centre of the enemy's frame.
              spawnEffect(1, (SpriteEngine.posX[enemy] >> 10) + frameX + (frameWidth >> 1), (SpriteEngine.posY[enemy] >> 10) + frameY + frameHeight, false);
            }
            
            // Below 60 health the enemy smokes every 500, below 30 every 200.
            if ((enemyHealth[slot] < 60) && (SpriteEngine.getTimer(enemy, 2) <= 0))
            {
              SpriteEngine.setTimer(enemy, 2, enemyHealth[slot] < 30 ? 200 : 500);
              
              spawnEffect(0, (SpriteEngine.posX[enemy] >> 10) + SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][0] + Device.randomInt(SpriteEngine.width[enemy]),
                  (SpriteEngine.posY[enemy] >> 10) + SpriteEngine.frames[SpriteEngine.typeInfo[9][2]][1] + Device.randomInt(SpriteEngine.height[enemy]), true);
            }
            
            // Flag 8 is cleared every frame and set again on odd blink counts; starting from 8
            // that flags 4 of the next 8 frames.
            SpriteEngine.flags[enemy] &= ~8;
            SpriteEngine.flags[SpriteEngine.stackNext[enemy]] &= ~8;
            
            if (enemyBlink[slot] > 0)
            {
              enemyBlink[slot]--;
              
              if ((enemyBlink[slot] & 0x1) != 0)
              {
                SpriteEngine.flags[enemy] |= 8;
                SpriteEngine.flags[SpriteEngine.stackNext[enemy]] |= 8;
              }
            }
          }
        }
        break;
      
      case 1: 
        bossWave = true;
        
        // With no catches left, boss one accelerates left up to -5120 and ends the wave once past
        // bossOneExitX with no hazard left.
        if (bossOneHits <= 0)
        {
          SpriteEngine.velX[waveOneBoss] -= bossOneAccel;
          
          if (SpriteEngine.velX[waveOneBoss] < -5120)
          {
            SpriteEngine.velX[waveOneBoss] = -5120;
          }
          
          if ((SpriteEngine.posX[waveOneBoss] >> 10 < bossOneExitX) && (!obstaclesLeft))
          {
            phase = 3;
            SpriteEngine.setTimer(carSprite, 2, 1000);
            super.score += 2500;
            scoreChanged = true;
          }
          break;
        }
        
        if (SpriteEngine.getTimer(waveOneBoss, 1) <= 0)
        {
          // The next throw waits a randomRange value with double and a quarter of
          // bossOneThrowDelay as its bounds.
          SpriteEngine.setTimer(waveOneBoss, 1, Device.randomRange(bossOneThrowDelay << 1, bossOneThrowDelay >> 2));
          
          spawnEffect(2, SpriteEngine.posX[waveOneBoss] >> 10, SpriteEngine.posY[waveOneBoss] >> 10, false);
        }
        
        if (SpriteEngine.getTimer(waveOneBoss, 2) <= 0)
        {
          SpriteEngine.setTimer(waveOneBoss, 2, bossOneObstacleDelay);
          // Kind 4 ignores the coordinates and rolls an obstacle in from the right edge.
          spawnEffect(4, -1, -1, false);
        }
        
        // A new x target is drawn once the boss has passed the current one in its direction of
        // travel.
        if (((SpriteEngine.velX[waveOneBoss] < 0) && (SpriteEngine.posX[waveOneBoss] < bossOneTargetX)) || ((SpriteEngine.velX[waveOneBoss] > 0) && (SpriteEngine.posX[waveOneBoss] > bossOneTargetX)))
        {
          bossOneTargetX = Device.randomRange(bossOneMinX, bossOneMaxX);
        }
        
        boolean bossOneLeft = SpriteEngine.posX[waveOneBoss] > bossOneTargetX;
        SpriteEngine.velX[waveOneBoss] += bossOneLeft ? -bossOneAccel : bossOneAccel;
        
        if (bossOneLeft) {
          SpriteEngine.velX[waveOneBoss] = Math.max(-bossOneMaxSpeed, SpriteEngine.velX[waveOneBoss]);
        } else
          SpriteEngine.velX[waveOneBoss] = Math.min(bossOneMaxSpeed, SpriteEngine.velX[waveOneBoss]);
        // Moves down at bossOneAccel until it reaches bossOneY, then snaps there and stops.
        if (SpriteEngine.posY[waveOneBoss] < bossOneY) {
          SpriteEngine.velY[waveOneBoss] = bossOneAccel;
        } else if (SpriteEngine.posY[waveOneBoss] > bossOneY) {
          SpriteEngine.posY[waveOneBoss] = bossOneY;
          SpriteEngine.velY[waveOneBoss] = 0;
        }
        break;
      
      case 2: 
        bossWave = true;
        
        // With no drops left, boss two leaves the same way boss one does.
        if (bossTwoDrops <= 0)
        {
          SpriteEngine.velX[waveTwoBoss] -= bossTwoAccel;
          if (SpriteEngine.velX[waveTwoBoss] < -5120)
          {
            SpriteEngine.velX[waveTwoBoss] = -5120;
          }
          
          if ((SpriteEngine.posX[waveTwoBoss] >> 10 < bossTwoExitX) && (!obstaclesLeft))
          {
            phase = 3;
            SpriteEngine.setTimer(carSprite, 2, 1000);
            super.score += 2500;
            scoreChanged = true;
          }
          break;
        }
        
        // Boss two chases the car horizontally with the same accelerate-and-clamp scheme as boss
        // one.
        boolean bossTwoLeft = SpriteEngine.posX[waveTwoBoss] > SpriteEngine.posX[carSprite] + (SpriteEngine.width[carSprite] >> 1);
        SpriteEngine.velX[waveTwoBoss] += bossTwoLeft ? -bossTwoAccel : bossTwoAccel;
        
        if (bossTwoLeft) {
          SpriteEngine.velX[waveTwoBoss] = Math.max(-bossTwoMaxSpeed, SpriteEngine.velX[waveTwoBoss]);
        } else {
          SpriteEngine.velX[waveTwoBoss] = Math.min(bossTwoMaxSpeed, SpriteEngine.velX[waveTwoBoss]);
        }
        
        if (SpriteEngine.getTimer(waveTwoBoss, 1) <= 0)
        {
          // Each drop spends one of bossTwoDrops and releases a bomb below the boss's frame.
          bossTwoDrops--;
          
          SpriteEngine.setTimer(waveTwoBoss, 1, bossTwoDropDelay);
          
          short frameHeight = SpriteEngine.frames[SpriteEngine.typeInfo[11][2]][5];
          short frameY = SpriteEngine.frames[SpriteEngine.typeInfo[11][2]][1];
          spawnEffect(1, SpriteEngine.posX[waveTwoBoss] >> 10, (SpriteEngine.posY[waveTwoBoss] >> 10) + frameY + frameHeight, false);
          
          waveBarChanged = true;
        }
        break;
      }
      
      break;
    
    case 3: 
      if (SpriteEngine.getTimer(carSprite, 2) <= 0) {
        nextWave();
      }
      break;
    
    case 4: 
      // Waits for the wreck to be removed and its message to close, then leaves to the campaign or
      // shows the result.
      if ((!SpriteEngine.isMessageShown()) && (carSprite < 0))
      {
        if (BaseScreen.missionMode)
        {
          Device.soundEnabled = false;
          
          Device.game.jumpTo(-1, -1);
        }
        else {
          Progress.showMessage(125, 124, true, false);
        }
        
        // Returning skips the rest of the update, since the game is ending.
        return;
      }
      break;
    
    case 5: 
      if (!SpriteEngine.isMessageShown())
      {
        SpriteEngine.finish();
        return;
      }
      break;
    }
    
    if ((phase == 2) || (phase == 3))
    {
      // Steering works only in phases 2 and 3. Each tick adds ±2048 while below 6144, so from rest
      // it reaches 6144 in three ticks; with no key or both keys it slows by 3072 per tick and
      // stops below 3072.
      boolean leftKey = (Device.keys & 0x1000) != 0;
      boolean rightKey = (Device.keys & 0x2000) != 0;
      
      if (leftKey && !rightKey)
      {
        if (SpriteEngine.velX[carSprite] > -6144)
        {
          SpriteEngine.velX[carSprite] -= 2048;
        }
      }
      else if (rightKey && !leftKey)
      {
        if (SpriteEngine.velX[carSprite] < 6144)
        {
          SpriteEngine.velX[carSprite] += 2048;
        }
      }
      else
      {
        if (Math.abs(SpriteEngine.velX[carSprite]) < 3072) {
          SpriteEngine.velX[carSprite] = 0;
        } else if (SpriteEngine.velX[carSprite] > 0) {
          SpriteEngine.velX[carSprite] -= 3072;
        } else if (SpriteEngine.velX[carSprite] < 0) {
          SpriteEngine.velX[carSprite] += 3072;
        }
      }
      
      // Keeps the car's frame between x 0 and the screen width.
      if (SpriteEngine.posX[carSprite] < -carOffsetX << 10)
      {
        SpriteEngine.posX[carSprite] = -carOffsetX << 10;
        
        SpriteEngine.velX[carSprite] = 0;
      }
      else if (SpriteEngine.posX[carSprite] > Device.screenWidth - (SpriteEngine.width[carSprite] + carOffsetX) << 10)
      {
        SpriteEngine.posX[carSprite] = Device.screenWidth - (SpriteEngine.width[carSprite] + carOffsetX) << 10;
        
        SpriteEngine.velX[carSprite] = 0;
      }
      
      if (bossWave)
      {
        // Fire key jumps in the boss waves.
        if (((Device.keys & 0x24000) != 0) && ((SpriteEngine.flags[carSprite] & 0x10000000) == 0))
        {
          // 147456 is 0x24000, so holding fire does not repeat the action.
          Device.consumeKeys(147456);
          
          SpriteEngine.setVelocity(carSprite, 0, -23684, 268435456, -1, -1);
          
          SpriteEngine.setAnimation(driverSprite, SpriteEngine.driverJumpAnim, 0, false);
          
          SpriteEngine.setAnimation(frontWheelSprite, WHEEL_JUMP_ANIM, 0, false);
          SpriteEngine.setAnimation(rearWheelSprite, WHEEL_JUMP_ANIM, 0, false);
        }
      }
      else if (shootingWave && ((Device.keys & 0x24000) != 0) && (SpriteEngine.getTimer(carSprite, 1) <= 0))
      {
        // Firing is limited by car timer 1 (1500) and needs a free shot slot; the loop keeps the
        // highest free slot.
        Device.consumeKeys(147456);
        
        SpriteEngine.setTimer(carSprite, 1, 1500);
        
        SpriteEngine.setAnimation(turretSprite, SpriteEngine.turretFireAnim, 6, true);
        
        int freeSlot = -1;
        for (int slot = 0; slot < 3; slot++)
        {
          if (shots[slot] < 0)
          {
            freeSlot = slot;
          }
        }
        
        if (freeSlot > -1)
        {
          shots[freeSlot] = spawnEffect(3, SpriteEngine.posX[turretSprite] >> 10, SpriteEngine.posY[turretSprite] >> 10, false);
          
          if (shots[freeSlot] > -1)
          {
            SpriteEngine.setTimer(shots[freeSlot], 1, 150);
          }
        }
      }
    }
    
    // Parts follow the car every frame except in phase 4, when they have been flagged away.
    if (phase != 4)
    {
      int bob;
      if ((phase != 4) && (phase != 5) && (SpriteEngine.velY[carSprite] == 0)) {
        bob = Device.wobble * 2 / 8;
      } else {
        bob = 0;
      }
      
      SpriteEngine.posX[turretSprite] = SpriteEngine.posX[carSprite] + (bob << 10);
      SpriteEngine.posX[driverSprite] = SpriteEngine.posX[carSprite] + (bob << 10);
      
      SpriteEngine.posY[turretSprite] = SpriteEngine.posY[carSprite];
      SpriteEngine.posY[driverSprite] = SpriteEngine.posY[carSprite];
      
      SpriteEngine.posX[frontWheelSprite] = SpriteEngine.posX[carSprite];
      SpriteEngine.posY[frontWheelSprite] = SpriteEngine.posY[carSprite];
      
      SpriteEngine.posX[rearWheelSprite] = SpriteEngine.posX[carSprite];
      SpriteEngine.posY[rearWheelSprite] = SpriteEngine.posY[carSprite];
    }
    
    int obj = SpriteEngine.firstSprite;
    
    if (phase != 4)
    {
      short carFrameX = SpriteEngine.frames[SpriteEngine.typeInfo[43][2] + SpriteEngine.animations[SpriteEngine.anim[carSprite]][SpriteEngine.frame[carSprite]]][0];
      short carFrameY = SpriteEngine.frames[SpriteEngine.typeInfo[43][2] + SpriteEngine.animations[SpriteEngine.anim[carSprite]][SpriteEngine.frame[carSprite]]][1];
    }
    
    for (; obj >= 0; obj = SpriteEngine.nextSprite[obj])
    {
      int damage = 0;
      short frameX = SpriteEngine.frames[SpriteEngine.typeInfo[SpriteEngine.type[obj]][2] + SpriteEngine.animations[SpriteEngine.anim[obj]][SpriteEngine.frame[obj]]][0];
      short frameY = SpriteEngine.frames[SpriteEngine.typeInfo[SpriteEngine.type[obj]][2] + SpriteEngine.animations[SpriteEngine.anim[obj]][SpriteEngine.frame[obj]]][1];
      
      switch (SpriteEngine.type[obj])
      {
      case 52: 
        // Grenades and bombs gain 1024 of downward speed per tick.
        SpriteEngine.velY[obj] -= -1024;
        break;
      
      case 54: 
        SpriteEngine.velY[obj] -= -1024;
        break;
      }
      
      switch (SpriteEngine.type[obj])
      {
      case 5: 
      case 6: 
        // Debris and smoke scroll at 1.5 times SCROLL_SPEED, 8448 when that is 5632. Unless
        // flagged 0x40, touching the car costs 1 health and adds 2 blink frames for every tick of
        // contact.
        SpriteEngine.posX[obj] -= SCROLL_SPEED + (SCROLL_SPEED >> 1);
        
        if ((!waveSkipped) && vulnerable && ((SpriteEngine.flags[obj] & 0x40) == 0) && (SpriteEngine.collides(obj, carSprite, 4, 10)))
        {
          health--;
          hurtBlink += 2;
          if (health < 0) {
            health = 0;
          }
          
          healthChanged = true;
        }
        
        break;
      
      case 9: 
      {
        // Keeps the enemy's child object on its parent.
        SpriteEngine.posX[SpriteEngine.stackNext[obj]] = SpriteEngine.posX[obj];
        SpriteEngine.posY[SpriteEngine.stackNext[obj]] = SpriteEngine.posY[obj];
        
        int slot = -1;
        for (int index = 0; index < 2; index++)
        {
          if (enemies[index] == obj)
          {
            slot = index;
          }
        }
        
        if (slot > -1)
        {
          // A shot hit costs 20 health and gives 250 points; enemies start at 100, so five hits
          // beat one.
          if ((phase == 2) && hitByShot(obj))
          {
            if (enemyBlink[slot] == 0)
            {
              enemyBlink[slot] = 8;
            }
            
            enemyHealth[slot] -= 20;
            enemiesHealth -= 20;
            super.score += 250;
            scoreChanged = true;
            
            if (enemyHealth[slot] <= 0)
            {
              // enemyHealth is 0 or below here; subtracting it gives back any overshoot, so -10
              // adds 10 and the total drops only by what the enemy had left.
              enemiesHealth -= enemyHealth[slot];
              
              SpriteEngine.flags[obj] &= ~8;
              SpriteEngine.flags[SpriteEngine.stackNext[obj]] &= ~8;
              
              enemies[slot] = -1;
              
              SpriteEngine.flags[obj] &= 0x8FFFFFFF;
              SpriteEngine.flags[obj] |= 0x10000000;
            }
            
            waveBarChanged = true;
          }
          // Live enemies stop here; only beaten ones, with no slot, reach the ground check.
          break;
        }
        
        // A wrecked enemy that fell to the road becomes debris.
        if (SpriteEngine.posY[obj] >> 10 >= groundY)
        {
          // Becomes type 5 debris flagged 0x40, so it no longer hurts the car; its child is
          // flagged 4 and detached.
          SpriteEngine.type[obj] = 5;
          SpriteEngine.posY[obj] = groundY << 10;
          SpriteEngine.velX[obj] = SpriteEngine.velY[obj] = 0;
          SpriteEngine.flags[obj] &= 0xEFFFFFFF;
          SpriteEngine.flags[obj] |= 0x40;
          
          SpriteEngine.setAnimation(obj, SpriteEngine.debrisAnim, 0, true);
          
          SpriteEngine.flags[SpriteEngine.stackNext[obj]] |= 4;
          SpriteEngine.detach(obj, SpriteEngine.stackNext[obj]);
        }
        break;
      }
      
      case 51: 
        // Fall-through sets damage to 5 for type 51 and 10 for types 46 to 50; it is zeroed
        // outside phase 2.
        damage = 5;
      
      case 46: 
        if (damage == 0) {
          damage = 10;
        }
      case 47: 
        if (damage == 0) {
          damage = 10;
        }
      case 48: 
        if (damage == 0) {
          damage = 10;
        }
      case 49: 
        if (damage == 0) {
          damage = 10;
        }
      case 50: 
        if (damage == 0) {
          damage = 10;
        }
        if (phase != 2)
        {
          damage = 0;
        }
        
        // Flagged 4 once fully past the left edge.
        if (SpriteEngine.posX[obj] >> 10 < -(SpriteEngine.width[obj] + frameX))
        {
          SpriteEngine.flags[obj] |= 4;
        }
        else
        {
          // Obstacles falling through the road are put back on it and bounced.
          if ((SpriteEngine.velY[obj] > 0) && (SpriteEngine.posY[obj] > groundY << 10))
          {
            SpriteEngine.posY[obj] = groundY << 10;
            
            SpriteEngine.setMotion(obj, 176, 25905, 268435456, -1, -1);
          }
          
          if ((!waveSkipped) && (phase == 2) && ((SpriteEngine.flags[obj] & 0x40) == 0))
          {
            // Hit test: the obstacle's left edge must lie inside the car's horizontal span and the
            // car's bottom must reach the obstacle's top, so jumping high enough clears it.
            int obstacleLeft = SpriteEngine.posX[obj] >> 10;
            int obstacleTop = (SpriteEngine.posY[obj] >> 10) + SpriteEngine.frames[SpriteEngine.typeInfo[SpriteEngine.type[obj]][2] + SpriteEngine.animations[SpriteEngine.anim[obj]][SpriteEngine.frame[obj]]][1];
            
            short carLeftOffset = SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][0];
            int carLeft = (SpriteEngine.posX[carSprite] >> 10) + carLeftOffset;
            int carRight = carLeft + SpriteEngine.width[carSprite];
            
            int carBottom = (SpriteEngine.posY[carSprite] >> 10) + SpriteEngine.height[carSprite] + SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][1];
            
            if ((obstacleLeft >= carLeft) && (obstacleLeft <= carRight) && (carBottom >= obstacleTop))
            {
              // Flag 0x40 lets each obstacle hit only once.
              SpriteEngine.flags[obj] |= 0x40;
              
              if (SpriteEngine.type[obj] == 51)
              {
                SpriteEngine.setMotion(obj, 176, 25905, 268435456, -1, -1);
              }
              else
              {
                SpriteEngine.setAnimation(obj, SpriteEngine.obstacleHitAnim, 0, true);
                
                if (SpriteEngine.type[obj] == 49)
                {
                  SpriteEngine.flags[obj] |= 0x2;
                  SpriteEngine.flags[obj] &= ~1;
                }
              }
              
              // A hit that leaves health above 0 plays sound 5 and starts 16 blink frames; at 0
              // the wreck sequence below takes over.
              if (vulnerable)
              {
                health -= damage;
                if (health <= 0)
                {
                  health = 0;
                }
                else {
                  Device.sound.play((byte)5, 128, 1);
                  
                  hurtBlink = 16;
                }
                
                healthChanged = true;
              }
            }
          }
          
          // Obstacles scroll with the debris at 1.5 times SCROLL_SPEED.
          SpriteEngine.posX[obj] -= SCROLL_SPEED + (SCROLL_SPEED >> 1);
        }
        
        break;
      
      case 52: 
      case 54: 
      {
        boolean landed = false;
        boolean harmless = false;
        
        if (SpriteEngine.posY[obj] >> 10 > groundY)
        {
          landed = true;
          
          SpriteEngine.posY[obj] = groundY << 10;
          
          // In boss two's wave each bomb that reaches the road is worth 100.
          if ((phase == 2) && (waveType == 2))
          {
            super.score += 100;
            scoreChanged = true;
          }
        }
        else if (phase != 4)
        {
          // In the gang wave a shot can destroy a bomb in flight for 50 points, leaving harmless
          // debris.
          if ((waveType == 0) && (SpriteEngine.type[obj] == 54) && (hitByShot(obj)))
          {
            landed = true;
            harmless = true;
            
            if (phase == 2)
            {
              super.score += 50;
              scoreChanged = true;
            }
          }
          
          // collides gets 2 for grenades and 4 for bombs as its third argument.
          if ((!landed) && (!waveSkipped) && (phase == 2) && (SpriteEngine.collides(obj, carSprite, SpriteEngine.type[obj] == 54 ? 4 : 2, 10)))
          {
            if (SpriteEngine.type[obj] == 54)
            {
              landed = true;
              harmless = true;
              
              if (vulnerable)
              {
                health -= 20;
                if (health <= 0)
                {
                  health = 0;
                }
                else
                {
                  hurtBlink = 16;
                }
                healthChanged = true;
              }
            }
            else
            {
              // Caught throw hurts the wave one boss and brings it lower.
              SpriteEngine.flags[obj] |= 4;
              
              bossOneY += bossOneDescend;
              spawnEffect(8, SpriteEngine.posX[obj] >> 10, SpriteEngine.posY[obj] >> 10, true);
              bossOneHits--;
              waveBarChanged = true;
              super.score += 150;
              scoreChanged = true;
            }
          }
        }
        
        if (landed)
        {
          // Spent hazards become type 6 debris; only harmless ones get 0x40, so a bomb that
          // reached the road keeps hurting the car on contact.
          SpriteEngine.type[obj] = 6;
          
          if (SpriteEngine.posY[obj] > groundY << 10) {
            SpriteEngine.posY[obj] = groundY << 10;
          }
          SpriteEngine.velX[obj] = SpriteEngine.velY[obj] = 0;
          SpriteEngine.flags[obj] &= 0xEFFFFFFF;
          SpriteEngine.flags[obj] |= 0x1 | (harmless ? 64 : 0);
          
          SpriteEngine.setAnimation(obj, SpriteEngine.debrisAnim, 0, true);
          break;
        }
        
        // Bombs trail smoke every 150.
        if ((SpriteEngine.type[obj] == 54) && (SpriteEngine.getTimer(obj, 1) <= 0))
        {
          spawnEffect(0, SpriteEngine.posX[obj] >> 10, (SpriteEngine.posY[obj] >> 10) + SpriteEngine.frames[SpriteEngine.typeInfo[54][2]][1], false);
          
          SpriteEngine.setTimer(obj, 1, 150);
        }
        
        break;
      }
      }
    }
    
    // Shots accelerate upward by 1024 per tick, trail smoke every 150 and are flagged 4 and freed
    // once fully above y 0.
    for (int slot = 0; slot < 3; slot++)
    {
      int shot = shots[slot];
      if (shot > -1)
      {
        if ((SpriteEngine.posY[shot] >> 10) + SpriteEngine.height[shot] < 0)
        {
          SpriteEngine.flags[shot] |= 4;
          shots[slot] = -1;
        }
        else
        {
          SpriteEngine.velY[shot] -= 1024;
          
          if (SpriteEngine.getTimer(shot, 1) <= 0)
          {
            spawnEffect(0, SpriteEngine.posX[shot] >> 10, SpriteEngine.posY[shot] >> 10, false);
            
            SpriteEngine.setTimer(shot, 1, 150);
          }
        }
      }
    }
    
    if (health == 0)
    {
      if (phase == 2)
      {
        // The car is wrecked: throw it off and remove its parts.
        if (SpriteEngine.posY[carSprite] > groundY << 10) {
          SpriteEngine.posY[carSprite] = groundY << 10;
        }
        // The wreck is launched upward and drifts left at SCROLL_SPEED, shedding debris; the parts
        // are flagged 4 and phase 4 stops part syncing.
        SpriteEngine.setVelocity(carSprite, 0, -23684, 268435456, -1, -1);
        
        SpriteEngine.velX[carSprite] = -SCROLL_SPEED;
        hurtBlink = 0;
        SpriteEngine.setAnimation(carSprite, SpriteEngine.carCrashAnim, 0, true);
        SpriteEngine.setTimer(carSprite, 1, 250);
        int debris = SpriteEngine.spawn(5, SpriteEngine.posX[carSprite] >> 10, SpriteEngine.posY[carSprite] >> 10, SpriteEngine.debrisAnim, 1, 0, 0);
        
        if (debris > -1)
        {
          SpriteEngine.velX[debris] = -SCROLL_SPEED >> 2;
        }
        
        SpriteEngine.flags[turretSprite] |= 4;
        SpriteEngine.flags[driverSprite] |= 4;
        SpriteEngine.flags[frontWheelSprite] |= 4;
        SpriteEngine.flags[rearWheelSprite] |= 4;
        
        healthChanged = true;
        
        phase = 4;
        
        Device.sound.play((byte)6, 128, 1);
      }
      else if ((phase == 4) && (carSprite > -1))
      {
        // Once the wreck's right edge passes x 0 it is flagged 4, carSprite becomes -1 and the
        // loss or score message is shown; phase 4's case then waits on it.
        if ((SpriteEngine.posX[carSprite] >> 10) + SpriteEngine.frames[SpriteEngine.typeInfo[43][2]][4] < 0)
        {
          SpriteEngine.flags[carSprite] |= 4;
          carSprite = -1;
          
          Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
          
          if (BaseScreen.missionMode)
          {
            Device.textBuffers[3].append(GameStrings.strings[80]);
          }
          else
          {
            Device.textBuffers[3].append(GameStrings.strings[81]);
            Device.textBuffers[3].append(super.score);
          }
          SpriteEngine.showMessage(SpriteEngine.viewTop + (SpriteEngine.viewHeight >> 1), 32, Device.screenHeight, 16, -1, BaseScreen.missionMode ? 2 : 3, false);
        }
        else
        {
          // Until then it bounces on carGroundY, each bounce halving its speed, and leaves smoke
          // every 250.
          if ((SpriteEngine.velY[carSprite] > 0) && (SpriteEngine.posY[carSprite] >= carGroundY << 10))
          {
            SpriteEngine.posY[carSprite] = carGroundY << 10;
            
            SpriteEngine.velY[carSprite] = -SpriteEngine.velY[carSprite] >> 1;
          }
          
          if (SpriteEngine.getTimer(carSprite, 1) <= 0)
          {
            SpriteEngine.setTimer(carSprite, 1, 250);
            
            int smoke = SpriteEngine.spawn(6, SpriteEngine.posX[carSprite] >> 10, SpriteEngine.posY[carSprite] >> 10, SpriteEngine.debrisAnim, 1, 0, 0);
            
            if (smoke > -1)
            {
              SpriteEngine.velX[smoke] = -SCROLL_SPEED >> 2;
            }
          }
        }
      }
    }
    
    int icon = 0;
    int iconCount = 0;
    
    // Soft key shows 52 for the gang wave and 54 for boss waves, only while a wave is in play.
    if (phase == 2)
    {
      switch (waveType)
      {
      case 0: 
        icon = 52;
        iconCount = 1;
        
        break;
      
      case 1: 
      case 2: 
        icon = 54;
        iconCount = 1;
      }
    }
    
    // Updated only with no message showing and only on change, to avoid needless repaints.
    if ((!SpriteEngine.isMessageShown()) && ((softKeyIcon != icon) || (this.softKeyStyle != iconCount)))
    {
      softKeyIcon = icon;
      this.softKeyStyle = iconCount;
      needsInit = true;
    }
    
    // refreshAll forces every bar to refresh; bar1Low marks health at or below 20.
    if (healthChanged || refreshAll)
    {
      this.displayedLives = health;
      bar1Max = 100;
      
      bar1Low = health * 100 / 100 <= 20;
      
      dirtyMask |= 0x1;
    }
    
    if ((!BaseScreen.missionMode) && (scoreChanged || refreshAll)) {
      displayedScore = super.score;
      dirtyMask |= 2;
    }
    
    if (pendingBarStyle > -1)
    {
      // Applied here rather than in spawnWave so the colour change, redraw and bar refresh happen
      // together.
      bar3Back = waveBarColors[pendingBarStyle][0];
      bar3Good = waveBarColors[pendingBarStyle][1];
      bar3Fair = waveBarColors[pendingBarStyle][2];
      bar3Warn = waveBarColors[pendingBarStyle][3];
      bar3Danger = waveBarColors[pendingBarStyle][4];
      
      bar3Low = false;
      
      SpriteEngine.flashHud(2, 2);
      
      waveBarChanged = true;
      
      pendingBarStyle = -1;
    }
    
    // For the gang wave the bar is total health, low at 20 percent (40 of 200); for bosses only
    // targetCount is set, to the catches or drops left.
    if ((waveBarChanged || refreshAll) && (phase == 2) && (waveSpawned))
    {
      switch (waveType)
      {
      case 0: 
        targetCount = enemiesHealth;
        bar3Max = enemiesMaxHealth;
        
        // waveSpawned guarantees spawnWave has set enemiesMaxHealth to at least 100 before this
        // division.
        bar3Low = enemiesHealth * 100 / enemiesMaxHealth <= 20;
        
        break;
      
      case 1: 
        targetCount = bossOneHits;
        break;
      
      case 2: 
        targetCount = bossTwoDrops;
        break;
      }
      
      dirtyMask |= 0x4;
    }
    
    refreshAll = false;
  }
  
  /**
   * Creates one effect or hazard by kind and returns its object index, or -1 when none was made; x
   * and y are pixels and flipped only matters for smoke. Kinds 6 and 7 create nothing.
   */
  public int spawnEffect(int kind, int x, int y, boolean flipped)
  {
    int index = -1;
    
    switch (kind)
    {
    case 0: 
      // Smoke is flagged 0x40 and drifts left at 4096.
      index = SpriteEngine.spawn(7, x, y, SpriteEngine.smokeAnim, 0x40 | (flipped ? 1 : 0), 0, 0);
      
      if (index <= -1) break;
      SpriteEngine.velX[index] = -4096;
      break;
    
    case 1: 
    {
      // Returns the bomb's index; the five smoke puffs come from nested calls whose results are
      // dropped.
      index = SpriteEngine.spawn(54, x, y, SpriteEngine.bombAnim, 0, 0, 0);
      
      if (index > -1)
      {
        SpriteEngine.velX[index] = -1024;
      }
      
      short frameWidth = SpriteEngine.frames[SpriteEngine.typeInfo[54][2]][4];
      short frameHeight = SpriteEngine.frames[SpriteEngine.typeInfo[54][2]][5];
      short frameX = SpriteEngine.frames[SpriteEngine.typeInfo[54][2]][0];
      short frameY = SpriteEngine.frames[SpriteEngine.typeInfo[54][2]][1];
      for (int puff = 0; puff < 5; puff++)
      {
        spawnEffect(0, x + frameX + Device.randomInt(frameWidth), y + frameY + Device.randomInt(frameHeight), true);
      }
      
      break;
    }
    
    case 2: 
      index = SpriteEngine.spawn(52, x, y, SpriteEngine.grenadeAnim, 0, 0, 0);
      
      if (index <= -1) break;
      SpriteEngine.velX[index] = -2048;
      break;
    
    case 3: 
      index = SpriteEngine.spawn(57, x, y, SpriteEngine.shotAnim, 0, 0, 0);
      
      // Kind 3 also plays sound 4 with the shot.
      Device.sound.play((byte)4, 128, 1);
      break;
    
    case 4: 
    {
      // Pick an obstacle allowed at the current wave level.
      int pick;
      // Redraws until the obstacle's minimum level is at most waveLevel; it always ends because
      // two entries need level 0, and at level 0 only types 51 and 48 qualify.
      do
      {
        pick = Device.randomInt(6);
      }
      while (OBSTACLES[pick][1] > waveLevel);
      
      // Spawns with its frame at the right edge on groundY; x and y are ignored.
      index = SpriteEngine.spawn(OBSTACLES[pick][0], SpriteEngine.viewWidth - SpriteEngine.frames[SpriteEngine.typeInfo[OBSTACLES[pick][0]][2]][0], groundY, SpriteEngine.obstacleAnim, 1, 0, 0);
      
      break;
    }
    
    case 5: 
      index = SpriteEngine.spawn(8, x, y, SpriteEngine.dustAnim, 0, 0, 0);
      
      if (index <= -1) break;
      // Dust drifts left at SCROLL_SPEED, the same pace as the wreck.
      SpriteEngine.velX[index] = -SCROLL_SPEED;
      break;
    
    case 8: 
    {
      // spread is half the grenade frame width; each piece takes one of three shrapnel animations
      // and leftward speed between one and two SCROLL_SPEEDs, and the last piece's index is
      // returned.
      int spread = SpriteEngine.frames[SpriteEngine.typeInfo[52][2]][4] >> 1;
      
      int count = Device.randomRange(5, 10);
      for (int piece = 0; piece < count; piece++)
      {
        int anim = SpriteEngine.shrapnelAnim + Device.randomInt(3);
        
        index = SpriteEngine.spawn(53, x + Device.randomRange(-spread, spread), y + Device.randomRange(-spread, spread), anim, 1, 0, 0);
        
        if (index > -1)
        {
          SpriteEngine.velX[index] = -Device.randomRange(SCROLL_SPEED << 1, SCROLL_SPEED);
          // Vertical speed is drawn between -gravity and gravity, 3686 either way.
          SpriteEngine.velY[index] = Device.randomRange(-SpriteEngine.gravity, SpriteEngine.gravity);
        }
      }
      break;
    }
    }
    
    return index;
  }
  
  /**
   * Checks live shots against target; the first that collides is freed from its slot, turned into
   * type 6 debris flagged 0x41 and stopped, and true is returned. Used for gang enemies and for
   * bombs.
   */
  public static boolean hitByShot(int target)
  {
    for (int slot = 0; slot < 3; slot++)
    {
      int shot = shots[slot];
      if ((shot > -1) && (SpriteEngine.collides(shot, target, 0, 0)))
      {
        shots[slot] = -1;
        
        SpriteEngine.type[shot] = 6;
        SpriteEngine.velX[shot] = SpriteEngine.velY[shot] = 0;
        
        SpriteEngine.flags[shot] |= 0x41;
        
        SpriteEngine.setAnimation(shot, SpriteEngine.debrisAnim, 0, true);
        
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Writes score, level, mode, campaign flag, waveIndex - 1 and health in the order loadState
   * reads them; a null stream writes nothing.
   */
  public void saveState(DataOutputStream out)
    throws IOException
  {
    if (out != null)
    {
      out.writeInt(super.score);
      out.writeInt(super.level);
      out.writeInt(mode);
      out.writeBoolean(BaseScreen.missionMode);
      // One less, so that startGame's nextWave pre-increment resumes the same wave: saving at
      // index 2 writes 1.
      out.writeInt(waveIndex - 1);
      out.writeInt(health);
    }
  }
  
  /**
   * Restores the saved fields, or wave -1 and health 100 with a null stream, then rebuilds the
   * layout and restarts the saved wave from its beginning.
   */
  public void loadState(DataInputStream in)
    throws IOException
  {
    int savedWave = -1;
    int savedHealth = 100;
    
    if (in != null)
    {
      super.score = in.readInt();
      super.level = in.readInt();
      mode = in.readInt();
      BaseScreen.missionMode = in.readBoolean();
      savedWave = in.readInt();
      savedHealth = in.readInt();
    }
    
    setupLayout();
    
    startGame(savedWave);
    
    // Set after startGame, which resets health to 100.
    health = savedHealth;
    needsInit = true;
    
    bar1Back = modeBarColors[BaseScreen.missionMode ? 0 : 1][0];
    bar1Good = modeBarColors[BaseScreen.missionMode ? 0 : 1][1];
    bar1Fair = modeBarColors[BaseScreen.missionMode ? 0 : 1][2];
    bar1Warn = modeBarColors[BaseScreen.missionMode ? 0 : 1][3];
    bar1Danger = modeBarColors[BaseScreen.missionMode ? 0 : 1][4];
    
    // Bars are zeroed with max 1; update refills them when their values change.
    targetCount = 0;
    displayedScore = 0;
    displayedLives = 0;
    bar3Max = 1;
    
    bar2Max = 1;
    bar1Max = 1;
    
    dirtyMask = 7;
    updateHud();
  }
}
