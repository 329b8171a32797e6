package de.zalriza.android.fritzappcam.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.analytics.Analytics;

/**
 * defines the information view
 */
public class InfoView
{
    private FritzAppCam activity;

    public InfoView(FritzAppCam activity)
    {
        this.activity = activity;
    }

    /**
     * The viewStack is needed only by the legal-notice row; passing null leaves that row without
     * effect while the other rows still work.
     */
    public View buildView(final ViewStack viewStack)
    {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View infoView = inflater.inflate(R.layout.info, null);
        TextView infoHeader = (TextView) infoView.findViewById(R.id.textInfoHead);
        TextView infoVersion = (TextView) infoView.findViewById(R.id.textInfoVersion);
        TextView infoCopy = (TextView) infoView.findViewById(R.id.textInfoCopyright);
        TextView infoLink = (TextView) infoView.findViewById(R.id.textInfoLink);

        String appName = this.activity.getString(R.string.app_name);
        // The version label prefix is fixed text, not a string resource.
        String appVersion = "Version: " + Utilities.getVersionName(this.activity);
        String appCopy = this.activity.getString(R.string.avm_copyright);
        String appLink = this.activity.getString(R.string.info_url);

        infoHeader.setText(appName);
        infoVersion.setText(appVersion);
        infoCopy.setText(appCopy);
        infoLink.setText(appLink);

        // register webpage callback
        LinearLayout copyRightLayout = (LinearLayout) infoView.findViewById(R.id.layout_copyright);
        copyRightLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ACTION_VIEW with the parsed link lets the system choose a matching app to open
                // it.
                Intent browserI = new Intent(Intent.ACTION_VIEW);
                String avmLink = InfoView.this.activity.getString(R.string.avm_link);
                browserI.setData(Uri.parse(avmLink));
                InfoView.this.activity.startActivity(browserI);
            }
        });

        LinearLayout changeLogLayout = (LinearLayout) infoView.findViewById(R.id.layout_changelog);
        changeLogLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The screen is tracked before the dialog is shown, on every tap.
                Analytics.trackScreen(activity.getString(R.string.screen_name_changelog));
                new ChangelogDialog(activity).showChangelog();
            }
        });

        LinearLayout privacyLayout = (LinearLayout) infoView.findViewById(R.id.layout_privacy);
        privacyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PrivacyDialog(activity).showPrivacyDialog();
            }
        });

        // register license dialog callback
        LinearLayout licenseLayout = (LinearLayout) infoView.findViewById(R.id.layout_legalnotice);
        licenseLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both are checked at tap time, so the rest of the handler, including analytics
                // tracking, is skipped when either is missing.
                if (viewStack == null || activity == null)
                {
                    return;
                }

                Analytics.trackScreen(activity.getString(R.string.screen_name_rights));

                // The top title is set before the view is pushed and reuses the same string passed
                // to push.
                activity.setTopTitle(activity.getString(R.string.info_rights_title));
                LayoutInflater inflater = LayoutInflater.from(activity);
                // A new legal-notice view is inflated on every tap, so its link handlers are
                // attached anew each time.
                final View legalNoticeView = inflater.inflate(R.layout.legalnotice, null);
                legalNoticeView.findViewById(R.id.layout_lic_nanohttpd).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent browserI = new Intent(Intent.ACTION_VIEW);
                        TextView linkView = (TextView) legalNoticeView.findViewById(R.id.text_link_nano);
                        // The link is taken from the text the view displays, so the shown address
                        // and the opened one are the same; the two handlers below work the same
                        // way with their own text views.
                        String linkTo = linkView.getText().toString();
                        browserI.setData(Uri.parse(linkTo));
                        activity.startActivity(browserI);
                    }
                });
                legalNoticeView.findViewById(R.id.layout_lic_changelog).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent browserI = new Intent(Intent.ACTION_VIEW);
                        TextView linkView = (TextView) legalNoticeView.findViewById(R.id.text_link_changelog);
                        String linkTo = linkView.getText().toString();
                        browserI.setData(Uri.parse(linkTo));
                        activity.startActivity(browserI);
                    }
                });
                legalNoticeView.findViewById(R.id.layout_lic_apachecommons).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent browserI = new Intent(Intent.ACTION_VIEW);
                        TextView linkView = (TextView) legalNoticeView.findViewById(R.id.text_link_apachecommons);
                        String linkTo = linkView.getText().toString();
                        browserI.setData(Uri.parse(linkTo));
                        activity.startActivity(browserI);
                    }
                });

                // The guard returns true for every view, so the legal notice can always be removed
                // from the stack.
                viewStack.push(legalNoticeView, activity.getString(R.string.info_rights_title), new ViewStack.ViewRemovalGuard()
                {
                    @Override
                    public boolean canRemove(View view)
                    {
                        return true;
                    }
                });
            }
        });

        // Returned without being attached; the caller decides where it goes.
        return infoView;
    }
}
