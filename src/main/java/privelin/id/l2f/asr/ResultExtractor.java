/*
 * Owns a native extractor handle obtained through JAudimusTools and turns recognizer result
 * strings into NLSML or text result arrays. release frees the handle once and marks it -1, and
 * finalize calls release.
 */
package privelin.id.l2f.asr;

import java.io.UnsupportedEncodingException;

public class ResultExtractor {

	private int handle;
	
	protected ResultExtractor(int h){
		this.handle = h;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.release();
	}
	
	public void release(){
		if(this.handle != -1){			
			JAudimusTools.releaseResultsExtractorHandle(this.handle);
			this.handle = -1;
		}
	}
	
	public String[] extractNLSMLResults(String asr_result) {
		try {
			// The result goes over as NUL-terminated ISO-8859-1 bytes; an encoding failure yields
			// an empty array.
			return JAudimusTools.extractNLSMLResults(this.handle, (asr_result + "\0").getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String[0];
		}
	}
	
	public String[] extractTextResults(String asr_result) {
		try {
			return JAudimusTools.extractTextResults(this.handle, (asr_result + "\0").getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String[0];
		}
	}
	
}
