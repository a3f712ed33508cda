/*
 * Answers workspace queries (version, workspace path and predicate info) by sending
 * protocol-buffer requests through a CallBackHelper built around the given compiler-service
 * callback. Every query first checks the open flag. After close(), each query throws a NOT_OPEN
 * exception instead of reaching the callback.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.WorkspaceReader;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * @skip
 */
public class CallBackWorkspaceReader implements WorkspaceReader {
  /**
   * Starts true and only close() clears it; nothing sets it back to true.
   */
  private boolean _open = true;
  private final BloxCompilerServiceCallBack _callback;
  private final CallBackHelper _helper;

  public CallBackWorkspaceReader(BloxCompilerServiceCallBack callback) {
    assert callback != null;
    _callback = callback;
    _helper = new CallBackHelper(_callback);
  }

  public VersionNumber getVersion() throws Exception {
    if (!_open) {
      throw new Exception(ReaderErrorSort.NOT_OPEN);
    }

    // The callback's version text must parse as a VersionNumber. Text that does not parse gives an
    // empty Optional and the VERSION exception below, which carries the rejected string.
    String versionString = _helper.runGetVersion().getVersion();
    Optional<VersionNumber> optVersion = VersionNumber.newInstance(versionString);
    if (!optVersion.isPresent()) {
      throw new Exception(ReaderErrorSort.VERSION, "Invalid version string " + versionString);
    }

    return optVersion.get();
  }

  public synchronized Optional<File> getWorkspacePath() throws Exception {
    if (!_open) {
      throw new Exception(ReaderErrorSort.NOT_OPEN);
    }

    ProtoBuf.GetWorkspacePath.Builder request = ProtoBuf.GetWorkspacePath.newBuilder();
    ProtoBuf.GetWorkspacePathResult response = _helper.runGetWorkspacePath(request.build());
    // The result is always present in this reader, whatever path string the callback returns.
    return Optional.of(new File(response.getPath()));
  }

  @Override
  public Map<String,CommonProto.PredicateInfo> getPredicates(Collection<String> names)
  throws Exception {
    assert names != null;

    if (!_open) {
      throw new Exception(ReaderErrorSort.NOT_OPEN);
    }

    // All names go out in one request. The map is keyed by each returned info's qualified name, in
    // response order, so names the callback does not report are absent rather than mapped to null.
    // The caller gets an unmodifiable view of it.
    Map<String,CommonProto.PredicateInfo> infoMap = new LinkedHashMap<>();
    ProtoBuf.GetPredicateInfo.Builder request
      = ProtoBuf.GetPredicateInfo.newBuilder();
    for (String name : names) {
      request.addQualifiedName(name);
    }

    ProtoBuf.GetPredicateInfoResult response
        = _helper.runGetPredicateInfo(request.build());
    for (CommonProto.PredicateInfo pinfo : response.getInfoList()) {
      pinfo.getQualifiedName();
      infoMap.put(pinfo.getQualifiedName(), pinfo);
    }

    return Collections.unmodifiableMap(infoMap);
  }

  public boolean isOpen() {
    return _open;
  }

  @Override
  public void close() {
    _open = false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The identity hash tells apart reader instances that wrap the same callback.
    sb.append("CallBackWorkspaceReader ")
      .append(System.identityHashCode(this))
      .append(" callback: ")
      .append(_callback.toString())
      .append('\n');
    return sb.toString();
  }
}
