/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it cares
 * about, as the engine test's endpoint recorder does with start and end of speech. Any callback
 * left alone drops its event with no effect.
 */
package privelin.id.l2f.asr;

/**
 * Ignores every event. Extend it to handle only some of them.
 */
public class AudimusEventListenerAdapter implements IAudimusEventListener {
	@Override
	public void eventEndpointEOS(int hnsamples, float htime) { }

	@Override
	public void eventEndpointSOS(int hnsamples, float htime) { }

	@Override
	public void eventEndpointEnergy(float energy) { }

	@Override
	public void eventDTWFound() { }

	/**
	 * Results and hypotheses are dropped here as well, so a subclass that wants the recognized
	 * text must override these two.
	 */
	@Override
	public void eventDecoderResult(ASRResult recognition) { }

	@Override
	public void eventDecoderHypothesis(ASRResult decoderhyp) { }

	@Override
	public void eventAverager(int hnStart, int hnEnd, int nvar, float avg) { }

	@Override
	public void eventJingleEOS(int hnSamples) { }

	@Override
	public void eventJingleSOS(int hnSamples) { }

	@Override
	public void eventNNSEpochTime(int epochID, float sync) { }

	@Override
	public void eventAngle(float angle) { }

	@Override
	public void eventStory(String story) { }

	@Override
	public void eventAED(int startTime, int endTime, int condensedType, float score, float scaledScore, float energy, String modelName, String condensedModelName) { }
}
