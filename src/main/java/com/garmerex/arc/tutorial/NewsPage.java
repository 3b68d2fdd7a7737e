/*
 * Tutorial page that fills the shared tutorial_layout with the news image and the tutorial 3
 * description, and sets the tutorial 3 title on the host activity whenever the page becomes
 * visible.
 */
package com.garmerex.arc.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCFragment;

public class NewsPage extends ARCFragment
{
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLayout = inflater.inflate(R.layout.tutorial_layout, null);
        ((ImageView)mLayout.findViewById(R.id.image)).setImageResource(R.drawable.tutorial_news);
        ((TextView)mLayout.findViewById(R.id.text)).setText(R.string.tutorial_3_description);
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
            ((TutorialView)getActivity()).setTitle(R.string.tutorial_3_title);
        }
    }
}
