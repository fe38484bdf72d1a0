/*
 * Holds the integer codes and bit masks of the data provider protocol as plain constants, with no
 * state and no methods. DpNotifStream writes CONFD_PROTO_REQUEST as the frame operation and puts a
 * notification code such as CONFD_PROTO_NOTIF_SEND inside the request term, so these values end up
 * on the socket. Codes are unique within a family, but separate families reuse small numbers and
 * mask families reuse the same bits. A value therefore only has meaning against the family it is
 * read with. Changing a value changes what is written to the peer.
 */
package com.ralnetra.dp;

/**
 * Definition of internal Data Provider protocol constants.
 * Internal use only.
 *
 */
public class DpProto {

    /**
     * Connection-level codes run from 0 to 16, and 13 and 14 are left unassigned. A new constant
     * here needs its value checked against this whole block.
     */
    public static final int CONFD_PROTO_ID                  = 0;
    public static final int CONFD_PROTO_DAEMON              = 1;
    public static final int CONFD_PROTO_WORKER              = 2;
    public static final int CONFD_PROTO_REGISTER            = 3;
    public static final int CONFD_PROTO_REGISTER_RANGE      = 4;
    public static final int CONFD_PROTO_DEBUG               = 5;
    public static final int CONFD_PROTO_ERROR               = 6;
    public static final int CONFD_PROTO_WARNING             = 7;
    public static final int CONFD_GET_CRYPTO_KEYS           = 8;
    public static final int CONFD_TRANS_CB_REGISTER         = 9;
    public static final int CONFD_DB_CB_REGISTER            = 10;
    public static final int CONFD_PROTO_REGISTER_DONE       = 11;
    public static final int CONFD_PROTO_OLD_USESS           = 12;
    /**
     * DpNotifStream passes this as the operation argument of ConfInternal.termWrite for send,
     * replay complete, replay failed and flush. The specific notification code travels inside the
     * term that follows, either as the first tuple element or, for flush, as a ConfELong.
     */
    public static final int CONFD_PROTO_REQUEST             = 15;
    public static final int CONFD_PROTO_REGISTER_NANO       = 16;

    /**
     * Transaction codes take 20 to 30, one value each with no gaps, so a new transaction code
     * cannot be added here without moving into another block.
     */
    public static final int CONFD_PROTO_NEW_TRANS           = 20;
    public static final int CONFD_PROTO_TRANS_LOCK          = 21;
    public static final int CONFD_PROTO_TRANS_UNLOCK        = 22;
    public static final int CONFD_PROTO_WRITE_START         = 23;
    public static final int CONFD_PROTO_PREPARE             = 24;
    public static final int CONFD_PROTO_ABORT               = 25;
    public static final int CONFD_PROTO_COMMIT              = 26;
    public static final int CONFD_PROTO_CLOSE_TRANS         = 27;
    public static final int CONFD_PROTO_CALLBACK            = 28;
    public static final int CONFD_PROTO_CALLBACK_TIMEOUT    = 29;
    public static final int CONFD_PROTO_INTERRUPT           = 30;
    /**
     * Each transaction mask is a single bit, so masks combine with OR. For example, MASK_TR_INIT |
     * MASK_TR_COMMIT gives 0x41. The bits are not derived from the codes above: MASK_TR_INTERRUPT
     * is 0x100 while CONFD_PROTO_INTERRUPT is 30.
     */
    public static final int MASK_TR_INIT                    = 0x01;
    public static final int MASK_TR_TRANS_LOCK              = 0x02;
    public static final int MASK_TR_TRANS_UNLOCK            = 0x04;
    public static final int MASK_TR_WRITE_START             = 0x08;
    public static final int MASK_TR_PREPARE                 = 0x10;
    public static final int MASK_TR_ABORT                   = 0x20;
    public static final int MASK_TR_COMMIT                  = 0x40;
    public static final int MASK_TR_FINISH                  = 0x80;
    public static final int MASK_TR_INTERRUPT               = 0x100;

    public static final int CONFD_PROTO_NEW_USESS           = 40;
    public static final int CONFD_PROTO_CLOSE_USESS         = 41;

    /**
     * Database codes take 60 to 75 in two runs, and CONFD_PROTO_DB_REPLY stands apart at 90.
     */
    public static final int CONFD_PROTO_CANDIDATE_CONFIRMING_COMMIT = 60;
    public static final int CONFD_PROTO_CANDIDATE_ROLLBACK_RUNNING  = 61;
    public static final int CONFD_PROTO_CANDIDATE_COMMIT            = 62;
    public static final int CONFD_PROTO_CANDIDATE_RESET             = 63;
    public static final int CONFD_PROTO_CANDIDATE_VALIDATE          = 64;

    public static final int CONFD_PROTO_CANDIDATE_CHK_NOT_MODIFIED  = 65;
    public static final int CONFD_PROTO_LOCK                        = 66;
    public static final int CONFD_PROTO_UNLOCK                      = 67;
    public static final int CONFD_PROTO_DELETE_CONFIG               = 68;
    public static final int CONFD_PROTO_ADD_CHECKPOINT_RUNNING      = 69;
    public static final int CONFD_PROTO_DEL_CHECKPOINT_RUNNING      = 70;
    public static final int CONFD_PROTO_ACTIVATE_CHECKPOINT_RUNNING = 71;
    public static final int CONFD_PROTO_COPY_RUNNING_TO_STARTUP     = 72;
    public static final int CONFD_PROTO_LOCK_PARTIAL                = 73;
    public static final int CONFD_PROTO_UNLOCK_PARTIAL              = 74;
    public static final int CONFD_PROTO_RUNNING_CHK_NOT_MODIFIED    = 75;
    public static final int CONFD_PROTO_DB_REPLY                    = 90;

    /**
     * These bits follow a different order from the codes at 60 to 75. CANDIDATE_COMMIT is code 62
     * but bit 0x1, and LOCK is code 66 but bit 0x400. Mapping between a code and its bit must
     * therefore go by name, not by shifting.
     */
    public static final int MASK_DB_CANDIDATE_COMMIT                = 0x1;
    public static final int MASK_DB_CANDIDATE_CONFIRMING_COMMIT     = 0x2;
    public static final int MASK_DB_CANDIDATE_RESET                 = 0x4;
    public static final int MASK_DB_CANDIDATE_CHK_NOT_MODIFIED      = 0x8;
    public static final int MASK_DB_CANDIDATE_ROLLBACK_RUNNING      = 0x10;
    public static final int MASK_DB_CANDIDATE_VALIDATE              = 0x20;
    public static final int MASK_DB_ADD_CHECKPOINT_RUNNING          = 0x40;
    public static final int MASK_DB_DEL_CHECKPOINT_RUNNING          = 0x80;
    public static final int MASK_DB_ACTIVATE_CHECKPOINT_RUNNING     = 0x100;
    public static final int MASK_DB_COPY_RUNNING_TO_STARTUP         = 0x200;
    public static final int MASK_DB_LOCK                            = 0x400;
    public static final int MASK_DB_UNLOCK                          = 0x800;
    public static final int MASK_DB_DELETE_CONFIG                   = 0x1000;
    public static final int MASK_DB_LOCK_PARTIAL                    = 0x2000;
    public static final int MASK_DB_UNLOCK_PARTIAL                  = 0x4000;
    public static final int MASK_DB_RUNNING_CHK_NOT_MODIFIED        = 0x8000;

    /**
     * Data callback codes run from 101 to 117 without gaps.
     */
    public static final int CONFD_DATA_CB_GET_NEXT          = 101;
    public static final int CONFD_DATA_CB_GET_ELEM          = 102;
    public static final int CONFD_DATA_CB_GET_OBJECT        = 103;
    public static final int CONFD_DATA_CB_SET_ELEM          = 104;
    public static final int CONFD_DATA_CB_CREATE            = 105;
    public static final int CONFD_DATA_CB_DELETE            = 106;
    public static final int CONFD_DATA_CB_EXISTS_OPTIONAL   = 107;
    public static final int CONFD_DATA_CB_NUM_INSTANCES     = 108;
    public static final int CONFD_DATA_CB_GET_NEXT_OBJECT   = 109;
    public static final int CONFD_DATA_CB_GET_CASE          = 110;
    public static final int CONFD_DATA_CB_SET_CASE          = 111;
    public static final int CONFD_DATA_CB_GET_ATTRS         = 112;
    public static final int CONFD_DATA_CB_SET_ATTR          = 113;
    public static final int CONFD_DATA_CB_MOVE_AFTER        = 114;
    public static final int CONFD_DATA_CB_WRITE_ALL         = 115;
    public static final int CONFD_DATA_CB_FIND_NEXT         = 116;
    public static final int CONFD_DATA_CB_FIND_NEXT_OBJECT  = 117;

    /**
     * Eighteen single bits from 0x1 to 0x20000 make up this family, and the order differs from the
     * codes above: GET_NEXT is code 101 but bit 0x4. MASK_DATA_WANT_FILTER has no matching code in
     * 101 to 117. Bits above 0x8000 need more than 16 bits, so the masks must stay in an int.
     */
    public static final int MASK_DATA_EXISTS_OPTIONAL       = 0x1;
    public static final int MASK_DATA_GET_ELEM              = 0x2;
    public static final int MASK_DATA_GET_NEXT              = 0x4;
    public static final int MASK_DATA_SET_ELEM              = 0x8;
    public static final int MASK_DATA_CREATE                = 0x10;
    public static final int MASK_DATA_REMOVE                = 0x20;
    public static final int MASK_DATA_NUM_INSTANCES         = 0x40;
    public static final int MASK_DATA_GET_OBJECT            = 0x80;
    public static final int MASK_DATA_GET_NEXT_OBJECT       = 0x100;
    public static final int MASK_DATA_GET_CASE              = 0x200;
    public static final int MASK_DATA_SET_CASE              = 0x400;
    public static final int MASK_DATA_GET_ATTRS            = 0x800;
    public static final int MASK_DATA_SET_ATTR              = 0x1000;
    public static final int MASK_DATA_MOVE_AFTER            = 0x2000;
    public static final int MASK_DATA_WRITE_ALL             = 0x4000;
    public static final int MASK_DATA_FIND_NEXT             = 0x8000;
    public static final int MASK_DATA_FIND_NEXT_OBJECT      = 0x10000;
    public static final int MASK_DATA_WANT_FILTER           = 0x20000;

    /**
     * Callback kind codes are distinct from 130 to 141, and 142 to 144 are left unassigned before
     * the validate block.
     */
    public static final int CONFD_PROTO_DATA_CB             = 130;
    public static final int CONFD_PROTO_VALIDATE_CB         = 131;
    public static final int CONFD_PROTO_ACTION_CB           = 132;

    public static final int CONFD_PROTO_NOTIF_STREAM_CB     = 133;
    public static final int CONFD_PROTO_NOTIF_SUB_CB        = 134;

    public static final int CONFD_PROTO_NOTIF_SUB_SNMP_CB      = 135;
    public static final int CONFD_PROTO_NOTIF_SNMP_INFORM_CB   = 136;

    public static final int CONFD_PROTO_AUTHORIZATION_CB    = 137;

    public static final int CONFD_PROTO_USERTYPE_CB         = 138;

    public static final int CONFD_PROTO_SERVICE_CB          = 139;

    public static final int CONFD_PROTO_NANO_SERVICE_CB     = 140;

    public static final int CONFD_PROTO_PUSH_ON_CHANGE_CB   = 141;

    public static final int CONFD_PROTO_NEW_VALIDATE        = 145;
    public static final int CONFD_PROTO_CLOSE_VALIDATE      = 146;
    public static final int CONFD_VALIDATE_VALUE            = 147;

    public static final int CONFD_PROTO_NEW_ACTION          = 150;
    public static final int CONFD_PROTO_ABORT_ACTION        = 151;
    public static final int CONFD_CALL_ACTION               = 152;
    public static final int CONFD_CALL_ACTION_COMMAND       = 153;
    public static final int CONFD_CALL_ACTION_COMPLETION    = 154;
    public static final int CONFD_CALL_ACTION_SYNC          = 155;

    /**
     * Action masks restart at 0x1, overlapping the data and database masks. A mask value only
     * makes sense next to the callback kind it was sent with.
     */
    public static final int MASK_ACT_INIT                   = 0x1;
    public static final int MASK_ACT_ABORT                  = 0x2;
    public static final int MASK_ACT_ACTION                 = 0x4;
    public static final int MASK_ACT_COMMAND                = 0x8;
    public static final int MASK_ACT_COMPLETION             = 0x10;

    /**
     * CONFD_PROTO_NOTIF_REPLAY shares the 160s block with log-time and SNMP inform codes.
     */
    public static final int CONFD_PROTO_NOTIF_GET_LOG_TIMES = 160;
    public static final int CONFD_PROTO_NOTIF_REPLAY        = 161;

    public static final int CONFD_PROTO_NOTIF_RECV_SNMP                = 162;
    public static final int CONFD_PROTO_NOTIF_SNMP_INFORM_TARGETS      = 163;
    public static final int CONFD_PROTO_NOTIF_SNMP_INFORM_RESULT       = 164;

    /**
     * The two notification mask families each reuse 0x1 and 0x2. MASK_NOTIF_REPLAY and
     * MASK_NOTIF_SNMP_INFORM_RESULT are both 0x2, so they cannot be told apart without knowing the
     * family.
     */
    public static final int MASK_NOTIF_GET_LOG_TIMES        = 0x1;
    public static final int MASK_NOTIF_REPLAY               = 0x2;

    public static final int MASK_NOTIF_SNMP_INFORM_TARGETS  = 0x1;
    public static final int MASK_NOTIF_SNMP_INFORM_RESULT   = 0x2;

    /**
     * Each of these is the first element of a request term in DpNotifStream. Send builds a
     * seven-element tuple around 170. Replay complete (171) and replay failed (172) follow a
     * replay thread's callback, and failed adds the message string. Flush (174) is sent alone and
     * is the only one whose reply is read back.
     */
    public static final int CONFD_PROTO_NOTIF_SEND          = 170;
    public static final int CONFD_PROTO_NOTIF_REPLAY_COMPLETE = 171;
    public static final int CONFD_PROTO_NOTIF_REPLAY_FAILED = 172;
    public static final int CONFD_PROTO_NOTIF_SEND_SNMP     = 173;
    public static final int CONFD_PROTO_NOTIF_FLUSH         = 174;

    public static final int CONFD_PROTO_ERROR_CB            = 180;
    public static final int CONFD_PROTO_AUTH_CB             = 181;
    /**
     * This value equals CONFD_PROTO_DAEMON numerically, so it belongs to a separate error-type
     * space rather than the operation codes.
     */
    public static final int CONFD_ERRTYPE_VALIDATION        = 1;

    public static final int CONFD_PROTO_CHK_CMD_ACCESS      = 190;
    public static final int CONFD_PROTO_CHK_DATA_ACCESS     = 191;
    public static final int CONFD_PROTO_DAEMON_TIMEOUT      = 195;
    public static final int MASK_CHK_CMD_ACCESS             = 0x1;
    public static final int MASK_CHK_DATA_ACCESS            = 0x2;

    /* read operations */
    public static final int CONFD_ACCESS_OP_READ            = 0x1;
    public static final int CONFD_ACCESS_OP_EXECUTE         = 0x2;

    /* update operations */
    public static final int CONFD_ACCESS_OP_CREATE          = 0x4;
    public static final int CONFD_ACCESS_OP_UPDATE          = 0x8;
    public static final int CONFD_ACCESS_OP_DELETE          = 0x10;

    /**
     * Read operations use 0x1 and 0x2, and update operations use 0x4 to 0x10, with
     * CONFD_ACCESS_OP_WRITE on its own at 0x20.
     */
    public static final int CONFD_ACCESS_OP_WRITE           = 0x20;

    /**
     * The check flags start at 0x100, leaving 0x40 and 0x80 free. This lets an operation set and a
     * check flag share one int without clashing. For example, CONFD_ACCESS_OP_READ |
     * CONFD_ACCESS_CHK_FINAL is 0x201.
     */
    public static final int CONFD_ACCESS_CHK_INTERMEDIATE   = 0x100;
    public static final int CONFD_ACCESS_CHK_FINAL          = 0x200;
    public static final int CONFD_ACCESS_CHK_DESCENDANT     = 0x400;

    /**
     * Service callback codes take 200 to 205, and the codes in the 210s form a separate pair.
     */
    public static final int CONFD_SERVICE_CB_PRE_MODIFICATION  = 200;
    public static final int CONFD_SERVICE_CB_POST_MODIFICATION = 201;
    public static final int CONFD_SERVICE_CB_CREATE            = 202;
    public static final int CONFD_SERVICE_CB_UPDATE            = 203;
    public static final int CONFD_SERVICE_CB_DELETE            = 204;

    public static final int CONFD_SERVICE_CB_PRE_LOCK_CREATE   = 205;

    public static final int CONFD_NANO_SERVICE_CB_CREATE       = 210;
    public static final int CONFD_NANO_SERVICE_CB_DELETE       = 211;

    /**
     * These bits have the same values as the M_ constants in DpServiceCallback: pre modification
     * 0x1, post modification 0x2, create 0x4, update 0x8, delete 0x10 and pre lock create 0x20.
     * Changing one side alone would make a callback's mask() disagree with this table.
     */
    public static final int MASK_SERVICE_PRE_MODIFICATION      = 0x1;
    public static final int MASK_SERVICE_POST_MODIFICATION     = 0x2;
    public static final int MASK_SERVICE_CREATE                = 0x4;
    public static final int MASK_SERVICE_UPDATE                = 0x8;
    public static final int MASK_SERVICE_DELETE                = 0x10;
    public static final int MASK_SERVICE_PRE_LOCK_CREATE       = 0x20;

    /**
     * This pair restarts at 0x1, so its bits overlap MASK_SERVICE_PRE_MODIFICATION and
     * POST_MODIFICATION.
     */
    public static final int MASK_NANO_SERVICE_CREATE           = 0x1;
    public static final int MASK_NANO_SERVICE_DELETE           = 0x2;

    /**
     * Type command codes 0 to 9 overlap the connection codes numerically. They form their own
     * space and must not be compared against CONFD_PROTO_ID and its neighbours.
     */
    public static final int CONFD_TYPECMD_INIT              = 0;
    public static final int CONFD_TYPECMD_LOAD              = 1;
    public static final int CONFD_TYPECMD_GET_POINTS        = 2;
    public static final int CONFD_TYPECMD_STR2VAL           = 3;
    public static final int CONFD_TYPECMD_VAL2STR           = 4;
    public static final int CONFD_TYPECMD_CHECK_VAL         = 5;
    public static final int CONFD_TYPECMD_SAVE_STATE        = 6;
    public static final int CONFD_TYPECMD_CLEAN_STATE       = 7;
    public static final int CONFD_TYPECMD_CLEAN_SAVED       = 8;
    public static final int CONFD_TYPECMD_RESTORE_SAVED     = 9;

    /**
     * Subscribe and unsubscribe sit in the 220s, with a single code at 230 after them.
     */
    public static final int CONFD_PROTO_SUBSCRIBE_ON_CHANGE         = 220;
    public static final int CONFD_PROTO_UNSUBSCRIBE_ON_CHANGE       = 221;

    public static final int CONFD_PROTO_PUSH_ON_CHANGE              = 230;
}
