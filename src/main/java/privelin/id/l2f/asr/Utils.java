package privelin.id.l2f.asr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class Utils
{
 	/**
 	 * Creates a temporary directory and returns it.
 	 * Please make sure to delete the folder manually.
 	 */
 	public static File createTempDirectory( String suffix )
 	{
 		// Without the property, the current directory is used.
 		File tmpDir = new File( System.getProperty( "java.io.tmpdir", "." ) );
 		String unique_dirname = "";
 		try
 		{
 			// find a unique name for a directory
 			File f = File.createTempFile( "dir", suffix, tmpDir );
 			unique_dirname = f.getAbsolutePath();
 			// The temp file only reserves a unique path. It is deleted so that a directory can be
 			// created under the same name.
 			f.delete();
 		} catch ( IOException e )
 		{
 			e.printStackTrace();
 			// This fallback name is relative to the working directory, not tmpDir.
 			unique_dirname = "dir" + System.currentTimeMillis() + suffix;
 		}
 		File dir = new File( unique_dirname );
 		// The result of mkdir is not checked, so the returned directory may not exist.
 		dir.mkdir();
 		return dir;
 	}


 	public static String getFileBasename( String filename )
 	{
 		// Only the last dot counts: "a.b.c" gives "a.b". A name without a dot gives index -1 and
 		// throws.
 		return filename.substring( 0, filename.lastIndexOf( '.' ) );
 	}


	/**
	 * Compares the contents of two files. If there is any sort of errors reading the files,
	 * the method will try to return false and not throw exceptions
	 */
 	public static boolean equalContent( File file1, File file2 )
 	{
 		if ( file1 == null || file2 == null || file1.exists() == false || file2.exists() == false )
 			return false;
 		
 		// Different sizes settle the answer without reading either file.
 		if ( file1.length() != file2.length() )
 			return false;

 		try
 		{
 			String str1 = readFileFromDisk( file1 );
 			String str2 = readFileFromDisk( file2 );
	 		if ( str1.equals( str2 ) == false )
	 			return false;
 		} catch (Exception e)
 		{
 			return false;
 		}

 		return true;
 	}


 	/**
	* Moves a file from path 'src' to 'dst'. If file 'dst' already exists, its overwriten.
	* It uses fast file-system specific mechanisms to move files and if those fail, falls-back
	* to a slow byte-by-byte method.
 	*/
 	public static boolean moveFile( File src, File dst )
 		throws IOException
 	{
 		// If the source cannot be deleted after the copy, this returns false and both files
 		// remain.
 		if ( copyFile( src, dst ) )
 			return src.delete();
 		return false;
 	}



 	public static boolean copyFile( File src, File dst )
 		throws IOException
 	{
		FileInputStream fis = new FileInputStream( src );
		FileOutputStream fos;
		try { fos = new FileOutputStream( dst ); } catch ( IOException e ) { fis.close(); throw e; }

		try {
			// use fast channel transfer to copy the file; one transfer may move fewer bytes
			FileChannel fileChannel = fis.getChannel();	
			for ( long done = 0, size = src.length(); done < size; )
				done += fileChannel.transferTo( done, size - done, fos.getChannel() );

			// close channels
			fos.getChannel().close();
			fileChannel.close();

			// close streams
			fis.close();
			fos.close();

		} catch ( Exception e )
		{
			// Any failure of the channel copy reopens dst, which truncates it, and copies again in
			// full.
			e.printStackTrace();
			try { fis.close(); fos.close(); } catch ( Exception e2 ) { }

			// fall back to the slow & safe byte-by-byte method
			fis = new FileInputStream( src );
			try {
				// if dst cannot be opened, fos is still the closed stream of the first attempt
				fos = new FileOutputStream( dst );
				int bytesRead = 0;
				byte buffer[] = new byte[16 * 1024];
				while ( ( bytesRead = fis.read( buffer ) ) != -1 )
				{
					fos.write( buffer, 0, bytesRead );
				}
				fos.flush();
			} finally {
				fos.close();
				fis.close();
			}
		}
		// Reached whenever no exception escapes. Failures surface as IOException, not as false.
		return true;
 	}


	/**
	 * Opens a file from disk and reads its contents
	 */
	private static String readFileFromDisk( File f )
	 	throws Exception
	{
		// whole-file reading
			FileInputStream in = new FileInputStream( f );
			byte bytes[] = new byte[ (int)f.length() ];
			in.read( bytes );
			in.close();
			// One char per byte, so different bytes never read as equal text
			return new String( bytes, "ISO-8859-1" );
	}


	/**
	 * Saves the buffered data read from an InputStream
	 * to a FileOutputStream to the target "File" file.
	 * @param inputStream
	 * The opened input stream
	 * @param file
	 * The target file
	 * @return
	 * true for success, false for unable to create the file or write to it
	 */
	public static boolean saveStreamToFile( InputStream inputStream, File file )
	{
		// Once set, writing stops but the loop below still reads the input to its end.
		boolean shouldExit = false;
		FileOutputStream out = null;

		if ( inputStream == null )
			throw new IllegalArgumentException("InputStream is null");

		if ( file == null )
			shouldExit = true;
		else {

			// 1. ensure we may write the target file
			if ( false == file.exists() )
			{
				try {
					file.createNewFile();
				} catch( IOException e )
				{
					shouldExit = true;
				}
			}

			// 2. open file to write
			if ( false == file.canWrite() )
			{
				shouldExit = true;
			} else {
				try {
					out = new FileOutputStream( file );
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					shouldExit = true;
				}
			}
		}

		// 3. copy the data from the stream to the file; the stream is drained even on failure
		int read=-1;
		byte[] data = new byte[ 1024 * 2 ];
		try {
			while( (read = inputStream.read( data , 0 , data.length )) != -1 )
			{
				if ( shouldExit ) {
					// Keep reading so the caller's stream is fully drained.
					continue;
				}
				out.write( data, 0, read );
			}

		} catch (IOException e) {
			e.printStackTrace();
			shouldExit = true;
		}
		finally {
			if( out != null )
			{
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		// False when the target could not be created or opened, or a read or write failed.
		return (shouldExit == false);
	}
}
