// Stands in for the host's row range of a query: a 0-based start offset and a number of rows.
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfObjects() {
        return numOfObjects;
    }
}
