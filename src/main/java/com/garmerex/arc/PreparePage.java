/*
 * Builds a list page from the local database: the "Act" page items plus a trailing divider, under
 * the translated "Prepare" heading, with "Learn" spotlight banners filtered by the stored state.
 * When the device language is English and no dismissal has been saved, it also shows a card
 * offering a language switch. The card's close buttons save a preference key that hides it from
 * then on, and its action button opens the preference screen as a popup. Tapping a list item opens
 * its web content by integer id.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCListPage;
import com.garmerex.lib.view.ARCPreferenceView;
import com.garmerex.obj.ListItem;

import java.util.Locale;

import x.type.ItemList;

public class PreparePage extends ARCListPage
{
    @Override
    public void initialize()
    {
        StatsManager.registerPage("Prepare", getActivity());

        // retrieve content to show
        SQLiteManager database = new SQLiteManager(getActivity());
        ItemList<ListItem> items = new ItemList<>(database.getPageList("Act"));
        items.add(new ListItem("", R.id.list_divider));
        // The default "AD" only applies when the key is missing, so the following check also
        // replaces a stored empty value.
        String currentState = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("state", "AD");
        if(TextUtils.isEmpty(currentState))
            currentState = "AD";
        addList(getString("Prepare").toUpperCase(), items.toArray(new ListItem[items.size()]));

        // retrieve spotlight content
        setBanners(database.getPageSpotlights("Learn", currentState));
        // Closed only after both the list and the spotlight queries have run, since they share
        // this connection.
        database.close();

        // retrieve shared preferences, display language selector if needed
        final SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        // An empty language code counts as English, so the card can still show. Lowercasing with
        // Locale.US keeps the comparison with "en" independent of the device locale.
        String displayLanguage = getResources().getConfiguration().locale.getLanguage();
        if(displayLanguage.length() < 1)
            displayLanguage = "en";
        else
            displayLanguage = displayLanguage.toLowerCase(Locale.US);

        // language card: display if device language is english, close if actions are taken
        if(displayLanguage.equals("en") && !prefs.contains("language_switching_card"))
        {
            // The card shows only while "language_switching_card" is absent. contains() checks the
            // key, not its value, so the stored false is just a marker.
            findViewById(R.id.language_card).setVisibility(View.VISIBLE);

            // setup card UI
            ((TextView)findViewById(R.id.card_title)).setText(getString("_LANGUAGE_CARD_TITLE"));
            ((TextView)findViewById(R.id.card_description)).setText(getString("_LANGUAGE_CARD_DESCRIPTION"));
            ((TextView)findViewById(R.id.card_action)).setText(getString("_LANGUAGE_CARD_BUTTON_ACCEPT"));
            ((TextView)findViewById(R.id.card_close_action)).setText(getString("_LANGUAGE_CARD_BUTTON_DECLINE"));

            // hook close button
            findViewById(R.id.card_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // commit() writes synchronously, so the key exists before the card is hidden
                    // and any later initialize skips it.
                    prefs.edit().putBoolean("language_switching_card", false).commit();
                    findViewById(R.id.language_card).setVisibility(View.GONE);
                }
            });

            // hook close action
            findViewById(R.id.card_close_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Declining asks for confirmation first. The negative button has no listener,
                    // so "No" just dismisses the dialog, the card stays and nothing is saved.
                    new AlertDialog.Builder(getContext()).setTitle(getString("_LANGUAGE_CARD_TITLE")).setMessage(getString("_LANGUAGE_CARD_CONFIRMATION")).setPositiveButton(getString("Yes"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // user does NOT want the setting change again, close card
                            prefs.edit().putBoolean("language_switching_card", false).commit();
                            findViewById(R.id.language_card).setVisibility(View.GONE);
                        }
                    }).setNegativeButton(getString("No"), null).show();
                }
            });

            // hook change action
            findViewById(R.id.card_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent settings = new Intent(getContext(), ARCPreferenceView.class);
                    settings.putExtra("popup", true);
                    // The card is neither hidden nor recorded here, so it shows again on the next
                    // initialize while the device language is still English.
                    startActivityForResult(settings, 1);
                }
            });
        }
    }

    /**
     * List clicks reported by label do nothing; only integer ids open content.
     */
    @Override
    public void onListItemClicked(String item)
    {
    }

    @Override
    public void onListItemClicked(int item)
    {
        // The clicked item's integer is passed as the "id" extra. Request code 0 keeps this launch
        // apart from the settings popup's code 1.
        Intent contentView = new Intent(getActivity(), WebContentView.class);
        contentView.putExtra("id", item);
        startActivityForResult(contentView, 0);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the trackers started with the page registration in initialize.
        StatsManager.stopTrackers();
    }
}
