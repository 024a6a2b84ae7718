/*
 * Holds a named set of paths for weights, stats and priors, plus the name of the owning task, and
 * renders them through toXML as a model element targeting forwardMLP.
 */
package privelin.id.l2f.asr;

public class UserDescriptor
{
   private String name = "";
   private String owner = "";

   private String weightsPath = "";
   private String statsPath = "";
   private String priorsPath = "";

   public UserDescriptor ( String name )
   {
      this.name = name;
   }

   public void setWeights( String path )
   {
      weightsPath = path;
   }

   public void setStats( String path )
   {
      statsPath = path;
   }

   public void setPriors( String path )
   {
      priorsPath = path;
   }

   public void setOwner( String task_name )
   {
      owner = task_name;
   }

   public String getName( )
   {
      return name;
   }

   public String getWeights( )
   {
      return weightsPath;
   }

   public String getStats( )
   {
      return statsPath;
   }

   public String getPriors( )
   {
      return priorsPath;
   }

   public String getOwner( )
   {
      return owner;
   }

   public String toXML()
   {
      String res = "";
      // Paths are inserted into single-quoted attributes as stored; unset paths give empty values,
      // and the owner is not written.
      res += "<model name ='" + name + "' enable='true' target='forwardMLP' >";
      res += "<arg name='weights' value='"+ weightsPath + "'/>";
      res += "<arg name='stats' value='"+ statsPath + "'/>";
      res += "<arg name='priors' value='"+ priorsPath + "'/>";
      res += "</model>";

      return res;
   }
}
