package app.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.sqlite.db.SupportSQLiteProgram;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RowBufferTest {

    /** A query's arguments are replayed, in index order, onto the statement that runs it. */
    @Test
    public void bindToReplaysEveryBoundValue() {
        RowBuffer query = RowBuffer.obtain("SELECT * FROM push_message WHERE timeStamp = ? AND message = ?", 3);
        query.bindLong(1, 42L);
        query.bindString(2, "hi");
        query.bindNull(3);

        List<String> replayed = new ArrayList<>();
        query.bindTo(new SupportSQLiteProgram() {
            public void bindNull(int index) { replayed.add(index + ":null"); }
            public void bindLong(int index, long value) { replayed.add(index + ":" + value); }
            public void bindDouble(int index, double value) { replayed.add(index + ":" + value); }
            public void bindString(int index, String value) { replayed.add(index + ":" + value); }
            public void bindBlob(int index, byte[] value) { replayed.add(index + ":blob"); }
            public void clearBindings() { }
            public void close() { }
        });

        assertArrayEquals(new String[] {"1:42", "2:hi", "3:null"}, replayed.toArray());
        assertEquals(3, query.getArgCount());
    }

    /** A released buffer is reused for the next query that fits in it. */
    @Test
    public void releasedBufferIsReusedForASmallerQuery() {
        RowBuffer first = RowBuffer.obtain("SELECT 1", 7);
        first.release();
        RowBuffer second = RowBuffer.obtain("SELECT * FROM push_message", 5);
        assertSame(first, second);
        assertEquals("SELECT * FROM push_message", second.getSql());
    }
}
