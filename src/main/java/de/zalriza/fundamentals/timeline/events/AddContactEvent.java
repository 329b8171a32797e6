package de.zalriza.fundamentals.timeline.events;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import de.zalriza.fundamentals.tracking.EventTracker;
import de.zalriza.fundamentals.timeline.models.CallEntry;
import de.zalriza.fundamentals.timeline.models.FaxEntry;
import de.zalriza.fundamentals.timeline.models.TamEntry;
import de.zalriza.fundamentals.timeline.models.TelephonyTypeEntry;

@Metadata(mv = {1, 1, 11}, d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004R\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007"}, d2 = {"Lde/zalriza/fundamentals/timeline/events/AddContactEvent;", "Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "entry", "Lde/zalriza/fundamentals/timeline/models/TelephonyTypeEntry;", "(Lde/zalriza/fundamentals/timeline/models/TelephonyTypeEntry;)V", "getEntry", "()Lde/zalriza/fundamentals/timeline/models/TelephonyTypeEntry;", "library_release"})
public final class AddContactEvent extends TimelineEvent {
    private final TelephonyTypeEntry entry;

    public AddContactEvent(TelephonyTypeEntry entry) {
        super();
        Intrinsics.checkParameterIsNotNull(entry, "entry");
        this.entry = entry;
        if (this.entry instanceof CallEntry) {
            EventTracker.companion.track("Ereignisse", "Anruf - Kontakt hinzufügen");
        } else if (this.entry instanceof FaxEntry) {
            EventTracker.companion.track("Ereignisse", "Faxnachricht - Kontakt hinzufügen");
        } else if (this.entry instanceof TamEntry) {
            EventTracker.companion.track("Ereignisse", "Sprachnachricht - Kontakt hinzufügen");
        }

    }
}
