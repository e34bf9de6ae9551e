package com.fenvidex.phone2crm;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

    private final static String LOG_TAG = "AboutFragment";
    View myView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment framework adds the
        // returned view to the container itself.
        myView = inflater.inflate(R.layout.about_layout2, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.action_about));
        init(myView);
        return myView;
    }



    private void init(View myView) {
        String urlSalesCompany = "";
        // The font is loaded once and shared by all eight icon text views below. Without it, their
        // glyph characters would not render as icons.
        Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fontawesome-webfont.ttf" );


        TextView twitterText = myView.findViewById( R.id.twitterText );
        TextView facebookText = myView.findViewById( R.id.facebookText );
        TextView linkedInText = myView.findViewById( R.id.linkedInText );
        TextView googlePlusText = myView.findViewById( R.id.goolePlusText);
        TextView vkText = myView.findViewById( R.id.vkText);
        TextView youTubeText = myView.findViewById( R.id.youTubeText);

        TextView starsText = myView.findViewById(R.id.starsText);
        TextView homeText = myView.findViewById(R.id.homeText);
        TextView urlCompany = myView.findViewById(R.id.url_company);

        int currentYear = Utils.getCurrentYear();

        urlCompany.setText(String.format(getString(R.string.about_copyright),currentYear));

        twitterText.setTypeface(font);
        // Passing the fragment as listener sends these clicks to onClick, which forwards to
        // goToSocial. Each view therefore needs a numeric tag.
        twitterText.setOnClickListener(AboutFragment.this);

        facebookText.setTypeface(font);
        facebookText.setOnClickListener(AboutFragment.this);

        linkedInText.setTypeface(font);
        linkedInText.setOnClickListener(AboutFragment.this);

        googlePlusText.setTypeface(font);
        googlePlusText.setOnClickListener(AboutFragment.this);

        vkText.setTypeface(font);
        vkText.setOnClickListener(AboutFragment.this);

        youTubeText.setTypeface(font);
        youTubeText.setOnClickListener(AboutFragment.this);

        starsText.setTypeface(font);
        homeText.setTypeface(font);

        Button more_apps_button = myView.findViewById(R.id.more_apps);
        more_apps_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutAppActivity.class);
                startActivity(intent);
            }
        });
        Button rate_app_button = myView.findViewById(R.id.rateButton);
        rate_app_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the rating helper with an empty second argument and a message for when no
                // market app can handle it.
                Utils.RateApp(getActivity(), "", getActivity().getString(R.string.unable_to_find_market_app));
            }
        });

        urlCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // utm_medium is filled with CrmData.getCrmType() at click time, so the link
                // reflects whichever CRM is active at that moment.
                String url = "http://vendor.example/products/all-products.html?utm_source=Call%20Tracker%20Application&utm_campaign=vendor_all_apps&utm_medium="+CrmData.getCrmType();
                Log.d(LOG_TAG, " url => "+url);
                Utils.runUrl(getActivity(), url);
            }
        });

        // These defaults stay empty when Utils.getCrmData returns null for the current type. In
        // that case the name text and both links use empty strings.
        String urlCallTracker = "";
        String salesCompanyName = "";

        // Reads the same entries as the other-CRMs list: entry 0 is the name, entry 1 the call
        // tracker link and entry 3 the sales company link.
        String[] data = Utils.getCrmData(CrmData.getCrmType());
        if(data != null){
            salesCompanyName = data[0];
            urlCallTracker = data[1];
            urlSalesCompany = data[3];
        }

        TextView aboutCurrentCrm = myView.findViewById(R.id.about_current_crm);
        TextView bcrPro = myView.findViewById(R.id.bcr_pro);
        TextView callTrackerLink = myView.findViewById(R.id.call_tracker_link);
        TextView salescompanyLink = myView.findViewById(R.id.salescompany_link);

        aboutCurrentCrm.setText(String.format(getString(R.string.about_also_aviliable),salesCompanyName));
        bcrPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.runUrl(getActivity(),"http://goo.gl/example");
            }
        });
        // urlCallTracker is reassigned above, so it cannot be captured by the anonymous listener.
        // A final copy is needed for the click handler to compile.
        final String finalUrlCT = urlCallTracker;
        callTrackerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.runUrl(getActivity(),finalUrlCT);
            }
        });
        // The same final copy is needed for urlSalesCompany, which is also reassigned after it is
        // declared.
        final String finalUrlSC = urlSalesCompany;
        salescompanyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.runUrl(getActivity(),finalUrlSC);
            }
        });

    }

    /**
     * The tag is parsed as an integer, so a missing or non-numeric tag throws before any intent is
     * built. Tags 0 to 5 select one of six profiles, and any other number falls back to the same
     * profile as tag 0.
     */
    public void goToSocial(View view){
        Uri uri;
        Intent intent;
        int i = Integer.parseInt(view.getTag().toString());
        switch (i){
            case 0:
                uri = Uri.parse("https://twitter.com/example_app");
                break;
            case 1:
                uri = Uri.parse("https://www.facebook.com/exampleapp/");
                break;
            case 2:
                uri = Uri.parse("https://www.linkedin.com/company/example-company");
                break;
            case 3:
                uri = Uri.parse("https://plus.google.com/u/1/b/100000000000000000000/communities/100000000000000000001");
                break;
            case 4:
                uri = Uri.parse("https://vk.com/");
                break;
            case 5:
                uri = Uri.parse("https://www.youtube.com/channel/UCexampleChannel000000000");
                break;
            default:
                uri = Uri.parse("https://twitter.com/example_app");
        }

        intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }



    @Override
    public void onClick(View view) {
        goToSocial(view);
    }
}
