package de.zalriza.fundamentals.timeline.events;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import de.zalriza.fundamentals.timeline.models.FilterableEntry;

@Metadata(mv = {1, 1, 11}, d1 = {"\0\u0018\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\b\0\u0018\u00002\u00020\u0001B\u0015\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\u0002\u0010\u0006R\u0011\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\b\n\0\u001a\u0004\b\u0007\u0010\bR\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\t\u0010\n\u00a8\u0006\u000b"}, d2 = {"Lde/zalriza/fundamentals/timeline/events/ApplyEntryTypeFilterEvent;", "Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "filterText", "", "filterEntry", "Lde/zalriza/fundamentals/timeline/models/FilterableEntry;", "(Ljava/lang/String;Lde/zalriza/fundamentals/timeline/models/FilterableEntry;)V", "getFilterEntry", "()Lde/zalriza/fundamentals/timeline/models/FilterableEntry;", "getFilterText", "()Ljava/lang/String;", "library_release"})
public final class ApplyEntryTypeFilterEvent extends TimelineEvent {
    private final String filterText;
    private final FilterableEntry filterEntry;

    public ApplyEntryTypeFilterEvent(String filterText, FilterableEntry filterEntry) {
        super();
        Intrinsics.checkParameterIsNotNull(filterText, "filterText");
        Intrinsics.checkParameterIsNotNull(filterEntry, "filterEntry");
        this.filterText = filterText;
        this.filterEntry = filterEntry;
    }
}
