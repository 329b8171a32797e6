package de.zalriza.fundamentals.timeline;

import kotlin.Metadata;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import de.zalriza.fundamentals.timeline.events.TimelineEvent;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@Metadata(mv = {1, 1, 11}, d1 = {"\u00002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0010\u000b\n\u0002\b\t\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\0*\n\b\0\u0010\u0001 \0*\u00020\u00022\u00020\u0003:\u0001\u0018B#\u0012\b\b\u0002\u0010\u0004\u001a\u00020\u0005\u0012\u0012\u0010\u0006\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00020\b0\u0007\u00a2\u0006\u0002\u0010\tR\u001a\u0010\n\u001a\u00020\u000bX\u0080\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\f\u0010\r\"\u0004\b\u000e\u0010\u000fR\u0011\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\b\n\0\u001a\u0004\b\u0010\u0010\u0011R\u001d\u0010\u0006\u001a\u000e\u0012\u0004\u0012\u00028\0\u0012\u0004\u0012\u00020\b0\u0007\u00a2\u0006\b\n\0\u001a\u0004\b\u0012\u0010\u0013R\u0014\u0010\u0014\u001a\u00020\u0015X\u0080\u0004\u00a2\u0006\b\n\0\u001a\u0004\b\u0016\u0010\u0017\u00a8\u0006\u0019"}, d2 = {"Lde/zalriza/fundamentals/timeline/EventHandler;", "T", "Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "", "executionContext", "Lde/zalriza/fundamentals/timeline/EventHandler$ExecutionContext;", "handle", "Lkotlin/Function1;", "", "(Lde/zalriza/fundamentals/timeline/EventHandler$ExecutionContext;Lkotlin/jvm/functions/Function1;)V", "active", "", "getActive$library_release", "()Z", "setActive$library_release", "(Z)V", "getExecutionContext", "()Lde/zalriza/fundamentals/timeline/EventHandler$ExecutionContext;", "getHandle", "()Lkotlin/jvm/functions/Function1;", "handledEventType", "Ljava/lang/reflect/Type;", "getHandledEventType$library_release", "()Ljava/lang/reflect/Type;", "ExecutionContext", "library_release"})
public final class EventHandler<T extends TimelineEvent> {
    private boolean active;
    private Type handledEventType;
    private ExecutionContext executionContext;
    private Function1<T, Unit> handle;

    public final ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public final Function1<T, Unit> getHandle() {
        return handle;
    }

    public final boolean getActive() {
        return active;
    }

    public final Type getHandledEventType() {
        return handledEventType;
    }

    public EventHandler(ExecutionContext executionContext, Function1<T, Unit> handle) {
        this.executionContext = executionContext;
        this.handle = handle;
        this.active = true;
        // the event class T that the handle's Function1<T, Unit> takes, compared in EventHub.emit
        this.handledEventType = ((ParameterizedType) handle.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
    }

    @Metadata(mv = {1, 1, 11}, d1 = {"\0\f\n\u0002\u0018\u0002\n\u0002\u0010\u0010\n\u0002\b\u0004\b\u0086\u0001\u0018\u00002\b\u0012\u0004\u0012\u00020\u00000\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002j\u0002\b\u0003j\u0002\b\u0004\u00a8\u0006\u0005"}, d2 = {"Lde/zalriza/fundamentals/timeline/EventHandler$ExecutionContext;", "", "(Ljava/lang/String;I)V", "UI", "Inherited", "library_release"})
    public enum ExecutionContext {
        UI, Inherited

    }
}
