/*
 * Records each distinct state until the logo shows and expects -2, -1, then 0. Key 5 on the logo
 * must then open the five-row main menu.
 */
package ValviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Job 1: the splash screens, then the main menu.
public class StartTest extends PhoneTest
{
  @Test
  public void splashScreensThenAnyKeyOnTheLogoOpensTheMainMenu()
  {
    List<Integer> seen = new ArrayList<Integer>();
    waitFor("the logo", () -> {
      // A state is added only when it differs from the last one seen, so repeats collapse.
      if (seen.isEmpty() || seen.get(seen.size() - 1) != GameCanvas.state)
      {
        seen.add(GameCanvas.state);
      }
      return GameCanvas.state == 0 && screen.logoImage != null;
    });
    // Starting from -2 ignores any state seen before it.
    assertEquals(Arrays.asList(-2, -1, 0), seen.subList(seen.indexOf(-2), seen.size()));
    press(53);
    waitForState(1);
    assertArrayEquals(new String[] {"开始游戏", "读取进度", "游戏说明", "客服信息", "退出游戏"}, screen.mainMenuItems);
  }
}
