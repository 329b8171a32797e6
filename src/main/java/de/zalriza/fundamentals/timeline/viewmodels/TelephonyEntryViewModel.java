/*
 * Base view model for call-type timeline entries that turns call and contact actions into events
 * published on the event hub and picks icon, description and secondary action from the model. The
 * secondary action's text and its click handling follow the same three-way choice: before contacts
 * are synced it offers a sync, for a known contact it shows the contact, otherwise it adds one, so
 * both methods must change together.
 */
package de.zalriza.fundamentals.timeline.viewmodels;

import android.content.Context;
import android.view.View;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.timeline.events.AddContactEvent;
import de.zalriza.fundamentals.timeline.events.CallEvent;
import de.zalriza.fundamentals.timeline.events.ShowContactEvent;
import de.zalriza.fundamentals.timeline.events.SyncContactsEvent;
import de.zalriza.fundamentals.timeline.models.TelephonyTypeEntry;
import de.zalriza.fundamentals.utils.StringUtils;

public abstract class TelephonyEntryViewModel<T extends TelephonyTypeEntry> extends GenericEntryViewModel<T> {

    private boolean hasSecondaryAction;

    public final void onCallClicked() {
        getEventHub().publish(new CallEvent(getModel()));
    }

    public final void onAddContactClicked() {
        getEventHub().publish(new AddContactEvent(getModel()));
    }

    private void onShowContactClicked() {
        getEventHub().publish(new ShowContactEvent(getModel()));
    }

    private void onSyncContactsClicked() {
        getEventHub().publish(new SyncContactsEvent());
    }

    @Override
    public TimelineEntryImage getRightHandIcon(Context context) {
        TimelineEntryImage icon = new TimelineEntryImage();
        // A model image URI takes precedence; only when it is empty does the entry fall back to
        // the drawable from getIconResource.
        if (StringUtils.isEmpty(getModel().getImageUri())) {
            icon.setImageResource(getIconResource());
        } else {
            icon.setImageUri(getModel().getImageUri());
            icon.setLoadFromUri(true);
        }
        return icon;
    }

    private int getIconResource() {
        // Once contacts are synced only the number decides, so an entry with a number but no name
        // still gets the contact image; before syncing both name and number must be non-empty.
        if (getModel().isContactsSynced()) {
            return getModel().getNumber().length() == 0 ? R.drawable.img_contact_unkown : R.drawable.img_contact;
        }
        return getModel().getName().length() != 0 && getModel().getNumber().length() != 0
                ? R.drawable.img_contact : R.drawable.img_contact_unkown;
    }

    @Override
    public String getHiddenText(Context context) {
        return context.getString(R.string.timeline_swipe_hint_hide_phonenumber, getModel().getOwnNumber());
    }

    @Override
    public String getDescription(Context context) {
        // Only an empty name falls back to the number; a whitespace-only name is returned as is.
        if (getModel().getName().length() == 0) {
            return getModel().getNumber();
        }
        return getModel().getName();
    }

    @Override
    public boolean getHasSecondaryAction() {
        return this.hasSecondaryAction;
    }

    @Override
    public void onSecondaryActionClicked(View view) {
        if (!getModel().isContactsSynced()) {
            onSyncContactsClicked();
        } else if (getModel().isContact()) {
            onShowContactClicked();
        } else {
            onAddContactClicked();
        }
    }

    @Override
    public String getSecondaryActionText(Context context) {
        if (!getModel().isContactsSynced()) {
            return context.getString(R.string.button_text_sync_contacts);
        }
        if (getModel().isContact()) {
            return context.getString(R.string.call_show_contact_button);
        }
        return context.getString(R.string.call_add_contact_button);
    }
}
