/*
 * Wraps a native processing component that is loaded from an XML configuration and addressed by an
 * integer handle, which every native call receives. The object is itself the component's audio
 * source, sink and event listener. After connectIO, native code pulls audio through read, which
 * copies from the stream given to setSourceInputStream while not paused. It pushes output through
 * write into an unbounded circular buffer that callers drain via getResultStream. Native events
 * fan out to the listeners registered here. deallocate requests exit, waits, releases the handle
 * and resets it to -1.
 */
package privelin.id.l2f.asr;

import com.Ostermiller.util.CircularByteBuffer;

import privelin.id.l2f.utilities.jni.INativeStreamSink;
import privelin.id.l2f.utilities.jni.INativeStreamSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.xml.sax.SAXException;

public class JAudimusExecute implements INativeStreamSource, INativeStreamSink, IAudimusEventListener {

	/**
	 * Returned by registerListener and unRegisterListener when they make no native call;
	 * registerListener treats a negative native result as failure.
	 */
	private final static int AUDIMUS_NO_ERROR = 1;
	/**
	 * -1 means no native component is held; init sets it and deallocate resets it, which also
	 * makes a second deallocate a no-op.
	 */
	private int handle = -1;
	/**
	 * read loops on this flag while start and pause change it from the caller's thread, so the
	 * write must be visible without locking.
	 */
	private volatile boolean paused;
	private InputStream sourceInputStream =  null;
	private CircularByteBuffer resultStream = null;
	/**
	 * Value returned by each read that does not fail; it is taken before the increment, so calls
	 * return 0, 1, 2 and so on.
	 */
	private int frameNumber = 0;
	/**
	 * The default equals what setInputFrameSize(AudioFormat) gives for 16 kHz 16-bit audio: 16000
	 * * 2 * 0.01 = 320 bytes.
	 */
	private int inputFrameSize = 320;
	/**
	 * Stays 0 until one of the setOutputFrameSize overloads is called.
	 */
	private int outputFrameSize = 0;
	/**
	 * Guarded by locking the list itself, both during registration and during every event
	 * dispatch.
	 */
	private List<IAudimusEventListener> eventListeners = new ArrayList<IAudimusEventListener>();
	
	static {
		// On Windows with the system property audimus.debug=true the name becomes
		// jAudimusExecuteD. Loading in the static initializer binds the native methods before any
		// instance exists.
		String libraryName = "jAudimusExecute";
		
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 &&
		    Boolean.parseBoolean(System.getProperty("audimus.debug", "false"))) { //This is a very inelegant way to load the Debug DLLs
			libraryName += "D";
		}			
		System.loadLibrary(libraryName);
	}
	

	public JAudimusExecute(String xmlConfigFilePath) throws IOException, SAXException {
		this(new File(xmlConfigFilePath));
	}

	public JAudimusExecute(File xmlConfigFile) throws IOException, SAXException{
		// INFINITE_SIZE lets the buffer grow, so writes arriving through write do not block while
		// waiting for a reader of getResultStream.
		this.resultStream = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
		this.paused = true; //always start paused -- until start is called
		
		// The null, existence and readability checks run before init, so a bad path fails here
		// without any native call.
		if(xmlConfigFile == null){
			throw new NullPointerException("xmlConfigFile shouldn't be null"); //TODO use a more specific exception!
		}
		if(!xmlConfigFile.exists() || !xmlConfigFile.canRead()){
			throw new IOException("Cannot access file: " + xmlConfigFile.getAbsolutePath()); //TODO use a more specific exception!
		}
		init(xmlConfigFile);
	}

	/**
	 * Releases the native component for instances dropped without an explicit deallocate.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(handle != -1){
			deallocate();
		}
	}

	/**
	 * The order matters: requestExit first lets the native wait return, the handle is released
	 * only after that wait, and the result buffer is then emptied.
	 */
	public void deallocate(){
		if(handle == -1){
			return;
		}
		requestExit(handle);
		wait(handle);
		releaseHandle(handle);
		resultStream.clear();
		handle = -1;
	}

	private void init(File xmlFile) throws SAXException{
		// A negative handle from loadFromXML is reported as a SAXException that names the absolute
		// path.
		this.handle = loadFromXML(xmlFile.getAbsolutePath());
		if(this.handle < 0){
			throw new SAXException("Error load a component from XML: " + xmlFile.getAbsolutePath());
		}
	}

	public void connectIO(){
		// Registers this object as both the source and the sink, so native code calls back into
		// read and write below.
		setInput(this, this.handle);
		setOutput(this, this.handle);
	}

	/**
	 * Blocks in the native wait and returns its code unchanged.
	 */
	public int waitForFinish(){
		return wait(this.handle);
	}

	public boolean setParameter(String name, String value){
		return setParameter(name, value, this.handle);
	}

	public String getParameter(String name){
		return getParameter(name, this.handle);
	}

	public int start(){
		// paused is cleared before the native start, so the first read callback after starting
		// already copies audio instead of returning at once.
		this.paused = false;
		return start(this.handle);
	}

	public int pause(){
		// paused is set before the native pause, so any read still looping stops at its next
		// check.
		this.paused = true;
		return pause(this.handle);
	}

	public void clearResultStream(){
		// Discards output that has been written but not yet read from getResultStream.
		this.resultStream.clear();
	}

	public void setSourceInputStream(InputStream inputStream){
		this.sourceInputStream = inputStream;
	}
	
	public void setSourceInputStream(AudioInputStream inputStream){
		this.sourceInputStream = inputStream;
		// Unlike the InputStream overload, this one also derives the input frame size from the
		// stream's format.
		setInputFrameSize(inputStream.getFormat());
	}

	public InputStream getResultStream(){
		// Returns the reading end of the buffer that write fills.
		return this.resultStream.getInputStream();
	}

	public void setInput(INativeStreamSource source){
		setInput(source, this.handle);
	}

	public void setOutput(INativeStreamSink sink){
		setOutput(sink, this.handle);
	}

	public int registerListener(IAudimusEventListener listener){
		synchronized (this.eventListeners) {
			int toReturn = AUDIMUS_NO_ERROR;
			// Only the first listener causes the native registration of this object. If that call
			// returns a negative code, the listener is not added and the code is returned. A
			// listener that is added twice receives each event twice.
			if(this.eventListeners.size() < 1){
				toReturn = registerListener(this, this.handle);
				if(toReturn < 0){
					return toReturn;
				}
			}
			this.eventListeners.add(listener);
			return toReturn;
		}

	}

	public int unRegisterListener(IAudimusEventListener listener){
		synchronized (this.eventListeners) {
			// Removes one occurrence of the listener. Whenever the list ends up empty, the native
			// side is unregistered, even if the listener was never present.
			this.eventListeners.remove(listener);
			int toReturn = AUDIMUS_NO_ERROR;
			if(this.eventListeners.size() < 1){
				toReturn = unRegisterListener(this, this.handle);
			}
			return toReturn;
		}

	}

	@Override
	public int getInputFrameSize() {
		return this.inputFrameSize;
	}

	public void setInputFrameSize(int frameSize) {
		// Zero or negative sizes are ignored and the previous value is kept.
		if(frameSize > 0){
			this.inputFrameSize = frameSize;
		}
	}
	
	public void setInputFrameSize(AudioFormat format){
		// Gives the bytes in 10 ms of one sample stream from the sample rate and sample size only.
		// Because bits/8 is integer division, 8000 Hz with 16 bits gives 8000 * 2 * 0.01 = 160,
		// and a size under 8 bits gives 0. Unlike the int overload, this one does no positivity
		// check.
		this.inputFrameSize = (int) ( format.getSampleRate() * (format.getSampleSizeInBits()/8) * 0.01);
	}

	@Override
	public int getOutputFrameSize() {
		return this.outputFrameSize;
	}

	public void setOutputFrameSize(int frameSize) {
		// Any value is stored, including zero or negative values.
		this.outputFrameSize = frameSize;
	}
	
	public void setOutputFrameSize(AudioFormat format){
		this.outputFrameSize = (int) ( format.getSampleRate() * (format.getSampleSizeInBits()/8) * 0.01);
	}

	@Override
	public int read(byte[] audioBlock, int offset, int length) {
		try{
			int numRead = 0;
			while(!paused && this.sourceInputStream != null){
				int count = this.sourceInputStream.read(audioBlock, numRead, length-numRead);
				if(count == -1){
					return -2;
				}
				numRead += count;
				// The loop stops once the requested amount has been gathered. Otherwise it sleeps
				// and reads again into the rest of the block.
				if(numRead >= length-offset){
					break;
				}
				//just wait for a while
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			return this.frameNumber++;
		}
		catch(IOException e){
			return -1;
		}
	}

	@Override
	public int write(byte[] audioBlock, int offset, int length) {
		try{
			// Called by native code with output. For example, offset 0 and length 640 copies 640
			// bytes and returns 640. An IOException prints a stack trace and returns -1.
			this.resultStream.getOutputStream().write(audioBlock, offset, length);
			return length - offset;
		}
		catch(IOException e){
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public void eventEndpointEOS(int hnsamples, float htime) {
		// Each event method calls every listener in registration order while holding the list
		// lock. A listener therefore must not register or unregister from inside a callback: the
		// same thread re-enters the lock, and changing the list during the for-each loop throws
		// ConcurrentModificationException.
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventEndpointEOS(hnsamples, htime);
			}
		}
	}

	@Override
	public void eventEndpointSOS(int hnsamples, float htime) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventEndpointSOS(hnsamples, htime);
			}
		}
	}

	@Override
	public void eventEndpointEnergy(float energy) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventEndpointEnergy(energy);
			}
		}
	}

	@Override
	public void eventDTWFound() {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventDTWFound();
			}
		}
	}

	@Override
	public void eventDecoderResult(ASRResult recognition) {
		// The same ASRResult instance reaches every listener, so a change one listener makes is
		// seen by those called after it.
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventDecoderResult(recognition);
			}
		}
	}

	@Override
	public void eventDecoderHypothesis(ASRResult recognition) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventDecoderHypothesis(recognition);
			}
		}
	}

	@Override
	public void eventAverager(int hnStart, int hnEnd, int nvar, float avg) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventAverager(hnStart, hnEnd, nvar, avg);
			}
		}
	}

	@Override
	public void eventJingleEOS(int hnSamples) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventJingleEOS(hnSamples);
			}
		}
	}

	@Override
	public void eventJingleSOS(int hnSamples) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventJingleSOS(hnSamples);
			}
		}
	}

	@Override
	public void eventNNSEpochTime(int epochID, float sync) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventNNSEpochTime(epochID, sync);
			}
		}
	}

	@Override
	public void eventAngle(float angle) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventAngle(angle);
			}
		}
	}

	@Override
	public void eventStory(String story) {
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventStory(story);
			}
		}
	}

	@Override
	public void eventAED(int startTime, int endTime, int condensedType, float score, float scaledScore, float energy, String modelName, String condensedModelName){
		// Forwards all eight values unchanged.
		synchronized (this.eventListeners) {
			for(IAudimusEventListener l : this.eventListeners){
				l.eventAED(startTime, endTime, condensedType, score, scaledScore, energy, modelName, condensedModelName);
			}
		}
	}
	
	//static or shared methods!
	public static String getLicenseParameter(String inputLicenseFilePath, String parameter){
		// A null or empty path returns null without any native call. A null parameter is still
		// concatenated, as the text "null".
		if(inputLicenseFilePath == null || inputLicenseFilePath.length() <= 0){
			return null;
		}
        try {
			// Both strings become NUL-terminated ISO-8859-1 byte arrays for the native side.
			// Characters outside that charset turn into '?'.
			return getLicenseParameter((inputLicenseFilePath + "\0").getBytes("iso-8859-1"),(parameter + "\0").getBytes("iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // ISO-8859-1 is a charset every Java runtime must support, so this null comes from the
        // empty-path check in practice.
        return null;
	}

	/**
	 * Each native instance method takes the handle explicitly; the public wrappers above pass the
	 * handle field.
	 */
	private native int loadFromXML(String configFilePath);
	private native int releaseHandle(int h);
	private native boolean setParameter(String pName, String pValue, int h);
	private native String getParameter(String pName, int h);
	
	private static native String getLicenseParameter(byte[] inputLicenseFilePath, byte[] parameter);

	private native int start(int h);
	private native int pause(int h);
	private native int write(byte[] audioBlock, int offset, int length, int h);
	private native int flush(int h);
	private native int wait(int h); //we may want to have an "canTimeOut" parameter!
	/**
	 * Synchronized on this instance, unlike the other native calls.
	 */
	private synchronized native int setInput(INativeStreamSource source, int h);
	private native int setOutput(INativeStreamSink sink, int h);

	private native int registerListener(IAudimusEventListener listener, int h);
	private native int unRegisterListener(IAudimusEventListener listener, int h);

	private native int requestExit(int h);
}
