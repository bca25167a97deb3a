/*
 * Checks that DataTables.loadAll reads the role data tables from resources written onto the test
 * classpath, and that map rows are looked up by id. Each table is a short row count and a short
 * column count, then the cells in row order, as shorts or as modified-UTF strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;

public class DataTablesTest {
  /** The tables written below would shadow the shipped ones for every later test class of the build. */
  @AfterClass
  public static void removeTheTables() {
    // Device.resource writes the tables into the roledata folder under the test classes, so every
    // file there is deleted once this class ends.
    for (java.io.File f : new java.io.File(System.getProperty("test.classes"), "roledata").listFiles()) f.delete();
  }

  static byte[] shorts(int rows, int cols, int... cells) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(rows);
    out.writeShort(cols);
    for (int c : cells) out.writeShort(c);
    return bytes.toByteArray();
  }

  static byte[] strings(int rows, int cols, String... cells) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(rows);
    out.writeShort(cols);
    for (String c : cells) out.writeUTF(c);
    return bytes.toByteArray();
  }

  @Test
  public void loadAllReadsTheTablesAndMapRowsAreFoundById() throws Exception {
    // Two rows carry the id 7, and the assertion below expects the later one, 侠客岛, so a duplicate
    // id resolves to the last matching row.
    Device.resource("/roledata/mapIms.dat", strings(3, 2, "7", "旧", "8", "石洞", "7", "侠客岛"));
    for (String t : new String[] {"skillString", "zhuxianString", "aoyiString", "daojuString", "zhuangbeiString"})
      Device.resource("/roledata/" + t + ".dat", strings(1, 2, "名", "说明"));
    for (String t : new String[] {"jingmai", "skillData", "aoyiData", "daojuData", "enemyPro", "teamPro",
        "zhuangbeiDate", "diaobao"})
      Device.resource("/roledata/" + t + ".dat", shorts(1, 3, 1, 2, 3));
    // Two rows of three cells; rolePro is expected to hold only the first row, 10, -20, 30, with
    // the negative cell kept as a signed short.
    Device.resource("/roledata/rolePro.dat", shorts(2, 3, 10, -20, 30, 4, 5, 6));

    DataTables.loadAll();

    assertArrayEquals(new String[] {"7", "侠客岛"}, DataTables.findMapRow(7));
    assertEquals("石洞", DataTables.findMapRow(8)[1]);
    assertArrayEquals(new short[] {10, -20, 30}, DataTables.rolePro);
  }
}
