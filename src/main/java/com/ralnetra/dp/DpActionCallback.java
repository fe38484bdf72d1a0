package com.ralnetra.dp;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfQname;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.dp.annotations.ActionCallback;
import com.ralnetra.dp.proto.ActionCBType;

/**
 * DP actionpoint/command methods. 
 */
public interface DpActionCallback {
  
    /** @hidden @exclude <br/> Mask value for enabling 'init' */
    public static final int M_INIT = 1;
  
    /** @hidden @exclude <br/> Mask value for enabling 'abort' */
    public static final int M_ABORT = 2;
  
    /** @hidden @exclude <br/> Mask value for enabling 'action' */
    public static final int M_ACTION = 4; 

    /** @hidden @exclude <br/> Mask value for enabling 'command' */
    public static final int M_COMMAND = 8; 

    /** @hidden @exclude <br/> Mask value for enabling 'completion' */
    public static final int M_COMPLETION = 16; 
  
    /**
     * @hidden @exclude
     * Get the list of actions supported by this action callback.
     * A typical implementation of this method is <br/><br/>
     * <pre>
     * <code>
     * 	public	int mask() {
     *          return M_ACTION | M_INIT; 
     *  }
     * </code>
     * </pre>
     *
     * @return A mask describing the actions included see M_INIT. The mask is 
     * an ored value of the M_* constants
     */
    int mask();
  
    /**
     * @hidden @exclude
     * Get the action point name serviced by this action callback interface.
     *
     * @return The name of the action point
     *
     */
    String actionpoint();
  
    /**
     * The user can put any initialization of the action callback here.
     * It is only invoked if M_INIT is set in the mask.
     * @param trans is the action transaction
     * 
     * @throws DpCallbackException if ConfD should not accept the transaction
     */
    @ActionCallback(callPoint="", callType=ActionCBType.INIT)
        void init(DpActionTrans trans) throws DpCallbackException;
  
    /**
     * This method is optional to implement. 
     * @param trans is the transaction structure that is aborted. 
     * 
     * @throws DpCallbackException if ConfD should not accept the transaction
     */
    @ActionCallback(callPoint="", callType=ActionCBType.ABORT)
        void abort(DpActionTrans trans) throws DpCallbackException;
  
    /**
     * This is the most important method in the action callback. This is where
     * the action is executed and the result is returned.
     * 
     * @param trans is the action transaction
     * @param name of the action to invoke. The name is of type ConfTag.  
     * @param kp is the keypath to the action
     * @param params is the array of input parameters. 
     * The parameter names are of type ConfTag. 
     * @return The output parameters of the action, for example: 
     * <pre><code>    
     * if (name.getTag().equals("reboot"))
     *     {
     *     ConfXMLParam[] result = new ConfXMLParam[1];
     *     ....
     *     return result;
     *     }
     *  </code></pre>
     * 
     * @throws DpCallbackException if ConfD should not accept the transaction
     */
    @ActionCallback(callPoint="", callType=ActionCBType.ACTION)
        ConfXMLParam[] action(DpActionTrans trans,
                              ConfTag name,
                              ConfObject[] kp,
                              ConfXMLParam[] params)
        throws DpCallbackException;
  
    /**
     * 
     * @param trans is the action transaction
     * @param cmdName  name of the command to invoke
     * @param cmdPath path of the command to invoke
     * @param params is the command argument array
     * @return the lines of the command output, for example:
     * <pre><code>
     * 
     *  public String[] command(DpActionTrans trans, String cmdName, String cmdPath, String[] params) 
     *    throws DpCallbackException {
     * 	  String[] resp = new String[1];
     *    resp[0] = "command done";
     *    return resp;
     *  }                  
     * <br/></code></pre>     
     * @throws DpCallbackException if ConfD should not accept the transaction
     */
    @ActionCallback(callPoint="", callType=ActionCBType.COMMAND)
        String[] command(DpActionTrans trans,
                         String cmdName,
                         String cmdPath,
                         String[] params)
        throws DpCallbackException;
  
  /**
   * Invoked when completion is requested in the CLI.
   *
   *     @param trans is the action transaction
   *
   *     @param cliStyle the style of the cli when the completion callback was invoked
   *
   *     @param  tokenstr current input string, when the completion callback was invoked. 
   *
   *     @param complChar the completion char of the request
   * 
   *     @param kp the keypath to invoke 
   * 
   *     @param cmdPath of the command to invoke
   * 
   *     @param id is the parameter name, when the completion callback was invoked
   * 
   *     @param qname is the qualified name, or null if not given.
   *
   *     @param extra is optional extra data
   * 
   *     @throws DpCallbackException if ConfD should not accept the transaction
   *
   *     @return the completion. This can be of the following types:
   * 
   *	CompletionDefaultReply - used if completion should not modify the input text
   *	CompletionReply - used to return completion strings for the input text
   *	CompletionRangeEnumReply - used to return rows of key values
   *
   */
  @ActionCallback(callPoint="", callType=ActionCBType.COMPLETION)
      Completion completion(DpActionTrans trans,
                            char cliStyle,
                            String tokenstr,
                            char complChar,
                            ConfObject[] kp,
                            String cmdPath,
                            String id,
                            ConfQname qname,
                            String extra)
      throws DpCallbackException;
}
