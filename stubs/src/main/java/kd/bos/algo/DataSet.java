/*
 * Stand-in for the host platform's DataSet: the rows of a query, read once and closed after use.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
