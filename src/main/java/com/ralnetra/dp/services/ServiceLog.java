/*
 * Writes service log entries for a service node at one of five levels. A static initializer reads
 * the level enumeration values from the Ncs class by reflection, once. Each public method wraps
 * its level in ConfEnumeration and hands it to writeServiceLogEntry, which sends the message
 * through the Maapi of the node's own NavuContext.
 */
package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.navu.NavuNode;

import java.io.IOException;
import java.lang.reflect.Field;

public class ServiceLog {
    private static int LEVEL_TRACE;
    private static int LEVEL_DEBUG;
    private static int LEVEL_INFO;
    private static int LEVEL_WARN;
    private static int LEVEL_ERROR;

    static {
        // If Ncs or any of these fields is missing, class initialization fails: the first use
        // throws ExceptionInInitializerError and later uses throw NoClassDefFoundError.
        try {
            Class clazz = Class.forName("com.ralnetra.ncs.ns.Ncs");
            Field field = clazz.getDeclaredField("_log_entry_level_trace");
            LEVEL_TRACE = field.getInt(null);
            field = clazz.getDeclaredField("_log_entry_level_debug");
            LEVEL_DEBUG = field.getInt(null);
            field = clazz.getDeclaredField("_log_entry_level_info");
            LEVEL_INFO = field.getInt(null);
            field = clazz.getDeclaredField("_log_entry_level_warn");
            LEVEL_WARN = field.getInt(null);
            field = clazz.getDeclaredField("_log_entry_level_error");
            LEVEL_ERROR = field.getInt(null);
        } catch (Throwable e) {
            throw new RuntimeException("Not able to retrieve Ncs log levels", e);
        }
    }

    public static void trace(NavuNode service, String msg, ConfIdentityRef type)
            throws IOException, ConfException {
        // The five public methods differ only in the level they pass here.
        writeServiceLogEntry(service, msg, type, new ConfEnumeration(LEVEL_TRACE));
    }

    public static void debug(NavuNode service, String msg, ConfIdentityRef type)
            throws IOException, ConfException {
        writeServiceLogEntry(service, msg, type, new ConfEnumeration(LEVEL_DEBUG));
    }

    public static void info(NavuNode service, String msg, ConfIdentityRef type)
            throws IOException, ConfException {
        writeServiceLogEntry(service, msg, type, new ConfEnumeration(LEVEL_INFO));
    }

    public static void warn(NavuNode service, String msg, ConfIdentityRef type)
            throws IOException, ConfException {
        writeServiceLogEntry(service, msg, type, new ConfEnumeration(LEVEL_WARN));
    }

    public static void error(NavuNode service, String msg, ConfIdentityRef type)
            throws IOException, ConfException {
        writeServiceLogEntry(service, msg, type, new ConfEnumeration(LEVEL_ERROR));
    }

    private static void writeServiceLogEntry(NavuNode service, String msg, ConfIdentityRef type,
            ConfEnumeration level)
            throws IOException,
            ConfException {
        // The entry goes through whichever Maapi the node was navigated with, so no separate
        // session is needed.
        Maapi m = service.context().getMaapi();

        // The log entry is tied to the service by its key path, wrapped in a ConfPath.
        ConfPath serviceIKP = new ConfPath(service.getKeyPath());

        m.ncsWriteServiceLogEntry(serviceIKP, msg, type, level);
    }

}
