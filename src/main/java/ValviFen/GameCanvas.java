/*
 * Runs a small life-simulation game on a 128×128 screen as a state machine keyed by the static
 * field state. The game thread in run advances the current state about every 50 ms and then
 * repaints. paint draws whatever state is current, and keyPressed stores the key and reacts to it.
 * Every state change goes through setState, which first tears down the old state and then sets up
 * the new one. Walking on the tile map and stepping onto a negative event cell opens a talk stage.
 * When that stage's dialogue runs out, checkStageEvents decides whether play returns to the map or
 * goes to the day-change fade, which advances the day, saves to the record store and places a
 * random shop cell. Player stats, progress and owned item counts live in static fields that
 * saveGame and loadGame write and read in one fixed order.
 */
package ValviFen;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 阿伟的故事
public class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * The only use in this class is run calling exit when the state becomes stateExit.
   */
  mainMIDlet midlet;
  /**
   * Supplies images, per-stage dialogue, location and speaker names, ending text and the gift
   * multiplier used in applyStageEvent.
   */
  GameData locationData;

  Thread thread;
  Random random;
  /**
   * Holds Integer codes row * 100 + column for every event cell that was 0 when the canvas was
   * built. placeRandomCell picks from this list, and the list is never rebuilt afterwards.
   */
  Vector emptyCells;

  static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private RecordStore recordStore = null;

  /**
   * Target milliseconds per loop iteration. run sleeps for whatever is left of it, so the loop
   * runs at most about 20 times a second.
   */
  long frameDelay = 50;
  /**
   * Counts loop iterations since the last setState, which resets it to 0. The splash states move
   * on once it passes 20. The map and talk states use values 0 to 4 to free and then load images,
   * and they show the loading screen until it reaches 5.
   */
  int stateFrames = 0;
  long frameStart;
  /**
   * Only used as labelOffset - 24 = 16, which is the height of the top status band and the
   * downward translate applied to map and talk drawing.
   */
  final int labelOffset = 40;
  final int fontHeight = font.getHeight();
  final int screenWidth = 128;
  final int screenHeight = 128;
  /**
   * Works out to 128 - 30 = 98. It is the bottom of the talk picture area and a bound in vertical
   * movement and scrolling.
   */
  final int bottomBarY = screenWidth - 30;
  final int tileSize = 14;
  /**
   * The map is 33 columns by 22 rows of 14 px tiles, so it is 462 by 308 pixels. These counts must
   * match the grid bounds checked in isWalkable.
   */
  final int mapPixelWidth = 33 * tileSize;
  final int mapPixelHeight = 22 * tileSize;
  /**
   * Raw key codes compared directly with the code passed to keyPressed, not game actions.
   */
  final int keyLeftSoft = -6;
  final int keyRightSoft = -7;
  final int keyFire = -5;
  /**
   * Starts at noState, which the first run iteration turns into -2. The two splash states -2 and
   * -1 have no named constants.
   */
  static int state = -100;
  /**
   * setState sets this to the state being left. Help, contact and status return to it on the right
   * soft key.
   */
  int previousState = -100;
  final int noState = -100;
  final int stateLogo = 0;
  final int stateMainMenu = 1;
  final int stateHelp = 4;
  final int stateContact = 5;
  final int stateExit = 6;
  final int stateIntro = 11;
  final int statePause = 12;
  final int stateStatus = 13;
  final int stateMap = 14;
  final int stateTalk = 15;
  final int stateFade = 16;
  final int stateEnding = 17;

  /**
   * Set when rent is accepted at home and taken from money later, when keyPressed reaches the
   * farewell line of the rent dialogue.
   */
  int rentCost = 0;
  static int money = 200;  // RMS 持久存储：金钱
  static int health = 100;  // RMS 持久存储：体力
  static int literacy = 10;  // RMS 持久存储：文学
  static int strength = 10;  // RMS 持久存储：力量
  static int affectionTingTing = 10;  // RMS 持久存储：婷婷好感
  static int affectionJingWen = 10;  // RMS 持久存储：静雯好感
  static int affectionQiQi = 10;  // RMS 持久存储：琪琪好感
  static int affectionXiaoLan = 10;  // RMS 持久存储：晓兰好感

  /**
   * Indices 1 to 4 mark stages -11, -12, -5 and -4 as not yet visited. Index 0 is only saved and
   * loaded.
   */
  byte[] firstVisitFlags = {1, 1, 1, 1, 1};

  /**
   * Set when a day that is a multiple of 7 begins at home. It switches the home prompt from items
   * or rest to paying rent, and checkStageEvents clears it when the home stage ends.
   */
  static boolean rentFlag = false;
  /**
   * resetStageEvents sets it to true on stage entry when a first visit, story step or affection
   * window applies. checkStageEvents sets it to false on exit once that event is done.
   */
  static boolean specialEvent = true;
  /**
   * Negative location id taken from the map event cell; it selects the dialogue, the shop list and
   * the rules in applyStageEvent. Leaving stateTalk resets it to 0.
   */
  static int stage = -1;
  /**
   * Story progress: 1 at start, 2 after the first home talk, 3 after paying 3000 at stage -4, 4
   * after the next -2 talk, 5 after paying 10000, and 6 after the next -3 talk. Values 7 to 10 are
   * the four endings and 11 is the rent ending; any of 7 to 11 leads to stateEnding.
   */
  static int gameFlow = 1;
  static int day = 1;
  /**
   * Day of the last payout at stage -2. Pay there is (day - oldDay) * 300, and keyPressed resets
   * oldDay when the -2 dialogue reaches its closing line.
   */
  static int oldDay = day;
  /**
   * Number of talks finished today. run starts the day-change fade once a finished talk brings it
   * above 2, so the third talk ends the day.
   */
  static int visitCount = 0;

  /**
   * Screen position past which a step scrolls the map instead of moving the sprite, as long as the
   * map can still scroll that way.
   */
  final int playerXLimit = 56;
  final int playerYLimit = 56;
  /**
   * 0 up, 1 right, 2 down, 3 left, as set in updatePlayer; walkFrame cycles 0 to 3.
   */
  int facing = 2;
  int walkFrame = 0;
  int[][] spriteFrames;
  /**
   * The player's screen position in pixels, below the 16 px top band.
   */
  int playerX = 48;
  int playerY = 54;
  /**
   * Map offset in pixels; it is 0 or negative and grows more negative as the view moves right or
   * down.
   */
  int scrollX = 5;
  int scrollY = -45;
  /**
   * updatePlayer copies the scroll here before each step. Leaving stateTalk restores it, so the
   * view goes back to where it was one step before the stage was entered, while playerX and
   * playerY keep their values.
   */
  int savedScrollX = 5;
  int savedScrollY = -45;
  /**
   * Seven pixels per frame is half a 14 px tile.
   */
  final int playerSpeed = 7;
  /**
   * keyPressed sets it on a direction key on the map. keyReleased, showNotify and hideNotify clear
   * it, and updatePlayer only moves while it is true.
   */
  boolean moving = false;
  /**
   * Tile image numbers: 0 draws nothing, 1 to 52 come from sheet 1, 53 to 104 from sheet 2 and
   * higher numbers from sheet 3.
   */
  int[][] mapCells;
  /**
   * Event grid: 1 blocks walking, 0 is free and negative values are stage ids. placeRandomCell
   * writes -10 into one free cell each new day.
   */
  int[][] mapEvents;

  /**
   * Latest raw key. Handlers consume it by setting it back to 0, and the run loop polls it for the
   * soft keys in several states.
   */
  static int lastKey;
  static int lastGameAction;

  String[] mainMenuItems = {"开始游戏", "读取进度", "游戏说明", "客服信息", "退出游戏"};
  /**
   * Reuses main menu labels by index. keyPressed switches on menuIndex, so the order of both
   * arrays decides what each entry does, and menuIndex is shared between the two menus.
   */
  String[] pauseMenuItems = {"重新游戏", mainMenuItems[1], mainMenuItems[2], mainMenuItems[3], "查看状态", mainMenuItems[4]};
  // 商品

  static final String[] shopItemNames = {"肉包子", "盒饭", "方便面", "过期牛奶", "化妆盒", "诗集", "布偶", "镯子", "山水画",
                                         "唐诗集", "龙泉剑", "钻戒", "唐寅山水", "古书珍本", "波斯猫", "臭袜子", "藏宝图", "水晶球",
                                         "写作入门", "脑黄金", "健身教材", "大力丸", "纯爱手记"};

  /**
   * Rows match shopItemNames by index and hold price, owned count and effect amount. Rows 16 and
   * 17 have no effect entry, so index 2 must never be read for them. The effect is health for rows
   * 0 to 3, affection per gift for rows 4 to 15, and literacy or strength for rows 18 to 21. Row
   * 22 gives one of every other item when used at home.
   */
  static int[][] shopItemData = new int[][]
      {
      {200, 0, 50},
      {400, 0, 99},
      {300, 0, 99},
      {100, 0, -99},
      {200, 0, 1},
      {200, 0, 1},
      {200, 0, 1},
      {500, 0, 2},
      {500, 0, 2},
      {500, 0, 2},
      {500, 0, 2},
      {2000, 0, 5},
      {2000, 0, 5},
      {2000, 0, 5},
      {2000, 0, 5},
      {100, 0, -10},
      {500, 0},
      {1000, 0},
      {1000, 0, 10},
      {3000, 0, 20},
      {1000, 0, 10},
      {3000, 0, 20},
      {9999, 0}
  };

  /**
   * In drawText an underscore forces a line break and is not drawn; the trailing spaces add width
   * to the text.
   */
  String helpText = "        阿伟孤身一人来到城市，想在城中干出一番事业，并且追寻到自己心爱的人。在城中阿伟将遇到了四位心仪的女子，他们是同乡婷婷，在饭店工作的晓兰，图书馆工作的静雯以及爱好运动的琪琪。成家立业是阿伟的梦想，请你帮他实现吧！" +
                     "_      在新的一天开始之前，游戏将自动保存记录。游戏过程中进入阿伟家可选择休息或使用物品" +
                     "__按键说明：" +
                     "_方向键或数字2、4、6、8键:四方向移动" +
                     "_方向下键或数字8键：对话" +
                     "_左软键:菜单/确定 _右软键：取消、返回"+
                     "                                                                                    ";
  String contactText = "客服电话：" +
                       "_010- 00000000" +
                       "__客服邮箱：" +
                       "_service@support.example                             ";

  /**
   * Each entry is already one screen line, so drawCenteredMenu draws it without wrapping.
   */
  String [] introLines = {"阿伟孤身一人来到城" ,
                  "市，想在城中干出一" ,
                   "番的事业，并且追寻" ,
                   "到自己心爱的人。请" ,
                   "你帮他实现梦想吧！" };

  Image cmnetImage;
  Image boxImage;
  Image logoImage;
  Image [] cityImages1;
  Image [] cityImages2;
  Image [] cityImages3;
  Image [] personImages;
  Image placeImage;
  Image bottomBarImage;
  Image cursorImage;
  final int menuLabelOffset = 6 + 1;
  final int menuCount = 2;
  /**
   * Position in resources.names and resources.data. Adding 100 puts it past the last line, which
   * run treats as the end of the talk.
   */
  static int talkIndex = 0;
  byte currentSpeaker;
  /**
   * Selected row in the current shop or gift list, used as an index into choiceData.
   */
  static int choiceIndex = 0;
  /**
   * First list row on screen; drawShopList moves it so that choiceIndex stays visible.
   */
  int choiceScroll = 0;
  /**
   * 0 or 1 on a two-option prompt. In dice step 1 it is a stake from 0 to 4, and in dice step 2 it
   * is the guess.
   */
  static int stageChoice = 0;
  int menuIndex;
  /**
   * Pixel offset of help and contact text, kept at 0 or below.
   */
  int textScrollY = 0;
  /**
   * lineCount is the number of 7-character lines in the current plain dialogue line. lineOffset is
   * the first of the two lines shown.
   */
  int lineCount;
  int lineOffset = 0;
  /**
   * 0 plain dialogue, 1 two-option prompt, 2 buy, use or gift list, 3 gift list at stage -5, 4
   * popup, 5 rest chosen, which makes run end the day.
   */
  static int dialogMode = 0;
  /**
   * Dice game step: 0 offer, 1 stake choice, 2 guess.
   */
  static int diceStage = 0;
  boolean showMessage = false;
  /**
   * drawStage counts painted frames while a message shows and hides it once the count passes 6, so
   * a message stays for 7 repaints.
   */
  int messageTimer = 0;
  /**
   * Event value of the cell under the player after the last step. A stage only opens when the
   * value differs, so standing on or walking within one stage's cells does not reopen it.
   */
  static int lastCellValue = 0;
  /**
   * Frame counter for the fade and ending animations; it is also saved with the game.
   */
  int animStep = 0;
  /**
   * Code row * 100 + column of the random -10 cell. The fade and leaving stage -10 both reset that
   * cell to 0.
   */
  static int pickedCell = 0;
  String [] choiceItems;
  int [][] choiceData;
  String messageText = null;
  String talkLineOne = null;
  String talkLineTwo = null;
  /**
   * Drawn again on each talk entry in setState; randomA is 0 to 2 and randomB is 0 to 3.
   */
  static int randomA;
  static int randomB;
  int loadTicks = 0;
  static int diceOne = 0;
  static int diceTwo = 0;
  static int diceThree = 0;
  static int stake = 100;

  /**
   * Dialogue for the current stage. names holds the line texts and data holds the speaker ids,
   * both indexed by talkIndex.
   */
  Resources resources = null;

  /**
   * Created on first use by getMapData and shared by every canvas.
   */
  static MapData mapData;

  /**
   * Loads the cursor image and takes the shared map arrays. It then lists every free event cell
   * for placeRandomCell.
   */
  public GameCanvas(mainMIDlet midlet)
  {
    this.midlet = midlet;
    locationData = new GameData();
    random = new Random();
    emptyCells = new Vector();
    cursorImage = locationData.loadImage("jiantou2");
    mapCells = getMapData().cells;
    mapEvents = getMapData().events;
    spriteFrames = getMapData().frames;
    // 记录地图上所有空格子（行 * 100 + 列）
    for (int i = 0; i < mapEvents.length; i++)
    {
      // The column count comes from row 1, so the grid needs at least two rows, and every row must
      // be exactly that long.
      for (int j = 0; j < mapEvents[1].length; j++)
      {
        if (mapEvents[i][j] == 0)
        {
          // Encoding row * 100 + column needs fewer than 100 columns. For example, row 5, column
          // 12 becomes 512, and it decodes as 512 / 100 = 5 and 512 % 100 = 12.
          emptyCells.addElement(new Integer(i * 100 + j));
        }
      }
    }
  }

  /**
   * Starts the game loop the first time the canvas is shown. run keeps looping as long as the
   * running thread is the one stored here.
   */
  protected void showNotify()
  {
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
    moving = false;
  }

  /**
   * Stops walking so that a key held while the canvas is hidden does not keep the player moving.
   */
  protected void hideNotify() {
    moving = false;
  }

  /**
   * Draws only the current state; exit and noState draw nothing. Any exception is printed, so one
   * bad frame does not stop later repaints.
   */
  protected void paint(Graphics g)
  {
    try
    {
      switch (state)
      {
        case -2: // -2 = logo cmnet
          drawSplash(g);
          break;
        case -1: // -1 = box
          drawBoxImage(g);
          break;
        case stateLogo: // 0 = logo
          drawLogo(g);
          break;
        case stateMainMenu: // 开始游戏界面
          drawMenu(g, mainMenuItems);
          break;
        case stateHelp: // 游戏说明界面
          drawText(g, helpText, 5, 120);
          break;
        case stateContact: // 客服信息界面
          drawText(g, contactText, 2, 120);
          g.setFont(font);
          break;
        case stateIntro: // 开场介绍
          drawCenteredMenu(g, introLines);
          g.setColor(166, 197, 235);
          g.fillRect(0, 0, screenWidth, labelOffset - 24);
          g.fillRect(0, 112, screenWidth, screenHeight);
          g.setColor(0);
          g.drawString("按任意键继续", screenWidth >> 1, 126, Graphics.BOTTOM | Graphics.HCENTER);
          break;
        case statePause: // 暂停界面
          drawMenu(g, pauseMenuItems);
          g.setColor(0);
          g.setFont(font);
          g.drawString("回游戏", 125, 123, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        case stateStatus:
          drawSubMenu(g, new String[]{"金钱：    " + money, "体力：    " + health, "文学：    " + literacy, "力量：    " + strength});
          break;
        case stateMap:
          // run frees and loads images during the first five frames of this state, so the map is
          // only drawn once its tiles exist.
          if (stateFrames < 5)
          {
            drawLoading(g);
          }
          else
          {
            drawGameMap(g);
          }
          break;
        case stateTalk:
          if (stateFrames < 5) {
            drawLoading(g);
          } else {
            drawStage(g, stage);
          }
          break;
        case stateFade:
          drawFade(g);
          break;
        case stateEnding:
          drawEnding(g);
          break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Centres the splash image on a white screen and draws it only once setState has loaded it.
   */
  public void drawSplash(Graphics g)
  {
    g.setColor(0xFF, 0xFF, 0xFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (cmnetImage != null) g.drawImage(cmnetImage, (screenWidth - cmnetImage.getWidth()) / 2, (screenHeight - cmnetImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  public void drawBoxImage(Graphics g)
  {
    g.setColor(0xFF, 0xFF, 0xFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (boxImage != null) {
      g.drawImage(boxImage, (screenWidth - boxImage.getWidth()) >> 1, 50, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawLogo(Graphics g)
  {
    if (logoImage != null) {
      g.drawImage(logoImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Lists the entries at rows (fontHeight + 2) * (i + 1) and puts the cursor on the row of
   * menuIndex. The cursor is centred within the font height, at an x that leaves room for six
   * characters.
   */
  public void drawMenu(Graphics g, String [] str)
  {
    g.setColor(0xCCFF66);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    for (int i = 0; i < str.length; i++) {
      g.setColor(0);
      g.drawString(str[i], screenWidth >> 1, (fontHeight + 2) * (i + 1), Graphics.HCENTER | Graphics.TOP);
    }
    g.drawImage(cursorImage, (screenWidth - 6 * fontHeight) / 2, (fontHeight + 2) * (menuIndex + 1) + (font.getHeight() - cursorImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.setFont(font);
    g.drawString("确定", 4, 123, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Shows four stat lines spaced fontHeight + 6 apart, with a back label in the lower right.
   */
  public void drawSubMenu(Graphics g, String [] str)
  {
    g.setColor(0xCCFF66);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    for (int i = 0; i < str.length; i++) {
      g.setColor(0);
      g.drawString(str[i], (screenWidth - 4 * fontHeight) / 2 - 10, (fontHeight + 6) * (i + 1), Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(0);
    g.drawString("返回", 125, 123, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Box width is 8 px per character of the first line and height is 15 px per line. For example,
   * four lines of 9 characters give a box of 72 + 6 by 60 + 2.
   */
  public void drawPopup(Graphics g, String [] str)
  {
    int ww = 16 * str[0].length() / 2;
    int hh = (5 + 10) * str.length;
    System.out.println("ww = " + ww + "  hh = " + hh  + "   str[0].length()" + str[0].length());
    g.setColor(216, 216, 216);
    g.fillRect((screenWidth - ww) >> 1, 2, ww + 6, hh + 2);
    g.setColor(143, 143, 143);
    g.drawRect((screenWidth - ww) >> 1, 2, ww + 6, hh + 2);
    g.setFont(font);
    for (int i = 0; i < str.length; i++) {
      g.setColor(0);
      g.drawString(str[i], ((screenWidth - 32 * 2) >> 1) + 2, 5 + (10 + 5) * i, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Wraps str into lines no wider than w, starting from startY and scrolled by textScrollY. A line
   * ends when the next character would pass w, at an underscore, or at the last character.
   */
  public void drawText(Graphics g, String str, int startY, int w)
  {
    if (textScrollY > 0)
    {
      textScrollY = 0;
    }
    // Limits scrolling to (one line per w pixels of text width + 10) lines of the default font.
    // For example, 1200 px of text at w = 120 allows 20 lines of scrolling.
    if (textScrollY < -Font.getDefaultFont().getHeight() * ((g.getFont().substringWidth(str, 0, str.length()) / w) + 10))
    {
      textScrollY = -Font.getDefaultFont().getHeight() * ((g.getFont().substringWidth(str, 0, str.length()) / w) + 10);
    }
    g.setColor(0xCCFF66);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // The clip keeps the text above the bottom label row and inside the text column.
    g.setClip((screenWidth - w) / 2, startY, w, screenWidth - startY - fontHeight - 2);
    g.setColor(0xFF, 0xFF, 0xFF);
    g.setFont(font);
    // This local shadows the field and adds 5 px of line spacing.
    int fontHeight = g.getFont().getHeight() + 5;
    int i = 0;
    int k = 0;
    int kk = 0;
    int h = 0;
    for (int j = 0; j < str.length(); j++)
    {
      kk++;
      // kk is the length of the run from i. It restarts at 1 after each break, so each line is
      // measured from its own first character.
      if (g.getFont().substringWidth(str, i, kk) > w
          || str.substring(j, j + 1).equals("_")
          || j >= str.length() - 1)
      {
        h++;
        int tmp;
        // Only the final character is included in its line. A wrap at j leaves character j to
        // start the next line, and an underscore is skipped.
        if (j >= str.length() - 1)
        {
          tmp = j + 1;
        }
        else
        {
          tmp = j;
        }
        g.setColor(0);
        g.drawString(str.substring(i, tmp), (screenWidth - w) / 2, startY + 2 + fontHeight * h + textScrollY, Graphics.BASELINE | Graphics.LEFT);
        if (str.substring(j, j + 1).equals("_"))
        {
          i = j + 1;
        }
        else
        {
          i = j;
        }
        kk = 1;
      }
    }

    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawString("返回", 125, 123, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Centres the block in the 98 px area above the bottom band and lowers it 16 px for the top
   * band.
   */
  public void drawCenteredMenu(Graphics g, String [] s)
  {
    g.setColor(216, 216, 216);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.setFont(font);
    for (int i = 0; i < s.length; i++) {
      g.drawString(s[i], 64, (98 - s.length * font.getHeight()) / 2 + 16 + fontHeight * i, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Draws a 9 by 7 tile window whose top-left tile is -scrollX / 14, -scrollY / 14. The draw snaps
   * to whole tiles, so scrollX = -23 starts at tile column 1 and the remaining 9 px are not
   * applied.
   */
  public void drawGameMap(Graphics g)
  {
    g.translate(0, labelOffset - 24);
    int tx = -scrollX / tileSize;
    int ty = -scrollY / tileSize;
    int indx;
    for (int i = 0; i < 7; i++)
    {
      for (int j = 0; j < 9; j++)
      {
        // Tile 60, for example, falls in the second range and draws cityImages2[7].
        indx = mapCells[i + ty][j + tx];
        if (indx > 0)
        {
          if (indx <= 52)
          {
            g.drawImage(cityImages1[indx - 1], j * tileSize, i * tileSize, Graphics.TOP | Graphics.LEFT);
          }
          else if (indx <= 104)
          {
            g.drawImage(cityImages2[indx - 53], j * tileSize, i * tileSize, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            g.drawImage(cityImages3[indx - 105], j * tileSize, i * tileSize, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    // spriteFrames maps facing (0 up, 1 right, 2 down, 3 left) and walk frame 0–3 to an index into
    // personImages.
    g.drawImage(personImages[spriteFrames[facing][walkFrame]], playerX, playerY - 3, Graphics.LEFT | Graphics.BOTTOM);
    // The top and bottom bands are painted after the tiles so that they cover tile rows drawn
    // under them.
    g.translate(0, -(labelOffset - 24));
    g.setColor(166, 197, 235);
    g.fillRect(0, 0, screenWidth, labelOffset - 24);
    g.fillRect(0, 112, screenWidth, screenHeight);
    g.setColor(0);
    g.setFont(font);
    g.drawString("金:" + money, screenWidth - 8, 2, Graphics.RIGHT | Graphics.TOP);
    g.drawString("体力:" + health, 4, 2, Graphics.LEFT | Graphics.TOP);
    g.drawString("菜单", 4, 126, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("第" + day + "天", 123, 126, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Paints the talk screen in layers: header, list for modes 2 and 3, popup for mode 4, dialogue
   * text, the dice stake box, a pending message, and then the status bands on top.
   */
  public void drawStage(Graphics g, int stage) {
    if (talkIndex >= resources.data.length)
    {
      System.out.println("talknum =" + talkIndex + "  length = " + resources.names.length + "headlength =" + resources.data.length);
      run();
    }
    else
    {
      g.translate(0, labelOffset - 24);
      drawTalkHeader(g);
      if (dialogMode == 2 || dialogMode == 3)
      {
        // loadShopData rebuilds the list on every paint. It has no case for stage -5, so the lists
        // set in applyStageEvent for that stage stay in place.
        loadShopData();
        drawShopList(g, 3);
      }
      if (dialogMode == 4)
      {
        drawPopup(g, new String []{"婷婷：    " + affectionTingTing, "静雯：    " + affectionJingWen, "晓兰：    " + affectionXiaoLan, "琪琪：    " + affectionQiQi});
      }
      try
      {
        drawDialog(g);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if (stage == -9)
      {
        if (diceStage == 1)
        {
          // The five labels match the stakes applyStageEvent sets for stageChoice 0 to 4, with the
          // cursor moving 15 px per choice.
          choiceItems = new String [] {"100", "500", "1000", "5000", "10000"};
          g.setColor(216, 216, 216);
          g.fillRect(19, 1, 90, 76);
          g.setColor(143, 143, 143);
          g.drawRect(19, 1, 90, 76);
          g.setColor(0);
          g.drawString("100", 34, 1, Graphics.LEFT | Graphics.TOP);
          g.drawString("500", 34, 16, Graphics.LEFT | Graphics.TOP);
          g.drawString("1000", 34, 31, Graphics.LEFT | Graphics.TOP);
          g.drawString("5000", 34, 46, Graphics.LEFT | Graphics.TOP);
          g.drawString("10000", 34, 61, Graphics.LEFT | Graphics.TOP);
          g.drawImage(cursorImage, 21, 4 + stageChoice * 15, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (showMessage) {
        drawMessage(g);
        // The timer advances per paint, so a message lasts seven repaints, not a fixed time.
        messageTimer++;
        if (messageTimer > 6)
        {
          messageTimer = 0;
          showMessage = false;
        }
      }
      g.translate(0, -(labelOffset - 24));
      g.setColor(166, 197, 235);
      g.fillRect(0, 0, screenWidth, labelOffset - 24);
      g.fillRect(0, 112, screenWidth, screenHeight);
      g.setColor(0);
      g.setFont(font);
      g.drawString("地点:" + locationData.getLocationName(stage), 4, 2, Graphics.LEFT | Graphics.TOP);
      g.drawString("金:" + money, screenWidth - 5, 126, Graphics.RIGHT | Graphics.BOTTOM);
      if (gameFlow > 0)
      {
        g.drawString("第"+ day + "天", 4, 126, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
  }

  /**
   * Clears the 98 px picture area, centres the place image and puts the bottom bar image along y =
   * 98. The speaker name comes from resources.data at talkIndex, and past the last line the raw
   * index is drawn instead.
   */
  public void drawTalkHeader(Graphics g)
  {
    g.setColor(0);
    g.setFont(font);
    g.fillRect(0, 0, screenWidth, 98);
    g.drawImage(placeImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(bottomBarImage, 0, 98, Graphics.BOTTOM | Graphics.LEFT);
    if (talkIndex < resources.data.length)
    {
      currentSpeaker = resources.data[talkIndex];
      g.drawString(locationData.getSpeakerName(currentSpeaker), 3, 98 - bottomBarImage.getHeight() + 3, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      g.drawString(String.valueOf(talkIndex), 3, screenWidth - 35, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Picks the catalogue rows the current stage offers. The rows are the same arrays as
   * shopItemData, so buying or giving changes the saved counts. At home (-1) the list is the whole
   * catalogue, so choiceIndex equals the catalogue index, which the home item rules rely on.
   * Stages with no case keep the previous lists.
   */
  public void loadShopData()
  {
    switch (stage)
    {
      case -11:
        choiceItems = new String[]
            {shopItemNames[4], shopItemNames[5], shopItemNames[6], shopItemNames[7],
            shopItemNames[8], shopItemNames[9], shopItemNames[10], shopItemNames[11], shopItemNames[12],
            shopItemNames[13], shopItemNames[14], shopItemNames[15]};
        choiceData = new int[][]
            {shopItemData[4], shopItemData[5], shopItemData[6], shopItemData[7], shopItemData[8],
            shopItemData[9], shopItemData[10], shopItemData[11], shopItemData[12],
            shopItemData[13], shopItemData[14], shopItemData[15]};
        break;
      case -10:
        choiceItems = new String[]
        {shopItemNames[2], shopItemNames[3], shopItemNames[11], shopItemNames[12],
        shopItemNames[13], shopItemNames[14], shopItemNames[15], shopItemNames[16], shopItemNames[17],
        shopItemNames[18], shopItemNames[19], shopItemNames[20], shopItemNames[21], shopItemNames[22]};
        choiceData = new int[][]
        {shopItemData[2], shopItemData[3], shopItemData[11], shopItemData[12], shopItemData[13],
        shopItemData[14], shopItemData[15], shopItemData[16],
        shopItemData[17], shopItemData[18], shopItemData[19], shopItemData[20], shopItemData[21],
        shopItemData[22]};
        break;
      case -12:
        choiceItems = new String[]
        {shopItemNames[4], shopItemNames[5], shopItemNames[6], shopItemNames[7],
        shopItemNames[8], shopItemNames[9], shopItemNames[10], shopItemNames[11], shopItemNames[12],
        shopItemNames[13], shopItemNames[14], shopItemNames[15]};
        choiceData = new int[][]
        {shopItemData[4], shopItemData[5], shopItemData[6], shopItemData[7], shopItemData[8],
        shopItemData[9], shopItemData[10], shopItemData[11], shopItemData[12],
        shopItemData[13], shopItemData[14], shopItemData[15]};
        break;
      case -6:
        choiceItems = new String[]
        {shopItemNames[9], shopItemNames[10], shopItemNames[11], shopItemNames[12], shopItemNames[13],
        shopItemNames[14], shopItemNames[15]};
        choiceData = new int[][]
        {shopItemData[9], shopItemData[10], shopItemData[11], shopItemData[12], shopItemData[13],
        shopItemData[14], shopItemData[15],
        };
        break;
      case -3:
        choiceItems = new String[]
        {shopItemNames[6], shopItemNames[7], shopItemNames[8], shopItemNames[9], shopItemNames[10],
        shopItemNames[11], shopItemNames[12]};
        choiceData = new int[][]
        {shopItemData[6], shopItemData[7], shopItemData[8], shopItemData[9], shopItemData[10],
        shopItemData[11], shopItemData[12],
        };
        break;
      case -2:
        choiceItems = new String[]
        {shopItemNames[4], shopItemNames[5], shopItemNames[6], shopItemNames[7],
        shopItemNames[8], shopItemNames[9], shopItemNames[10], shopItemNames[11], shopItemNames[12],
        shopItemNames[13], shopItemNames[14], shopItemNames[15]};
        choiceData = new int[][]
        {shopItemData[4], shopItemData[5], shopItemData[6], shopItemData[7], shopItemData[8],
        shopItemData[9], shopItemData[10], shopItemData[11], shopItemData[12],
        shopItemData[13], shopItemData[14], shopItemData[15]};
        break;
      case -1:
        choiceItems = shopItemNames;
        choiceData = shopItemData;
        break;
    }
  }

  /**
   * Draws a boxed list of rows entries under a header. The right column shows the owned count for
   * home and gift lists and the price for shops.
   */
  public void drawShopList(Graphics g, int rows)
  {
    g.setColor(216, 216, 216);
    g.fillRect(10, 3, 108, 3 + font.getHeight() + 4 + fontHeight * rows);
    g.setColor(143, 143, 143);
    g.drawRect(10, 3, 108, 3 + font.getHeight() + 4 + fontHeight * rows);
    g.drawLine(10, 3 + font.getHeight() + 2, 118, 3 + font.getHeight() + 2);
    // Keeps the cursor in view. For example, with rows = 3, choiceScroll = 0 and choiceIndex = 5,
    // the window moves to start at 3 and shows rows 3 to 5.
    if (choiceIndex < choiceScroll)
    {
      choiceScroll = choiceIndex;
    }
    else if (choiceScroll < choiceIndex - rows + 1)
    {
      choiceScroll = choiceIndex - rows + 1;
    }
    g.setColor(0);
    g.setFont(font);
    g.drawString("名称", 20, 5, Graphics.LEFT | Graphics.TOP);
    g.drawString((stage == -1 || stage == -2 || stage == -12 || stage == -11 || (stage == -5 && dialogMode == 3)) ? "数量" : ("价格"), 118 - font.getHeight() * 2 - 10, 5,
                 Graphics.LEFT | Graphics.TOP);
    for (int i = 0; i < ((choiceItems.length < rows) ? choiceItems.length : rows); i++)
    {
      g.drawString(choiceItems[i + choiceScroll], 20, 3 + font.getHeight() + 4 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
      g.drawString(choiceData[i + choiceScroll][(stage == -1 || stage == -2 || stage == -12 || stage == -11 || (stage == -5 && dialogMode == 3)) ? 1 : 0] + "",
                   108, 3 + font.getHeight() + 4 + i * fontHeight, Graphics.RIGHT | Graphics.TOP);
    }
    g.drawImage(cursorImage, 12, 3 + font.getHeight() + 4 + (font.getHeight() - cursorImage.getWidth()) / 2 + (choiceIndex - choiceScroll) * fontHeight, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Lays the message out six characters per row in 20 px rows, one character at a time. Eight
   * characters give hh = 2 and a box 44 px tall.
   */
  public void drawMessage(Graphics g)
  {
    int hh = (messageText.length() / 6 + 1);
    g.setColor(216, 216, 216);
    g.fillRect(4, (98 - hh * 20 - 4) / 2 - 20, 120, hh * 20 + 4);
    g.setColor(143, 143, 143);
    g.drawRect(4, (98 - hh * 20 - 4) / 2 - 20, 120, hh * 20 + 4);
    g.setColor(0);
    g.setFont(font);
    for (int i = 0; i < messageText.length(); i++)
    {
      g.drawString(messageText.substring(i, i + 1), 6 + fontHeight * (i % 6), (98 - hh * fontHeight - 4) / 2 + 2 + (i / 6) * fontHeight - 20, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws the current dialogue line. A line starting with an underscore is a two-option prompt:
   * its text up to the next underscore is option one and the rest is option two. Setting
   * dialogMode here during paint is what lets key handling treat the line as a choice.
   */
  public void drawDialog(Graphics g)
  {
    if (talkIndex >= resources.names.length)
    {
      return;
    }
    g.setFont(font);
    if (locationData.getDialogue(stage).names[talkIndex].substring(0, 1).equals("_"))
    {
      dialogMode = 1;
      int n = 0;
      // n ends as the index of the second underscore, or as the length when there is none. For a
      // line like "_yes_no", n is 4, so the options are "yes" and "no".
      for (int i = 1; i < locationData.getDialogue(stage).names[talkIndex].length(); i++)
      {
        if (locationData.getDialogue(stage).names[talkIndex].substring(i, i + 1).equals("_"))
        {
          n = i;
          break;
        }
        n = locationData.getDialogue(stage).names[talkIndex].length();
      }
      g.setColor(0);
      if(n < locationData.getDialogue(stage).names[talkIndex].length())
      {
        talkLineOne = locationData.getDialogue(stage).names[talkIndex].substring(1, n);
        talkLineTwo = locationData.getDialogue(stage).names[talkIndex].substring(n + 1, locationData.getDialogue(stage).names[talkIndex].length());
        g.drawString(talkLineOne, 45, 98 - bottomBarImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
        g.drawString(talkLineTwo, 45, 98 - bottomBarImage.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
        if (dialogMode < 2)
        {
          g.drawImage(cursorImage, 41, 98 - bottomBarImage.getHeight() + 2 + (font.getHeight() - cursorImage.getWidth()) / 2 + stageChoice * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        // A prompt with no second underscore is drawn whole on one line, leading underscore
        // included, with the cursor on that row.
        g.drawString(locationData.getDialogue(stage).names[talkIndex], 45, 98 - bottomBarImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
        if (dialogMode < 2)
        {
          g.drawImage(cursorImage, 41, 98 - bottomBarImage.getHeight() + 2 + (font.getHeight() - cursorImage.getWidth()) / 2, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    else
    {
      // The literal line compared here also puts the dialogue into choice mode without a leading
      // underscore.
      if (locationData.getDialogue(stage).names[talkIndex].equals("下多少？"))
      {
        dialogMode = 1;
      }
      // Splits the line into rows of 7 characters. For example, 17 characters give lineCount 3:
      // offset 0 shows characters 0 to 13 as two rows, and after keyPressed adds 2 the last 3
      // characters are shown.
      if (locationData.getDialogue(stage).names[talkIndex].length() % 7 > 0)
      {
        lineCount = locationData.getDialogue(stage).names[talkIndex].length() / 7 + 1;
      }
      else
      {
        lineCount = locationData.getDialogue(stage).names[talkIndex].length() / 7;
      }
      if (lineCount - lineOffset > 2)
      {
        talkLineOne = locationData.getDialogue(stage).names[talkIndex].substring(lineOffset * 7, (lineOffset + 1) * 7);
        talkLineTwo = locationData.getDialogue(stage).names[talkIndex].substring((lineOffset + 1) * 7, (lineOffset + 2) * 7);
        g.drawString(talkLineOne, 45, 96 - bottomBarImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
        g.drawString(talkLineTwo, 45, 96 - bottomBarImage.getHeight() + 4 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        talkLineOne = locationData.getDialogue(stage).names[talkIndex].substring(lineOffset * 7, locationData.getDialogue(stage).names[talkIndex].length());
        // The last part is drawn one character at a time, 12 px apart, wrapping every 7
        // characters.
        for (int j = 0; j < talkLineOne.length(); j++)
        {
          g.drawString(talkLineOne.substring(j, j + 1), 45 + 12 * (j % 7), 96 - bottomBarImage.getHeight() + 4 + (j / 7) * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Fade steps 0 to 8 grow black squares on a 14 px grid and add a day at step 3 while gameFlow is
   * 1 to 6. Steps 9 to 25 show the day card and save at step 10. After step 25, control goes to a
   * stage, the map or the ending. Because the save follows the step-3 increment, the saved day is
   * already the new day.
   */
  public void drawFade(Graphics g)
  {
    if (animStep < 9)
    {
      if (animStep == 3) {
        if (gameFlow > 0 && gameFlow < 7)
          day++;
      }
      // Clears the previous random cell, or cell 0,0 when none has been picked. This runs again on
      // each early step.
      mapEvents[pickedCell / 100][pickedCell % 100] = 0;
      g.setColor(0);
      for (int i = 0; i < 10; i++)
      {
        for (int j = 0; j < 9; j++)
        {
          g.fillRect(j * tileSize, i * tileSize, 2 * animStep + 1, 2 * animStep + 1);
        }
      }
      animStep++;
    }
    else if (animStep <= 25)
    {
      if (animStep == 10)
      {
        try
        {
          saveGame();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (gameFlow > 0)
        {
          // The new random cell is placed after the save.
          placeRandomCell();
        }
      }
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFF, 0xFF, 0xFF);
      g.setFont(font);
      if (health <= 0)
      {
        g.drawString("阿伟太累了，晕倒了。", screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
      }
      if (gameFlow > 0 && gameFlow < 7)
      {
        g.drawString("今天是第 " + day + "天", screenWidth >> 1, screenWidth >> 1, Graphics.HCENTER | Graphics.BOTTOM);
      }
      else
      {
        // Outside gameFlow 1 to 6 the day card is skipped: animStep becomes 27 right away, so the
        // next frame runs the final branch.
        animStep = 26;
      }
      animStep++;
    }
    else
    {
      // A new day resets the visit budget, and refills health after a faint. gameFlow 3 and 5 drop
      // the player directly into stage -2 or -3.
      visitCount = 0;
      if (health <= 0) health = 100;
      if (gameFlow == 3)
      {
        scrollX = 5;
        scrollY = -98 - 59;
        savedScrollX = 5;
        savedScrollY = -98 - 59;
        playerX = 48;
        playerY = 54;
        facing = 2;
        walkFrame = 0;
        stage = -2;
        setState(stateTalk);
      }
      else if (gameFlow == 5)
      {
        scrollX = -23;
        scrollY = -45;
        savedScrollX = -23;
        savedScrollY = -45;
        playerX = 62;
        playerY = 54;
        facing = 2;
        walkFrame = 0;
        stage = -3;
        setState(stateTalk);
      }
      else if (gameFlow < 7)
      {
        // Rent comes due at home every seventh day; for example, day 14 opens stage -1 with
        // rentFlag set, not the map.
        if (day % 7 == 0 && day != 0)
        {
          stage = -1;
          rentFlag = true;
          setState(stateTalk);
        }
        else{
          setState(stateMap);//返回游戏地图界面
        }
        playerX = 48;
        playerY = 54;
        scrollX = 5;
        scrollY = -45;
        savedScrollX = 5;
        savedScrollY = -45;
        facing = 2;
        walkFrame = 0;
      }
      else
      {
        setState(stateEnding);
      }
    }
  }

  /**
   * Marks one of the listed free cells as -10, the stage id of the shop at stage -10. An empty
   * list would make the modulo divide by zero.
   */
  public void placeRandomCell()
  {
    int i = Math.abs(random.nextInt()) % emptyCells.size();
    pickedCell = Integer.parseInt(emptyCells.elementAt(i).toString());
    mapEvents[pickedCell / 100][pickedCell % 100] = -10;
    System.out.println("[xfp/100] = " + pickedCell / 100 + "   [xfp %100] = " + pickedCell / 100);
  }

  /**
   * Steps 0 to 7 grow black squares on a 16 px grid, freeing the game images on step 0. After
   * that, the ending lines are drawn in green above a menu label, so the block ends (fontHeight +
   * 5) px above the bottom row.
   */
  public void drawEnding(Graphics g)
  {
    if (animStep < 8)
    {
      g.setColor(0);
      for (int i = 0; i < 10; i++)
      {
        for (int j = 0; j < 9; j++)
        {
          g.fillRect(j * 16, i * 16, animStep + 1, animStep + 1);
        }
      }
      if (animStep == 0)
      {
        freeImages();
      }
      animStep++;
    }
    else
    {
      String[] str = locationData.getEndingText();
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0x33FF00);
      g.setFont(font);
      int w = screenWidth >> 1;
      int h = screenHeight - (str.length + 1) * (fontHeight + 5) - 5;
      for (int i = 0; i < str.length; i++)
      {
        g.drawString(str[i], w, h + (fontHeight + 5) * i, Graphics.HCENTER | Graphics.TOP);
      }
      g.drawString("菜单", 4, 125, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  /**
   * Shown while stateFrames is below 5 and run is loading the images for the map or the talk
   * screen.
   */
  public void drawLoading(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFF, 0xFF, 0xFF);
    g.setFont(font);
    g.drawString("读取中......", screenWidth >> 1, screenWidth >> 1, Graphics.HCENTER | Graphics.BOTTOM);
  }

  /**
   * Runs one state step per iteration, sleeps out the rest of the 50 ms frame and asks for a
   * repaint. The loop stops when thread no longer refers to the running thread.
   */
  public void run()
  {
    try
    {
      while (Thread.currentThread() == thread)
      {
        frameStart = System.currentTimeMillis();
        switch (state)
        {
          case noState:
            setState(-2);
            break;
          case -2:
            // More than 20 frames at 50 ms keeps each splash on screen for a little over one
            // second.
            if (stateFrames > 20) setState(-1);
            stateFrames++;
            break;
          case -1:
            if (stateFrames > 20) setState(stateLogo);
            stateFrames++;
            break;
          case stateHelp: //游戏说明界面
          case stateContact: // 客服信息界面
            if (lastKey == keyRightSoft)
            {
              textScrollY = 0;
              lastKey = 0;
              setState(previousState);
            }
            break;
          case stateExit: // 退出
            midlet.exit();
            break;
          case statePause: // 暂停界面
            if (lastKey == keyRightSoft)
            {
              lastKey = 0;
              setState(stateMap);
            }
            break;
          case stateStatus:
            if (lastKey == keyRightSoft)
            {
              setState(previousState);
            }
            break;
          case stateMap: // 游戏地图界面
            if (stateFrames < 5)
            {
              // Frame 0 frees the previous images and frame 4 loads the tile sheets and sprites.
              // Frames in between only show the loading screen.
              if (stateFrames == 0)
              {
                freeImages();
              }
              if (stateFrames == 4)
              {
                cityImages1 = locationData.loadImages("City_1", tileSize, tileSize);
                cityImages2 = locationData.loadImages("City_2", tileSize, tileSize);
                cityImages3 = locationData.loadImages("City_3", tileSize, tileSize);
                personImages = locationData.loadImages("person", 12, 20);
                System.out.println("*********************");
              }
              stateFrames++;
            }
            else
            {
              loadTicks++;
              if (lastKey == keyLeftSoft)
              {
                lastKey = 0;
                setState(statePause); // 进入暂停界面
              }
              // Movement is applied per frame while moving is true, not per key press; keyPressed
              // only sets the flag.
              updatePlayer();
            }
            break;
          case stateTalk: // 对话界面

            if (stateFrames < 5)
            {
              if (stateFrames == 0)
              {
                freeImages();
              }
              if (stateFrames == 4)
              {
                placeImage = locationData.getLocationImage(stage);
                bottomBarImage = locationData.loadImage("board");
                System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
              }
              stateFrames++;
            }
            try
            {
              // Past the last dialogue line the talk is over: checkStageEvents applies exit rules,
              // and the rest of this block picks the next state.
              if (talkIndex >= resources.names.length)
              {
                System.out.println("talknum = " + talkIndex + "   dialogInfo.Dialog.length = " + resources.names.length);
                System.out.println("stage = " + stage + "   gameflownum = " + gameFlow + "  specialEvent = " + specialEvent);
                checkStageEvents();
                System.out.println("stage = " + stage + "   gameflownum = " + gameFlow + "  specialEvent = " + specialEvent);
                // When checkStageEvents has set an ending (gameFlow 7 to 11), the else branch
                // below replaces stateEnding with stateFade. The fade then skips the day card and
                // calls setState(stateEnding) itself.
                if (gameFlow > 0 && gameFlow < 7)
                {
                  // Declining the dice game at its first prompt does not count as one of the day's
                  // visits.
                  if (!(stageChoice == 1 && stage == -9 && diceStage == 0))
                  {
                    visitCount++;
                  }
                  // Fainting adds a day here, and the fade adds another on its frame 3, so it
                  // costs two days. Health refills to 100 when the fade ends.
                  if (health <= 0)
                  {
                    day++;
                    setState(stateFade); // 过渡动画
                  }
                  else if (dialogMode != 5 && visitCount <= 2)
                  {
                    setState(stateMap); // 返回游戏地图界面
                  }
                  else
                  {
                    setState(stateFade); // 过渡动画
                  }
                }
                else
                {
                  setState(stateFade);
                }
                break;
              }
              break;
            }
            catch (Exception e)
            {
              System.out.println("happened error in exiting stage = " + stage);
              System.out.println("talknum = " + talkIndex + "   dialogInfo.Dialog.length = " + resources.names.length);
            }
            break;
          case stateEnding:
            // The left soft key on the ending screen clears all progress and returns to the main
            // menu.
            if (lastKey == keyLeftSoft)
            {
              freeImages();
              resetGame();
              setState(stateMainMenu);
            }
            break;
        }
        // If the step took longer than frameDelay the loop does not sleep, so slow frames run back
        // to back.
        if (System.currentTimeMillis() - frameStart < frameDelay)
        {
          try
          {
            Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStart));
          }
          catch (Exception e)
          {
            System.out.println("sleep error");
            e.printStackTrace();
          }
        }
        repaint();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Called from keyPressed for every key in a talk stage, after the arrow keys have moved the
   * selection. The confirm keys apply the current stage's effect for the current dialogMode. The
   * right soft key closes lists and popups, and lastKey is cleared at the end either way.
   */
  public void applyStageEvent()
  {
    // The confirm keys are left soft, fire, or the number 5 key.
    if (lastKey == keyLeftSoft || lastKey == keyFire || lastKey == KEY_NUM5)
    {
      // In mode 0 confirm keys do nothing here; keyPressed has already moved on to the next line.
      if (dialogMode > 0)
      {
        switch (stage)
        {
          case -12: //琪琪
            if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                showMessage = true;
                talkIndex++;
                dialogMode = 0;
                health -= 10;
                if (health < 0) health = 0;
                strength += 2;
                messageText = "力量＋2，体力－10";
              }
              else if (stageChoice == 1)
              {
                talkIndex++;
                // With affection of 100 or more and gameFlow past 5, the gift list is skipped. If
                // strength is also 100 or more, ending 10 is set.
                if (affectionQiQi >= 100 && gameFlow > 5)
                { //达成好感要求，结束游戏
                  if (strength >= 100)
                  {
                    gameFlow = 10;
                  }
                  dialogMode = 0;
                }
                else
                {
                  dialogMode = 2;
                }
              }
            }
            else if (dialogMode == 2)
            {
              showMessage = true;
              if (choiceData[choiceIndex][1] == 0)
              {
                messageText = "无此物品";
              }
              else
              {
                // The gift's effect is multiplied by getReplyKind, with 0 treated as 1.
                // choiceIndex is the position in the gift list, so 0 means catalogue row 4. For
                // example, row 7 with effect 2 and multiplier 3 adds 6.
                int addition = locationData.getReplyKind(choiceIndex, GameData.qiQi);
                if (addition == 0) addition = 1;
                choiceData[choiceIndex][1]--;
                affectionQiQi += choiceData[choiceIndex][2] * addition;
                messageText = ("好感增加了 " + choiceData[choiceIndex][2] * addition + " 点");
                dialogMode = 0;
              }
            }
            break;
          case -11: //静雯
            if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                showMessage = true;
                talkIndex++;
                dialogMode = 0;
                literacy += 2;
                messageText = "文学＋2";
              }
              else if (stageChoice == 1)
              {
                talkIndex++;
                // Same ending rule as stage -12, using literacy; with literacy also 100 or more it
                // sets ending 9.
                if (affectionJingWen >= 100 && gameFlow > 5)
                {
                  if (literacy >= 100)
                  { //达成结束游戏的属性要求
                    gameFlow = 9;
                  }
                  dialogMode = 0;
                }
                else
                {
                  dialogMode = 2;
                }
              }
            }
            else if (dialogMode == 2)
            {
              showMessage = true;
              if (choiceData[choiceIndex][1] == 0)
              {
                messageText = "无此物品";
              }
              else
              {
                int addition = locationData.getReplyKind(choiceIndex, GameData.jingWen);
                if (addition == 0) addition = 1;
                choiceData[choiceIndex][1]--;
                affectionJingWen += choiceData[choiceIndex][2] * addition;
                messageText = ("好感增加了 " + choiceData[choiceIndex][2] * addition + " 点");
                dialogMode = 0;
              }
            }
            break;
          case -10: //购物
            if (dialogMode == 2)
            {
              // One confirm buys one unit and closes the list. With too little money the list
              // stays open and shows a message.
              if (money < choiceData[choiceIndex][0])
              {
                messageText = "钱不够";
              }
              else
              {
                choiceData[choiceIndex][1]++;
                money -= choiceData[choiceIndex][0];
                messageText = "数量+1";
                if (stage == -10)
                {
                  dialogMode = 0;
                }
              }
              showMessage = true;
              lastKey = 0;
            }
            else if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                dialogMode = 2;
                talkIndex++;
                lastKey = 0;
              }
              if (stageChoice == 1)
              {
                dialogMode = 0;
                talkIndex++;
              }
            }
            break;
          case -9: // 赌钱
            if (diceStage == 0)
            {
              dialogMode = 0;
              talkIndex++;
              if (stageChoice == 0)
              {
                // Dice are rolled on accepting (choice 0), giving a total from 3 to 18.
                // diceStage 1 then picks a stake, and 2 takes the guess.
                diceOne = Math.abs(random.nextInt()) % 6 + 1;
                // Three dice of 1 to 6 give a total from 3 to 18.
                diceTwo = Math.abs(random.nextInt()) % 6 + 1;
                diceThree = Math.abs(random.nextInt()) % 6 + 1;
                diceStage = 1;
              }
            }
            else if (diceStage == 1)
            {
              // Maps the five stake rows to amounts. If money is short, the stake stays set,
              // nothing is taken and the choice goes back to row 0.
              switch (stageChoice)
              {
                case 0:
                  stake = 100;
                  break;
                case 1:
                  stake = 500;
                  break;
                case 2:
                  stake = 1000;
                  break;
                case 3:
                  stake = 5000;
                  break;
                case 4:
                  stake = 10000;
                  break;
              }
              if (money < stake)
              {
                showMessage = true;
                messageText = "钱不够！";
              }
              else
              {
                money -= stake;
                diceStage = 2;
                dialogMode = 0;
                talkIndex++;
              }
              stageChoice = 0;
            }
            else if (diceStage == 2)
            {
              // Choice 0 wins on a total above 9 and choice 1 on 9 or less. A win pays twice the
              // stake that was already taken; for example, a 500 stake with 4 + 3 + 5 = 12 on
              // choice 0 ends 500 ahead.
              if (stageChoice == ((diceOne + diceTwo + diceThree > 9) ? 0 : 1))
              {
                money += 2 * stake;
              }
              dialogMode = 0;
              talkIndex++;
            }
            try
            {
              // The dialogue is fetched again after each dice step.
              resources = locationData.getDialogue(stage);
            }
            catch (Exception e)
            {
              System.out.println("hapened error when getting StageInfo!!!!!!!!");
              System.out.println("specialEvent = " + specialEvent + " gameflownum =" + gameFlow + " stageSelectednum =" + stageChoice + "  getRent_Flag = " + rentFlag + " randomnum = " + randomA + " randomnum1 = " +
                                 randomB);
            }
            break;
          case -8:
            if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                talkIndex++;
                showMessage = true;
                // Seeing affections costs 100. Without it, talkIndex jumps to the last line so the
                // talk ends after it; with it, the affection popup opens until the next confirm.
                if (money < 100)
                {
                  dialogMode = 0;
                  talkIndex = resources.names.length - 1;
                  messageText = "钱不够！";
                }
                else
                {
                  dialogMode = 4;
                  money -= 100;
                  messageText = "金钱减少100";
                }
              }
              else if (stageChoice == 1)
              {
                talkIndex++;
                dialogMode = 0;
              }
            }
            else if (dialogMode == 4)
            {
              dialogMode = 0;
            }
            break;
          case -7:
            // Choice 1 needs an owned treasure map (catalogue row 16); without one only a message
            // appears and the prompt stays.
            if (stageChoice == 1 && shopItemData[16][1] == 0)
            {
              showMessage = true;
              messageText = "没买藏宝图，只有去散步了。";
            }
            else
            {
              dialogMode = 0;
              talkIndex++;
              // randomA is drawn again here, while both outcome switches read the randomB picked
              // when the stage was entered.
              randomA = Math.abs(random.nextInt()) % 4;
              if (stageChoice == 0)
              {
                // A walk applies one of four outcomes chosen by randomB: health +20, health -20,
                // money +100 or money -100, with health and money kept at 0 or above.
                switch (randomB)
                {
                  case 0: //体力＋20
                    health += 20;
                    break;
                  case 1: //体力-20
                    health -= 20;
                    if (health < 0) health = 0;
                    break;
                  case 2: //钱＋100
                    money += 100;
                    break;
                  case 3: //钱-100
                    if (money > 100)
                    {
                      money -= 100;
                    }
                    else
                    {
                      money = 0;
                    }
                    break;
                }
              }
              if (stageChoice == 1)
              {
                shopItemData[16][1]--;
                // Using the map consumes it and pays 500, 1000 or 3000 for randomB 0 to 2; randomB
                // 3 pays nothing.
                switch (randomB)
                {
                  case 0: //钱＋500
                    money += 500;
                    break;
                  case 1: //钱＋1000
                    money += 1000;
                    break;
                  case 2: //钱＋3000
                    money += 3000;
                    break;
                }
              }
            }
            break;
          case -6:
            if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                dialogMode = 2;
                talkIndex++;
                lastKey = 0;
              }
              else if (stageChoice == 1)
              {
                showMessage = true;
                dialogMode = 0;
                talkIndex++;
                money += 100;
                health -= 10;
                if (health < 0) health = 0;
                messageText = "金钱＋100，体力－10";
                // The bonus needs randomA == 0, which setState gives when its 0 to 39 draw is
                // below 12, about 30% of entries.
                if (randomA == 0)
                {
                  money += 100;
                  messageText = "金钱＋200，体力－10";
                }
              }
            }
            else if (dialogMode == 2)
            {
              if (money < choiceData[choiceIndex][0])
              {
                messageText = "钱不够";
              }
              else
              {
                choiceData[choiceIndex][1]++;
                money -= choiceData[choiceIndex][0];
                messageText = "数量+1";
              }
              showMessage = true;
              lastKey = 0;
            }
            break;
          case -5: //晓兰
            if (dialogMode == 2)
            {
              if (money < choiceData[choiceIndex][0])
              {
                messageText = "钱不够";
              }
              else
              {
                choiceData[choiceIndex][1]++;
                money -= choiceData[choiceIndex][0];
                messageText = "数量 +1";
              }
              showMessage = true;
            }
            else if (dialogMode == 3)
            {
              showMessage = true;
              if (choiceData[choiceIndex][1] == 0)
              {
                messageText = "无此物品";
              }
              else
              {
                // The heroine id is passed here as a plain 3, not as a named GameData constant.
                int addition = locationData.getReplyKind(choiceIndex, (byte) 3);
                if (addition == 0) addition = 1;
                choiceData[choiceIndex][1]--;
                affectionXiaoLan += choiceData[choiceIndex][2] * addition;
                messageText = ("好感增加了 " + choiceData[choiceIndex][2] * addition + " 点");
                dialogMode = 0;
              }
            }
            else if (dialogMode == 1)
            {
              // Choice 0 opens a food shop of catalogue rows 0 to 2. Choice 1 opens the gift list,
              // or checks the ending, which here needs strength of at least 50 and literacy of at
              // least 70.
              if (stageChoice == 0)
              {
                dialogMode = 2;
                talkIndex++;
                lastKey = 0;
                choiceItems = new String [] {shopItemNames[0], shopItemNames[1], shopItemNames[2]};
                choiceData = new int [][]
                {shopItemData[0], shopItemData[1], shopItemData[2]};
              }
              if (stageChoice == 1)
              {
                talkIndex++;
                if (affectionXiaoLan >= 100 && gameFlow > 5)
                {
                  if (strength >= 50 && literacy >= 70)
                  { //达成结束游戏的属性要求
                    gameFlow = 8;
                  }
                  dialogMode = 0;
                }
                else
                {
                  dialogMode = 3;
                  lastKey = 0;
                  choiceItems = new String []
                      {shopItemNames[4], shopItemNames[5], shopItemNames[6], shopItemNames[7],
                      shopItemNames[8], shopItemNames[9], shopItemNames[10], shopItemNames[11], shopItemNames[12],
                      shopItemNames[13], shopItemNames[14], shopItemNames[15]};
                  choiceData = new int [][]
                      {shopItemData[4], shopItemData[5], shopItemData[6], shopItemData[7],
                      shopItemData[8], shopItemData[9], shopItemData[10], shopItemData[11],
                      shopItemData[12], shopItemData[13], shopItemData[14], shopItemData[15]};
                }
              }
            }
            break;
          case -4:
            if (dialogMode == 1)
            {
              // Work pays 100, or 200 when randomA is 0, for 10 health.
              if (stageChoice == 0)
              {
                showMessage = true;
                dialogMode = 0;
                talkIndex++;
                money += 100;
                health -= 10;
                if (health < 0) health = 0;
                if (randomA == 0)
                {
                  money += 100;
                  messageText = "金钱＋200，体力－10";
                }
                else
                {
                  messageText = "金钱＋100，体力－10";
                }
              }
              else if (stageChoice == 1)
              {
                // Choice 1 sets the next story step if money allows: 3000 when gameFlow is below
                // 3, then 10000 while gameFlow is below 6. The money is taken later, when
                // keyPressed reaches the matching line.
                if (gameFlow < 3)
                {
                  if (money < 3000)
                  {
                    showMessage = true;
                    messageText = "钱不够！";
                  }
                  else
                  {
                    gameFlow = 3;
                  }
                }
                else if (gameFlow < 6)
                {
                  if (money < 10000)
                  {
                    showMessage = true;
                    messageText = "钱不够！";
                  }
                  else
                  {
                    gameFlow = 5;
                  }
                }
                dialogMode = 0;
                talkIndex++;
              }
            }
            break;
          case -3:
            // This stage does nothing until gameFlow reaches 5.
            if (gameFlow < 5) break;
            if (dialogMode == 1)
            {
              talkIndex++;
              if (stageChoice == 0)
              {
                // The popup needs a crystal ball, catalogue row 17. It is not used up.
                if (shopItemData[17][1] >= 1)
                {
                  dialogMode = 4;
                }
                else
                {
                  showMessage = true;
                  messageText = "没有水晶球！";
                  dialogMode = 0;
                }
              }
              else if (stageChoice == 1)
              {
                showMessage = true;
                health -= 10;
                if (health < 0) health = 0;
                // Study adds randomA (0 to 2) to literacy and randomB (0 to 3) to strength, for 10
                // health.
                literacy += randomA;
                strength += randomB;
                messageText = ("文学 ＋" + randomA + "  力量 ＋" + randomB);
                dialogMode = 0;
              }
            }
            else if (dialogMode == 4)
            {
              dialogMode = 0;
            }
            break;
          case -2: //婷婷
            // This stage does nothing until gameFlow reaches 3.
            if (gameFlow < 3) break;
            if (dialogMode == 1)
            {
              if (stageChoice == 0)
              {
                System.out.println("date = " + day + "   olddate =  " + oldDay);
                // Collecting pay on the day of the last payout costs 5 affection. Otherwise it
                // pays 300 per day since; for example, oldDay 4 and day 7 give 900. oldDay is not
                // updated here.
                if (day == oldDay)
                {
                  affectionTingTing -= 5;
                  messageText = "婷婷好感 -5";
                }
                else
                {
                  money += (day - oldDay) * 300;
                  messageText = "获得金钱" + (day - oldDay) * 300;
                }
                showMessage = true;
                talkIndex++;
                dialogMode = 0;
              }
              else if (stageChoice == 1)
              {
                // The ending check here needs money of 10000 or more and sets ending 7.
                if (affectionTingTing >= 100 && gameFlow > 5)
                {
                  if (money >= 10000)
                  {
                    gameFlow = 7;
                  }
                  dialogMode = 0;
                }
                else
                {
                  dialogMode = 2;
                }
                talkIndex++;
                lastKey = 0;
              }
            }
            else if (dialogMode == 2)
            {
              showMessage = true;
              if (choiceData[choiceIndex][1] == 0)
              {
                messageText = "无此物品";
              }
              else
              {
                int addition = locationData.getReplyKind(choiceIndex, GameData.tingTing);
                if (addition == 0) addition = 1;
                choiceData[choiceIndex][1]--;
                affectionTingTing += choiceData[choiceIndex][2] * addition;
                messageText = ("好感增加了 " + choiceData[choiceIndex][2] * addition + " 点");
                dialogMode = 0;
              }
            }
            break;
          case -1: //阿伟的家
            if (dialogMode == 2)
            {
              showMessage = true;
              // Items are applied by catalogue index, which matches choiceIndex only because
              // loadShopData gives home the whole catalogue.
              if (choiceData[choiceIndex][1] > 0)
              {
                // Row 22 adds one to each of rows 0 to 21, then sets row 17 to exactly 1.
                if (choiceIndex == 22)
                {
                  choiceData[choiceIndex][1]--;
                  for (int i = 0; i < 22; i++)
                  {
                    choiceData[i][1]++;
                  }
                  choiceData[17][1] = 1;
                  messageText = "其他所有物品+1";
                }
                else if (choiceIndex == 18 || choiceIndex == 19)
                {
                  literacy += choiceData[choiceIndex][2];
                  messageText = ("文学增加了" + choiceData[choiceIndex][2] + " 点");
                  choiceData[choiceIndex][1]--;
                }
                else if (choiceIndex == 20 || choiceIndex == 21)
                {
                  strength += choiceData[choiceIndex][2];
                  messageText = ("力量增加了" + choiceData[choiceIndex][2] + " 点");
                  choiceData[choiceIndex][1]--;
                }
                else if (choiceIndex > 3)
                {
                  messageText = "无法使用";
                }
                else
                {
                  choiceData[choiceIndex][1]--;
                  health += choiceData[choiceIndex][2];
                  messageText = ("体力增加了" + choiceData[choiceIndex][2] + " 点");
                }
              }
              else
              {
                messageText = "无此物品";
              }
              lastKey = 0;
            }
            else if (dialogMode == 1)
            {
              if (rentFlag)
              {
                if (stageChoice == 0)
                {
                  // Rent is 300 while gameFlow is below 3, 900 while it is below 5, and 600 after
                  // that. Being unable to pay, or refusing, sets gameFlow 11, which leads to the
                  // rent ending.
                  if (gameFlow < 3)
                  {
                    rentCost = 300;
                  }
                  else if (gameFlow < 5)
                  {
                    rentCost = 900;
                  }
                  else
                  {
                    rentCost = 600;
                  }
                  if (money < rentCost)
                  {
                    gameFlow = 11;
                  }
                  else
                  {
                    showMessage = true;
                    messageText = ("金钱减少 " + rentCost + " 元");
                  }
                }
                else if (stageChoice == 1)
                {
                  gameFlow = 11;
                }
                talkIndex++;
                dialogMode = 0;
              }
              else
              {
                if (stageChoice == 0) //使用物品
                {
                  dialogMode = 2;
                  talkIndex++;
                  lastKey = 0;
                }
                if (stageChoice == 1) //休息
                {
                  // Resting adds 50 health up to 100. Mode 5 makes run end the day when the talk
                  // closes.
                  dialogMode = 5;
                  health += 50;
                  if (health > 100) health = 100;
                  talkIndex++;
                }
              }
            }
            break;
        }
      }
    }
    if (lastKey == keyRightSoft)
    {
      // Right soft closes any list or popup and pushes talkIndex 100 past the end, so the talk
      // ends on the next frame.
      if (dialogMode == 2 || dialogMode == 3 || dialogMode == 4)
      {
        dialogMode = 0;
        talkIndex += 100;
      }
      switch (stage)
      {
        case -9: // 赌钱
          if (diceStage == 1)
          {
            talkIndex += 100;
            diceStage = 0;
            dialogMode = 0;
          }
          break;
      }
    }
    lastKey = 0;
  }

  /**
   * Clears lastKey and stateFrames, tears down the state being left, sets up the new one and
   * records the old state as previousState. For stateTalk, stage must already be set and the
   * current state must not be stateTalk, because that teardown sets stage to 0.
   */
  public void setState(int newState)
  {
    lastKey = 0;
    stateFrames = 0;
    switch (state)
    {
      case -2:
        cmnetImage = null;
        break;
      case -1:
        boxImage = null;
        break;
      case stateLogo:
        logoImage = null;
        break;
      case stateMap:
        messageTimer = 0;
        showMessage = false;
        break;
      case stateTalk:
        // Leaving the random shop stage removes its cell from the map until the next one is
        // placed.
        if (stage == -10)
          mapEvents[pickedCell / 100][pickedCell % 100] = 0;
        diceStage = 0;
        scrollX = savedScrollX;
        scrollY = savedScrollY;
        talkIndex = 0;
        choiceIndex = 0;
        showMessage = false;
        dialogMode = 0;
        messageText = null;
        animStep = 0;
        stageChoice = 0;
        stage = 0;
        break;
      case stateFade:
        animStep = 0;
        break;
    }
    switch (newState)
    {
      case -2: // logo cmnet
        cmnetImage = locationData.loadImage("cmnet");
        break;
      case -1: // box
        boxImage = locationData.loadImage("box");
        break;
      case stateLogo: // logo
        logoImage = locationData.loadImage("logo");
        break;
      case stateIntro:
        state = stateIntro;
        break;
      case stateTalk: // 对话界面
        // Runs before getDialogue, so the entry flags for this visit are set first.
        resetStageEvents();
        // One draw from 0 to 39 sets both values. randomA is 0 for 0–11, 1 for 12–23 and 2 for
        // 24–39; randomB covers bands of ten. For example, 25 gives randomA 2 and randomB 2.
        int chance = Math.abs(random.nextInt()) % 40;
        if (chance < 12)
        {
          randomA = 0;
        }
        else if (chance < 24)
        {
          randomA = 1;
        }
        else
        {
          randomA = 2;
        }
        if (chance < 10)
        {
          randomB = 0;
        }
        else if (chance < 20)
        {
          randomB = 1;
        }
        else if (chance < 30)
        {
          randomB = 2;
        }
        else
        {
          randomB = 3;
        }
        try
        {
          resources = locationData.getDialogue(stage);
        }
        catch (Exception e)
        {
          System.out.println("hapened error when getting StageInfo!!!!!!!!");
          System.out.println("specialEvent = " + specialEvent + " gameflownum =" + gameFlow + " stageSelectednum =" + stageChoice + "  getRent_Flag = " + rentFlag + " randomnum = " + randomA + " randomnum1 = " +
                             randomB);
        }
        talkIndex = 0;
        break;
    }
    previousState = state;
    state = newState;
  }

  /**
   * Drops the map and talk images and asks for garbage collection, so only one image set is held
   * at a time. run reloads them on the fourth frame of the next map or talk state.
   */
  public void freeImages()
  {
    cityImages1 = null;
    cityImages2 = null;
    cityImages3 = null;
    personImages = null;
    placeImage = null;
    bottomBarImage = null;
    System.gc();
  }

  /**
   * Restores the new-game values of every stat and progress field and zeroes every owned count. It
   * sets state to noState, so the next setState has no teardown to run.
   */
  public void resetGame()
  {
    money = 200;
    health = 100;
    literacy = 10;
    strength = 10;
    affectionTingTing = 10;
    affectionJingWen = 10;
    affectionQiQi = 10;
    affectionXiaoLan = 10;

    firstVisitFlags = new byte[]
                  {1, 1, 1, 1, 1};
    rentFlag = false;
    specialEvent = true;
    state = noState;
    stage = -1;
    gameFlow = 1;
    day = 1;
    oldDay = day;
    visitCount = 0;
    moving = false;
    playerX = 48;
    playerY = 54;
    scrollX = 5;
    scrollY = -45;
    savedScrollX = 5;
    savedScrollY = -45;
    facing = 2;
    walkFrame = 0;
    for (int i = 0; i < shopItemData.length; i++)
    {
      shopItemData[i][1] = 0;
    }
    talkIndex = 0;
    choiceIndex = 0;
    choiceScroll = 0;
    stageChoice = 0;
    textScrollY = 0;
    lineOffset = 0;
    dialogMode = 0;
    diceStage = 0;
    showMessage = false;
    messageTimer = 0;
    lastCellValue = 0;
    animStep = 0;
    pickedCell = 0;
    diceOne = 0;
    diceTwo = 0;
    diceThree = 0;
  }

  /**
   * Reads record 1 of store "ZW_2" in exactly the order saveGame writes. If opening or reading
   * fails, fields read before the failure keep their loaded values and setState re-enters the
   * current state.
   */
  public void loadGame()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("ZW_2", false);
      byte[] data = recordStore.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);

      specialEvent = dis.readBoolean();
      rentFlag = dis.readBoolean();
      money = dis.readInt();
      health = dis.readInt();
      literacy = dis.readInt();
      strength = dis.readInt();
      affectionTingTing = dis.readInt();
      affectionJingWen = dis.readInt();
      affectionQiQi = dis.readInt();
      affectionXiaoLan = dis.readInt();
      for (int i = 0; i < firstVisitFlags.length; i++) {
        firstVisitFlags[i] = dis.readByte();
      }
      animStep = dis.readInt();
      day = dis.readInt();
      playerX = dis.readInt();
      playerY = dis.readInt();
      scrollX = dis.readInt();
      scrollY = dis.readInt();
      gameFlow = dis.readInt();
      // The save is made at fade step 10, so the restored state is stateFade.
      state = dis.readInt();
      oldDay = dis.readInt();
      for (int i = 0; i < shopItemData.length; i++) {
        shopItemData[i][1] = dis.readInt();
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      setState(state);
      e.printStackTrace();
    }
    finally
    {
      recordStore = null;
    }
  }

  /**
   * Writes 2 booleans, 8 ints, 5 flag bytes, 9 ints and the 23 owned counts, 167 bytes in all,
   * into record 1. The store is created if missing, and the record is added when the store has
   * none.
   */
  public void saveGame()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("ZW_2", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(specialEvent);
      dos.writeBoolean(rentFlag);
      dos.writeInt(money);
      dos.writeInt(health);
      dos.writeInt(literacy);
      dos.writeInt(strength);
      dos.writeInt(affectionTingTing);
      dos.writeInt(affectionJingWen);
      dos.writeInt(affectionQiQi);
      dos.writeInt(affectionXiaoLan);
      for (int i = 0; i < firstVisitFlags.length; i++)
      {
        dos.write(firstVisitFlags[i]);
      }
      dos.writeInt(animStep);
      dos.writeInt(day);
      dos.writeInt(playerX);
      dos.writeInt(playerY);
      dos.writeInt(scrollX);
      dos.writeInt(scrollY);
      dos.writeInt(gameFlow);
      dos.writeInt(state);
      dos.writeInt(oldDay);
      for (int i = 0; i < shopItemData.length; i++)
      {
        dos.writeInt(shopItemData[i][1]);
      }
      byte[] b = baos.toByteArray();
      if (recordStore.getNumRecords() != 0)
      {
        recordStore.setRecord(1, b, 0, b.length);
      }
      else
      {
        recordStore.addRecord(b, 0, b.length);
      }
      dos.close();
      baos.close();
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      recordStore = null;
    }
  }

  /**
   * Stores the key and its game action, then handles it for the current state. Movement and
   * soft-key exits that run polls happen on the next loop iteration.
   */
  public void keyPressed(int k)
  {
    lastKey = k;
    lastGameAction = getGameAction(k);
    switch (state)
    {
      // Any key leaves the logo screen.
      case stateLogo:
        setState(stateMainMenu);
        break;
      case stateMainMenu:
        if (lastGameAction == GameCanvas.UP)
        {
          menuIndex--;
          if (menuIndex < 0) menuIndex = mainMenuItems.length - 1;
        }
        if (lastGameAction == GameCanvas.DOWN)
        {
          menuIndex++;
          if (menuIndex > mainMenuItems.length - 1) menuIndex = 0;
        }
        if (k == keyLeftSoft || k == keyFire || k == KEY_NUM5)
        {
          switch (menuIndex)
          {
            case 0: // 开场介绍
              setState(stateIntro);
              break;
            case 1: // 读取进度
              loadGame();
              // The loaded state is stateFade, and setState(stateFade) from stateFade resets
              // animStep to 0. The fade replays and adds a day again at step 3, which this
              // decrement cancels.
              day--;
              if (day <= 0) day = 1;
              setState(state);
              break;
            case 2:
              setState(stateHelp); // 游戏说明界面
              break;
            case 3:
              setState(stateContact); // 客服信息界面
              break;
            case 4:
              setState(stateExit); // 退出
              break;
          }
        }
        break;
      case stateHelp: // 游戏说明界面
        if (lastGameAction == GameCanvas.UP)
        {
          // Each press scrolls 20 px. Scrolling down has no bound here; drawText applies it.
          textScrollY += 20;
          if (textScrollY > 0)
          {
            textScrollY = 0;
          }
        }
        if (lastGameAction == GameCanvas.DOWN)
        {
          textScrollY -= 20;
        }
        if (k == keyRightSoft)
        {
          textScrollY = 0;
          setState(previousState);
        }
        break;
      case stateContact: // 客服信息界面
        if (k == keyRightSoft)
        {
          textScrollY = 0;
          setState(previousState);
        }
        break;
      case stateIntro:
        // Any key leaves the intro. stage is still -1 after a reset, so the first talk is at home.
        setState(stateTalk);// 对话界面
        break;
      case statePause: // 暂停界面
        if (lastGameAction == GameCanvas.UP)
        {
          menuIndex--;
          if (menuIndex < 0) menuIndex = pauseMenuItems.length - 1;
        }
        if (lastGameAction == GameCanvas.DOWN)
        {
          menuIndex++;
          if (menuIndex > pauseMenuItems.length - 1) menuIndex = 0;
        }
        if (k == keyLeftSoft || k == keyFire || k == KEY_NUM5)
        {
          switch (menuIndex) {
            case 0: // 重新游戏
              freeImages();
              resetGame();
              // state is set to stateIntro before setState, so that call runs no teardown;
              // resetGame has already cleared the fields involved.
              state = stateIntro;
              setState(stateIntro);
              break;
            case 1: // 读取进度
              loadGame();
              day--;
              if (day <= 0) day = 1;
              setState(state);
              break;
            case 2:
              setState(stateHelp); // 游戏说明界面
              break;
            case 3:
              setState(stateContact); // 客服信息界面
              break;
            case 4:
              setState(stateStatus);
              break;
            case 5:
              setState(stateExit); // 退出
              break;
          }
        }
        break;
      case stateMap: // 游戏地图界面
        // Keys are ignored while the map images load.
        if (stateFrames < 5) {
          return;
        }
        if (lastGameAction == GameCanvas.UP || lastGameAction == GameCanvas.RIGHT || lastGameAction == GameCanvas.LEFT || lastGameAction == GameCanvas.DOWN) moving = true;
        break;
      case stateTalk: // 对话界面
        if (stateFrames < 5)
        {
          // Key presses while the talk images load only keep the dialogue at its first line.
          talkIndex = 0;
          return;
        }
        // Navigation waits while a message is showing. Fire counts as advancing in plain dialogue.
        if ( (lastGameAction == GameCanvas.UP || lastGameAction == GameCanvas.DOWN || k == keyFire) && !showMessage)
        {
          if (dialogMode == 2 || dialogMode == 3)
          {
            if (lastGameAction == GameCanvas.UP)
            {
              choiceIndex--;
              if (choiceIndex < 0) choiceIndex = 0;
            }
            if (lastGameAction == GameCanvas.DOWN)
            {
              choiceIndex++;
              if (choiceIndex > choiceItems.length - 1) choiceIndex = choiceItems.length - 1;
            }
          }
          else if (dialogMode == 1)
          {
            if (stage == -9 && diceStage == 1)
            {
              // In the stake list the choice wraps over five rows; other prompts wrap over two.
              dialogMode = 1;
              if (lastGameAction == GameCanvas.UP)
              {
                stageChoice--;
                if (stageChoice < 0) stageChoice = 4;
              }
              else if (lastGameAction == GameCanvas.DOWN)
              {
                stageChoice++;
                if (stageChoice > 4) stageChoice = 0;
              }
            }
            else
            {
              if (lastGameAction == GameCanvas.UP)
              {
                stageChoice--;
                if (stageChoice < 0) stageChoice = 1;
              }
              if (lastGameAction == GameCanvas.DOWN)
              {
                stageChoice++;
                if (stageChoice > 1) stageChoice = 0;
              }
              try
              {
                resources = locationData.getDialogue(stage);
                System.out.println("............talknum = " + talkIndex);
              }
              catch (Exception e)
              {
                System.out.println("hapened error when getting StageInfo!!!!!!!!");
                System.out.println("specialEvent = " + specialEvent + " gameflownum =" + gameFlow + " stageSelectednum =" + stageChoice + "  getRent_Flag = " + rentFlag + " randomnum = " + randomA + " randomnum1 = " +
                                   randomB);
              }
            }
          }
          else // 普通对话
          {
            // A long line pages two rows at a time before the next line is shown.
            if (lineCount - lineOffset > 2 && (k == keyFire || lastGameAction == GameCanvas.DOWN))
            {
              lineOffset += 2;
            }
            else if (k == keyFire || lastGameAction == GameCanvas.DOWN)
            {
              lineOffset = 0;
              talkIndex++;
              // After the increment, talkIndex may be past the last line; the lookups then throw,
              // and the empty catch skips these checks.
              try
              {
                // On a rent day the home farewell line takes rentCost, keeping money at 0 or
                // above, and ends the talk.
                if (day % 7 == 0 && stage == -1 && resources.names[talkIndex].equals("好，您慢走。"))
                {
                  money -= rentCost;
                  if (money < 0) money = 0;
                  talkIndex += 100;
                }
                if (stage == -2 && resources.names[talkIndex].equals("..."))
                {
                  oldDay = day;
                  talkIndex += 100;
                }
                if (stage == -4)
                {
                  // Reaching this line at stage -4 takes the price agreed in applyStageEvent and
                  // ends the day. With gameFlow 3 it also sets oldDay.
                  if (resources.names[talkIndex].equals("........") && gameFlow == 3)
                  {
                    money -= 3000;
                    oldDay = day;
                    setState(stateFade); // 过渡动画
                  }
                  else if (resources.names[talkIndex].equals("........") && gameFlow == 5)
                  {
                    money -= 10000;
                    setState(stateFade); // 过渡动画
                  }
                }
              }
              catch (Exception e)
              {}
              // 好感统计
              if (stage == -2 && ((affectionTingTing > 20 && affectionTingTing < 25) || (affectionTingTing > 60 && affectionTingTing < 65)))
              {
                showMessage = true;
                messageText = "好感＋5";
                affectionTingTing += 5;
              }
              if (stage == -5 && ((affectionXiaoLan > 20 && affectionXiaoLan < 25) || (affectionXiaoLan > 60 && affectionXiaoLan < 65)))
              {
                showMessage = true;
                messageText = "好感＋5";
                affectionXiaoLan += 5;
              }
              if (stage == -11 && ((affectionJingWen > 20 && affectionJingWen < 25) || (affectionJingWen > 60 && affectionJingWen < 65)))
              {
                showMessage = true;
                messageText = "好感＋5";
                affectionJingWen += 5;
              }
              if (stage == -12 && ((affectionQiQi > 20 && affectionQiQi < 25) || (affectionQiQi > 60 && affectionQiQi < 65)))
              {
                showMessage = true;
                messageText = "好感＋5";
                affectionQiQi += 5;
              }
            }
          }
        }
        // Runs for every key in this state, including the key that just advanced a line.
        applyStageEvent();
        break;
    }
  }

  /**
   * Called every map frame. It turns the sprite, cycles the walk frame and checks the target point
   * in map pixels: the player position minus scroll, raised 14 px. A step of 7 px scrolls the map
   * while the player is past the limit and the map has room; otherwise it moves the sprite.
   */
  public void updatePlayer()
  {
    int checkX = playerX - scrollX;
    int checkY = playerY - scrollY - 14;
    if (moving)
    {
      savedScrollX = scrollX;
      savedScrollY = scrollY;
      if (lastGameAction == GameCanvas.UP)
      {
        facing = 0;
        walkFrame = nextWalkFrame();
        if (isWalkable(checkX, checkY - playerSpeed)) {
          // For example, playerY 54 with scrollY -45 is within the limit and can scroll, so
          // scrollY becomes -38 and the sprite stays.
          if ( (scrollY < 0) && (playerY <= playerYLimit))
          {
            scrollY += playerSpeed;
          }
          else if (playerY >= tileSize) {
            playerY -= playerSpeed;
          }
        }
      }
      if (lastGameAction == GameCanvas.DOWN)
      {
        facing = 2;
        walkFrame = nextWalkFrame();
        if (isWalkable(checkX, checkY + playerSpeed))
        {
          // The lowest scroll is -(308 - 98) = -210.
          if ( (scrollY > -(mapPixelHeight - bottomBarY)) && (playerY >= playerYLimit))
          {
            scrollY -= playerSpeed;
          }
          else if (playerY <= bottomBarY + tileSize)
          {
            playerY += playerSpeed;
          }
        }
      }
      if (lastGameAction == GameCanvas.LEFT)
      {
        facing = 3;
        walkFrame = nextWalkFrame();
        if (isWalkable(checkX - playerSpeed, checkY))
        {
          if ( (scrollX < 0) && (playerX <= playerXLimit))
          {
            scrollX += playerSpeed;
          } else if (playerX >= 0) {
            playerX -= playerSpeed;
          }
        }
      }
      if (lastGameAction == GameCanvas.RIGHT)
      {
        facing = 1;
        walkFrame = nextWalkFrame();
        if (isWalkable(checkX + playerSpeed, checkY))
        {
          // The furthest scroll right is -(462 - 128) = -334.
          if ( (scrollX > -(mapPixelWidth - screenWidth)) && (playerX >= playerXLimit))
          {
            scrollX -= playerSpeed;
          }
          else if (playerX <= screenWidth)
          {
            playerX += playerSpeed;
          }
        }
      }
      int mapX = playerX - scrollX;
      int mapY = playerY - scrollY - 14;
      // Opens the stage whose id is in the cell now underfoot, unless that cell's value was
      // already underfoot after the last step.
      if (mapEvents[mapY / tileSize][mapX / tileSize] < 0 && mapEvents[mapY / tileSize][mapX / tileSize] != lastCellValue)
      {
        stage = (byte)mapEvents[mapY / tileSize][mapX / tileSize];
        setState(stateTalk);
      }
      lastCellValue = mapEvents[mapY / tileSize][mapX / tileSize];
    }
  }

  /**
   * Event value 1 blocks, and so does any point outside the 33 by 22 grid. The x >= 0 check is
   * needed because x from -13 to -1 would divide to column 0.
   */
  public boolean isWalkable(int x, int y)
  {
    int cellX = x / tileSize;
    int cellY = y / tileSize;
    if ( (x >= 0) && (cellX >= 0) && (cellX < 33) &&
        (cellY >= 0) && (cellY < 22))
    {
      switch (mapEvents[cellY][cellX])
      {
        case 1:
          return false;
        default:
          return true;
      }
    }
    return false;
  }

  /**
   * Releasing any key stops walking and shows the standing frame.
   */
  public void keyReleased(int k)
  {
    moving = false;
    walkFrame = 0;
  }

  /**
   * Cycles 0, 1, 2, 3, then back to 0.
   */
  public int nextWalkFrame()
  {
    walkFrame = (walkFrame + 1) % 4;
    return walkFrame;
  }

  /**
   * Creates the shared map data on first call and returns the same instance after that.
   */
  public static MapData getMapData()
  {
    if (mapData == null)
    {
      mapData = new MapData();
    }
    return mapData;
  }

  /**
   * Applies exit rules when a talk runs out: it clears a first-visit flag, advances gameFlow 1 to
   * 2 at home, 3 to 4 at -2 and 5 to 6 at -3, and sets specialEvent to false when an affection
   * window is reached. A gameFlow from 7 to 11 requests the ending screen.
   */
  private void checkStageEvents()
  {
    switch (stage)
    {
      case -12: //琪琪
        // firstVisitFlags index per stage: 1 for -11, 2 for -12, 3 for -5 and 4 for -4. A value of 1
        // marks a stage not yet finished, and the flag is cleared here on the first exit.
        if (firstVisitFlags[2] == 1)
        {
          // The first exit only clears the flag, so the affection windows are checked from the
          // second visit on.
          firstVisitFlags[2] = 0;
          specialEvent = false;
          break;
        }
        if ( (affectionQiQi > 25 && affectionQiQi < 30) || (affectionQiQi > 65 && affectionQiQi < 70) ||
            (affectionQiQi >= 100 && strength >= 60))
        {
          specialEvent = false;
        }
        break;
      case -11: //静雯
        if (firstVisitFlags[1] == 1)
        {
          firstVisitFlags[1] = 0;
          specialEvent = false;
          break;
        }
        if ( (affectionJingWen > 25 && affectionJingWen < 30) || (affectionJingWen > 65 && affectionJingWen < 70) ||
            (affectionJingWen >= 100))
        {
          specialEvent = false;
        }
        break;
      case -5: //晓兰
        if (firstVisitFlags[3] == 1)
        {
          firstVisitFlags[3] = 0;
          specialEvent = false;
          break;
        }
        if ( (affectionXiaoLan > 25 && affectionXiaoLan < 30) || (affectionXiaoLan > 65 && affectionXiaoLan < 70) ||
            (affectionXiaoLan >= 100 && literacy >= 60))
        {
          specialEvent = false;
        }
        break;
      case -4:
        if (firstVisitFlags[4] == 1)
        {
          firstVisitFlags[4] = 0;
          specialEvent = false;
          break;
        }
        break;
      case -3:
        if (gameFlow == 5)
        {
          gameFlow++;
          specialEvent = false;
        }
        break;
      case -2: //婷婷
        if (gameFlow == 3)
        {
          gameFlow++;
          specialEvent = false;
        }
        if ( (affectionTingTing > 25 && affectionTingTing < 30) || (affectionTingTing > 65 && affectionTingTing < 70) ||
            (affectionTingTing >= 100))
        {
          specialEvent = false;
        }
        break;
      case -1: //阿伟的家
        if (gameFlow == 1)
        {
          gameFlow++;
          specialEvent = false;
        }
        // Any finished home talk clears the rent flag, whether the rent was paid or not.
        rentFlag = false;
        break;
    }
    if (gameFlow == 7 || gameFlow == 8 || gameFlow == 9 || gameFlow == 10 || gameFlow == 11)
    {
      setState(stateEnding);
    }
  }

  /**
   * Applies entry rules to specialEvent: a first visit, the matching story step, or affection at
   * 21–24, 61–64, or 100 and above after gameFlow 5. These windows sit 5 below the exit windows in
   * checkStageEvents, the distance the +5 bonus in keyPressed covers.
   */
  private void resetStageEvents()
  {
    switch (stage)
    {
      case -12: //琪琪
        if (firstVisitFlags[2] == 1)
        {
          specialEvent = true;
          break;
        }
        if ( (affectionQiQi > 20 && affectionQiQi < 25) || (affectionQiQi > 60 && affectionQiQi < 65) ||
            (affectionQiQi >= 100 && gameFlow > 5))
        {
          specialEvent = true;
        }
        break;
      case -11: //静雯
        if (firstVisitFlags[1] == 1)
        {
          specialEvent = true;
          break;
        }
        if ( (affectionJingWen > 20 && affectionJingWen < 25) || (affectionJingWen > 60 && affectionJingWen < 65) ||
            (affectionJingWen >= 100 && gameFlow > 5))
        {
          specialEvent = true;
        }
        break;
      case -5: //晓兰
        if (firstVisitFlags[3] == 1)
        {
          specialEvent = true;
          break;
        }
        if ( (affectionXiaoLan > 20 && affectionXiaoLan < 25) || (affectionXiaoLan > 60 && affectionXiaoLan < 65) ||
            (affectionXiaoLan >= 100 && gameFlow > 5))
        {
          specialEvent = true;
        }
        break;
      case -4:
        if (firstVisitFlags[4] == 1)
        {
          specialEvent = true;
        }
        break;
      case -3:
        if (gameFlow == 5)
        {
          specialEvent = true;
        }
        break;
      case -2: //婷婷
        if (gameFlow == 3)
        {
          specialEvent = true;
        }
        if ( (affectionTingTing > 20 && affectionTingTing < 25) || (affectionTingTing > 60 && affectionTingTing < 65) ||
            (affectionTingTing >= 100 && gameFlow > 5))
        {
          specialEvent = true;
        }
        break;
      case -1: //阿伟的家
        if (gameFlow == 1)
        {
          specialEvent = true;
        }
        break;
    }
  }
}
