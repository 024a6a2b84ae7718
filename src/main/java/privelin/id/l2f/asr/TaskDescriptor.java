/*
 * Describes a decoder task as a name plus file paths for the word list, lexicon, language model,
 * phones, HMM and task XML. load fills it by scanning a task directory and choosing between
 * alternative files by which ones exist, while the setters let callers fill it by hand. toXML
 * renders a model element for fstDecoder. Flags set through deleteOnExit are acted on in finalize,
 * which either empties and removes the language model's directory or deletes three of the files.
 */
package privelin.id.l2f.asr;

import java.io.File;
import java.io.FilenameFilter;

// holds the necessary information to
// feed and load a new task to the decoder

public class TaskDescriptor
{
   private String name = "";
   private String wordListPath = "";
   private String lexiconPath = "";
   private String langModelPath = "";
   private String phonesPath = "";
   private String hmmPath = "";
   private String xmlPath = "";
   
   // file cleanup flags, used on finalization
   private boolean _deleteOnExit = false;
   /**
    * When true, finalize removes the whole directory returned by getBaseDir instead of only the
    * individual files.
    */
   private boolean _deleteContainerDir = false;

   public TaskDescriptor ( )
   {
      this.wordListPath = "";
      this.lexiconPath = "";
      this.langModelPath = "";
      this.phonesPath = "";
      this.hmmPath = "";
   }

   /**
    * Only the name is set; every path stays empty until its setter runs.
    */
   public TaskDescriptor ( String name )
   {
      this.name = name;
   }

   /**
    * Builds a descriptor from a task directory. Returns null if the directory is missing, if the
    * count of files ending in ".xml" is not exactly one, or if any required file is absent. Every
    * other file name is derived from that xml file's base name.
    */
   public static TaskDescriptor load( File dir )
   {
      if ( dir == null || dir.exists() == false )
         return null;
      
      TaskDescriptor td = new TaskDescriptor();

      // Every occurrence of task is stripped from the directory name, so task42 gives the name 42.
      td.setName( dir.getName().replace("task", "") );

      // The filter tests only the name ending, so "foo.xml" counts but "fooxml" does not.
      File[] files = dir.listFiles( XMLExtensionFilenameFilter );
      if ( files.length != 1 )
         return null;
      
      td.setXMLFilename( files[0].getAbsolutePath() );

      // Everything after the last dot is dropped, so news.xml gives news, which then names every
      // other task file.
      String fileBasename = Utils.getFileBasename( files[0].getName() );

      // The language model is news.fst if present, else news.lm.fst; if neither exists the load
      // fails.
      File file = new File( dir, fileBasename + ".fst" );
      if ( file.exists() == false ) {
         file = new File( dir, fileBasename + ".lm.fst" );
         if ( file.exists() == false )
            return null;
         td.setLangModel( file.getAbsolutePath() );
      } else {
         td.setLangModel( file.getAbsolutePath() );
      }

      // A news.lex.fst lexicon needs nothing more, while the news.sampa alternative also requires
      // phones.sampa, and only that branch sets the phones path.
      file = new File( dir, fileBasename + ".lex.fst" );
      if ( file.exists() == false )
      {
         file = new File( dir, fileBasename + ".sampa" );
         if ( file.exists() == false )
            return null;

         td.setLexicon( file.getAbsolutePath() );

         file = new File( dir, "phones.sampa" );
         if ( file.exists() == false )
            return null;
         td.setPhones( file.getAbsolutePath() );
      } else
         td.setLexicon( file.getAbsolutePath() );

      File vocab = new File( dir, fileBasename + ".vocab" );
      if ( vocab.exists() == false )
         return null;
       
      td.setWordList( vocab.getAbsolutePath() );


      // A shared hmm.macros is preferred over the task-specific news.hmm.
      file = new File( dir, "hmm.macros" );
      if ( file.exists() == false ) {
         file = new File( dir, fileBasename + ".hmm" );
         if ( file.exists() == false )
            return null;
         td.setHMM( file.getAbsolutePath() );
      } else
         td.setHMM( file.getAbsolutePath() );
       
      return td;
   }

   /**
    * If requested, removes the files from disk
    */
   protected void finalize()
   {
      // The container flag takes precedence: it deletes each file listed in the language model's
      // directory before the directory itself, since a non-empty directory cannot be deleted;
      // otherwise only the word list, lexicon and language model files are removed.
      if ( _deleteContainerDir )
      {
         File baseDir = getBaseDir();
         File[] files = baseDir.listFiles();
         for ( File f : files ) {
            f.delete();
         }
         baseDir.delete();
      } else if ( _deleteOnExit ) {
         (new File( wordListPath )).delete();
         (new File( lexiconPath )).delete();
         (new File( langModelPath )).delete();
      }
   }

   public void deleteOnExit() {
      _deleteOnExit = true;
   }

   public File getBaseDir() {
      // The base directory is the parent of the language model file, so it depends on setLangModel
      // having run.
      return (new File( langModelPath )).getParentFile();
   }

   /**
    * Passing false behaves like deleteOnExit(); true also makes finalize remove the whole base
    * directory.
    */
   public void deleteOnExit( boolean removeContainerDir )
   {
      _deleteOnExit = true;
      _deleteContainerDir = removeContainerDir;
   }

   public void setWordList( String path )
   {
      wordListPath = path;
   }

   public void setLexicon( String path )
   {
      lexiconPath = path;
   }

   public void setLangModel( String path )
   {
      langModelPath = path;
   }

   public void setPhones( String path )
   {
      phonesPath = path;
   }

   public void setHMM( String path )
   {
      hmmPath = path;
   }

   public void setName( String _name )
   {
      name = _name;
   }

   public void setXMLFilename( String filename )
   {
      xmlPath = filename;
   }

   public String getWordList( )
   {
      return wordListPath;
   }

   public String getLexicon( )
   {
      return lexiconPath;
   }

   public String getLangModel( )
   {
      return langModelPath;
   }

   public String getName( )
   {
      return name;
   }

   public String getPhones( )
   {
      return phonesPath;
   }

   public String getHMM( )
   {
      return hmmPath;
   }

   public String getXMLFilename( ) {
      return xmlPath;
   }

   public String toXML()
   {
      String res = "";
      
      // Values go into single-quoted attributes exactly as stored; the HMM and XML paths are not
      // written, and the priors provider is fixed to forwardMLP.
      res += "<model name ='" + name + "' state='active' target='fstDecoder' >";
      res += "<arg name='wordList' value='"+ wordListPath + "'/>";
      res += "<arg name='lexicon' value='"+ lexiconPath + "'/>";
      res += "<arg name='langModel' value='"+ langModelPath + "'/>";
      res += "<arg name='phones' value='"+ phonesPath + "'/>";
      res += "<arg name='priorsProvider' value='forwardMLP'/>";
      res += "</model>";

      return res;
   }

   /**
    * Matches by name suffix only, so a subdirectory named x.xml would also count toward the
    * single-match rule in load.
    */
   private static FilenameFilter XMLExtensionFilenameFilter = new FilenameFilter( )
   {
      public boolean accept( File dir, String name )
      {
         return name.endsWith( ".xml" );
      }
   };
}
