/*
 * Drives home visits: using stocked items, resting, the rent on the seventh morning, and the
 * ending that unpaid rent brings. Each test sets GameCanvas statics directly, then walks in with
 * enter and checks messages, stats and the state number.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Jobs 7, 8 and 18: home, the rent, and the ending it can bring.
public class HomeTest extends PhoneTest
{
  /**
   * The game's own table: column 1 is how many of an item are held, as the uses below count it
   * down.
   */
  static int[][] items = GameCanvas.shopItemData;

  @Test
  public void itemsOfTheWholeInventoryAreUsedAtHome()
  {
    newGame();
    GameCanvas.health = 40;
    items[0][1] = 1;
    items[4][1] = 1;
    items[18][1] = 1;
    items[20][1] = 1;
    items[22][1] = 1;
    enter(-1);
    choose(0);
    // Item 0 adds 50 health, so 40 becomes 90 and its count drops to 0.
    assertEquals("体力增加了50 点", pick(0));
    assertEquals(90, GameCanvas.health);
    assertEquals(0, items[0][1]);
    assertEquals("无此物品", pick(1));
    // Row 4, the 化妆盒 gift, can't be used at home, and its count stays 1.
    assertEquals("无法使用", pick(4));
    assertEquals(1, items[4][1]);
    assertEquals("文学增加了10 点", pick(18));
    assertEquals(20, GameCanvas.literacy);
    assertEquals("力量增加了10 点", pick(20));
    assertEquals(20, GameCanvas.strength);
    // Row 22 is spent and adds one to each other item, so rows 1, 4 and 17 each gain one.
    assertEquals("其他所有物品+1", pick(22));
    assertEquals(0, items[22][1]);
    assertEquals(1, items[1][1]);
    assertEquals(2, items[4][1]);
    assertEquals(1, items[17][1]);
    leave();
    // Using items does not end the day: it is still day 1.
    waitForState(14);
    assertEquals(1, GameCanvas.day);
  }

  @Test
  public void restAddsFiftyHealthUpToAHundredAndEndsTheDay()
  {
    newGame();
    GameCanvas.health = 80;
    enter(-1);
    choose(1);
    // 80 + 50 is capped at 100.
    assertEquals(100, GameCanvas.health);
    leave();
    waitForState(14);
    // Resting ends the day at once, after only two visits.
    assertEquals(2, GameCanvas.day);
  }

  @Test
  public void theSeventhMorningOpensHomeWithTheRentAndPayingTakesIt()
  {
    newGame();
    // Day 6 plus a rest makes day 7, whose morning opens home for the rent (state 15, stage -1)
    // instead of the map.
    GameCanvas.day = 6;
    GameCanvas.money = 1000;
    enter(-1);
    choose(1);
    leave();
    waitForState(15);
    assertEquals(7, GameCanvas.day);
    assertEquals(-1, GameCanvas.stage);
    // gameFlow is 2, below 3, so the rent is 300.
    assertEquals("阿伟，该交房租了，300元。", line());
    choose(0);
    leave();
    waitForState(14);
    // 1000 - 300 = 700; paying clears rentFlag and leaves gameFlow at 2.
    assertEquals(700, GameCanvas.money);
    assertFalse(GameCanvas.rentFlag);
    assertEquals(2, GameCanvas.gameFlow);
  }

  @Test
  public void refusingTheRentEndsTheGameAndLeftSoftOpensTheMainMenu()
  {
    newGame();
    GameCanvas.day = 7;
    GameCanvas.rentFlag = true;
    enter(-1);
    choose(1);
    leave();
    waitFor("the ending", () -> GameCanvas.state == 17 && screen.animStep >= 8);
    // gameFlow 11 picks endings[11 - 7], the eviction text.
    assertEquals(11, GameCanvas.gameFlow);
    assertEquals("阿伟交不起房租，", screen.locationData.getEndingText()[0]);
    press(leftSoft);
    waitForState(1);
    assertEquals(1, GameCanvas.gameFlow);
    // From the ending, left soft resets the game to a new one: gameFlow 1 and money 200.
    assertEquals(200, GameCanvas.money);
  }

  @Test
  public void tooLittleMoneyForTheRentEndsTheGame()
  {
    newGame();
    GameCanvas.day = 7;
    GameCanvas.rentFlag = true;
    GameCanvas.money = 100;
    enter(-1);
    choose(0);
    // Option 0 with 100 of the 300 falls to the same eviction branch, and no money is taken.
    assertEquals("我交不起房租……", line());
    leave();
    waitFor("the ending", () -> GameCanvas.state == 17);
    assertEquals(11, GameCanvas.gameFlow);
    assertEquals(100, GameCanvas.money);
  }
}
