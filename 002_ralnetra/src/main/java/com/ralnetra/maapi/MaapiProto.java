package com.ralnetra.maapi;

/**
 * Maapi protocol constants.
 */
public class MaapiProto {
    public static final int MAAPI_START_USER_SESSION =100;
    public static final int MAAPI_END_USER_SESSION = 101;
    public static final int MAAPI_KILL_USER_SESSION = 102;
    public static final int MAAPI_GET_USER_SESSIONS = 103;
    public static final int MAAPI_GET_USER_SESSION = 104;
    public static final int MAAPI_GET_MY_USER_SESSION = 105;
    public static final int MAAPI_RESTART_NODE = 106;
    public static final int MAAPI_SET_USER_SESSION = 107;
    public static final int MAAPI_GET_USER_SESSION_IDENTIFICATION = 108;
    public static final int MAAPI_GET_USER_SESSION_OPAQUE = 109;
    public static final int MAAPI_GET_AUTHORIZATION_INFO = 110;
    public static final int MAAPI_SET_NEXT_USER_SESSION_ID = 111;

    public static final int MAAPI_LOCK = 120;
    public static final int MAAPI_UNLOCK = 121;
    public static final int MAAPI_IS_LOCK_SET = 122;
    public static final int MAAPI_CANDIDATE_VALIDATE = 123;
    public static final int MAAPI_DELETE_CONFIG = 124;
    public static final int MAAPI_CANDIDATE_COMMIT = 125;
    public static final int MAAPI_CANDIDATE_CONFIRMED_COMMIT = 126;
    public static final int MAAPI_CANDIDATE_RESET = 127;
    public static final int MAAPI_COPY_RUNNING_TO_STARTUP = 128;
    public static final int MAAPI_GET_NAMESPACES = 129;
    public static final int MAAPI_CONFIRMED_COMMIT_IN_PROGRESS = 130;
    public static final int MAAPI_CANDIDATE_ABORT_COMMIT = 131;
    public static final int MAAPI_LOCK_PARTIAL = 132;
    public static final int MAAPI_UNLOCK_PARTIAL = 133;
    public static final int MAAPI_IS_RUNNING_MODIFIED = 134;
    public static final int MAAPI_IS_CANDIDATE_MODIFIED = 135;
    public static final int MAAPI_START_TRANS = 140;
    public static final int MAAPI_STOP_TRANS = 142;
    public static final int MAAPI_APPLY_TRANS = 143;
    public static final int MAAPI_VALIDATE_TRANS = 144;
    public static final int MAAPI_PREPARE_TRANS = 145;
    public static final int MAAPI_COMMIT_TRANS = 146;
    public static final int MAAPI_ABORT_TRANS = 147;
    public static final int MAAPI_COMMIT_QUEUE_RESULT = 148;
    public static final int MAAPI_NCS_APPLY_TRANS_PARAMS = 150;
    public static final int MAAPI_NCS_GET_TRANS_PARAMS = 151;
    public static final int MAAPI_SET_NAMESPACE = 160;
    public static final int MAAPI_CD = 161;
    public static final int MAAPI_PUSHD =162;
    public static final int MAAPI_POPD =163;
    public static final int MAAPI_EXISTS = 164;
    public static final int MAAPI_NUM_INSTANCES = 165;
    public static final int MAAPI_GET_ELEM = 166;
    public static final int MAAPI_GET_ELEM2 = 167;
    public static final int MAAPI_GET_BULK_ELEM = 168;
    public static final int MAAPI_GET_NEXT = 169;
    public static final int MAAPI_GET_BULK_NEXT = 170;
    public static final int MAAPI_GET_ELEM_NO_DEFAULT = 171;
    public static final int MAAPI_SET_ELEM = 172;
    public static final int MAAPI_SET_ELEM2 = 173;
    public static final int MAAPI_DELETE = 174;
    public static final int MAAPI_CREATE = 175;
    public static final int MAAPI_GET_OBJECT = 176;
    public static final int MAAPI_SET_OBJECT = 177;
    public static final int MAAPI_COPY = 178;
    public static final int MAAPI_COPY_TREE = 179;
    public static final int MAAPI_INSERT = 180;
    public static final int MAAPI_MOVE = 181;
    public static final int MAAPI_MOVE2 = 182;
    public static final int MAAPI_DIFF_ITER = 183;
    public static final int MAAPI_DIFF_IKP_ITER = 184;
    public static final int MAAPI_SET_FLAGS = 185;
    public static final int MAAPI_GET_CASE = 186;
    public static final int MAAPI_DELETE_ALL = 187;
    public static final int MAAPI_GETCWD = 188;
    public static final int MAAPI_GET_ATTRS = 189;
    public static final int MAAPI_SET_ATTR = 190;
    public static final int MAAPI_MOVE_ORDERED = 191;
    public static final int MAAPI_MOVE_ORDERED2 = 192;
    public static final int MAAPI_GET_OBJECTS =     193;
    public static final int MAAPI_GET_VALUES = 194;
    public static final int MAAPI_SET_VALUES = 195;
    public static final int MAAPI_COPY_PATH = 196;
    public static final int MAAPI_FIND_NEXT = 197;
    public static final int MAAPI_ITERATE = 198;
    public static final int MAAPI_SET_DELAYED_WHEN = 199;
    public static final int MAAPI_REVERT = 200;
    public static final int MAAPI_SET_LABEL = 201;
    public static final int MAAPI_SET_COMMENT = 202;

    public static final int MAAPI_ATTACH = 220;
    public static final int MAAPI_DETACH = 221;
    public static final int MAAPI_AUTHENTICATE = 222;
    public static final int MAAPI_LOAD_ROLLBACK = 223;
    public static final int MAAPI_LIST_ROLLBACK = 224;
    public static final int MAAPI_SNMP_SEND_TRAP = 225;
    public static final int MAAPI_GET_RUNNING_DB_STATUS = 226;
    public static final int MAAPI_SET_RUNNING_DB_STATUS = 227;
    public static final int MAAPI_XPATH2HKP = 228;
    public static final int MAAPI_SET_READONLY = 229;
    public static final int MAAPI_HKP2IKP = 230;

    public static final int MAAPI_LOAD_HASH_DB = 231;
    public static final int MAAPI_LOAD_ALL_NS = 232;
    public static final int MAAPI_DISCONNECT_REMOTE = 233;
    public static final int MAAPI_SAVE_CONFIG = 234;
    public static final int MAAPI_SAVE_CONFIG_RESULT = 235;
    public static final int MAAPI_LOAD_CONFIG_FILE = 236;
    public static final int MAAPI_DO_DISPLAY = 237;
    public static final int MAAPI_ROLL_CONFIG = 238;
    public static final int MAAPI_ROLL_CONFIG_RESULT = 239;
    public static final int MAAPI_REQUEST_ACTION = 240;
    public static final int MAAPI_REQUEST_ACTION_TH = 241;
    public static final int MAAPI_INIT_UPGRADE = 242;
    public static final int MAAPI_PERFORM_UPGRADE = 243;
    public static final int MAAPI_COMMIT_UPGRADE = 244;
    public static final int MAAPI_ABORT_UPGRADE = 245;
    public static final int MAAPI_XPATH_EVAL = 246;
    public static final int MAAPI_XPATH_EVAL_EXPR = 247;
    public static final int MAAPI_GET_CRYPTO_KEYS = 248;
    public static final int MAAPI_REQUEST_ACTION_STR_TH = 249;

    public static final int  MAAPI_LOAD_CONFIG = 250;
    public static final int  MAAPI_LOAD_CONFIG_RESULT =251;

    public static final int MAAPI_DEREF = 252;

    public static final int MAAPI_LOAD_NS_LIST = 253;
    public static final int MAAPI_LOAD_CONFIG_CMDS = 254;

    /**
     * Start streaming from an XPath query.
     */
    public static final int MAAPI_QUERY_START = 255;
    /**
     * Retrieve tuple from a previous stream.
     */
    public static final int MAAPI_QUERY_RESULT = 256;
    /**
     * Reset the stream iterator for a previous query.
     */
    public static final int MAAPI_QUERY_RESET = 257;
    /**
     * Stop a stream.
     */
    public static final int MAAPI_QUERY_STOP = 258;
    /**
     * Retrieve the progress of a particular stream.
     */
    public static final int MAAPI_GET_STREAM_PROGRESS = 259;
    /**
     * Get the number of remaining stream entries.
     */
    public static final int MAAPI_QUERY_RESULT_COUNT = 260;
    /**
     * Disconnect sockets
     */
    public static final int MAAPI_DISCONNECT_SOCKETS = 261;
    /**
     * Get schema file path
     */
    public static final int MAAPI_GET_SCHEMA_FILE_PATH = 262;
    /**
     * Validate a MAAPI token
     */
    public static final int MAAPI_VALIDATE_TOKEN = 263;
     /**
     * Load mount namespace maps
     */
    public static final int MAAPI_LOAD_MNS_MAPS = 264;
    /**
     * Get mount id
     */
    public static final int MAAPI_GET_MOUNT_ID = 265;
      /**
     * XPath to hkeypath within a transaction
     */
    public static final int MAAPI_XPATH2HKP_TH = 266;
    /**
     * Report progress
     */
    public static final int MAAPI_REPORT_PROGRESS = 267;
    /**
     * Report progress from transaction Handle.
     */
    public static final int MAAPI_REPORT_PROGRESS_TH = 268;
    /**
     * Request MaapiDestroyCursor
     */
    public static final int MAAPI_DESTROY_CURSOR = 269;
    /**
     * Request MaapiGetRollbackId
     */
    public static final int MAAPI_GET_ROLLBACK_ID = 270;

    /**
     * CLI operations.
     */
    public static final int MAAPI_CLI_PROMPT = 300;
    public static final int MAAPI_CLI_WRITE = 301;
    public static final int MAAPI_CLI_READ_EOF = 302;
    public static final int MAAPI_CLI_CMD = 303;
    public static final int MAAPI_CLI_GET = 304;
    public static final int MAAPI_CLI_SET = 305;
    public static final int MAAPI_CLI_CMD_IO = 306;
    public static final int MAAPI_CLI_CMD_IO_RESULT = 307;
    public static final int MAAPI_CLI_CMD_TO_PATH  = 308;
    public static final int MAAPI_CLI_DIFF_CMD = 309;
    public static final int MAAPI_CLI_PATH_CMD = 310;
    public static final int MAAPI_CLI_CMD_TO_PATH2 = 311;
    public static final int MAAPI_CLI_ACCOUNTING = 312;

    public static final int MAAPI_USER_MESSAGE = 350;
    public static final int MAAPI_SYS_MESSAGE = 351;
    public static final int MAAPI_PRIO_MESSAGE = 352;

    public static final int MAAPI_NCS_COMMIT_SAVE_TRANS = 360;
    public static final int MAAPI_NCS_APPLY_DIFF_SET = 361;
    public static final int MAAPI_NCS_TOOGLE_FASTMAP = 362;

    public static final int MAAPI_NCS_FUN_CALL = 363;
    public static final int MAAPI_NCS_SHARED_CREATE = 364;
    public static final int MAAPI_NCS_MOVE_PRIVATE_DATA = 365;
    public static final int MAAPI_NCS_APPLY_TEMPLATE = 366;
    public static final int MAAPI_NCS_TEMPLATES = 367;
    public static final int MAAPI_SHARED_SET_ELEM = 368;
    public static final int MAAPI_SHARED_SET_ELEM2 = 369;
    public static final int MAAPI_NCS_TEMPLATE_VARIABLES = 370;
    public static final int MAAPI_SHARED_SET_VALUES = 371;
    public static final int MAAPI_NCS_UPDATE_PLAN_HISTORY = 372;
    public static final int MAAPI_NCS_COMMIT_SAVE_NO_DIFFSET = 373;
    public static final int MAAPI_NCS_WRITE_SERVICE_LOG_ENTRY = 374;

    public static final int MAAPI_AAA_RELOAD = 400;
    public static final int MAAPI_START_PHASE = 401;
    public static final int MAAPI_WAIT_START = 402;
    public static final int MAAPI_RELOAD_CONFIG = 403;
    public static final int MAAPI_STOP = 404;
    public static final int MAAPI_AAA_RELOAD_PATH = 405;
    public static final int MAAPI_REOPEN_LOGS = 406;
    public static final int MAAPI_REBIND_LISTENER = 407;
    public static final int MAAPI_CLEAR_OPCACHE = 408; // clear confd opcache
    public static final int MAAPI_SNMPA_RELOAD = 409; // SNMP agent reload

    /* 450 netconf call home */
    public static final int MAAPI_NETCONF_SSH_CALL_HOME = 450;
    public static final int MAAPI_NETCONF_SSH_CALL_HOME_OPAQUE = 452;


    /*
     * Maapi flags
     */
    public static final int MAAPI_FLAG_HINT_BULK		= (1<<0);
    public static final int MAAPI_FLAG_NO_DEFAULTS		= (1<<1);
    public static final int MAAPI_FLAG_CONFIG_ONLY		= (1<<2);
    public static final int MAAPI_FLAG_HIDE_INACTIVE	= (1<<3);
    public static final int MAAPI_FLAG_NO_CONFIG_CACHE	= (1<<4);
    public static final int MAAPI_FLAG_CONFIG_CACHE_ONLY	= (1<<5);
    public static final int MAAPI_FLAG_DELAYED_WHEN		= (1<<6);
    public static final int MAAPI_FLAG_RUN_SET_HOOKS	= (1<<7);



    public static final int MAAPI_CMD_NO_FULLPATH		= (1<<0);
    public static final int MAAPI_CMD_NO_HIDDEN		= (1<<1);
    public static final int MAAPI_CMD_NO_AAA		= (1<<2);
    public static final int MAAPI_CMD_KEEP_PIPE		= (1<<3);

    /**
     * Config flags.
     */
    public static final int MAAPI_CONFIG_XML                = (1<<0);
    public static final int MAAPI_CONFIG_J                  = (1<<1);
    public static final int MAAPI_CONFIG_C                  = (1<<2);
    public static final int MAAPI_CONFIG_WITH_DEFAULTS      = (1<<3);
    public static final int MAAPI_CONFIG_SHOW_DEFAULTS      = (1<<4);
    public static final int MAAPI_CONFIG_C_IOS              = (1<<5);
    public static final int MAAPI_CONFIG_MERGE              = (1<<6);
    public static final int MAAPI_CONFIG_WITH_OPER          = (1<<7);
    public static final int MAAPI_CONFIG_XPATH              = (1<<8);
    public static final int MAAPI_CONFIG_XML_PRETTY         = (1<<9);
    public static final int MAAPI_CONFIG_REPLACE            = (1<<10);
    public static final int MAAPI_CONFIG_HIDE_ALL           = (1<<11);
    public static final int MAAPI_CONFIG_UNHIDE_ALL         = (1<<12);
    public static final int MAAPI_CONFIG_AUTOCOMMIT         = (1<<13);
    public static final int MAAPI_CONFIG_CONTINUE_ON_ERROR  = (1<<14);
    public static final int MAAPI_CONFIG_SUPPRESS_ERRORS    = (1<<15);
    public static final int MAAPI_CONFIG_XML_LOAD_LAX       = (1<<16);
    public static final int MAAPI_CONFIG_JSON               = (1<<17);
    public static final int MAAPI_CONFIG_WITH_SERVICE_META  = (2<<17);
    public static final int MAAPI_CONFIG_NO_PARENTS         = (2<<18);
    public static final int MAAPI_CONFIG_OPER_ONLY          = (2<<19);
    public static final int MAAPI_CONFIG_NO_BACKQUOTE       = (2<<20);
    public static final int MAAPI_CONFIG_CDB_ONLY           = (2<<21);
    public static final int MAAPI_CONFIG_TURBO_C            = (2<<22);
    public static final int MAAPI_CONFIG_UNSUPPORTED_J_OPER = (2<<23);
    public static final int MAAPI_CONFIG_READ_WRITE_ACCESS_ONLY = (2<<24);

    public static final int MAAPI_UPGRADE_KILL_ON_TIMEOUT = (1<<0);


    public static final int MAAPI_FLAG_EMIT_PARENTS =       (1<<0);
    public static final int MAAPI_FLAG_DELETE =             (1<<1);
    public static final int MAAPI_FLAG_NON_RECURSIVE =      (1<<2);


    public static final int  MAAPI_LOAD_SCHEMA_NODES     =  (1<<0);
    public static final int  MAAPI_LOAD_SCHEMA_TYPES     =  (1<<1);



    public static final int MAAPI_LISTENER_IPC      = (1<<0);
    public static final int MAAPI_LISTENER_NETCONF  = (1<<1);
    public static final int MAAPI_LISTENER_SNMP     = (1<<2);
    public static final int MAAPI_LISTENER_CLI      = (1<<3);
    public static final int MAAPI_LISTENER_WEBUI    = (1<<4);
    public static final int MAAPI_LISTENER_NETCONF_CALL_HOME = (1<<5);
}
