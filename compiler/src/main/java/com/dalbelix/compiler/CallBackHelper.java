package com.dalbelix.compiler;

/**
 * Sends requests to the runtime through a call-back and checks the
 * kind of the responses.
 */
public class CallBackHelper {

    // The call-back used to reach the runtime.
    private final BloxCompilerServiceCallBack _callback;

    public CallBackHelper(BloxCompilerServiceCallBack callback) {
        assert callback != null;
        _callback = callback;
    }

    /**
     * Only the response kind is checked. A response of any other kind throws a RuntimeException
     * naming both the received and the expected kind.
     */
    public ProtoBuf.MessageContainer run(ProtoBuf.MessageContainer request,
                                         ProtoBuf.MessageContainer.Kind resultKind) {
        assert request != null;
        assert resultKind != null;
        ProtoBuf.MessageContainer response = _callback.run(request);
        if (response.getKind() != resultKind) {
            throw new RuntimeException("unexpected response received from DalbeLix runtime: " +
                                       response.getKind() + ". Expected: " + resultKind.toString());
        }
        return response;
    }

    /**
     * Get the version from the runtime.
     * Throws a NativeError if the result carries an exception.
     */
    public ProtoBuf.GetVersionResult runGetVersion() {
        ProtoBuf.MessageContainer.Builder builder =
            ProtoBuf.MessageContainer.newBuilder();
        // GET_VERSION is sent with no payload.
        builder.setKind(ProtoBuf.MessageContainer.Kind.GET_VERSION);
        ProtoBuf.MessageContainer response =
            run(builder.build(),
                ProtoBuf.MessageContainer.Kind.GET_VERSION_RESULT);

        ProtoBuf.GetVersionResult result = response.getGetVersionResult();
        // An exception inside a result of the right kind becomes a NativeError. The service's
        // parse and compile handlers catch NativeError and pass its exception container back in
        // their result.
        if (result.hasException()) {
            throw new NativeError(result.getException());
        }

        return result;
    }

    /**
     * Get predicate info from the runtime.
     * Throws a NativeError if the result carries an exception.
     */
    public ProtoBuf.GetPredicateInfoResult runGetPredicateInfo(ProtoBuf.GetPredicateInfo cmd) {
        assert cmd != null;

        ProtoBuf.MessageContainer.Builder builder =
            ProtoBuf.MessageContainer.newBuilder();
        // The command is sent unchanged inside the container. The same kind check and exception
        // handling apply as for the version request.
        builder.setKind(ProtoBuf.MessageContainer.Kind.GET_PREDICATE_INFO);
        builder.setGetPredicateInfo(cmd);
        ProtoBuf.MessageContainer response =
            run(builder.build(),
                ProtoBuf.MessageContainer.Kind.GET_PREDICATE_INFO_RESULT);

        ProtoBuf.GetPredicateInfoResult result = response.getGetPredicateInfoResult();
        if (result.hasException()) {
            throw new NativeError(result.getException());
        }

        return result;
    }

    /**
     * Get the workspace path from the runtime.
     * Throws a NativeError if the result carries an exception.
     */
    public ProtoBuf.GetWorkspacePathResult runGetWorkspacePath(ProtoBuf.GetWorkspacePath cmd) {
        assert cmd != null;

        ProtoBuf.MessageContainer.Builder builder =
            ProtoBuf.MessageContainer.newBuilder();
        // The same pattern applies here: the container is built, the kind is checked, and a
        // carried exception is rethrown as a NativeError.
        builder.setKind(ProtoBuf.MessageContainer.Kind.GET_WORKSPACE_PATH);
        builder.setGetWorkspacePath(cmd);
        ProtoBuf.MessageContainer response =
            run(builder.build(),
                ProtoBuf.MessageContainer.Kind.GET_WORKSPACE_PATH_RESULT);

        ProtoBuf.GetWorkspacePathResult result = response.getGetWorkspacePathResult();
        if (result.hasException()) {
            throw new NativeError(result.getException());
        }

        return result;
    }


}
