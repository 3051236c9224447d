/*
 * Drives the game canvas through five town stages by entering a stage number, choosing rows and
 * pressing keys, then checks money, health, item counts, dialog mode and message text. Where the
 * outcome depends on chance, the assertions read randomA, randomB or the dice first, so they hold
 * for any roll. items holds the same array reference as the shop table, so counts the game writes
 * show up here and counts written here reach the game.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Jobs 9, 10, 13, 14 and 15: buying, work, the fortune teller, the park and the casino.
public class TownTest extends PhoneTest
{
  static int[][] items = GameCanvas.shopItemData;

  /**
   * Scans each cell of the screen's event grid and stops at the first match; an empty grid yields
   * false.
   */
  static boolean onMap(int event)
  {
    for (int[] row : screen.mapEvents)
    {
      for (int cell : row)
      {
        if (cell == event) return true;
      }
    }
    return false;
  }

  @Test
  public void thePeddlerTheShopAndTheRestaurantSell()
  {
    newGame();
    rest();
    GameCanvas.money = 1000;
    enter(-10);
    choose(0);
    assertEquals("数量+1", pick(0));
    // 1000 down to 700 means the first item at -10 costs 300.
    assertEquals(700, GameCanvas.money);
    assertEquals(1, items[2][1]);
    assertEquals(0, GameCanvas.dialogMode);
    leave();
    waitForState(14);
    // The test expects the -10 event to be gone from the map after the purchase.
    assertFalse(onMap(-10));

    GameCanvas.money = 400;
    enter(-6);
    choose(0);
    assertEquals("钱不够", pick(0));
    assertEquals(400, GameCanvas.money);
    // Money is raised between the two attempts, so the second pick of row 0 succeeds; 1100 down to
    // 100 means the two items cost 1000 together.
    GameCanvas.money = 1100;
    assertEquals("数量+1", pick(0));
    assertEquals("数量+1", pick(1));
    assertEquals(100, GameCanvas.money);
    assertEquals(1, items[9][1]);
    assertEquals(1, items[10][1]);
    leave();

    rest();
    GameCanvas.money = 300;
    enter(-5);
    choose(0);
    assertEquals("数量 +1", pick(0));
    assertEquals("钱不够", pick(1));
    // 300 down to 100 means row 0 costs 200, and row 1 costs more than the 100 that is left.
    assertEquals(100, GameCanvas.money);
    assertEquals(1, items[0][1]);
  }

  @Test
  public void workPaysAHundredOrTwoForTenHealth()
  {
    newGame();
    // Work is the upper choice at -4 and the lower at -6.
    for (int stage = -4; stage >= -6; stage -= 2)
    {
      int money = GameCanvas.money;
      int health = GameCanvas.health;
      enter(stage);
      choose((stage == -4) ? 0 : 1);
      // A randomA of 0 pays 200; any other value pays 100.
      assertEquals((GameCanvas.randomA == 0) ? 200 : 100, GameCanvas.money - money);
      assertEquals(health - 10, GameCanvas.health);
      leave();
    }
  }

  @Test
  public void theFortuneTellerShowsAffectionForAHundred()
  {
    newGame();
    GameCanvas.money = 150;
    enter(-8);
    choose(0);
    assertEquals(4, GameCanvas.dialogMode);
    assertEquals(50, GameCanvas.money);
    press(select);
    assertEquals(0, GameCanvas.dialogMode);
    leave();

    enter(-8);
    choose(0);
    assertEquals("钱不够！", screen.messageText);
    assertEquals(screen.resources.names.length - 1, GameCanvas.talkIndex);
    assertEquals(50, GameCanvas.money);
  }

  @Test
  public void theParkWalkAndTreasureHuntFollowRandomB()
  {
    newGame();
    int[] walk = {20, -20, 0, 0};
    int[] found = {500, 1000, 3000, 0};
    enter(-7);
    int money = GameCanvas.money;
    int health = GameCanvas.health;
    choose(0);
    int b = GameCanvas.randomB;
    // Index b picks the change: 0 gives 20 health, 1 takes 20; 2 adds 100 money and 3 takes 100.
    assertEquals(walk[b], GameCanvas.health - health);
    assertEquals((b == 2) ? 100 : ((b == 3) ? -100 : 0), GameCanvas.money - money);
    leave();

    enter(-7);
    choose(1);
    assertEquals("没买藏宝图，只有去散步了。", screen.messageText);
    assertEquals(1, GameCanvas.dialogMode);

    // The map count is set while the refusal dialog is still open, so the next select digs and
    // uses the map up.
    items[16][1] = 1;
    money = GameCanvas.money;
    press(select);
    assertEquals(found[GameCanvas.randomB], GameCanvas.money - money);
    assertEquals(0, items[16][1]);
    assertEquals(new String[] {"挖到了500元！", "挖到了1000元！", "挖到了3000元！", "什么也没挖到。"}[GameCanvas.randomB], line());
  }

  @Test
  public void theCasinoTakesTheStakeAndPaysTwiceItForTheRightGuess()
  {
    newGame();
    GameCanvas.money = 5000;
    enter(-9);
    choose(0);
    waitFor("the stake list", () -> GameCanvas.dialogMode == 1 && GameCanvas.diceStage == 1);
    assertEquals("下多少？", line());
    // Up from row 0 lands on row 4, a stake above 5000, so the bet is refused and the choice
    // resets to 0.
    press(up);
    assertEquals(4, GameCanvas.stageChoice);
    press(select);
    assertEquals("钱不够！", screen.messageText);
    assertEquals(1, GameCanvas.diceStage);
    assertEquals(0, GameCanvas.stageChoice);
    waitFor("the message to close", () -> !screen.showMessage);
    press(down);
    press(select);
    assertEquals(4500, GameCanvas.money);
    assertEquals(2, GameCanvas.diceStage);
    choose(1);
    // A dice total above 9 counts as big; guess row 1 loses when big, otherwise returns twice the
    // 500 stake.
    boolean big = GameCanvas.diceOne + GameCanvas.diceTwo + GameCanvas.diceThree > 9;
    assertEquals(big ? 4500 : 5500, GameCanvas.money);
    next();
    assertEquals(big ? "你输了500元。" : "你赢了500元！", line());
    int visits = GameCanvas.visitCount;
    leave();
    waitForState(14);
    assertEquals(visits + 1, GameCanvas.visitCount);

    enter(-9);
    choose(1);
    assertEquals("不赌就请回吧。", line());
    leave();
    waitForState(14);
    // Declining the bet leaves the visit count where it was.
    assertEquals(visits + 1, GameCanvas.visitCount);
  }
}
