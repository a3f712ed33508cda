/*
 * Serves compiler requests that arrive as ProtoBuf MessageContainer values. The public run
 * dispatches on the message kind to a private run overload for each request type, then wraps that
 * overload's result in a response container of the matching result kind. Each handler sets up
 * CompilerOptions and the debug flag before it works. Failures become an EXCEPTION code or an
 * exception field in the result instead of escaping. Every compile request gets a fresh
 * predicate-info table and a fresh workspace reader set backed by the call-back, so those never
 * carry over between requests.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import java.io.File;

/**
 * A BloxCompilerService provides a runner (run) for processing
 * *._Messages_.
 * 
 * <p>It is important to note that this is an active class; it has a
 * reference to a call-back function to obtain information from the
 * runtime
 *
 * <p>This class is designed to allow multiple requests, over the
 * lifetime of the BloxCompilerService.
 */
public class BloxCompilerService {

    /**
     * Optional port passed unchanged to every CompilerInvocation; it is none when the caller
     * supplies no port.
     */
    private final Option<Integer> _serverPort;

    /**
     * Call-back wrapped by each compile's CallBackWorkspaceReader, so workspace reads made during
     * compilation go through the runtime.
     */
    private final BloxCompilerServiceCallBack _callback;
    private final CallBackHelper _helper;
    /**
     * Copied into CompilerOptions at the start of each parse and name lookup, and passed to each
     * CompilerInvocation.
     */
    private final boolean _debug;
    /**
     * A single Libraries instance, created at construction and shared by every compile request
     * this service runs.
     */
    private final Libraries _libraries;

    /**
     * Construct a new BloxCompilerService.
     *
     * The BloxCompilerServiceCallBack callback is called by the
     * compiler to handle certain requests, for example,
     * get-predicate-info (which is expected to pull information from
     * the dalbelix runtime).
     */
    public BloxCompilerService(BloxCompilerServiceCallBack callback,
                               Option<Integer> serverPort,
                               VersionNumber version,
                               boolean debug) {
        // These checks run only when the JVM has assertions enabled; otherwise null arguments are
        // not rejected here.
        assert callback != null;
        assert serverPort != null;
        assert version != null;
        _callback = callback;
        _helper = new CallBackHelper(_callback);
        _debug = debug;
        _serverPort = serverPort;
        // CompilerOptions is static state that is global to the JVM; it is initialised and given
        // the version here, and each request handler calls initialize again before doing its work.
        CompilerOptions.initialize();
        CompilerOptions.setVersion(version);
        _libraries = Libraries.newInstance();
    }


    /**
     * Run the BloxCompilerService, returning a result in the returned
     * MessageContainer.
     */
    public ProtoBuf.MessageContainer run(ProtoBuf.MessageContainer request) {
        assert request != null;
        ProtoBuf.MessageContainer.Builder response =
            ProtoBuf.MessageContainer.newBuilder();
        // Each supported kind sets the matching *_RESULT kind and fills only that one result
        // field; the overload is picked by the sub-message's static type, e.g. getCompile()
        // selects run(Compile).
        switch(request.getKind()) {
            case COMPILE: {
                response.setKind(ProtoBuf.MessageContainer.Kind.COMPILE_RESULT);
                response.setCompileResult(run(request.getCompile()));
                return response.build();
            }
            case PARSE: {
                response.setKind(ProtoBuf.MessageContainer.Kind.PARSE_RESULT);
                response.setParseResult(run(request.getParse()));
                return response.build();
            }
            case GET_VERSION: {
                response.setKind(ProtoBuf.MessageContainer.Kind.GET_VERSION_RESULT);
                ProtoBuf.GetVersionResult.Builder versionBuilder =
                    ProtoBuf.GetVersionResult.newBuilder();
                // The version reply is answered locally from Main, not through the runtime
                // call-back.
                versionBuilder.setBuildNumber(Main.getBuildNumber());
                versionBuilder.setVersion(Main.getVersion().toString());
                response.setGetVersionResult(versionBuilder.build());
                return response.build();
            }
            case GET_PREDICATE_NAME: {
                response.setKind(ProtoBuf.MessageContainer.Kind.GET_PREDICATE_NAME_RESULT);
                response.setGetPredicateNameResult(run(request.getGetPredicateName()));
                return response.build();
            }
            case GET_BLOCK_NAME: {
                response.setKind(ProtoBuf.MessageContainer.Kind.GET_BLOCK_NAME_RESULT);
                response.setGetBlockNameResult(run(request.getGetBlockName()));
                return response.build();
            }
            case K_BYE: {
                // K_BYE produces null rather than a message, so callers must check for null before
                // using the reply.
                return null;
            }
            default: {
                // Unknown kinds get an otherwise empty container marked MESSAGE_ERROR.
                response.setKind(ProtoBuf.MessageContainer.Kind.MESSAGE_ERROR);
                return response.build();
            }
        }
    }

    /**
     * get a block name from a given expression.
     */
    private ProtoBuf.GetBlockNameResult run(ProtoBuf.GetBlockName cmd) {
        // Preconditions: a non-empty expression and a workspace path that exists on disk.
        assert cmd != null;
        String blockNameExpr = cmd.getBlocknameExpr();
        assert blockNameExpr != null;
        assert blockNameExpr.length() > 0;
        String workspacePathString = cmd.getWorkspacePath();
        assert workspacePathString != null;
        assert workspacePathString.length() > 0;
        File workspacePath = new File(workspacePathString);
        assert workspacePath.exists();
        ProtoBuf.GetBlockNameResult.Builder resultBuilder =
            ProtoBuf.GetBlockNameResult.newBuilder();
        try {
            CompilerOptions.initialize();
            CompilerOptions.setDebug(_debug);
            Option<String> optBlockName =
                CompilerInvocation.getBlockNameFromExpr(blockNameExpr,
                                                        workspacePath);
            // None means the expression resolved to no block, giving NOT_FOUND with no name set;
            // otherwise SUCCESS carries the name.
            if (optBlockName.isNone()) {
                resultBuilder.setCode(ProtoBuf.GetBlockNameResult.Code.NOT_FOUND);
            } else {
                resultBuilder.setCode(ProtoBuf.GetBlockNameResult.Code.SUCCESS);
                resultBuilder.setBlockName(optBlockName.unwrap());
            }
            return resultBuilder.build();
        } catch (WorkspaceReader.Exception wse) {
            resultBuilder.setCode(ProtoBuf.GetBlockNameResult.Code.EXCEPTION);
            resultBuilder.setExceptionMsg(wse.getMessage());
            return resultBuilder.build();
        } catch(Exception exc) {
            exc.printStackTrace();
            resultBuilder.setCode(ProtoBuf.GetBlockNameResult.Code.EXCEPTION);
            resultBuilder.setExceptionMsg(exc.getMessage());
            return resultBuilder.build();
        }
    }

    /**
     * get a predicate name from a given expression.
     */
    private ProtoBuf.GetPredicateNameResult run(ProtoBuf.GetPredicateName cmd) {
        assert cmd != null;
        String predNameExpr = cmd.getPrednameExpr();
        assert predNameExpr != null;
        assert predNameExpr.length() > 0;
        String workspacePathString = cmd.getWorkspacePath();
        assert workspacePathString != null;
        assert workspacePathString.length() > 0;
        File workspacePath = new File(workspacePathString);
        assert workspacePath.exists();
        ProtoBuf.GetPredicateNameResult.Builder resultBuilder =
            ProtoBuf.GetPredicateNameResult.newBuilder();
        try {
            CompilerOptions.initialize();
            CompilerOptions.setDebug(_debug);
            // The invocation chooses the code itself; the name is copied only for SUCCESS, so for
            // every other code the second element is ignored.
            Tuple2<ProtoBuf.GetPredicateNameResult.Code, String> predNameTup =
                CompilerInvocation.getPredicateNameFromExpr(predNameExpr,
                                                            workspacePath);
            ProtoBuf.GetPredicateNameResult.Code code = predNameTup.get1();
            resultBuilder.setCode(code);
            if (code == ProtoBuf.GetPredicateNameResult.Code.SUCCESS) {
                resultBuilder.setPredicateName(predNameTup.get2());
            }
            return resultBuilder.build();
        } catch (WorkspaceReader.Exception wse) {
            resultBuilder.setCode(ProtoBuf.GetPredicateNameResult.Code.EXCEPTION);
            resultBuilder.setExceptionMsg(wse.getMessage());
            return resultBuilder.build();
        } catch(Exception exc) {
            exc.printStackTrace();
            resultBuilder.setCode(ProtoBuf.GetPredicateNameResult.Code.EXCEPTION);
            resultBuilder.setExceptionMsg(exc.getMessage());
            return resultBuilder.build();
        }
    }

    /**
     * Parse a *_Parse_ value (a ProtoBuffer) yielding a *_ParseResult_
     * value.
     */
    private ProtoBuf.ParseResult run(ProtoBuf.Parse cmd) {
        assert cmd != null;
        ProtoBuf.ParseResult.Builder result =
            ProtoBuf.ParseResult.newBuilder();
        try {
            CompilerOptions.initialize();
            CompilerOptions.setDebug(_debug);
            // Parse-only input carries just the block name and text, whereas the compile path also
            // passes stage, lifetime, sort and log level.
            Input inp = LegacyInput.newInstance(
                    cmd.getBlockName(),
                    cmd.getInputText());
            Program p = CompilationUtils.parseAndPrep(inp);
            CompilerOptions.erase();
            // Errors take precedence, so a program with both errors and warnings gets ERRORS; both
            // lists are sent either way, and SUCCESS carries no problems.
            if (p.hasErrors()) {
                result.setCode(ProtoBuf.ParseResult.Code.ERRORS);
                result.setProblems(
                    ProtoBufConversion.convertProblems(p.getErrors(),
                                                       p.getWarnings()));
            } else if (p.hasWarnings()) {
                result.setCode(ProtoBuf.ParseResult.Code.WARNINGS);
                result.setProblems(
                    ProtoBufConversion.convertProblems(p.getErrors(),
                                                       p.getWarnings()));
            } else {
                result.setCode(ProtoBuf.ParseResult.Code.SUCCESS);
            }
        } catch (NativeError exc) {
            result.setCode(ProtoBuf.ParseResult.Code.EXCEPTION);
            result.setException(exc.getExceptionContainer());
        } catch (Throwable exc) {
            exc.printStackTrace();
            result.setCode(ProtoBuf.ParseResult.Code.EXCEPTION);
            result.setException(
                ProtoBufConversion.convertThrowable(exc));
        }
        return result.build();
    }

    /**
     * Compile a *_Compile_ value (a ProtoBuffer) yielding a
     * *_CompileResult.Builder_ value.
     */
    private ProtoBuf.CompileResult.Builder runBuilder(ProtoBuf.Compile cmd) {
        assert cmd != null;
        ProtoBuf.CompileResult.Builder result =
            ProtoBuf.CompileResult.newBuilder();

        // Readers are created per request from the call-back and declared before the try, so the
        // finally block can shut them down on every exit, including the early returns in the catch
        // blocks.
        WorkspaceReaderSet wsReaderSet = 
            new RegularWorkspaceReaderSet(new CallBackWorkspaceReader(_callback));
        try {
            Option<String> optFileName = Option.none();
            if (cmd.hasFileName()) {
                optFileName = Option.some(cmd.getFileName());
            }
            Option<String> optLogLevel = Option.none();
            if (cmd.hasLogLevel()) {
                optLogLevel = Option.some(cmd.getLogLevel());
            }
            // An explicit sort wins; otherwise the sort is derived from run stage and lifetime,
            // and fromStageLifetime may itself yield none, which leaves the input without a sort.
            Option<LogicSort> optSort;
            if (cmd.hasSort()) {
                optSort = Option.some(ProtoBufConversion.convert(cmd.getSort()));                
            } else {
                optSort = 
                    LogicSort.fromStageLifetime(
                        Stage.convert(cmd.getRunStage()),
                        ProtoBufConversion.convert(cmd.getLifetime()));
            }
            Input input = LegacyInput.newInstance(
                    cmd.getBlockName(),
                    cmd.getInputText(),
                    optFileName,
                    Option.some(Stage.convert(cmd.getRunStage())),
                    Option.some(ProtoBufConversion.convert(cmd.getLifetime())),
                    optSort,
                    optLogLevel,
                    Option.none());
            // A fresh table for each compile, so predicate info gathered for one request is not
            // seen by the next.
            InMemoryPredicateInfoTable table = InMemoryPredicateInfoTable.newInstance();
            CompilerInvocation invocation =
                CompilerInvocation.newInstance(table,
                                               wsReaderSet,
                                               _libraries,
                                               _serverPort,                                                
                                               input,
                                               _debug);

            invocation.compile();
            MultiResult<ProtoBufResult> mpr = invocation.getResult();

            // One container is produced per compilation-unit result, in the order the MultiResult
            // returns them.
            for(ProtoBufResult pbr : mpr.getResults()) {
                ProtoBuf.CompilationUnitContainer.Builder container =
                    ProtoBuf.CompilationUnitContainer.newBuilder();
                if (pbr.success()) {
                    // success to compile; yield the compilation_unit.
                    container.setCompUnit(pbr.getProtoBuf().unwrap());
                    // A successful unit with warnings gets WARNINGS and carries both problem
                    // lists; with no warnings it gets SUCCESS and carries none.
                    if (pbr.getWarnings().isEmpty()) {
                        container.setCode(ProtoBuf.CompilationUnitContainer.Code.SUCCESS);
                    } else {
                        container.setCode(ProtoBuf.CompilationUnitContainer.Code.WARNINGS);
                        container.setProblems(
                            ProtoBufConversion.convertProblems(pbr.getErrors(),
                                                               pbr.getWarnings()));
                    }
                } else {
                    // Failed units carry no compilation unit, only the problems that prevented it.
                    container.setCode(ProtoBuf.CompilationUnitContainer.Code.ERRORS);
                    // problems that prevented compilation.
                    container.setProblems(
                        ProtoBufConversion.convertProblems(pbr.getErrors(),
                                                           pbr.getWarnings()));
                }
                ProtoBuf.CompilationUnitContainer containerMsg = container.build();
                result.addOutputs(containerMsg);
            }
        } catch (NativeError exc) {
            // On failure the exception is set next to any containers already added before the
            // throw; units after the failing point produce no output.
            result.setException(exc.getExceptionContainer());
            return result;
        } catch (Throwable exc) {
            exc.printStackTrace();
            result.setException(ProtoBufConversion.convertThrowable(exc));
            return result;
        } finally {
            wsReaderSet.shutdownWorkspaceReaders();
        }
        return result;
    }

    /**
     * Compile a *_Compile_ value (a ProtoBuffer) yielding a
     * *_CompileResult_ value.
     */
    public ProtoBuf.CompileResult run(ProtoBuf.Compile cmd) {
        // This is the entry point the dispatcher's COMPILE case reaches; runBuilder does the work
        // and the builder is sealed here.
        assert cmd != null;
        // Build the actual protocol buffer.
        ProtoBuf.CompileResult protoResult = runBuilder(cmd).build();
        return protoResult;
    }

}
