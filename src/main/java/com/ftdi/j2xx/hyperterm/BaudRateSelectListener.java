/*
 * Copies the baud rate picked in a selection list into the terminal's baudRate field by reading
 * the chosen item's text as a decimal integer.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

public class BaudRateSelectListener implements AdapterView.OnItemSelectedListener {
    final J2xxHyperTerm hyperTerm;


    public BaudRateSelectListener(J2xxHyperTerm hyperTerm)
    {
        this.hyperTerm = hyperTerm;
    }

    // OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A label that is not a plain integer makes parseInt throw NumberFormatException.
        hyperTerm.baudRate = Integer.parseInt(parent.getItemAtPosition(pos).toString());
    }

    /**
     * With nothing selected, baudRate keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
