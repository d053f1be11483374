package org.ellaria.common.cli.helpers;

import de.vandermeer.asciitable.AT_Row;
import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciitable.CWC_LongestLine;
import de.vandermeer.asciithemes.TA_Grid;
import de.vandermeer.skb.interfaces.transformers.textformat.TextAlignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.Constants;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.objects.OutputCustomizer;

/**
 * The helper class for csv actions.
 *
 */
public class CsvHelper extends Helper {

    /**
     * Shared with the converters below; each convertCsv call replaces its row list through
     * setRowList, so one instance serves one conversion at a time.
     */
    protected AugmentHelper augmentHelper;

    /**
     * Constructor.
     *
     * @param client
     */
    public CsvHelper(CliClient client) {
        this(client, new AugmentHelper(client));
    }

    /**
     * Constructor.
     *
     * @param client
     * @param augmentHelper
     */
    public CsvHelper(CliClient client, AugmentHelper augmentHelper) {
        super(client);
        this.augmentHelper = augmentHelper;
    }

    /**
     * Convert csv.
     *
     * @param sourceFile The file containing the csv.
     * @param columns The optional comma separated list of columns to include.
     * @param customizer The customizer that tailoring conversion.
     * @param scope The find-replace scope.
     * @param outputType The output type.
     * @throws ClientException if an exception occurs
     * @return The completion status message.
     */
    public String convertCsv(String sourceFile, String columns, OutputCustomizer customizer,
            Constants.FindReplaceScope scope, Constants.OUTPUT_TYPE outputType) throws CliClient.ClientException {
        // The content is trimmed before parsing, so leading or trailing blank lines do not become
        // empty rows.
        String csvData = FileUtilities.getFileAsString(sourceFile, client.getIn(), client.getString("encoding"))
                .trim();
        // do find-replace on whole file
        if (scope == Constants.FindReplaceScope.FILE) {
            // FILE scope runs find-replace on the raw text before parsing, so a replacement can
            // change delimiters or quotes; the cell scopes run later, per parsed cell, in
            // handleFindReplace.
            csvData = client.findReplace(csvData);
        }
        StringBuilder builder = new StringBuilder();
        convertCsv(builder, csvData, columns, customizer, scope, outputType);
        return client.standardFinishNew("Converted data", builder);
    }

    /**
     * Convert data.
     *
     * @param builder The string builder to use to write the data to.
     * @param csvData The source data.
     * @param columns The optional comma separated list of columns to include.
     * @param customizer The customizer that tailoring conversion.
     * @param scope The find-replace scope.
     * @param outputType The output type.
     * @throws ClientException if an exception occurs
     */
    public void convertCsv(StringBuilder builder, String csvData, String columns, OutputCustomizer customizer,
            Constants.FindReplaceScope scope, Constants.OUTPUT_TYPE outputType) throws CliClient.ClientException {
        List<List<String>> rowList = CsvUtilities.csvDataAsListOfRows(csvData);
        convertCsv(builder, rowList, columns, customizer, scope, outputType);
    }

    /**
     * Convert data.
     *
     * @param rows The rows to convert.
     * @param outputType The output type.
     * @throws ClientException if an exception occurs
     * @return The converted csv string.
     */
    public String convertCsv(List<List<String>> rows, Constants.OUTPUT_TYPE outputType)
            throws CliClient.ClientException {
        StringBuilder builder = new StringBuilder();
        // A null scope skips per-cell find-replace, and null columns keeps every column.
        convertCsv(builder, rows, null, new OutputCustomizer(null), null, outputType);
        return builder.toString();
    }

    /**
     * Convert csv.
     *
     * @param builder The string builder to use to write the data to.
     * @param rowList The source list of rows.
     * @param columns The optional comma separated list of columns to include.
     * @param customizer The customizer that tailoring conversion.
     * @param scope The find-replace scope.
     * @param outputType The output type.
     * @throws ClientException if an exception occurs
     */
    public void convertCsv(StringBuilder builder, List<List<String>> rowList, String columns,
            OutputCustomizer customizer, Constants.FindReplaceScope scope, Constants.OUTPUT_TYPE outputType)
            throws CliClient.ClientException {
        // Find-replace has to run before setRowList so the augment helper reads the replaced cell
        // values.
        handleFindReplace(rowList, scope);
        augmentHelper.setRowList(rowList);
        // Column names or indexes are resolved against rowList, so this must happen after the
        // header cells have been replaced.
        List<Integer> columnList = columns == null ? null : CsvUtilities.getColumnIndexList(columns, rowList, false,
                false);
        if (outputType != null
                && (outputType == Constants.OUTPUT_TYPE.TEXT || outputType == Constants.OUTPUT_TYPE.TABLE)) {
            convertCsvToTextTable(builder, augmentHelper, columnList, customizer,
                    outputType == Constants.OUTPUT_TYPE.TABLE);
        } else if (outputType == Constants.OUTPUT_TYPE.JSON) {
            convertCsvToJson(builder, augmentHelper, columnList, customizer);
        } else {
            convertCsv(builder, augmentHelper, columnList, customizer);
        }
    }

    /**
     * Convert to csv data.
     *
     * @param builder The string builder to use to write the data to.
     * @param augmentHelper The augmenting helper used to provide csv information.
     * @param columnList The column list to include; if null, include all columns.
     * @param customizer The customizer that tailoring conversion.
     * @throws ClientException if an exception occurs
     */
    public void convertCsv(StringBuilder builder, AugmentHelper augmentHelper, List<Integer> columnList,
            OutputCustomizer customizer) throws CliClient.ClientException {
        // Token-based output where each table, body, row and column delimiter comes from the
        // customizer. Header rows use the "Header" token names until the last heading row, and
        // then the rest use the data row names.
        boolean ignoreColumnSelection = columnList == null;
        Map<Integer, Boolean> columnNumericMap = augmentHelper.getColumnNumericMap(columnList);
        // When autoAddEol is set, a newline goes after every structural token except the
        // start-column tokens, so cell text stays on the same line as its opening token.
        String startTable = customizer.get("startTable") + (customizer.autoAddEol() ? '\n' : "");
        String endTable = customizer.get("endTable") + (customizer.autoAddEol() ? '\n' : "");
        String startBody = customizer.get("startHeaderBody") + (customizer.autoAddEol() ? '\n' : "");
        String endBody = customizer.get("endHeaderBody") + (customizer.autoAddEol() ? '\n' : "");
        String startRow = customizer.get("startHeaderRow") + (customizer.autoAddEol() ? '\n' : "");
        String endRow = customizer.get("endHeaderRow") + (customizer.autoAddEol() ? '\n' : "");
        String startColumn = customizer.get("startHeaderColumn");
        // Header cells are never right-aligned, so both start tokens stay the same until the
        // switch to data rows.
        String startColumnAlignRight = startColumn;
        String endColumn = customizer.get("endHeaderColumn") + (customizer.autoAddEol() ? '\n' : "");
        builder.append(startTable);
        // With no rows, only startTable and endTable are written; no body tokens appear.
        if (augmentHelper.getRowList().size() > 0) {
            int maxNumberOfColumns = augmentHelper.getMaxNumberOfColumns();
            builder.append(startBody);
            while (augmentHelper.nextRow()) {
                builder.append(startRow);
                if (ignoreColumnSelection) {
                    // Each row is padded to the widest row's column count so every output row has
                    // the same number of cells.
                    for (int columnIndex = 0; columnIndex < maxNumberOfColumns; columnIndex++) {
                        // handle missing columns
                        if (columnIndex < augmentHelper.getRowSize()) {
                            // The numeric map must have an entry for every index below
                            // maxNumberOfColumns; a missing entry would make this unboxing throw a
                            // NullPointerException.
                            builder.append(columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn)
                                    .append(augmentHelper.getColumn(columnIndex)).append(endColumn);
                        } else {
                            builder.append(columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn)
                                    .append("").append(endColumn);
                        }
                    }
                } else {
                    for (Integer columnIndex : columnList) {
                        builder.append(columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn)
                                .append(augmentHelper.getColumn(columnIndex)).append(endColumn);
                    }
                }
                builder.append(endRow);
                // switch to data row tokens
                if (augmentHelper.isLastHeadingRow()) {
                    builder.append(endBody);
                    startBody = customizer.get("startBody") + (customizer.autoAddEol() ? '\n' : "");
                    endBody = customizer.get("endBody") + (customizer.autoAddEol() ? '\n' : "");
                    startRow = customizer.get("startRow") + (customizer.autoAddEol() ? '\n' : "");
                    endRow = customizer.get("endRow") + (customizer.autoAddEol() ? '\n' : "");
                    startColumn = customizer.get("startColumn");
                    startColumnAlignRight = customizer.get("startColumnAlignRight");
                    endColumn = customizer.get("endColumn") + (customizer.autoAddEol() ? '\n' : "");
                    builder.append(startBody);
                }

            }
            // This closes whichever body is open: the data body once a switch happened, otherwise
            // the header body.
            builder.append(endBody);
        }
        builder.append(endTable);
    }

    /**
     * Convert to text table.
     *
     * @param builder The string builder to use to write the data to.
     * @param augmentHelper The augmenting helper used to provide csv information.
     * @param columnList The column list to include; if null, include all columns.
     * @param customizer The customizer that tailoring conversion.
     * @param doTable True to convert to text table; false is convert to text.
     * @throws ClientException if an exception occurs
     */
    public void convertCsvToTextTable(StringBuilder builder, AugmentHelper augmentHelper, List<Integer> columnList,
            OutputCustomizer customizer, boolean doTable) throws CliClient.ClientException {
        // Empty input writes nothing at all, not even an empty table.
        if (augmentHelper.getRowList().size() > 0) {
            boolean ignoreColumnSelection = columnList == null;
            Map<Integer, Boolean> columnNumericMap = augmentHelper.getColumnNumericMap(columnList);
            AsciiTable table = new AsciiTable();
            if (!doTable) {
                // TEXT mode keeps the grid layout but maps every border character to a space, so
                // columns stay aligned with no visible lines.
                TA_Grid grid = TA_Grid.create("grid using UTF-8 light border characters");
                grid.addCharacterMap(256, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ');
                table.getContext().setGrid(grid);
            }
            if (doTable) {
                // In TABLE mode a rule goes before the first row and after every row, which draws
                // a border around each row.
                table.addRule();
            }
            int maxNumberOfColumns = augmentHelper.getMaxNumberOfColumns();
            boolean isHeading = true;

            while (augmentHelper.nextRow()) {
                Collection<String> columns = new ArrayList<>();
                if (ignoreColumnSelection) {
                    for (int columnIndex = 0; columnIndex < maxNumberOfColumns; columnIndex++) {
                        // handle missing columns
                        if (columnIndex < augmentHelper.getRowSize()) {
                            columns.add(augmentHelper.getColumn(columnIndex));
                        } else {
                            columns.add("");
                        }
                    }
                } else {
                    for (Integer columnIndex : columnList) {
                        columns.add(augmentHelper.getColumn(columnIndex));
                    }
                }
                AT_Row row = table.addRow(columns);
                // Every row starts left-aligned; only data cells in numeric columns are switched
                // to right-aligned further down.
                row.setTextAlignment(TextAlignment.LEFT);
                if (doTable) {
                    row.setPaddingLeft(1);
                }
                row.setPaddingRight(1);
                if (doTable) {
                    table.addRule();
                }

                // handle right justifying of numeric columns
                if (!isHeading) {
                    if (ignoreColumnSelection) {
                        for (int columnIndex = 0; columnIndex < maxNumberOfColumns; columnIndex++) {
                            if (columnNumericMap.get(columnIndex)) {
                                row.getCells().get(columnIndex).getContext().setTextAlignment(TextAlignment.RIGHT);
                            }
                        }
                    } else {
                        // The numeric map is keyed by source column number, the row's cells by
                        // position in the selection.
                        for (int position = 0; position < columnList.size(); position++) {
                            if (columnNumericMap.get(columnList.get(position))) {
                                row.getCells().get(position).getContext().setTextAlignment(TextAlignment.RIGHT);
                            }
                        }
                    }
                }
                // Heading status is cleared after alignment is handled, so the last heading row
                // itself stays left-aligned.
                if (augmentHelper.isLastHeadingRow()) {
                    isHeading = false;
                }
            }
            // Each column's width is set by its longest line, so no text wraps.
            CWC_LongestLine cwc = new CWC_LongestLine();
            table.getRenderer().setCWC(cwc);
            builder.append(table.render());
        }
    }

    /**
     * Convert to json.
     *
     * @param builder The string builder to use to write the data to.
     * @param augmentHelper The augmenting helper used to provide csv information.
     * @param columnList The column list to include; if null, include all columns.
     * @param customizer The customizer that tailoring conversion.
     * @throws ClientException if an exception occurs
     */
    public void convertCsvToJson(StringBuilder builder, AugmentHelper augmentHelper, List<Integer> columnList,
            OutputCustomizer customizer) throws CliClient.ClientException {
        // Each data row becomes an array of single-key objects {heading: value}, in heading order.
        // Heading rows produce no output.
        if (augmentHelper.getRowList().size() > 0) {
            boolean ignoreColumnSelection = columnList == null;
            Map<Integer, Boolean> columnNumericMap = augmentHelper.getColumnNumericMap(columnList);
            JSONArray json = new JSONArray();
            List<String> headingColumns = null;

            int maxNumberOfColumns = augmentHelper.getMaxNumberOfColumns();
            boolean isHeading = true;

            while (augmentHelper.nextRow()) {
                List<String> columns = new ArrayList<>();
                if (ignoreColumnSelection) {
                    for (int columnIndex = 0; columnIndex < maxNumberOfColumns; columnIndex++) {
                        // handle missing columns
                        if (columnIndex < augmentHelper.getRowSize()) {
                            columns.add(augmentHelper.getColumn(columnIndex));
                        } else {
                            columns.add("");
                        }
                    }
                } else {
                    for (Integer columnIndex : columnList) {
                        columns.add(augmentHelper.getColumn(columnIndex));
                    }
                }
                if (isHeading) {
                    if (headingColumns == null) {
                        // Only the first heading row supplies the keys; any later heading rows are
                        // ignored.
                        headingColumns = columns;
                    }
                } else {
                    JSONArray row = new JSONArray();
                    // The number of keys sets how many cells are read from each row;
                    // columns.get(i) assumes each data row has at least as many cells as there are
                    // headings.
                    for (int i = 0; i < headingColumns.size(); i++) {
                        JSONObject entry = new JSONObject();
                        Object value;
                        // The numeric map is keyed by source column number; with a column
                        // selection, position i holds column columnList.get(i).
                        if (columnNumericMap.get(ignoreColumnSelection ? i : columnList.get(i))) {
                            try {
                                // handle empty string
                                value = "".equals(columns.get(i)) ? "" : Long.valueOf(columns.get(i));
                            } catch (NumberFormatException exception) {
                                try {
                                    value = Float.parseFloat(columns.get(i));
                                } catch (NumberFormatException e) {
                                    value = columns.get(i);
                                }
                            }
                        } else {
                            value = columns.get(i);
                        }
                        entry.put(headingColumns.get(i), value);
                        row.add(entry);
                    }
                    json.add(row);
                }
                // complete the heading row
                if (augmentHelper.isLastHeadingRow()) {
                    isHeading = false;
                }
            }
            builder.append(json.toString());
        }
    }

    /**
     * Copy csv.
     *
     * @param sourceFile The file containing the csv.
     * @param file The copy of the csv.
     * @param columns The optional comma separated list of columns to include.
     * @param append Append to existing file.
     * @param scope The find-replace scope.
     * @throws ClientException if an exception occurs
     * @return The completion status message.
     */
    public String copyCsv(String sourceFile, String file, String columns, boolean append,
            Constants.FindReplaceScope scope) throws CliClient.ClientException {
        String data = FileUtilities.getFileAsString(sourceFile, client.getIn(), client.getString("encoding"));
        // do find-replace on whole file
        if (scope == Constants.FindReplaceScope.FILE) {
            data = client.findReplace(data);
        }
        // The parse uses explicit comma, newline and double-quote settings, so the copy's layout
        // does not depend on the parser defaults.
        List<List<String>> rowList = CsvUtilities.csvDataAsListOfRows(data, ',', '\n', '"', false);
        handleFindReplace(rowList, scope);
        augmentHelper.setRowList(rowList);
        // control generation of quotes
        augmentHelper.setDoubleQuoteAugmentedValue();
        // When appending, the header is not written, so it is left out of the reported count; for
        // example, 11 rows appended gives "10 rows".
        int rowCount = rowList.size() - (append ? 1 : 0);
        List<Integer> columnList = columns == null ? null : CsvUtilities.getColumnIndexList(columns, rowList, false,
                true);
        StringBuilder builder = new StringBuilder();
        copyCsvData(builder, augmentHelper, columnList, append);
        return client.standardFinish(rowCount + " rows", true, builder.toString(),
                client.getJsapResult().getString("encoding"), append, null);
    }

    /**
     * Copy csv data.
     *
     * @param builder The string builder to use to write the data to.
     * @param augmentHelper The augmenting helper used to provide csv information.
     * @param columnList The column list to include; if null, include all columns.
     * @param append Append to existing file.
     * @throws ClientException if an exception occurs
     */
    protected void copyCsvData(StringBuilder builder, AugmentHelper augmentHelper, List<Integer> columnList,
            boolean append) throws CliClient.ClientException {
        boolean ignoreColumnSelection = columnList == null;
        while (augmentHelper.nextRow()) {
            // skip the header row if appending to a file
            if (!append || augmentHelper.onDataRow()) {
                boolean firstColumn = true;
                if (ignoreColumnSelection) {
                    // Unlike convert, rows are not padded here, so short rows keep their original
                    // length.
                    for (int columnIndex = 0; columnIndex < augmentHelper.getRowSize(); columnIndex++) {
                        if (!firstColumn) {
                            builder.append(',');
                        } else {
                            firstColumn = false;
                        }
                        builder.append(augmentHelper.getColumn(columnIndex));
                    }
                } else {
                    for (Integer columnIndex : columnList) {
                        if (!firstColumn) {
                            builder.append(',');
                        } else {
                            firstColumn = false;
                        }
                        builder.append(augmentHelper.getColumn(columnIndex));
                    }
                }
                builder.append('\n');
            }
        }
    }

    /**
     * Do find-replace.
     *
     * @param rowList The source list of rows.
     * @param scope The find-replace scope.
     * @throws ClientException if an exception occurs
     */
    protected void handleFindReplace(List<List<String>> rowList, Constants.FindReplaceScope scope)
            throws CliClient.ClientException {
        // Only the cell scopes act here; FILE scope has already been applied to the raw text. Row
        // 0 is treated as the header, and every row after it counts as data.
        if (scope == Constants.FindReplaceScope.HEADER_CELL || scope == Constants.FindReplaceScope.DATA_CELL) {
            boolean doHeader = scope == Constants.FindReplaceScope.HEADER_CELL;
            boolean doData = scope == Constants.FindReplaceScope.DATA_CELL;
            for (int i = 0; i < rowList.size(); i++) {
                List<String> row = rowList.get(i);
                if (doHeader && i == 0 || doData && i > 0) {
                    for (int j = 0; j < row.size(); j++) {
                        row.set(j, client.findReplace(row.get(j)));
                    }
                }
            }
        }
    }
}
