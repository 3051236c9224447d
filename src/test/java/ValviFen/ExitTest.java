/*
 * Checks that 退出游戏, the fifth main-menu row, stops the game loop's thread and leaves another
 * MIDlet current in the emulator.
 */
package ValviFen;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 4: 退出游戏 ends the MIDlet.
public class ExitTest extends PhoneTest
{
  @Test
  public void exitFromTheMainMenuEndsTheMidletAndItsLoop()
  {
    mainMenu();
    Thread loop = screen.thread;
    menu(4);
    waitFor("the game loop to end", () -> !loop.isAlive());
    assertNotSame(mainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
