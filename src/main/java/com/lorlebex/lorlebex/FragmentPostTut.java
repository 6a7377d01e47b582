/*
 * Tutorial for the post screen that inflates its layout and fills the hold-to-comment, highlight
 * and report explanations from string resources parsed as HTML.
 */
package com.lorlebex.lorlebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentPostTut extends Fragment {
    /*hold to comment*/
    TextView mHoldComment;

    /*report*/
    TextView mBlankSpaceHacky;

    /*highlight*/
    TextView mTxtHilight;
    TextView mTxtHilightExp;

    /*report*/
    TextView mTxtReport;
    TextView mTxtReportExp;


    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public FragmentPostTut(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_tutorial, container, false);

        mHoldComment = (TextView) rootView.findViewById(R.id.txt_post_hold);
        mTxtHilight = (TextView) rootView.findViewById(R.id.post_tut_hilight);
        mTxtHilightExp = (TextView) rootView.findViewById(R.id.post_tut_hiligh_exp);
        mTxtReport = (TextView) rootView.findViewById(R.id.post_tut_report);
        mTxtReportExp = (TextView) rootView.findViewById(R.id.post_tut_report_exp);
        mBlankSpaceHacky = (TextView) rootView.findViewById(R.id.blankspacehacky);

        mHoldComment.setText(Html.fromHtml(getString(R.string.post_tut_comment_hold)));
        // mBlankSpaceHacky is given the same post_tut_report text that mTxtReport receives below.
        mBlankSpaceHacky.setText((Html.fromHtml(getString(R.string.post_tut_report))));
        mTxtHilight.setText(Html.fromHtml(getString(R.string.post_tut_hilight)));
        mTxtHilightExp.setText(Html.fromHtml(getString(R.string.post_tut_hilight_exp)));
        mTxtReport.setText(Html.fromHtml(getString(R.string.post_tut_report)));
        mTxtReportExp.setText(Html.fromHtml(getString(R.string.post_tut_report_exp)));
        return rootView;


    }
}
