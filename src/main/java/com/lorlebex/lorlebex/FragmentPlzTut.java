/*
 * Instruction page whose layout holds two sections: a list of rule lines and a block of update
 * notes. Every line's text comes from a string resource passed through Html.fromHtml, so markup in
 * the resource shows as styled text. All work happens in onCreateView; the fragment keeps no other
 * state and has no other behavior.
 */
package com.lorlebex.lorlebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tutorial Fragment. Instruction page
 */
public class FragmentPlzTut extends Fragment {
    /*Layout for tutorial*/
    LinearLayout main_tut_plz;

    /*Tutorial line*/
    TextView mTxtFirst;
    TextView mTxtSecond;
    TextView mTxtThird;
    TextView mTxtFourth;
    TextView mTxtFifth;
    TextView mTxtSixth;
    TextView mTxtSeventh;
    TextView mTxtEighth;
    TextView mTxtLast;

    /*Update info*/
    LinearLayout main_update;
    TextView mTxtFirst_u;
    TextView mTxtSecond_u;
    TextView mTxtThird_u;



    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public FragmentPlzTut() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_tut_plz, container, false);

        /*Tutorial*/
        main_tut_plz = (LinearLayout) rootView.findViewById(R.id.main_tut_plz);

        /*Tutorial the description*/
        mTxtFirst = (TextView) rootView.findViewById(R.id.txt_first);
        mTxtSecond = (TextView) rootView.findViewById(R.id.txt_second);
        mTxtThird = (TextView) rootView.findViewById(R.id.txt_third);
        mTxtFourth = (TextView) rootView.findViewById(R.id.txt_fourth);
        mTxtFifth = (TextView) rootView.findViewById(R.id.txt_fifth);
        mTxtSixth = (TextView) rootView.findViewById(R.id.txt_sixth);
        mTxtLast = (TextView) rootView.findViewById(R.id.txt_last);

        // Each plz_tut_rule resource goes to the view with the matching ordinal name, with the
        // last resource going to mTxtLast.
        mTxtFirst.setText(Html.fromHtml(getString(R.string.plz_tut_rule_one)));
        mTxtSecond.setText(Html.fromHtml(getString(R.string.plz_tut_rule_two)));
        mTxtThird.setText(Html.fromHtml(getString(R.string.plz_tut_rule_three)));
        mTxtFourth.setText(Html.fromHtml(getString(R.string.plz_tut_rule_four)));
        mTxtFifth.setText(Html.fromHtml(getString(R.string.plz_tut_rule_five)));
        mTxtSixth.setText(Html.fromHtml(getString(R.string.plz_tut_rule_six)));
        mTxtLast.setText(Html.fromHtml(getString(R.string.plz_tut_rule_last)));



        /*Update Information*/
        main_update = (LinearLayout) rootView.findViewById(R.id.main_update);
        mTxtFirst_u = (TextView) rootView.findViewById(R.id.txt_first_u);
        mTxtSecond_u = (TextView) rootView.findViewById(R.id.txt_second_u);
        mTxtThird_u = (TextView) rootView.findViewById(R.id.txt_third_u);

        mTxtFirst_u.setText(Html.fromHtml(getString(R.string.update_tut_one)));
        mTxtSecond_u.setText(Html.fromHtml(getString(R.string.update_tut_two)));
        mTxtThird_u.setText(Html.fromHtml(getString(R.string.update_tut_three)));



        return rootView;
    }
}
