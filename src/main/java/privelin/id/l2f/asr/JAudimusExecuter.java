/*
 * Demo that loads a fixed XML configuration, registers an adapter listener, starts processing and
 * runs until standard input yields one byte.
 */
package privelin.id.l2f.asr;

import java.io.File;

public class JAudimusExecuter {

	public static void main(String[] args) {
		try{
			File file = new File("E:\\Temp\\norm\\2013-01-25\\audimus.ssnt.xml");
			JAudimusExecute execute = new JAudimusExecute(file);
			execute.registerListener(new AudimusEventListenerAdapter());
			execute.start();
			System.in.read();
		
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

}
