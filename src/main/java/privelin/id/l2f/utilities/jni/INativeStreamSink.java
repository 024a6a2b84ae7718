package privelin.id.l2f.utilities.jni;

/**
 * Defines basic I/O operations that can be performed on a
 * data stream that can be used to send output from the recognizer.
 *
 * @see INativeStreamSource
 */
public interface INativeStreamSink {

  /**
   * Receives a byte sequence from the decoder
   *
   * @param buffer Buffer that holds the output byte sequence
   * @param offset Offset into the buffer
   * @param length Number of bytes to transfer
   * @return Number of bytes transferred
   */
  public int write( byte[] buffer, int offset, int length );
  
  /**
   * Returns the frame size imposed by this stream.
   */
  public int getOutputFrameSize();
}
