package com.ralnetra.dp;

import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;

/**
 * This class is returned from the callback completion function.
 * To create the different supported variants use the newXyz methods of Completion.
 */
public class CompletionDefaultReply extends Completion {

    /**
     * Do not use this constructor.
     * Use Completion.newDefaultReply() to create the reply.
     */
    protected CompletionDefaultReply() {        
    }

    
    protected ConfEList encode() {
        // The encoding is a one-element list holding only the default-reply tag, with no further
        // data.
        ConfEObject []arr = new ConfEObject[1];
        // default reply tag
        arr[0]  = new ConfEInt(85);
        return new ConfEList(arr);
    }
  
    protected void validate() throws DpCallbackException {
            // nothing to do here
    }
}
