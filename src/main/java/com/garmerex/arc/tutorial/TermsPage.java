/*
 * Tutorial page built on tutorial_terms_layout that centres the terms text in terms_text and puts
 * the tutorial 6 description in text, setting the tutorial 6 title on the host activity when the
 * page becomes visible.
 */
package com.garmerex.arc.tutorial;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;

public class TermsPage extends ARCFragment
{
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLayout = inflater.inflate(R.layout.tutorial_terms_layout, null);
        TextView terms = (TextView)mLayout.findViewById(R.id.terms_text);

        terms.setText(R.string.terms);
        terms.setGravity(Gravity.CENTER);

        ((TextView)mLayout.findViewById(R.id.text)).setText(R.string.tutorial_6_description);
        return mLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page being shown sets the title; the cast requires the host activity to be a
        // TutorialView.
        if(isVisibleToUser)
        {
            ((TutorialView)getActivity()).setTitle(R.string.tutorial_6_title);
        }
    }
}
