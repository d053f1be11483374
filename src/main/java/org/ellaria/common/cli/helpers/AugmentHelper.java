/*
 * Walks a table of string rows, whose first row holds headings, with one shared cursor, and
 * returns each cell either raw or rewritten by a per-column template. Templates come from
 * comma-separated lists given to setAugmentLists, one for data rows and one for the heading row.
 * Their %token% placeholders are filled with the cell itself, the data row number, another column
 * by heading name or 1-based number, or a literal character. Callers reset the cursor, then for
 * each row call nextRow, getRow and getColumn per index; the column-width and numeric scans move
 * the same cursor, so calling them mid-walk loses the caller's position.
 */
package org.ellaria.common.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;

public class AugmentHelper extends Helper {

    private List<List<String>> rowList;
    /**
     * The current row, cleared on each nextRow and loaded lazily by getRow, so with assertions
     * enabled getColumn needs getRow called first on every row.
     */
    private List<String> row;
    /**
     * -1 means before the first row; nextRow moves it to 0, which is the heading row.
     */
    private int rowCursor;
    /**
     * Lowercased heading text to 0-based index, built lazily from row 0; null means not built yet.
     */
    private Map<String, Integer> columnNameToIndexMap;
    private final int numberOfHeadingRows = 1;
    private Integer maxNumberOfColumns;
    /**
     * One matcher per column index, null where the template is blank; the list itself is null when
     * no data template string was given.
     */
    private List<Matcher> augmentList;
    private List<Matcher> headingAugmentList;
    private boolean doHeadingAugments = false;
    private boolean doDataAugments = false;
    private boolean doubleQuoteAugmentedValue;
    /**
     * 0 means not yet computed, so an empty table is rescanned on every call.
     */
    private int maxColumnSize = 0;

    public AugmentHelper(CliClient cli) {
        super(cli);
        resetRowCursor();
    }

    public void resetRowCursor() {
        this.rowCursor = -1;
    }

    public List<List<String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<List<String>> rowList) {
        // A new row list invalidates the cached column count, heading names, column size and
        // cursor.
        maxNumberOfColumns = null;
        columnNameToIndexMap = null;
        maxColumnSize = 0;
        resetRowCursor();
        this.rowList = rowList;
    }

    public boolean nextRow() {
        rowCursor++;
        row = null;
        return rowCursor < rowList.size();
    }

    public List<String> getRow() {
        if (row == null) {
            // Stays null before the first nextRow and once the cursor has passed the last row.
            if (rowCursor >= 0 && rowCursor < rowList.size()) {
                row = rowList.get(rowCursor);
            }
        }
        return row;
    }

    public int getRowSize() {
        return getRow() == null ? 0 : getRow().size();
    }

    /**
     * The raw cell of the current row, "" past the end of a short row.
     */
    protected String getCell(int index) {
        // Needs a current row, since getRow returns null before the first nextRow or past the end.
        return index < getRow().size() ? getRow().get(index) : "";
    }

    public int getMaxNumberOfColumns() {
        if (maxNumberOfColumns == null) {
            maxNumberOfColumns = 0;
            resetRowCursor();
            // Scans every row, then puts the cursor back before the first row, so any walk in
            // progress must start again.
            while (nextRow()) {
                if (maxNumberOfColumns < getRowSize()) {
                    maxNumberOfColumns = getRowSize();
                }
            }
            resetRowCursor();
        }
        return maxNumberOfColumns;
    }

    public String getColumn(int index) {
        assert row != null;
        String s;
        // With one heading row, cursor 0 uses the heading templates and every later row the data
        // templates; an index with no template falls back to the raw cell.
        if (doDataAugments && onDataRow()) {
            s = getAugmentValue(index, augmentList);
        } else if (doHeadingAugments && onHeadingRow()) {
            s = getAugmentValue(index, headingAugmentList);
        } else {
            s = getCell(index);
        }
        return s;
    }

    public boolean onHeadingRow() {
        return rowCursor < numberOfHeadingRows;
    }

    public boolean onDataRow() {
        return rowCursor >= numberOfHeadingRows;
    }

    public boolean isLastHeadingRow() {
        // With one heading row this is true on the heading row and on every data row.
        return rowCursor >= numberOfHeadingRows - 1;
    }

    public boolean isLastRow() {
        return rowCursor >= rowList.size() - 1;
    }

    protected boolean doingDataAugments() {
        return augmentList != null;
    }

    public void setAugmentLists(String dataAugmentListStr, String headingAugmentListStr, String footingAugmentListStr) {
        augmentList = getAugmentList(dataAugmentListStr);
        headingAugmentList = getAugmentList(headingAugmentListStr);
        // An absent or empty list turns that kind of augment off, so getColumn returns raw cells
        // for those rows.
        doDataAugments = augmentList != null && augmentList.size() > 0;
        doHeadingAugments = headingAugmentList != null && headingAugmentList.size() > 0;
    }

    protected List<Matcher> getAugmentList(String csvDataAugments) {
        // A null string gives a null list; otherwise each single-quote CSV field becomes the
        // template for the column at the same position.
        return csvDataAugments == null ? null : getAugmentList(CsvUtilities.csvDataAsListWithSingleQuote(csvDataAugments));
    }

    protected List<Matcher> getAugmentList(List<String> augmentList) {
        List<Matcher> matcherList = new ArrayList<>();
        Pattern pattern = Pattern.compile("%([^%]*)%");
        for (String s : augmentList) {
            Matcher m = null;
            // Blank templates get null, so that column keeps its raw value.
            if (!"".equals(s.trim())) {
                m = pattern.matcher(s);
            }
            matcherList.add(m);
        }
        return matcherList;
    }

    protected String getAugmentValue(int index, List<Matcher> augmentList) {
        assert row != null;
        String augmentValue = null;
        if (index < augmentList.size()) {
            Matcher m = augmentList.get(index);
            if (m != null) {
                StringBuffer sb = new StringBuffer();
                // The same matcher serves every row, so it is reset before each scan.
                m.reset();
                // For headings name,qty, data row bolt,4 and the template "%name% x%*% (#%#%)" on
                // qty, the first data row gives "bolt x4 (#1)". A token left with match null, such
                // as "%%" or an unknown name that is not a number, is not replaced; the next
                // appendReplacement or appendTail copies it as written.
                while (m.find()) {
                    String unwrappedMatch = (m.group(1)).trim();
                    String match = null;
                    if (" ".equals(m.group(1))) {
                        match = "";
                    } else if ("*".equals(unwrappedMatch)) {
                        // The "*" token is given the cell's own value, "" past the end of a short
                        // row.
                        match = Matcher.quoteReplacement(getDefaultReplacement(getCell(index)));
                    } else if ("#".equals(unwrappedMatch)) {
                        // Data rows are numbered from 1, so cursor 1 gives "1"; the heading row
                        // gets an empty value.
                        match = onHeadingRow() ? "" : Integer.toString(rowCursor + 1 - numberOfHeadingRows);
                    } else if ("!".equals(unwrappedMatch)) {
                        match = "|";
                    } else if ("[".equals(unwrappedMatch)) {
                        match = "{";
                    } else if ("]".equals(unwrappedMatch)) {
                        match = "}";
                    } else if (!unwrappedMatch.equals("")) {
                        // Heading names are tried before numbers, so a heading named "2" shadows
                        // column number 2; "%3%" with no such heading reads the third cell.
                        Integer referencedIndex = getColumnIndexFromHeader(unwrappedMatch);
                        if (referencedIndex == null) {
                            // not a column name, so try a 1 based column number
                            Integer columnNumber = CliUtils.getInteger(unwrappedMatch, null);
                            referencedIndex = columnNumber == null ? null : columnNumber - 1;
                        }
                        if (referencedIndex != null) {
                            if (referencedIndex < getRow().size()) {
                                // Quoted so that $ and \ in cell text are copied literally instead
                                // of being read as group references.
                                match = Matcher.quoteReplacement(getRow().get(referencedIndex));
                            } else {
                                match = "";
                            }
                        }
                    }
                    if (match != null) {
                        m.appendReplacement(sb, match);
                    }
                }
                m.appendTail(sb);
                augmentValue = sb.toString();
                // Quoting applies only to values a template produced, not to raw cells used as the
                // fallback.
                if (getDoubleQuoteAugmentedValue()) {
                    augmentValue = CliUtils.doubleQuoteString(augmentValue);
                }
            }
        }
        // Reached when index is beyond the template list or its template is blank.
        if (augmentValue == null) {
            augmentValue = getCell(index);
        }
        return augmentValue;
    }

    protected Integer getColumnIndexFromHeader(String s) {
        if (columnNameToIndexMap == null) {
            columnNameToIndexMap = new HashMap<>();
            if (rowList.size() > 0) {
                List<String> headerRow = rowList.get(0);
                for (int i = 0; i < headerRow.size(); i++) {
                    // Matching ignores case, and when two headings share a name the later column
                    // wins.
                    columnNameToIndexMap.put(headerRow.get(i).toLowerCase(), i);
                }
            }
        }
        return columnNameToIndexMap.get(s.toLowerCase());
    }

    protected String getDefaultReplacement(String s) {
        // Hook for the "*" token; here the cell is returned unchanged.
        return s;
    }

    public boolean getDoubleQuoteAugmentedValue() {
        return doubleQuoteAugmentedValue;
    }

    public void setDoubleQuoteAugmentedValue() {
        this.doubleQuoteAugmentedValue = true;
    }

    public void setDoubleQuoteAugmentedValue(boolean b) {
        this.doubleQuoteAugmentedValue = b;
    }

    /**
     *
     * @param columnList a list of 0 based column numbers or null to process all columns
     */
    public Map<Integer, Boolean> getColumnNumericMap(List<Integer> columnList) {
        // A column is numeric when at least one non-blank data value passes
        // NumberUtils.isCreatable and none fails: "3", "", "4.5" give true, "3", "n/a" give false
        // at the first failure, and an all-blank column gives false. Values come from getColumn,
        // so augmented text is tested, and the heading row is skipped.
        Map<Integer, Boolean> map = new HashMap<>();
        if (columnList == null) {
            // With no list, each column up to the widest row is tested only in rows long enough to
            // hold it.
            for (int column = 0; column < getMaxColumnSize(); column++) {
                resetRowCursor();
                map.put(column, false);
                while (nextRow()) {
                    if (onDataRow()) {
                        if (column < getRow().size()) {
                            String s = getColumn(column);
                            if (NumberUtils.isCreatable(s)) {
                                map.put(column, true);
                            } else if (StringUtils.isNotBlank(s)) {
                                map.put(column, false);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            for (Integer column : columnList) {
                resetRowCursor();
                map.put(column, false);
                while (nextRow()) {
                    if (onDataRow()) {
                        // A listed column missing from a short row reads as "", which is
                        // skipped like a blank cell.
                        String s = getColumn(column);
                        if (NumberUtils.isCreatable(s)) {
                            map.put(column, true);
                        } else if (StringUtils.isNotBlank(s)) {
                            map.put(column, false);
                            break;
                        }
                    }
                }
            }
        }
        // Leaves the cursor before the first row for the caller.
        resetRowCursor();
        return map;
    }

    public int getMaxColumnSize() {
        // Unlike getMaxNumberOfColumns, this leaves the cursor past the last row, so
        // resetRowCursor is needed before walking the rows again.
        if (maxColumnSize == 0) {
            resetRowCursor();
            while (nextRow()) {
                if (getRow().size() > maxColumnSize) {
                    maxColumnSize = getRow().size();
                }
            }
        }
        return maxColumnSize;
    }

}
