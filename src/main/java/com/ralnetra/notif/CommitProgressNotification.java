/*
 * Progress notification for commits that adds no fields or behaviour of its own.
 */
package com.ralnetra.notif;

import com.ralnetra.maapi.ProgressAttributeValue;
import com.ralnetra.maapi.ProgressLink;

import java.util.List;
import java.util.Map;

/**
 * Commit progress notification.
 * 
 * @see ProgressNotification
 */
public class CommitProgressNotification extends ProgressNotification {

    public CommitProgressNotification(
      NotificationType type,
      ProgressEventType progressEventType,
      Long timestamp,
      Long duration,
      String traceId,
      String spanId,
      String parentSpanId,
      int usid,
      int tid,
      int datastore,
      String context,
      String subsystem,
      String message,
      String annotation,
      Map<String,ProgressAttributeValue> attributes,
      List<ProgressLink> links)
    {
        // All sixteen arguments are passed to ProgressNotification unchanged and in the order they
        // were received.
        super(type, progressEventType, timestamp, duration, traceId, spanId,
              parentSpanId, usid, tid, datastore, context, subsystem, message,
              annotation, attributes, links);
    }

    
}
