package de.zalriza.fundamentals.timeline.viewmodels;

import android.content.Context;

import kotlin.Metadata;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.timeline.models.BoxMessageEntry;

/**
 * The timeline viewmodel for box messages.
 */
@Metadata(mv={1,1,11}, d1="\u00004\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u000b\n\u0002\b\u0004\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\b\0\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001B\u001d\u0012\u0006\u0010\u0003\u001a\u00020\u0002\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u00a2\u0006\u0002\u0010\bJ\u000e\u0010\u000e\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u0011J\u000e\u0010\u0012\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u0011R\u001a\u0010\t\u001a\u00020\nX\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\t\u0010\u000b\"\u0004\b\f\u0010\r\u00a8\u0006\u0013", d2={"Lde/zalriza/fundamentals/timeline/viewmodels/BoxMessageViewModel;", "Lde/zalriza/fundamentals/timeline/viewmodels/TimelineEntryViewModel;", "Lde/zalriza/fundamentals/timeline/models/BoxMessageEntry;", "entry", "eventHub", "Lde/zalriza/fundamentals/timeline/EventHub;", "adapterPosition", "", "(Lde/zalriza/fundamentals/timeline/models/BoxMessageEntry;Lde/zalriza/fundamentals/timeline/EventHub;I)V", "isSwipeable", "", "()Z", "setSwipeable", "(Z)V", "getMessage", "", "context", "Landroid/content/Context;", "getTitle", "library_release"})
public final class BoxMessageViewModel
  extends TimelineEntryViewModel<BoxMessageEntry>
{
  public final String getMessage(Context context)
  {
    String string;
    // Known message codes use localized texts, others the text sent with the entry
    switch (getEntry().getCode()) {
      case 500:
        string = context.getString(R.string.box_message_sip_register_gone_message);
        break;
      case 502:
        string = context.getString(R.string.box_message_untypically_high_use_special_numbers_message);
        break;
      default:
        string = getEntry().getMessage();
        break;
    }
    return string;
  }
  
  public final String getTitle(Context context)
  {
    String string;
    switch (getEntry().getCode()) {
      case 500:
        string = context.getString(R.string.box_message_sip_register_gone_title);
        break;
      case 502:
        string = context.getString(R.string.box_message_untypically_high_use_special_numbers_title);
        break;
      default:
        string = context.getString(R.string.box_message_urgent_news_title);
        break;
    }
    return string;
  }
}
