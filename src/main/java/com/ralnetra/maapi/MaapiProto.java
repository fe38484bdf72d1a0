package com.ralnetra.maapi;

/**
 * Constants for Maapi.
 *
 * The class contains the operation codes and flags used by the MAAPI
 * interface.
 */

public class MaapiProto {
  /*
   *  User session start, stop and id stuff
   */


  /**
   * Creates a new user session.
   */
  public static final int MAAPI_START_USER_SESSION = 100;

  /**
   * Terminate a user session.
   */
  public static final int MAAPI_END_USER_SESSION = 101;

  /**
   * Terminate an arbitrary user session.
   */
  public static final int MAAPI_KILL_USER_SESSION = 102;

  /**
   * Retrieve information about all active user sessions.
   */
  public static final int MAAPI_GET_USER_SESSIONS = 103;


  /**
   * Retrieve information about the user-session &lt;id&gt;.
   */
  public static final int MAAPI_GET_USER_SESSION = 104;

  /**
   * Retrieve information about the user session of this socket.
   */
  public static final int MAAPI_GET_MY_USER_SESSION = 105;


  /**
   * Restart a node.
   */
  public static final int MAAPI_RESTART_NODE = 106;

  /**
   * Set the user session to use.
   */
  public static final int MAAPI_SET_USER_SESSION = 107;

  /**
   * Retrieve identification for a user-session.
   */
  public static final int MAAPI_GET_USER_SESSION_IDENTIFICATION = 108;

  /**
   * Retrieve opaque data for a user-session.
   */
  public static final int MAAPI_GET_USER_SESSION_OPAQUE = 109;

  /**
   * Retrieve authorization information for a user.
   */
  public static final int MAAPI_GET_AUTHORIZATION_INFO = 110;

  /**
   * Set the ID of the next user session.
   */
  public static final int MAAPI_SET_NEXT_USER_SESSION_ID = 111;
  /*
   *  Locking
   */

  /**
   * Lock a database.
   */
  public static final int MAAPI_LOCK = 120;

  /**
   * Unlock a database.
   */
  public static final int MAAPI_UNLOCK = 121;

  /**
   * Test if the lock for the specified database is set
   */
  public static final int MAAPI_IS_LOCK_SET = 122;

  /**
   * Validate the candidate configuration.
   */
  public static final int MAAPI_CANDIDATE_VALIDATE = 123;

  /**
   * Delete the configuration of a database.
   */
  public static final int MAAPI_DELETE_CONFIG = 124;

  /**
   * Commits the candidate to running.
   */
  public static final int MAAPI_CANDIDATE_COMMIT = 125;

  /**
   * Confirmed commit of the candidate to running.
   */
  public static final int MAAPI_CANDIDATE_CONFIRMED_COMMIT = 126;

  /**
   * Reset the candidate configuration.
   */
  public static final int MAAPI_CANDIDATE_RESET = 127;

  /**
   * Copies the running database contents to the startup database.
   */
  public static final int MAAPI_COPY_RUNNING_TO_STARTUP = 128;

  /**
   * Get the registered namespaces.
   */
  public static final int MAAPI_GET_NAMESPACES = 129;

  /**
   * Tests whether a confirmed commit is in progress.
   */
  public static final int MAAPI_CONFIRMED_COMMIT_IN_PROGRESS = 130;

  /**
   * If a confirmed commit is in progress, abort it.
   */
  public static final int MAAPI_CANDIDATE_ABORT_COMMIT = 131;

  /**
   * Lock a partial subtree
   */
  public static final int MAAPI_LOCK_PARTIAL = 132;

  /**
   * Unlock a subtree locked using {@link #MAAPI_LOCK_PARTIAL}
   */
  public static final int MAAPI_UNLOCK_PARTIAL = 133;

  /**
   * Test if running has been modified.
   */
  public static final int MAAPI_IS_RUNNING_MODIFIED = 134;

  /**
   * Test if the candidate has been modified.
   */
  public static final int MAAPI_IS_CANDIDATE_MODIFIED = 135;

  /*
   *  Transactions
   */

  /**
   * Starts a new transaction.
   */
  public static final int MAAPI_START_TRANS = 140;

  /**
   * Stops a transaction.
   */
  public static final int MAAPI_STOP_TRANS = 142;


  /**
   * Applies a transaction, i.e. make the database
   * changes performed in the transaction persistent.
   */
  public static final int MAAPI_APPLY_TRANS = 143;

  /**
   * Validates a transaction.
   */
  public static final int MAAPI_VALIDATE_TRANS = 144;

  /**
   * Prepare phase of 2pc commit.
   */
  public static final int MAAPI_PREPARE_TRANS = 145;

  /**
   * Commit phase of 2pc commit.
   */
  public static final int MAAPI_COMMIT_TRANS = 146;


  /**
   * Abort a 2pc commit.
   */
  public static final int MAAPI_ABORT_TRANS = 147;

  /**
   * Obtain the commit queue result of a transaction.
   */
  public static final int MAAPI_COMMIT_QUEUE_RESULT = 148;

  /**
   * Apply a transaction with NCS transaction parameters.
   */
  public static final int MAAPI_NCS_APPLY_TRANS_PARAMS = 150;

  /**
   * Get NCS transaction parameters.
   */
  public static final int MAAPI_NCS_GET_TRANS_PARAMS = 151;

  /*
   * navigation
   */

  /**
   * Set which namespace to use in subsequent communication.
   */
  public static final int MAAPI_SET_NAMESPACE = 160;


  /**
   * Changes the current working directory to the supplied path.
   */
  public static final int MAAPI_CD = 161;

  /**
   * Pushes the current working directory and changes to the supplied path.
   */
  public static final int MAAPI_PUSHD = 162;

  /**
   * Pops the wd from the stack.
   */
  public static final int MAAPI_POPD = 163;


  /*
   * Database lookups
   */

  /**
   * Indicate if a certain node exist in the database.
   */
  public static final int MAAPI_EXISTS = 164;

  /**
   * Return the number of instances of a list.
   */
  public static final int MAAPI_NUM_INSTANCES = 165;

  /**
   * Return a single element from the database.
   */
  public static final int MAAPI_GET_ELEM = 166;

  /**
   * Return a single element from the database, second version.
   */
  public static final int MAAPI_GET_ELEM2 = 167;

  /**
   * Returns a bulk of elements.
   */
  public static final int MAAPI_GET_BULK_ELEM = 168;

  /**
   * Finds the next instance of a list.
   */
  public static final int MAAPI_GET_NEXT = 169;

  /**
   * Returns the next list instances in bulk.
   */
  public static final int MAAPI_GET_BULK_NEXT = 170;


  /**
   * Returns an element, without considering any
   * default values
   */
  public static final int MAAPI_GET_ELEM_NO_DEFAULT = 171;

  /*
   * Update
   */

  /**
   * Set the value of a leaf.
   */
  public static final int MAAPI_SET_ELEM = 172;

  /**
   * Set the value of a leaf from a string.
   */
  public static final int MAAPI_SET_ELEM2 = 173;

  /**
   * Deletes a node.
   */
  public static final int MAAPI_DELETE = 174;

  /**
   * Creates a list instance or presence container.
   */
  public static final int MAAPI_CREATE = 175;

  /*
   * Query functions
   */

  /**
   * Retrieve an object.
   */
  public static final int MAAPI_GET_OBJECT = 176;

  /**
   * Store an object.
   */
  public static final int MAAPI_SET_OBJECT = 177;

  /**
   * Copy a subtree.
   */
  public static final int MAAPI_COPY = 178;

  /**
   * Copy a subtree to another location.
   */
  public static final int MAAPI_COPY_TREE = 179;


  /**
   * Insert an instance in a set of nodes in the database.
   */
  public static final int MAAPI_INSERT = 180;

  /**
   * Move a list instance.
   */
  public static final int MAAPI_MOVE = 181;

  /**
   * Move a list instance, second version.
   */
  public static final int MAAPI_MOVE2 = 182;


  /**
   * Iterate over the changes in a transaction.
   */
  public static final int MAAPI_DIFF_ITER = 183;

  /**
   * Iterate over the changes in a transaction, using item keypaths.
   */
  public static final int MAAPI_DIFF_IKP_ITER = 184;

  /**
   * Set flags for subsequent MAAPI operations.
   */
  public static final int MAAPI_SET_FLAGS = 185;

  /**
   * Get the current case of a choice.
   */
  public static final int MAAPI_GET_CASE = 186;


  /**
   * Delete all data in a database.
   */
  public static final int MAAPI_DELETE_ALL = 187;

  /**
   * Return the current working directory.
   */
  public static final int MAAPI_GETCWD = 188;

  /**
   * Returns the attributes of a node.
   */
  public static final int MAAPI_GET_ATTRS = 189;

  /**
   * Sets an attribute to a new value.
   */
  public static final int MAAPI_SET_ATTR = 190;

  /**
   * Moves a list instance within an ordered-by user list.
   */
  public static final int MAAPI_MOVE_ORDERED =191;

  /**
   * Moves a list instance within an ordered-by user list, second version.
   */
  public static final int MAAPI_MOVE_ORDERED2 =192;

  /**
   * Get a set of list entries in bulk.
   */
  public static final int MAAPI_GET_OBJECTS =193;

  /**
   * Get the values of a set of leafs.
   */
  public static final int MAAPI_GET_VALUES =194;


  /**
   * Set the values of a set of leafs.
   */
  public static final int MAAPI_SET_VALUES =195;


  /**
   * Copy paths.
   */
  public static final int MAAPI_COPY_PATH =196;

  /**
   * Find the next list instance.
   */
  public static final int MAAPI_FIND_NEXT =197;

  /**
   * Iterate over the configuration.
   */
  public static final int MAAPI_ITERATE =198;


  /**
   * Enable or disable delayed when-evaluation.
   */
  public static final int MAAPI_SET_DELAYED_WHEN =199;

  /**
   * Revert the changes in a transaction.
   */
  public static final int MAAPI_REVERT =200;

  /**
   * Set a label for the configuration.
   */
  public static final int MAAPI_SET_LABEL =201;

  /**
   * Set a comment for the configuration.
   */
  public static final int MAAPI_SET_COMMENT =202;

  /*
   *  Socket stuff
   */

  /**
   * Attaches the MAAPI socket to an existing transaction.
   */
  public static final int MAAPI_ATTACH = 220;


  /**
   * Detach the maapi socket from the transaction it belongs to.
   */
  public static final int MAAPI_DETACH = 221;

  /*
   * Authentication
   */

  /**
   * Authenticate a user
   */
  public static final int MAAPI_AUTHENTICATE = 222;

  /**
   * Load a rollback.
   */
  public static final int MAAPI_LOAD_ROLLBACK = 223;

  /**
   * List the available rollbacks.
   */
  public static final int MAAPI_LIST_ROLLBACK = 224;

  /**
   * Send an SNMP trap.
   */
  public static final int MAAPI_SNMP_SEND_TRAP = 225;

  /**
   * Get the status of the running database.
   */
  public static final int MAAPI_GET_RUNNING_DB_STATUS = 226;

  /**
   * Set the status of the running database.
   */
  public static final int MAAPI_SET_RUNNING_DB_STATUS = 227;

  /**
   * Converts an xpath expression to a hkpath.
   */
  public static final int MAAPI_XPATH2HKP = 228;

  /**
   * Set read-only mode.
   */
  public static final int MAAPI_SET_READONLY = 229;


  /**
   * Converts a Human Keypath into an Item Keypath.
   */
  public static final int MAAPI_HKP2IKP = 230;


  /**
   * Load a hash database.
   */
  public static final int MAAPI_LOAD_HASH_DB = 231;


  /**
   * Load all the schemas to the maapi session.
   */
  public static final int MAAPI_LOAD_ALL_NS = 232;

  /**
   * Disconnect a remote.
   */
  public static final int MAAPI_DISCONNECT_REMOTE = 233;


  /**
   * Save configuration.
   */
  public static final int MAAPI_SAVE_CONFIG = 234;

  /**
   * Opcode values in this class are all distinct. Giving 235 to a second constant would make the
   * two operations indistinguishable wherever only the number is passed.
   */
  public static final int MAAPI_SAVE_CONFIG_RESULT = 235;


  /**
   * Load configuration from a file.
   */
  public static final int MAAPI_LOAD_CONFIG_FILE = 236;

  /**
   * The value, not the name, identifies the operation, so renaming this constant is harmless but
   * renumbering it is not.
   */
  public static final int MAAPI_DO_DISPLAY = 237;

  /**
   * 238 and 239 form a consecutive pair, like MAAPI_SAVE_CONFIG and MAAPI_SAVE_CONFIG_RESULT at
   * 234 and 235.
   */
  public static final int MAAPI_ROLL_CONFIG = 238;

  public static final int MAAPI_ROLL_CONFIG_RESULT = 239;

  /**
   * Request an action.
   */
  public static final int MAAPI_REQUEST_ACTION = 240;

  /**
   * Takes the value after MAAPI_REQUEST_ACTION. The _TH suffix also appears on 249, 266, 268 and
   * 272, and each of those is a separate opcode.
   */
  public static final int MAAPI_REQUEST_ACTION_TH =241;

  /**
   * Starts an upgrade
   */
  public static final int MAAPI_INIT_UPGRADE =242;

  /**
   * Perform the upgrade
   */
  public static final int MAAPI_PERFORM_UPGRADE =243;

  /**
   * Commit the upgrade
   */
  public static final int MAAPI_COMMIT_UPGRADE =244;

  /**
   * Abort the upgrade
   */
  public static final int MAAPI_ABORT_UPGRADE =245;

  /*
   * XPath operations
   */

  /**
   * Evaluate an xpath expression to a set of nodes.
   */
  public static final int MAAPI_XPATH_EVAL =246;

  /**
   * Evaluate an xpath expression to a value.
   */
  public static final int MAAPI_XPATH_EVAL_EXPR =247;

  /**
   * Get keys for protected leafs
   */
  public static final int MAAPI_GET_CRYPTO_KEYS =248;

  /**
   * Distinct from MAAPI_REQUEST_ACTION_TH at 241, so the two must keep separate values.
   */
  public static final int MAAPI_REQUEST_ACTION_STR_TH =249;

  /**
   * Load configuration into a transaction
   */
  public static final int MAAPI_LOAD_CONFIG = 250;

  /**
   * Pairs with MAAPI_LOAD_CONFIG as the next value, 251, like the other _RESULT opcodes at 235,
   * 239 and 307.
   */
  public static final int MAAPI_LOAD_CONFIG_RESULT = 251;

  /**
   * Dereference a leafref or instance-identifier leaf.
   */
  public static final int MAAPI_DEREF = 252;

  /**
   * Load a list of namespaces.
   */
  public static final int MAAPI_LOAD_NS_LIST = 253;

  /**
   * Last opcode before the query block that starts at 255.
   */
  public static final int MAAPI_LOAD_CONFIG_CMDS = 254;

  /**
   * Start a query
   */
  public static final int MAAPI_QUERY_START =255;
  /**
   * Get a query result
   */
  public static final int MAAPI_QUERY_RESULT =256;
  /**
   * reset a query
   */
  public static final int MAAPI_QUERY_RESET =257;
  /**
   * stop a query
   */
  public static final int MAAPI_QUERY_STOP =258;

  /**
   * Sits at 259, between MAAPI_QUERY_STOP and MAAPI_QUERY_RESULT_COUNT, so the query opcodes are
   * not one uninterrupted run.
   */
  public static final int MAAPI_GET_STREAM_PROGRESS =259;

  /**
   * get a results count from a query
   */
  public static final int MAAPI_QUERY_RESULT_COUNT =260;

  /**
   * Opcodes 261 to 266 follow without gaps. A new opcode must take an unused value, never one of
   * these.
   */
  public static final int MAAPI_DISCONNECT_SOCKETS =261;

  public static final int MAAPI_GET_SCHEMA_FILE_PATH =262;

  public static final int MAAPI_VALIDATE_TOKEN =263;

  public static final int MAAPI_LOAD_MNS_MAPS =264;

  public static final int MAAPI_GET_MOUNT_ID = 265;

  /**
   * Has its own value, separate from MAAPI_XPATH2HKP at 228.
   */
  public static final int MAAPI_XPATH2HKP_TH = 266;

  /**
   * Report progress.
   */
  public static final int MAAPI_REPORT_PROGRESS = 267;

  /**
   * Report progress in a transaction.
   */
  public static final int MAAPI_REPORT_PROGRESS_TH = 268;

  /**
   * Destroy a maapi cursor
   */
  public static final int MAAPI_DESTROY_CURSOR = 269;

  /**
   * Falls between MAAPI_DESTROY_CURSOR and the progress-span opcodes. 272 is the highest opcode in
   * the 2xx range.
   */
  public static final int MAAPI_GET_ROLLBACK_ID = 270;

  /**
   * Start a progress trace span.
   */
  public static final int MAAPI_PROGRESS_SPAN = 271;

  /**
   * Start a progress trace span in a transaction.
   */
  public static final int MAAPI_PROGRESS_SPAN_TH = 272;

  /*
   * CLI operations.
   */


  public static final int MAAPI_CLI_PROMPT = 300;

  /**
   * Writes output to the CLI.
   */
  public static final int MAAPI_CLI_WRITE = 301;

  /**
   * CLI opcodes occupy 300 to 312 without gaps. Messages start at 350.
   */
  public static final int MAAPI_CLI_READ_EOF = 302;

  /**
   * Execute a CLI command.
   */
  public static final int MAAPI_CLI_CMD = 303;

  /**
   * Get a CLI session parameter.
   */
  public static final int MAAPI_CLI_GET = 304;


  /**
   * Set a CLI session parameter.
   */
  public static final int MAAPI_CLI_SET = 305;

  /**
   * Execute a CLI command with I/O.
   */
  public static final int MAAPI_CLI_CMD_IO = 306;

  /**
   * Get the result of a CLI command with I/O.
   */
  public static final int MAAPI_CLI_CMD_IO_RESULT = 307;

  /**
   * Convert a CLI command to a path.
   */
  public static final int MAAPI_CLI_CMD_TO_PATH = 308;

  /**
   * Returns the CLI commands for the differences in a transaction.
   */
  public static final int MAAPI_CLI_DIFF_CMD = 309;

  /**
   * Returns the CLI command for a path.
   */
  public static final int MAAPI_CLI_PATH_CMD = 310;

  /**
   * Convert a CLI command to a path, second version.
   */
  public static final int MAAPI_CLI_CMD_TO_PATH2 = 311;

  /**
   * CLI accounting.
   */
  public static final int MAAPI_CLI_ACCOUNTING = 312;

  /*
   * Messages
   */
  /**
   * Send a message to the user.
   */
  public static final int MAAPI_USER_MESSAGE = 350;


  /**
   * Send a system message.
   */
  public static final int MAAPI_SYS_MESSAGE = 351;

  /**
   * Send a prioritized message.
   */
  public static final int MAAPI_PRIO_MESSAGE = 352;

  /*
   * NCS specific opcodes
   */

  public static final int MAAPI_NCS_COMMIT_SAVE_TRANS = 360;

  /**
   * (within a transaction) apply a diff
   * or saved DiffSet for this transaction.
   */
  public static final int MAAPI_NCS_APPLY_DIFF_SET = 361;

  /**
   * Opcode 362 in the 360 to 374 range. The constant is spelled MAAPI_NCS_TOOGLE_FASTMAP and must
   * be referenced by that spelling.
   */
  public static final int MAAPI_NCS_TOOGLE_FASTMAP = 362;

  /**
   * call NCS functions
   */
  public static final int MAAPI_NCS_FUN_CALL = 363;

  /**
   * Create a shared created object
   */
  public static final int MAAPI_NCS_SHARED_CREATE = 364;

  /**
   * Move private data
   */
  public static final int MAAPI_NCS_MOVE_PRIVATE_DATA = 365;

  /**
   * Run a template.
   */
  public static final int MAAPI_NCS_APPLY_TEMPLATE =366;

  /**
   * Get all loaded templates (names).
   */
  public static final int MAAPI_NCS_TEMPLATES =367;

  /**
   * Set a leaf with shared create
   */
  public static final int MAAPI_SHARED_SET_ELEM = 368;

  /**
   * Set a leaf with shared create, second version
   */
  public static final int MAAPI_SHARED_SET_ELEM2 = 369;

  /**
   * Get all template variables for a template.
   */
  public static final int MAAPI_NCS_TEMPLATE_VARIABLES = 370;

  /**
   * Set values with shared create
   */
  public static final int MAAPI_SHARED_SET_VALUES =371;

  /**
   * NCS - update plan history
   */
  public static final int MAAPI_NCS_UPDATE_PLAN_HISTORY =372;

  /**
   * NCS - do a commit-save without generating a diffset
   */
  public static final int MAAPI_NCS_COMMIT_SAVE_NO_DIFFSET =373;

  /**
   * NCS - write an entry in the service log
   */
  public static final int MAAPI_NCS_WRITE_SERVICE_LOG_ENTRY =374;

  /*
   * Control opcodes
   */

  /**
   * Reload the AAA configuration.
   */
  public static final int MAAPI_AAA_RELOAD = 400;

  /**
   * Start the next start phase.
   */
  public static final int MAAPI_START_PHASE = 401;

  /**
   * Wait until the system has started.
   */
  public static final int MAAPI_WAIT_START = 402;

  /**
   * Reload the configuration.
   */
  public static final int MAAPI_RELOAD_CONFIG = 403;

  /**
   * Stop the system.
   */
  public static final int MAAPI_STOP = 404;

  /**
   * Control opcodes run from 400 to 409 without gaps. The call-home opcodes start at 450.
   */
  public static final int MAAPI_AAA_RELOAD_PATH = 405;

  /**
   * Reopen the log files
   */
  public static final int MAAPI_REOPEN_LOGS=406;

  /**
   * Rebind listeners
   */
  public static final int MAAPI_REBIND_LISTENER=407;

  public static final int MAAPI_CLEAR_OPCACHE=408;

  /**
   * Reload the SNMP agent configuration.
   */
  public static final int MAAPI_SNMPA_RELOAD = 409;

  /**
   * Initiate a "Call-Home" NETCONF session using SSH.
   */
  public static final int MAAPI_NETCONF_SSH_CALL_HOME = 450;

  /**
    * Initiate a "Call-Home" NETCONF session using SSH, with opaque data.
    */
  public static final int MAAPI_NETCONF_SSH_CALL_HOME_OPAQUE = 452;

  // bit flags to set for use with MAAPI_SET_FLAGS
  public static final int MAAPI_FLAG_HINT_BULK =1;
  /**
   * MAAPI_SET_FLAGS bits are single powers of two, so they combine with bitwise OR. For example,
   * MAAPI_FLAG_HINT_BULK | MAAPI_FLAG_NO_DEFAULTS is 3, and a bit is tested with (flags &
   * MAAPI_FLAG_NO_DEFAULTS) != 0.
   */
  public static final int MAAPI_FLAG_NO_DEFAULTS =2;
  /**
   * The set runs 1 through 128, so all eight flags together make 255.
   */
  public static final int MAAPI_FLAG_CONFIG_ONLY = 4;
  /**
   * Same value 8 as MAAPI_CMD_KEEP_PIPE. The flag sets overlap numerically, and only the operation
   * they are passed with tells them apart.
   */
  public static final int MAAPI_FLAG_HIDE_INACTIVE = 8;

  /**
   * Don't read cached config data.
   */
  public static final int MAAPI_FLAG_NO_CONFIG_CACHE = 16;

  /**
   * Read only cached config data.
   */
  public static final int MAAPI_FLAG_CONFIG_CACHE_ONLY = 32;

  /**
   * Delay when-evaluation.
   */
  public static final int MAAPI_FLAG_DELAYED_WHEN = 64;

  /**
   * Run set hooks.
   */
  public static final int MAAPI_FLAG_RUN_SET_HOOKS = 128;

  // bit flags for CLI commands

  /**
   * Don't require a full path. */
  public static final int MAAPI_CMD_NO_FULLPATH = 1;

  /**
   * Don't allow hidden CLI commands. */
  public static final int MAAPI_CMD_NO_HIDDEN = 2;

  /**
   * Don't apply AAA to the command. */
  public static final int MAAPI_CMD_NO_AAA = 4;

  /**
   * Let '|' be part of value to enter for cli_cmd*().
   */
  public static final int MAAPI_CMD_KEEP_PIPE = 8;

  // bit flags to set for use with MAAPI_SAVE_CONFIG
  public static final int MAAPI_CONFIG_XML = 1;
  /**
   * The MAAPI_SAVE_CONFIG bits can be OR-ed together. For example, MAAPI_CONFIG_XML |
   * MAAPI_CONFIG_WITH_DEFAULTS is 9.
   */
  public static final int MAAPI_CONFIG_J = 2;
  public static final int MAAPI_CONFIG_C = 4;
  public static final int MAAPI_CONFIG_WITH_DEFAULTS = 8;
  public static final int MAAPI_CONFIG_SHOW_DEFAULTS = 16;
  public static final int MAAPI_CONFIG_C_IOS = 32;
  public static final int MAAPI_CONFIG_MERGE = 64;
  public static final int MAAPI_CONFIG_WITH_OPER = 128;
  /**
   * Each value doubles the previous one. 256 here is 1 << 8, and the sequence continues without a
   * gap up to 1 << 25.
   */
  public static final int MAAPI_CONFIG_XPATH = 256;
  public static final int MAAPI_CONFIG_XML_PRETTY = 512;
  public static final int MAAPI_CONFIG_REPLACE = 1024;
  public static final int MAAPI_CONFIG_HIDE_ALL = 2048;
  public static final int MAAPI_CONFIG_UNHIDE_ALL = 4096;
  public static final int MAAPI_CONFIG_AUTOCOMMIT = 8192;
  public static final int MAAPI_CONFIG_CONTINUE_ON_ERROR = 16384;
  public static final int MAAPI_CONFIG_SUPPRESS_ERRORS = 32768;
  public static final int MAAPI_CONFIG_XML_LOAD_LAX = 65536;
  public static final int MAAPI_CONFIG_JSON = 131072;
  public static final int MAAPI_CONFIG_WITH_SERVICE_META = 262144;
  public static final int MAAPI_CONFIG_NO_PARENTS = 524288;
  public static final int MAAPI_CONFIG_OPER_ONLY = 1048576;
  public static final int MAAPI_CONFIG_NO_BACKQUOTE = 2097152;
  public static final int MAAPI_CONFIG_CDB_ONLY = 4194304;
  public static final int MAAPI_CONFIG_TURBO_C = 8388608;
  public static final int MAAPI_CONFIG_UNSUPPORTED_J_OPER  = 16777216;
  /**
   * 33554432 is 1 << 25, the highest bit in this set. An int stays positive up to 1 << 30, so up
   * to five more flags still fit before the sign bit.
   */
  public static final int MAAPI_CONFIG_READ_WRITE_ACCESS_ONLY  = 33554432;

  // bit parameters for MAAPI_UPGRADE
  public static final int MAAPI_UPGRADE_KILL_ON_TIMEOUT = 1;

  /**
   * These reuse the values 1, 2 and 4 that MAAPI_FLAG_HINT_BULK, MAAPI_FLAG_NO_DEFAULTS and
   * MAAPI_FLAG_CONFIG_ONLY already hold. A mask containing 2 cannot show which set it came from,
   * so the two sets must not share one int.
   */
  public static final int MAAPI_FLAG_EMIT_PARENTS = 1;
  public static final int MAAPI_FLAG_DELETE = 2;
  public static final int MAAPI_FLAG_NON_RECURSIVE = 4;

  // bit flags to set for use with maapi_load_ns
  public static final int MAAPI_LOAD_SCHEMA_NODES = 1;
  /**
   * Both schema parts together are MAAPI_LOAD_SCHEMA_NODES | MAAPI_LOAD_SCHEMA_TYPES, which is 3.
   */
  public static final int MAAPI_LOAD_SCHEMA_TYPES = 2;

     // Specify which listeners to wait for, used with MAAPI_WAIT_START
  public static final int MAAPI_LISTENER_IPC = 1;
  /**
   * Listener bits are OR-ed into one mask for MAAPI_WAIT_START. For instance, MAAPI_LISTENER_IPC |
   * MAAPI_LISTENER_CLI is 9.
   */
  public static final int MAAPI_LISTENER_NETCONF = 2;
  public static final int MAAPI_LISTENER_SNMP = 4;
  public static final int MAAPI_LISTENER_CLI = 8;
  public static final int  MAAPI_LISTENER_WEBUI = 16;

  /**
   * 32 completes a six-bit mask, so waiting for every listener uses the value 63.
   */
  public static final int  MAAPI_LISTENER_NETCONF_CALL_HOME = 32;

}
