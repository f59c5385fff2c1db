// Stand-in for the host CLI's API, which no registry serves: a bordered text table.
package com.pb.spectrum.api.cli;

import java.util.List;

/**
 * Draws a one-column text table: a header row with the column's title, then one row a value.
 */
public class ASCIITableGenerator {
    private String title = "";

    public void addHeader(String title, String key) {
        this.title = title;
    }

    public String generateTable(String column, List<String> rows) {
        int width = title.length();
        for (String row : rows) {
            width = Math.max(width, row.length());
        }
        StringBuilder border = new StringBuilder("+");
        for (int i = 0; i < width + 2; i++) {
            border.append('-');
        }
        border.append("+\n");
        StringBuilder table = new StringBuilder(border).append(line(title, width)).append(border);
        for (String row : rows) {
            table.append(line(row, width));
        }
        return table.append(border).toString().trim();
    }

    private static String line(String text, int width) {
        return String.format("| %-" + width + "s |\n", text);
    }
}
