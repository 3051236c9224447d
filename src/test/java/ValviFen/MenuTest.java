/*
 * Covers the menus: a new game through the intro to the map, help scrolling and back, contact, and
 * the pause menu's status screen and restart. Help and contact return to whichever menu opened
 * them.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Jobs 2, 3 and 6: a new game, the help and contact screens, and the pause menu.
public class MenuTest extends PhoneTest
{
  @Test
  public void newGameShowsTheIntroThenTheHomeOpeningThenTheMap()
  {
    mainMenu();
    menu(0);
    waitForState(11);
    // Key code 53, the 5 key, moves past the intro into the home opening.
    press(53);
    waitForState(15);
    assertEquals(-1, GameCanvas.stage);
    assertEquals("终于到城里了！", line());
    leave();
    waitForState(14);
    // The home opening moves gameFlow from 1 to 2 and leaves the day at 1.
    assertEquals(2, GameCanvas.gameFlow);
    assertEquals(1, GameCanvas.day);
  }

  @Test
  public void helpScrollsAndRightSoftGoesBackToTheScreenItCameFrom()
  {
    mainMenu();
    menu(2);
    waitForState(4);
    press(down);
    press(down);
    // Each down scrolls the help text by 20 and each up undoes one.
    assertEquals(-40, screen.textScrollY);
    press(up);
    assertEquals(-20, screen.textScrollY);
    press(rightSoft);
    waitForState(1);
    // Leaving help resets the scroll to 0.
    assertEquals(0, screen.textScrollY);
    menu(3);
    waitForState(5);
    press(rightSoft);
    waitForState(1);

    newGame();
    press(leftSoft);
    waitForState(12);
    // Opened from the pause menu, help and contact return to state 12, not the main menu.
    menu(2);
    waitForState(4);
    press(rightSoft);
    waitForState(12);
    menu(3);
    waitForState(5);
    press(rightSoft);
    waitForState(12);
  }

  @Test
  public void pauseMenuShowsTheStatusRestartsAndGoesBackToTheMap()
  {
    newGame();
    press(leftSoft);
    waitForState(12);
    press(rightSoft);
    waitForState(14);

    press(leftSoft);
    waitForState(12);
    menu(4);
    waitForState(13);
    press(rightSoft);
    waitForState(12);

    GameCanvas.money = 999;
    menu(0);
    waitForState(11);
    // Restarting from the pause menu resets money to 200 and gameFlow to 1, then shows the intro.
    assertEquals(200, GameCanvas.money);
    assertEquals(1, GameCanvas.gameFlow);
  }
}
