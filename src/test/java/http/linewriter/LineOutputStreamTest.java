/*
 * Checks that LineOutputStream passes bytes straight through and counts them, and that
 * ensureLineStart adds a newline after a partial line but writes nothing when a line has just
 * ended, whether by its own newline or by writeCrlf.
 */
package http.linewriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class LineOutputStreamTest {
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();
  private final LineOutputStream out = new LineOutputStream(written);

  @Test
  public void writesThroughCountingAndEnsureLineStartEndsALineOnce() throws IOException {
    out.write('a');
    out.write("bc".getBytes(), 0, 2);
    out.ensureLineStart();
    out.ensureLineStart();
    assertArrayEquals("abc\n".getBytes(), written.toByteArray());
    // Four counts a, b, c and the one newline that ensureLineStart added.
    assertEquals(4, out.getBytesWritten());
  }

  @Test
  public void afterWriteCrlfEnsureLineStartWritesNothing() throws IOException {
    out.write('a');
    out.writeCrlf();
    out.ensureLineStart();
    assertArrayEquals("a\r\n".getBytes(), written.toByteArray());
    assertEquals(3, out.getBytesWritten());
  }
}
