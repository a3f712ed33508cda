/*
 * Stands in for a compiler-service callback with no backing workspace and answers three request
 * kinds itself. Predicate-info requests get an empty result. Version requests get the version
 * given at construction plus the build number from Main. Workspace-path requests get a newly
 * created directory. Any other request kind raises a RuntimeException.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;

import java.io.File;

/**
 * @skip
 */
public class EmptyCallBack implements BloxCompilerServiceCallBack {

  private final VersionNumber _version;

  private EmptyCallBack(VersionNumber version) {
    assert version != null;
    _version = version;
  }

  public static EmptyCallBack newInstance(VersionNumber version) {
    return new EmptyCallBack(version);
  }

  @Override
  public ProtoBuf.MessageContainer run(ProtoBuf.MessageContainer cmd) {
    ProtoBuf.MessageContainer.Builder response = ProtoBuf.MessageContainer.newBuilder();
    switch (cmd.getKind()) {

    // An empty info list means a reader asking through this callback finds none of its queried
    // predicates.
    case GET_PREDICATE_INFO: {
      response.setKind(ProtoBuf.MessageContainer.Kind.GET_PREDICATE_INFO_RESULT);
      response.setGetPredicateInfoResult(
                    ProtoBuf.GetPredicateInfoResult.newBuilder()
                        .build());
      break;
    } // case GET_PREDICATE_INFO

      case GET_WORKSPACE_PATH: {
        // Each path request creates a new directory. If mkdir fails, for instance because the name
        // already exists, an Error is thrown instead of a path being returned.
        String tmpDir = WorkspaceReaders.tempWorkspaceName();
        if(! (new File(tmpDir).mkdir()) )
          throw new Error("Could not create directory named '"+tmpDir+"'");
        response.setKind(ProtoBuf.MessageContainer.Kind.GET_WORKSPACE_PATH_RESULT);
        response.setGetWorkspacePathResult(ProtoBuf.GetWorkspacePathResult.newBuilder()
                .setPath(tmpDir)
                .build());
        break;
      } // case GET_WORKSPACE_PATH

    case GET_VERSION: {
      response.setKind(ProtoBuf.MessageContainer.Kind.GET_VERSION_RESULT);
      ProtoBuf.GetVersionResult.Builder builder = ProtoBuf.GetVersionResult.newBuilder();
      builder.setBuildNumber(Main.getBuildNumber());
      builder.setVersion(_version.toString());
      response.setGetVersionResult(builder.build());
      break;
    }

    default: {
      throw new RuntimeException("Unexpected request: "+cmd);
    }
    }

    return response.build();
  }

  @Override
  public String toString() {
    return "EmptyCallBack";
  }

}
