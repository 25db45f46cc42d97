/*
 * Wraps a UEMSCSVReader and mirrors its hasNext flag in a public field. The field is copied at the
 * start of each read, so it shows the state before that read, and callers may also clear it
 * themselves.
 */
package com.me.bmp.server.webdomain;

import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.exception.CSVException;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class BSPCSVReader {

    private UEMSCSVReader uemscsvReader;
    public boolean hasNext;

    public BSPCSVReader(Reader reader) throws Exception {
        uemscsvReader = new UEMSCSVReader(reader, true, false);
        hasNext = uemscsvReader.hasNext;
    }

    public List readLines(int lineCount) throws IOException, APIException, CSVException {
        hasNext = uemscsvReader.hasNext;
        return uemscsvReader.readLines(lineCount);
    }

    public String[] readNext() throws IOException, APIException, CSVException {
        hasNext = uemscsvReader.hasNext;
        // Returns null once the wrapped reader reports no more rows.
        if (hasNext) {
            return uemscsvReader.readNextCustom();
        }
        return null;
    }
}
