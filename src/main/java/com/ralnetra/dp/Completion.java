package com.ralnetra.dp;

import com.ralnetra.proto.ConfEList;

/**
 * This class is returned from the callback completion function.
 * To create the different supported variants use the newXyz methods of this class.
 */
public abstract class Completion {
    /**
     * Each reply variant builds its own wire list; validate is package-private, so only this
     * package can check a reply's contents.
     */
    protected abstract ConfEList encode(); 
    /** @hidden @exclude <br/> */
    abstract void validate() throws DpCallbackException; 
    
    /**
     * Create a Completion object to be used as a return value from a completion callback.
     * Each entry added to the reply consists of keySize key values.
     * <pre>
     * <code>
     *          CompletionRangeEnumReply rangeEnumReply = Completion.newRangeEnumReply(1);
     *          rangeEnumReply.addEntryKeyValues(new String[] {"peer"});
     *          rangeEnumReply.addEntryKeyValues(new String[] {"server"});
     * </code>
     * </pre>
     * @param keySize Number of key values in a list/leaflist
     */
    public static CompletionRangeEnumReply newRangeEnumReply(int keySize) {
        // keySize is fixed here, and every row later added must hold exactly that many values or
        // addEntryKeyValues throws.
        return new  CompletionRangeEnumReply(keySize);
    }
    
    /**
     * Create a Completion object to be used as a return value from a completion callback.
     * This method should be used when the current function may only return a default value, 
     * for example a stringtype etc. 
     * 
     */
    public static CompletionDefaultReply newDefaultReply() {
        // This reply carries no data, so there is nothing to fill in or validate.
        return new  CompletionDefaultReply();
    }

    /**
     * Create a Completion object to be used as a return value from a completion callback.
     * The reply consists of completion strings. (And optionally extra display info)
     * Example, The current input string was "/ntp/" ... 2 possible values (peer and server). 
     * <pre>
     * <code>
     *          CompletionReply compReply = Completion.newReply();
     *          compReply.addCompletion("peer", null);
     *          compReply.addCompletion("server", "this is the server element");
     *          compReply.setCompletionDesc("This completion is very complete");
     * </code>
     * </pre>
     */
    public static CompletionReply newReply() {
        return new  CompletionReply();
    }

}
