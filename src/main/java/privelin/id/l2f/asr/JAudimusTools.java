/*
 * Loads its own native library and declares static native helpers. getResultExtractor obtains a
 * handle from two file paths and wraps it in a ResultExtractor, which later calls the protected
 * extract and release methods here with that handle.
 */
package privelin.id.l2f.asr;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * This class implements a java wrapper for the mergefeatures.
 */
public class JAudimusTools {
	
	static {
		// As in JAudimusExecute, the name gets a "D" suffix on Windows when audimus.debug=true.
		String libraryName = "jAudimusTools";
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1  &&
		    Boolean.parseBoolean(System.getProperty("audimus.debug", "false"))) { //This is a very inelegant way to load the Debug DLLs
			libraryName += "D";
		}			
		System.loadLibrary(libraryName);
	}
	
	public native boolean mergeFeatures(String[] args, int size, String xmlContents);
	private static native int getResultsExtractorHandle(byte[] configPath, byte[] modelsPath);
	protected static native void releaseResultsExtractorHandle(int handle);
	protected static native String[] extractNLSMLResults(int handle, byte[] asr_result);
	protected static native String[] extractTextResults(int handle, byte[] asr_result);
	
	
	public static ResultExtractor getResultExtractor(File configFile, File modelsFile) {
		try {
			// Both paths go to native code as NUL-terminated ISO-8859-1 bytes. The method returns
			// null only if that charset is reported as unsupported.
			int h = getResultsExtractorHandle( (configFile.getAbsolutePath() + "\0" ).getBytes("iso-8859-1"), 
					 						   (modelsFile.getAbsolutePath()  + "\0").getBytes("iso-8859-1"));
			return new ResultExtractor(h);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
}
