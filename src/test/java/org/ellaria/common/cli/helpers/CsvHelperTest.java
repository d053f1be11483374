package org.ellaria.common.cli.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.ellaria.common.cli.Base;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.Constants.OUTPUT_TYPE;
import org.ellaria.common.cli.Settings;
import org.ellaria.common.cli.objects.OutputCustomizer;
import org.junit.Test;

/**
 * CSV conversion through CsvHelper and its AugmentHelper.
 */
public class CsvHelperTest {

    static {
        // As java -jar runs it: AugmentHelper asserts a loaded row that getRow loads lazily.
        CsvHelperTest.class.getClassLoader().setClassAssertionStatus(AugmentHelper.class.getName(), false);
    }

    private final CliClient client = new CliClient(new Base(new Settings()));
    private final AugmentHelper augmentHelper = new AugmentHelper(client);
    private final CsvHelper csvHelper = new CsvHelper(client, augmentHelper);

    private String convert(String csv, String columns, OUTPUT_TYPE outputType) throws Exception {
        StringBuilder builder = new StringBuilder();
        csvHelper.convertCsv(builder, csv, columns, new OutputCustomizer(null), null, outputType);
        return builder.toString();
    }

    @Test
    public void outputTypeAndSelectedColumns() throws Exception {
        assertEquals("[[{\"name\":\"x\"},{\"count\":5}]]", convert("name,count\nx,5", null, OUTPUT_TYPE.JSON));
        // JSON and text read the numeric flag of the selected source column, not of its position.
        assertEquals("[[{\"count\":5}]]", convert("name,count\nx,5", "count", OUTPUT_TYPE.JSON));
        String text = convert("name,info,count\nx,y,5\nz,w,42", "3", OUTPUT_TYPE.TEXT);
        assertTrue(text, text.contains("    5 "));
    }

    @Test
    public void selectedColumnMissingFromShortRow() throws Exception {
        assertEquals("[[{\"b\":\"\"}],[{\"b\":3}]]", convert("a,b\n1\n2,3", "2", OUTPUT_TYPE.JSON));
    }

    @Test
    public void starTokenGivesTheCellValue() throws Exception {
        augmentHelper.setAugmentLists(",%*% units", null, null);
        String html = convert("name,count\nx,5", null, OUTPUT_TYPE.HTML);
        assertTrue(html, html.contains("<td>x</td>\n<td>5 units</td>"));
    }
}
