package privelin.id.l2f.asr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class JAudimus {
	public static enum JAudimusStates {
		AUDIMUS_DEALLOCATED,
		AUDIMUS_ALLOCATING_RESOURCES,
		AUDIMUS_DEALLOCATING_RESOURCES,
		AUDIMUS_SUSPENDED,
		AUDIMUS_LISTENING,
		AUDIMUS_PROCESSING
	};

	static {
		String libName = "jAudimus";
		String os = System.getProperty("os.name");
		// The "D" library variant is loaded only on Windows and only when the system property
		// audimus.debug is "true".
		if ((os.toLowerCase().indexOf("windows") != -1) && Boolean.parseBoolean(System.getProperty("audimus.debug", "false")))
			libName += "D";

		System.loadLibrary(libName);

		// Codes are assigned only after the native library has loaded, so a load failure aborts
		// class initialization before any code is read.
		AUDIMUS_ERROR = 0;
		AUDIMUS_NO_ERROR = 1;

		AUDIMUS_CANNOT_OPEN_FILE_TO_WRITE = -3000;
		AUDIMUS_CANNOT_OPEN_FILE_TO_READ = -3001;
		AUDIMUS_ERROR_PARSING_OPTIONS = -3002;
		AUDIMUS_FILE_NOT_FOUND = -3003;
		AUDIMUS_NOTHING_TODO = -3004;
		AUDIMUS_COMPONENT_NOT_FOUND = -3005;
		AUDIMUS_INVALID_PARAMETER_FORMAT = -3006;
		AUDIMUS_UNSUPPORTED_IO_ERROR = -3007;
		AUDIMUS_CANNOT_MIX_TASKS = -3008;
		AUDIMUS_INVALID_TASKDESCRIPTOR = -3009;
		AUDIMUS_TASK_NOT_FOUND = -3010;
		AUDIMUS_ERROR_LOADIND_TASK = -3011;
		AUDIMUS_ERROR_UNLOADIND_TASK = -3012;
		AUDIMUS_NO_MODEL_MANAGER = -3013;
		AUDIMUS_INVALID_HANDLE = -3014;
		AUDIMUS_INVALID_STATE = -3015;
		AUDIMUS_INVALID_INPUT = -3016;
		AUDIMUS_INVALID_READ_SIZE = -3017;
		AUDIMUS_INVALID_USERDESCRIPTOR = -3018;
		AUDIMUS_COMPONENT_NAME_NOT_FOUND = -3019;
		AUDIMUS_CANNOT_PAUSE_COMPONENT = -3020;
		AUDIMUS_COMPONENT_STATE_CHANGE_ERROR = -3021;
		AUDIMUS_COMPONENT_EXITING = -3022;
		AUDIMUS_XML_ERROR = -3023;
		AUDIMUS_ERROR_COMPILING_XML = -3024;
		AUDIMUS_INVALID_ARGUMENT = -3025;
		AUDIMUS_ERROR_LOADIND_USER = -3026;
	}


	public static int AUDIMUS_ERROR;
	public static int AUDIMUS_NO_ERROR;

	public static int AUDIMUS_CANNOT_OPEN_FILE_TO_WRITE;
	public static int AUDIMUS_CANNOT_OPEN_FILE_TO_READ;
	public static int AUDIMUS_ERROR_PARSING_OPTIONS;
	public static int AUDIMUS_FILE_NOT_FOUND;
	public static int AUDIMUS_NOTHING_TODO;
	public static int AUDIMUS_COMPONENT_NOT_FOUND;
	public static int AUDIMUS_INVALID_PARAMETER_FORMAT;
	public static int AUDIMUS_UNSUPPORTED_IO_ERROR;
	public static int AUDIMUS_CANNOT_MIX_TASKS;
	public static int AUDIMUS_INVALID_TASKDESCRIPTOR;
	public static int AUDIMUS_TASK_NOT_FOUND;
	public static int AUDIMUS_ERROR_LOADIND_TASK;
	public static int AUDIMUS_ERROR_UNLOADIND_TASK;
	public static int AUDIMUS_NO_MODEL_MANAGER;
	/** Audimus handle is not valid. Ensure that constructor JAudimus() was called */
	public static int AUDIMUS_INVALID_HANDLE;
	/** Audimus is in an invalid state for the requested operation */
	public static int AUDIMUS_INVALID_STATE;
	public static int AUDIMUS_INVALID_INPUT;
	public static int AUDIMUS_INVALID_READ_SIZE;
	public static int AUDIMUS_INVALID_USERDESCRIPTOR;
	public static int AUDIMUS_COMPONENT_NAME_NOT_FOUND;
	public static int AUDIMUS_CANNOT_PAUSE_COMPONENT;
	public static int AUDIMUS_COMPONENT_STATE_CHANGE_ERROR;
	public static int AUDIMUS_COMPONENT_EXITING;
	/** The provided XML file is malformed */
	public static int AUDIMUS_XML_ERROR;
	public static int AUDIMUS_ERROR_COMPILING_XML;
	public static int AUDIMUS_INVALID_ARGUMENT;
	/** Unable to load the user into memory */
	public static int AUDIMUS_ERROR_LOADIND_USER;

	/**
	 * Stays -1 until the constructor obtains a native handle, and is -1 again once
	 * audimus_finalize has released it. Every wrapper passes this value to the native call.
	 */
	private int handle				= -1;
	private volatile boolean allowStreaming	= false;

	public JAudimus() {
		handle = audimus_getNewHandle();
	}

	@Override
	protected void finalize() throws Throwable {
		if (handle != -1)
			audimus_releaseHandle(handle);
	}

	public void audimus_finalize() {
		audimus_releaseHandle(handle);
		handle = -1;
	}

	private native int audimus_getNewHandle();
	private native int audimus_releaseHandle(int handle);
	private native int audimus_start(int handle);
	private native int audimus_pause(int handle);
	private native int audimus_interrupt(int handle);
	private native int audimus_allocate(int handle);
	private native int audimus_deallocate(int handle);
	private native boolean audimus_isAllocated(int handle);
	private native int audimus_getState(int handle);
	private native boolean audimus_waitForState(int state, int handle);
	private native int audimus_setArchitectureFilePath(byte[] filename, int handle);
	private native boolean audimus_setParameter(String name, String value, int handle);
	private native String audimus_getParameter(String name, int handle);
	private native int audimus_registerRecognitionListener(IAudimusEventListener listener, int handle);
	private native int audimus_unRegisterRecognitionListener(IAudimusEventListener listener, int handle);

	// ---- users ----
	private native int audimus_registerUser(UserDescriptor userDescriptor, int handle);
	private native int audimus_unregisterUser(byte[] userId, int handle);
	private native int audimus_activateUser(byte[] userId, int handle);
	private native String[] audimus_getUserModels(int handle);
	private native String[] audimus_getLoadedUsers(int handle);

	private native int audimus_registerTask(TaskDescriptor taskDescriptor, int handle);
	private native int audimus_registerTask(byte[] taskName, byte[] srgsfilePath, byte[] pathToModels, int handle);
	private native boolean audimus_isTaskRegistered(byte[] taskName,  int handle);
	private native int audimus_unregisterTask(byte[] taskName, int handle);
	private native int audimus_loadTask(byte[] taskName, int handle);
	private native int audimus_unloadTask(byte[] taskName, int handle);
	private native int audimus_activateTask(byte[] taskName, int handle);
	private native int audimus_activateTasks(String[] taskName, int handle);
	private native int audimus_activateTasks(String[] tasks, float[] weights, int handle);
	private native String[] audimus_getTasknames(int handle);
	private native boolean audimus_isTaskLoaded(byte[] taskName, int handle);
	private native boolean audimus_isTaskActivated(byte[] taskName, int handle);
	private native int audimus_write(byte[] buffer, int offset, int size, int handle);
	private native int audimus_flush(boolean wait, int handle);
	private native int audimus_recognizeFile(byte[] path, int handle);

	private native static String audimus_getLicenseParameter(byte[] descriptor, byte[] system);

	public int audimus_start() {
		allowStreaming = true;
		return audimus_start(handle);
	}

	public int audimus_pause() {
		// The flag is cleared only after the native pause returns, so a running recognize loop may
		// push more buffers until then. interrupt and deallocate clear it first.
		int rc = audimus_pause(handle);
		allowStreaming = false;
		return rc;
	}

	public int audimus_interrupt() {
		allowStreaming = false;
		return audimus_interrupt(handle);
	}

	public int audimus_allocate() {
		return audimus_allocate(handle);
	}

	public int audimus_deallocate() {
		allowStreaming = false;
		return audimus_deallocate(handle);
	}

	public boolean audimus_isAllocated() {
		return audimus_isAllocated(handle);
	}

	public JAudimusStates audimus_getState() {
		return convertState(audimus_getState(handle));
	}

	public boolean audimus_waitForState(JAudimusStates state) {
		return audimus_waitForState(convertState(state), handle);
	}

	/**
	 * Maps the native state number to the enum. The numbers 0 to 5 must stay in step with the
	 * native library and with the reverse mapping below. Any other value throws.
	 */
	private JAudimusStates convertState(int s) {
		switch (s) {
			case 0: return JAudimusStates.AUDIMUS_DEALLOCATED;
			case 1: return JAudimusStates.AUDIMUS_ALLOCATING_RESOURCES;
			case 2: return JAudimusStates.AUDIMUS_DEALLOCATING_RESOURCES;
			case 3: return JAudimusStates.AUDIMUS_SUSPENDED;
			case 4: return JAudimusStates.AUDIMUS_LISTENING;
			case 5: return JAudimusStates.AUDIMUS_PROCESSING;
			default: throw new RuntimeException("Unknown State!");
		}
	}

	/**
	 * Inverse of the mapping above, used when waiting for a state.
	 */
	private int convertState(JAudimusStates s) {
		switch (s) {
			case AUDIMUS_DEALLOCATED: return 0;
			case AUDIMUS_ALLOCATING_RESOURCES: return 1;
			case AUDIMUS_DEALLOCATING_RESOURCES: return 2;
			case AUDIMUS_SUSPENDED: return 3;
			case AUDIMUS_LISTENING: return 4;
			case AUDIMUS_PROCESSING: return 5;
			default: throw new RuntimeException("Unknown State!");
		}
	}

	public int audimus_setArchitectureFilePath(File file) {
		// A path that does not exist returns AUDIMUS_FILE_NOT_FOUND without calling the native
		// side.
		int rc = AUDIMUS_FILE_NOT_FOUND;
		if (file.exists())
			try {
				// Native strings are passed as ISO-8859-1 bytes with an explicit trailing NUL.
				// Characters outside Latin-1 are replaced by String.getBytes. The same encoding is
				// used by every String-to-native wrapper below.
				rc = audimus_setArchitectureFilePath((file.getAbsolutePath() + "\0").getBytes("iso-8859-1"), handle);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				rc = AUDIMUS_ERROR;
			}

		return rc;
	}

	public boolean audimus_setParameter(String name, String value) {
		return audimus_setParameter(name, value, handle);
	}

	public String audimus_getParameter(String name) {
		return audimus_getParameter(name, handle);
	}

	public int audimus_registerRecognitionListener(IAudimusEventListener listener) {
		return audimus_registerRecognitionListener(listener, handle);
	}

	public int audimus_unRegisterRecognitionListener(IAudimusEventListener listener) {
		return audimus_unRegisterRecognitionListener(listener, handle);
	}

	// ---- users ----
	/**
	 * Registers a user and prepares it to be loaded. The user is uniquely identified by its identifier.
	 *
	 * @param user the user
	 * @return <code>AUDIMUS_NO_ERROR</code> if no error
	 */
	public int audimus_registerUser(UserDescriptor user) {
		return audimus_registerUser(user, handle);
	}

	/**
	 * Unregisters a user and subsequently unloads it from memory. The user cannot be unloaded if it is being used by a task.
	 * @param userId the user identifier
	 * @return <code>AUDIMUS_NO_ERROR</code> if no error
	 */
	public int audimus_unregisterUser(String userId) {
		try {
			return audimus_unregisterUser((userId + "\0").getBytes("iso-8859-1"), handle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return AUDIMUS_ERROR;
		}
	}

	/**
	 * Activates the specified user if it exists and reloads its models
	 *
	 * @param userId the user identifier
	 * @return <code>AUDIMUS_NO_ERROR</code> if no error
	 */
	public int audimus_activateUser(String userId) {
		try {
			return audimus_activateUser( (userId + "\0").getBytes("iso-8859-1"), handle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return AUDIMUS_ERROR;
		}
	}

	/**
	 * Returns a list with all registered user ids
	 *
	 * @return list with all registered user ids
	 */
	public String[] audimus_getUserModels() {
		return audimus_getUserModels(handle);
	}

	/**
	 * Returns a list with all loaded user ids (i.e., users that are active and have loaded models)
	 *
	 * @return list with all loaded user ids
	 */
	public String[] audimus_getLoadedUsers() {
		return audimus_getLoadedUsers(handle);
	}


	// ------ Tasks ------
  public int audimus_registerTask(TaskDescriptor taskDescriptor) {
		if (taskDescriptor != null)
	  	return audimus_registerTask(taskDescriptor, handle);

		// A null descriptor returns -1, which is not one of the named codes and differs from
		// AUDIMUS_ERROR.
		return -1;
	}

	public int audimus_registerTask(String taskName, String srgsfilePath, String pathToModels) {

    // Verify if input files exist in the system
    if (!(new File(srgsfilePath).exists())) {
      System.err.println("SRGS file not found: " + srgsfilePath);
      return AUDIMUS_FILE_NOT_FOUND;
    }
    if (!(new File(pathToModels).isDirectory())) {
      System.err.println("Models dir doesn't exist: " + pathToModels);
      return AUDIMUS_FILE_NOT_FOUND;
    }

  	try {
  		return audimus_registerTask((taskName + "\0").getBytes("iso-8859-1"),
  																(srgsfilePath + "\0").getBytes("iso-8859-1"),
                                  (pathToModels + "\0").getBytes("iso-8859-1"),
                                  handle);
  	} catch (UnsupportedEncodingException e) {
  		e.printStackTrace();
  		return AUDIMUS_ERROR;
  	}
	}

	public boolean audimus_isTaskRegistered(String taskName) {
  	try {
  		return audimus_isTaskRegistered((taskName + "\0").getBytes("iso-8859-1"), handle);
  	} catch (UnsupportedEncodingException e) {
  		e.printStackTrace();
  		return false;
  	}
	}

	public int audimus_unregisterTask(String taskName) {
		// Null or empty names return AUDIMUS_ERROR without a native call. The load and unload
		// wrappers follow the same rule.
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_unregisterTask((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return AUDIMUS_ERROR;
	  	}

		return AUDIMUS_ERROR;
	}

	public int audimus_loadTask(String taskName) {
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_loadTask((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return AUDIMUS_ERROR;
	  	}

		return AUDIMUS_ERROR;
	}

	public int audimus_unloadTask(String taskName) {
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_unloadTask((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return AUDIMUS_ERROR;
	  	}

		return AUDIMUS_ERROR;
	}

	public int audimus_activateTask(String taskName) {
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_activateTask((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return AUDIMUS_ERROR;
	  	}

		// Unlike unregister, load and unload, an empty or null name here yields
		// AUDIMUS_INVALID_ARGUMENT.
		return AUDIMUS_INVALID_ARGUMENT;
	}

	/**
	 * Activates all provided tasks
	 *
	 * @param taskNames list of tasks' identifiers to activate
	 * @return error code
	 */
	public int audimus_activateTasks(List<String> taskNames) {
		return audimus_activateTasks(taskNames.toArray(new String[0]), handle);
	}

	/**
	 * Activates all provided tasks assigning a weight to each one. If tasks.length != weight.length an error is returned.
	 *
	 * The weight of each tasks is not normalized to the sum of all active tasks weights.
	 *
	 * In the case we want to favor one of the tasks over the others we must do it manually.
	 *
	 * For example: activate all tasks with a weight of 1.0 except the one that we want to favor, give weight of 2.0 to it.
	 *
	 * @param taskNames list of tasks' identifiers to activate
	 * @param weights weight for each task. Must be 1:1 association between the item in both lists
	 * @return error code
	 */
	public int audimus_activateTasks(List<String> taskNames, float[] weights) {
		// A length mismatch returns -1 before any task is touched.
		if (taskNames.size() != weights.length) {
			System.err.println("audimus_activateTasks: number of tasks doesn't match number of weights");
			return -1;
		}

		return audimus_activateTasks(taskNames.toArray(new String[0]), weights, handle);
	}

	/**
	 * Returns the name of all registered tasks
	 *
	 * @return the name of all registered tasks
	 */
	public String[] audimus_getTasknames() {
		return audimus_getTasknames(handle);
	}

	public boolean audimus_isTaskLoaded(String taskName) {
		// Null or empty names report false, as in audimus_isTaskActivated.
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_isTaskLoaded((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return false;
	  	}

		return false;
	}

	public boolean audimus_isTaskActivated(String taskName) {
		if ((taskName != null) && (taskName.length() > 0))
	  	try {
	  		return audimus_isTaskActivated((taskName + "\0").getBytes("iso-8859-1"), handle);
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return false;
	  	}

		return false;
	}

	/**
	 * Writes a buffer to a jaudimus task. Data will be analyzed if the task is loaded. If it is activated too then recognition
	 * results may be returned through the registered <code>IAudimusEventListener</code>
	 *
	 * @param buffer audio data
	 * @param off offset of the first byte to write
	 * @param len number of bytes to write
	 * @return error code
	 */
	public int write(byte[] buffer, int off, int len) {
		return audimus_write(buffer, off, len, handle);
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Single-byte writes are dropped; only the array form reaches the engine.
				System.err.println("JAudimusOutputStream.write: ignoring single byte write request");
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				JAudimus.this.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				// Stream flush never waits for pending data to be processed.
				JAudimus.this.audimus_flush(false);
			}

			// Closing the stream deallocates the engine and releases the native handle of this
			// whole JAudimus instance, not just this stream.
			@Override
			public void close() throws IOException {
				JAudimus.this.audimus_deallocate();
				JAudimus.this.audimus_finalize();
			}
		};
	}

	/**
	 * Flushes data. This method is non blocking unless <code>wait</code> is set to true
	 *
	 * @param wait <code>true</code> if this method should block until pending data is flushed
	 * @return error code
	 */
	public int audimus_flush(boolean wait) {
		return audimus_flush(wait, handle);
	}

	/**
	 * Recognizes the given file
	 *
	 * @param file <code>File</code> to be recognized
	 * @return error code
	 */
	public int audimus_recognizeFile(File file) {
		try {
			return audimus_recognizeFile((file.getAbsolutePath() + "\0").getBytes("iso-8859-1"), handle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return AUDIMUS_ERROR;
		}
	}

	/**
	 * Returns the requested license parameter
	 *
	 * @param descriptor License parameter descriptor
	 * @param name License parameter name
	 *
	 * @return license parameter
	 */
	public static String audimus_getLicenseParameter(String descriptor, String name) {
  	// Only descriptor is checked. A null name is sent as the text "null". This call needs no
  	// instance handle.
  	if ((descriptor != null) && (descriptor.length() > 0))
	  	try {
	  		return audimus_getLicenseParameter((descriptor + "\0").getBytes("iso-8859-1"),
	  																	     (name + "\0").getBytes("iso-8859-1"));
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  		return null;
	  	}

		return null;
	}

	public int recognize(File file, AudioFormat format) throws FileNotFoundException {
		// Non-streaming, so this blocks until the file is read to its end or streaming is stopped.
		FileInputStream in = new FileInputStream(file);
		try {
			return recognize(in, format, false);
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
	}

	public int recognize(final InputStream inStream, final AudioFormat audioFormat, boolean streaming) {
		// In streaming mode the same method runs non-streaming on a thread named
		// "jAudimusStreamer", and this call returns at once. AUDIMUS_NO_ERROR then means only that
		// the thread was started, not that any audio was recognized.
		if (streaming) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					recognize(inStream, audioFormat, false);
					System.err.println("\t\tExiting jAudimusStreamer");
				}
			}, "jAudimusStreamer").start();

			return AUDIMUS_NO_ERROR;
		}

		// With no format, 160 bytes per write are used. The URL overload always takes this path
		// because its format stays null.
		int size = 160;

		int read;
		int result = AUDIMUS_NO_ERROR;
		byte[] bytes;

		if (audioFormat != null)
			size = (int)(audioFormat.getSampleRate() * audioFormat.getChannels() * (audioFormat.getSampleSizeInBits() / 8) * 0.01);		// 10 msec of audio

		bytes = new byte[size];

		// Audio is pushed only while allowStreaming is true, which only audimus_start sets; before
		// audimus_start, or after pause, interrupt or deallocate, the loop writes nothing and the
		// method goes straight to the flush.
		while (allowStreaming) {
			try {
				read = inStream.read(bytes, 0, bytes.length);
				if (read == -1) {
					System.err.println("\t\tJAudimus.recognize: inStream has finished");
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = AUDIMUS_ERROR;
				break;
			}
			// Only the bytes actually read are written, so a short final read is not padded.
			audimus_write(bytes, 0, read, handle);
		}

		audimus_flush(false);
		return result;
	}

	public int recognize(AudioInputStream inStream, boolean streaming) {
		return recognize(inStream, inStream.getFormat(), streaming);
	}

	public int recognize(URL audioFile, boolean streaming) throws IOException {
		InputStream is = null;
		AudioFormat format = null;

		URLConnection uc = audioFile.openConnection();
		uc.connect();

		is = uc.getInputStream();

		// A streaming call returns while the streamer thread still reads the stream, so only the
		// blocking call closes it.
		try {
			return recognize(is, format, streaming);
		} finally {
			if (!streaming)
				is.close();
		}
	}

	public List<String> getActiveTasks() {
		String[] tasks = audimus_getTasknames(handle);
		List<String> activeTasks = new ArrayList<String>();

		// Each registered name costs one native query. The result keeps the order returned by
		// audimus_getTasknames.
		for (String t: tasks)
			if (audimus_isTaskActivated(t))
				activeTasks.add(t);

		return activeTasks;
	}

	/**
	 * Returns the raw handle. Provided for other native invocations
	 *
	 * @return raw handle
	 */
	public int getHandle() {
		return handle;
	}

}
