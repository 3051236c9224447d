/*
 * Checks the end of a day as the phone runs it. Three visits turn to a new day, which saves
 * progress and places the peddler, and fainting at zero health skips two days.
 */
package ValviFen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Job 16: the day.
public class DayTest extends PhoneTest
{
  @Test
  public void threeVisitsEndTheDayWhichSavesAndPlacesThePeddler() throws Exception
  {
    newGame();
    // The home opening was the first visit.
    assertEquals(1, GameCanvas.visitCount);
    enter(-7);
    choose(0);
    leave();
    waitForState(14);
    assertEquals(1, GameCanvas.day);
    enter(-7);
    choose(0);
    leave();
    waitForState(14);
    // The home opening and two park visits make three, so day 1 ends: the day becomes 2 and the
    // visit count starts again at 0.
    assertEquals(2, GameCanvas.day);
    assertEquals(0, GameCanvas.visitCount);
    // pickedCell is row times 100 plus column, so row 6, column 3 is 603. The cell it names must
    // now hold the peddler's event, -10.
    assertEquals(-10, screen.mapEvents[GameCanvas.pickedCell / 100][GameCanvas.pickedCell % 100]);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("ZW_2", false).getRecord(1)));
    // Two flags, eight stats, five unlock flags and animStep come before the day.
    saved.skipBytes(2 + 8 * 4 + 5 + 4);
    // After 2 + 32 + 5 + 4 = 43 bytes, the int read back is the new day, 2.
    assertEquals(2, saved.readInt());
  }

  @Test
  public void healthAtZeroFaintsAndCostsTwoDays()
  {
    newGame();
    GameCanvas.health = 10;
    // Agency work (option 0) with 10 health leaves 0, as the next line checks.
    enter(-4);
    choose(0);
    assertEquals(0, GameCanvas.health);
    leave();
    waitForState(14);
    // Fainting ends day 1 and skips day 2, so the game lands on day 3 with health back at 100.
    assertEquals(3, GameCanvas.day);
    assertEquals(100, GameCanvas.health);
  }
}
