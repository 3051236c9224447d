/*
 * Walks the city map with the arrows and checks position, facing, scrolling and a blocked cell. It
 * also checks a round trip through the pause menu and stepping onto home's door to open its talk.
 * step holds a key only until one move shows or two ticks pass.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 5: walking the city map.
public class MapTest extends PhoneTest
{
  /** Holds an arrow until the walker moves, or for two ticks of the game loop where it can't. */
  static void step(int key)
  {
    int x = screen.playerX - screen.scrollX;
    int y = screen.playerY - screen.scrollY;
    // If two more ticks pass with no change in position, the step counts as blocked.
    int ticks = screen.loadTicks;
    screen.keyPressed(key);
    waitFor("a step", () -> GameCanvas.state != 14 || screen.loadTicks > ticks + 2
            || x != screen.playerX - screen.scrollX || y != screen.playerY - screen.scrollY);
    screen.keyReleased(key);
    int after = screen.loadTicks;
    waitFor("the tick to end", () -> GameCanvas.state != 14 || screen.loadTicks > after);
  }

  @Test
  public void arrowsStepAndScrollBlockedCellsStopAndADoorOpensItsTalk()
  {
    newGame();
    // The walker starts at row 6, column 3, below home's 'a' door.
    assertEquals(6, row());
    assertEquals(3, column());

    // Column 2 is '#', so only the facing changes, to 3 (left).
    step(left);
    assertEquals(3, screen.facing);
    assertEquals(48, screen.playerX);

    step(down);
    assertEquals(61, screen.playerY);
    // Going down scrolls the map instead of moving the walker on screen: playerY stays 61 while
    // scrollY reaches -52, giving row (61 + 52 - 14) / 14 = 7.
    step(down);
    assertEquals(61, screen.playerY);
    assertEquals(-52, screen.scrollY);
    assertEquals(7, row());
    step(up);
    step(up);
    assertEquals(6, row());

    step(right);
    step(right);
    assertEquals(62, screen.playerX);
    assertEquals(5, screen.scrollX);
    // Once the walker reaches x 62 the map scrolls instead: scrollX goes from 5 to -2, giving
    // column (62 + 2) / 14 = 4.
    step(right);
    assertEquals(62, screen.playerX);
    assertEquals(-2, screen.scrollX);
    assertEquals(4, column());

    // Row 5, column 4 is '#', so up only turns the walker to face 0.
    step(up);
    assertEquals(0, screen.facing);
    assertEquals(6, row());


    press(leftSoft);
    waitForState(12);
    press(rightSoft);
    waitForState(14);

    step(left);
    step(left);
    step(left);
    assertEquals(3, column());
    // Back at column 3, up meets the 'a' door, event -1, and opens home's talk.
    step(up);
    waitForState(15);
    assertEquals(-1, GameCanvas.stage);
    assertEquals("阿伟的家", screen.locationData.getLocationName(GameCanvas.stage));
  }
}
