package de.zalriza.fundamentals.timeline.viewmodels;

import android.content.Context;
import android.view.View;

import kotlin.Metadata;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.timeline.models.TimelineEntry;
import de.zalriza.fundamentals.util.DateFormatter;

@Metadata(mv={1,1,11}, d1="\0S\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0007\n\u0002\u0010\u000b\n\u0002\b\n\n\u0002\b\u0006\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004*\u0001\u001b\b \u0018\0 4*\b\b\0\u0010\u0001*\u00020\u00022\b\u0012\u0004\u0012\u0002H\u00010\u0003:\u00014B\u001d\u0012\u0006\u0010\u0004\u001a\u00028\0\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u0012\u0006\u0010\u0007\u001a\u00020\b\u00a2\u0006\u0002\u0010\tJ\u0010\u0010 \u001a\u00020!2\u0006\u0010\"\u001a\u00020#H&J\u0010\u0010$\u001a\u00020\b2\u0006\u0010\"\u001a\u00020#H\u0016J\u0010\u0010%\u001a\u00020!2\u0006\u0010\"\u001a\u00020#H\u0016J\u000e\u0010&\u001a\u00020!2\u0006\u0010\"\u001a\u00020#J\u0010\u0010'\u001a\u00020!2\u0006\u0010\"\u001a\u00020#H\u0016J\u0012\u0010(\u001a\u0004\u0018\u00010)2\u0006\u0010\"\u001a\u00020#H\u0016J\u0010\u0010*\u001a\u00020!2\u0006\u0010\"\u001a\u00020#H\u0016J\u0012\u0010+\u001a\u0004\u0018\u00010)2\u0006\u0010\"\u001a\u00020#H\u0016J\u0010\u0010,\u001a\u00020!2\u0006\u0010\"\u001a\u00020#H\u0016J\u0010\u0010-\u001a\u00020!2\u0006\u0010\"\u001a\u00020#H&J\u0010\u0010.\u001a\u00020/2\u0006\u00100\u001a\u000201H\u0016J\u0010\u00102\u001a\u00020/2\u0006\u00100\u001a\u000201H\u0016J\u0010\u00103\u001a\u00020/2\u0006\u00100\u001a\u000201H\u0016R\u001a\u0010\n\u001a\u00020\bX\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000b\u0010\f\"\u0004\b\r\u0010\u000eR\u001a\u0010\u000f\u001a\u00020\u0010X\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0011\u0010\u0012\"\u0004\b\u0013\u0010\u0014R\u001a\u0010\u0015\u001a\u00020\u0010X\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0016\u0010\u0012\"\u0004\b\u0017\u0010\u0014R\u001a\u0010\u0018\u001a\u00020\u0010X\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0018\u0010\u0012\"\u0004\b\u0019\u0010\u0014R\u0018\u0010\u001a\u001a\n\u0012\u0004\u0012\u00028\0\u0018\u00010\u001bX\u0082\u0004\u00a2\u0006\u0004\n\u0002\u0010\u001cR\u001a\u0010\u001d\u001a\u00020\u0010X\u0096\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u001e\u0010\u0012\"\u0004\b\u001f\u0010\u0014\u00a8\u00065", d2={"Lde/zalriza/fundamentals/timeline/viewmodels/GenericEntryViewModel;", "T", "Lde/zalriza/fundamentals/timeline/models/TimelineEntry;", "Lde/zalriza/fundamentals/timeline/viewmodels/ExpandableEntryViewModel;", "entry", "eventHub", "Lde/zalriza/fundamentals/timeline/EventHub;", "adapterPosition", "", "(Lde/zalriza/fundamentals/timeline/models/TimelineEntry;Lde/zalriza/fundamentals/timeline/EventHub;I)V", "augmentationLayoutId", "getAugmentationLayoutId", "()I", "setAugmentationLayoutId", "(I)V", "hasPrimaryAction", "", "getHasPrimaryAction", "()Z", "setHasPrimaryAction", "(Z)V", "hasSecondaryAction", "getHasSecondaryAction", "setHasSecondaryAction", "isPrimaryActionEnabled", "setPrimaryActionEnabled", "outlineProvider", "de/zalriza/fundamentals/timeline/viewmodels/GenericEntryViewModel$outlineProvider$1", "Lde/zalriza/fundamentals/timeline/viewmodels/GenericEntryViewModel$outlineProvider$1;", "showDetailsPreceedingIcon", "getShowDetailsPreceedingIcon", "setShowDetailsPreceedingIcon", "getDescription", "", "context", "Landroid/content/Context;", "getDetailsPreceededIcon", "getDetailsText", "getEventDateString", "getHiddenText", "getLeftHandIcon", "Lde/zalriza/fundamentals/timeline/viewmodels/TimelineEntryImage;", "getPrimaryActionText", "getRightHandIcon", "getSecondaryActionText", "getTitle", "onBindingComplete", "", "view", "Landroid/view/View;", "onPrimaryActionClicked", "onSecondaryActionClicked", "Companion", "library_release"})
public abstract class GenericEntryViewModel<T extends TimelineEntry>
  extends ExpandableEntryViewModel<T>
{
  public static final Companion Companion = new Companion();
  private boolean hasPrimaryAction;
  private boolean hasSecondaryAction;
  private boolean primaryActionEnabled;
  private int augmentationLayoutId;
  private boolean showDetailsPreceedingIcon;
  
  public boolean getHasPrimaryAction()
  {
    return this.hasPrimaryAction;
  }
  
  public boolean getHasSecondaryAction()
  {
    return this.hasSecondaryAction;
  }
  
  public boolean isPrimaryActionEnabled()
  {
    return this.primaryActionEnabled;
  }
  
  public int getAugmentationLayoutId()
  {
    return this.augmentationLayoutId;
  }
  
  public boolean getShowDetailsPreceedingIcon()
  {
    return this.showDetailsPreceedingIcon;
  }
  
  public int getDetailsPreceededIcon(Context context)
  {
    return R.drawable.empty;
  }
  
  public void onBindingComplete(View view)
  {
  }
  
  public void onSecondaryActionClicked(View view)
  {
  }
  
  public String getDetailsText(Context context)
  {
    return "";
  }
  
  public String getPrimaryActionText(Context context)
  {
    return "";
  }
  
  public TimelineEntryImage getLeftHandIcon(Context context)
  {
    return null;
  }
  
  public TimelineEntryImage getRightHandIcon(Context context)
  {
    return null;
  }
  
  public String getSecondaryActionText(Context context)
  {
    return "";
  }
  
  public String getHiddenText(Context context)
  {
    return context.getString(R.string.timeline_swipe_hint_hide_generic);
  }
  
  public final String getEventDateString(Context context)
  {
    String s;
    // Expanded entries show the full date, collapsed ones only the time
    if (isExpanded()) {
      s = DateFormatter.format(context, getEntry().getTimestamp(), DateFormatter.Style.DATE,
              DateFormatter.Style.TIME_MEDIUM);
    } else {
      s = DateFormatter.format(context, getEntry().getTimestamp(), DateFormatter.Style.TIME_SHORT);
    }
    return s;
  }
  
  public abstract String getDescription(Context context);
  
  public abstract String getTitle(Context context);
  
  @Metadata(mv={1,1,11}, d1="\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0\u00a8\u0006\u0005", d2={"Lde/zalriza/fundamentals/timeline/viewmodels/GenericEntryViewModel$Companion;", "", "()V", "DEFAULT_LAYOUT_ID", "", "library_release"})
  public static final class Companion
  {
    private Companion() {}
  }
}
