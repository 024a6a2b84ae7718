/*
 * Microphone recognition demo. main opens a 16 kHz, 16-bit, mono, signed, little-endian capture
 * line, builds a JAudimus recognizer from an XML file with this object as its listener, and feeds
 * it the line's audio. Standard input then drives the run: a newline toggles between started and
 * paused, and 'q' or end of input tears the recognizer down before the line closes. Only the
 * endpoint start/end and final-result callbacks print anything.
 */
package privelin.id.l2f.asr;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * 
 * All these test set-ups do recognition over the microphone
 *
 */
public class RecognizeTest implements IAudimusEventListener {
	
	/**
	 * Null until prepareRecognizer and again after deallocate; start, pause and setInputStream
	 * assume it is set.
	 */
	private JAudimus recognizer;
	
	/**
	 * Every step treats a return below 1 as an error and throws before the next step runs.
	 */
	private void prepareRecognizer(String config) throws Exception {
		recognizer = new JAudimus();
		
		int ret = recognizer.audimus_setArchitectureFilePath( new File(config));
		if(ret < 1){
			System.out.println("ERROR : " + ret );			
			throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
		}
		
		// -3027 is tested first so it gets its own message; it would also satisfy the generic ret
		// < 1 test.
		ret = recognizer.audimus_allocate();
		/*
		 * Verifica se existem erros na inicializacao do recognizer
		 */
		if(ret == -3027){
			System.out.println("ERROR : " + ret );			
			
				throw new Exception("A Licença do motor de reconhecimento (Audimus) expirou.");				
			
		} 
		
		if(ret < 1){
			System.out.println("ERROR : " + ret );			
				throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
			
		} 
		
		// Registration happens only after allocation succeeded, so the recognizer's callbacks
		// reach the event methods below.
		recognizer.audimus_registerRecognitionListener(this);
		
		/*
		 * Verifica se existem erros na inicializacao do recognizer
		 */
		if(ret < 1){
			System.out.println("ERROR : " + ret );			
			throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
		}
	}
	
	/**
	 * Interrupts, deallocates and finalizes in that order. A failing step throws and leaves the
	 * field set, so a later call starts again from the interrupt. After success the field is null,
	 * which makes repeated calls no-ops.
	 */
	public void deallocate() throws Exception{
		if(recognizer != null){
			int ret = recognizer.audimus_interrupt();
			/*
			 * Verifica se existem erros
			 */
			if (ret < 1) {
				System.out.println("ERROR : " + ret );							
				throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
			}
			
			ret = recognizer.audimus_deallocate();
			/*
			 * Verifica se existem erros
			 */
			if (ret < 1) {
				System.out.println("ERROR : " + ret );
				throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
			}

			recognizer.audimus_finalize();
			
			recognizer = null;
		}
		
	}
	
	
	public int start(){
		return recognizer.audimus_start();
	}
	
	public int pause(){
		return recognizer.audimus_pause();
	}
	
	public void setInputStream(AudioInputStream in, AudioFormat format){
		// The format given by main matches the capture line's own format.
		recognizer.recognize(in, format, true);
	}
	
	@Override
	public void eventEndpointEOS(int hnsamples, float htime){
		System.out.println("EOS");
	}
	
	@Override
	public void eventEndpointSOS(int hnsamples, float htime){
		System.out.println("SOS");
	}
	
	@Override
	public void eventEndpointEnergy(float energy){
	}
	
	@Override
	public void eventDTWFound(){
	}
	
	@Override
	public void eventDecoderResult(ASRResult recognition){
		// Prints the result twice: through toString and as NLSML.
		System.out.println("RESULT : " + recognition);
		System.out.println("RESULT : " + recognition.toNLSML());
	}
	
	@Override
	public void eventDecoderHypothesis(ASRResult decoderhyp){
	}
	
	
	public static void main(String[] args) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {}
		try{						
				    // The arguments are 16000 Hz, 16 bits, 1 channel, signed, and false for
				    // little-endian byte order.
				    TargetDataLine line = AudioSystem.getTargetDataLine(new AudioFormat(16000f, 16, 1, true, false));
				    
				    
					RecognizeTest test = new RecognizeTest();
					try{										
						test.prepareRecognizer("resources/audimus/recognize16k.xml");
						// The line must be opened and started before capture begins; the
						// AudioInputStream below reads from it.
						line.open();
					    line.start();
					    AudioInputStream ais = new AudioInputStream(line);
						test.setInputStream(ais, new AudioFormat(16000f, 16, 1, true, false));
						test.start();
						System.out.println("Started");
						// Tracks the state set by the last call: true right after test.start.
						boolean start = true;
						System.out.println("Press 'q' to terminate. 'enter' will switch between started and paused states");
						while(true){
	        				int read = System.in.read();
	        		       	// Only '\n' toggles, so Enter toggles once also where it sends "\r\n".
	        		       	if(read == '\n'){
	        		       		if(start){
	        		       			test.pause();
	        		       		}
	        		       		else{
	        		       			test.start();
	        		       		}
	        		       		start = !start;
	        		       		continue;
        		       		}
	        		       	
	        		       	// 'q', or the end of input, tears the recognizer down and leaves the loop.
	        		       	if(read == 'q' || read == -1){
	        		       		test.deallocate();
	        		       		break;
	        		       	}
	        		}
					}catch (Exception e) {
						e.printStackTrace();
					}finally {
						// The line is closed whether the loop ended normally or an exception came
						// from the recognizer or stdin.
						line.close();
					}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}


	/**
	 * The remaining callbacks exist only to satisfy the listener interface and ignore their
	 * events.
	 */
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
	public void eventStory(String story) {
	}


	@Override
	public void eventAED(int startTime, int endTime, int condensedType, float score, float scaledScore, float energy, String modelName, String condensedModelName) {	
	}
}
