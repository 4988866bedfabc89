/*
 * Sets the terminal's parity code from the exact text of the chosen list item, so the code depends
 * on the labels and not on their positions.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

/**
 * sets hyperTerm.parity from the selected item: None 0, Odd 1, Even 2, Mark 3, Space 4.
 */
class ParitySelectListener implements AdapterView.OnItemSelectedListener {
    final J2xxHyperTerm hyperTerm;

    ParitySelectListener(J2xxHyperTerm hyperTerm)
    {
        this.hyperTerm = hyperTerm;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        String label = parent.getItemAtPosition(position).toString();
        // compareTo returns zero only for an identical, case-sensitive string, so any other label,
        // for example "odd", leaves parity at its previous value.
        if(label.compareTo("None") == 0)
            hyperTerm.parity = 0;
        else if(label.compareTo("Odd") == 0)
            hyperTerm.parity = 1;
        else if(label.compareTo("Even") == 0)
            hyperTerm.parity = 2;
        else if(label.compareTo("Mark") == 0)
            hyperTerm.parity = 3;
        else if(label.compareTo("Space") == 0)
            hyperTerm.parity = 4;
    }

    /**
     * Clearing the selection also leaves parity unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {

    }
};
