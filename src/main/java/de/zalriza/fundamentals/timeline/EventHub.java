package de.zalriza.fundamentals.timeline;

import android.os.Handler;

import kotlin.Metadata;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import de.zalriza.fundamentals.timeline.events.TimelineEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@Metadata(mv = {1, 1, 11}, d1 = {"\0,\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\t\u0018\0 \u00132\u00020\u0001:\u0001\u0013B\u000f\b\0\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J!\u0010\n\u001a\u00020\u000b\"\b\b\0\u0010\f*\u00020\b2\u0006\u0010\r\u001a\u0002H\fH\0\u00a2\u0006\u0004\b\u000e\u0010\u000fJ\u001e\u0010\u0010\u001a\u00020\u000b\"\b\b\0\u0010\f*\u00020\b2\f\u0010\u0011\u001a\b\u0012\u0004\u0012\u0002H\f0\u0007J\u001e\u0010\u0012\u001a\u00020\u000b\"\b\b\0\u0010\f*\u00020\b2\f\u0010\u0011\u001a\b\u0012\u0004\u0012\u0002H\f0\u0007R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R*\u0010\u0005\u001a\u001e\u0012\n\u0012\b\u0012\u0004\u0012\u00020\b0\u00070\u0006j\u000e\u0012\n\u0012\b\u0012\u0004\u0012\u00020\b0\u0007`\tX\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0014"}, d2 = {"Lde/zalriza/fundamentals/timeline/EventHub;", "Ljava/io/Serializable;", "androidHandler", "Landroid/os/Handler;", "(Landroid/os/Handler;)V", "handlers", "Ljava/util/HashSet;", "Lde/zalriza/fundamentals/timeline/EventHandler;", "Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "Lkotlin/collections/HashSet;", "emit", "", "T", "event", "emit$library_release", "(Lde/zalriza/fundamentals/timeline/events/TimelineEvent;)V", "subscribe", "handler", "unsubscribe", "Companion", "library_release"})
public final class EventHub implements Serializable {
    private android.os.Handler androidHandler;
    private HashSet<EventHandler<TimelineEvent>> handlers;
    private static final long serialVersionUID = 6045286520L;
    public static final Companion Companion = new Companion();

    @Metadata(mv = {1, 1, 11}, d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\t\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\u0005"}, d2 = {"Lde/zalriza/fundamentals/timeline/EventHub$Companion;", "", "()V", "serialVersionUID", "", "library_release"})
    public static final class Companion {
        private Companion() {
        }
    }

    public final <T extends TimelineEvent> void emit$library_release(T event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        // Only handlers registered for exactly this event class receive it
        Iterable iterable = (Iterable) this.handlers;
        Collection destination = new ArrayList();
        for (Object element : iterable) {
            EventHandler it = (EventHandler) element;
            if (Intrinsics.areEqual(event.getClass(), it.getHandledEventType())) {
                destination.add(element);
            }
        }
        Iterable matching = (Iterable) ((List) destination);
        Collection results = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(matching, 10)));
        Iterator iterator = matching.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            final EventHandler handler = (EventHandler) item;
            Object result;
            switch (handler.getExecutionContext())
            {
                case UI:
                    final TimelineEvent postedEvent = event;
                    result = androidHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            // The handler may have been deactivated before the posted call runs
                            if (handler.getActive()) {
                                handler.getHandle().invoke(postedEvent);
                            }
                        }
                    });
                    break;
                case Inherited:
                    result = handler.getHandle().invoke(event);
                    break;
                default:
                    throw (new NoWhenBranchMatchedException());
            }

            results.add(result);
        }

    }

    public final <T extends TimelineEvent> void subscribe(final EventHandler<T> handler) {
        handlers.add((EventHandler<TimelineEvent>) (EventHandler) handler);
    }

    public final <T extends TimelineEvent> void unsubscribe(EventHandler<T> handler) {
        handlers.remove(handler);
    }

    public EventHub(Handler androidHandler) {
        super();
        Intrinsics.checkParameterIsNotNull(androidHandler, "androidHandler");
        this.androidHandler = androidHandler;
        handlers = new HashSet<EventHandler<TimelineEvent>>();
    }

}
