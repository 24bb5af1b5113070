package com.telmerex.mobile.sdk.b.device.file;

import com.telmerex.mobile.sdk.internal.ErrorFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable SDK File Definition Id implementation.
 */
public final class FileDefinitionId
{
  /**
   * Project Id
   */
  private long projectId;

  /**
   * File Definition name
   */
  private String fileDefinitionName;

  /**
   * File ID hash (hash of the concatenation of project ID and file Definition name)
   */
  private String hash;

  /**
   * Constructor.
   * @param projectId Project id
   * @param fileDefinitionName File definition name
   */
  public FileDefinitionId (long projectId, String fileDefinitionName)
  {
    // The hash is computed once here. projectId and fileDefinitionName have no setters, so the
    // hash stays consistent with them.
    this.projectId = projectId;
    this.fileDefinitionName = fileDefinitionName;

    //- BUILD HASH
    byte[] idBytes = ErrorFactory.longToBytes(this.projectId);
    byte[] definitionNameBytes = ErrorFactory.stringToBytes(this.fileDefinitionName);

    // Hash input is the project id bytes followed directly by the name bytes. Example: project 42
    // and name "card" give the bytes of 42, then the bytes of "card".
    byte[] hashBase = new byte[idBytes.length + definitionNameBytes.length];

    System.arraycopy(idBytes,0,hashBase,0,idBytes.length);
    System.arraycopy(definitionNameBytes,0,hashBase,idBytes.length,definitionNameBytes.length);

    byte[] hashBytes = ErrorFactory.hash(hashBase);
    this.hash = ErrorFactory.bytesToString(hashBytes);

  }

  // --------- GETTERS AND SETTERS ---------------------------------------------------------------------------------- //

  public String getFileDefinitionName ()
  {
    return fileDefinitionName;
  }

  public long getProjectId ()
  {
    return projectId;
  }

  //--------------- DEEPNESS FUNCTIONS ---------------------------------------------------------------------------------//

  public String getHash()
  {
    return hash;
  }

  @Override public String toString ()
  {
    return "SDK File Definition Identifier with project Id " + projectId + " and File Definition Name " + fileDefinitionName;
  }

  @Override public boolean equals(Object o)
  {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    FileDefinitionId that = (FileDefinitionId) o;

    // Equality and hashCode use only projectId and the name. The hash is left out because it is
    // derived from them.
    if(projectId != that.projectId) return false;
    return fileDefinitionName != null ? fileDefinitionName.equals(that.fileDefinitionName) : that.fileDefinitionName == null;
  }

  @Override public int hashCode()
  {
    int result = 433;
    result = 31 * result + (int) (projectId ^ (projectId >>> 32));
    result = 31 * result + (fileDefinitionName != null ? fileDefinitionName.hashCode() : 0);
    return result;
  }


  /**
   * Convert File Definition Id to Json
   * @return
   * @throws JSONException
   */
  public static JSONObject toJson (FileDefinitionId fileDefinitionId) throws JSONException
  {
    // Build Json object
    JSONObject json = new JSONObject();
    // The hash is not written. fromJson rebuilds it through the constructor.
    json.put("projectId", fileDefinitionId.getProjectId());
    json.put("fileDefinitionName", fileDefinitionId.getFileDefinitionName());

    return json;
  }

  /**
   * Convert Json object to File Defintion Id
   * @param object Json object
   * @return File Definition Id
   * @throws JSONException
   */
  public static FileDefinitionId fromJson (JSONObject object) throws JSONException
  {
    // Read object
    long projectId = object.getLong("projectId");
    String fileDefinitionName = object.getString("fileDefinitionName");

    return new FileDefinitionId(projectId, fileDefinitionName);
  }

}
