/*
 * Plays the story: buying the shop and then the company, 婷婷's daily takings, training, the crystal
 * ball, gifts and affection, scenes and a proposal that ends the game. Tests set GameCanvas
 * statics to skip the grind. Then they check the talk lines GameData builds and the stats
 * GameCanvas changes.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 11 and 12: the shop and the company, and the four girls.
public class StoryTest extends PhoneTest
{
  static int[][] items = GameCanvas.shopItemData;

  @Test
  public void theShopThenTheCompanyAreBoughtAtTheAgency()
  {
    newGame();
    GameCanvas.money = 3500;
    enter(-4);
    choose(1);
    // At gameFlow 2 the shop costs 3000, so 3500 buys it and gameFlow becomes 3.
    assertEquals(3, GameCanvas.gameFlow);
    leave();
    // The purchase ends the day: next morning opens the shop's talk with 500 left and the walker
    // at row 14, column 3, beside the -2 door.
    waitForState(15);
    assertEquals(-2, GameCanvas.stage);
    assertEquals(2, GameCanvas.day);
    assertEquals(500, GameCanvas.money);
    assertEquals(14, row());
    assertEquals(3, column());
    assertEquals("阿伟哥，小店是你买的？", line());
    choose(0);
    // Taking the day's takings adds 300, so 500 becomes 800 and gameFlow moves to 4.
    assertEquals(800, GameCanvas.money);
    leave();
    waitForState(14);
    assertEquals(4, GameCanvas.gameFlow);
    // A second take on the same day costs affection instead.
    enter(-2);
    choose(0);
    assertEquals("婷婷好感 -5", screen.messageText);
    assertEquals(800, GameCanvas.money);
    // Affection ends at 5 and money stays at 800.
    assertEquals(5, GameCanvas.affectionTingTing);
    leave();

    GameCanvas.money = 10500;
    enter(-4);
    choose(1);
    // At gameFlow 4 the company costs 10000, so 10500 leaves 500 and gameFlow becomes 5.
    assertEquals(5, GameCanvas.gameFlow);
    leave();
    waitForState(15);
    assertEquals(-3, GameCanvas.stage);
    assertEquals(500, GameCanvas.money);
    assertEquals(6, column());
    // 进修 adds randomA to literacy and randomB to strength, as its message says.
    GameCanvas.randomA = 2;
    GameCanvas.randomB = 3;
    choose(1);
    assertEquals("文学 ＋2  力量 ＋3", screen.messageText);
    // Literacy and strength, 10 each in a new game, become 12 and 13.
    assertEquals(12, GameCanvas.literacy);
    assertEquals(13, GameCanvas.strength);
    leave();
    waitForState(14);
    // Leaving the company's first day moves gameFlow to 6.
    assertEquals(6, GameCanvas.gameFlow);

    enter(-3);
    choose(0);
    assertEquals("没有水晶球！", screen.messageText);
    leave();
    items[17][1] = 1;
    enter(-3);
    choose(0);
    // With item 17 held, the crystal ball opens dialog mode 4 and does not spend it.
    assertEquals(4, GameCanvas.dialogMode);
    assertEquals(1, items[17][1]);
  }

  @Test
  public void payingTheAgencyWithTooLittleMoneySaysSo()
  {
    newGame();
    enter(-4);
    choose(1);
    assertTrue(screen.showMessage);
    assertEquals("钱不够！", screen.messageText);
    // A new game's 200 can't pay the 3000 shop, so gameFlow stays 2.
    assertEquals(2, GameCanvas.gameFlow);
  }

  @Test
  public void giftsAddAffectionTimesTheReplyKindAfterTheFirstMeeting()
  {
    newGame();
    items[13][1] = 1;
    enter(-11);
    // Her first-visit flag is still set, so the visit opens with her first scene.
    assertEquals("请问要借什么书？", line());
    choose(1);
    // Gift row 0 is 化妆盒 (shop row 4), which is not held.
    assertEquals("无此物品", pick(0));
    // 古书珍本 adds 5, and 静雯's reply kind for it is 3.
    assertEquals("好感增加了 15 点", pick(9));
    // 10 + 15 = 25.
    assertEquals(25, GameCanvas.affectionJingWen);
    assertEquals(0, items[13][1]);
    leave();
    waitForState(14);
    // Leaving clears her first-visit flag and specialEvent.
    assertEquals(0, screen.firstVisitFlags[1]);
    assertFalse(GameCanvas.specialEvent);
  }

  @Test
  public void theAffectionBonusComesOnlyDuringAVisitToThatGirl()
  {
    newGame();
    GameCanvas.affectionXiaoLan = 62;
    GameCanvas.affectionTingTing = 22;
    enter(-6);
    next();
    // 晓兰's 62 is unchanged in the 商店 (-6), where she is not met.
    assertEquals(62, GameCanvas.affectionXiaoLan);
    choose(1);
    leave();
    enter(-2);
    next();
    // Visiting 婷婷 at 22 adds 5, making 27.
    assertEquals(27, GameCanvas.affectionTingTing);
    assertEquals("好感＋5", screen.messageText);
  }

  @Test
  public void aMilestoneSceneComesWithTheBonusAndEndsWithTheVisit()
  {
    newGame();
    // With flag 2 cleared there is no first meeting, so affection 22 picks scene 1.
    screen.firstVisitFlags[2] = 0;
    GameCanvas.affectionQiQi = 22;
    enter(-12);
    assertTrue(GameCanvas.specialEvent);
    assertEquals("你的力气见长啊。", line());
    next();
    assertEquals(27, GameCanvas.affectionQiQi);
    choose(0);
    // 锻炼 with 琪琪 raises strength from 10 to 12.
    assertEquals(12, GameCanvas.strength);
    leave();
    waitForState(14);
    assertFalse(GameCanvas.specialEvent);
  }

  @Test
  public void aProposalAtAHundredAffectionEndsTheGameOnceTheStatsAreMet()
  {
    newGame();
    // gameFlow above 5 with affection 100 makes the choice 求婚 and picks scene 3.
    GameCanvas.gameFlow = 6;
    GameCanvas.affectionQiQi = 100;
    GameCanvas.strength = 50;
    screen.firstVisitFlags[2] = 0;
    enter(-12);
    assertEquals("今天你有点紧张啊。", line());
    choose(1);
    // Strength 50 falls short of her 100, so she gives her notYet line and gameFlow stays 6.
    assertEquals("你的力量还不够。", line());
    assertEquals(6, GameCanvas.gameFlow);
    assertEquals(0, GameCanvas.dialogMode);
    leave();

    GameCanvas.strength = 100;
    enter(-12);
    choose(1);
    // Strength 100 meets her need, and gameFlow becomes 10, which lies in 7 to 10, so she accepts.
    assertEquals(10, GameCanvas.gameFlow);
    assertEquals("我愿意嫁给你！", line());
    leave();
    waitFor("the ending", () -> GameCanvas.state == 17 && screen.animStep >= 8);
    // gameFlow 10 picks endings[3], 琪琪's ending.
    assertEquals("阿伟娶了琪琪。", screen.locationData.getEndingText()[0]);
  }
}
