// Stands in for the host's CSV reader: rows of comma separated values, with double-quoted values that may hold commas,
// quotes ("") and line breaks.
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.exception.CSVException;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class UEMSCSVReader {

    /** True while another row can be read. */
    public boolean hasNext;
    private final PushbackReader reader;
    private final boolean trimValues;

    /** trimValues strips the white space around each value; skipHeader reads past the first row. */
    public UEMSCSVReader(Reader reader, boolean trimValues, boolean skipHeader) throws IOException, CSVException {
        this.reader = new PushbackReader(reader, 1);
        this.trimValues = trimValues;
        hasNext = peek() != -1;
        if (skipHeader) {
            readNextCustom();
        }
    }

    /** The next row's values, or null at the end of the input. A blank line is one empty value. */
    public String[] readNextCustom() throws IOException, CSVException {
        if (!hasNext) {
            return null;
        }
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        while (true) {
            int c = reader.read();
            if (quoted) {
                if (c == -1) {
                    throw new CSVException("A quoted value is not closed");
                }
                if (c == '"') {
                    int next = reader.read();
                    if (next == '"') {
                        value.append('"');
                    } else {
                        quoted = false;
                        unread(next);
                    }
                } else {
                    value.append((char) c);
                }
            } else if (c == '"' && value.toString().trim().isEmpty()) {
                quoted = true;
                value.setLength(0);
            } else if (c == ',') {
                values.add(finish(value));
            } else if (c == '\r' || c == '\n' || c == -1) {
                if (c == '\r') {
                    int next = reader.read();
                    if (next != '\n') {
                        unread(next);
                    }
                }
                values.add(finish(value));
                break;
            } else {
                value.append((char) c);
            }
        }
        hasNext = peek() != -1;
        return values.toArray(new String[0]);
    }

    /** Up to lineCount rows; fewer at the end of the input. */
    public List<String[]> readLines(int lineCount) throws IOException, CSVException {
        List<String[]> rows = new ArrayList<>();
        while (hasNext && rows.size() < lineCount) {
            rows.add(readNextCustom());
        }
        return rows;
    }

    private String finish(StringBuilder value) {
        String text = trimValues ? value.toString().trim() : value.toString();
        value.setLength(0);
        return text;
    }

    private int peek() throws IOException {
        int c = reader.read();
        unread(c);
        return c;
    }

    private void unread(int c) throws IOException {
        if (c != -1) {
            reader.unread(c);
        }
    }
}
