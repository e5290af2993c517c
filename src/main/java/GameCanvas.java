import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Extends FullCanvas so the game owns the whole display, soft keys included. KEY_SOFTKEY1 (left)
 * acts as confirm or menu throughout, and KEY_SOFTKEY2 (right) acts as back or exit.
 */
public class GameCanvas extends FullCanvas
  {
  /**
   * Sizes are read once, at construction. Map drawing separately uses a fixed 172 by 153 view
   * whose top-left corner is at (2, 16) on screen, which is why map positions get +2 and +16 added
   * wherever they are drawn.
   */
  final int screenWidth = getWidth();
  final int screenHeight = getHeight();
  private Image topBorder = null;
  private Image bottomBorder = null;
  /**
   * Created with a back reference to this canvas. It holds the key state, the popup menus and
   * messages, resource and image loading, and music, and every blocking menu in this class goes
   * through it.
   */
  public Engine helper = null;
  /**
   * Example: 0x2001 is battle screen, friends' side, choosing a target; 0x2100 is battle with the
   * enemies acting. Code changes one part by masking, as in mode &= 0xff00 followed by mode |= 1,
   * which keeps screen and side and sets the sub-state.
   */
  private int mode;
  /**
   * Incremented once per update. It is also the only source of variation: calcDamage uses it for
   * damage spread and the minimum result, level-up gains use its parity, and enemies use it to
   * pick a spell.
   */
  public static int frameCount = 0;
  private Image titleImage = null;
  private int mapWidth;
  private int mapHeight;
  /**
   * Map exits read by loadMap, one row per exit: tile x, tile y, destination map, index of the
   * exit to arrive at on that map, and the arrival direction. checkTriggers compares the selected
   * player's tile against each row.
   */
  private int[][] triggers = null;
  private int triggerCount = 0;
  /**
   * When false, stepping on an exit pushes the player back one tile and shows mapText instead of
   * changing map. Script commands 50 and 51 toggle it, and a resource pack change sets it back to
   * true.
   */
  private boolean eventsEnabled = true;
  private String mapText = "";
  private Image[] tileImages = null;
  private Image[] groundTiles = null;
  /**
   * Offscreen image 48 pixels wider and 24 taller than the screen, filled once per map by
   * buildBackground with the repeating ground tile. drawMapBuffer blits it offset by the camera
   * modulo the tile size, so one fixed image appears to scroll.
   */
  private Image mapBuffer = null;
  /**
   * Map-space bounds read from the map file as left, top, right, bottom. loadMap adds one to right
   * and bottom. drawBackground draws a ground tile only when both of its converted corners lie
   * within these bounds.
   */
  private int[] viewport = new int[4];
  private int bgColor = 0;
  /**
   * One array per layer, each row [map x, map y, DirectGraphics transform, image index into
   * objectImages]. Layers are drawn in order, and drawUnit redraws a layer over a unit standing
   * behind it.
   */
  private static int[][][] mapObjects = null; //stacked layers
  /**
   * Per layer [maxA, maxB, minA, minB] in the same rotated coordinates drawMapAndUnits computes
   * for units (keyA = (2y - x) / 2, keyB = (2y + x) / 2). A unit whose keys fall in this box is
   * covered by the layer.
   */
  private static int[][] mapRects = null;
  private Image[] objectImages = null;
  /**
   * Number of NPCs that came from the current map file. units[2] entries from this index on were
   * added later by script; only those are written by saveGame, and loadGame appends the saved ones
   * after the map's own.
   */
  private int extraUnitCount = 0;
  private int itemCount = 0;
  /**
   * Map pickups read by loadMap, each [tile x, tile y, item id]. pickUpItems removes a row by
   * shifting the later ones down.
   */
  private int[][] items = null;
  /**
   * Up to eight script-spawned objects, each with map x, map y and image index at positions 0, 1
   * and 3. They are drawn after every map layer and unit, and saveGame stores them.
   */
  private int[][] objectSlots = null;
  private int objectCount = 0;
  /**
   * One byte per map cell, 1 when walkable, unpacked from the bitmap in the map file. isWalkable
   * maps a tile to an index here; any index outside the array counts as blocked.
   */
  private byte[] collision = null;
  private int cameraX;
  private int cameraY;
  private InputStream inputStream = null;
  private InputStream pendingStream = null; //pending input, push and pop
  /**
   * 1 means a script is running and update steps it each frame; 2 means the script waits for a
   * scripted battle to end; 3 means free exploration with player control; 4 means the script waits
   * for queued actions to finish.
   */
  private int scriptState;
  /**
   * Must be true whenever runScript, saveGame, loadGame or an enemy encounter begins, because each
   * of them spins until it is true before taking it.
   */
  boolean ioBusy = true;
  boolean autoAdvance = true;
  private Image[] battleImages = null;
  /**
   * Fixed-size lists: 0 party (8 slots), 1 battle enemies (8), 2 map NPCs and enemy groups (16).
   * Only the first unitCounts[i] entries of each are live. Removal shifts the later entries down
   * and nulls the last.
   */
  private Actor[][] units = null;
  private int[] unitCounts = new int[3];
  /**
   * Index into units[0] of the party member who walks on the map or acts in battle. During the
   * enemies' turn it holds the friend being attacked.
   */
  private int selectedPlayer = 0;
  /**
   * Index into units[1] of the enemy being targeted, or, during the enemies' turn, of the enemy
   * that is acting.
   */
  private int selectedTarget = 0;
  /**
   * Side and index of the unit the camera follows. Script command 25 sets it and saveGame stores
   * it.
   */
  private int[] cursor = new int[2];
  /**
   * Four storage slots that script command 47 fills from a unit's stats 2 to 17 and its spell
   * list, and command 48 copies back, so a character's progress can be kept while its Actor is
   * replaced.
   */
  private int[][] teamStats;
  private byte[][] teamItems;
  public int spare = 0;
  private Image[] effectImages = null;
  private int money = 0;
  /**
   * Rows of [item id, count]. Only the first inventoryCount rows are used, and counts stop at 99.
   * The same array is handed to page 4 through shopItems when the inventory is listed.
   */
  private byte[][] inventory = null;
  private int inventoryCount = 0;
  /**
   * Up to five queued actions of eight ints: [type, side, unit index, arg, arg]. The low byte of
   * the type is 1 for animate or 3 for walk. The flag 0x100 makes the script wait for the action,
   * and 0x200 keeps an animation looping.
   */
  private int[][] actionQueue = null;
  private int actionCount = 0;
  private Image cursorImage = null;
  private Image selectImage = null;
  private int menuIndex = 0;
  private boolean retryOnLose = true;
  /**
   * Chosen battle action: 0x100 for a plain attack, or 0x200 ORed with the spell id, so battleInfo
   * & 0xff is the spell that castMagic reads.
   */
  private int battleInfo = 0;
  /**
   * Three display slots of 12 ints read by drawHud. Index 0 is the type (0 off, 1 floating number,
   * 2 effect strip). Index 1 is a frame counter. The rest are the position, size and animation
   * fields described in castMagic and showDamage.
   */
  private int[][] effectSlots = null;
  private Image effectImage = null;
  /**
   * Which full-screen page drawMenuScreen draws and handleKey serves: 0 none, 1 status, 2
   * equipment, 3 spell list, 4 item list, 5 battle status, 6 to 8 splash screens.
   * waitForMenuChoice opens a page and blocks until handleKey clears it.
   */
  private int dialogMode = 0;
  /**
   * For list pages this is the highlighted row, set to -1 on cancel. For pages 1 and 2 it receives
   * the raw key code that closed the page. waitForMenuChoice returns it.
   */
  private int menuCursor = 0;
  private int menuSize = 0;
  /**
   * Rows [item id, count] listed by page 4. A count of -1 hides the count column, which the shop's
   * buy list uses. It is nulled once the list is closed.
   */
  private byte[][] shopItems = null;
  private Image bigImage = null; //for title, and second boot logo
  /**
   * Five script variables that commands 32, 33 and 36 change and commands 34, 35 and 46 test.
   * Saved with the game and zeroed by a full reset.
   */
  private int[] counters = null;
  /**
   * Ten script-set event triggers, each [script index, kind, map id, a, b]. Kind 0 is off, kind 1
   * fires on tile (a, b), and kind 2 fires near unit units[a][b]. A map id of 255 matches every
   * map.
   */
  private static int[][] questFlags = null;
  public byte mapId = 0;
  /**
   * paint draws the overlay only while the top byte is above zero. Script commands 42 and 41 step
   * it up and down by 3 within 0 to 15.
   */
  private int fadeInfo = 0; //alpha in the top byte, color below
  private boolean inBattle = false;
  /**
   * Meaningful only while inBattle is true: endBattle removes this entry from units[2] after an
   * encounter started by touching it.
   */
  private int battleUnitIndex = 0; //index of the battler in the 3rd units set
  static boolean musicOn = true;

  /**
   * Music track per resource pack, indexed by helper.readSavedVersion() wherever exploration music
   * restarts. Tracks 0 to 2 are the title, battle and victory music used directly elsewhere.
   */
  private static int[] levelTable =
  {0, 3, 4, 5, 6, 7, 8, 8, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18};

  /**
   * Lines of the help page, shown by helper.showTextPage from the title menu and from the system
   * menu.
   */
  private static final String[] menuStrings = {
          "游戏描述：", "国产情景类游戏不灭的",
          "神话《仙剑奇侠传》，", "惊现手机平台，让你重",
          "温当年的感动和激情。", "  ", "游戏规则：",
          "根据剧情，完成任务，", "战胜怪物。", "  ",
          "操作指南：", "向右上移动     3/上",
          "向左上移动     1/左", "向左下移动     7/下",
          "向右下移动     9/右", "菜单           左软键",
          "上移菜单选择    2/上", "下移菜单选择    8/下",
          "返回/退出      右软键", "确认          左软键/#",
          "对话/查询：      *", " ",
          "示例软件", "工作室",
          "客服电话：         ", "(000)00000000 ", "EMAIL：           ",
          "service@mail.example", " ", "资费标准：本游戏免费",
          "提供", "无需下载资源包", "单机版",
          "由player01修改提供！！", "如果您喜欢该游戏",
          "欢迎购买", "正版软件！！"};

  GameMIDlet midlet = null;

  /**
   * Loads the images used on every screen. objectImages and battleImages start empty and are
   * filled on demand by loadMap, the scripts and Actor creation.
   */
  public GameCanvas(GameMIDlet midlet)
  {
    this.midlet = midlet;

    // Created before any image loading because every loadImage call goes through it.
    helper = new Engine(this);

    // 110 slots, matching the flag array in loadMap and the range of object image ids a map may
    // name.
    objectImages = new Image[110];
    for (int i = 0; i < 110; i++)
    {
      objectImages[i] = null;
    }

    tileImages = new Image[5];
    for (int i = 0; i < 5; i++)
    {
      tileImages[i] = helper.loadImage(2, i);
    }
    groundTiles = new Image[2];

    battleImages = new Image[18];
    for (int i = 0; i < 18; i++)
    {
      battleImages[i] = null;
    }
    // Capacities limit how many units a script or map may add: eight friends, eight enemies and
    // sixteen NPCs. Adding past them would overflow the array.
    units = new Actor[3][];
    units[0] = new Actor[8];
    units[1] = new Actor[8];
    units[2] = new Actor[16];
    selectedPlayer = 0;

    actionQueue = new int[5][8];
    actionCount = 0;
    effectSlots = new int[3][12];

    questFlags = new int[10][5];
    objectSlots = new int[8][4];

    inventory = new byte[150][2];
    counters = new int[5];

    cursorImage = helper.loadImage(4, 1);
    selectImage = helper.loadImage(4, 2);
    topBorder = helper.loadImage(4, 5);
    bottomBorder = helper.loadImage(4, 6);

    effectImages = new Image[10];
    for (int i = 0; i < 10; i++)
    {
      effectImages[i] = helper.loadImage(3, i);
    }

    // Extra 48 by 24 pixels, one ground-tile period, so shifting the image by the camera remainder
    // never uncovers its edge.
    mapBuffer = Image.createImage(screenWidth + 48, screenHeight + 24);

    teamStats = new int[4][18];
    teamItems = new byte[4][];

    // Boot mode, so the first update runs loadResources, which then switches to the title.
    mode = 0x4000;
  }

  public void paint(Graphics g)
  {
    // Everything below uses the helper's font; splash page 8 swaps it temporarily and restores it.
    g.setFont(helper.font);

    //game screen
    if (ioBusy)
    {
      switch (mode & 0xf000)
      {
        case 0x1000: //explore
          drawBackground(g);
          drawMapAndUnits(g, true);
          // Free exploration shows menu and exit soft keys, except while a helper menu is open
          // with its panel above y 169, when only a confirm key is shown. During scripts, type 0
          // draws just the frame, since drawButtons has no soft-key labels for it.
          if (scriptState == 3)
          {
            if ((helper.menuState == 2) && (helper.panelY < 169))
            {
              drawButtons(g, 1);
            }
            else
            {
              drawButtons(g, 4);
            }
          }
          else
            drawButtons(g, 0);
          break;
        case 0x2000: //battle
          drawBackground(g);
          drawMapAndUnits(g, false);
          drawBattleScene(g);
          // Sub-state 0 is the command menu and gets confirm/exit labels; targeting and animation
          // get confirm/back.
          switch (mode & 0xff)
          {
            case 0:
              drawButtons(g, 5);
              break;
            default:
              drawButtons(g, 2);
          }
          break;
      }
      // Example: fadeInfo 0x0C000000 gives fade level 12 over black. The colour is made opaque and
      // the level passed separately to fillPattern.
      int fade = fadeInfo >> 24 & 0xff;
      if (fade > 0)
      {
        int color = (fadeInfo & 0xffffff) | (0xff000000);
        helper.fillPattern(g, 0, 0, screenWidth, screenHeight, color, fade);
      }
    }

    //pop menus
    g.setClip(0, 0, screenWidth, screenHeight);
    helper.paint(g);
    //dialogs
    drawMenuScreen(g);

    drawHud(g);
  }

  protected void keyPressed(int keyCode)
  {
    // The helper records the key first, so helper.keyCode is set for the per-frame code, and then
    // the canvas page logic sees the same press.
    helper.handleKey(keyCode);
    handleKey(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    // Clearing on release is what stops walking: handleMovement reads helper.keyCode every frame
    // and never clears it, so a held key keeps the player moving.
    helper.keyCode = 0;
  }

  public void hideNotify()
  {
    // Only acts when this canvas is the visible one, so switching to another displayable of this
    // MIDlet does not count as a pause.
    if (Display.getDisplay(midlet).getCurrent() == this)
    {
      if (musicOn)
      {
        helper.stopTrack();
      }
      GameMIDlet.paused = true;
    }
  }

  public void showNotify()
  {
    if (GameMIDlet.paused)
    {
      if (musicOn)
      {
        // Resumes the title music on the title screen, otherwise the current pack's exploration
        // music; the battle track is not restored here.
        if ((mode & 0xff00) == 0x3000)
        {
          helper.playTrack(0);
        }
        else
        {
          helper.playTrack(levelTable[helper.readSavedVersion()]);
        }
      }
      GameMIDlet.paused = false;
    }
  }

  public void update()
  {
    // scriptState is checked before mode, so an open script runs even while mode still says title,
    // as after "new game".
    if (scriptState == 1)
    {
      centerCamera();
      runScript();
    }
    else
    {
      switch (mode & 0xf000)
      {
        case 0x1000: //explore
          // Event triggers take priority: if one fires, its script opens and map exits are not
          // checked this frame. The script then runs from the next update.
          int key = findTriggerEvent();
          if (key >= 0)
          {
            openScript(key);
          }
          else
          {
            checkTriggers();
          }
          updateActions();
          moveEnemies();
          pickUpItems();
          centerCamera();
          break;
        case 0x2000: //battle
          handleBattle();
          break;
        case 0x3000: //title menu
          showTitleMenu();
          break;
        case 0x4000: //boot logos
          loadResources();
          break;
      }
      // Player input is handled only on the friends' side of a battle (or while exploring),
      // because the enemies' side is run by handleBattle itself.
      if (autoAdvance && ((mode & 0xf00) == 0))
      {
        handleInput();
      }
    }
    repaint();
    serviceRepaints();
    frameCount++;
  }

  protected void handleInput()
  {
    switch (mode & 0xf000)
    {
      case 0x1000:
        // Only in free exploration; during a script or while it waits, the player cannot move.
        if (scriptState == 3)
        {
          handleMovement();
        }
        break;
      case 0x2000:
        handleCommandInput();
        break;
    }
  }

  protected void runEnemyTurn()
  {
    if ((mode & 0xf000) != 0x2000)
    {
      return;
    }
    // The enemy's victim is always the first living friend. selectedPlayer is reused for that, and
    // selectNextUnit resets it when the friends' turn comes back.
    for (int i = 0; i < unitCounts[0]; i++)
    {
      if (units[0][i].condition != 256)
      {
        selectedPlayer = i;
        break;
      }
    }

    Actor enemy = units[1][selectedTarget];
    // On even frames an enemy with spells casts; the spell is picked by frame number. Example:
    // frameCount 14 with 3 spells picks index 2; with 2 spells every even frame picks index 0. If
    // castMagic returns 1 (not enough MP), it attacks instead.
    if ((enemy.spellCount > 0) && (frameCount % 2 == 0))
    {
      battleInfo = 0x200;
      int idx = frameCount % enemy.spellCount;
      battleInfo |= enemy.spells[idx];
      if (castMagic(false) == 1)
      {
        battleInfo = 0x100;
        performAttack(false);
      }
    }
    else
    {
      battleInfo = 0x100;
      performAttack(false);
    }
    // Moves on to the next living enemy, or back to the friends after the last one.
    selectNextUnit();
  }

  /**
   * A side has lost once every unit on it is marked dead (condition 256). Friends are
   * checked first, so a side with no units at all counts as lost.
   */
  protected int battleResult()
  {
    //returns 0 for in progress, 1 for friend win, 2 for enemy win
    int count = unitCounts[0];
    int i;
    for (i = 0; i < count; i++)
    {
      if (units[0][i].condition == 256)
      {
        continue;
      }
      break;
    }
    // i only reaches count when the loop never broke, that is, when every friend has condition
    // 256.
    if (i == count)
    {
      return 2;
    }

    count = unitCounts[1];
    for (i = 0; i < count; i++)
    {
      if (units[1][i].condition == 256)
      {
        continue;
      }
      break;
    }
    if (i == count)
    {
      return 1;
    }

    return 0;
  }

  protected int findTriggerEvent()
  {
    if (selectedPlayer >= unitCounts[0])
    {
      return -1;
    }
    Actor player = units[0][selectedPlayer];
    // Slots are scanned in order and the first match wins, so a lower slot hides a higher one on
    // the same spot.
    for (int i = 0; i < 10; i++)
    {
      int[] trig = questFlags[i];
      // A map id of 255 makes the trigger active on every map.
      if ((trig[2] != 255) && (mapId != trig[2]))
        continue;
      switch (trig[1])
      {
        case 1:
          if ((player.tilePos[0] == trig[3]) &&
                  (player.tilePos[1] == trig[4]))
          {
            return trig[0];
          }
          break;
        case 2:
          // trig[3] and trig[4] name a side and an index. The test is one tile or less on both
          // axes, so diagonal neighbours and the same tile also fire.
          Actor other = units[trig[3]][trig[4]];
          int dx = Math.abs(player.tilePos[0] - other.tilePos[0]);
          int dy = Math.abs(player.tilePos[1] - other.tilePos[1]);
          if ((dx <= 1) && (dy <= 1))
          {
            return trig[0];
          }
          break;
      }
    }
    return -1;
  }

  protected void loadResources()
  {
    // Each splash is drawn once by waitForMenuChoice, which returns at once for pages 6 to 8, and
    // then left on screen by the 1.3 second sleep. Page 8 reuses the second image with text drawn
    // over it.
    Engine.sleepMs(5);
    bigImage = helper.loadImage(4, 3);
    waitForMenuChoice(6);

    Engine.sleepMs(1300);
    bigImage = helper.loadImage(4, 4);
    waitForMenuChoice(7);

    Engine.sleepMs(1300);
    waitForMenuChoice(8);

    Engine.sleepMs(1300);

    // The splash image is dropped before switching to the title, because drawMenuScreen would only
    // need it for pages 6 to 8.
    bigImage = null;
    System.gc();

    mode = 0x3000;
  }

  protected void showTitleMenu()
  {
    Image normalMenu = null;
    Image selectMenu = null;

    // A missing image leaves its reference null; the menu is still shown with whatever loaded.
    try
    {
      titleImage = Image.createImage("/title.gif");
      normalMenu = Image.createImage("/normalmenu.gif");
      selectMenu = Image.createImage("/selectmenu.gif");
    }
    catch (Exception e)
    {
    }

    // Resets the session state kept between games, although the party, inventory and money are
    // left to resetState and the loaders.
    eventsEnabled = true;
    triggerCount = 0;
    triggers = null;
    fadeInfo = 0;
    teamStats = new int[4][18];
    actionCount = 0;
    selectedPlayer = 0;
    selectedTarget = 0;
    scriptState = 3;
    cameraX = 0;
    cameraY = 0;
    unitCounts[0] = 0;
    unitCounts[1] = 0;
    unitCounts[2] = 0;
    cursor[0] = 0;
    cursor[1] = 0;

    // Track 0 is the title music, matching the check in showNotify.
    if (musicOn)
    {
      helper.playTrack(0);
    }

    String[] options =
            {"新的历程", "旧的回忆", "游戏帮助", "声音设置", "退出游戏"};
    boolean flag = false;

    // Loops until a new game opens script 0, a load succeeds, or exit is chosen. The other options
    // return here.
    for (; ; )
    {
      int choice = helper.showImageMenu(options, titleImage, normalMenu, selectMenu);
      switch (choice)
      {
        case 0:
          //open first script
          titleImage = null;
          normalMenu = null;
          selectMenu = null;
          System.gc();
          openScript(0);
          return;
        case 1:
          titleImage = null;
          normalMenu = null;
          selectMenu = null;
          System.gc();
          // loadGame returns 0 on success, 1 for no save and -1 on failure. Success leaves mode
          // set by loadGame, so this menu returns. The failure cases reload the released images
          // and show the menu again.
          int loadResult = loadGame();
          switch (loadResult)
          {
            case 1:
              helper.showToast(" 存档为空.");
              try
              {
                titleImage = Image.createImage("/title.gif");
                normalMenu = Image.createImage("/normalmenu.gif");
                selectMenu = Image.createImage("/selectmenu.gif");
              }
              catch (Exception e)
              {
              }
              break;
            case -1:
              helper.showToast(" 读进度失败!");
              try
              {
                titleImage = Image.createImage("/title.gif");
                normalMenu = Image.createImage("/normalmenu.gif");
                selectMenu = Image.createImage("/selectmenu.gif");
              }
              catch (Exception e)
              {
              }
              break;
            default:
              return;
          }
          break;
        case 2:
          helper.showTextPage(menuStrings);
          break;
        case 3:
          showSoundMenu();
          break;
        case 4:
          GameMIDlet.requestExit();
          return;
      }
    }
  }

  protected void showSoundMenu()
  {
    // Each confirm flips musicOn and redraws the single item with the new label. Cancel (-1)
    // leaves the loop.
    for (; ; )
    {
      String[] items = new String[1];
      if (musicOn)
      {
        items[0] = "音乐开关: 开启";
      }
      else
      {
        items[0] = "音乐开关: 关闭";
      }

      // Set only around this menu; the loop relies on this menu closing on a scroll key as well.
      helper.closeOnScroll = true;
      int choice = helper.showMenu(items, (screenWidth / 8), (screenHeight / 2),
              (screenWidth * 3 / 4), helper.fontHeight + 16);
      helper.closeOnScroll = false;


      if (choice == -1) break;

      musicOn = !musicOn;
    }
    // Music is applied once, after the loop, so toggling several times does not restart the track
    // each time.
    if (!musicOn)
    {
      helper.stopTrack();
    }
    else
    {
      if ((mode & 0xff00) == 0x3000)
      {
        helper.playTrack(0);
      }
      else
      {
        helper.playTrack(levelTable[helper.readSavedVersion()]);
      }
    }
  }

  protected void handleBattle()
  {
    // In the enemies' phase the whole enemy turn runs here; the friends' phase is driven by
    // handleCommandInput through handleInput.
    if ((mode & 0xf00) == 0x100)
    {
      runEnemyTurn();
    }

    int result = battleResult();
    switch (result)
    {
      case 1: //player win
        if (musicOn)
        {
          helper.playTrack(2);
        }

        // Experience is the sum over all enemies of calcDamage kind 33, stats[8] / 5, with each
        // term at least 1. Example: stats[8] of 12 and 3 give 2 plus a value from 1 to 3 chosen by
        // frameCount.
        int total = 0;
        for (int i = 0; i < unitCounts[1]; i++)
        {
          total += calcDamage(33, units[1][i], null, 0);
        }
        int reward = total;
        helper.showNotice("战斗胜利 每人获得" + reward + "经验值");

        // Every party member gets the full reward, dead ones included.
        for (int i = 0; i < unitCounts[0]; i++)
        {
          units[0][i].stats[12] += reward;
          // Kind 50 gives the experience needed: 8 + 7 times the level, so level 2 needs 22. On
          // reaching it the level goes up by one, kind 83 raises stats 6 to 10, experience
          // restarts at 0 with the excess dropped, and recalcUnitStats sets new maxima and fills
          // HP and MP.
          if (units[0][i].stats[12] >= calcDamage(50, null, null,
                  units[0][i].stats[13]))
          {
            units[0][i].stats[13]++;
            calcDamage(83, units[0][i], null, 0);
            helper.showNotice(units[0][i].name +
                    " 升级到 " + units[0][i].stats[13]);
            units[0][i].stats[12] = 0;
            recalcUnitStats(0, i);
          }
        }

        // Gold is the sum of stats[8] / 2 per enemy, again at least 1 each. Enemy stats[11] holds
        // a dropped item id, or a negative value for none.
        int gold = 0;
        boolean flag = false;
        String msg = "";
        for (int i = 0; i < unitCounts[1]; i++)
        {
          gold += calcDamage(34, units[1][i], null, 0);
        }
        helper.showNotice("获得金钱 " + gold);
        msg = " 获得物品:    ";
        for (int i = 0; i < unitCounts[1]; i++)
        {
          if (units[1][i].stats[11] >= 0)
          {
            addInventoryItem(units[1][i].stats[11], 1);
            msg += helper.readStringAt(3,
                    units[1][i].stats[11]) + "  ";
            flag = true;
          }
        }
        if (!flag)
        {
          msg += "无";
        }
        helper.showNotice(msg);
        money += gold;

        //recover for the win side
        for (int i = 0; i < unitCounts[0]; i++)
        {
          Actor unit = units[0][i];
          int hpGain = unit.stats[3] / 10;
          int mpGain = unit.stats[5] / 10;
          unit.stats[2] += hpGain;
          unit.stats[4] += mpGain;
          if (unit.stats[2] > unit.stats[3])
          {
            unit.stats[2] = unit.stats[3];
          }
          if (unit.stats[4] > unit.stats[5])
          {
            unit.stats[4] = unit.stats[5];
          }
        }
        endBattle();
        // A scripted battle paused its script with state 2; setting 1 lets runScript continue
        // after the battle.
        if (scriptState == 2)
        {
          scriptState = 1;
        }
        break;
      case 2: //player lost
        endBattle();
        // retryOnLose comes from script command 26 (scripted battles). It stays at its last value
        // for map encounters.
        if (retryOnLose)
        {
          helper.showNotice("战斗失败,重新开始游戏");
          returnToTitle();
        }
        else
        {
          if (scriptState == 2)
          {
            scriptState = 1;
          }
        }
        break;
    }
  }

  protected void handleMovement()
  {
    if (unitCounts[0] < 1)
    {
      return;
    }
    Actor player = units[0][selectedPlayer];

    // The position is saved so a blocked step can be undone exactly, since move changes both pixel
    // and tile coordinates.
    int[] oldPixel = new int[2];
    int[] oldTile = new int[2];
    System.arraycopy(player.pixelPos, 0, oldPixel, 0, 2);
    System.arraycopy(player.tilePos, 0, oldTile, 0, 2);

    switch (helper.keyCode)
    {
      // The keypad diagonals 1, 3, 7 and 9 and the four arrows give the four isometric directions
      // 0 to 3 passed to move.
      case KEY_LEFT_ARROW:
      case KEY_NUM1: //left up
        player.move(0);
        break;
      case KEY_UP_ARROW:
      case KEY_NUM3: //right up
        player.move(2);
        break;
      case KEY_DOWN_ARROW:
      case KEY_NUM7: //left down
        player.move(1);
        break;
      case KEY_RIGHT_ARROW:
      case KEY_NUM9: //right down
        player.move(3);
        break;
      // Soft keys open blocking menus and return, so no collision check runs for them.
      case KEY_SOFTKEY1: //main menu
        showMainMenu();
        return;
      case KEY_SOFTKEY2: //quit confirm
        confirmExit();
        return;
      default:
        return;
    }

    // Blocked terrain or another visible unit on the new tile undoes the step.
    if (!isWalkable(player.tilePos, 0, selectedPlayer))
    {
      System.arraycopy(oldPixel, 0, player.pixelPos, 0, 2);
      System.arraycopy(oldTile, 0, player.tilePos, 0, 2);
    }
  }

  protected void showMainMenu()
  {
    int savedPlayer;
    String[] options =
            {"状态", "仙术", "物品", "系统", "返回"};
    for (; ; )
    {
      // Shown by the helper next to the menu, refreshed each time the menu reopens so purchases
      // and rewards show.
      helper.message = "金钱 " + money;
      int choice = helper.showMenu(options, 2, 16, helper.font.stringWidth(options[0]) + 16,
              4 + (helper.fontHeight + 2) * options.length);
      // Both cancel and the last option, index 4, leave the main menu.
      if (choice == -1 || choice == 4) break;
      switch (choice)
      {
        case 0:
          int key = 0;
          savedPlayer = selectedPlayer;
          boolean flag = true; //true for the status page, false for the equipment page
          // Left/right switch between the status and equipment pages, up/down cycle party members.
          // selectedPlayer is borrowed for display and restored afterwards.
          //only the soft keys leave the pages
          while ((key != KEY_SOFTKEY1) && (key != KEY_SOFTKEY2))
          {
            if (flag)
            {
              key = waitForMenuChoice(1);
            }
            else
            {
              key = waitForMenuChoice(2);
            }

            switch (key)
            {
              case KEY_RIGHT_ARROW: //right
              case KEY_LEFT_ARROW: //left
                flag = !flag;
                break;
              case KEY_UP_ARROW: //up
              case KEY_DOWN_ARROW: //down
                selectedPlayer++;
                if (selectedPlayer >= unitCounts[0])
                {
                  selectedPlayer = 0;
                }
                break;
            }
          }
          selectedPlayer = savedPlayer;
          break;
        case 1: //spells
          String[] names = new String[unitCounts[0]];
          savedPlayer = selectedPlayer;
          for (int i = 0; i < unitCounts[0]; i++)
          {
            names[i] = units[0][i].name;
          }
          // Picks the member whose spells page 3 lists. selectedPlayer is borrowed for the page
          // and restored afterwards.
          choice = helper.showMenu(names, (screenWidth / 16), (screenHeight / 16),
                  (screenWidth / 2), 12 + (helper.fontHeight + 8) * names.length);
          if (choice >= 0)
          {
            selectedPlayer = choice;
            if (units[0][selectedPlayer].spellCount <= 0)
            {
              helper.showNotice(units[0][selectedPlayer].name +
                      "未学任何仙术");
            }
            else
              waitForMenuChoice(3);
          }
          selectedPlayer = savedPlayer;
          break;
        case 2:
          showItemMenu();
          break;
        case 3: //system menu
          String[] systemItems =
                  {"存储进度", "读取进度", "新游戏", "离开游戏", "游戏帮助", "声音设置", "返回游戏"};
          choice = helper.showMenu(systemItems, 2, 16,
                  helper.font.stringWidth(systemItems[0]) + 16,
                  4 + (helper.fontHeight + 2) * systemItems.length);
          switch (choice)
          {
            case -1: //backkey
              break;
            case 0: //save game
              helper.showStatus("正在存储...");
              // -1 marks a normal save with no pack to restore. loadGame then reloads the saved
              // map instead of running a pack script.
              int saveResult = saveGame(-1);
              switch (saveResult)//0 for success, 1 for out of space, -1 for failure
              {
                case -1:
                  helper.showToast(" 存储失败!");
                  break;
                case 1: //out of space
                  helper.showToast("存档空间已经满！");
                  break;
                case 0:
                  helper.showToast(" 存储成功!");
                  break;
              }
              break;
            case 1: //load game
              int loadResult = loadGame();
              // A successful load replaces the whole game state, so the menu returns at once
              // instead of showing stale options.
              if (loadResult == 0) //success
              {
                return;
              }
              else
              {  //load fail
                switch (loadResult)//return 0 for success,1 empty,-1 read fail
                {
                  case -1:
                    helper.showToast(" 读进度失败!");
                    break;
                  case 1:
                    helper.showToast(" 存档为空.");
                    break;
                }
              }
              break;
            case 2: //new game
              // returnToTitle resets everything and sets title mode, and openScript then sets
              // scriptState 1, so the next update runs script 0 before any title code.
              returnToTitle();
              openScript(0);
              return;
            case 3: //exit game
              returnToTitle();
              return;
            case 4:
              helper.showTextPage(menuStrings);
              break;
            case 5:
              showSoundMenu();
              break;
            case 6: //return, do nothing
              break;
          }
          break;
      }
    }
    options = null;
  }

  protected boolean confirmExit()
  {
    String[] options = {"返回游戏", "退出游戏"};
    // The helper is told to ignore cancel, so one of the two options must be chosen. Only option 1
    // ends the game and returns true.
    helper.cancelDisabled = true;
    int choice = helper.showMenu(options, screenWidth / 16, screenHeight / 16,
            screenWidth / 2, 8 + (helper.fontHeight + 8) * options.length);
    switch (choice)
    {
      case 1:
        returnToTitle();
        return true;
      default:
        // back to the game
    }
    return false;
  }

  protected void showItemMenu()
  {
    String[] options = {"使用", "装备"};

    // choice 0 is use and 1 is equip; it decides how the chosen item is applied in the loop below.
    int choice = helper.showMenu(options, screenWidth / 4, screenHeight / 4, 48, 48);
    if (choice == -1)
    {
      return;
    }

    // Only living members are offered. idxs maps a menu position back to the index in units[0],
    // e.g. if member 1 is dead, position 1 is member 2.
    int count = 0;
    int[] idxs = new int[unitCounts[0]];
    for (int i = 0; i < unitCounts[0]; i++)
    {
      if (units[0][i].condition == 256)
      {
        continue;
      }
      idxs[count] = i;
      count++;
    }
    String[] names = new String[count];
    for (int i = 0; i < count; i++)
    {
      names[i] = units[0][idxs[i]].name;
    }

    for (; ; )
    {
      if (inventoryCount <= 0)
      {
        helper.showNotice("现在还没有物品");
        return;
      }

      // Page 4 lists the inventory array itself; its counts are at least 1, so the count column is
      // shown.
      shopItems = inventory;
      menuSize = inventoryCount;
      int itemSel = waitForMenuChoice(4);
      shopItems = null;
      if (itemSel == -1)
      {
        return;
      }

      // Cancelling the member choice goes back to the item list rather than leaving the menu.
      int target = helper.showMenu(names, 16, 16, (screenWidth / 2), 8 + names.length * (helper.fontHeight + 8));
      if (target == -1)
      {
        continue;
      }
      target = idxs[target];

      // Item record: [0] kind, [1] price, [2] and [3] effect values. Kind 1 restores HP and MP,
      // kind 2 raises stats permanently, and kinds 14 to 17 are equipment whose kind is also the
      // stat slot it fills.
      int[] info = helper.readIntTable(2, inventory[itemSel][0], 8, 2);
      int kind = info[0];

      if (choice == 0)
      { //use
        switch (kind)
        {
          case 1: //potion
            useItemOn(target, inventory[itemSel][0]);
            helper.showNotice("体力增加" + info[2] + " 魔法增加" + info[3]);
            break;
          case 2: //book
            useItemOn(target, inventory[itemSel][0]);
            break;
          default:
            helper.showNotice("该物品不能使用");
        }
      }
      else
      {
        //equip
        if ((kind >= 14) && (kind <= 17))
        {
          helper.showNotice("装备成功");
          useItemOn(target, inventory[itemSel][0]);
        }
        else
        {
          helper.showNotice("该物品不能装备");
        }
      }
    }
  }

  protected void handleCommandInput()
  {
    switch (mode & 0xff)
    {
      // Sub-state 0: the arrows pick one of four commands laid out as a diamond around cursorImage
      // (0 top, 1 left, 2 bottom, 3 right), and the left soft key runs the picked one.
      case 0: //command menu
        switch (helper.keyCode)
        {
          case KEY_UP_ARROW:
            menuIndex = 0;
            break;
          case KEY_LEFT_ARROW:
            menuIndex = 1;
            break;
          case KEY_DOWN_ARROW:
            menuIndex = 2;
            break;
          case KEY_RIGHT_ARROW:
            menuIndex = 3;
            break;
          case KEY_SOFTKEY1:
            switch (menuIndex)
            {
              case 0:
                // Attack switches to targeting with the first living enemy preselected.
                mode &= 0xff00;
                mode |= 1;
                for (int i = 0; i < unitCounts[1]; i++)
                {
                  if (units[1][i].condition != 256)
                  {
                    selectedTarget = i;
                    break;
                  }
                }
                battleInfo = 0x100;
                break;
              case 1:
                if (units[0][selectedPlayer].spellCount <= 0)
                {
                  helper.showNotice(units[0][selectedPlayer].name +
                          "还未学任何仙术");
                  break;
                }
                // The menu returns a position in the unit's spell list. The actual spell id comes
                // from spells.
                int spell = waitForMenuChoice(3);
                if (spell == -1)
                  break;
                spell = units[0][selectedPlayer].spells[spell];

                mode &= 0xff00;
                mode |= 1;
                for (int i = 0; i < unitCounts[1]; i++)
                {
                  if (units[1][i].condition != 256)
                  {
                    selectedTarget = i;
                    break;
                  }
                }
                // The low byte carries the spell id into castMagic, which reads it back with
                // battleInfo & 0xff.
                battleInfo = 0x200 | spell;
                break;
              case 2:
                String[] options = null;
                if (!inBattle)
                {
                  options = new String[]{"状态", "待命"};
                }
                else
                {
                  options = new String[]{"状态", "逃跑"};
                }
                int choice = helper.showMenu(options, (screenWidth / 64), (screenHeight / 32),
                        (screenWidth / 3), 16 + helper.fontHeight * 2);
                switch (choice)
                {
                  case 0:
                    waitForMenuChoice(5);
                    break;
                  case 1:
                    // In a scripted battle the second option skips this member's turn; in a map
                    // encounter it is flee, which ends the battle with no reward.
                    if (!inBattle)
                    {
                      selectNextUnit();
                    }
                    else
                    {
                      endBattle();
                    }
                    break;
                }
                break;
              case 3:
                // Using items does not end the member's turn.
                showItemMenu();
                break;
            }
            // The confirm press is consumed here, so the same held key does not run the command
            // again on the next frame.
            helper.keyCode = 0;
            break;
          case KEY_SOFTKEY2:
            confirmExit();
            break;
        }
        break;
      // Targeting: enemy 0 stands in the middle, 1 toward the lower left and 2 toward the upper
      // right (see startBattle). Right moves from 1 to 0 to 2 and left back, skipping dead
      // enemies; if none is alive that way the target stays.
      case 1: //select targets
        int savedTarget = selectedTarget;
        switch (helper.keyCode)
        {
          case KEY_RIGHT_ARROW:
            switch (selectedTarget)
            {
              case 0:
                if (unitCounts[1] >= 3)
                {
                  if (units[1][2].condition != 256)
                  {
                    selectedTarget = 2;
                  }
                }
                break;
              case 1:
                if (units[1][0].condition != 256)
                {
                  selectedTarget = 0;
                }
                else
                {
                  if (unitCounts[1] >= 3)
                  {
                    if (units[1][2].condition != 256)
                    {
                      selectedTarget = 2;
                    }
                  }
                }
                break;
            }
            break;
          case KEY_LEFT_ARROW:
            switch (selectedTarget)
            {
              case 0:
                if (unitCounts[1] >= 2)
                {
                  if (units[1][1].condition != 256)
                  {
                    selectedTarget = 1;
                  }
                }
                break;
              case 2:
                if (units[1][0].condition != 256)
                {
                  selectedTarget = 0;
                }
                else
                {
                  if (unitCounts[1] >= 2)
                  {
                    if (units[1][1].condition != 256)
                    {
                      selectedTarget = 1;
                    }
                  }
                }
                break;
            }
            break;
          case KEY_SOFTKEY1:
            switch (battleInfo & 0xff00)
            {
              case 0x100: //attack
                performAttack(true);
                break;
              case 0x200: //magic
                int result = castMagic(true);
                // Not enough MP: nothing was spent and the turn is not used; the member is back at
                // the command menu.
                if (result == 1)
                {
                  helper.showNotice("魔法值不够,不能使用该魔法");
                  mode &= 0xff00;
                  mode |= 0;
                  menuIndex = 0;
                  return;
                }
                break;
            }
            // A finished action passes the turn to the next living unit.
            selectNextUnit();
            break;
          case KEY_SOFTKEY2: //back
            mode &= 0xff00;
            mode |= 0;
            menuIndex = 0;
            break;
        }
        // Guards against moving to an index past the enemy count, e.g. right from 0 with only two
        // enemies.
        if (selectedTarget >= unitCounts[1])
        {
          selectedTarget = savedTarget;
        }
        break;
    }
  }

  protected int performAttack(boolean player)
  {
    int result = 0;
    Actor attacker;
    Actor defender;
    int damage = 0;

    // Sub-state 2 hides the command menu and target marker while the animation plays. The saved
    // mode is restored at the end, so the caller's selectNextUnit starts from the same mode.
    int savedMode = mode;
    mode &= 0xff00;
    mode |= 2;

    if (player)
    {
      attacker = units[0][selectedPlayer];
      defender = units[1][selectedTarget];
    }
    else
    {
      attacker = units[1][selectedTarget];
      defender = units[0][selectedPlayer];
    }
    //move and animate
    int savedX = attacker.pixelPos[0];
    int savedY = attacker.pixelPos[1];

    // A friend jumps to just right of and below the defender, using its right extent plus 16; an
    // enemy jumps up and left by its left extent plus 16.
    if (player)
    {
      attacker.pixelPos[0] = defender.pixelPos[0] + defender.maxValues[2] + 16;
      attacker.pixelPos[1] = defender.pixelPos[1] + 16;
    }
    else
    {
      attacker.pixelPos[0] = defender.pixelPos[0] - defender.maxValues[0] - 16;
      attacker.pixelPos[1] = defender.pixelPos[1] - 16;
    }

    repaint();
    serviceRepaints();
    Engine.sleepMs(50);

    // Plays the attack animation, 50 ms per frame, until nextFrame wraps to frame 0.
    while (attacker.nextFrame() != 0)
    {
      repaint();
      serviceRepaints();
      Engine.sleepMs(50);
    }

    attacker.pixelPos[0] = savedX;
    attacker.pixelPos[1] = savedY;

    // Kind 256 is passed as param, but kind 17 does not read param.
    damage = calcDamage(17, attacker, defender, 256);

    shakeUnit(defender);
    showDamage(defender, damage, 0x90ff);

    defender.stats[2] -= damage;
    // HP never drops below 1: a killing blow leaves 1 HP and marks the unit dead with condition
    // 256, which battleResult and endBattle rely on.
    if (defender.stats[2] <= 0)
    {
      defender.stats[2] = 1;
      defender.condition = 256;
    }
    mode = savedMode;
    // Always 0; the callers ignore it.
    return result;
  }

  protected void shakeUnit(Actor unit)
  {
    int move = -1;
    int magnitude = 3;
    int i = 0;
    int savedX = unit.pixelPos[0];
    // Four repaints offset by -3 and +3 pixels in turn, with no sleep, so the speed depends on how
    // long each paint takes.
    do
    {
      unit.pixelPos[0] = savedX + magnitude * move;
      move = -move;
      repaint();
      serviceRepaints();
      i++;
    } while (i < 4);
    unit.pixelPos[0] = savedX;
  }

  protected void showDamage(Actor unit, int damage, int color)
  {
    int[] slot = effectSlots[0]; //type, fr_count, x, y, value, color

    // Type 1 makes drawHud draw the number. It starts 6 pixels above the top of the unit
    // (maxValues[1] is the height above its anchor) and rises one pixel per frame for eight
    // frames.
    slot[0] = 1;
    slot[1] = 0;
    slot[2] = unit.pixelPos[0];
    slot[3] = unit.pixelPos[1] - unit.maxValues[1] - 6;
    slot[4] = damage;
    slot[5] = color;

    for (int i = 0; i < 8; i++)
    {
      repaint();
      serviceRepaints();
      slot[3] -= 1;
      Engine.sleepMs(10);
    }
    // Freed so drawHud stops drawing the number.
    slot[0] = 0;
  }

  protected int castMagic(boolean player)
  {
    int result = 0;
    Actor caster;
    Actor target;
    boolean all = false;
    int targetSide;
    // The spell id comes from battleInfo, set by the command menu or runEnemyTurn.
    int spellId = battleInfo & 0xff;
    int savedMode = mode;
    int loops;

    mode &= 0xff00;
    mode |= 2;

    if (player)
    {
      caster = units[0][selectedPlayer];
      target = units[1][selectedTarget];
      targetSide = 1;
    }
    else
    {
      caster = units[1][selectedTarget];
      target = units[0][selectedPlayer];
      targetSide = 0;
    }

    // Spell record: [0] effect image, [1] motion type, [2] packed rows and frames for drawHud, [3]
    // nonzero for all targets, [4] frames in the strip, [5] power, [6] MP cost.
    int[] spell = helper.readIntTable(0, spellId, 7, 1);
    // Not enough MP returns 1 before anything changes; mode is still the sub-state 2 set above, so
    // each caller resets or restores it.
    if (caster.stats[4] < spell[6])
    {
      return 1;
    }
    caster.stats[4] -= spell[6];

    effectImage = effectImages[spell[0]];

    caster.nextFrame();
    repaint();
    serviceRepaints();

    // Every living unit on the target side gets its own effect slot by index, so there are as many
    // slots as units that can stand on one side in battle (three).
    if (spell[3] != 0) //all targets
    {
      for (int i = 0; i < unitCounts[targetSide]; i++)
      {
        Actor unit = units[targetSide][i];
        if (unit.condition != 256)
        {
          int[] slot = effectSlots[i];
          slot[0] = 2;
          slot[1] = 0;
          slot[2] = spell[4];
          // Frame width is the strip width over the frame count, e.g. a 120-pixel strip of 4
          // frames gives 30-pixel frames.
          slot[3] = effectImage.getWidth() / spell[4];
          slot[4] = effectImage.getHeight();
          slot[5] = spell[1];
          slot[10] = spell[2];
        }
      }

      //process all, position each effect first
      switch (spell[1] & 0xff)
      {
        case 0: //from left or right to center
          for (int i = 0; i < unitCounts[targetSide]; i++)
          {
            int[] slot = effectSlots[i];
            Actor unit = units[targetSide][i];
            // Motion 0 is a strip animation: the clip window at slot[8], slot[9] stays fixed over
            // the target while the image origin slot[6] moves left by one frame width per step, so
            // each strip frame shows through the window in turn.
            slot[6] = unit.pixelPos[0] - (slot[3] / 2);
            slot[7] = unit.pixelPos[1] - unit.maxValues[1];
            slot[8] = slot[6];
            slot[9] = slot[7];
          }
          for (int i = 0; i < spell[4]; i++)
          {
            repaint();
            serviceRepaints();
            for (int j = 0; j < unitCounts[targetSide]; j++)
            {
              int[] slot = effectSlots[j];
              slot[6] -= slot[3];
            }
            Engine.sleepMs(2);
          }
          break;
        case 1: //diagonal motion
          loops = 8;
          int direction = -1;
          for (int i = 0; i < unitCounts[targetSide]; i++)
          {
            int[] slot = effectSlots[i];
            Actor unit = units[targetSide][i];
            // Motion 1 moves image and window together by 4 pixels per step for eight steps:
            // up-left from the target for a friend's spell, down-right starting 48 pixels up-left
            // of the target for an enemy's.
            if (player)
            {
              slot[6] = slot[8] = unit.pixelPos[0];
              slot[7] = slot[9] = unit.pixelPos[1];
              direction = -1;
            }
            else
            {
              slot[6] = slot[8] = unit.pixelPos[0] - 48;
              slot[7] = slot[9] = unit.pixelPos[1] - 48;
              direction = 1;
            }
          }
          for (int i = 0; i < loops; i++)
          {
            repaint();
            serviceRepaints();
            int step = direction * 4;
            for (int j = 0; j < unitCounts[targetSide]; j++)
            {
              int[] slot = effectSlots[j];
              slot[6] += step;
              slot[7] += step;
              slot[8] += step;
              slot[9] += step;
            }
          }
          break;
        case 2: //falling down
          loops = 8;
          for (int i = 0; i < unitCounts[targetSide]; i++)
          {
            int[] slot = effectSlots[i];
            Actor unit = units[targetSide][i];
            // Motion 2 starts 24 pixels above the target and falls 4 pixels per step for eight
            // steps.
            slot[6] = unit.pixelPos[0] - (slot[3] / 2);
            slot[7] = unit.pixelPos[1] - 24;
            slot[8] = slot[6];
            slot[9] = slot[7];
          }

          for (int i = 0; i < loops; i++)
          {
            repaint();
            serviceRepaints();
            int step = 4;
            for (int j = 0; j < unitCounts[targetSide]; j++)
            {
              int[] slot = effectSlots[j];
              slot[7] += step;
              slot[9] += step;
            }
          }
          break;
      }
      //reset slots
      for (int i = 0; i < 3; i++)
      {
        effectSlots[i][0] = 0;
      }
      for (int i = 0; i < unitCounts[targetSide]; i++)
      {
        Actor unit = units[targetSide][i];
        if (unit.condition != 256)
        {
          // Kind 18 damage is computed per target with its own variance; dead units are skipped.
          int dmg = calcDamage(18, caster, unit, spellId);

          shakeUnit(unit);
          showDamage(unit, dmg, 0x90ff);

          unit.stats[2] -= dmg;
          if (unit.stats[2] <= 0)
          {
            unit.stats[2] = 1;
            unit.condition = 256;
          }
        }
      }
    }
    else //only one
    {
      //no preset movement, so position it first, immediate
      int[] slot = effectSlots[0];
      slot[0] = 2; //type
      slot[1] = 0; //fr_count
      slot[2] = spell[4]; //frcount
      slot[3] = effectImage.getWidth() / spell[4]; //fr_width
      slot[4] = effectImage.getHeight(); //fr_height
      slot[5] = spell[1]; //ani_type
      slot[10] = spell[2]; //position

      int direction = -1;
      switch (spell[1] & 0xff)
      {
        case 0:
          slot[6] = slot[8] = target.pixelPos[0] - (slot[3] / 2);
          slot[7] = slot[9] = target.pixelPos[1] - target.maxValues[1];
          //simulate animation
          for (int i = 0; i < spell[4]; i++)
          {
            repaint();
            serviceRepaints();
            slot[6] -= slot[3];
            Engine.sleepMs(2);
          }
          break;
        case 1:
          loops = 8;
          if (player)
          {
            direction = -1;
            slot[6] = slot[8] = target.pixelPos[0];
            slot[7] = slot[9] = target.pixelPos[1];
          }
          else
          {
            direction = 1;
            slot[6] = slot[8] = target.pixelPos[0] - 48;
            slot[7] = slot[9] = target.pixelPos[1] - 48;
          }
          for (int i = 0; i < loops; i++)
          {
            repaint();
            serviceRepaints();
            int step = direction * 4;
            slot[6] += step;
            slot[7] += step;
            slot[8] += step;
            slot[9] += step;
          }
          break;
        case 2:
          loops = 8;
          slot[6] = slot[8] = target.pixelPos[0] - (slot[3] / 2);
          slot[7] = slot[9] = target.pixelPos[1] - 24;
          for (int i = 0; i < loops; i++)
          {
            repaint();
            serviceRepaints();
            int step = 4;
            slot[7] += step;
            slot[9] += step;
          }
          break;
      }

      int dmg = calcDamage(18, caster, target, spellId);

      shakeUnit(target);
      showDamage(target, dmg, 0x90ff);

      target.stats[2] -= dmg;
      if (target.stats[2] <= 0)
      {
        target.stats[2] = 1;
        target.condition = 256;
      }
    }

    // Runs the caster's animation to its end without repainting, so the next turn starts it from
    // frame 0.
    while (caster.nextFrame() != 0)
    {
    }

    mode = savedMode;
    effectImage = null;

    return result;
  }

  protected int calcDamage(int kind, Actor attacker, Actor target, int param)
  {
    int dmg = 0;
    // One formula table for HP, MP, attack, defence, damage, rewards, level thresholds and
    // level-up gains. attacker and target may be null for kinds that do not read them.
    switch (kind)
    {
      case 1: //max hp
        dmg = attacker.stats[8] * 4;
        break;
      case 2: //max mp
        dmg = attacker.stats[7] * 3;
        break;
      // Base attack stats[6] plus the [2] value of each equipped item in slots 14 to 17; -1 marks
      // an empty slot. Kind 4 does the same with base stats[9] and the [3] values.
      case 3: //attack with equipment
        dmg = attacker.stats[6];
        for (int i = 14; i <= 17; i++)
        {
          if (attacker.stats[i] != -1)
          {
            int[] buffer = helper.readIntTable(2, attacker.stats[i], 8, 2);
            dmg += buffer[2];
          }
        }
        break;
      case 4: //defence with equipment
        dmg = attacker.stats[9];
        for (int i = 14; i <= 17; i++)
        {
          if (attacker.stats[i] != -1)
          {
            int[] buffer = helper.readIntTable(2, attacker.stats[i], 8, 2);
            dmg += buffer[3];
          }
        }
        break;
      // Example: attack 20, defence 10 gives (40 - 10) / 2 = 15, then 15 * 9 / 10 = 13, 15 * 10 /
      // 10 = 15 or 15 * 11 / 10 = 16 depending on frameCount % 3.
      case 17: //normal attack
        dmg = (calcDamage(3, attacker, null, 0) * 2 - calcDamage(4, target, null, 0)) / 2
                * (frameCount % 3 + 9) / 10;
        break;
      // Spell damage scales attack by power / 5. Example: attack 20, power 15, defence 10: 20 * 15
      // * 2 / 10 = 60, minus 10 is 50, halved is 25, then 22, 25 or 27.
      case 18: //spell attack
        int[] spell = helper.readIntTable(0, param, 7, 1);
        dmg = (calcDamage(3, attacker, null, 0) * spell[5] * 2 / 10 - calcDamage(4, target, null, 0)) / 2
                * (frameCount % 3 + 9) / 10;
        break;
      case 33: //experience given by an enemy
        dmg = attacker.stats[8] / 5;
        break;
      case 34: //gold given by an enemy
        dmg = attacker.stats[8] / 2;
        break;
      case 50: //experience needed for the next level
        dmg = 8 + param * 7;
        break;
      case 83: //level up
        // The level read is already the raised one. Each of stats 6 to 10 gains 1 + level / 3 plus
        // 0 or 1 from frame parity, e.g. +2 or +3 at level 4.
        int level = attacker.stats[13];
        for (int i = 6; i <= 10; i++)
        {
          attacker.stats[i] += 1 + level / 3 + (frameCount % 2);
        }
        dmg = level;
        break;
    }
    // Every kind, including unknown ones, returns at least 1 to 3, so an attack always does some
    // damage and every enemy gives some experience and gold.
    if (dmg <= 0)
    {
      dmg = frameCount % 3 + 1;
    }
    return dmg;
  }

  protected void recalcUnitStats(int side, int unitIdx)
  {
    Actor unit = units[side][unitIdx];
    // Max HP is 4 times stats[8] and max MP 3 times stats[7], e.g. stats[8] 12 gives 48. Current
    // values are then filled to the maxima.
    unit.stats[3] = calcDamage(1, unit, null, 0); //maxhp
    unit.stats[5] = calcDamage(2, unit, null, 0); //maxmp
    unit.stats[2] = unit.stats[3];
    unit.stats[4] = unit.stats[5];
  }

  protected void drawBackground(Graphics g)
  {
    if (groundTiles == null)
    {
      return;
    }
    int row = 0;
    // The buffer is drawn first, and drawMapBuffer leaves the clip set to the map view for the
    // tiles below.
    drawMapBuffer(g);

    if (groundTiles[0] == null)
    {
      return;
    }
    int[] topLeft = new int[2];
    int[] bottomRight = new int[2];
    // Rows are 12 pixels apart and columns 48 wide, with every other row shifted half a tile to
    // form the diamond grid. The starting offsets use the camera remainder so the grid scrolls
    // with the camera, and the loops run past the view's right and bottom edges.
    for (int posY = 16 - (cameraY % 24) - 12; posY < 193; posY += 12)
    {
      for (int posX = 2 - (cameraX % 48) - row % 2 * 48 / 2; posX < 203; posX += 48)
      {
        helper.isoToScreenInto(posX + 24 + cameraX - 2, posY + cameraY - 16, topLeft);
        helper.isoToScreenInto(posX + 24 + cameraX - 2, posY + 24 + cameraY - 16, bottomRight);

        // A tile is drawn only when both of its converted corners lie inside the map viewport, so
        // ground tile 0 covers just the playable area over the buffer pattern.
        if ((topLeft[0] >= viewport[0]) && (topLeft[1] >= viewport[1]) &&
                (bottomRight[0] <= viewport[2]) && (bottomRight[1] <= viewport[3]))
        {
          g.drawImage(groundTiles[0], posX, posY, 0);
        }
      }
      row++;
    }
  }

  protected void drawMapBuffer(Graphics g)
  {
    //clear buffer
    g.setColor(0);
    // Clears the 172 by 153 map view to black and leaves the clip on it, so later map drawing in
    // this paint stays inside the frame.
    g.fillRect(2, 16, 172, 153);
    g.setClip(2, 16, 172, 153);

    if (mapBuffer != null)
    {
      // Shifting by the camera remainder (modulo 48 and 24) is enough, because the buffer holds a
      // pattern repeating with that period.
      g.drawImage(mapBuffer, 2 - (cameraX % 48), 16 - (cameraY % 24), 0);
    }
  }

  protected void buildBackground()
  {
    if (groundTiles == null)
    {
      return;
    }
    int row = 0;
    helper.showStatus("装载地图中6%");
    Graphics gfx = mapBuffer.getGraphics();
    gfx.setColor(bgColor);
    gfx.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
    gfx.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
    helper.showStatus("装载地图中8%");

    // Fills the whole buffer plus one tile beyond each edge, starting a row above, so partial
    // tiles reach every border. Odd rows start half a tile to the left.
    for (int posY = -12; posY < (mapBuffer.getHeight() + 24); posY += 12)
    {
      for (int posX = -(48 / 2) * (row % 2); posX < (mapBuffer.getWidth() + 48); posX += 48)
      {
        if (groundTiles[1] != null)
        {
          gfx.drawImage(groundTiles[1], posX, posY, 0);
        }
      }
      row++;
    }
    helper.showStatus("装载地图中9%");
    gfx = null;
  }

  protected void resetState(boolean bigClear)
  {
    collision = null;
    mapObjects = null;
    objectCount = 0;
    extraUnitCount = 0;
    itemCount = 0;
    items = null;
    // A full clear also drops the object images from Engine.packOffsets[2] up. Those below that
    // offset survive every reset.
    if (bigClear)
    {
      for (int i = Engine.packOffsets[2]; i < objectImages.length; i++)
      {
        objectImages[i] = null;
      }
    }

    // Map NPCs always go, since every map load recreates them.
    for (int i = 0; i < unitCounts[2]; i++)
    {
      units[2][i] = null;
    }
    unitCounts[2] = 0;
    for (int i = 0; i < 5; i++)
    {
      actionQueue[i][0] = 0;
    }
    actionCount = 0;

    // Only a full clear (back to title) drops the party, battle images from Engine.packOffsets[1]
    // up, the inventory, counters, money, and every event trigger (by setting its kind to 0).
    if (bigClear)
    {
      for (int i = 0; i < unitCounts[0]; i++)
      {
        units[0][i] = null;
      }
      unitCounts[0] = 0;
      for (int i = 0; i < unitCounts[1]; i++)
      {
        units[1][i] = null;
      }
      unitCounts[1] = 0;
      for (int i = Engine.packOffsets[1]; i < battleImages.length; i++)
      {
        battleImages[i] = null;
      }
      inventoryCount = 0;
      for (int i = 0; i < 5; i++)
      {
        counters[i] = 0;
      }
      for (int i = 0; i < 10; i++)
      {
        questFlags[i][1] = 0;
      }
      money = 0;
    }
    System.gc();
  }

  protected void loadMap(int mapIndex)
  {
    helper.showStatus("装载地图中1%.........");

    // Kept so saveGame can store it and findTriggerEvent can match triggers to the current map.
    mapId = (byte) mapIndex;

    // A partial reset keeps the party, inventory and triggers, so the party walks onto the new map
    // unchanged.
    resetState(false);

    InputStream stream = helper.openDataStream(262401, mapIndex);

    // The file is read strictly in order with no tags, so every field below must match the file
    // layout exactly. These first two bytes are skipped.
    helper.readLittleEndian(stream, 2);

    // Width is in cells of 24 pixels and height in half-height rows of 12, e.g. 10 by 10 gives a
    // 240 by 120 pixel map.
    mapWidth = helper.readLittleEndian(stream, 2) * 24;
    mapHeight = helper.readLittleEndian(stream, 2) * 24 / 2;

    helper.mapWidth = mapWidth;
    helper.mapHeight = mapHeight;
    //get triggers
    triggerCount = helper.readLittleEndian(stream, 1);
    triggers = new int[triggerCount][5];
    for (int i = 0; i < triggerCount; i++)
    {
      triggers[i][0] = helper.readLittleEndian(stream, 2); //tile x
      triggers[i][1] = helper.readLittleEndian(stream, 2); //tile y
      triggers[i][2] = helper.readLittleEndian(stream, 1); //to map
      triggers[i][3] = helper.readLittleEndian(stream, 1); //to trigger
      triggers[i][4] = helper.readLittleEndian(stream, 1); //direction
    }
    //get mapviewport, mapbgcolor, mapbgimage(index)
    for (int i = 0; i < viewport.length; i++)
    {
      viewport[i] = helper.readLittleEndian(stream, 2);
    }
    // Right and bottom become exclusive bounds for the corner test in drawBackground.
    viewport[2]++;
    viewport[3]++;
    bgColor = helper.readLittleEndian(stream, 4);

    // Ground tile 0 is drawn over the viewport and tile 1 fills the background buffer. 255 means
    // none, which leaves that part undrawn.
    for (int i = 0; i < groundTiles.length; i++)
    {
      int k = helper.readLittleEndian(stream, 1);
      if (k == 255)
      {
        groundTiles[i] = null;
      }
      else
      {
        groundTiles[i] = tileImages[k];
      }
    }
    helper.showStatus("装载地图中5%");
    buildBackground();
    helper.showStatus("装载地图中10%");

    //read object layers
    int layers = helper.readLittleEndian(stream, 1);
    mapObjects = new int[layers][][];
    mapRects = new int[layers][4];
    // Marks which of the 110 object images this map uses, so only those are loaded and the ones
    // already cached are reused.
    byte[] flags = new byte[110];
    for (int i = 0; i < 110; i++)
    {
      flags[i] = 0;
    }

    for (int i = 0; i < layers; i++)
    {
      int minX = helper.readLittleEndian(stream, 2);
      int minY = helper.readLittleEndian(stream, 2);

      // Converts the layer anchor to rotated depth coordinates. Example: minX 100, minY 60 gives
      // (120 - 100) / 2 = 10 and (120 + 100) / 2 = 110. The two border bytes then give the lower
      // ends of the box.
      mapRects[i][0] = (minY * 2 - minX) / 2;
      mapRects[i][1] = (minY * 2 + minX) / 2;

      int borderLeft = helper.readLittleEndian(stream, 1);
      int borderRight = helper.readLittleEndian(stream, 1);
      // Maps any negative value read from the single bytes into 0 to 255.
      borderLeft = (borderLeft >= 0) ? borderLeft : 256 + borderLeft;
      borderRight = (borderRight >= 0) ? borderRight : 256 + borderRight;
      mapRects[i][2] = mapRects[i][0] - borderLeft;
      mapRects[i][3] = mapRects[i][1] - borderRight;

      //now parse all objects
      int count = helper.readLittleEndian(stream, 1);
      mapObjects[i] = new int[count][4]; //0 =pos x, 1 = pos y, 2 = transform, 3 = image
      for (int j = 0; j < count; j++)
      {
        int x = helper.readLittleEndian(stream, 1);
        int y = helper.readLittleEndian(stream, 1);
        // Object offsets are signed bytes relative to the anchor, e.g. 250 becomes -6.
        x = (x > 127) ? x - 256 : x;
        y = (y > 127) ? y - 256 : y;
        mapObjects[i][j][0] = minX + x;
        mapObjects[i][j][1] = minY + y;

        int mirror = helper.readLittleEndian(stream, 1);
        int objId = helper.readLittleEndian(stream, 1);
        mapObjects[i][j][3] = objId;
        flags[objId] = 1;
        // Mirror codes 0 to 5 become DirectGraphics transforms; any other code leaves the
        // transform at 0.
        switch (mirror)
        {
          case 0:
            mapObjects[i][j][2] = 0;
            break;
          case 1: //l:r mirror
            mapObjects[i][j][2] = DirectGraphics.FLIP_HORIZONTAL;
            break;
          case 2: //u:d mirror
            mapObjects[i][j][2] = DirectGraphics.FLIP_VERTICAL;
            break;
          case 3:
            mapObjects[i][j][2] = DirectGraphics.ROTATE_90;
            break;
          case 4:
            mapObjects[i][j][2] = DirectGraphics.ROTATE_180;
            break;
          case 5:
            mapObjects[i][j][2] = DirectGraphics.ROTATE_270;
            break;
        }
      }
    }

    helper.showStatus("装载地图中25%.........");
    // Object images use their own resource pack id. Images already loaded for an earlier map stay
    // in the cache.
    for (int i = 0; i < 110; i++)
    {
      if ((flags[i] == 1) && (objectImages[i] == null))
      {
        objectImages[i] = helper.loadImage(131073, i);
      }
    }
    flags = null;
    System.gc();

    helper.showStatus("装载地图中60%.........");

    //read collision bits
    int len = (mapHeight / 12) * ((mapWidth / 12) + 1) + ((mapWidth) / 24);

    int csize;
    if (len % 8 == 0)
    {
      csize = len >> 3;
    }
    else
    {
      csize = (len >> 3) + 1;
    }

    collision = new byte[len];
    byte[] rects = new byte[csize];

    try
    {
      helper.readFully(stream, rects, 0, csize);

      for (int i = 0; i < len; i++)
      {
        // Cell i is bit i % 8 of byte i / 8, least significant bit first. If the read fails the
        // array stays zero and every cell counts as blocked.
        collision[i] = (byte) (((rects[i >> 3] >> (i % 8)) & 0x1) == 1 ? 1 : 0);
      }
      rects = null;
      System.gc();
    }
    catch (Exception e)
    {
    }
    System.gc();
    helper.showStatus("装载地图中78%..........");

    //read units
    int all = helper.readLittleEndian(stream, 1);
    extraUnitCount = all;
    int[][] points = new int[4][2]; //corners of the patrol route
    unitCounts[2] = all;
    for (int j = 0; j < all; j++)
    {
      int pathLen = helper.readLittleEndian(stream, 1);
      //in tile points
      points[0][0] = helper.readLittleEndian(stream, 2); //tileX
      points[0][1] = helper.readLittleEndian(stream, 2); //tileY
      points[2][0] = helper.readLittleEndian(stream, 2); //tileX
      points[2][1] = helper.readLittleEndian(stream, 2); //tileY
      // The other two corners make the route run corner 0, 1, 2, 3: e.g. corners (5,5) and (8,9)
      // give (5,5), (5,9), (8,9), (8,5). Equal corners mean the NPC stands still.
      points[1][0] = points[0][0]; //tileX
      points[1][1] = points[2][1]; //tileY
      points[3][0] = points[2][0]; //tileX
      points[3][1] = points[0][1]; //tileY

      int direction = helper.readLittleEndian(stream, 1);
      int species = helper.readLittleEndian(stream, 1);
      Actor unit = new Actor(helper, 2, species, points[0][0], points[0][1],
              direction, 0, "", battleImages);
      // The kind byte is kept in branchCount; moveEnemies switches on it: 0 enemy group, 1 dialog,
      // 2 shop.
      unit.branchCount = pathLen;

      for (int i = 0; i < 4; i++)
      {
        for (int k = 0; k < 2; k++)
        {
          unit.branches[i][k] = points[i][k];
        }
      }

      switch (pathLen)
      {
        case 0: //enemy group
          // Up to three enemy ids for the battle. -1 or 255 ends the list early.
          // battleCamera holds the camera position used during the fight.
          unit.enemyIds = new int[3];
          for (int i = 0; i < 3; i++)
          {
            unit.enemyIds[i] = helper.readLittleEndian(stream, 1);
          }
          unit.battleCamera = new int[2];
          unit.battleCamera[0] = helper.readLittleEndian(stream, 2);
          unit.battleCamera[1] = helper.readLittleEndian(stream, 2);
          break;
        case 1: //dialog text
          unit.dialogText = helper.readUtfString(stream);
          break;
        case 2: //items for shop
          int shopLength = helper.readLittleEndian(stream, 1);
          unit.shopItems = new byte[shopLength];
          for (int i = 0; i < shopLength; i++)
          {
            unit.shopItems[i] = (byte) helper.readLittleEndian(stream, 1);
          }
          break;
      }
      units[2][j] = unit;
    }
    System.gc();
    helper.showStatus("装载地图中90%.........");

    //read items
    itemCount = helper.readLittleEndian(stream, 1);
    items = new int[itemCount][3];
    for (int i = 0; i < itemCount; i++)
    {
      items[i][0] = helper.readLittleEndian(stream, 2); //tileX
      items[i][1] = helper.readLittleEndian(stream, 2); //tileY
      items[i][2] = helper.readLittleEndian(stream, 1);
    }
    helper.showStatus("装载地图中100%..........");
    try
    {
      // Close failures are ignored, since the map data is already in memory.
      stream.close();
    }
    catch (Exception e)
    {
    }
    stream = null;
    System.gc();
  }

  protected void drawMapAndUnits(Graphics g, boolean mapMode)
  {
    if (mapObjects == null)
    {
      return;
    }
    for (int i = 0; i < mapObjects.length; i++)
    {
      drawMapLayer(i, g);
    }
    // Only the map screen draws units here; in battle drawBattleScene draws them at fixed
    // positions without a camera.
    if (mapMode)
    {
      int totalUnits = unitCounts[0] +
              unitCounts[1] + unitCounts[2];
      int[] keyA = new int[totalUnits];
      int[] keyB = new int[totalUnits];
      int[] types = new int[totalUnits];
      int[] indices = new int[totalUnits];

      int c = 0;
      for (int i = 0; i < units.length; i++)
      {
        for (int j = 0; j < unitCounts[i]; j++)
        {
          // Depth key in rotated coordinates, keyA = (2y - x) / 2; e.g. pixel (40, 30) gives 10. A
          // larger keyA is nearer to the viewer and is drawn later.
          keyA[c] = ((units[i][j].pixelPos[1] << 1) - units[i][j].pixelPos[0]) >> 1;
          keyB[c] = ((units[i][j].pixelPos[1] << 1) + units[i][j].pixelPos[0]) >> 1;
          types[c] = i;
          indices[c] = j;
          c++;
        }
      }

      boolean doSort = false;
      // Bubble sort by keyA, ascending, carrying keyB, side and index with each swap so drawing
      // runs back to front.
      for (int i = 0; i < totalUnits; i++)
      {
        for (int j = totalUnits - 2; j >= i; j--)
        {
          if (keyA[j + 1] < keyA[j])
          {
            int temp = keyA[j + 1];
            keyA[j + 1] = keyA[j];
            keyA[j] = temp;
            temp = keyB[j + 1];
            keyB[j + 1] = keyB[j];
            keyB[j] = temp;
            temp = types[j + 1];
            types[j + 1] = types[j];
            types[j] = temp;
            temp = indices[j + 1];
            indices[j + 1] = indices[j];
            indices[j] = temp;
          }
        }
      }

      Actor unit = null;

      boolean drawEffects = false;
      for (int i = 0; i < totalUnits; i++)
      {
        unit = units[types[i]][indices[i]];
        drawUnit(g, unit, keyA[i], keyB[i]);
      }

      keyA = null;
      keyB = null;
      types = null;
      indices = null;
    }

    // Script objects are drawn last, above every layer and unit, clipped to the map view.
    g.setClip(2, 16, 172, 153);
    for (int i = 0; i < objectCount; i++)
    {
      int[] slot = objectSlots[i];
      if (isOnScreen(slot))
      {
        g.drawImage(objectImages[slot[3]], slot[0] - cameraX + 2,
                slot[1] - cameraY + 16, 0);
      }
    }
  }

  protected void drawUnit(Graphics g, Actor unit, int keyA, int keyB)
  {
    // stats[1] equal to 1 hides a unit from drawing; findUnitAt also ignores units with nonzero
    // stats[1].
    if (unit.stats[1] == 1) //hidden
    {
      return;
    }
    unit.draw(g, cameraX, cameraY);

    //draw terrain
    g.setClip(unit.pixelPos[0] - cameraX + 2 - unit.maxValues[0],
            unit.pixelPos[1] - cameraY + 16 - unit.maxValues[1],
            unit.maxValues[0] + unit.maxValues[2],
            unit.maxValues[1] + unit.maxValues[3]);
    for (int j = 0; j < mapObjects.length; j++)  //now replace the area covered by the unit with terrain
    {
      // The +1 and -1 make the test inclusive: a key equal to the upper or lower bound counts as
      // inside.
      if ((keyA < mapRects[j][0] + 1) && (keyB < mapRects[j][1] + 1) &&
              (keyA > mapRects[j][2] - 1) && (keyB > mapRects[j][3] - 1))
      {
        drawMapLayer(j, g);
      }
    }
  }

  protected void drawButtons(Graphics g, int type)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    // Each border image covers half the width and is drawn again mirrored for the right half.
    dg.drawImage(topBorder, 0, 0, 0, 0);
    dg.drawImage(topBorder, screenWidth / 2, 0, 0,
            DirectGraphics.FLIP_HORIZONTAL);
    dg.drawImage(bottomBorder, 0, 160, 0, 0);
    dg.drawImage(bottomBorder, screenWidth / 2, 160, 0,
            DirectGraphics.FLIP_HORIZONTAL);

    //draw the left and right lines
    g.setColor(0xc0a85d);
    g.drawLine(0, 22, 0, 163);
    g.drawLine(screenWidth - 1, 22, screenWidth - 1, 163);
    g.setColor(0xe9e0c6);
    g.drawLine(1, 22, 1, 163);
    g.drawLine(screenWidth - 2, 22, screenWidth - 2, 163);
    g.setColor(0x0e0502);
    g.drawLine(2, 22, 2, 163);
    g.drawLine(screenWidth - 3, 22, screenWidth - 3, 163);

    // Soft-key labels appear only with no helper popup and no full-screen page open, since those
    // draw their own controls. Type 0 has no case and draws no labels.
    if ((helper.menuState == 0) && (dialogMode == 0))
    {
      //draw the soft keys
      g.setColor(255, 255, 255);
      g.setClip(0, 0, screenWidth, screenHeight);
      switch (type)
      {
        case 1:
          helper.drawSoftKeys(g, "确定", null, 0xffffff);
          break;
        case 2:
          helper.drawSoftKeys(g, "确定", "返回", 0xffffff);
          break;
        case 3:
          helper.drawSoftKeys(g, "菜单", null, 0xffffff);
          break;
        case 4:
          helper.drawSoftKeys(g, "菜单", "退出", 0xffffff);
          break;
        case 5:
          helper.drawSoftKeys(g, "确定", "退出", 0xffffff);
          break;
      }
    }
    dg = null;
  }

  protected void drawMapLayer(int layerIndex, Graphics g)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int[][] objs = mapObjects[layerIndex];
    for (int j = 0; j < mapObjects[layerIndex].length; j++)
    {
      // Objects off the view are skipped; drawImage takes the stored transform, so one image
      // serves several mirrored uses.
      if (isOnScreen(objs[j]))
        dg.drawImage(objectImages[objs[j][3]], objs[j][0] - cameraX + 2,
                objs[j][1] - cameraY + 16, 0, objs[j][2]);
    }
    dg = null;
  }

  protected boolean isOnScreen(int[] slot)
  {
    // The left and top limits are the image size below zero, so an object partly entering from the
    // left or top still counts as visible.
    if (((slot[0] - cameraX) >= -objectImages[slot[3]].getWidth()) &&
            ((slot[0] - cameraX) <= 172) &&
            ((slot[1] - cameraY) >= -objectImages[slot[3]].getHeight()) &&
            ((slot[1] - cameraY) <= 153))
    {
      return true;
    }
    return false;
  }

  protected boolean isWalkable(int[] pos, int side, int idx)
  {
    // Turns a tile position into a collision index. Example: mapWidth 240, tile (120, 125): row =
    // 120 + 125 + 1 - 240 = 6, col = 125 - 3 = 122, index = 6 * 10 + 3 + 122 = 185.
    int row = pos[0] + pos[1] + 1 - mapWidth;
    int col = pos[1] - (row >> 1);
    int index = (row * (mapWidth / 24) + (row >> 1) + col) * 1;
    // Outside the map, or past the collision data, is blocked.
    if ((row < 0) || (col < 0) || (index >= collision.length))
    {
      return false;
    }
    boolean terrain = (collision[index] == 1);
    int[] other = findUnitAt(pos, side, idx);
    // Free only on a walkable cell that no visible unit occupies.
    if (terrain && (other == null))
    {
      return true;
    }
    // A moving unit whose stats[1] is nonzero passes anywhere inside the map bounds.
    if (units[side][idx].stats[1] != 0)
    {
      return true;
    }
    return false;
  }

  protected int[] findUnitAt(int[] pixel, int side, int idx)
  {
    for (int i = 0; i < units.length; i++)
    {
      for (int j = 0; j < unitCounts[i]; j++)
      {
        // The moving unit itself and hidden units are skipped; the first match is returned as
        // {side, index}.
        if ((i == side) && (j == idx))
        {
          continue;
        }
        if (units[i][j].stats[1] != 0)
        {
          continue;
        }
        if ((units[i][j].tilePos[0] == pixel[0]) &&
                (units[i][j].tilePos[1] == pixel[1]))
        {
          return new int[]{i, j};
        }
      }
    }
    return null;
  }


  protected void centerCamera()
  {
    // If the followed unit no longer exists, the camera falls back to the origin.
    if (cursor[1] >= unitCounts[cursor[0]])
    {
      cameraX = 0;
      cameraY = 0;
      return;
    }
    Actor unit = units[cursor[0]][cursor[1]];
    // Puts the unit at (86, 76), the centre of the 172 by 153 view, then clamps so the view never
    // leaves the map. Example: mapWidth 400 and x 380 give 294, clamped to 400 - 172 = 228. A map
    // smaller than the view stays at 0.
    cameraX = unit.pixelPos[0] - 86;
    cameraY = unit.pixelPos[1] - 76;

    if ((cameraX < 0) || (mapWidth < 172))
    {
      cameraX = 0;
    }
    else
    {
      if (cameraX > mapWidth - 172)
      {
        cameraX = mapWidth - 172;
      }
    }
    if ((cameraY < 0) || (mapHeight < 153))
    {
      cameraY = 0;
    }
    else
    {
      if (cameraY > mapHeight - 153)
      {
        cameraY = mapHeight - 153;
      }
    }
  }

  protected void updateActions()
  {
    int[] action = null;
    Actor unit = null;
    boolean moving = false;

    for (int i = 0; i < actionCount; i++)
    {
      action = actionQueue[i];
      // A removed unit leaves its action in the queue, skipped here until command 44 purges it.
      unit = units[action[1]][action[2]];
      if (unit == null)
      {
        continue;
      }
      boolean refresh = false;
      switch (action[0] & 0xff)
      {
        case 1: //animate
          // A waited animation (0x101) ends when the animation comes back to frame 0, and the unit
          // returns to its idle pose for its facing. A looping one (0x201) is never finished here.
          if ((unit.frameIndex == 0) && ((action[0] & 0xff00) != 0x200))
          {
            unit.setAnimation(unit.stats[0] & 0x1);
            refresh = true;
          }
          else
          {
            unit.nextFrame();
          }
          break;
        case 3: //walk to a tile
          int dir;
          // Walks one step per update, x first, then y: 1 increases x, 2 decreases it, 3 increases
          // y, 0 decreases it. Reaching the tile finishes the action.
          if (unit.tilePos[0] < action[3])
          {
            dir = 1;
          }
          else if (unit.tilePos[0] > action[3])
          {
            dir = 2;
          }
          else if (unit.tilePos[1] < action[4])
          {
            dir = 3;
          }
          else if (unit.tilePos[1] > action[4])
          {
            dir = 0;
          }
          else
          {
            refresh = true;
            break;
          }
          unit.move(dir);
          break;
      }
      if (refresh)
      {
        // Finished actions are removed by shifting later ones down. i is decremented so the
        // shifted action at this index is processed in the same pass.
        int j = i;
        while (j < (actionCount - 1))
        {
          System.arraycopy(actionQueue[j + 1], 0, actionQueue[j], 0, 8);
          j++;
        }
        actionCount--;
        i--;
      }
      else if ((action[0] & 0xff00) == 0x100)
      {
        moving = true;
      }
    }
    // The script, paused by command 23, resumes only when no waited (0x100) action is left;
    // looping animations do not hold it.
    if ((!moving) && (scriptState == 4))
    {
      scriptState = 1;
    }
  }

  protected void moveEnemies()
  {
    byte dir = 0;
    int[] oldPixel = new int[2];
    int[] oldTile = new int[2];
    int[] bPoint = null;

    Actor player = null, unit = null;
    if (selectedPlayer >= unitCounts[0])
    {
      return;
    }
    player = units[0][selectedPlayer];

    for (int i = 0; i < unitCounts[2]; i++)
    {
      unit = units[2][i];

      int dx = Math.abs(player.tilePos[0] - unit.tilePos[0]);
      int dy = Math.abs(player.tilePos[1] - unit.tilePos[1]);

      // Interaction needs the player within one step (Manhattan distance), the NPC's own tile
      // included.
      if ((dx + dy) <= 1)
      {
        switch (unit.branchCount)
        {
          case 0: //enemy
            // A negative or missing first id means the group has nothing to fight and is skipped.
            if (unit.enemyIds[0] >= 0)
            {

              // Takes the busy flag so paint does not draw while enemies are replaced and the
              // battle is set up.
              while (!ioBusy)
              {
              }
              ioBusy = false;
              unitCounts[1] = 0;

              // Builds up to three enemies; an id of -1 or 255 ends the list early. Each one gets
              // full HP and MP from recalcUnitStats.
              for (int j = 0; j < 3; j++)
              {
                int newNpc = unit.enemyIds[j];
                if ((newNpc == -1) || (newNpc == 255))
                {
                  break;
                }

                Actor created = Actor.create(newNpc, helper, battleImages);

                units[1][j] = created;
                unitCounts[1]++;
                recalcUnitStats(1, j);
              }

              // Marks this as a map encounter, so endBattle deletes the touched NPC and the
              // command menu offers flee.
              inBattle = true;
              battleUnitIndex = i;
              startBattle();

              // Set after startBattle, which zeroes the camera, so the fight takes place over the
              // part of the map stored with the group.
              cameraX = unit.battleCamera[0];
              cameraY = unit.battleCamera[1];

              ioBusy = true;
              // Returns at once, so no other NPC moves during the frame the battle starts.
              return;
            }
            break;
          case 1: //npc
            if (helper.keyCode == KEY_STAR)
            {
              // showMessage returns how many characters fitted. The text is cut after them and
              // shown again until the rest fits on one page.
              int idx = 0;
              String text = unit.dialogText;
              do
              {
                text = text.substring(idx);
                idx = helper.showMessage(text, 2, screenHeight - 40, screenWidth - 4, 40, unit);
              } while (idx < text.length());
            }
            break;
          case 2: //shop
            if (helper.keyCode == KEY_STAR)
            {
              String[] buySell = {"买", "卖"};
              int choice = helper.showMenu(buySell, screenWidth / 3,
                      screenHeight / 3, 32, 48);
              if (choice == -1)
              {
                break;
              }
              else if (choice == 0) //buy
              {
                // The buy list copies the shop's ids with count -1 so page 4 hides the count
                // column. Purchases repeat until cancel, each one paying the item's price from
                // [1].
                int allItems = unit.shopItems.length;
                shopItems = new byte[allItems][2];
                menuSize = allItems;
                for (int j = 0; j < allItems; j++)
                {
                  shopItems[j][0] = unit.shopItems[j];
                  shopItems[j][1] = -1;
                }
                for (; ; )
                {
                  int j = waitForMenuChoice(4);
                  if (j == -1)
                  {
                    break;
                  }
                  else
                  {
                    int[] info = helper.readIntTable(2,
                            shopItems[j][0], 8, 2);
                    if (money < info[1])
                    {
                      helper.showNotice("对不起，钱不够！");
                    }
                    else
                    {
                      money -= info[1];
                      addInventoryItem(shopItems[j][0], 1);
                      helper.showNotice("获得物品 " + helper.readStringAt(3, shopItems[j][0]));
                    }
                  }
                }
              }
              else //sell
              {
                // Selling pays half the price, rounded down, one unit per choice, and repeats
                // until cancel or an empty inventory.
                for (; ; )
                {
                  if (inventoryCount <= 0)
                  {
                    helper.showNotice("现在没有任何物品可以卖");
                    return;
                  }

                  shopItems = inventory;
                  menuSize = inventoryCount;
                  int j = waitForMenuChoice(4);
                  if (j == -1)
                  {
                    break;
                  }
                  else
                  {
                    int[] info = helper.readIntTable(2,
                            shopItems[j][0], 8, 2);
                    money += (info[1] / 2);
                    removeInventoryItem(shopItems[j][0], 1);
                  }
                }
              }
              // Returns after any shop use, so no NPC moves during that frame.
              shopItems = null;
              return;
            }
            break;
        }
      }

      // Only NPCs whose patrol rectangle has two distinct corners move.
      if ((unit.branches[0][0] != unit.branches[2][0]) ||
              (unit.branches[0][1] != unit.branches[2][1]))
      {
        // targetCorner holds the index of the corner the unit heads for. When it reaches that
        // corner the index advances, wrapping after corner 3. In that frame dir keeps its last
        // value, so the unit still takes a step.
        bPoint = unit.branches[unit.targetCorner];
        if (unit.tilePos[0] < bPoint[0])
        {
          dir = 1;
        }
        else if (unit.tilePos[0] > bPoint[0])
        {
          dir = 2;
        }
        else if (unit.tilePos[1] < bPoint[1])
        {
          dir = 3;
        }
        else if (unit.tilePos[1] > bPoint[1])
        {
          dir = 0;
        }
        else
        {
          unit.targetCorner++;
          if (unit.targetCorner >= 4)
          {
            unit.targetCorner = 0;
          }
        }
        // A blocked step is undone like the player's, leaving the NPC to try again next frame.
        System.arraycopy(unit.pixelPos, 0, oldPixel, 0, 2);
        System.arraycopy(unit.tilePos, 0, oldTile, 0, 2);

        unit.move(dir);
        if (!isWalkable(unit.tilePos, 2, i))
        {
          System.arraycopy(oldPixel, 0, unit.pixelPos, 0, 2);
          System.arraycopy(oldTile, 0, unit.tilePos, 0, 2);
        }
      }

    }
  }

  protected void pickUpItems()
  {
    // Pickups need the star key, the same key used to talk.
    if (helper.keyCode != KEY_STAR)
    {
      return;
    }
    Actor player = null;
    int[] item;
    int dx, dy;

    if (selectedPlayer >= unitCounts[0])
    {
      return;
    }
    player = units[0][selectedPlayer];

    for (int j = 0; j < itemCount; j++)
    {
      item = items[j];
      dx = Math.abs(player.tilePos[0] - item[0]);
      dy = Math.abs(player.tilePos[1] - item[1]);
      // Takes every item within one step whose id is not negative, and removes it from the map
      // list.
      if (((dx + dy) <= 1) && (item[2] >= 0))
      {
        helper.showNotice("找到物品:" + helper.readStringAt(3, item[2]));
        addInventoryItem(item[2], 1);
        for (int k = j; k < (itemCount - 1); k++)
        {
          System.arraycopy(items[k + 1], 0, items[k], 0, 3);
        }
        items[itemCount - 1] = null;
        itemCount--;
      }
    }
  }

  protected void checkTriggers()
  {
    if (selectedPlayer >= unitCounts[0])
    {
      return;
    }
    Actor player = units[0][selectedPlayer];
    byte facing = 0;
    for (int j = 0; j < triggerCount; j++)
    {
      int[] trig = triggers[j];
      // Only the first exit under the player is used.
      if ((trig[0] == player.tilePos[0]) && (trig[1] == player.tilePos[1]))
      {
        if (!eventsEnabled)
        {
          //step back and show the blocking message
          facing = 0;
          // A blocked exit pushes the player one tile back against its facing and turns it around,
          // e.g. facing 0 moves y up by one and faces 3, so the next frame does not hit the exit
          // again.
          switch (player.stats[0])
          {
            case 0:
              facing = 3;
              player.tilePos[1]++;
              break;
            case 1:
              facing = 2;
              player.tilePos[0]--;
              break;
            case 2:
              facing = 1;
              player.tilePos[0]++;
              break;
            case 3:
              facing = 0;
              player.tilePos[1]--;
              break;
          }
          player.setDirection(facing, true);
          player.pixelPos = helper.screenToIso(player.tilePos);
          int idx = 0;
          String text = mapText;
          do
          {
            text = text.substring(idx);
            idx = helper.showMessage(text, 2, screenHeight - 40, screenWidth - 4, 40, null);
          } while (idx < text.length());
        }
        else
        {
          int toMap = trig[2];
          int toTrigger = trig[3];
          int direction = trig[4];
          // Taking the busy flag keeps paint from drawing the half-loaded map.
          ioBusy = false;
          loadMap(toMap);
          // loadMap has already replaced triggers, so this reads the arrival exit on the new map.
          // The player is then placed one tile away in the arrival direction so it does not stand
          // on that exit.
          player.tilePos[0] = triggers[toTrigger][0];
          player.tilePos[1] = triggers[toTrigger][1];
          switch (direction)
          {
            case 0:
              player.tilePos[1]--;
              break;
            case 1:
              player.tilePos[0]++;
              break;
            case 2:
              player.tilePos[0]--;
              break;
            case 3:
              player.tilePos[1]++;
              break;
          }
          player.pixelPos = helper.screenToIso(player.tilePos);
          player.setDirection(direction, true);
          ioBusy = true;
        }
        break;
      }
    }
  }

  protected void drawHud(Graphics g)
  {
    // Draws all three effect slots over everything else; index 1 counts how many times each was
    // drawn.
    for (int i = 0; i < 3; i++)
    {
      int[] slot = effectSlots[i];
      int type = slot[0];
      if (type != 0)
      {
        switch (type)
        {
          case 1: //draw text
            int x = slot[2];
            int y = slot[3];
            int value = slot[4];
            int color = slot[5];
            g.setColor(color);
            g.drawString(value + "", x, y, 0);
            break;
          case 2: //effect animation
            int aniType = slot[5];
            // The low nibble is frames and the high nibble rows. Example: 18 is 0x12, giving one
            // row with one mirrored pair. Each copy draws the whole strip but clips it to a
            // one-frame window at slot[8], slot[9].
            int frames = slot[10] & 0x0f;
            int positions = (slot[10] >> 4);
            int xStart = slot[6];
            int yStart = slot[7];
            int prevX = slot[8];
            int prevY = slot[9];
            int clipWidth = slot[3];
            int clipHeight = slot[4];
            switch (aniType & 0xff)
            {
              case 0:
              case 2:
                // Motions 0 and 2 place the copies in mirrored pairs 8 pixels apart horizontally
                // and stack the rows 8 pixels upward; motion 1 spreads them diagonally, 5 pixels
                // per pair and 8 per row.
                for (int h = 0; h < positions; h++)
                {
                  for (int k = 0; k < (frames / 2); k++)
                  {
                    g.setClip(prevX - h % 2 * 2 + k * 8 + 2, prevY - h * 8 + 16, clipWidth, clipHeight);
                    g.drawImage(effectImage, xStart - h % 2 * 2 + k * 8 + 2, yStart - h * 8 + 16, 0);
                    g.setClip(prevX + h % 2 * 2 - k * 8 + 2, prevY - h * 8 + 16, clipWidth, clipHeight);
                    g.drawImage(effectImage, xStart + h % 2 * 2 - k * 8 + 2, yStart - h * 8 + 16, 0);
                  }
                }
                break;
              case 1:
                for (int h = 0; h < positions; h++)
                {
                  for (int k = 0; k < (frames / 2); k++)
                  {
                    g.setClip(prevX + k * 5 + h * 8 + 2, prevY - k * 5 + h * 8 + 16, clipWidth, clipHeight);
                    g.drawImage(effectImage, xStart + k * 5 + h * 8 + 2, yStart - k * 5 + h * 8 + 16, 0);
                    g.setClip(prevX - k * 5 + h * 8 + 2, prevY + k * 5 + h * 8 + 16, clipWidth, clipHeight);
                    g.drawImage(effectImage, xStart - k * 5 + h * 8 + 2, yStart + k * 5 + h * 8 + 16, 0);
                  }
                }
                break;
            }
            // Restores the full clip that the window copies narrowed.
            g.setClip(0, 0, screenWidth, screenHeight);
            break;
        }
        slot[1]++;
      }
    }
  }

  /**
   * Enters battle mode. Each unit's direction is saved in savedDirection so endBattle can restore
   * it. Friends face one way and enemies the other. Up to three per side are placed in a fixed
   * triangle.
   */
  protected void startBattle()
  {
    mode = 0x2000;
    for (int i = 0; i < unitCounts[1]; i++)
    {
      units[1][i].savedDirection = units[1][i].stats[0];
      units[1][i].setDirection(3, false);
      units[1][i].setAnimation(2);
    }
    for (int i = 0; i < unitCounts[0]; i++)
    {
      units[0][i].savedDirection = units[0][i].stats[0];
      units[0][i].setDirection(0, false);
      units[0][i].setAnimation(2);
    }

    byte ySpacing = 14;
    byte xSpacing = 19;
    byte offsetX = 0;
    byte offsetY = 0;
    // Friends are placed first with divisor 7 and enemies with 14, so friends stand lower right
    // and enemies upper left. Example: friend 0 is at x 860 / 7 + 2 = 124, y 765 / 7 - 2 = 107;
    // enemy 0 at 63, 52.
    int divisor = 7;
    for (int i = 0; i <= 1; i++)
    {
      for (int j = 0; j < unitCounts[i]; j++)
      {
        // Unit 1 stands 19 left and 14 lower, unit 2 19 right and 14 higher; these are the
        // positions the targeting keys follow.
        switch (j)
        {
          case 0:
            offsetX = 0;
            offsetY = 0;
            break;
          case 1:
            offsetX = -1;
            offsetY = 1;
            break;
          case 2:
            offsetX = 1;
            offsetY = -1;
            break;
        }
        units[i][j].pixelPos[0] = 860 / divisor + offsetX * xSpacing + 2;
        units[i][j].pixelPos[1] = 765 / divisor + offsetY * ySpacing + 16 - 18;
      }
      divisor += divisor;
    }

    // Battle units are drawn at screen-fixed positions, so the camera starts at 0 unless the
    // caller sets a fight view afterwards.
    cameraX = 0;
    cameraY = 0;
    if (musicOn)
    {
      helper.playTrack(1);
    }
  }

  protected void returnToTitle()
  {
    // Closing errors are ignored; the script stream is dropped either way.
    if (inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch (Exception e)
      {
      }
    }
    inputStream = null;
    // Free-exploration state, so a script opened right after (new game) can take over by setting
    // 1.
    scriptState = 3;
    helper.showStatus("返回游戏开始菜单...");
    resetState(true);
    mode = 0x3000;
    // Releases the busy flag that the calling loader or script step may have held.
    ioBusy = true;
  }

  protected void endBattle()
  {
    mode = 0x1000;
    for (int i = 0; i <= 1; i++)
    {
      for (int j = 0; j < unitCounts[i]; j++)
      {
        Actor unit = units[i][j];
        // Units return to the map positions of their tiles and lose their death mark, so defeated
        // friends walk on at their remaining HP.
        unit.pixelPos = helper.screenToIso(unit.tilePos);
        unit.condition = 0;
        unit.stats[0] = unit.savedDirection;
        unit.setAnimation(unit.stats[0] & 0x1);
      }
    }

    //clear out the enemies
    for (int i = 0; i < unitCounts[1]; i++)
    {
      units[1][i] = null;
    }
    unitCounts[1] = 0;

    //remove the defeated map enemy
    if (inBattle)
    {
      int discardImage = units[2][battleUnitIndex].imageIndex;
      for (int i = battleUnitIndex; i < (unitCounts[2] - 1); i++)
      {
        units[2][i] = units[2][i + 1];
      }
      units[2][unitCounts[2] - 1] = null;
      unitCounts[2]--;
      extraUnitCount--;
      Actor.releaseImage(battleImages, discardImage,
              units, unitCounts);
    }

    inBattle = false;
    centerCamera();
    selectedPlayer = 0;
    helper.stopTrack();

    if (musicOn)
    {
      helper.playTrack(levelTable[helper.readSavedVersion()]);
    }
    // Clears the confirm key that ended the battle, so it is not read again on the map.
    helper.keyCode = 0;
    System.gc();
  }

  protected void selectNextUnit()
  {
    int which = 0, index = 0;
    // Every turn change returns to the command menu with the top command selected.
    mode &= 0xff00;
    mode |= 0;
    menuIndex = 0;

    switch (mode & 0xf00)
    {
      case 0: //friends' turn
        // Advancing past the last friend switches to the enemies' side, starting at enemy 0; past
        // the last enemy it switches back to friend 0. Example: two friends with selectedPlayer 1
        // gives 2, which starts the enemies' turn.
        selectedPlayer++;
        which = 0;
        index = selectedPlayer;
        if (selectedPlayer >= unitCounts[0])
        {
          selectedTarget = 0;
          mode &= 0xf0ff;
          mode |= 0x100;
          which = 1;
          index = selectedTarget;
        }
        break;
      case 0x100: //enemies' turn
        selectedTarget++;
        which = 1;
        index = selectedTarget;
        if (selectedTarget >= unitCounts[1])
        {
          selectedPlayer = 0;
          mode &= 0xf000;
          mode |= 0;
          which = 0;
          index = selectedPlayer;
        }
        break;
    }
    // Dead units are skipped by calling again; this stops only once a living unit is found.
    if (units[which][index].condition == 256)
    {
      selectNextUnit();
    }
  }

  protected void drawBattleScene(Graphics g)
  {
    // Each side is drawn back to front: unit 2 (highest on screen), then 0, then 1, so nearer
    // units overlap the ones behind them.
    for (int j = 0; j <= 1; j++)
    {
      if (unitCounts[j] >= 3)
      {
        if (units[j][2].condition != 256)
        {
          units[j][2].draw(g, 0, 0);
        }
      }
      if (unitCounts[j] >= 1)
      {
        if (units[j][0].condition != 256)
        {
          units[j][0].draw(g, 0, 0);
        }
      }
      if (unitCounts[j] >= 2)
      {
        if (units[j][1].condition != 256)
        {
          units[j][1].draw(g, 0, 0);
        }
      }
    }
    Actor unit;
    // Menus and the target marker appear only in the friends' phase, and not during the animation
    // sub-state 2.
    if ((mode & 0xf00) == 0)
    {
      switch (mode & 0xff)
      {
        case 0:
          drawUnitInfo(g);
          drawButtons(g, 5);
          break;
        case 1: //targeting
          unit = units[1][selectedTarget];
          // The marker blinks by being drawn only on even frames.
          if (((frameCount) % 2) == 0)
          {
            g.drawImage(selectImage, unit.pixelPos[0] + 2,
                    unit.pixelPos[1] - unit.maxValues[1] -
                            selectImage.getHeight() - 3 + 16, 0);
          }
          drawButtons(g, 2);
          break;
      }
    }
  }

  protected void drawUnitInfo(Graphics g)
  {
    Actor player = units[0][selectedPlayer];
    g.drawImage(selectImage, player.pixelPos[0] + 2,
            player.pixelPos[1] - player.maxValues[1] -
                    selectImage.getHeight() - 3 + 16, 0);

    byte menuX = 19;
    char menuY = 129;
    g.drawImage(cursorImage, menuX, menuY, 0);

    //highlight the selected command
    int x = 16;
    int y = 0;
    // Offsets of the four command icons within cursorImage, matching the diamond layout that
    // handleCommandInput maps to the arrows.
    switch (menuIndex)
    {
      case 0:
        x = 16;
        y = 0;
        break;
      case 1:
        x = 0;
        y = 8;
        break;
      case 2:
        x = 15;
        y = 17;
        break;
      case 3:
        x = 31;
        y = 8;
        break;
    }
    x += menuX;
    y += menuY;
    g.setColor(0xffffff);
    //draw the outer ring
    int[] pts = {x + 4, y, x + 11, y, x + 15, y + 4, x + 15, y + 12, x + 11, y + 16, x + 4, y + 16,
            x + 0, y + 12, x + 0, y + 4, x + 4, y};
    for (int j = 0; j < (pts.length - 2); j += 2)
    {
      g.drawLine(pts[j], pts[j + 1], pts[j + 2], pts[j + 3]);
    }

    g.setColor(0x9c825c);
    byte boxX = 85;
    char boxY = 134;
    byte boxWidth = 84;
    byte boxHeight = 28;
    g.drawRect(boxX, boxY, boxWidth, boxHeight);
    g.setColor(0x24160c);
    g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);

    player.drawGhost(g, boxX + 7, boxY + boxHeight - 4);

    g.setColor(0xffffff);
    g.drawString(player.stats[2] + "/" + player.stats[3], boxX + 16,
            boxY + 2, 0);
    g.setColor(0x00ffff);
    g.drawString(player.stats[4] + "/" + player.stats[5],
            boxX + 16, boxY + 2 + helper.fontHeight, 0);
  }

  protected void drawMenuScreen(Graphics g)
  {
    boolean info = false;
    boolean craft = false;

    // The selected party member supplies every page that shows a unit.
    Actor player = units[0][selectedPlayer];
    switch (dialogMode)
    {
      case 1: //char and status
      // Page 5 is the battle status view; it differs from page 1 only in not showing the key hint
      // at the bottom.
      case 5:
        helper.drawFrame(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString(player.name, 6, 6, 0);
        String status = "";
        switch (player.condition)
        {
          case 0:
            status = "正常";
            break;
          case 256:
            status = "死亡";
            break;
        }
        g.drawString(status, screenWidth - 32, 6, 0);

        int px = 12 + player.maxValues[0];
        int py = 10 + helper.fontHeight + player.maxValues[1];
        player.drawGhost(g, px, py);

        px = screenWidth / 3 - 10;
        py = 6 + helper.fontHeight;
        g.drawString("经验 " + player.stats[12] + "/" + calcDamage(50, null, null,
                units[0][selectedPlayer].stats[13]), px, py, 0);
        py += helper.fontHeight + 4;
        g.drawString("体力 " + player.stats[2] + "/" + player.stats[3], px, py, 0);
        py += helper.fontHeight + 3;
        g.drawString("真气 " + player.stats[4] + "/" + player.stats[5], px, py, 0);
        py += helper.fontHeight + 3;
        px = 6;
        g.drawString("武术 " + player.stats[6], px, py, 0);
        px = screenWidth / 2;
        g.drawString("体质 " + player.stats[8], px, py, 0);
        px = 6;
        py += helper.fontHeight + 3;
        g.drawString("灵力 " + player.stats[7], px, py, 0);
        px = screenWidth / 2;
        g.drawString("吉运 " + player.stats[10], px, py, 0);
        px = 6;
        py += helper.fontHeight + 3;
        g.drawString("身法 " + player.stats[9], px, py, 0);
        px = screenWidth / 2;
        g.drawString("等级 " + player.stats[13], px, py, 0);

        if (dialogMode == 1)
        {
          px = 6;
          py = screenHeight - helper.fontHeight - 6;
          g.drawString("左右:装备     上下:角色    返回", px, py, 0);
        }
        break;
      case 2: //equipment
        int slot = 0;
        int j;
        helper.drawFrame(g, 0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString(player.name, 6, 6, 0);

        px = 12 + player.maxValues[0];
        py = 10 + helper.fontHeight + player.maxValues[1];
        player.drawGhost(g, px, py);

        px = screenWidth / 3 - 6;
        py = 20;
        // Equipment slots are stats 14 to 17; a negative value means empty.
        slot = player.stats[14];
        String label = (slot < 0) ? "空" : helper.readStringAt(3, slot);
        g.drawString("头戴 " + label, px, py, 0);
        py += helper.fontHeight + 5;
        slot = player.stats[15];
        label = (slot < 0) ? "空" : helper.readStringAt(3, slot);
        g.drawString("身穿 " + label, px, py, 0);
        py += helper.fontHeight + 5;
        slot = player.stats[16];
        label = (slot < 0) ? "空" : helper.readStringAt(3, slot);
        g.drawString("手持 " + label, px, py, 0);
        py += helper.fontHeight + 5;
        slot = player.stats[17];
        label = (slot < 0) ? "空" : helper.readStringAt(3, slot);
        g.drawString("佩戴 " + label, px, py, 0);

        px = 6;
        py = screenHeight - helper.fontHeight - 6;
        g.drawString("左右:状态     上下:角色    返回", px, py, 0);
        break;

      case 3: //spell list
        int top = 0;
        int left = 0;
        int width = screenWidth;
        int height = screenHeight / 2;

        menuSize = player.spellCount;

        int min, max;
        // Rows fit in height / 14. The first row shown keeps the cursor on the last visible row.
        // Example: height 104 gives 7 rows, and cursor 9 shows rows 3 to 9.
        if (menuCursor >= (height / 14 - 1))
        {
          min = menuCursor - (height / 14 - 1);
        }
        else
        {
          min = 0;
        }

        if ((min + height / 14) >= menuSize)
        {
          max = menuSize;
        }
        else
        {
          max = min + height / 14;
        }

        helper.drawFrame(g, left, top, width, height);

        for (j = min; j < max; j++)
        {
          if (j == menuCursor)
          {
            g.setColor(255, 255, 0);
          }
          else
          {
            g.setColor(255, 255, 255);
          }
          g.drawString(helper.readStringAt(1, player.spells[j]),
                  left + 16, top + 4 + (j - min) * 14, 0);
        }

        //print the details
        top = screenHeight * 2 / 3;
        height = screenHeight / 3;
        helper.drawFrame(g, left, top, width, height);

        top = screenHeight * 2 / 3;
        height = screenHeight / 3;
        helper.drawFrame(g, left, top, width, height);

        g.setColor(255, 255, 255);
        // Shows the record of the highlighted spell: power [5], MP cost [6], and whether [3] makes
        // it hit all targets.
        int[] spell = helper.readIntTable(0, player.spells[menuCursor], 7, 1);
        g.drawString("攻击力: " + spell[5] + "消耗魔法: " + spell[6], left + 6, top + 6, 0);
        if (spell[3] == 0)
        {
          g.drawString("单体攻击", left + 6, top + 20, 0);
        }
        else
        {
          g.drawString("全体攻击", left + 6, top + 20, 0);
        }

        break;
      case 4: //item list
        left = 0;
        top = 0;
        width = screenWidth;
        height = screenHeight / 2;

        if (menuCursor >= (height / 14 - 1))
        {
          min = menuCursor - (height / 14 - 1);
        }
        else
        {
          min = 0;
        }

        if ((min + height / 14) >= menuSize)
        {
          max = menuSize;
        }
        else
        {
          max = min + height / 14;
        }

        helper.drawFrame(g, left, top, width, height);

        for (j = min; j < max; j++)
        {
          if (j == menuCursor)
          {
            g.setColor(255, 255, 0);
          }
          else
          {
            g.setColor(255, 255, 255);
          }

          g.drawString(helper.readStringAt(3, shopItems[j][0]),
                  left + 8, top + 4 + (j - min) * 14, 0);

          if (shopItems[j][1] >= 0)
          {
            g.drawString(shopItems[j][1] + "", (screenWidth / 2) + left + 16, top + 4 + (j - min) * 14, 0);
          }
        }

        top = screenHeight * 2 / 3;
        height = screenHeight / 3;
        helper.drawFrame(g, left, top, width, height);
        g.setColor(255, 255, 255);
        String msg = "";
        // Details come from the highlighted item's record: kind 1 shows the HP and MP gain, kinds
        // 14 to 17 the attack and defence bonus, and [1] the price.
        int[] item = helper.readIntTable(2, shopItems[menuCursor][0], 8, 2);
        switch (item[0])
        {
          case 1:
            msg = "体力:+" + item[2] + " 魔法:+" + item[3];
            break;
          case 14:
          case 15:
          case 16:
          case 17:
            msg = "攻击:+" + item[2] + "防御:+" + item[3];
            break;
        }
        g.drawString(msg, left + 6, top + 6, 0);
        g.drawString("价格" + item[1], left + 6, top + 20, 0);
        break;
      case 6:
      case 7:
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bigImage, 0, 0, 0);
        break;
      case 8:
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bigImage, 0, 0, 0);
        g.fillRect(0, 0, 35, 35);

        helper.fillPattern(g, 0, 0, screenWidth, screenHeight, 0xffffff, 8);
        g.setColor(0);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.drawString("示例娱乐", 9, 23, 0);
        g.drawString("授权", 70, 70, 0);
        g.drawString("www.gamesite.example", 33, 113, 0);
        g.drawString("示例软件代理发行", 23, 143, 0);
        g.drawString("player01修改游戏", 23, 163, 0);
        g.setFont(helper.font);
        break;
    }
  }

  protected int waitForMenuChoice(int menuType)
  {
    // Every page starts with the first row selected.
    menuCursor = 0;
    dialogMode = menuType;
    switch (menuType)
    {
      // Splash pages are painted once and closed at once, without waiting for a key; the caller's
      // sleep keeps them on screen.
      case 6:
      case 7:
      case 8:
        repaint();
        serviceRepaints();
        dialogMode = 0;
        break;
      default:
        // Paints one frame with no page first, then opens the page and repaints every 30 ms until
        // handleKey, called from keyPressed while this loop spins, changes dialogMode.
        dialogMode = 0;
        repaint();
        serviceRepaints();
        dialogMode = menuType;
        while (dialogMode == menuType)
        {
          repaint();
          serviceRepaints();
          Engine.sleepMs(30);
        }
        break;
    }
    // Clears the key that closed the page so per-frame code does not act on it.
    helper.keyCode = 0;
    return menuCursor;
  }

  /**
   * Key handling for the open dialog. FIRE is treated as the left soft key. List dialogs 3
   * and 4 clamp the cursor to [0, menuSize-1]. The right soft key closes them with -1.
   */
  protected void handleKey(int keyCode)
  {
    if (getGameAction(keyCode) == FIRE)
    {
      keyCode = KEY_SOFTKEY1;
    }

    switch (dialogMode)
    {
      case 1:
      case 2:
        if ((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_SOFTKEY2) ||
                (keyCode == KEY_LEFT_ARROW) || (keyCode == KEY_RIGHT_ARROW) ||
                (keyCode == KEY_UP_ARROW) || (keyCode == KEY_DOWN_ARROW))
        {
          dialogMode = 0;
        }
        // The closing key is returned to the caller through menuCursor, which showMainMenu uses to
        // switch pages or members.
        menuCursor = keyCode;
        break;
      case 3:
      case 4:
        switch (keyCode)
        {
          case KEY_UP_ARROW:
          case KEY_NUM2:
            menuCursor--;
            if (menuCursor < 0)
            {
              menuCursor = 0;
            }
            break;
          case KEY_DOWN_ARROW:
          case KEY_NUM8:
            // Clamped at both ends, so with an empty list (menuSize 0) the cursor becomes -1.
            menuCursor++;
            if (menuCursor >= menuSize)
            {
              menuCursor = menuSize - 1;
            }
            break;
          case KEY_SOFTKEY2:
            dialogMode = 0;
            menuCursor = -1;
            break;
          case KEY_SOFTKEY1:
            dialogMode = 0;
            break;
          default:
            break;
        }
        break;
      case 5:
        if ((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_SOFTKEY2))
        {
          dialogMode = 0;
        }
        break;
    }
  }

  protected void openScript(int scriptIndex)
  {
    try
    {
      // Script streams use their own resource pack id. If opening fails nothing changes, and the
      // title menu stays.
      inputStream = helper.openDataStream(327938, scriptIndex);
      // A new script starts with no caller to return to.
      pendingStream = null;
      scriptState = 1;
    }
    catch (Exception e)
    {
    }
  }

  protected int saveGame(int packId)
  {
    int result = 0;
    RecordStore store = null;
    DataOutputStream dos = null;
    ByteArrayOutputStream baos = null;
    byte[] data = null;

    // Waits for the busy flag, then holds it so no script step or loader changes state while it is
    // written out.
    while (!ioBusy)
    {
    }
    ioBusy = false;

    try
    {
      store = RecordStore.openRecordStore("rc", true);
      // Only one save exists: a store with records is deleted and created again, so the new record
      // is always record 1, which loadGame reads.
      if (store.getNumRecords() > 0)
      {
        store.closeRecordStore();
        RecordStore.deleteRecordStore("rc");
        store = RecordStore.openRecordStore("rc", true);
      }

      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);

      // The field order below must match loadGame exactly, since the record has no tags.
      dos.writeInt(packId); //resource pack to restore, -1 for a normal save
      dos.writeByte(helper.readSavedVersion());
      dos.writeByte(mapId);
      for (int i = 0; i < 10; i++)
      {
        for (int j = 0; j < 5; j++)
        {
          dos.writeInt(questFlags[i][j]);
        }
      }
      dos.writeBoolean(eventsEnabled);

      dos.writeUTF(mapText);
      dos.writeByte(objectCount);
      for (int i = 0; i < objectCount; i++)
      {
        dos.writeShort(objectSlots[i][0]);
        dos.writeShort(objectSlots[i][1]);
        dos.writeByte(objectSlots[i][3]);
      }

      for (int i = 0; i < 5; i++)
      {
        dos.writeInt(counters[i]);
      }

      int start;
      for (int i = 0; i <= 2; i++)
      {
        // Map NPCs are rebuilt from the map file on load, so only the units[2] entries added later
        // by script are stored.
        if (i == 2) //only units added after the map was loaded
        {
          dos.writeByte(unitCounts[2] - extraUnitCount);
          start = extraUnitCount;
        }
        else
        {
          dos.writeByte(unitCounts[i]);
          start = 0; //save all for side < 2
        }

        for (int j = start; j < unitCounts[i]; j++)
        {
          Actor unit = units[i][j];
          dos.writeByte(unit.slot);
          dos.writeByte(unit.animIndex);
          dos.writeUTF(unit.name);
          dos.writeShort(unit.tilePos[0]);
          dos.writeShort(unit.tilePos[1]);
          dos.writeInt(unit.condition);

          for (int k = 0; k < 18; k++)
          {
            dos.writeShort(unit.stats[k]);
          }
          dos.writeByte(unit.spellCount);
          for (int k = 0; k < unit.spellCount; k++)
          {
            dos.writeByte(unit.spells[k]);
          }
        }
      }
      for (int k = 0; k < 4; k++)
      {
        for (int j = 0; j < 18; j++)
        {
          dos.writeShort(teamStats[k][j]);
        }
        if (teamItems[k] != null)
        {
          dos.writeByte(teamItems[k].length);
          for (int l = 0; l < teamItems[k].length; l++)
          {
            dos.writeByte(teamItems[k][l]);
          }
        }
        else
        {
          dos.writeByte(0);
        }
      }

      dos.writeByte(cursor[0]);
      dos.writeByte(cursor[1]);

      dos.writeInt(inventoryCount);
      for (int i = 0; i < inventoryCount; i++)
      {
        dos.writeByte(inventory[i][0]);
        dos.writeByte(inventory[i][1]);
      }
      dos.writeInt(money);

      data = baos.toByteArray();
      // Saves only when the record fits in the space the store reports free; otherwise it returns
      // 1, the same as a full store.
      if (data.length < store.getSizeAvailable())
      {
        store.addRecord(data, 0, data.length);
        result = 0;
      }
      else
      {
        result = 1;
      }

      dos.close();
      baos.close();
      store.closeRecordStore();
    }

    catch (RecordStoreFullException er)
    {
      result = 1;

    }
    catch (Exception er)
    {
      result = -1;
    }

    store = null;
    data = null;
    System.gc();
    // Releases the busy flag on every path, failures included.
    ioBusy = true;
    return result;
  }

  protected int loadGame()
  {
    DataInputStream dis = null;
    ByteArrayInputStream bais = null;

    while (!ioBusy)
    {
    }
    ioBusy = false;
    int result;

    try
    {
      RecordStore store = RecordStore.openRecordStore("rc", true);
      if (store.getNumRecords() > 0)
      {
        // The save is always record 1, see saveGame.
        byte[] data = helper.readRecord(store, 1);
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        store.closeRecordStore();

        int packId = dis.readInt();
        int savedVersion = dis.readByte();
        // A positive pack id stored by a pack-change save takes priority over the version byte.
        savedVersion = packId > 0 ? packId : savedVersion;
        // A save made with a different resource pack first needs that pack installed again. The
        // pack's object and battle images are then dropped so they reload from it.
        if ((savedVersion >= 1) && (savedVersion != helper.readSavedVersion()))
        {
          helper.showNotice("存档所在的资源包需要重新下载");
          if (helper.unpackResources(savedVersion) != 0)
          {
            helper.showNotice("下载以前资源包失败,请再下一次.");
            // Releases the busy flag before this early return, which skips the end of the method.
            ioBusy = true;
            return -1;
          }

          for (int i = Engine.packOffsets[2]; i < objectImages.length; i++)
          {
            objectImages[i] = null;
          }
          mapObjects = null;

          for (int i = Engine.packOffsets[1]; i < battleImages.length; i++)
          {
            battleImages[i] = null;
          }
          eventsEnabled = true;
        }
        mapId = dis.readByte();
        // A normal save reloads its map, which also rebuilds the map's own NPCs before the saved
        // ones are added.
        if (packId == -1)
        {
          loadMap(mapId);
        }

        for (int i = 0; i < 10; i++)
        {
          for (int j = 0; j < 5; j++)
          {
            questFlags[i][j] = dis.readInt();
          }
        }
        eventsEnabled = dis.readBoolean();

        mapText = dis.readUTF();
        objectCount = dis.readByte();
        for (int i = 0; i < objectCount; i++)
        {
          objectSlots[i][0] = dis.readShort();
          objectSlots[i][1] = dis.readShort();
          objectSlots[i][3] = dis.readByte();
          // Spawned objects may use images the map did not load, so missing ones are loaded here.
          if (objectImages[objectSlots[i][3]] == null)
          {
            objectImages[objectSlots[i][3]] =
                    helper.loadImage(131073, objectSlots[i][3]);
          }
        }
        for (int i = 0; i < 5; i++)
        {
          counters[i] = dis.readInt();
        }

        int[] pixel = new int[2];
        for (int i = 0; i <= 2; i++)
        {
          unitCounts[i] = dis.readByte();
          for (int j = 0; j < unitCounts[i]; j++)
          {
            byte imageSlot = dis.readByte();
            byte anim = dis.readByte();
            String name = dis.readUTF();
            pixel[0] = dis.readShort();
            pixel[1] = dis.readShort();

            // Each unit is rebuilt at its saved tile facing direction 1, then its stats, spells
            // and animation are restored from the record.
            Actor unit = new Actor(helper, i, imageSlot, pixel[0], pixel[1], 1,
                    0, name, battleImages);
            unit.condition = dis.readInt();

            for (int k = 0; k < 18; k++)
            {
              unit.stats[k] = dis.readShort();
            }

            int count = dis.readByte();
            unit.spellCount = count;
            for (int k = 0; k < count; k++)
            {
              unit.spells[k] = dis.readByte();
            }

            unit.setAnimation(anim);

            // Saved NPCs go after the map's own extraUnitCount NPCs, mirroring how saveGame
            // skipped them.
            if (i == 2) //npcs
            {
              units[i][extraUnitCount + j] = unit;
            }
            else
            {
              units[i][j] = unit;
            }
          }
          if (i == 2)
          {
            unitCounts[i] += extraUnitCount; //update count
          }
        }

        for (int i = 0; i < 4; i++)
        {
          for (int j = 0; j < 18; j++)
          {
            teamStats[i][j] = dis.readShort();
          }

          byte count = dis.readByte();
          if (count > 0)
          {
            teamItems[i] = new byte[count];
            for (int j = 0; j < teamItems[i].length; j++)
            {
              teamItems[i][j] = dis.readByte();
            }
          }
          else
          {
            teamItems[i] = null;
          }
        }

        cursor[0] = dis.readByte();
        cursor[1] = dis.readByte();

        inventoryCount = dis.readInt();
        for (int i = 0; i < inventoryCount; i++)
        {
          inventory[i][0] = dis.readByte();
          inventory[i][1] = dis.readByte();
        }
        money = dis.readInt();

        // A normal save resumes on the map; a pack-change save runs script 101 instead, which
        // takes it from there.
        if (packId == -1)
        {
          mode = 0x1000;
        }
        else
        {
          openScript(101);
        }
        result = 0;
        if (musicOn)
        {
          helper.playTrack(levelTable[helper.readSavedVersion()]);
        }
      }
      else
      {
        result = 1;
        store.closeRecordStore();
      }
    }
    catch (Exception er)
    {
      result = -1;
    }
    System.gc();
    ioBusy = true;
    return result;
  }

  protected void addInventoryItem(int which, int amount)
  {
    int i = 0;
    // Adds to the first row with the same id, capping the count at 99 (e.g. 97 + 5 gives 99). Only
    // an id not yet held gets a new row with the full amount.
    for (i = 0; i < inventoryCount; i++)
    {
      if (inventory[i][0] != which)
      {
        continue;
      }
      if ((inventory[i][1] + amount) <= 99)
      {
        inventory[i][1] += amount;
      }
      else
      {
        inventory[i][1] = 99;
      }
      break;
    }
    if ((i == inventoryCount) && (inventoryCount <= 150))
    {
      inventory[inventoryCount][0] = (byte) which;
      inventory[inventoryCount][1] = (byte) amount;
      inventoryCount++;
    }
  }

  protected void useItemOn(int playerIdx, int which)
  {
    Actor player = units[0][playerIdx];
    int[] item = helper.readIntTable(2, which, 8, 2);
    int slot = item[0];
    switch (slot)
    {
      // A potion adds [2] HP and [3] MP, capped at the maxima.
      case 1: //potion
        player.stats[2] += item[2]; //hp
        player.stats[4] += item[3]; //mp
        if (player.stats[2] > player.stats[3])
        {
          player.stats[2] = player.stats[3];
        }
        if (player.stats[4] > player.stats[5])
        {
          player.stats[4] = player.stats[5];
        }
        break;
      // A book raises stats 6 and 8 permanently; max HP and MP change only at the next
      // recalcUnitStats.
      case 2: //book
        player.stats[6] += item[2];
        player.stats[8] += item[3];
        break;
      case 14:
      case 15:
      case 16:
      case 17:
        // The item kind is also the equipment slot. An item already in that slot goes back to the
        // inventory before the new one is set.
        if (player.stats[slot] >= 0)
        {
          addInventoryItem(player.stats[slot], 1);
        }
        player.stats[slot] = which;
        break;
    }
    // One of the used item is consumed in every case.
    removeInventoryItem(which, 1);
  }

  protected void removeInventoryItem(int which, int amount)
  {
    int i = 0;
    for (i = 0; i < inventoryCount; i++)
    {
      if (inventory[i][0] != which)
      {
        continue;
      }

      inventory[i][1] -= amount;
      // A row that reaches zero is removed by moving later rows up, keeping the used rows
      // contiguous.
      if (inventory[i][1] <= 0)
      {
        inventory[i][1] = 0;
        for (int k = i; k < inventoryCount; k++)
        {
          inventory[k][0] = inventory[k + 1][0];
          inventory[k][1] = inventory[k + 1][1];
        }
        i--;
        inventoryCount--;
      }
      break;
    }
  }

  protected void runScript()
  {
    int command = 0;
    int branchBytes = 0;

    // Waits for the busy flag and holds it for the whole step, so paint shows no map while
    // commands change the state.
    while (!ioBusy)
    {
    }
    ioBusy = false;

    boolean jumpNext = true;

    // A command that sets jumpNext runs the next command in the same step. The others end the step
    // so update can repaint and run a frame before the script continues.
    while (jumpNext)
    {
      jumpNext = false;
      command = helper.readLittleEndian(inputStream, 1);

      switch (command)
      {
        // Sets the size of the block that the next conditional command skips when its test fails.
        // Example: 1 with 12, then 34 on counter 0 with value 5, skips 12 bytes when counters[0]
        // is 5 or less.
        case 1: //length of the block skipped by a failed condition
          branchBytes = helper.readLittleEndian(inputStream, 2);
          jumpNext = true;
          break;
        case 16: //load map
        {
          int newMap = helper.readLittleEndian(inputStream, 1);
          loadMap(newMap);
          // Entering a map also switches to exploration, which is how a new game leaves the title
          // mode.
          mode = 0x1000;
          break;
        }
        case 17: //set a trigger
        {
          int triggerId = helper.readLittleEndian(inputStream, 1);
          int onOff = helper.readLittleEndian(inputStream, 1);
          int scriptIdx = helper.readLittleEndian(inputStream, 1);
          int mapIdx = helper.readLittleEndian(inputStream, 1);
          int side = helper.readLittleEndian(inputStream, 2);
          int actor = helper.readLittleEndian(inputStream, 2);
          // Writes one event trigger slot in the layout described on questFlags; findTriggerEvent
          // reads it each frame while exploring.
          int[] trig = questFlags[triggerId];
          trig[1] = onOff;
          trig[0] = scriptIdx;
          trig[2] = mapIdx;
          trig[3] = side;
          trig[4] = actor;
          jumpNext = true;
          break;
        }
        case 18: //create unit
        {
          int sideId = helper.readLittleEndian(inputStream, 1);
          int imageIdx = helper.readLittleEndian(inputStream, 1);
          int tileX = helper.readLittleEndian(inputStream, 2);
          int tileY = helper.readLittleEndian(inputStream, 2);
          int direction = helper.readLittleEndian(inputStream, 1);
          String label = helper.readUtfString(inputStream);
          int animIndex = helper.readLittleEndian(inputStream, 1);
          // The new unit is appended to its side's list.
          units[sideId][unitCounts[sideId]] = new Actor(helper, sideId, imageIdx, tileX, tileY,
                  direction, animIndex, label, battleImages);
          unitCounts[sideId]++;
          break;
        }
        case 19: //modify unit
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);
          int statIdx = helper.readLittleEndian(inputStream, 1);
          int value = helper.readLittleEndian(inputStream, 2);
          units[side][actor].stats[statIdx] = value;
          // Stat 0 is the facing, so the sprite is refreshed to match.
          if (statIdx == 0)
          {
            units[side][actor].setDirection(units[side][actor].stats[0], true);
          }
          break;
        }
        case 20: //return from a forked script
          // A forked script returns to its caller, which continues from the next update. Otherwise
          // the script ends and free exploration (state 3) begins.
          if (pendingStream != null)
          {
            try
            {
              inputStream.close();
            }
            catch (Exception e)
            {
            }
            inputStream = pendingStream;
            pendingStream = null;
            break;
          }
          try
          {
            inputStream.close();
          }
          catch (Exception e)
          {
          }
          inputStream = null;
          scriptState = 3;
          break;
        case 21: //dialog
        {
          int whichSide = helper.readLittleEndian(inputStream, 1);
          int which = helper.readLittleEndian(inputStream, 1);
          String text = helper.readUtfString(inputStream);
          Actor unit;

          // 255 for either byte means a message with no speaker.
          if ((whichSide != 255) && (which != 255))
          {
            unit = units[whichSide][which];
          }
          else
          {
            unit = null;
          }

          int idx = 0;
          boolean flag = false;
          do
          {
            int prevIdx = idx;
            String prevText = text;
            text = text.substring(idx);
            idx = helper.showMessage(text, 2, screenHeight - 48,
                    screenWidth - 4, 48, unit);
            // The right soft key during a dialog asks whether to quit; declining shows the same
            // page again.
            if (helper.lastKey == KEY_SOFTKEY2)
            {
              if (confirmExit())
              {
                break;
              }
              //stay on the same page
              idx = prevIdx;
              text = prevText;
            }

            // Hands the busy flag to paint just long enough to redraw the dialog panel area, then
            // takes it back.
            ioBusy = true;
            repaint(helper.panelX, helper.panelY, helper.panelWidth, helper.panelHeight);
            serviceRepaints();
            ioBusy = false;
          } while (idx < text.length());
          break;
        }
        case 22: //walk unit to a tile
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);
          int tileX = helper.readLittleEndian(inputStream, 2);
          int tileY = helper.readLittleEndian(inputStream, 2);
          int[] action = actionQueue[actionCount];
          // Queued and waited for, but the script goes on at once; command 23 is what makes it
          // wait.
          action[0] = 0x103; //walk, waited for
          action[1] = side;
          action[2] = actor;
          action[3] = tileX;
          action[4] = tileY;
          actionCount++;
          break;
        }
        case 23: //wait for the queued actions
          // With state 4 update runs exploration instead of the script, without player control,
          // until updateActions sees no waited action left and sets state 1.
          scriptState = 4;
          break;
        case 24: //animate unit
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);
          int animIndex = helper.readLittleEndian(inputStream, 1);
          int turnBased = helper.readLittleEndian(inputStream, 1);
          int[] action = actionQueue[actionCount];
          // Turn-based 0 plays the animation once and the script can wait for it; any other value
          // keeps it looping without holding the script.
          if (turnBased == 0)
          {
            action[0] = 0x101;
          }
          else
          {
            action[0] = 0x201;
          }
          action[1] = side;
          action[2] = actor;
          action[3] = animIndex;
          units[side][actor].setAnimation(animIndex);
          actionCount++;
          break;
        }
        case 25: //move cursor
          cursor[0] = helper.readLittleEndian(inputStream, 1);
          cursor[1] = helper.readLittleEndian(inputStream, 1);
          centerCamera();
          break;
        case 26: //scripted battle
        {
          int retry = helper.readLittleEndian(inputStream, 1);
          int camX = helper.readLittleEndian(inputStream, 2);
          int camY = helper.readLittleEndian(inputStream, 2);
          // Only 1 makes a loss return to the title; otherwise the script simply continues after a
          // loss.
          if (retry == 1)
          {
            retryOnLose = true;
          }
          else
          {
            retryOnLose = false;
          }
          // The enemies must already be in units[1], created by command 18. inBattle stays false,
          // so no map NPC is removed afterwards and the command menu offers skip instead of flee.
          startBattle();
          cameraX = camX;
          cameraY = camY;
          // Pauses the script until handleBattle reports the result and sets state 1.
          scriptState = 2;
          break;
        }
        case 27: //unit learns a spell
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int which = helper.readLittleEndian(inputStream, 1);
          byte spellId = (byte) helper.readLittleEndian(inputStream, 1);
          Actor player = units[side][which];
          // The spell is appended to the unit's list; the spells array size limits how many fit.
          player.spells[player.spellCount] = spellId;
          player.spellCount++;
          jumpNext = true;
          break;
        }
        case 28: //add item
        {
          int item = helper.readLittleEndian(inputStream, 1);
          int amount = helper.readLittleEndian(inputStream, 1);
          addInventoryItem(item, amount);
          jumpNext = true;
          break;
        }
        case 29: //remove unit
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);

          // The removed unit's battle image is released once no other unit needs it, as in
          // endBattle.
          int discardImage = units[side][actor].imageIndex;
          for (int k = actor; k < (unitCounts[side] - 1); k++)
          {
            units[side][k] = units[side][k + 1];
          }
          units[side][unitCounts[side] - 1] = null;
          unitCounts[side]--;
          Actor.releaseImage(battleImages, discardImage, units, unitCounts);
          break;
        }
        case 30: //remove item
        {
          int item = helper.readLittleEndian(inputStream, 1);
          int amount = helper.readLittleEndian(inputStream, 1);
          removeInventoryItem(item, amount);
          jumpNext = true;
          break;
        }
        case 31: //clear units
        {
          int side = helper.readLittleEndian(inputStream, 1);
          for (int i = 0; i < unitCounts[side]; i++)
          {
            units[side][i] = null;
          }
          unitCounts[side] = 0;
          break;
        }
        case 32: //add to counter
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int value = helper.readLittleEndian(inputStream, 2);
          counters[counter] += value;
          jumpNext = true;
          break;
        }
        case 33: //subtract from counter
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int value = helper.readLittleEndian(inputStream, 2);
          counters[counter] -= value;
          jumpNext = true;
          break;
        }
        case 34: //skip block unless counter > value
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int checkValue = helper.readLittleEndian(inputStream, 2);
          // Skips the block prepared by command 1 unless the counter is greater than the value; 35
          // requires it to be lower, 46 equal.
          if (counters[counter] <= checkValue)
          {
            try
            {
              inputStream.skip(branchBytes);
            }
            catch (Exception e)
            {
            }
          }
          jumpNext = true;
          break;
        }
        case 35: //skip block unless counter < value
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int checkValue = helper.readLittleEndian(inputStream, 2);
          if (counters[counter] >= checkValue)
          {
            try
            {
              inputStream.skip(branchBytes);
            }
            catch (Exception e)
            {
            }
          }
          jumpNext = true;
          break;
        }
        case 36: //set counter
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int value = helper.readLittleEndian(inputStream, 2);
          counters[counter] = value;
          jumpNext = true;
          break;
        }
        case 37: //effect ID, framecount, Xloc, Yloc
        {
          int effectId = helper.readLittleEndian(inputStream, 1);
          int frames = helper.readLittleEndian(inputStream, 1);
          int startX = helper.readLittleEndian(inputStream, 2);
          int startY = helper.readLittleEndian(inputStream, 2);

          // Places a single effect at a tile: one row with one mirrored pair (18 is 0x12), its
          // bottom 6 pixels below the converted point.
          int[] xy = helper.screenToIso(new int[]{startX, startY});

          effectImage = effectImages[effectId];
          int[] slot = effectSlots[0];

          slot[0] = 2; //type
          slot[1] = 0; //fr_count
          slot[2] = frames; //frcount
          slot[3] = effectImage.getWidth() / frames; //fr_width
          slot[4] = effectImage.getHeight(); //fr_height
          slot[5] = 0; //ani_type
          slot[10] = 18; //position

          slot[6] = xy[0] - 6;
          slot[7] = xy[1] + 6 - slot[4];
          slot[8] = slot[6];
          slot[9] = slot[7];

          // The busy flag goes to paint while the frames play, then is taken back.
          ioBusy = true;
          for (int i = 0; i < frames; i++)
          {
            repaint();
            serviceRepaints();
            slot[6] -= slot[3];
          }
          ioBusy = false;
          slot[0] = 0;
          effectImage = null;
          break;
        }
        case 38: //spawn object
        {
          int posX = helper.readLittleEndian(inputStream, 2);
          int posY = helper.readLittleEndian(inputStream, 2);
          int effect = helper.readLittleEndian(inputStream, 1);
          int[] slot = objectSlots[objectCount];
          slot[0] = posX;
          slot[1] = posY;
          slot[3] = effect;
          // Object images are shared with map layers, so an image already loaded is reused.
          if (objectImages[effect] == null)
          {
            objectImages[effect] = helper.loadImage(131073, effect);
          }
          objectCount++;
          break;
        }
        case 39: //remove object
        {
          int objectIdx = helper.readLittleEndian(inputStream, 1);
          // Later objects move down one slot, so script indices above the removed one shift by
          // one.
          for (int k = objectIdx; k < (objectCount - 1); k++)
          {
            System.arraycopy(objectSlots[k + 1], 0, objectSlots[k], 0, 4);
          }
          objectCount--;
          break;
        }
        case 40: //recalculate hp and mp
        {
          int who = helper.readLittleEndian(inputStream, 1);
          int sourcePlayer = helper.readLittleEndian(inputStream, 1);
          recalcUnitStats(who, sourcePlayer);
          jumpNext = true;
          break;
        }
        case 41: //fade back in
        {
          // Counts down by 3 from the current level. Example: after a fade out to 15 it draws 15,
          // 12, 9, 6 and 3, then clears the overlay.
          int fadeEnd = fadeInfo & 0xffffff;
          int alpha = fadeInfo >> 24;

          ioBusy = true;
          while (alpha > 1)
          {
            fadeInfo = (alpha << 24) | fadeEnd;
            alpha -= 3;
            repaint();
            serviceRepaints();
          }
          ioBusy = false;
          fadeInfo = 0;
          break;
        }
        case 42: //fade out
        {
          int fMode = helper.readLittleEndian(inputStream, 1);
          int initColor = 0;
          int alpha = 0;
          // Mode 0 fades to black, 1 to white and 2 to the colour 0x000f00; any other mode uses
          // black.
          switch (fMode)
          {
            case 0:
              initColor = 0x000000;
              break;
            case 1:
              initColor = 0xffffff;
              break;
            case 2:
              initColor = 0x000f00;
              break;
          }
          fadeInfo = initColor;

          ioBusy = true;
          // Counts up 0, 3, 6, 9, 12, 15 and leaves the overlay at 15. The script continues at
          // once, so the screen stays faded until command 41.
          while (alpha <= 0x0f)
          {
            fadeInfo = (alpha << 24) | initColor;
            alpha += 3;
            repaint();
            serviceRepaints();
          }
          ioBusy = false;
          jumpNext = true;
          break;
        }
        case 43: //place unit
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);
          int tileX = helper.readLittleEndian(inputStream, 2);
          int tileY = helper.readLittleEndian(inputStream, 2);
          Actor unit = units[side][actor];
          unit.tilePos[0] = tileX;
          unit.tilePos[1] = tileY;
          // Moves the unit at once without walking; its pixel position is derived from the new
          // tile.
          unit.pixelPos = helper.screenToIso(unit.tilePos);
          break;
        }
        case 44: //reset unit direction and drop its actions
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int actor = helper.readLittleEndian(inputStream, 1);
          Actor unit = units[side][actor];
          unit.setDirection(unit.stats[0], true);
          //purge all actions
          for (int k = 0; k < actionCount; k++)
          {
            int[] action = actionQueue[k];
            if ((action[1] == side) && (action[2] == actor))
            {
              for (int l = k; l < (actionCount - 1); l++)
              {
                System.arraycopy(actionQueue[l + 1], 0, actionQueue[l], 0, 8);
              }
              k--;
              actionCount--;
            }
          }
          break;
        }
        case 45: //disable triggers
        {
          int which = helper.readLittleEndian(inputStream, 1);
          // 255 switches off every trigger slot; otherwise one slot.
          if (which == 255)
          {
            for (int i = 0; i < 10; i++)
            {
              questFlags[i][1] = 0;
            }
            break;
          }
          questFlags[which][1] = 0;
          break;
        }
        case 46: //skip block unless counter == value
        {
          int counter = helper.readLittleEndian(inputStream, 1);
          int checkValue = helper.readLittleEndian(inputStream, 2);
          if (counters[counter] != checkValue)
          {
            try
            {
              inputStream.skip(branchBytes);
            }
            catch (Exception e)
            {
            }
          }
          jumpNext = true;
          break;
        }
        case 47: //store unit in team slot
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int which = helper.readLittleEndian(inputStream, 1);
          int team = helper.readLittleEndian(inputStream, 1);
          Actor player = units[side][which];
          // Copies stats 2 to 17 (the 16 values from current HP to the last equipment slot);
          // facing and visibility in stats 0 and 1 are left alone.
          System.arraycopy(player.stats, 2, teamStats[team], 2, 16);
          teamItems[team] = null;
          if (player.spellCount > 0)
          {
            teamItems[team] = new byte[player.spellCount];
            System.arraycopy(player.spells, 0, teamItems[team], 0, player.spellCount);
          }
          jumpNext = true;
          break;
        }
        case 48: //restore unit from team slot
        {
          int side = helper.readLittleEndian(inputStream, 1);
          int which = helper.readLittleEndian(inputStream, 1);
          int team = helper.readLittleEndian(inputStream, 1);
          Actor player = units[side][which];
          System.arraycopy(teamStats[team], 2, player.stats, 2, 16);
          if (teamItems[team] != null)
          {
            player.spellCount = teamItems[team].length;
            System.arraycopy(teamItems[team], 0, player.spells, 0, player.spellCount);
          }
          else
          {
            player.spellCount = 0;
          }
          jumpNext = true;
          break;
        }
        case 49: //add money
        {
          int amount = helper.readLittleEndian(inputStream, 2);
          money += amount;
          jumpNext = true;
          break;
        }
        // Exits on the map stop working until command 51, and show this text when touched.
        case 50: //block map exits with a message
          mapText = helper.readUtfString(inputStream);
          eventsEnabled = false;
          jumpNext = true;
          break;
        case 51: //unblock map exits
          eventsEnabled = true;
          mapText = "";
          jumpNext = true;
          break;
        case 52: //move object
        {
          int objectToMove = helper.readLittleEndian(inputStream, 1);
          int newX = helper.readLittleEndian(inputStream, 2);
          int newY = helper.readLittleEndian(inputStream, 2);
          int[] position = objectSlots[objectToMove];
          position[0] = newX;
          position[1] = newY;
          break;
        }
        case 53: //refresh music
        {
          // The operand is read and ignored; the track follows the current resource pack.
          helper.readLittleEndian(inputStream, 1);
          int version = helper.readSavedVersion();
          if (musicOn)
          {
            helper.playTrack(levelTable[version]);
          }
          break;
        }
        case 54: //stop music
          if (musicOn)
          {
            helper.stopTrack();
          }
          break;
        case 55: //end of game
        {
          String bMsg = helper.readUtfString(inputStream);
          helper.showToast(bMsg);
          returnToTitle();
          // Returns without the final ioBusy reset, because returnToTitle has already released the
          // flag.
          return;
        }
        case 100: //switch script
        {
          int newScript = helper.readLittleEndian(inputStream, 1);
          // Replaces the running script; a pending caller from a fork is kept.
          InputStream newStream = helper.openDataStream(327938, newScript);
          try
          {
            inputStream.close();
          }
          catch (Exception e)
          {
          }
          inputStream = newStream;
          jumpNext = true;
          break;
        }
        case 101: //fork script
        {
          int newScript = helper.readLittleEndian(inputStream, 1);
          InputStream newStream = helper.openDataStream(327938, newScript);
          // Only one caller is kept, so a fork inside a forked script replaces it.
          pendingStream = inputStream;
          inputStream = newStream;
          jumpNext = true;
          break;
        }
        case 0xbc: //change resource pack
        {
          int resPackID = helper.readLittleEndian(inputStream, 1);
          // Pack ids of 2 and up first offer to save. ioBusy is released around saveGame because
          // it waits for the flag, which this step holds.
          if (resPackID >= 2)
          {
            String[] options = {"保存当前进度", "不保存当前进度"};
            int choice = helper.showMenu(options, screenWidth / 8, screenHeight / 2,
                    screenWidth * 3 / 4, (helper.fontHeight + 6) * 2 + 4);
            if (choice == 0)
            {
              ioBusy = true;
              int saveResPack = saveGame(resPackID);
              if (saveResPack != 0)
              {
                helper.showNotice("存档失败");
              }
              else
              {
                helper.showNotice("存档成功");
              }
              ioBusy = false;
            }
          }
          // Images from the old pack are dropped so the new pack's versions load on demand.
          for (int i = Engine.packOffsets[2]; i < objectImages.length; i++)
          {
            objectImages[i] = null;
          }
          mapObjects = null;

          for (int i = Engine.packOffsets[1]; i < battleImages.length; i++)
          {
            battleImages[i] = null;
          }
          eventsEnabled = true;
          System.gc();
          // Repeats the pack installation until it succeeds or the player chooses to quit. Result
          // codes -1, 1 and 2 each show their own message, and any other failure a general one.
          while (true)
          {
            int resultCode = helper.unpackResources(resPackID);
            if (resultCode == 0)
            {
              break;
            }
            switch (resultCode)
            {
              case -1:
                helper.showNotice("连接服务器失败！选择正确的GPRS网络接入点,请试一次");
                break;
              case 1:
                helper.showNotice("没有新的资源包了，正在更新中.");
                break;
              case 2:
                helper.showNotice("您的手机剩余存储空间小于20K,无法保存资源包,请预留20K空间.");
                break;
              default:
                helper.showNotice("保存下载资源包出错，请再试一次");
                break;
            }
            String[] options = {"再下载一次", "退出游戏"};
            int choice = helper.showMenu(options, 30, 41, 114, 102);
            switch (choice)
            {
              // Quitting returns to the title; any other choice retries the installation.
              case 1:
                returnToTitle();
                return;
            }
          }
          break;
        }
        default:
          // An unknown command is logged and skipped with no operands read; the step ends here.
          System.err.println("Unknown script command : " + command);
          break;
      }
    }
    // Releases the busy flag so paint draws the game screen again and the next step can run.
    ioBusy = true;
  }
}
