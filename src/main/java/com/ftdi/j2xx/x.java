/*
 * Declares a package-private class holding one public long field and no methods.
 */
package com.ftdi.j2xx;

class x
{
    public long a;
}
