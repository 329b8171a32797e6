package de.zalriza.fundamentals.timeline.viewmodels;

import android.view.View;
import android.widget.FrameLayout;

import kotlin.Metadata;

import de.zalriza.fundamentals.timeline.events.ShowOldEntriesEvent;
import de.zalriza.fundamentals.timeline.events.TimelineEvent;

/**
 * The timeline viewmodel for the "Show old entries" button.
 */
@Metadata(mv={1,1,11}, d1="\0*\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\b\0\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001B\u001d\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u00a2\u0006\u0002\u0010\bJ\u000e\u0010\t\u001a\u00020\n2\u0006\u0010\u000b\u001a\u00020\f\u00a8\u0006\r", d2={"Lde/zalriza/fundamentals/timeline/viewmodels/ShowOldEntriesButtonViewModel;", "Lde/zalriza/fundamentals/timeline/viewmodels/TimelineEntryViewModel;", "Lde/zalriza/fundamentals/timeline/models/ShowOldEntriesButtonEntry;", "model", "eventHub", "Lde/zalriza/fundamentals/timeline/EventHub;", "position", "", "(Lde/zalriza/fundamentals/timeline/models/ShowOldEntriesButtonEntry;Lde/zalriza/fundamentals/timeline/EventHub;I)V", "onClick", "", "view", "Landroid/view/View;", "library_release"})
public final class ShowOldEntriesButtonViewModel
  extends TimelineEntryViewModel<Object>
{
  public final void onClick(View view)
  {
    ((FrameLayout)view).setEnabled(false);
    getEventHub().post((TimelineEvent)new ShowOldEntriesEvent());
  }
}
