/*
 * Passes bytes to the wrapped stream, counting them and recording whether the last write was a
 * line break from writeCrlf or ensureLineStart.
 */
package http.linewriter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LineOutputStream extends FilterOutputStream {
  public static final byte[] CRLF    = {0x0D, 0x0A};
  public static final byte[] LF      = {0x0A};
  public static final byte[] NEWLINE = {0x0A};

  public long bytesWritten = 0;
  /**
   * Starts false, so ensureLineStart on a fresh stream writes a newline; any direct write, even a
   * newline byte, clears it.
   */
  public boolean atLineStart = false;

  public LineOutputStream(OutputStream out) {
    super(out);
  }

  public long getBytesWritten() {
    return bytesWritten;
  }

  public boolean isAtLineStart() {
    return atLineStart;
  }

  public void setAtLineStart(boolean atLineStart) {
    this.atLineStart = atLineStart;
  }

  public void writeCrlf() throws IOException {
    write(CRLF);
    // Set after writing, because the inherited write(byte[]) goes through the override below,
    // which clears the flag.
    setAtLineStart(true);
  }

  // Writes a newline unless the last thing written already ended a line.
  public void ensureLineStart() throws IOException {
    if (!isAtLineStart()) {
      write(NEWLINE);
      setAtLineStart(true);
    }
  }

  @Override
  public void write(int b) throws IOException {
    setAtLineStart(false);
    out.write(b);
    bytesWritten++;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    setAtLineStart(false);
    out.write(buf, off, len);
    bytesWritten += len;
  }
}
