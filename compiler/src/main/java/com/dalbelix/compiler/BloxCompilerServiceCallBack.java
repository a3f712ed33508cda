package com.dalbelix.compiler;

/**
 * Call-back through which the BloxCompilerService sends requests,
 * such as GetPredicateInfo, to the runtime.
 */
public interface BloxCompilerServiceCallBack {

    /**
     * Handle a request from the compiler, returning the response in a
     * MessageContainer.
     */
    public ProtoBuf.MessageContainer run(ProtoBuf.MessageContainer request);

}
