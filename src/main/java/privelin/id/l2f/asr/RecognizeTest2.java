/*
 * Command-line test whose fields args4j fills from -xmlFile and -audioFile. process builds a
 * JAudimus recognizer from the XML file with this object as its listener. It then either streams a
 * whole audio file through the recognizer (start, recognize, pause, deallocate) or starts it and
 * waits for a byte on standard input. A missing XML path, a missing audio file or unreadable audio
 * ends the JVM with System.exit(-1). Other exceptions reach main, which prints the message and the
 * option usage.
 */
package privelin.id.l2f.asr;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Programa para teste simples do Audimus usando a API Java do mesmo.
 */
public class RecognizeTest2 implements IAudimusEventListener {
	
	private JAudimus recognizer;
	
	/**
	 * args4j sets these private fields directly when it parses; the setters below allow setting
	 * them without a command line.
	 */
	@Option(name="-xmlFile", 	usage="Audimus XML filename")
	private String xmlFilename;
	
	@Option(name="-audioFile", 	usage="Audio file to process")
	private String audioFilename;
	
	public void setXmlFilename(String xmlFilename) {
		this.xmlFilename = xmlFilename;
	}
	
	public void setAudioFilename(String audioFilename) {
		this.audioFilename = audioFilename;
	}
	
	public String getXmlFilename() {
		return xmlFilename;
	}
	
	public String getAudioFilename() {
		return audioFilename;
	}
	
	
	/**
	 * Same sequence as in RecognizeTest: set the path, allocate, then register. Any return below 1
	 * throws.
	 */
	private void prepareRecognizer(String config) throws Exception {
		recognizer = new JAudimus();
		
		int ret = recognizer.audimus_setArchitectureFilePath( new File(config));
		if(ret < 1){
			System.out.println("ERROR : " + ret );			
			throw new Exception("Ocorreu um erro com o motor de reconhecimento de fala.");
		}
		
		// -3027 is tested before the generic ret < 1 test so it gets its own message.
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
	 * Interrupts, deallocates and finalizes in that order, and stops with an exception at the
	 * first failing step.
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
		System.out.println("RESULT : " + recognition);
		System.out.println("RESULT : " + recognition.toNLSML());
	}
	
	@Override
	public void eventDecoderHypothesis(ASRResult decoderhyp){
	}
	
	
	public void process() throws Exception { 
		// An empty string counts as missing. System.exit means process never returns in that case.
		if (xmlFilename != null && !xmlFilename.isEmpty())
			prepareRecognizer(xmlFilename);
		else {
			System.err.println("Mandatory parameter '-xmlFile' was not specified");
			System.exit(-1);
		}
		
		if (audioFilename != null && !audioFilename.isEmpty()) {
			File f = new File(audioFilename);
			// Existence is checked first so a missing file gets its own message rather than the
			// generic open failure below.
			if (!f.exists()) {
				System.err.println("Audio file not found: " + f.getAbsolutePath());
				System.exit(-1);
			}
				
			AudioInputStream inputStream = null;
			try {
				// AudioSystem picks a reader from the file's content; a type it cannot read throws
				// and reaches the catch below.
				inputStream = AudioSystem.getAudioInputStream(f);
			} catch (Exception ex) {
				System.err.println("Failed to open audio file: " + f.getAbsolutePath());
				ex.printStackTrace();
				System.exit(-1);
			}
			
			recognizer.audimus_start();
			// Prints whatever recognize returns once the call has returned.
			int recogOutput = recognizer.recognize(inputStream, false);
			System.out.println("Finish sending audio to Audimus: " + recogOutput);
			recognizer.audimus_pause();
			System.out.println("Paused Audimus");
			
			System.out.println("Will deallocate audimus");
			// This path pauses and deallocates directly; it does not call interrupt or finalize
			// the way deallocate() does.
			recognizer.audimus_deallocate();
			System.out.println("Deallocated Audimus");
			
		} else {

			// Without an audio file the recognizer gets no stream here. process returns after one
			// stdin byte or a read error, with the recognizer still started.
			recognizer.audimus_start();
			System.out.println("Started Audimus");
			
			System.out.println("Press any key to finish");
			
			try {
				System.in.read();
			} catch (Exception ex) {
				// IGNORE			
			}
		}
	}
	
	public static void main(String[] args) {
		
		RecognizeTest2 recognizeTest2 = new RecognizeTest2();
		
		// The parser discovers the @Option fields on the given object.
		CmdLineParser parser = new CmdLineParser(recognizeTest2);
		
		try {
			// A parse error and any exception from process, including recognizer errors, land in
			// the same catch, so usage is printed for both.
			parser.parseArgument(args);
		
			recognizeTest2.process();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			parser.printUsage(System.err);
		}
	}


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
		// Unlike RecognizeTest, this class prints story events.
		System.out.println("Story: " + story);
	}


	@Override
	public void eventAED(int startTime, int endTime, int condensedType, float score, float scaledScore, float energy, String modelName, String condensedModelName) {	
	}
}
