package com.soltefen.mobile.lifecycle;

import android.content.Context;

import com.soltefen.mobile.events.records.EventRecord;
import com.soltefen.mobile.exceptions.ScheduleException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.scheduling.Scheduler;
import com.soltefen.mobile.storage.EventReporter;
import com.soltefen.mobile.storage.EventReporterFactory;
import com.soltefen.mobile.transport.EventSender;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.utils.ConnectionInspector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the termination flow on the scheduler. Pending events are either saved to disk or sent over
 * channel 0.
 */
public class AppTerminationHandler implements AppTerminator, Runnable {

    private static final Logger LOG = LogFactory.getLogger(AppTerminationHandler.class) ;
    private final Scheduler scheduler ;
    private final EventSender eventSender ;
    private final Settings settings ;
    private final List<EventRecord> pendingEvents ;
    private boolean requireConnection ;
    private final Context context;
    private EventReporter reporter;

    public AppTerminationHandler(Scheduler scheduler ,
                                 Settings settings ,
                                 EventSender eventSender ,
                                 EventReporter reporter ,
                                 List<EventRecord> pendingEvents ,
                                 boolean requireConnection,
                                 Context context) {
         // The other constructor leaves reporter null; it is then created from the context on
         // first write.
         this(scheduler, settings, eventSender, pendingEvents, requireConnection, context);
        this.reporter = reporter;
    }

    public AppTerminationHandler(Scheduler scheduler ,
                                 Settings settings ,
                                 EventSender eventSender ,
                                 List<EventRecord> pendingEvents ,
                                 boolean requireConnection,
                                 Context context) {
        this.scheduler = scheduler ;
        this.settings = settings ;
        this.eventSender = eventSender ;
        this.pendingEvents = pendingEvents ;
        this.requireConnection = requireConnection ;
        this.context = context;
    }

    private int writeEventsToDatabase(Collection<EventRecord> events) {
        if (reporter == null) {
            reporter = new EventReporterFactory(this.context).create();
        }
        return reporter.writeEvents(events);
    }

    /**
     * Precondition: pendingEvents is not empty, since the last entry is taken as the crash event.
     * It is removed so it is not saved again with the rest.
     */
    private List<EventRecord> takeLastEvent() {
        EventRecord crashEvent = pendingEvents.remove(pendingEvents.size() - 1) ;
        List<EventRecord> crashEvents = new ArrayList<>() ;
        crashEvents.add(crashEvent) ;
        return crashEvents ;
    }

    /**
     * An Unknown state, caused by missing permissions, is treated as connected, and so is every state
     * when requireConnection is false.
     */
    private boolean isConnectionUnavailable() {
        ConnectionInspector.ConnectionState connState = ConnectionInspector.getConnectionState(context);
        if (ConnectionInspector.ConnectionState.Unknown == connState) {
            LOG.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
            return false;
        }
        return requireConnection && connState.equals(ConnectionInspector.ConnectionState.NotConnected);
    }

    /**
     * Returns true only when the flow was scheduled; the flow itself runs later.
     */
    @Override
    public boolean terminate() {
        try {
            scheduler.scheduleTask(this, Scheduler.ScheduleType.Custom, true, 0L, true, TimeUnit.MILLISECONDS, 3L) ;
            return true;
        }
        catch (ScheduleException s) {
            LOG.log('e', "Could not schedule application termination flow due to exception", s) ;
            return false;
        }
    }
    @Override
    public void run() {
        // If disk backup is turned off here, the flow falls through and events are neither sent
        // nor saved.
        if (isConnectionUnavailable()) {
            LOG.log('w', "connection is unavailable, can't send events... ") ;
            if(settings.getValue("diskBackup" , Boolean.TRUE)) {
                LOG.log('d', "saving events to disk (including crash event") ;
                int numberOfSavedEvents = writeEventsToDatabase(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", numberOfSavedEvents);
                return ;
            }
        }
        else {
            // Defaults to sending just the crash event.
            boolean reportAllEvents = settings.getSection("crashRecording").getValue("reportAllEventsOnCrash", Boolean.FALSE) ;
            if(reportAllEvents) {
                LOG.log('d', "sending all events before terminating application") ;
                eventSender.getChannel(0).send(pendingEvents) ;
            }
            else {
                LOG.log('d', "sending crash event only...") ;
                List<EventRecord> crashEvent = takeLastEvent();
                eventSender.getChannel(0).send(crashEvent);
                // The remaining events are saved only if any are left and disk backup is on, which
                // is the default.
                if (pendingEvents.size() > 0 && settings.getValue("diskBackup", Boolean.TRUE)) {
                    LOG.log('d', "saving remaining of the events to disk") ;
                    int numberOfSavedEvents = writeEventsToDatabase(pendingEvents);
                    LOG.log('i', "%d events were written to the database as part of the app termination flow", numberOfSavedEvents);
                }
            }
        }
    }

}
