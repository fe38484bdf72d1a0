package com.ralnetra.notif;

public class CommitProgressNotification extends ProgressNotification {

    public CommitProgressNotification(NotificationType type,
                               ProgressEventType progressEventType,
                               Long timestamp, 
                               Long duration,
                               int  usid,
                               int  tid,
                               int  datastore,
                               String context,
                               String trace_id,
                               String subsystem,
                               String phase,
                               String message,
                               String annotation) {
        super(type, progressEventType, timestamp, duration,
            usid, tid, datastore, context, trace_id,
            subsystem, phase, message, annotation);
    }

    public CommitProgressNotification(NotificationType type,
                               ProgressEventType progressEventType,
                               Long timestamp, 
                               Long duration,
                               int  usid,
                               int  tid,
                               int  datastore,
                               String context,
                               String trace_id,
                               String subsystem,
                               String phase,
                               String message,
                               String annotation,
                               String service,
                               String servicePhase,
                               Long commitQueueId,
                               String node,
                               String device,
                               String devicePhase,
                               String pkg) {
        super(type, progressEventType, timestamp, duration,
            usid, tid, datastore, context, trace_id,
            subsystem, phase, message, annotation,
            service, servicePhase, commitQueueId,
            node, device, devicePhase, pkg);
    }
}
