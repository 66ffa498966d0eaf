package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;

import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Threads with an entry in hmap have their output sent to the gateway client. All other threads
 * write straight to the wrapped stream.
 */
class JGPrintStream extends PrintStream {
  /**
   * The map is keyed by thread id. Whether an entry exists decides between redirecting and passing
   * output through.
   */
  static public ConcurrentHashMap<Long, StringBuffer> hmap = new ConcurrentHashMap<Long, StringBuffer>();

  public void register() {
    Long threadNo = Thread.currentThread().getId();
    StringBuffer ptr = new StringBuffer();
    // Any earlier buffer for this thread is replaced, and its contents are discarded.
    hmap.put(threadNo, ptr);
    return;
  }

  public StringBuffer getOutBuffer() {
    Long threadNo = Thread.currentThread().getId();
    return hmap.get(threadNo);
  }

  JGPrintStream(PrintStream p) {
    super(p);
  }

  protected boolean wasWrittenTo() {
    StringBuffer b = getOutBuffer();
    if (b != null) {
      return b.length() != 0;
    }
    return false;
  }

  protected String getBufferContents() {
    String str;

    StringBuffer b = getOutBuffer();
    // The thread must be registered first, because b is null otherwise.
    str = b.toString();
    // The thread stays registered afterwards, with a fresh empty buffer.
    emptyBuffer();
    return str;
  }

  protected void emptyBuffer() {
    //delete buffer and
    // set up a new one for this thread
    Long threadNo = Thread.currentThread().getId();
    hmap.remove(threadNo);
    this.register();
  }

  @Override
  public void print(String s) {
    _print(String.valueOf(s), false);
  }

  @Override
  public void println(String s) {
    _print(String.valueOf(s), true);
  }

  @Override
  public void print(boolean b) {
    _print(String.valueOf(b), false);
  }

  @Override
  public void println(boolean b) {
    _print(String.valueOf(b), true);
  }

  @Override
  public void print(char c) {
    _print(String.valueOf(c), false);
  }

  @Override
  public void println(char c) {
    _print(String.valueOf(c), true);
  }

  @Override
  public void print(char[] s) {
    _print(String.valueOf(s), false);
  }

  @Override
  public void println(char[] s) {
    _print(String.valueOf(s), true);
  }

  @Override
  public void print(double d) {
    _print(String.valueOf(d), false);
  }

  @Override
  public void println(double d) {
    _print(String.valueOf(d), true);
  }

  @Override
  public void print(float f) {
    _print(String.valueOf(f), false);
  }

  @Override
  public void println(float f) {
    _print(String.valueOf(f), true);
  }

  @Override
  public void print(int i) {
    _print(String.valueOf(i), false);
  }

  @Override
  public void println(int i) {
    _print(String.valueOf(i), true);
  }

  @Override
  public void print(long l) {
    _print(String.valueOf(l), false);
  }

  @Override
  public void println(long l) {
    _print(String.valueOf(l), true);
  }

  @Override
  public void print(Object obj) {
    _print(String.valueOf(obj), false);
  }

  @Override
  public void println(Object obj) {
    _print(String.valueOf(obj), true);
  }

  @Override
  public void println() {
    _print("", true);
  }

  /** 
   * Writes a string either to the wrapped stream or, when the current thread is registered,
   * to the gateway client, falling back to the thread's buffer on failure.
   * @param text the string whose content is to be written to the print stream.
   * @param addCRLF Boolean indicating whether a carriage return/line feed pair should follow the string.
   */
  public void _print(String text, boolean addCRLF) {
    PrintStream p;
    StringBuffer b = new StringBuffer();
    b.append(text);

    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      p = (PrintStream) out;
      if (addCRLF)
        p.println(text);
      else
        p.print(text);
    } else {
      try {
        // Each call is one round trip to the server. A line ending is sent as a second "\r\n"
        // argument.
        if (addCRLF)
          GatewayContext.getOutputIRIS().classMethodVoid("%Net.Remote.Gateway", "%WriteOutput",
              b.toString(), "\r\n");
        else
          GatewayContext.getOutputIRIS().classMethodVoid("%Net.Remote.Gateway", "%WriteOutput",
              b.toString());
      } catch (Exception ex) {
        // If the client cannot be reached, the text is kept in the thread's buffer so that
        // wasWrittenTo and getBufferContents can return it later.
        outBuffer.append(text);
        if (addCRLF) {
          // end of line? add line terminator sequence \r\n		
          outBuffer.append('\r');
          outBuffer.append('\n');
        }
      }
    }
  }

  public void unregister() {
    // delete the buffer for this thread
    Long threadNo = Thread.currentThread().getId();
    hmap.remove(threadNo);
  }

  //Override these methods to prevent output from being lost due to lack of write() override.
  @Override
  public void write(byte[] buf, int off, int len) {
    // Bytes are decoded with the platform default charset, one call at a time. A multibyte
    // character split across two writes is therefore decoded as two separate pieces.
    byte b[] = new byte[len];
    System.arraycopy(buf, off, b, 0, len);
    this.print(new String(b));
  }

  @Override
  public void write(int b) {
    byte ba[] = new byte[1];
    // Only the low 8 bits of b are kept.
    ba[0] = (byte) b;
    this.print(new String(ba));
  }

  /**
   * Overrides <code>append(char c)</code> in the superclass.
   * @param c the character to append
   * @return If buffered writes are in effect, a reference to this print stream.
   *     Otherwise, the result of appending to the wrapped output stream.
   */
  @Override
  public PrintStream append(char c) {
    // For a registered thread the character goes to the gateway client, or to its buffer.
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      return p.append(c);
    } else {
      _print(String.valueOf(c), false);
      return this;
    }
  }

  /**
   * Overrides <code>append(CharSequence csq)</code> in the superclass.
   */
  @Override
  public PrintStream append(CharSequence csq) {
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      return p.append(csq);
    } else {
      _print(String.valueOf(csq), false);
      return this;
    }
  }

  /**
   * Overrides <code>append(CharSequence csq, int start, int end)</code> in the superclass.
   */
  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      return p.append(csq, start, end);
    } else {
      _print(String.valueOf(csq).substring(start, end), false);
      return this;
    }
  }

  // Return false, if buffering, and delegate if not.
  @Override
  public boolean checkError() {
    // A registered thread reports no error, because failed sends end up in its buffer.
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      return p.checkError();
    } else {
      return false;
    }
  }

  @Override
  public PrintStream format(Locale l, String format, Object... args) {
    _print(String.format(l, format, args), false);
    return this;
  }

  @Override
  public PrintStream format(String format, Object... args) {
    _print(String.format(format, args), false);
    return this;
  }

  @Override
  public void close() {
    // For registered threads the shared wrapped stream is left open, since unregistered threads
    // still write to it.
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      p.close();
    }
  }

  @Override
  public void flush() {
    StringBuffer outBuffer = getOutBuffer();
    if (outBuffer == null) {
      PrintStream p = (PrintStream) out;
      p.flush();
    }
  }
}
