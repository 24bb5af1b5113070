/*
 * Runs the file commands LC_DEPLOY, LC_WRITE, LC_READ and LC_DELETE against the FileObjectManager
 * and the FileRegistry. dispatch checks the API version and the caller, then routes by operation.
 * Each handler returns a JSON response built by Response.build and never throws. Failures become
 * numeric codes: 1 general error, 2 unknown operation, 3 wrong version, 4 invalid parameter, 100
 * file not found, 102 save error and 103 wrong precondition. Successful deploys and writes return
 * a fresh precondition from the repository, which the caller sends with the next change. Offsets
 * and lengths must be multiples of 16.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.plugin.CommandException;
import com.telmerex.mobile.sdk.storage.file.EnvelopeException;
import com.telmerex.mobile.sdk.storage.file.FileObject;
import com.telmerex.mobile.sdk.storage.file.FileObjectManager;
import com.telmerex.mobile.sdk.storage.file.MissingFileException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler {

    private FileObjectManager repository;
    private FileRegistry fileRegistry;


    public CommandHandler(FileObjectManager repository, FileRegistry fileRegistry) {
        super();
        this.repository = repository;
        this.fileRegistry = fileRegistry;
    }

    public JSONObject dispatch(JSONObject command) {
        JSONObject response;
        // This label stays in the error response when reading the command itself fails, for
        // example when command is null.
        String operation = "Unknown Operation";
        try {
            // optString returns "" for a missing key, so an absent operation reaches the default
            // branch with code 2.
            operation = command.optString("operation");
            String caller = command.optString("caller");
            // A missing apiVersion reads as 0 and fails the check below with code 3. The registry
            // version is returned as the detail.
            long version = command.optLong("apiVersion");

            if (version != 2) {
                throw new ResponseException(3,"Wrong API version", BinaryCodec.encode(fileRegistry.getVersion()));
            }

            // A missing caller reads as "" and is rejected with code 4.
            if (caller == null || !caller.equals(Caller.valueOf("LC").name())) {
                throw new ResponseException(4, "Invalid Parameter", "Invalid Caller ");
            }

            if (operation == null) {
                throw new ResponseException(4, "Invalid Parameter", "Invalid Operation");
            }

            switch (operation) {
                case "LC_DEPLOY":
                    response = handleDeploy(command);
                    break;
                case "LC_WRITE":
                    response = handleWrite(command);
                    break;
                case "LC_READ":
                    response = handleRead(command);
                    break;
                case "LC_DELETE":
                    response = handleDelete(command);
                    break;
                default:
                    response = Response.build(operation, 2, "Unknown Operation", "operation not defined: " + operation);
                    break;
            }
        }
        catch (ResponseException rc) {
            // Copies the code, message and detail carried by the ResponseException.
            response = Response.build(operation, rc.getCode(), rc.getMessage(), rc.getDetail());
        }
        catch (Exception e) {
            response = Response.build(operation, 1, "General Error", e.getLocalizedMessage());
        }

        return response;
    }

    public JSONObject handleDeploy(JSONObject command) {
        JSONObject response;
        FileObject fileObject = null;
        try {
            try {
                fileObject = repository.parseFileObject(command);
            } catch(EnvelopeException ee) {
                // A command that cannot be parsed into a file object is reported as code 4.
                throw new ResponseException(4, "Invalid Parameter", ee.getLocalizedMessage());
            }
            FileId fileId = fileObject.getFileId();
            String fileName = fileId.toString();

            // check dataLength page aligned
            if (fileObject.getFileLength() % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            byte[] precondition = BinaryCodec.decode(command.optString("precondition"));
            // An empty precondition skips both checks, so the deploy goes ahead whether or not the
            // file exists. A non-empty one requires the file to load and its content to match.
            if(precondition.length > 0) {
                if (!repository.loadFile(fileId)) {
                    throw new ResponseException(100, "File not found", fileName);
                }
                if (!repository.contentEquals(fileId, precondition)) {
                    throw new ResponseException(103, "Wrong Precondition", "");
                }
            }

            repository.saveFile(fileObject);
            // Registers the file only when it is new, so redeploying does not add a second entry.
            if(fileRegistry.find(fileId) == null) {
                fileRegistry.register(fileId, false, false, false, true);
            }

            response = Response.build("LC_DEPLOY");
            // Read after saveFile, so the returned precondition reflects the deployed content.
            byte[] hash = repository.getPrecondition(fileId);
            response.put("precondition", BinaryCodec.encode(hash));

        } catch (MissingFileException mfe) {
            response = Response.build("LC_DEPLOY", 100, "File not found", mfe.getLocalizedMessage());
        } catch (JSONException je) {
            response = Response.build("LC_DEPLOY", 4, "Invalid Parameter", je.getLocalizedMessage());
        } catch (ResponseException rc) {
            response = Response.build("LC_DEPLOY", rc.getCode(), rc.getMessage(), rc.getDetail());
        } catch (Exception e) {
            response = Response.build("LC_DEPLOY", 1, "General Error", e.getLocalizedMessage());
        }

        return response;
    }

    public JSONObject handleWrite(JSONObject command) {
        JSONObject response;
        try {
            JSONObject fileNameJson = command.getJSONObject("fileName");
            FileId fileId = FileId.fromJson(fileNameJson);
            String fileName = fileId.toString();

            // getString throws when "data" is missing, which gives code 4.
            byte[] data = BinaryCodec.decode(command.getString("data"));
            byte[] precondition = BinaryCodec.decode(command.optString("precondition"));

            if (data == null) {
                throw new JSONException("no data to write");
            }
            int dataLength = data.length;

            // check dataLength page aligned
            if (dataLength % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            // check dataOffset page aligned
            int dataOffset = command.getInt("dataOffset");
            if (dataOffset % 16 != 0) {
                throw new JSONException("dataOffset is not page aligned");
            }

            // check dataOffset in range
            long fileLength = repository.getFileSize(fileId);
            // round up to page size (16)
            fileLength = (fileLength + 15) & ~15;
            // Negative offsets are rejected along with offsets that run past the end.
            if (dataOffset < 0 || dataOffset > (fileLength - dataLength)) {
                throw new JSONException("dataOffset out of range");
            }

            // Checked before writeData, so a mismatch leaves the file untouched and returns code
            // 103.
            if (precondition != null && precondition.length > 0) {
                if (!repository.contentEquals(fileId, precondition)) {
                    throw new ResponseException(103, "Wrong Precondition", fileName);
                }
            }

            repository.writeData(fileId, dataOffset, data);

            response = Response.build("LC_WRITE");
            // Read after the write, so the caller gets the precondition for the new content.
            byte[] hash = repository.getPrecondition(fileId);
            response.put("precondition", BinaryCodec.encode(hash));

        } catch (CommandException | FileIdException | JSONException cie) {
            response = Response.build("LC_WRITE", 4, "Invalid Parameter", cie.getLocalizedMessage());
        } catch (MissingFileException mfe) {
            response = Response.build("LC_WRITE", 100, "File not found", mfe.getLocalizedMessage());
        } catch (EnvelopeException sfe) {
            response = Response.build("LC_WRITE", 102, "Error while saving file data", sfe.getLocalizedMessage());
        } catch (ResponseException rc) {
            response = Response.build("LC_WRITE", rc.getCode(), rc.getMessage(), rc.getDetail());
        } catch (Exception e) {
            response = Response.build("LC_WRITE", 1, "General Error", e.getLocalizedMessage());
        }

        return response;
    }

    public JSONObject handleRead(JSONObject command) {
        JSONObject response;
        try {
            JSONObject fileNameJson = command.getJSONObject("fileName");
            FileId fileId = FileId.fromJson(fileNameJson);

            int dataLength = command.getInt("dataLength");
            // Zero and negative lengths are rejected.
            if (dataLength > Integer.MAX_VALUE || dataLength <= 0) {
                throw new JSONException("dataLength out of range");
            }

            // check dataLength page aligned
            if (dataLength % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            // check dataOffset page aligned
            int dataOffset = command.getInt("dataOffset");
            if (dataOffset % 16 != 0) {
                throw new JSONException("dataOffset is not page aligned");
            }

            // check dataOffset in range
            long length = repository.getFileSize(fileId);
            // Same rounding as writes. For example, a 40-byte file rounds to 48, so a 16-byte read
            // at offset 32 is allowed and covers the padding.
            long aligned = (length + 15) & ~15;

            if (dataOffset < 0 || dataOffset > (aligned - dataLength)) {
                throw new JSONException("dataOffset out of range");
            }

            // All repository calls run as arguments before the response is built, so any of them
            // failing with MissingFileException produces code 100 and no partial response.
            response = Response.build(fileId,
                    repository.getFileType(fileId),
                    repository.getRfInterfaces(fileId),
                    repository.getDeriveInfo(fileId),
                    repository.getHashK2RO(fileId),
                    repository.getHashK2RW(fileId),
                    repository.getHashK2WO(fileId),
                    repository.getHashK2E(fileId),
                    repository.readData(fileId, dataOffset, dataLength),
                    repository.getPrecondition(fileId));

        } catch (MissingFileException mfe) {
            response = Response.build("LC_READ", 100, "File not found", mfe.getLocalizedMessage());
        } catch (EnvelopeException sfe) {
            // Storage errors during a read map to code 1, while a write maps them to 102.
            response = Response.build("LC_READ", 1, "General Error", sfe.getLocalizedMessage());
        } catch (JSONException je) {
            response = Response.build("LC_READ", 4, "Invalid Parameter", je.getLocalizedMessage());
        } catch (Exception e) {
            response = Response.build("LC_READ", 1, "General Error", e.getLocalizedMessage());
        }

        return response;
    }

    public JSONObject handleDelete(JSONObject command) {
        JSONObject response;
        try {
            JSONObject fileNameJson = command.getJSONObject("fileName");
            FileId fileId = FileId.fromJson(fileNameJson);
            String fileName = fileId.toString();

            byte[] precondition = BinaryCodec.decode(command.optString("precondition"));

            // Without a precondition, the delete proceeds unconditionally.
            if(precondition.length > 0) {
                if (!repository.contentEquals(fileId, precondition)) {
                    throw new ResponseException(103, "Wrong Precondition", fileName);
                }
            }

            // The repository is deleted first. If deleteFile throws, the registry entry stays in
            // place.
            repository.deleteFile(fileId);
            fileRegistry.remove(fileId);
            response = Response.build("LC_DELETE");

        } catch (MissingFileException mfe) {
            response = Response.build("LC_DELETE", 100, "File not found", mfe.getLocalizedMessage());
        } catch (FileIdException | JSONException fie) {
            response = Response.build("LC_DELETE", 4, "Invalid Parameter", fie.getLocalizedMessage());
        } catch (ResponseException rc) {
            response = Response.build("LC_DELETE", rc.getCode(), rc.getMessage(), rc.getDetail());
        } catch (Exception e) {
            response = Response.build("LC_DELETE", 1, "General Error", e.getLocalizedMessage());
        }

        return response;
    }

}
