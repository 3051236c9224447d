package ValviFen;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless phone, once per test class (each
 * gets its own JVM), and drives it with the default device's keys. The game loop ticks every 50 ms
 * on its own thread, so each step waits for the state it expects, up to a deadline.
 */
public abstract class PhoneTest
{
  static final int leftSoft = -6;
  static final int rightSoft = -7;
  static final int select = -5;
  static final int up = -1;
  static final int down = -2;
  static final int left = -3;
  static final int right = -4;

  static GameCanvas screen;

  @BeforeClass
  public static void startPhone()
  {
    Headless.main(new String[] {"--appclassloader", "system", "ValviFen.mainMIDlet"});
    waitFor("the MIDlet", () -> mainMIDlet.instance != null && mainMIDlet.instance.screen != null);
    screen = mainMIDlet.instance.screen;
  }

  static void waitFor(String what, BooleanSupplier done)
  {
    long deadline = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > deadline)
      {
        fail("timed out waiting for " + what + " (state " + GameCanvas.state + ", stage " + GameCanvas.stage
             + ", talk " + GameCanvas.talkIndex + ", mode " + GameCanvas.dialogMode + ")");
      }
      try
      {
        Thread.sleep(2);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  static void press(int key)
  {
    screen.keyPressed(key);
    screen.keyReleased(key);
  }

  static void waitForState(int state)
  {
    // States 14 and 15 load for five ticks and drop the keys pressed meanwhile.
    waitFor("state " + state, () -> GameCanvas.state == state && (state < 14 || state > 15 || screen.stateFrames >= 5));
  }

  /** The main menu of a new game: after the splash screens, or the way an ending goes back to it. */
  static void mainMenu()
  {
    waitFor("the logo or a screen past it", () -> GameCanvas.state >= 0);
    if (GameCanvas.state == 0)
    {
      press(select);
    }
    else if (GameCanvas.state != 1)
    {
      GameCanvas.gameFlow = 11;
      screen.setState(17);
      press(leftSoft);
    }
    waitForState(1);
  }

  /** Picks a row of the main or pause menu. */
  static void menu(int item)
  {
    while (screen.menuIndex != item)
    {
      press(down);
    }
    press(select);
  }

  /** 开始游戏, the intro, and the home opening: ends on the city map. */
  static void newGame()
  {
    mainMenu();
    menu(0);
    waitForState(11);
    press(select);
    waitForState(15);
    leave();
    waitForState(14);
  }

  /** Puts the walker on the open cell beside a place's door and steps onto it. */
  static void enter(int stage)
  {
    waitForState(14);
    int[][] events = screen.mapEvents;
    for (int i = 1; i < events.length - 1; i++)
    {
      for (int j = 1; j < events[i].length - 1; j++)
      {
        if (events[i][j] != stage)
        {
          continue;
        }
        int[][] steps = {{1, 0, up}, {-1, 0, down}, {0, 1, left}, {0, -1, right}};
        for (int k = 0; k < steps.length; k++)
        {
          int row = i + steps[k][0];
          int col = j + steps[k][1];
          if (events[row][col] == 0)
          {
            standAt(row, col);
            screen.keyPressed(steps[k][2]);
            waitForState(15);
            screen.keyReleased(steps[k][2]);
            return;
          }
        }
      }
    }
    fail("no door for stage " + stage);
  }

  /** Ends the day by resting at home. */
  static void rest()
  {
    enter(-1);
    choose(1);
    leave();
    waitForState(14);
  }

  /** Moves the walker's test point to the middle of a cell, scrolled as walking there would be. */
  static void standAt(int row, int col)
  {
    int x = col * 14 + 7;
    int y = row * 14 + 7;
    screen.scrollX = Math.max(-334, Math.min(0, 48 - x));
    screen.scrollY = Math.max(-210, Math.min(0, 40 - y));
    screen.playerX = x + screen.scrollX;
    screen.playerY = y + 14 + screen.scrollY;
    GameCanvas.lastCellValue = 0;
  }

  static int row()
  {
    return (screen.playerY - screen.scrollY - 14) / 14;
  }

  static int column()
  {
    return (screen.playerX - screen.scrollX) / 14;
  }

  /** Shows the next line of a talk. */
  static void next()
  {
    waitFor("the message to close", () -> !screen.showMessage);
    int line = GameCanvas.talkIndex;
    press(down);
    waitFor("the next line", () -> GameCanvas.talkIndex != line || GameCanvas.state != 15);
  }

  /** The line the talk is on, as paint draws it. */
  static String line()
  {
    return screen.locationData.getDialogue(GameCanvas.stage).names[GameCanvas.talkIndex];
  }

  /** Goes on with the talk to its next choice line, and takes option 0 (the upper) or 1. */
  static void choose(int option)
  {
    while (!line().startsWith("_"))
    {
      next();
    }
    waitFor("the choice", () -> GameCanvas.dialogMode == 1 && !screen.showMessage);
    while (GameCanvas.stageChoice != option)
    {
      press(down);
    }
    press(select);
  }

  /** Waits until paint has drawn the game as it is now. */
  static void drawn()
  {
    screen.repaint();
    screen.serviceRepaints();
  }

  /** Picks a row of the item list on show, and returns the message that answers it. */
  static String pick(int row)
  {
    drawn();
    waitFor("the message to close", () -> !screen.showMessage);
    while (GameCanvas.choiceIndex != row)
    {
      press((GameCanvas.choiceIndex < row) ? down : up);
    }
    press(select);
    return screen.messageText;
  }

  /** Reads the talk to its end, leaving a list or popup with right soft. */
  static void leave()
  {
    while (GameCanvas.state == 15 && GameCanvas.talkIndex < screen.resources.names.length)
    {
      if (GameCanvas.dialogMode >= 2 && GameCanvas.dialogMode <= 4)
      {
        press(rightSoft);
      }
      else
      {
        next();
      }
    }
    waitFor("the talk to end", () -> GameCanvas.state != 15);
  }
}
