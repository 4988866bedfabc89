/*
 * Stores the data-bit count picked in a selection list in the terminal's dataBits field.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class DataBitsSelectListener implements AdapterView.OnItemSelectedListener {
    final J2xxHyperTerm hyperTerm;

    DataBitsSelectListener(J2xxHyperTerm hyperTerm)
    {
        this.hyperTerm = hyperTerm;
    }

    // OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // The item's text is parsed as an int and then cast to byte; a label that is not numeric
        // throws NumberFormatException.
        hyperTerm.dataBits = (byte) Integer.parseInt(parent.getItemAtPosition(pos).toString());
    }

    /**
     * With nothing selected, dataBits keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {

    }
}
