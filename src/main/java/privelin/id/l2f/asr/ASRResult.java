package privelin.id.l2f.asr;

/**
 * A recognition result: the recognized text.
 */
public class ASRResult {

	private String text;

	public ASRResult(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The value is inserted as it is, without escaping, as in TaskDescriptor.toXML.
	 */
	public String toNLSML() {
		return "<result><interpretation><input mode=\"speech\">" + text + "</input></interpretation></result>";
	}
}
