/*
 * Resting saves at the day's end, and 读取进度 from the pause or main menu restores money, items and
 * day, undoing later changes.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 17: saving at the day's end, and 读取进度.
public class SaveLoadTest extends PhoneTest
{
  @Test
  public void theDaysEndSavesAndReadingProgressLoadsIt()
  {
    mainMenu();
    menu(1);
    // No save yet: the menu stays.
    assertEquals(1, GameCanvas.state);

    newGame();
    GameCanvas.money = 1234;
    GameCanvas.shopItemData[16][1] = 2;
    rest();

    // Changed after the save, so the load must overwrite each one.
    GameCanvas.money = 7;
    GameCanvas.shopItemData[16][1] = 0;
    GameCanvas.day = 5;
    press(leftSoft);
    waitForState(12);
    menu(1);
    waitForState(14);
    assertEquals(1234, GameCanvas.money);
    assertEquals(2, GameCanvas.shopItemData[16][1]);
    assertEquals(2, GameCanvas.day);

    mainMenu();
    // Going back to the main menu reset the game before this load.
    assertEquals(200, GameCanvas.money);
    menu(1);
    waitForState(14);
    assertEquals(1234, GameCanvas.money);
    assertEquals(2, GameCanvas.day);
  }
}
