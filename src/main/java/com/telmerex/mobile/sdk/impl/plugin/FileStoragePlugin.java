/*
 * Plugin entry point that builds the file-storage components and routes commands into them.
 * initialize creates and initializes the file registry and the repository, then registers every
 * file already stored, starts a session manager with a data-access object and a command session,
 * and finally creates the JSON command processor and the command handler. processCommand parses an
 * encoded string with BinaryCodec, passes it to CommandHandler.dispatch and serializes the reply.
 * processJson goes through CommandProcessor instead. Both depend on initialize having run, because
 * the components stay null until then. Failures reach the caller as PluginException with the
 * GENERAL_ERROR code.
 */
package com.telmerex.mobile.sdk.impl.plugin;

import android.content.Context;

import com.telmerex.mobile.sdk.file.ErrorInfo;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.common.plugin.api.Plugin;
import com.telmerex.mobile.sdk.common.plugin.api.PluginCallback;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.plugin.CommandException;
import com.telmerex.mobile.sdk.plugin.command.CommandHandler;
import com.telmerex.mobile.sdk.plugin.command.CommandProcessor;
import com.telmerex.mobile.sdk.plugin.command.FileRegistry;
import com.telmerex.mobile.sdk.session.CommandSession;
import com.telmerex.mobile.sdk.session.DataAccess;
import com.telmerex.mobile.sdk.session.SessionManager;
import com.telmerex.mobile.sdk.storage.file.EnvelopeException;
import com.telmerex.mobile.sdk.storage.file.FileObjectManager;

import org.json.JSONObject;

public class FileStoragePlugin implements Plugin {

    private Context context;
    private PluginCallback listener;
    private FileRegistry fileRegistry;
    private FileObjectManager repository;
    private DataAccess dataAccess;
    private CommandProcessor commandProcessor;
    private CommandHandler commandHandler;

    public FileStoragePlugin(Context context, PluginCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void initialize() throws PluginException {
        try {
            fileRegistry = new FileRegistry();
            fileRegistry.init();
            repository = new FileObjectManager(this.context);
            repository.init();
            // Must come after both init calls, because it reads ids from the repository into the
            // registry.
            registerFiles();
            SessionManager sessionManager = new SessionManager(this.context);
            dataAccess = new DataAccess(listener, sessionManager);
            CommandSession commandSession = new CommandSession(sessionManager, repository, listener, fileRegistry);
            commandSession.init();
            // Starts the sessions with the data access and command session built just above. The
            // processor and handler are created only after this succeeds.
            sessionManager.start(dataAccess, commandSession);
            commandProcessor = new CommandProcessor(repository, dataAccess, fileRegistry);
            commandHandler = new CommandHandler(repository, fileRegistry);
        }
        catch (Exception e) {
            SdkError se = new SdkError(
                    SdkError.ErrorType.PLUGIN_ERROR,
                    new ErrorInfo(ErrorCode.GENERAL_ERROR.getCode(), e.getLocalizedMessage())
            );
            throw new PluginException(se, e);
        }
    }

    @Override
    public String processCommand(String command) throws PluginException {
        String result;
        try {
            JSONObject cmd = BinaryCodec.parse(command);
            // dispatch turns its own failures into response objects. The catch below covers
            // CommandException thrown by this parse-dispatch-serialize step.
            JSONObject res = commandHandler.dispatch(cmd);
            result = BinaryCodec.serialize(res);
        }
        catch (CommandException ce) {
            SdkError se = new SdkError(
                    SdkError.ErrorType.PLUGIN_ERROR,
                    new ErrorInfo(ErrorCode.GENERAL_ERROR.getCode(), "SECommand exchange error")
            );
            throw new PluginException(se, ce);
        }
        return result;
    }

    @Override
    public JSONObject processJson(JSONObject command) throws PluginException {
        JSONObject result;
        try {
            result = commandProcessor.process(command);
        }
        catch (Exception e) {
            SdkError se = new SdkError(
                    SdkError.ErrorType.PLUGIN_ERROR,
                    new ErrorInfo(ErrorCode.GENERAL_ERROR.getCode(), "SECommand exchange error")
            );
            throw new PluginException(se, e);
        }
        return result;
    }

    private void registerFiles() throws EnvelopeException {
        for (FileId fileId : repository.listFileIds()) {
            // Uses the same flag pattern as handleDeploy uses when it registers a newly deployed
            // file.
            fileRegistry.register(fileId, false, false, false, true);
        }
    }
}
