/*
 * Represents one SDK file locally: a lifecycle state, an identity that is either a concrete
 * FileIdKey or a FileDefinitionId, a list of metadata properties, and a protocol level. Instances
 * come from fromWalletApplication, fromRecord or fromJson. toJson and fromJson round-trip them for
 * storage, and toDescriptor maps one back to a backend FileDescriptor. update merges a newer copy
 * into this one and reports whether anything changed. The persisted and request flags are tracked
 * separately: their changes set a dirty flag that consumeDirty reads and resets. Equality and
 * hashing use only the two identity fields.
 */
package com.telmerex.mobile.sdk.b.device.file;

import com.idconnect.params.WalletApplication;
import com.idconnect.params.WalletMetadata;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.shared.backend.file.FileDefinitionRef;
import com.telmerex.mobile.sdk.shared.backend.file.FileDescriptor;
import com.telmerex.mobile.sdk.file.SdkError;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable SDK File implementation.
 */
public final class SdkFile
{

  /**
   * Key names shared by toJson and fromJson; renaming one stops previously stored JSON from being
   * read back.
   */
  private static String STORAGE_VERSION_KEY = "storageVersion";
  private static String FILE_TYPE_KEY = "fileType";
  private static String FILE_VERSION_KEY = "fileVersion";

  private static String RFU0_KEY = "RFU0";
  private static String RFU1_KEY = "RFU1";
  private static String RFU2_KEY = "RFU2";
  private static String RFU3_KEY = "RFU3";

  private static String FILE_STATUS_KEY = "fileStatus";

  private static String FILE_ID_KEY = "fileId";
  private static String FILE_DEFINITION_ID_KEY = "fileDefinitionId";

  private static String METADATA_VERSION_KEY = "metadataVersion";
  private static String METADATA_KEY = "metadata";
  private static String META_KEY = "meta";

  private static String TARGET_PLUGIN_KEY = "targetPlugin";

  private static String MISSING_SE_DATA_KEY = "missingSeData";
  private static String FILE_VALID_KEY = "fileValid";

  /**
   * Storage Version
   */
  private int storageVersion = 2;

  /**
   * File version
   */
  private int fileVersion = 0;

  /**
   * FileType
   */
  private int fileType = 0 ;

  /**
   * ReservedForUse 0
   */
  private int rfu0Value = 0;

  /**
   * ReservedForUse 1
   */
  private int rfu1Value = 0;

  /**
   * ReservedForUse 2
   */
  private int rfu2Value = 0;

  /**
   * ReservedForUse 3
   */
  private int rfu3Value = 0;

  /**
   * File state
   */
  private FileState state = FileState.unknown;

  /**
   * File Identifier
   */
  private FileIdKey identifier = null;

  /**
   * File Definition Identifier
   */
  private FileDefinitionId definitionId = null;

  /**
   * Metadata version
   */
  private long metadataVersion = 0;

  /**
   * Metadata properties
   */
  private List<FileProperty> properties = new ArrayList<>();

  /**
   * Metadata present
   */
  private boolean metadataPresent = false;

  /**
   * Protocol level
   */
  private FileProtocol protocol = FileProtocol.unknown;

  /**
   * File contains missing SE data configuration
   */
  private boolean missingSeData = false;

  /**
   * File is valid
   */
  private boolean fileValid = false;


  /**
   * File changed at last update
   */
  private boolean changed = false;
  /**
   * These three flags change only through their setters and clearRequests, each of which marks the
   * file dirty. They are not written by toJson or merged by update.
   */
  private boolean persisted = false;
  private boolean addRequested = false;
  private boolean removeRequested = false;
  /**
   * Set by markDirty and cleared only by consumeDirty.
   */
  private boolean dirty = false;


  // --------- GETTERS AND SETTERS ---------------------------------------------------------------------------------- //

  public FileState getState ()
  {
    return state;
  }

  public FileIdKey getIdentifier ()
  {
    return identifier;
  }

  public boolean hasIdentifier(){
    return identifier != null;
  }

  public FileDefinitionId getDefinitionId ()
  {
    return definitionId;
  }

  public long getMetadataVersion ()
  {
    return metadataVersion;
  }

  /**
   * Returns the internal list itself, so changes a caller makes to it change this file's metadata.
   */
  public List<FileProperty> getProperties ()
  {
    return properties;
  }

  public boolean getMetadataPresent ()
  {
    return metadataPresent;
  }

  public FileProtocol getProtocol ()
  {
    return protocol;
  }

  public boolean getMissingSeData ()
  {
    return missingSeData;
  }

  public void setMissingSeData (boolean missingSeData)
  {
    this.missingSeData = missingSeData;
  }

  public boolean getFileValid ()
  {
    return fileValid;
  }

  public boolean getChanged ()
  {
    return changed;
  }

  public void setChanged (boolean changed)
  {
    this.changed = changed;
  }

  /**
   * Project Id of the file
   * @return Project Id
   */
  public long getProjectId()
  {
    // The concrete identifier wins over the definition id. At least one of the two must be set, or
    // the call throws NullPointerException.
    return (identifier != null) ? identifier.getProjectId() : definitionId.getProjectId();
  }

  /**
   * File Key of the file
   * @return File Key
   */
  public String getFileKey()
  {
    // For a file that has only a definition id, the key is that definition's hash string rather
    // than a file key.
    return (identifier != null) ? identifier.getFileKey() : definitionId.getHash();
  }

  public void setPersisted(boolean persisted)
  {
    // Marks the file dirty only on a real transition, so setting the same value twice does not
    // raise the flag again.
    if (persisted != this.persisted)
    {
      this.persisted = persisted;
      this.markDirty();
    }
  }
  public boolean getPersisted()
  {
    return this.persisted;
  }

  public void setRemoveRequested(boolean removeRequested)
  {
    if (removeRequested != this.removeRequested)
    {
      this.removeRequested = removeRequested;
      this.markDirty();
    }
  }

  public boolean getRemoveRequested()
  {
    return this.removeRequested;
  }

  public void setAddRequested(boolean addRequested)
  {
    if (addRequested != this.addRequested)
    {
      this.addRequested = addRequested;
      this.markDirty();
    }
  }

  public boolean getAddRequested()
  {
    return this.addRequested;
  }

  /**
   * Read-and-reset: a second call returns false until another flag change marks the file dirty.
   */
  public boolean consumeDirty()
  {
    boolean isDirty = dirty;
    dirty = false;
    return isDirty;
  }

  public void clearRequests()
  {
    // Marks dirty once for each request flag that was actually set; if neither was set, the dirty
    // flag is left untouched.
    if(this.getRemoveRequested())
    {
      this.removeRequested = false;
      this.markDirty();
    }
    if(this.getAddRequested())
    {
      this.addRequested = false;
      this.markDirty();
    }
  }


  private void markDirty()
  {
    this.dirty = true;
  }

  // Active/default flags that the plugin bridge sends with SDK_SET_FILE_STATE.
  private boolean active = false;
  /**
   * These flags do not mark the file dirty and take no part in equals, hashCode, toJson or update.
   */
  private boolean defaultFile = false;
  private boolean projectDefault = false;

  public boolean isActive() { return active; }
  public void setActive(boolean active) { this.active = active; }
  public boolean isDefault() { return defaultFile; }
  public void setDefault(boolean isDefault) { this.defaultFile = isDefault; }
  public boolean isProjectDefault() { return projectDefault; }
  public void setProjectDefault(boolean projectDefault) { this.projectDefault = projectDefault; }

  //--------------- UTILITY FUNCTIONS ---------------------------------------------------------------------------------//

  @Override public String toString ()
  {
    String idString;
    // Prefers the concrete identifier, then the definition id, so the text matches whichever
    // identity getFileKey would use.
    if (identifier != null)
      idString = identifier.toString();
    else if (definitionId != null)
      idString = definitionId.toString();
    else
      idString = "Unknown";

    return "SDK File with id  " + idString + " and state " + state;
  }

  @Override public boolean equals(Object o)
  {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    SdkFile sdkFile = (SdkFile) o;

    // Ignores state, metadata and all flags. Two copies of the same file in different states are
    // equal, so the file can be found in a collection before and after update.
    if(identifier != null ? !identifier.equals(sdkFile.identifier) : sdkFile.identifier != null) return false;
    return definitionId != null ? definitionId.equals(sdkFile.definitionId) : sdkFile.definitionId == null;
  }

  @Override public int hashCode()
  {
    // Combines the same two fields as equals, seeded with 419 and using factor 31.
    int result = 419;
    result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
    result = 31 * result + (definitionId != null ? definitionId.hashCode() : 0);
    return result;
  }

  /**
   * Update the SDK File with the data of another file
   * @param file
   * @return
   */
  public boolean update (SdkFile file) throws FileException
  {
    // Reset first so the result reflects only this call, not an earlier update.
    changed = false;

    if(state != file.getState())
    {
      state = file.getState();
      changed = true;
    }

    // A null identity in the incoming file never clears the one already held here; only a
    // different non-null value replaces it.
    if(file.getIdentifier() != null && !file.getIdentifier().equals(identifier))
    {
      identifier = file.getIdentifier();
      changed = true;
    }

    if(file.getDefinitionId() != null && !file.getDefinitionId().equals(definitionId))
    {
      definitionId = file.getDefinitionId();
      changed = true;
    }

    if(metadataVersion != file.getMetadataVersion())
    {
      metadataVersion = file.getMetadataVersion();
      changed = true;
    }

    // Update Metadata
    if(file.getProperties() != null && file.getMetadataPresent())
    {
      // Merges by name. Unknown values are skipped, empty values delete the matching property, and
      // any other value replaces it. Example: holding displayName "A" and receiving "A" again
      // still removes and re-adds the property at the end of the list, and sets changed to true.
      for (FileProperty prop : file.getProperties())
      {
        //- IGNORE UNKNOWN VALUES
        if(prop.getValue().getType() != MetaValueType.unknownValue)
        {

          FileProperty existingProp = this.findProperty(prop);

          //- REMOVE EMPTY PROPERTY
          if(prop.getValue().getType() == MetaValueType.emptyValue)
          {
            if(existingProp != null)
            {
              properties.remove(existingProp);
              changed = true;
            }
          }
          //- ADD PROPERTY
          else
          {
            //- REMOVE PROPERTY IF SET
            if(existingProp != null)
            {
              properties.remove(existingProp);
            }
            //- ADD IT
            properties.add(prop);
            // Only adding a property sets metadataPresent; removing every property does not clear
            // it.
            metadataPresent = true;
            changed = true;
          }
        }
      }
    }

    if(protocol != file.getProtocol())
    {
      protocol = file.getProtocol();
      changed = true;
    }

    return changed;
  }


  /**
   * Transform SdkFile to File Descriptor.
   * @param file SDK File
   * @return File Descriptor
   * @throws FileException
   */
  public static FileDescriptor toDescriptor (SdkFile file) throws FileException
  {
    // Build File Descriptor without properties
    FileDescriptor descriptor = new FileDescriptor();

    // Process state
    com.telmerex.mobile.sdk.shared.backend.file.FileStatus cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.available;

    try
    {

      // cloudFileState starts as available, but every known state is mapped explicitly, and
      // unknown is refused with FILE_INVALID.
      switch (file.getState())
      {
        case unknown:
          SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File state is unknown");
          throw new FileException(error);

        case available:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.available;
          break;
        case deploy_in_progress:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.deployInProgress;
          break;
        case deployed:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.deployed;
          break;
        case remove_in_progress:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.removeInProgress;
          break;
        case removed:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.removed;
          break;
        case request_add:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.requestAdd;
          break;
        case request_remove:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.requestRemove;
          break;
        case rejected:
          cloudFileState = com.telmerex.mobile.sdk.shared.backend.file.FileStatus.rejected;
          break;
      }

      //- SET STATE
      descriptor.setStatus(cloudFileState);

      // Process file identifier
      if (file.identifier != null)
      {
        // Only one identity is put on the descriptor, and the concrete file id takes precedence
        // over the definition reference.
        descriptor.setFileId(new com.telmerex.mobile.sdk.file.FileId(file.getIdentifier().getProjectId(),file.getIdentifier().getFileId()));
      }
      else if (file.definitionId != null)
      {
        descriptor.setFileDefinitionRef(new FileDefinitionRef(file.getDefinitionId().getProjectId(),file.getDefinitionId().getFileDefinitionName()));
      }
      else
      {
        SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID, "File state is unknown");
        throw new FileException(error);
      }

      //- SET METADATA VERSION
      descriptor.setMetadataVersion(file.getMetadataVersion());

      //- SET MISSING SECURE ELEMENT NOTIFICATION
      descriptor.setMissingSeData(file.getMissingSeData());

      // Return descriptor
      return descriptor;

    }
    catch (Exception ex)
    {
      // Every exception from the try block, including the FileExceptions raised above, reaches the
      // caller as a GENERAL_ERROR that keeps the original as its cause.
      SdkError error = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", ex);
      throw new FileException(error);
    }

  }


  /**
   * Convert Wallet Application to SDK File
   * @param app Wallet Application
   * @return File
   * @throws FileException
   */
  public static SdkFile fromWalletApplication (WalletApplication app) throws FileException
  {

    try
    {
      //- APPLICATIONS WITH A PARENT ID CAN NOT BE CONVERTED
      if(app.getParentId() != null && !app.getParentId().isEmpty())
      {
        //- THROW EXCEPTION BECAUSE IT MUST BE NULL
        SdkError error = ErrorFactory.createError(ErrorCode.FILE_CONVERSION_ERROR,"Can not convert media definition");
        throw new FileException(error);
      }

      // Resets the storage header fields to the same values the field initializers give.
      SdkFile file = new SdkFile();
      file.storageVersion = 2;
      file.fileVersion = 0;
      file.fileType = 0;
      file.rfu0Value = 0;
      file.rfu1Value = 0;
      file.rfu2Value = 0;
      file.rfu3Value = 0;

      //- CHECK FILE STATE
      switch (app.getAppStatus())
      {
        case DEPLOYED:
          file.state = FileState.deployed;
          break;
        case AVAILABLE:
          file.state = FileState.available;
          break;
        case REMOVED:
          file.state = FileState.removed;
          break;
        case DEPLOY_IN_PROGRESS:
          file.state = FileState.deploy_in_progress;
          break;
        case REMOVE_IN_PROGRESS:
          file.state = FileState.remove_in_progress;
          break;
        case REJECTED:
          file.state = FileState.rejected;
          break;
        case REQUEST_ADD:
          file.state = FileState.request_add;
          break;
        case REQUEST_REMOVE:
          file.state = FileState.request_remove;
          break;
        // Any application status not listed here becomes unknown; toDescriptor later refuses such
        // a file.
        default:
          file.state = FileState.unknown;
      }

      //- GET APPLICATION IDENTIFIER
      String[] appUrlParts = app.getWalletAppId().split("#");

      //- THROW IF THE APP ID DOES NOT HAVE THREE PARTS SEPARATED BY #
      if(appUrlParts.length != 3)
      {
        SdkError error = ErrorFactory.createError(ErrorCode.FILE_CONVERSION_ERROR,"Customer app id and not found");
        throw new FileException(error);
      }

      // Example: wallet app id "card#x#42" gives appName "card" and projectId "42". A different
      // number of '#' parts has already failed with FILE_CONVERSION_ERROR.
      String appName = appUrlParts[0];
      String appName10 = appUrlParts[1];
      String projectId = appUrlParts[2];

      //- GET QUALIFIER
      int qualifier = app.getQualifier();

      // A non-numeric project part throws NumberFormatException, which the outer catch turns into
      // FILE_CONVERSION_ERROR.
      long projectIdLong = Long.parseLong(projectId);

      //- CREATE IDENTIFIER CUSTOM IDENTIFIER
      if (file.getState() == FileState.deployed)
      {
        // Build file key from Qualifier and customer app id
        byte[] fileKeyBytes = new byte[12];
        // Builds a 12-byte key. Bytes 0 to 7 hold the app name in the platform default charset,
        // cut to 8 bytes or padded with zeros. Bytes 8 to 11 hold the first four bytes from
        // intToBytes(qualifier). Example: "card" fills 4 bytes, and bytes 4 to 7 stay zero.
        Arrays.fill(fileKeyBytes, (byte) 0);

        byte[] appNamePart = appName.getBytes(Charset.defaultCharset());
        byte[] qualifierPart = ErrorFactory.intToBytes(qualifier);

        System.arraycopy(appNamePart, 0, fileKeyBytes, 0, appNamePart.length < 8 ? appNamePart.length : 8);
        System.arraycopy(qualifierPart, 0, fileKeyBytes, 8, 4);

        //- SET FILE IDENTIFIER
        file.identifier = new FileIdKey(projectIdLong, fileKeyBytes);
      }
      else
      {
        // Files that are not deployed get no concrete key, only a definition id made from the app
        // name and project id.
        file.definitionId = new FileDefinitionId(projectIdLong, appName);
      }

      // The metadata version arrives as text; a non-integer value ends the conversion through the
      // outer catch.
      file.metadataVersion = Integer.parseInt(app.getMetadataVersion());

      //- CONVERT META DATA
      WalletMetadata walletMetadata = app.getMetadata();

      //- CHECK DISPLAY NAME
      String value = walletMetadata.getName();
      // Null metadata fields become empty strings, so the displayName, icon and description
      // properties are always added.
      value = value != null ? value : "";

      MetaValue metaValue = new MetaValue(value, MetaValueType.stringValue);
      FileProperty prop = new FileProperty(PropertyName.displayName, metaValue);

      file.properties.add(prop);

      //- CHECK ICON
      value = walletMetadata.getIcon();
      value = value != null ? value : "";
      metaValue = new MetaValue(value, MetaValueType.base64Value);
      prop = new FileProperty(PropertyName.icon, metaValue);

      file.properties.add(prop);

      //- CHECK Description
      value = walletMetadata.getDescription();
      value = value != null ? value : "";
      metaValue = new MetaValue(value, MetaValueType.stringValue);
      prop = new FileProperty(PropertyName.description, metaValue);

      file.properties.add(prop);

      //- SET META DATA PRESENT
      file.metadataPresent = true;

      //- RF INTERFACES MODE CONTROL
      metaValue = new MetaValue((long) 0, MetaValueType.longValue);
      // These three interface properties get the same fixed long values whatever the application
      // says.
      prop = new FileProperty(PropertyName.vcp, metaValue);
      file.properties.add(prop);

      //- RF INTERFACE BLE
      metaValue = new MetaValue((long) 1, MetaValueType.longValue);
      prop = new FileProperty(PropertyName.rfInterfaceBleEnabled, metaValue);
      file.properties.add(prop);

      //- RF INTERFACE HCE
      metaValue = new MetaValue((long) 0, MetaValueType.longValue);
      prop = new FileProperty(PropertyName.rfInterfaceHceEnabled, metaValue);
      file.properties.add(prop);

      //- ADD CUSTOM PROPERTIES
      Map<String, Object> otherApplicationParams = app.getMetadata().getCustomParameters();
      // A null custom-parameter map is treated as empty, so the loop below is simply skipped.
      otherApplicationParams = otherApplicationParams != null ? otherApplicationParams : new HashMap<String, Object>();

      if(!otherApplicationParams.isEmpty())
      {

        Iterator it = otherApplicationParams.entrySet().iterator();

        //- ITERATE ALL PROPERTIES
        while (it.hasNext())
        {
          try
          {
            // Integer values become longValue properties and String values become stringValue
            // properties; any other type is skipped. A failure on one entry, such as a key that is
            // not a String, is swallowed, so the other entries are still added.
            Map.Entry pair = (Map.Entry) it.next();

            Object tmpValue = pair.getValue();

            //- CHECK IF VALUE IS AN INTEGER
            if(tmpValue instanceof Integer)
            {
              metaValue = new MetaValue((long) ((Integer)tmpValue), MetaValueType.longValue);
            }
            else if(tmpValue instanceof String)
            {
              metaValue = new MetaValue((String) tmpValue, MetaValueType.stringValue);
            }
            //- IGNORE MALFORMED PROPERTIES
            else
            {
              continue;
            }

            prop = new FileProperty((String) pair.getKey(), metaValue);
            file.properties.add(prop);
          }
          catch (Exception ex)
          {
            //- LET IGNORE CORRUPTED PROPERTIES - SHOULD NOT HAPPEN
          }

        }

      }

      // SET SUPPORTED PROTOCOL
      file.protocol = FileProtocol.PL1;

      //- SET MISSING SE DATA
      file.missingSeData = false;

      //- VALID FILE
      file.fileValid = true;

      return file;

    }
    catch (Exception ex)
    {
      // Every failure, including the FileExceptions raised above, is reported as
      // FILE_CONVERSION_ERROR with the original exception as its cause.
      SdkError error = ErrorFactory.createError(ErrorCode.FILE_CONVERSION_ERROR,"Can not convert file", ex );
      throw new FileException(error);
    }
  }


  /**
   * Convert a File Record into an SDK File.
   * @param record File Record.
   * @return Converted SDK File
   * @throws FileException
   */
  public static SdkFile fromRecord (com.telmerex.mobile.sdk.shared.backend.file.FileRecord record) throws FileException
  {
    try
    {
      SdkFile file = new SdkFile();
      file.storageVersion = 2;
      file.fileVersion = 0;
      file.fileType = 0;
      file.rfu0Value = 0;
      file.rfu1Value = 0;
      file.rfu2Value = 0;
      file.rfu3Value = 0;

      FileDescriptor descriptor = record.getDescriptor();
      // Statuses not listed here map to unknown instead of failing, so an odd status only fails
      // later, in toDescriptor.
      com.telmerex.mobile.sdk.shared.backend.file.FileStatus cloudFileState = record.getDescriptor().getStatus();

      //- CHECK FILE STATE
      switch (cloudFileState)
      {
        case deployed:
          file.state = FileState.deployed;
          break;
        case available:
          file.state = FileState.available;
          break;
        case removed:
          file.state = FileState.removed;
          break;
        case deployInProgress:
          file.state = FileState.deploy_in_progress;
          break;
        case removeInProgress:
          file.state = FileState.remove_in_progress;
          break;
        case rejected:
          file.state = FileState.rejected;
          break;
        case requestAdd:
          file.state = FileState.request_add;
          break;
        case requestRemove:
          file.state = FileState.request_remove;
          break;
        default:
          file.state = FileState.unknown;
      }

      // Set file identifier
      if (descriptor.getFileId() != null)
      {
        // Mirrors toDescriptor: the concrete file id wins, and a descriptor with neither identity
        // fails with FILE_INVALID.
        file.identifier = new FileIdKey(descriptor.getFileId().getProjectId(), descriptor.getFileId().getFileId());
      }
      else if (descriptor.getFileDefinitionRef() != null)
      {
        file.definitionId = new FileDefinitionId(descriptor.getFileDefinitionRef().getProjectId(), descriptor.getFileDefinitionRef().getName());
      }
      else
      {
        // ERROR
        SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID,"File Identifier and File Definition Identifier not set");
        throw new FileException(error);
      }

      // Set file metadata version
      file.metadataVersion = descriptor.getMetadataVersion();

      // Set file metadata
      if (record.getProperties() != null)
      {
        // An explicit "properties not included" clears metadata, while a null property list leaves
        // metadataPresent false and the list empty.
        if (record.arePropertiesIncluded())
        {
          file.metadataPresent = true;

          // Set file properties
          for (com.telmerex.mobile.sdk.shared.backend.file.PropertyEntry entry : record.getProperties())
          {
            // ignore invalid properties
            if (FileProperty.fromRecord(entry).isValid())
            {
              // Each entry is converted twice, once for the validity check and once to add it;
              // entries that are not valid are dropped.
              file.properties.add(FileProperty.fromRecord(entry));
            }
          }
        }
        else
        {
          file.metadataPresent = false;
          file.properties.clear();
        }
      }

      // Only PL1 is recognised, and every other protocol level becomes unknown.
      com.telmerex.mobile.sdk.shared.backend.file.ProtocolLevel cloudProtocol = record.getProtocol();

      // Set protocol level
      switch (cloudProtocol)
      {
        case PL1:
          file.protocol = FileProtocol.PL1;
          break;
        default:
          file.protocol = FileProtocol.unknown;
      }

      // Set se data
      file.missingSeData = false;

      file.fileValid = true;

      return file;
    }
    catch (Exception ex)
    {
      // Any failure here, including a missing descriptor or identity, is reported as FILE_INVALID
      // with the cause attached.
      SdkError error = ErrorFactory.createError(ErrorCode.FILE_INVALID,"File not valid", ex );
      throw new FileException(error);
    }
  }

  /**
   * Convert a SDK File to Json
   * @param file SDK File
   * @return
   * @throws JSONException
   */
  public static JSONObject toJson (SdkFile file) throws JSONException
  {
    // Build object
    JSONObject json = new JSONObject();
    json.put(STORAGE_VERSION_KEY, file.storageVersion);
    json.put(FILE_TYPE_KEY, file.fileType);
    json.put(FILE_VERSION_KEY, file.fileVersion);
    json.put(RFU0_KEY, file.rfu0Value);
    json.put(RFU1_KEY, file.rfu1Value);
    json.put(RFU2_KEY, file.rfu2Value);
    json.put(RFU3_KEY, file.rfu3Value);
    // The state and protocol enums are stored as values that fromJson reads back with valueOf, so
    // the stored text must be the constant's exact name.
    json.put(FILE_STATUS_KEY, file.state);

    // Set file identifier
    if (file.identifier != null)
    {
      // Both identities are written when present, but fromJson reads back only one of them,
      // preferring the file id.
      json.put(FILE_ID_KEY, FileIdKey.toJson(file.identifier));
    }

    // Set definition identifier
    if (file.definitionId != null)
    {
      json.put(FILE_DEFINITION_ID_KEY, FileDefinitionId.toJson(file.definitionId));
    }

    // Set metadata version
    json.put(METADATA_VERSION_KEY, file.metadataVersion);

    // The metadata object is added to json before its "meta" array is filled in. That works
    // because json keeps a reference to metadataJson, not a copy.
    if (!file.properties.isEmpty())
    {
      JSONObject metadataJson = new JSONObject();
      JSONArray propertyArray = null;

      // Set metadata
      if (file.metadataPresent)
      {
        propertyArray =  new JSONArray();


        for (FileProperty property : file.properties)
        {
          JSONObject propertyJson = FileProperty.toJson(property);
          propertyArray.put(propertyJson);
        }

        json.put(METADATA_KEY, metadataJson);
      }

      metadataJson.put(META_KEY, propertyArray);
    }

    json.put(TARGET_PLUGIN_KEY, file.protocol);
    json.put(MISSING_SE_DATA_KEY, file.missingSeData);
    json.put(FILE_VALID_KEY, file.fileValid);

    return json;
  }

  /**
   * Convert Json object to SdkFile
   * @param object Json object
   * @return File
   * @throws JSONException
   */
  public static SdkFile fromJson (JSONObject object) throws JSONException
  {

    SdkFile file = new SdkFile();

    // Each getInt, getString or getBoolean throws JSONException when its key is missing or has the
    // wrong type, so every header key written by toJson is required.
    file.storageVersion = object.getInt(STORAGE_VERSION_KEY);
    file.state = FileState.valueOf(object.getString(FILE_STATUS_KEY));
    file.fileType = object.getInt(FILE_TYPE_KEY);
    file.fileVersion = object.getInt(FILE_VERSION_KEY);
    file.rfu0Value = object.getInt(RFU0_KEY);
    file.rfu1Value = object.getInt(RFU1_KEY);
    file.rfu2Value = object.getInt(RFU2_KEY);
    file.rfu3Value = object.getInt(RFU3_KEY);

    if (object.has(FILE_ID_KEY))
    {
      file.identifier = FileIdKey.fromJson(object.getJSONObject(FILE_ID_KEY));
    }
    else if (object.has(FILE_DEFINITION_ID_KEY))
    {
      file.definitionId = FileDefinitionId.fromJson(object.getJSONObject(FILE_DEFINITION_ID_KEY));
    }
    else
    {
      // Raised when neither identity key is present, matching the rule that a file needs one of
      // the two.
      throw new JSONException("No FileIdentifier or FileDefinitioIdentifier found");
    }

    file.metadataVersion = object.getInt(METADATA_VERSION_KEY);

    if (object.has(METADATA_KEY))
    {
      JSONObject metadata = object.getJSONObject(METADATA_KEY);

     JSONArray properties = metadata.getJSONArray(META_KEY);

      for (int i = 0 ; i < properties.length() ; i++)
      {
        // metadataPresent turns true only if the array has at least one entry, so an empty "meta"
        // array leaves it false.
        file.metadataPresent = true;
       file.properties.add(FileProperty.fromJson(properties.getJSONObject(i)));
      }

    }

    // valueOf throws IllegalArgumentException for a name that is not a FileProtocol constant; this
    // is not converted to a JSONException.
    file.protocol = FileProtocol.valueOf(object.getString(TARGET_PLUGIN_KEY));

    file.missingSeData = object.getBoolean(MISSING_SE_DATA_KEY);

    file.fileValid = object.getBoolean(FILE_VALID_KEY);

    return file;
  }


  // --------- INTERNAL FUNCTIONS --------------------------------------------------------------------------------- //

  /**
   * Check if a property with PropID / propName exists
   * @param property File property
   * @return Property
   */
  private FileProperty findProperty(FileProperty property)
  {
    // Returns the first existing property whose string name or long name equals the given one.
    // Both properties must carry the same kind of name to match. Returns null when nothing
    // matches.
    FileProperty foundProp = null;

    for (FileProperty prop : properties)
    {
      //- CHECK LONG NAME OR STRING NAME
      if( (prop.hasStringName() && property.hasStringName() && prop.getStringName().equals(property.getStringName())) ||
          (prop.hasLongName() && property.hasLongName() && prop.getLongName().equals(property.getLongName())))
      {
        foundProp = prop;
        break;
      }
    }

    return foundProp;
  }

}
