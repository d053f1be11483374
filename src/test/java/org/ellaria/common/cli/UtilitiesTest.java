package org.ellaria.common.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.ellaria.common.cli.CliClient.ClientException;
import org.junit.Test;

/**
 * Faults in the shared utilities: files, XML text, CSV rows and dates.
 */
public class UtilitiesTest {

    @Test
    public void copyToFileKeepsCharactersAcrossChunks() throws Exception {
        String text = "a" + "\u00e9".repeat(3000);
        File file = File.createTempFile("copy", ".txt");
        CliUtils.copyToFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), file, null, "UTF-8", null);
        assertEquals(text, Files.readString(file.toPath()));
    }

    @Test
    public void removeInvalidXmlCharsKeepsSupplementaryCharacters() {
        assertEquals("a\ud83d\ude00b", CliUtils.removeInvalidXmlChars("a\ud83d\ude00\u0001b"));
    }

    @Test
    public void filterRowsKeepsTheHeader() throws Exception {
        List<List<String>> rows = List.of(List.of("a", "b"), List.of("1", "x"), List.of("2", "y"));
        assertEquals(List.of(rows.get(0), rows.get(1)), CsvUtilities.filterRows(rows, false, "1,2", "1|x", false, true, false));
    }

    @Test
    public void getStringAsJsonDateRejectsAnUnparsableDate() {
        DateFormatHelper helper = new DateFormatHelper("yyyy-MM-dd", null);
        assertThrows(ClientException.class, () -> helper.getStringAsJsonDate("not a date", new SimpleDateFormat("dd.MM.yyyy")));
    }
}
