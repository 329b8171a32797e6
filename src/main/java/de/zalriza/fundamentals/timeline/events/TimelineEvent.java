package de.zalriza.fundamentals.timeline.events;

import kotlin.Metadata;

@Metadata(mv = {1, 1, 11}, d1 = {"\0\f\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\b&\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002\u00a8\u0006\u0003"}, d2 = {"Lde/zalriza/fundamentals/timeline/events/TimelineEvent;", "", "()V", "library_release"})
public abstract class TimelineEvent {
}
