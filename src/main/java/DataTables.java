/*
 * Loads game data tables from classpath resources into static arrays and answers id lookups and
 * bag bookkeeping over them. loadAll must run before any find or get method, because those read
 * the static tables directly. Most lookups match an id against column 0 of a numeric table and
 * return the row at the same index of a parallel text table, so paired tables must keep their rows
 * aligned. The bag tables are fixed arrays of [id, count] rows. getBagTable picks one from the
 * digits of an id, and addItem, removeItem and itemCount all go through it; the first two are
 * instance methods reached through getInstance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataTables
{
  /**
   * Column 0 of each row holds a numeric id stored as text, which findMapRow parses.
   */
  private static String[][] mapTable;
  public static int coins = 0;
  public static int aoyi_ready_times = 0;
  private static DataTables instance = null;
  public static short[][] bonusTable;
  public static short[][] skillStats;
  private static String[][] skillTexts;
  public static String[][] storyTexts;
  public static short[][] ultimateStats;
  private static String[][] ultimateTexts;
  public static short[] rolePro;
  public static short[][] teamPro;
  public static short[][] enemyPro;
  private static String[][] strEquip;
  private static short[][] equipData;
  private static String[][] strItem;
  private static short[][] itemData;
  /**
   * Each bag row is [item id, count]. An id of 0 marks an empty slot, and used slots are kept at
   * the front by addItem and removeItem.
   */
  public static short[][] bagSlots;
  public static short[][] using_equip;
  public static short[][] skill_20_equip;
  public static short[][] skill_equip;
  public static short[][] backpack_20_equip;
  public static short[][] dropData;

  static
  {
    // These sizes fix each bag's capacity. When no slot is empty or already holds the id, addItem
    // places nothing.
    bagSlots = new short[20][2];
    using_equip = new short[28][2];
    skill_20_equip = new short[20][2];
    skill_equip = new short[20][2];
    backpack_20_equip = new short[20][2];
  }

  // table file: row count, column count, then the cells row by row
  private static short[][] loadShortTable(String path)
  {
    // Returns null if the header read fails. If a later read fails, it returns the partly filled
    // table, after printing the stack trace in both cases.
    short[][] table = null;
    try
    {
      InputStream in = new Object().getClass().getResourceAsStream(path);
      DataInputStream dataIn = new DataInputStream(in);
      short rows = dataIn.readShort();
      short cols = dataIn.readShort();
      table = new short[rows][cols];
      new StringBuffer().append("ExcleName===>").append(path).toString();
      new StringBuffer().append("row====>").append(rows).append("  col====>").append(cols).toString();
      for (int row = 0; row < rows; row++)
        for (int col = 0; col < cols; col++)
        {
          // Cells are big-endian shorts in row-major order. For a 2x3 table, the third short after
          // the header goes to [0][2] and the fourth goes to [1][0].
          table[row][col] = dataIn.readShort();
          new StringBuffer().append("**").append(table[row][col]).toString();
        }
      dataIn.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return table;
  }

  /**
   * Uses the same layout as loadShortTable, but each cell is a string in the DataInput.readUTF
   * form: a two-byte length followed by modified UTF-8 bytes.
   */
  private static String[][] loadStringTable(String path)
  {
    String[][] table = null;
    try
    {
      InputStream in = new Object().getClass().getResourceAsStream(path);
      DataInputStream dataIn = new DataInputStream(in);
      short rows = dataIn.readShort();
      short cols = dataIn.readShort();
      table = new String[rows][cols];
      new StringBuffer().append("ExcleName===>").append(path).toString();
      new StringBuffer().append("row====>").append(rows).append("  col====>").append(cols).toString();
      for (int row = 0; row < rows; row++)
        for (int col = 0; col < cols; col++)
        {
          table[row][col] = dataIn.readUTF();
          new StringBuffer().append("**").append(table[row][col]).toString();
        }
      dataIn.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return table;
  }

  /**
   * Scans every row without stopping, so if an id repeats, the last matching row wins. Returns
   * null when nothing matches. A column-0 cell that is not an integer throws
   * NumberFormatException.
   */
  public static String[] findMapRow(int id)
  {
    String[] result = null;
    for (int i = 0; i < mapTable.length; i++)
      if (Integer.parseInt(mapTable[i][0]) == id)
        result = mapTable[i];
    return result;
  }

  /**
   * Each call replaces every table. rolePro keeps only row 0 of its file.
   */
  public static void loadAll()
  {
    System.out.println("***********************");
    mapTable = loadStringTable("/roledata/mapIms.dat");
    bonusTable = loadShortTable("/roledata/jingmai.dat");
    skillStats = loadShortTable("/roledata/skillData.dat");
    skillTexts = loadStringTable("/roledata/skillString.dat");
    storyTexts = loadStringTable("/roledata/zhuxianString.dat");
    ultimateStats = loadShortTable("/roledata/aoyiData.dat");
    ultimateTexts = loadStringTable("/roledata/aoyiString.dat");
    itemData = loadShortTable("/roledata/daojuData.dat");
    strItem = loadStringTable("/roledata/daojuString.dat");
    enemyPro = loadShortTable("/roledata/enemyPro.dat");
    rolePro = loadShortTable("/roledata/rolePro.dat")[0];
    teamPro = loadShortTable("/roledata/teamPro.dat");
    equipData = loadShortTable("/roledata/zhuangbeiDate.dat");
    strEquip = loadStringTable("/roledata/zhuangbeiString.dat");
    dropData = loadShortTable("/roledata/diaobao.dat");
  }

  /**
   * Creates the single shared instance on first use; addItem and removeItem need an instance to be
   * called on.
   */
  public static DataTables getInstance()
  {
    if (instance == null)
      instance = new DataTables();
    return instance;
  }

  // clears every [id, count] bag table
  public static void clearBags()
  {
    for (int i = 0; i < bagSlots.length; i++)
    {
      bagSlots[i][0] = 0;
      bagSlots[i][1] = 0;
    }
    for (int i = 0; i < using_equip.length; i++)
    {
      using_equip[i][0] = 0;
      using_equip[i][1] = 0;
    }
    for (int i = 0; i < skill_20_equip.length; i++)
    {
      skill_20_equip[i][0] = 0;
      skill_20_equip[i][1] = 0;
    }
    for (int i = 0; i < skill_equip.length; i++)
    {
      skill_equip[i][0] = 0;
      skill_equip[i][1] = 0;
    }
    for (int i = 0; i < backpack_20_equip.length; i++)
    {
      backpack_20_equip[i][0] = 0;
      backpack_20_equip[i][1] = 0;
    }
  }

  /**
   * The id's thousands digit picks the table: 2xxx and 3xxx ids search equipData, and 4xxx ids
   * search itemData. The method returns the text row at the matching index. For example, 3015 /
   * 1000 = 3, so equipData is searched. Other ranges, or ids with no match, return null.
   */
  public static String[] findEquipNames(short id)
  {
    switch (id / 1000)
    {
    case 2:
    case 3:
      for (int i = 0; i < equipData.length; i++)
      {
        if (equipData[i][0] == id)
          return strEquip[i];
      }
      break;
    case 4:
      for (int i = 0; i < itemData.length; i++)
      {
        if (itemData[i][0] == id)
          return strItem[i];
      }
      break;
    default:
      break;
    }
    return null;
  }

  /**
   * Uses the same routing as findEquipNames but returns the numeric row itself, whose column 0 is
   * the id.
   */
  public static short[] getEquipStats(short id)
  {
    switch (id / 1000)
    {
    case 2:
    case 3:
      for (int i = 0; i < equipData.length; i++)
      {
        if (equipData[i][0] == id)
          return equipData[i];
      }
      break;
    case 4:
      for (int i = 0; i < itemData.length; i++)
      {
        if (itemData[i][0] == id)
          return itemData[i];
      }
      break;
    default:
      break;
    }
    return null;
  }

  /**
   * Example: 4312 / 1000 = 4 and 4312 / 100 = 43, so the id goes to backpack_20_equip. 2000–2099
   * go to skill_20_equip, other 2xxx ids to skill_equip, 3xxx to using_equip and other 4xxx to
   * bagSlots. Any other id returns null, and callers then throw NullPointerException on
   * table.length.
   */
  private static short[][] getBagTable(short id)
  {
    short[][] table = null;
    switch (id / 1000)
    {
    default:
      break;
    case 2:
      table = id / 100 == 20 ? skill_20_equip : skill_equip;
      break;
    case 3:
      table = using_equip;
      break;
    case 4:
      table = id / 100 == 43 ? backpack_20_equip : bagSlots;
    }
    return table;
  }

  /**
   * Walks the slots in order and stops at the first empty slot or the first slot holding the id.
   * This relies on used slots being packed at the front. A matching slot stacks amount and is
   * capped at 99, so 95 + 10 gives 99. A new slot takes amount uncapped.
   */
  public final void addItem(short id, short amount)
  {
    short[][] table = getBagTable(id);
    for (int i = 0; i < table.length; i++)
    {
      if (table[i][0] == 0)
      {
        table[i][0] = id;
        table[i][1] = amount;
        break;
      }
      if (table[i][0] != id)
        continue;
      table[i][1] = (short)(table[i][1] + amount);
      if (table[i][1] <= 99)
        break;
      table[i][1] = 99;
      break;
    }
  }

  /**
   * Subtracts amount only from the first slot holding the id. An id that is not present leaves the
   * table unchanged.
   */
  public final void removeItem(short id, short amount)
  {
    short[][] table = getBagTable(id);
    int emptied = -1;
    for (int k = 0; k < table.length; k++)
    {
      if (table[k][0] != id)
        continue;
      table[k][1] = (short)(table[k][1] - amount);
      if (table[k][1] <= 0)
      {
        emptied = k;
        break;
      }
      break;
    }
    // shift the following entries up over the emptied slot
    if (emptied != -1)
      for (int k = emptied; k < table.length; k++)
        if (k + 1 >= table.length)
        {
          table[k][0] = 0;
          table[k][1] = 0;
          break;
        }
        else
        {
          table[k][0] = table[(k + 1)][0];
          table[k][1] = table[(k + 1)][1];
        }
  }

  /**
   * Returns the count in the first slot holding the id, or 0 if the id is absent.
   */
  public static short itemCount(short id)
  {
    short[][] table = getBagTable(id);
    for (int j = 0; j < table.length; j++)
      if (table[j][0] == id)
        return table[j][1];
    return 0;
  }

  /**
   * Counts rows with a positive id. For a packed bag this is the number of used slots.
   */
  public static int countActive(short[][] table)
  {
    int count = 0;
    for (int j = 0; j < table.length; j++)
      if (table[j][0] > 0)
        count++;
    return count;
  }

  /**
   * Ids below 20 are looked up in skillStats and skillTexts; 20 and above in ultimateStats and
   * ultimateTexts. When nothing matches, it returns skillTexts row 0 rather than null.
   */
  public static String[] findSkillNames(short id)
  {
    if (id < 20)
    {
      for (int i = 0; i < skillStats.length; i++)
      {
        if (skillStats[i][0] != id)
          continue;
        return skillTexts[i];
      }
    }
    else
    {
      for (int i = 0; i < ultimateStats.length; i++)
      {
        if (ultimateStats[i][0] != id)
          continue;
        return ultimateTexts[i];
      }
    }
    return skillTexts[0];
  }

  /**
   * On a miss it falls back to skillStats row 0, so a caller cannot tell a miss from the first
   * skill row.
   */
  public static short[] getSkillData(short id)
  {
    if (id < 20)
    {
      for (int i = 0; i < skillStats.length; i++)
      {
        if (skillStats[i][0] != id)
          continue;
        return skillStats[i];
      }
    }
    else
    {
      for (int i = 0; i < ultimateStats.length; i++)
      {
        if (ultimateStats[i][0] != id)
          continue;
        return ultimateStats[i];
      }
    }
    return skillStats[0];
  }
}
