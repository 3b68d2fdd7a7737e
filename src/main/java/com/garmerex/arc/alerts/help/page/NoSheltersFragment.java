/*
 * Shows a static page from the no_shelters_view layout; no labels are set in code and there are no
 * click handlers.
 */
package com.garmerex.arc.alerts.help.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;
import com.garmerex.lib.view.Views;

public class NoSheltersFragment extends ARCFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.no_shelters_view, container, false);
        Views.inject(this, v);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the Views.inject call in onCreateView.
        Views.reset(this);

        super.onDestroyView();
    }
}
