package ValviFen;

// 城市地图：33 × 22 格
public class MapData
{
  /**
   * One string per map row. '#' is a blocked cell (a building, or the border that keeps the walker
   * on the map), '.' is open ground, and 'a' to 'l' is the door of place -1 to -12. Every open cell
   * can be reached on foot, since the daily peddler (-10) may be put on any of them. The walker
   * starts each normal morning at row 6, column 3, beside home; at row 14, column 3, beside the -2
   * shop; and at row 6, column 6, beside the -3 company.
   */
  static final String[] rows = {
      "#################################",
      "#################################",
      "#################################",
      "#################################",
      "#################################",
      "###a##c######d#############i#####",
      "###............................##",
      "###.######.######.######.#####.##",
      "###.######.######.######.#####.##",
      "###.###e##.######.######.#l###.##",
      "###............................##",
      "###.######.######.##f###.#####.##",
      "###.######.######.######.#####.##",
      "###.######.######.######.#####.##",
      "##b............................##",
      "###.######.##k###.######.#####.##",
      "###.######.######.######.#####.##",
      "###.######.######.######.##h##.##",
      "###............................##",
      "########g########################",
      "#################################",
      "#################################"};

  int[][] cells = new int[22][33];
  int[][] events = new int[22][33];
  // Facing (0 up, 1 right, 2 down, 3 left) by walk frame: the person sheet holds four frames per
  // facing, in that order.
  int[][] frames = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}};

  public MapData()
  {
    for (int i = 0; i < rows.length; i++)
    {
      for (int j = 0; j < rows[i].length(); j++)
      {
        char c = rows[i].charAt(j);
        if (c == '.')
        {
          events[i][j] = 0;
          cells[i][j] = 1; // City_1: ground
        }
        else if (c == '#')
        {
          events[i][j] = 1;
          cells[i][j] = 53; // City_2: buildings
        }
        else
        {
          // 'a' is -1, 'b' is -2, and so on.
          events[i][j] = 'a' - 1 - c;
          cells[i][j] = 105; // City_3: doors
        }
      }
    }
  }
}
