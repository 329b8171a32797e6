package de.zalriza.fundamentals.timeline.events;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import de.zalriza.fundamentals.tracking.EventTracker;
import de.zalriza.fundamentals.timeline.models.TimelineEntry;

@Metadata(mv = {1, 1, 11}, d1 = {"\0*\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u000b\n\0\n\u0002\u0010\0\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\0\b\u0086\b\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\t\u0010\u0007\u001a\u00020\u0003H\u00c6\u0003J\u0013\u0010\b\u001a\u00020\u00002\b\b\u0002\u0010\u0002\u001a\u00020\u0003H\u00c6\u0001J\u0013\u0010\t\u001a\u00020\n2\b\u0010\u000b\u001a\u0004\u0018\u00010\fH\u00d6\u0003J\t\u0010\r\u001a\u00020\u000eH\u00d6\u0001J\t\u0010\u000f\u001a\u00020\u0010H\u00d6\u0001R\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0011"}, d2 = {"Lde/zalriza/fundamentals/timeline/events/DeleteEntryEvent;", "Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "entry", "Lde/zalriza/fundamentals/timeline/models/TimelineEntry;", "(Lde/zalriza/fundamentals/timeline/models/TimelineEntry;)V", "getEntry", "()Lde/zalriza/fundamentals/timeline/models/TimelineEntry;", "component1", "copy", "equals", "", "other", "", "hashCode", "", "toString", "", "library_release"})
public final class DeleteEntryEvent extends TimelineEvent {
    private final TimelineEntry entry;

    public DeleteEntryEvent(TimelineEntry entry) {
        super();
        Intrinsics.checkParameterIsNotNull(entry, "entry");
        this.entry = entry;
        EventTracker.companion.track("Ereignisse", "Nachricht ausblenden", "durchgeführt");
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeleteEntryEvent) {
                DeleteEntryEvent that = (DeleteEntryEvent) other;
                if (Intrinsics.areEqual(this.entry, that.entry)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        TimelineEntry entry = this.entry;
        return entry != null ? entry.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DeleteEntryEvent(entry=" + this.entry + ")";
    }
}
