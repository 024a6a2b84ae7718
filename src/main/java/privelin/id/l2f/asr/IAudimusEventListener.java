/*
 * Declares the callbacks that a recognizer or engine calls while it processes audio. They cover
 * speech start and end with sample counts, energy, decoder results and hypotheses as ASRResult,
 * and other detector events. An implementation must define all thirteen methods, or extend
 * AudimusEventListenerAdapter to get empty ones.
 */
package privelin.id.l2f.asr;

/**
 * Receives the events of a recognizer or of a component engine.
 */
public interface IAudimusEventListener {
	/**
	 * In the engine test, a tone filling samples 8000 to 12799 gives SOS with 8000 and EOS with
	 * 12800.
	 */
	public void eventEndpointEOS(int hnsamples, float htime);
	public void eventEndpointSOS(int hnsamples, float htime);
	public void eventEndpointEnergy(float energy);
	public void eventDTWFound();
	public void eventDecoderResult(ASRResult recognition);
	public void eventDecoderHypothesis(ASRResult decoderhyp);
	public void eventAverager(int hnStart, int hnEnd, int nvar, float avg);
	public void eventJingleEOS(int hnSamples);
	public void eventJingleSOS(int hnSamples);
	public void eventNNSEpochTime(int epochID, float sync);
	public void eventAngle(float angle);
	public void eventStory(String story);
	public void eventAED(int startTime, int endTime, int condensedType, float score, float scaledScore, float energy, String modelName, String condensedModelName);
}
