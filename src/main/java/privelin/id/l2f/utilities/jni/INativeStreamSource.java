package privelin.id.l2f.utilities.jni;

/**
 * Defines basic I/O operations that can be performed on a
 * data stream that can be used to feed input to the recognizer.
 *
 * @see INativeStreamSink
 */
public interface INativeStreamSource {

  /**
   * Supplies a byte sequence to the decoder
   *
   * @param buffer Buffer that receives the input byte sequence
   * @param offset Offset into the buffer
   * @param length Number of bytes to transfer
   * @return Number of bytes transferred
   */
  public int read( byte[] buffer, int offset, int length );
  
  /**
   * Returns the size of the input frames on this stream
   */
  public int getInputFrameSize();
}
