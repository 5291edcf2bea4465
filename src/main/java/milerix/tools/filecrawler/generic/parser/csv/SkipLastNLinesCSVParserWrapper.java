/*
 * Holds back the last n rows of a wrapped parser. The constructor buffers the first n rows in a
 * FIFO queue. Each hasNext then reads one more row into the queue, and next returns the oldest
 * buffered row. For example, with 5 rows and n = 2, rows 1 to 3 are returned, and rows 4 and 5 are
 * still queued when the input ends. Each next must be preceded by exactly one hasNext.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class SkipLastNLinesCSVParserWrapper {
    AbstractFlatFileParser parser;
    int n;
    Queue<Iterator<String>> queue;

    public SkipLastNLinesCSVParserWrapper(AbstractFlatFileParser parser, int n) {
        this.parser = parser;
        this.n = n;
        queue = new LinkedList<>();
        init();
    }

    public AbstractFlatFileParser getParser(){
        return parser;
    }

    private void init() {
        int skip = n;
        while (skip > 0 && parser.hasNext()) {
            skip--;
            queue.add(parser.next());
        }
    }

    public boolean hasNext() {
        if (parser.hasNext()) {
            queue.add(parser.next());
            return true;
        }
        // Discards the n held-back rows.
        queue.clear();
        return false;
    }

    public Iterator<String> next() {
        return queue.remove();
    }

    public void close(){
        parser.close();
    }

}
